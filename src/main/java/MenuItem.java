/*
 * Base class for rows held by a ListWidget. Subclasses supply the size, focusability and painting,
 * and may override the key, tick and show/hide hooks. The owning screen is looked up in
 * ScreenStack on every call, so refresh does nothing for an item that no stacked screen holds.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MenuItem {
    public final int id;
    public int span;

    public MenuItem(int id) {
        this.id = id;
        this.span = 1;
    }

    public abstract boolean isFocusable();

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public int getSoftKeyFlags() {
        return 0;
    }

    public final ListWidget getScreen() {
        return ScreenStack.findOwner(this);
    }

    public boolean handleKey(int keyCode, boolean pressed) {
        return false;
    }

    public void tick(int delta) {
    }

    public final void refresh() {
        ListWidget ws = getScreen();
        if (ws != null) {
            ws.requestRepaint();
        }
    }

    public abstract void paint(Graphics g);
}
