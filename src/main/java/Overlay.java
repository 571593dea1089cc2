import javax.microedition.lcdui.Graphics;

/**
 * The soft-key label bar at the bottom of the screen. Label index 0 select, 1 back, 2 exit,
 * 3 the screen's other action (texts "_sk0".."_sk3"); -1 shows no label.
 */
public final class Overlay {
    private static boolean enabled = false;
    private static final int[] labels = { -1, -1 };
    private static final boolean[] pressed = new boolean[2];

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setLabel(int side, int labelIndex) {
        labels[side] = labelIndex;
    }

    public static void setPressed(int side, boolean down) {
        pressed[side] = down;
    }

    private static TextFont getFont() {
        return GameLoop.getFont(2);
    }

    public static int getHeight() {
        return getFont().getHeight() + 2;
    }

    public static void paint(Graphics g) {
        int height = getHeight();
        int y = GameLoop.getHeight() - height;
        for (int side = 0; side < 2; side++) {
            if (labels[side] >= 0) {
                String text = Texts.expand("_sk" + labels[side]);
                int width = getFont().stringWidth(text) + 4;
                int x = side == 0 ? 0 : GameLoop.getWidth() - width;
                g.setColor(0x2F6896);
                g.fillRect(x, y, width, height);
                g.setColor(pressed[side] ? 0xFFFF80 : 0xFFFFFF);
                getFont().drawString(g, x + 2, y + 1, text);
            }
        }
    }
}
