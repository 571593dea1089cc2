/*
 * Shows a boxed, optionally titled vertical menu of MenuItem objects, keeps track of a single
 * selected item and passes actions to a Listener. Keys go to the selected item first; if it does
 * not handle a release, the OK and back keys fire events tagged with ownerId. animate moves the
 * drawn width and height toward sizes computed from the label and the items, and paint clips to
 * that animated box, so the menu grows into view. selectedIndex must stay in step with the items
 * Vector, and every selection change goes through setSelectedIndex so items get onHide and onShow.
 * Most multi-step reads lock on items.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListWidget {
    /**
     * Zero centres the box on the screen. Otherwise bit 0x4 centres x on anchorX and 0x1 puts the
     * left edge there, or the right edge if neither is set; bits 0x20 and 0x8 do the same for y.
     */
    private int alignment = 0;
    private int anchorX;
    private int anchorY;
    /**
     * Bit 0x1 enables the OK key (7) and bit 0x2 the back key (8); the default enables back only.
     */
    private int optionFlags = 2;
    private int leftKeyLabel = 0;
    private int rightKeyLabel = 1;
    private Listener listener = null;
    public boolean enabled = true;
    /**
     * Box size as currently drawn; animate moves it toward getWidthTarget and getHeightTarget.
     */
    private int animWidth;
    private int animHeight;
    public final int ownerId;
    public String label;
    private final Vector items;
    /**
     * Set to -1 when no item is selected.
     */
    private int selectedIndex = -1;
    private boolean drawBorder = true;
    
     private ListWidget(int id, String label) {
        this.ownerId = id;
        this.label = label;
        this.items = new Vector();
        resetAnimation();
    }

    public ListWidget(Listener listener,int id, String label, int reserved) {
        this(id, label);
        this.listener = listener;
    }

    private String getDisplayText() {
        if (label == null) {
            return null;
        }
        return Texts.expand(label);
    }
    
    /**
     * The first focusable item added while nothing is selected becomes the selection.
     */
    public final void addItem(MenuItem item) {
        items.addElement(item);
        if (selectedIndex < 0 && item.isFocusable()) {
            selectItem(item);
        }
        requestRepaint();
    }

    public final void insertItem(int idx, MenuItem item) {
        items.insertElementAt(item, idx);
        // Shifts the index so the same item stays selected: with item 2 selected, inserting at 1
        // makes it 3. The field is changed directly, so the item gets no onHide or onShow.
        if (idx <= selectedIndex) {
            selectedIndex++;
        }
        if (selectedIndex < 0 && item.isFocusable()) {
            selectItem(item);
        }
        requestRepaint();
    }
    
    private void selectItem(MenuItem item) {
        setSelectedIndex(items.indexOf(item));
    }
    
     /**
      * Walks the list as a ring from startIndex (0 if negative), forward or backward, and selects
      * the first focusable item other than startIndex itself. It stops after a full lap. With 4
      * items and a forward walk from 1, it checks 2, 3 and 0. A start of -1 lets index 0 be
      * checked too. Returns whether a selection was made.
      */
     private boolean findNextSelectable(int startIndex, boolean forward) {
        boolean changed = false;
        synchronized (items) {
            int total;
            if ((total = size()) > 0) {
                int current = startIndex < 0 ? 0 : startIndex;
                int i = current;
                while (true) {
                    if (i != startIndex && getItem(i).isFocusable()) {
                        setSelectedIndex(i);
                        changed = true;
                        break;
                    }
                    if (forward) {
                        if (++i >= total) {
                            i = 0;
                        }
                    } else if (--i < 0) {
                        i = total - 1;
                    }
                    if (i == current) {
                        break;
                    }
                }
            }
        }
        return changed;
    }
    
    private void setSelectedIndex(int idx) {
        synchronized (items) {
            // onHide must run before the index changes, since getSelectedItem reads the field.
            if (selectedIndex >= 0) {
                getSelectedItem().onHide();
            }
            selectedIndex = idx;
            if (idx >= 0) {
                getSelectedItem().onShow();
            }
        }
    }
    
    public final void selectNext() {
        // Clears the selection only when no other focusable item exists and the current one cannot
        // keep focus.
        if (!findNextSelectable(selectedIndex < 0 ? 0 : selectedIndex, true)
                && (getSelectedItem() == null || !getSelectedItem().isFocusable())) {
            setSelectedIndex(-1);
        }
    }
    
    public final void selectPrevious() {
        if (!findNextSelectable(selectedIndex < 0 ? 0 : selectedIndex, false)
                && (getSelectedItem() == null || !getSelectedItem().isFocusable())) {
            setSelectedIndex(-1);
        }
    }

    /**
     * Does nothing if an item is already selected or the item is not in this list.
     */
    public final boolean trySelect(MenuItem item) {
        if (selectedIndex < 0 && item.isFocusable() && items.contains(item)) {
            selectItem(item);
            return true;
        }
        return false;
    }
    
    public final int size() {
        return items.size();
    }
    
    public final MenuItem getItem(int idx) {
        // An index past the end gives null rather than an exception.
        if (idx >= items.size()) {
            return null;
        }
        return (MenuItem) items.elementAt(idx);
    }

    public final MenuItem findItemById(int id) {
        synchronized (items) {
            int total = size();
            for (int i = 0; i < total; ++i) {
                MenuItem item;
                if ((item = getItem(i)).id == id) {
                    return item;
                }
            }
            return null;
        }
    }

    public final int indexOf(MenuItem item) {
        return items.indexOf(item);
    }
    
     private MenuItem getSelectedItem() {
        if (selectedIndex < 0) {
            return null;
        }
        return (MenuItem) items.elementAt(selectedIndex);
    }

    public final void clear() {
        // Deselects first so onHide runs while the item is still in the Vector.
        setSelectedIndex(-1);
        items.removeAllElements();
        requestRepaint();
    }

    public final void removeItem(int idx) {
        // A removed selected item gets onHide before it leaves the list.
        if (idx == selectedIndex) {
            setSelectedIndex(-1);
        }
        items.removeElementAt(idx);
        // Keeps the index on the same item: with item 3 selected, removing item 1 makes it 2.
        if (idx < selectedIndex) {
            selectedIndex--;
        }
        requestRepaint();
    }
    
    public final void setAlignment(int mode, int anchorX, int anchorY) {
        this.alignment = mode;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
    
    public final void addFlags(int flags) {
        optionFlags |= flags;
    }
    public final void removeFlags(int flags) {
        optionFlags &= ~flags;
    }
    public final int getFlags() {
        MenuItem selected;
        int flags;
        // Non-zero soft-key flags on the selected item replace the list's own flags.
        if ((selected = getSelectedItem()) != null && (flags = selected.getSoftKeyFlags()) != 0) {
            return flags;
        }
        return optionFlags;
    }

    public final void setSoftKeyLabel(int type, int value) {
        if (type == 1) {
            leftKeyLabel = value;
        } else if (type == 2) {
            rightKeyLabel = value;
        }
    }

    public final int getSoftKeyLabel(int type) {
        if (type == 1) {
            return leftKeyLabel;
        }
        if (type == 2) {
            return rightKeyLabel;
        }
        return -1;
    }
    
/**
 * Finds the first item with non-zero soft-key flags that lack the OK bit, or -1 if there is none.
 */
private int findItemBlockingOk() {
        synchronized (items) {
            int i = 0;
            while (i < size()) {
                int flags;
                if ((flags = getItem(i).getSoftKeyFlags()) != 0 && (flags & 1) == 0) {
                    return i;
                }
                ++i;
            }
            return -1;
        }
    }
    
    public final void handleKey(int keyCode, boolean pressed) {
        boolean handled = false;
        MenuItem selected;
        if ((selected = getSelectedItem()) != null) {
            handled = selected.handleKey(keyCode, pressed);
        }
        int flags = getFlags();
        // Soft keys act only on release, and only if the selected item did not handle the key.
        if (!handled && !pressed) {
            if (keyCode == 7 && (flags & 0x1) != 0x0) {
                int idx;
                // OK moves focus to a blocking item instead of firing, so that item must be dealt
                // with first.
                if ((idx = findItemBlockingOk()) >= 0) {
                    setSelectedIndex(idx);
                    return;
                }
                fireEvent(1);
            } else if (keyCode == 8 && (flags & 0x2) != 0x0) {
                fireEvent(2);
            }
        }
    }
    
     private void fireEvent(int type) {
        if (listener != null) {
            listener.onAction(ownerId, type);
        }
    }
    
    public final void animate(int duration) {
        synchronized (items) {
            for (int i = 0, total = size(); i < total; ++i) {
                getItem(i).tick(duration);
            }
        }
        animWidth = approach(duration, animWidth, getWidthTarget());
        animHeight = approach(duration, animHeight, getHeightTarget());
    }
    
     /**
      * Step size is diff*current*10/dt, at least 5 toward the target and never past it. From 0
      * toward 100 with dt 50, the first step is 0, which is raised to 5. The next is 95*5*10/50 =
      * 95, which reaches 100. A dt of 0 throws ArithmeticException while not at target. Requests a
      * redraw on every step until the target is reached.
      */
     private static int approach(int dt, int current, int target) {
        int delta = 0;
        int diff;
        if ((diff = target - current) != 0) {
            if (Math.abs(delta = diff * current * 10 / dt) < 5) {
                delta = 5 * diff / Math.abs(diff);
            }
            if (Math.abs(delta) > Math.abs(diff)) {
                delta = diff;
            }
            GameLoop.requestRedraw();
        }
        return current + delta;
    }
    
    private void resetAnimation() {
        animWidth = 0;
        animHeight = 0;
    }
    
    private int maxItemWidth() {
        int max = 0;
        synchronized (items) {
            for (int i = 0, total = size(); i < total; ++i) {
                max = Math.max(max, getItem(i).getWidth());
            }
        }
        return max;
    }
    
    private int totalItemHeight() {
        int total = 0;
        synchronized (items) {
            for (int i = 0, totalItems = size(); i < totalItems; ++i) {
                total += getItem(i).getHeight();
            }
        }
        return total;
    }
    
     public final void requestRepaint() {
        ScreenStack.notifyIfTop(this);
    }
    
     public final void resetSelection() {
        // A start of -1 includes index 0, so this selects the first focusable item from the top
        // and makes the box grow again from size 0.
        findNextSelectable(-1, true);
        resetAnimation();
    }

    public final void deselect() {
        setSelectedIndex(-1);
    }
    
     private int computeX(int w) {
        int x = 0;
        if (isAligned()) {
            if ((alignment & 0x4) != 0x0) {
                // With w 100 and anchorX 120, centred gives 70, left gives 120 and right gives 20.
                x = anchorX - (w >> 1);
            } else if ((alignment & 0x1) != 0x0) {
                x = anchorX;
            } else {
                x = anchorX - w;
            }
        } else {
            // Subtraction binds tighter than the shift, giving (screenWidth - w) / 2.
            x = GameScreen.getScreenWidth() - w >> 1;
        }
        return x;
    }
    
     private int computeY(int h) {
        int y = 0;
        if (isAligned()) {
            if ((alignment & 0x20) != 0x0) {
                y = anchorY - (h >> 1);
            } else if ((alignment & 0x8) != 0x0) {
                y = anchorY;
            } else {
                y = anchorY - h;
            }
        } else {
            y = ScreenStack.getVisibleHeight() - h >> 1;
        }
        return y;
    }
    
    public final boolean isAligned() {
        if (alignment != 0) {
            return true;
        }
        return false;
    }
    
    private static TextFont getFont() {
        return GameLoop.getFont(2);
    }
    
     private int getLabelWidth() {
        if (label == null) {
            return 0;
        }
        return getFont().stringWidth(getDisplayText());
    }
    
     private int getLabelHeight() {
        if (label == null) {
            return 0;
        }
        return getFont().stringHeight(getDisplayText());
    }
    
     private int getLabelAreaHeight() {
        // The title band is 1.5 times the text height; text 12 high gives 18.
        return getLabelHeight() * 3 / 2;
    }
    
     private int getWidthTarget() {
        // Adds 6 pixels of padding to the wider of the label and the widest item.
        return Math.max(getLabelWidth(), maxItemWidth()) + 4 + 2;
    }
    
     private int getHeightTarget() {
        // Adds a 2-pixel gap for each item plus one more, and 1 pixel more. Three items 10 high
        // with a 12-high label give 30 + 18 + 8 + 1 = 57.
        return totalItemHeight() + getLabelAreaHeight() + 2 * (size() + 1) + 1;
    }
    
    public final void paint(Graphics g) {
        synchronized (items) {
            int targetWidth = getWidthTarget();
            int targetHeight = getHeightTarget();
            int finalX = computeX(targetWidth);
            int finalY = computeY(targetHeight);
            int curWidth = animWidth;
            int curHeight = animHeight;
            int animX = computeX(curWidth);
            int animY = computeY(curHeight);
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            // Draws at full target size but clips to the animated box on the same anchor, so the
            // menu is revealed as it grows.
            g.clipRect(animX, animY, curWidth, curHeight);
            g.setColor(3106966);
            g.fillRect(finalX, finalY, targetWidth, targetHeight);
            int labelHeight = getLabelHeight();
            int labelAreaHeight = getLabelAreaHeight();
            if (drawBorder) {
                int borderColor = 14449664;
                g.setColor(borderColor);
                // One pass draws a 1-pixel frame; the loop bound sets its thickness.
                for (int i = 0; i < 1; ++i) {
                    g.drawRect(finalX + i, finalY + i, targetWidth - i - 1, targetHeight - i - 1);
                }
                if (label != null) {
                    g.setColor(borderColor);
                    // The title band uses the border colour, inset 1 pixel inside the frame.
                    g.fillRect(finalX + 1, finalY + 1, targetWidth - 2, labelAreaHeight - 2);
                }
            }
            String labelText = getDisplayText();
            int labelWidth = getLabelWidth();
            if (labelText != null) {
                g.setColor(16777096);
                getFont().drawString(g, finalX + (targetWidth - labelWidth >> 1),
                        finalY + (labelAreaHeight - labelHeight >> 1), labelText);
                // Items start below the title band.
                finalY += labelAreaHeight;
            }
            finalX += 3;
            finalY += 2;
            int savedTransX = g.getTranslateX();
            int savedTransY = g.getTranslateY();
            g.translate(finalX, finalY);
            // Items are aligned across the same width as the label, so centred items line up under
            // it.
            int maxItemW = Math.max(labelWidth, maxItemWidth());
            int i = 0;
            while (i < size()) {
                MenuItem item = getItem(i);
                int xOffset = 0;
                int itemW = item.getWidth();
                int itemH = item.getHeight();
                int span;
                if ((span = item.span) == 0) {
                    // span 0 centres the item, 2 aligns it right, and any other value aligns it
                    // left.
                    xOffset = maxItemW - itemW >> 1;
                } else if (span == 2) {
                    xOffset = maxItemW - itemW;
                }
                g.translate(xOffset, 0);
                int savedItemClipX = g.getClipX();
                int savedItemClipY = g.getClipY();
                int savedItemClipW = g.getClipWidth();
                int savedItemClipH = g.getClipHeight();
                g.clipRect(0, 0, itemW, itemH);
                // Skips items that are fully clipped away, for example while the box is still
                // small.
                if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                    item.paint(g);
                }
                g.setClip(savedItemClipX, savedItemClipY, savedItemClipW, savedItemClipH);
                // Undoes the horizontal offset and moves down by the item's height plus the
                // 2-pixel gap.
                g.translate(-xOffset, itemH + 2 - 0);
                ++i;
            }
            // translate is relative, so translating by the difference restores the caller's
            // origin.
            g.translate(savedTransX - g.getTranslateX(), savedTransY - g.getTranslateY());
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }
}
