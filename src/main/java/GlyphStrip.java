import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One character range of a TextFont: a strip of fixed-size cells, one per char. */
public final class GlyphStrip {

    private static final int TINT_SLOTS = 4;

    private final Image strip;
    private final int[] widths;
    private final int first;
    private final int last;
    final int width;
    final int height;
    private final boolean tinted;

    // tinted copies of the strip, reused round-robin
    private int[] tintColors;
    private Image[] tintImages;
    private int nextSlot;

    public GlyphStrip(Image strip, int[] widths, int first, int last, int w, int h, boolean flag) {
        this.strip = strip;
        this.widths = widths;
        this.first = first;
        this.last = last;
        this.width = w;
        this.height = h;
        this.tinted = flag;
        if (flag) {
            tintColors = new int[TINT_SLOTS];
            tintImages = new Image[TINT_SLOTS];
        }
    }

    boolean contains(char c) {
        return c >= first && c <= last;
    }

    int advance(char c) {
        return widths[c - first];
    }

    /** Draws c with its cell's top-left corner at x, y. */
    void draw(Graphics g, char c, int x, int y) {
        Image image = tinted ? tint(g.getColor() & 0xFFFFFF) : strip;
        g.drawRegion(image, (c - first) * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private synchronized Image tint(int color) {
        for (int i = 0; i < TINT_SLOTS; i++) {
            if (tintImages[i] != null && tintColors[i] == color) {
                return tintImages[i];
            }
        }
        int w = strip.getWidth();
        int h = strip.getHeight();
        int[] pixels = new int[w * h];
        strip.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = pixels.length - 1; i >= 0; i--) {
            int alpha = pixels[i] & 0xFF000000;
            if (alpha != 0) {
                pixels[i] = alpha | color;
            }
        }
        Image image = Image.createRGBImage(pixels, w, h, true);
        tintColors[nextSlot] = color;
        tintImages[nextSlot] = image;
        nextSlot = (nextSlot + 1) % TINT_SLOTS;
        return image;
    }
}
