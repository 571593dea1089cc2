/*
 * Scrollable list of strings with an optional caption, used as one item in a menu screen. A cursor
 * marks the chosen row, and topRow starts a window of visibleRows rows. addItem, removeItem and
 * clear lock the items vector, and paint takes the same lock, so nothing changes in mid-draw. Up
 * and down move the cursor and pass focus to the owning ListWidget at either end. The select key
 * reports the id and cursor to MenuScreens.onNetworkListAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListItem extends MenuItem {
    private TextFont font;
    private String label = "LABEL";
    private int width;
    private int height;
    private int visibleRows;
    private Vector items = new Vector();
    private boolean selected = false;
    private int cursor = -1;
    private int topRow = 0;

    public ListItem(String label, int id, int width, int visibleRows) {
        super(id);
        this.label = label;
        this.width = width;
        this.visibleRows = visibleRows;
        this.font = GameLoop.getFont(2);
        // Height is one font line per row, plus one for the caption, plus 3 pixels for the frame
        // and the gap under the caption. For example, 4 rows with a caption and a 10 px font give
        // 53.
        this.height = (visibleRows + (label != null ? 1 : 0)) * this.font.getHeight() + 2 + 1;
    }

    public final int getCount() {
        return this.items.size();
    }

    public final void addItem(String str) {
        synchronized (this.items) {
            this.items.addElement(str);
            // An unfocused list asks its screen to focus it. If there is no screen, or the screen
            // refuses, only the view scrolls to the new last row, and the cursor is left
            // unchanged.
            if (!this.selected) {
                ListWidget ws = getScreen();
                if (ws == null || !ws.trySelect(this)) {
                    menuItemSelect(getCount() - 1);
                }
            } else {
                refresh();
            }
        }
    }
    
    public final void removeItem(int index) {
        synchronized (this.items) {
        	this.items.removeElementAt(index);
        	// An empty list is not focusable, so if it held focus, the focus moves on to the next
        	// item.
        	if(this.items.isEmpty()) {
        		if(this.selected) {
		            ListWidget ws = getScreen();
		            if (ws != null) {
		                ws.selectNext();
		            }
        		}
        	} else {
        		// The cursor is clamped to the new last index. For example, with 5 items and the
        		// cursor on 4, removing any row leaves the cursor on 3.
        		if(cursor >= getCount()) {
        			setCursor(getCount()-1);
        		}
        		refresh();
        	}
        }
    }
    
    public final void clear() {
        synchronized (this.items) {
        	if(!this.items.isEmpty()){
        		// cursor and topRow are left as they were. The list only becomes unfocusable until
        		// items return.
        		this.items.removeAllElements();
        		if(this.selected) {
		            ListWidget ws = getScreen();
		            if (ws != null) {
		                ws.selectNext();
		            }
        		} else {
                    refresh();
        		}
        	}
        }
    }
    

    private void setCursor(int index) {
        this.cursor = index;
        menuItemSelect(index);
    }

    private void menuItemSelectNext() {
        // At the last row, Down leaves the list for the screen's next item instead of wrapping.
        if (this.cursor < getCount() - 1) {
        	setCursor(cursor+1);
        } else {
            ListWidget ws = getScreen();
            if (ws != null) {
                ws.selectNext();
            }
        }
    }

    private void menuItemSelectPrev() {
        if (this.cursor > 0) {
        	setCursor(this.cursor - 1);
        } else {
            ListWidget ws = getScreen();
            if (ws != null) {
                ws.selectPrevious();
            }
        }
    }

    /**
     * Scrolls the window just enough for index to be visible, without moving the cursor. For
     * example, with visibleRows 3 and topRow 0, index 4 sets topRow to 2.
     */
    private void menuItemSelect(int index) {
        if (index < this.topRow) {
            this.topRow = index;
        } else if (index >= this.topRow + this.visibleRows) {
            this.topRow = index - this.visibleRows + 1;
            if (this.topRow < 0) {
                this.topRow = 0;
            }
        }
        refresh();
    }
    
    public final String getItem(int index) {
        return (String)this.items.elementAt(index);
    }
    
    public final void copyItems(String[] what) {
         this.items.copyInto(what);
    }

    public final boolean handleKey(int keyCode, boolean pressed) {
        boolean handled = false;
        if (pressed) {
            switch (keyCode) {
                case 2: // Up
                case 50: // '2'
                    menuItemSelectPrev();
                    handled = true;
                    break;
                case 3: // Down
                case 56: // '8'
                    menuItemSelectNext();
                    handled = true;
                    break;
                case 4:
                case 53: // '5'
                	// The cursor passed here stays -1 until the list has been shown at least once.
                	MenuScreens.onNetworkListAction(this.id, this.cursor);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isFocusable() {
        return !this.items.isEmpty();
    }

    public final int getSoftKeyFlags() {
        return super.getSoftKeyFlags();
    }

    public final void onShow() {
        // On the first focus the cursor starts at row 0. Later focuses keep the old cursor and
        // scroll it into view.
        this.selected = true;
        if (this.cursor < 0) {
        	setCursor(0);
        } else {
            menuItemSelect(this.cursor);
        }
    }

    public final void onHide() {
        this.selected = false;
    }

    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;
        int lineH = this.font.getHeight();
        synchronized (this.items) {
            String lab;
            if (this.label != null) {
                lab = Texts.expand(this.label);
                // Centres the caption. Subtraction binds tighter than the shift.
                x = 1 + (this.width - this.font.stringWidth(lab) >> 1);
                // In this class, selected means the list currently has focus, as set by onShow and
                // cleared by onHide.
                g.setColor(this.selected ? 16777088 : 10526880); // pale yellow on focus, grey otherwise
                this.font.drawString(g, x, y, lab);
                y += lineH + 1;
            }
            g.setColor(14449664); // 0xdc7c00 (amber frame)
            g.drawRect(0, y, this.width - 1, lineH * this.visibleRows + 1);
            y++;
            
            // Only rows from topRow up to the smaller of topRow + visibleRows and the item count
            // are drawn.
            for (int i = this.topRow, lastIndex = Math.min(this.topRow + this.visibleRows, getCount()); i < lastIndex; i++) {
                if (this.selected && i == this.cursor) {
                    g.setColor(14449664);
                    g.fillRect(1, y, this.width, lineH); // highlight the cursor row
                }
                g.setColor(16777215);
                lab = getItem(i);
                int keyEnd;
                int textWidth;
                // Character 64 is '@'. The part of the string before the first '@' is what gets
                // measured and drawn. A string that starts with '@' is shown as "???", and a
                // string with no '@' uses its full length as the limit.
                if ((keyEnd = lab.indexOf(64)) == 0) {
                    textWidth = this.font.charWidth('?') * 3;
                    this.font.drawString(g, 1, y, "???");
                } else {
                    if (keyEnd < 0) {
                        keyEnd = lab.length();
                    }
                    textWidth = this.font.substringWidth(lab, 0, keyEnd - 1);
                }
                x = 1 + (this.width - textWidth >> 1);
                this.font.drawString(g, x, y, lab, 0, keyEnd - 1);
                y += lineH;
            }
        }
    }
}
