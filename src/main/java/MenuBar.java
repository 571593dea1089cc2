/*
 * Draws a horizontal menu bar along the bottom of the screen for the topmost ItemList in a stack
 * and routes key presses to that list. Selection keys move the list's cursor and notify it, and
 * animateScroll eases scrollOffset toward the selected item's centre so that item settles under
 * the screen centre. All list access synchronizes on the items vector, which init must create
 * before push, clear or removeWithId can run. Every state change requests an asynchronous repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuBar {
	
	private static final int ANIM_STEPS = 5;
	
	private static final int ITEM_HEIGHT = 33;
	private static final int ITEM_SPACING = 10;
	
	private static TextFont font;

	/**
	 * The list x position that is drawn at the screen centre; resetScroll sets it to minus half
	 * the screen width, so the list starts at the right edge and slides in.
	 */
	private static int scrollOffset = 0;
	/**
	 * Pixels still left to scroll; paint only draws the highlight once this drops below
	 * ANIM_STEPS.
	 */
	private static int scrollDistance;

	private static boolean paused;
	private static Vector items;

    public static void init() {
		font = GameLoop.getFont(2);
		items = new Vector();
		paused = false;
	}
	
    public static void pause() {
		paused = true;
		resetScroll();
		notifyChanged();
	}
	
    public static void resume() {
		paused = false;
		notifyChanged();
	}
	
    public static boolean isPaused() {
		return paused;
	}
	
    public static void push(ItemList list) {
		synchronized (items) {
			if (!items.contains(list)) {
				items.addElement(list);
				resetScroll();
				scrollDistance = Math.abs(scrollOffset);
			}
		}
		notifyChanged();
	}
	
    public static void clear() {
		synchronized (items) {
			items.removeAllElements();
		}
		resetScroll();
		notifyChanged();
	}
	
    public static void removeWithId(final int itemId) {
		synchronized (items) {
			for (int i = 0; i < size(); i++) {
				if (((ItemList) items.elementAt(i)).itemId == itemId) {
					// Decrementing i makes the element that shifts into slot i get checked on the
					// next pass.
					items.removeElementAt(i--);
				}
			}
		}
		resetScroll();
		notifyChanged();
	}
	
    public static ItemList peek() {
		ItemList lst = null;
		if (items != null) {
			synchronized (items) {
				int size;
				if ((size = size()) > 0) {
					lst = (ItemList) items.elementAt(size - 1);
				}
			}
		}
		return lst;
	}
	
	private static int size() {
		int result = 0;
		if (items != null) {
			synchronized (items) {
				result = items.size();
			}
		}
		return result;
	}
	
    public static boolean isActive() {
		if (isPaused() || size() <= 0) {
			return false;
		}
		return true;
	}
	
    public static boolean isNavigable() {
		if (items != null) {
			synchronized (items) {
				final int size;
				// Navigable with more than one stacked list, or with a single list whose active
				// flag is set.
				return (size = size()) > 1 || (size == 1 && peek().active);
			}
		}
		return false;
	}

	private static void notifyChanged() {
		GameLoop.requestRepaintAsync();
	}
	
    public static void handleKey(int key, boolean pressed) {
		if (pressed) {
			// Only presses act, releases are ignored: 0 or NUM4 moves back, 1 or NUM6 moves
			// forward, 4 or NUM5 activates, 5 cancels.
			switch (key) {
				case 0:
				case Canvas.KEY_NUM4: {
					movePrev();
					break;
				}
				case 1:
				case Canvas.KEY_NUM6: {
					moveNext();
					break;
				}
				case 4:
				case Canvas.KEY_NUM5: {
					activateCurrent();
					break;
				}
				case 5: {
					cancelCurrent();
					break;
				}
			}
		}
	}

    /**
     * Needs a list on the stack, since measureWidth dereferences it, and a nonzero elapsed, since
     * it divides. Step = delta*50/elapsed; with delta 10 and elapsed 100 the step is 5. A step
     * that truncates to 0 becomes one pixel toward the target, and a step larger than delta is
     * clamped to it, so the offset reaches the target without overshooting.
     */
    public static void animateScroll(int elapsed) {
		final int targetOffset;
		int delta;
		if ((delta = (targetOffset = measureWidth(peek())) - scrollOffset) != 0) {
			int offset;
			if ((offset = delta * ANIM_STEPS * 10 / elapsed) == 0)
				offset = delta / Math.abs(delta);
			else if (Math.abs(offset) > Math.abs(delta))
				offset = delta;
			scrollOffset += offset;
			scrollDistance = Math.abs(targetOffset - scrollOffset);
			GameLoop.requestRedraw();
		}
	}

    public static int getTargetOffset() {
		return measureWidth(peek()) - scrollOffset;
	}
	
    public static void resetScroll() {
		setOffset(-getScreenWidth() >> 1);
	}
	
	private static void setOffset(int scrollOffset) {
		MenuBar.scrollOffset = scrollOffset;
		MenuBar.scrollDistance = Math.abs(MenuBar.scrollOffset);
	}
	
	private static int measureWidth(ItemList itemList) {
		return measureItems(itemList, itemList.selected);
	}
	
	/**
	 * Adds width plus spacing of each selectable item before the selected one, then half the
	 * selected item's width. With widths 30 and 40 and selection 1 the result is 30+10+20=60, the
	 * selected item's centre measured the same way paint lays items out.
	 */
	private static int measureItems(ItemList itemList, int selected) {
		int result = 0;
		int i = 0;
		synchronized (items) {
			for (; i < selected; ++i) {
				if (itemList.get(i).selectable) {
					result += font.stringWidth(itemList.get(i).getText());
					result += ITEM_SPACING;
				}
			}
			result += font.stringWidth(itemList.get(i).getText()) / 2;
		}
		return result;
	}
	
	private static void activateCurrent() {
		ItemList lst;
		// Non-selectable items never fire a choice.
		if ((lst = peek()) != null && lst.get(lst.selected).selectable) {
			lst.notifyChosen(lst.itemId, lst.selectedId());
		}
	}
	
	private static void cancelCurrent() {
		ItemList lst;
		if ((lst = peek()) != null) {
			// A chosen id of -1 reports a cancel to the list.
			lst.notifyChosen(lst.itemId, -1);
		}
	}
	
	private static void moveNext() {
		ItemList lst;
		if ((lst = peek()) != null) {
			lst.next();
			lst.notifyHighlighted(lst.itemId, lst.selectedId());
			notifyChanged();
		}
	}
	
	private static void movePrev() {
		ItemList lst;
		if ((lst = peek()) != null) {
			lst.previous();
			lst.notifyHighlighted(lst.itemId, lst.selectedId());
			notifyChanged();
		}
	}

    public static int getCenterX() {
		return getScreenWidth() >> 1;
	}
	
	public static int getListTop() {
		return GameLoop.getHeight() - getItemHeight();
	}
	
    public static int getItemHeight() {
		return ITEM_HEIGHT;
	}
	
    public static void paint(Graphics graphics) {
		final ItemList lst = peek();
		if (paused || lst == null) {
			return;
		}
		final int rowHeight = 16;
		final int totalHeight = GameLoop.getHeight();
		final int listWidth = getScreenWidth();
		int barTop = totalHeight - ITEM_HEIGHT;
		graphics.setColor(0x2F6896);
		graphics.fillRect(0, barTop, listWidth, rowHeight);
		graphics.setColor(0xDC7C00);
		// The orange line sits one pixel below the bar's top edge.
		barTop++;
		graphics.drawLine(0, barTop, listWidth, barTop);
		int currentItem = lst.selected;
        // Advances the selection until it lands on a selectable item. This changes the list's
        // state during painting and is bounded by the list size, so a list with no selectable
        // items stops after one full cycle.
        for (int n = lst.size(); n > 0 && !lst.get(currentItem).selectable; n--) {
            lst.next();
			currentItem = lst.selected;
        }
		final int itemCount = lst.size();
        MenuBarItem selectedItem = lst.get(currentItem);
        final int centerX = listWidth >> 1;
        int index = 0;
        MenuBarItem item = lst.get(0);
        int currentDrawPoint = centerX - scrollOffset;
		int itemWidth = font.stringWidth(item.getText());
		// skip the items that lie completely left of the screen
		while (index < itemCount) {
			if (item.selectable) {
				if (currentDrawPoint + itemWidth >= 0) {
					break;
				}
				currentDrawPoint += itemWidth;
				currentDrawPoint += ITEM_SPACING;
			}
			index++;
			// Math.min keeps the lookup in range after index runs past the last item.
			item = lst.get(Math.min(index, itemCount - 1));
			itemWidth = font.stringWidth(item.getText());
		}
		// Centres text in the row: a 10-pixel font gives (16-10+1)>>1 = 3 pixels from the top.
		int textTop = barTop + (rowHeight - font.getHeight() + 1 >> 1);
		
		if (scrollDistance < ANIM_STEPS) {
			final int selectedWidth = font.stringWidth(selectedItem.getText());
			final int paddedWidth = selectedWidth + ITEM_SPACING;
			// The highlight grows as scrolling settles: with text 40 wide (padded 50) and 2 pixels
			// left, 50*3/5 = 30. It is then bumped to odd so it stays symmetric about centerX.
			int highlightWidth = paddedWidth * (ANIM_STEPS - scrollDistance) / ANIM_STEPS;
			if (highlightWidth % 2 == 0) {
				highlightWidth++;
			}
			final int highlightHeight = font.getHeight() + 4;
			graphics.setColor(selectedItem.active ? 0xDC7C00 : 0xA0A0A0);
			graphics.fillRect(centerX - (highlightWidth >> 1), textTop - 2, highlightWidth, highlightHeight);
			// When the highlight is wider than the text, bar-coloured lines at its edges frame it.
			if (highlightWidth > selectedWidth) {
				graphics.setColor(0x2F6896);
				int edge = (highlightWidth >> 1) - 1;
				graphics.drawLine(centerX - edge, textTop - 2, centerX - edge, textTop + highlightHeight - 2);
				graphics.drawLine(centerX + edge, textTop - 2, centerX + edge, textTop + highlightHeight - 2);
			}
		}
		// Stops at the right screen edge; skipped items take no space, matching measureItems.
		for (; index < itemCount && currentDrawPoint < listWidth; ++index) {
			MenuBarItem entry = lst.get(index);
			if (entry.selectable) {
				String label = entry.getText();
				graphics.setColor(index == currentItem ? 0xFFFF80 : entry.active ? 0xFFFFFF : 0xA0A0A0);
				font.drawString(graphics, currentDrawPoint, textTop, label);
				currentDrawPoint += font.stringWidth(label) + ITEM_SPACING;
			}
		}
		// The list label goes in the row below, centred.
		textTop += rowHeight;
		String label = lst.getLabel();
		int halfWidth = font.stringWidth(label) >> 1;
		graphics.setColor(0x83C3FF);
		font.drawString(graphics, centerX - halfWidth, textTop, label);
	}
	
    public static int getScreenWidth() {
		return GameLoop.getWidth();
	}

}
