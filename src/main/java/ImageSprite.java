/*
 * Wraps one image as a non-focusable menu item, sized to the image and painted at the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple image display item.
 */
public final class ImageSprite extends MenuItem {
    private Image image;

    public ImageSprite(int id, Image image) {
        super(id);
        this.image = image;
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
        // Anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4), so the image's top-left corner
        // lands at (0, 0).
        g.drawImage(this.image, 0, 0, 20);
    }
}
