/*
 * Static stack of ListWidget screens. Only the top screen is painted and gets keys, while every
 * screen animates. Compound operations lock the vector, and the nested size and top calls re-enter
 * that same monitor. init must run before push, clear, removeById, findOwner or animateAll,
 * because these lock the stack without a null check. Each change to the stack requests an
 * asynchronous repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenStack {
    private static Vector stack;

    public static void init() {
        stack = new Vector();
    }

    private static int size() {
        int size = 0;
        if (stack != null) {
            synchronized (stack) {
                size = stack.size();
            }
        }
        return size;
    }

    public static ListWidget top() {
        ListWidget top = null;
        if (stack != null) {
            synchronized (stack) {
                int s = size();
                if (s > 0) {
                    top = (ListWidget)stack.elementAt(s-1);
                }
            }
        }
        return top;
    }

    private static ListWidget get(int index) {
        return (ListWidget)stack.elementAt(index);
    }

    public static void push(ListWidget screen) {
        synchronized (stack) {
            ListWidget top = top();
            // Pushing a screen that is already on the stack changes nothing but the repaint.
            // Otherwise the old top loses its selection and the new screen starts from its reset
            // selection.
            if (!stack.contains(screen)) {
                stack.addElement(screen);
                if (top != null) {
                    top.deselect();
                }
                screen.resetSelection();
            }
        }
        refresh();
    }

    public static void clear() {
        synchronized (stack) {
            // Screens are popped from the top down, and each one is deselected.
            for (int i = size() - 1; i >= 0; i--) {
                ((ListWidget)stack.elementAt(i)).deselect();
                stack.removeElementAt(i);
            }
        }
        refresh();
    }

    public static void removeById(int ownerId) {
        synchronized (stack) {
        	ListWidget top = top(), screen;
            // Only the first screen whose ownerId matches is removed. If it was the top, the
            // screen below becomes the top and has its selection reset.
            for (int i = 0; i < size(); i++) {
	                if ((screen=(ListWidget)stack.elementAt(i)).ownerId == ownerId) {
	                    stack.removeElementAt(i);
	                    screen.deselect();
	                    if (top == screen && (top = top()) != null) {
	                    	top.resetSelection();
	                    }
                    break;
                }
            }
        }
        refresh();
    }

    public static ListWidget findOwner(MenuItem li) {
        ListWidget owner = null;
        synchronized (stack) {
            // owner keeps the first screen whose indexOf finds the item. When no screen holds it,
            // every pass nulls owner, so the result is null.
            for (int s = size(), i = 0; i < s && (owner = get(i)).indexOf(li) < 0; i++) {
                owner = null;
            }
        }
        return owner;
    }

    public static boolean isNotEmpty() {
        return size() > 0;
    }

    public static int getScreenHeight() {
        return GameLoop.getHeight();
    }

    public static int getVisibleHeight() {
        ListWidget top = top();
        if (top != null) {
            // A disabled top screen gives up the menu bar item height, but only while the menu bar
            // has an entry and is not paused. In every other case with a screen, the overlay
            // height is taken off.
            if (!top.enabled  && MenuBar.peek()!=null && !MenuBar.isPaused()) {
                return GameLoop.getHeight()-MenuBar.getItemHeight();
            } else {
                return GameLoop.getHeight()-Overlay.getHeight();
            }
        } else {
            return GameLoop.getHeight();
        }
    }

    private static void refresh() {
        GameLoop.requestRepaintAsync();    
    }

    public static void notifyIfTop(ListWidget screen) {
        // When the stack is empty, top() is null and equals returns false, so no repaint is
        // requested.
        if (screen.equals(ScreenStack.top())) {
            GameLoop.requestRepaintAsync();    
        }
    }
    
    public static void handleKeyOnTop(int keyCode, boolean pressed) {
    	// Precondition: at least one screen must be stacked.
    	top().handleKey(keyCode, pressed);
    }

    public static void animateAll(int deltaTMillis) {
        synchronized (stack) {
            // size() is read again on each pass. animate runs while the stack lock is held.
            for (int i = 0; i < size(); i++) {
                get(i).animate(deltaTMillis);
            }
        }
    }
    
    public static void paintTop(Graphics g) {
        ListWidget top = top();
        if (top != null) {
            top.paint(g);
        }
    }
}
