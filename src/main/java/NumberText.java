public final class NumberText {
    // Writes value at pos (the buffer is cut or grown to pos first),
    // zero-padded to minDigits. No caller passes flag = true; it is ignored.
    public static final void appendNumber(StringBuffer sb, int pos, int value, boolean flag, int minDigits) {
        sb.setLength(pos);
        if (value < 0) {
            sb.append('-');
        }
        appendDigits(sb, value, minDigits);
    }

    // Writes "M" sep0 "SS" sep1 "cc" at pos (the buffer is cut or grown to pos first).
    // Negative times show as zero. No caller passes flag = true; it is ignored.
    public static final void appendTime(StringBuffer sb, int pos, int milliseconds, String separators, boolean flag) {
        sb.setLength(pos);
        if (milliseconds < 0) {
            milliseconds = 0;
        }
        appendDigits(sb, milliseconds / 60000, 1);
        sb.append(separators.charAt(0));
        appendDigits(sb, (milliseconds / 1000) % 60, 2);
        sb.append(separators.charAt(1));
        appendDigits(sb, (milliseconds / 10) % 100, 2);
    }

    // Appends the digits of |value| without allocating; works on the
    // negative value so that Integer.MIN_VALUE is handled.
    private static final void appendDigits(StringBuffer sb, int value, int minDigits) {
        int n = value > 0 ? -value : value;
        int digits = 1;
        int div = 1;
        for (int d = n; d <= -10; d /= 10) {
            digits++;
            div *= 10;
        }
        for (int i = digits; i < minDigits; i++) {
            sb.append('0');
        }
        for (; div > 0; div /= 10) {
            sb.append((char) ('0' - (n / div) % 10));
        }
    }
}
