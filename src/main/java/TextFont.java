import javax.microedition.lcdui.Graphics;

/** Bitmap font made of glyph strips; x, y of the draw methods is the top-left corner. */
public final class TextFont {

    private GlyphStrip[] parts = new GlyphStrip[0];
    private int height;

    public TextFont() {
    }

    public void addPart(GlyphStrip part) {
        GlyphStrip[] grown = new GlyphStrip[parts.length + 1];
        System.arraycopy(parts, 0, grown, 0, parts.length);
        grown[parts.length] = part;
        parts = grown;
        if (part.height > height) {
            height = part.height;
        }
    }

    public int getHeight() {
        return height;
    }

    public int stringHeight(String s) {
        return height;
    }

    public int charWidth(char c) {
        GlyphStrip part = find(c);
        if (part == null) {
            return missingWidth();
        }
        return part.advance(part.contains(c) ? c : Character.toUpperCase(c));
    }

    public int stringWidth(String s) {
        return s == null ? 0 : substringWidth(s, 0, s.length() - 1);
    }

    public int substringWidth(String s, int start, int end) {
        if (s == null) {
            return 0;
        }
        int result = 0;
        for (int i = Math.max(start, 0), e = Math.min(end, s.length() - 1); i <= e; i++) {
            result += charWidth(s.charAt(i));
        }
        return result;
    }

    public int substringWidth(StringBuffer s, int start, int end) {
        return s == null ? 0 : substringWidth(s.toString(), start, end);
    }

    public void drawString(Graphics g, int x, int y, String s) {
        if (s != null) {
            drawString(g, x, y, s, 0, s.length() - 1);
        }
    }

    public void drawString(Graphics g, int x, int y, String s, int start, int end) {
        if (s == null) {
            return;
        }
        for (int i = Math.max(start, 0), e = Math.min(end, s.length() - 1); i <= e; i++) {
            x += drawChar(g, x, y, s.charAt(i));
        }
    }

    public void drawChars(Graphics g, int x, int y, StringBuffer sb, int start) {
        if (sb == null) {
            return;
        }
        for (int i = Math.max(start, 0), e = sb.length(); i < e; i++) {
            x += drawChar(g, x, y, sb.charAt(i));
        }
    }

    public void drawText(Graphics g, int x, int y, StringBuffer sb) {
        drawChars(g, x, y, sb, 0);
    }

    /** Draws c and returns its advance. */
    private int drawChar(Graphics g, int x, int y, char c) {
        GlyphStrip part = find(c);
        if (part == null) {
            return missingWidth();
        }
        if (!part.contains(c)) {
            c = Character.toUpperCase(c);
        }
        part.draw(g, c, x, y);
        return part.advance(c);
    }

    /** The part holding c, else the one holding its upper case, else null. */
    private GlyphStrip find(char c) {
        GlyphStrip part = findExact(c);
        if (part == null && c >= 'a' && c <= 'z') {
            part = findExact(Character.toUpperCase(c));
        }
        return part;
    }

    private GlyphStrip findExact(char c) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains(c)) {
                return parts[i];
            }
        }
        return null;
    }

    private int missingWidth() {
        GlyphStrip part = findExact(' ');
        if (part != null) {
            return part.advance(' ');
        }
        return parts.length == 0 ? 0 : parts[0].width / 2;
    }
}
