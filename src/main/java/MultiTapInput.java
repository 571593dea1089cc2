/**
 * Turns phone keypad presses into text by multi-tap. Repeated presses of one digit key cycle
 * through that key's letters and then the digit itself, and pressing a different key or waiting
 * past the timeout commits the pending character. Each press reports a provisional character to
 * the listener with false, and each commit reports the final one with true. tick must be called
 * regularly with elapsed time to drive the timeout, and holding a key through the timeout commits
 * its digit. The public entry points are synchronized, so key events and ticks never interleave.
 */
public final class MultiTapInput {
    private static String charTable = " .,_ABCabcDEFdefGHIghiJKLjklMNOmnoPQRSpqrsTUVtuvWXYZwxyz";
    private static int[] rangeStarts;

    private final TextInput listener;
    private int elapsed = 0;
    private boolean held = false;
    private int currentKey = -1;
    private int pressCount = 0;
    private int outputChar = -1;

    static {
        // rangeStarts[d] is the charTable index where the letters of key '0'+d begin, and each
        // range ends just before the next key's start. So '0' gives only the space, '1' gives ". ,
        // _" and '2' gives "ABCabc".
        int[] starts = {MultiTapInput.charTable.indexOf(' '),
                MultiTapInput.charTable.indexOf('.'),
                MultiTapInput.charTable.indexOf('A'),
                MultiTapInput.charTable.indexOf('D'),
                MultiTapInput.charTable.indexOf('G'),
                MultiTapInput.charTable.indexOf('J'),
                MultiTapInput.charTable.indexOf('M'),
                MultiTapInput.charTable.indexOf('P'),
                MultiTapInput.charTable.indexOf('T'),
                MultiTapInput.charTable.indexOf('W'),};
        MultiTapInput.rangeStarts = starts;
    }

    public MultiTapInput(TextInput listener, int mode) {
        this.listener = listener;
    }

    private static int rangeSize(int key) {
        int size = 1;
        if (isDigit(key)) {
            // Letters plus one extra slot for the digit itself: '2' has 6 letters, so its size is
            // 7; non-digit keys have a single slot.
            size = 1 + (rangeEnd(key) - rangeStart(key) + 1);
        }
        return size;
    }

    private static boolean isDigit(int key) {
        if (key >= 48 && key <= 57) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for keycodes in the range 32 to 122.
     *
     * @param key the keycode
     * @return true if the key produces printable text
     */
    public static final boolean isPrintable(int key) {
        // Inclusive range 32..122.
        if (key >= 32) {
            if (key <= 122) {
                return true;
            }
        }
        return false;
    }

    private static int charAt(int index) {
        return charTable.charAt(index);
    }

    private static int rangeStart(int key) {
        return rangeStarts[key - 48];
    }

    private static int rangeEnd(int key) {
        // '9' (57) has no next start, so its range runs to the end of the table.
        return key >= 57 ? charTable.length() - 1 : rangeStarts[key - 48 + 1] - 1;
    }

    private void computeOutput() {
        int result = -1;
        if (currentKey != -1 && pressCount > 0) {
            int range = rangeSize(currentKey);
            // Presses cycle modulo the range, and the last slot emits the key code itself. For
            // '2', press 1 gives 'A', press 4 'a', press 7 '2', and press 8 wraps back to 'A'.
            // Non-digit keys always emit their own code.
            int rangeIndex = (pressCount - 1) % range;
            if (!isDigit(currentKey) || rangeIndex >= range - 1) {
                result = currentKey;
            } else {
                result = charAt(rangeStart(currentKey) + rangeIndex);
            }
        }
        outputChar = result;
    }

    private void pressKey(int key) {
        // Switching keys commits the pending character before the new key starts counting.
        if (currentKey != -1 && key != currentKey) {
            commitChar();
        }
        currentKey = key;
        pressCount++;
        computeOutput();
        if (listener != null) {
            listener.insertChar(outputChar, false);
        }
    }

    private void commitChar() {
        // Output must be computed before reset clears currentKey and pressCount, otherwise -1
        // would be sent.
        computeOutput();
        reset();
        if (listener != null) {
            listener.insertChar(outputChar, true);
        }
    }

    private synchronized boolean isIdle() {
        if (currentKey == -1) {
            return true;
        }
        return false;
    }

    public final synchronized void commitIfActive() {
        if (!isIdle()) {
            commitChar();
        }
    }

    public final synchronized void onKey(int key, boolean pressed) {
        if (pressed) {
            pressKey(key);
        }
        // Both press and release restart the timeout, and held records whether the key is still
        // down.
        elapsed = 0;
        held = pressed;
    }

    public final synchronized void tick(int timeDelta) {
        if (!isIdle()) {
            elapsed += timeDelta;
            // More than 1000 time units have passed since the last key event. Setting pressCount
            // to rangeSize lands on the last slot, so a held key commits its digit; e.g. holding
            // '2' commits '2' whatever letter was pending.
            if (elapsed > 1000) {
                if (held) {
                    pressCount = rangeSize(currentKey);
                }
                commitChar();
            }
        }
    }

    public final synchronized void reset() {
        currentKey = -1;
        pressCount = 0;
        held = false;
        elapsed = 0;
    }
}
