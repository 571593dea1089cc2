/*
 * Single-line text entry menu item that draws a label followed by a bordered field, with
 * characters typed by multi-tap through MultiTapInput, which calls back into insertChar. The low
 * 16 bits of flags pick the input mode, bit 0x10000 masks the text with asterisks and bit 0x20000
 * makes the item unfocusable. Cursor moves and deletions first commit any pending multi-tap
 * character, then go through setCursorIndex, which clamps the cursor and requests a repaint. paint
 * rebuilds the masked display text, recomputes horizontal scrolling and then draws.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput extends MenuItem {
    private int flags;
    private int width;
    private int height;
    private int lineHeight;
    private int visibleWidth;
    private boolean focused = false;
    private MultiTapInput inputHandler = new MultiTapInput(this, 0);
    /**
     * True while a multi-tap character sits just before the cursor, so further taps replace it
     * instead of inserting.
     */
    private boolean overwriteMode = false;
    private String label;
    private String labelText = null;
    private int labelWidth;
    private StringBuffer text = new StringBuffer();
    /**
     * Text as drawn, with masking applied; paint rebuilds it, and scrolling and cursor offsets are
     * measured on it.
     */
    private StringBuffer displayText = new StringBuffer();
    private int maxLength;
    /**
     * The cursor lies between characters: 0 is before the first, text.length() after the last.
     */
    private int cursorIndex;
    private int cursorOffset;
    private int cursorY;
    /**
     * Shared by all fields: when set, key 0 moves the cursor left instead of deleting.
     */
    private static boolean hasClearKey = false;
    /**
     * Index of the first display character drawn; scrolling moves it so the character before the
     * cursor stays visible.
     */
    private int scrollIndex = 0;
    private int blinkTimer = 0;

    public TextInput(int id, String labelKey, String initialText, int maxLength, int width, int height, int flags) {
        super(id);
        this.maxLength = maxLength;
        this.width = width;
        this.height = height;
        this.flags = flags;
        setLabel(labelKey);
        setText(initialText);
        this.lineHeight = GameLoop.getFont(0x02).getHeight();
    }

    /**
     * Text longer than maxLength is truncated, null clears the field, and the cursor goes to the
     * end.
     */
    public final synchronized void setText(String newText) {
        text.setLength(0);
        if (newText != null) {
            text.append(newText);
            if (newText.length() > maxLength) {
                text.setLength(maxLength);
            }
        }
        setCursorIndex(text.length());
    }

    public final synchronized String getText() {
        return text.toString();
    }

    private synchronized void setLabel(String labelKey) {
        this.label = labelKey;
        updateLabel();
    }

    /**
     * Clamps to 0..length, so callers may pass -1 or length+1; restarting blinkTimer shows the
     * cursor right after every move.
     */
    private synchronized void setCursorIndex(int index) {
        if (index < 0) {
            cursorIndex = 0;
        } else if (index > text.length()) {
            cursorIndex = text.length();
        } else {
            cursorIndex = index;
        }
        blinkTimer = 0;
        refresh();
    }

    public static void setHasClearKey(boolean enabled) {
        hasClearKey = enabled;
    }

    // Input mode 0 accepts anything; mode 10 needs a non-empty text of letters, digits and '-'
    private boolean isValidInput() {
        int inputMode = flags & 0xFFFF;
        if (inputMode != 0 && (inputMode != 10 || !isAlphanumeric(text))) {
            return false;
        }
        return true;
    }

    private static boolean isAlphanumeric(StringBuffer buffer) {
        int length = buffer.length();
        if (length == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = buffer.charAt(i);
            if (c != 0x2d &&
                    (c < '0' || c > '9') &&
                    (c < 'A' || c > 'Z') &&
                    (c < 'a' || c > 'z')) {
                return false;
            }
        }
        return true;
    }

    private boolean isCursorVisible() {
        // Hidden while unfocused or while a multi-tap character is pending; otherwise shown for
        // the first 500 units of every 1000, e.g. blinkTimer 700 hides it.
        if (!focused || overwriteMode || ((blinkTimer / 500) & 0x1) != 0) {
            return false;
        }
        return true;
    }

    private synchronized void moveCursorLeft() {
        inputHandler.commitIfActive();
        setCursorIndex(cursorIndex - 1);
    }

    private synchronized void moveCursorRight() {
        inputHandler.commitIfActive();
        setCursorIndex(cursorIndex + 1);
    }

    private synchronized void deleteCharBefore() {
        inputHandler.commitIfActive();
        // With the cursor at 0, deleteIndex is -1, nothing is removed and setCursorIndex clamps
        // back to 0.
        int deleteIndex = cursorIndex - 1;
        if (text.length() > 0 && deleteIndex >= 0) {
            text.deleteCharAt(deleteIndex);
        }
        setCursorIndex(deleteIndex);
    }

    public final boolean isFocusable() {
        if ((flags & 0x20000) == 0) {
            return true;
        }
        return false;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getSoftKeyFlags() {
        // Bit 0 is set only when the current text passes the input-mode check.
        int softKeyFlags = 2;
        if (isValidInput()) {
            softKeyFlags = 3;
        }
        return softKeyFlags;
    }

    private int getBaselineY() {
        return (height - lineHeight) >> 1;
    }

    /**
     * Walks left from start adding character widths until the next would reach visibleWidth, sets
     * scrollIndex to the leftmost character that fits and returns the width from there to start.
     * E.g. visibleWidth 50, 8-pixel characters, start 9: characters 9 to 4 total 48, character 3
     * would make 56, so scrollIndex becomes 4 and 48 is returned; start -1 gives scrollIndex 0 and
     * width 0.
     */
    private int measureVisibleWidth(int start) {
        int width = 0;
        int end = start;
        while (end >= 0) {
            int charWidth = GameLoop.getFont(0x02).charWidth(displayText.charAt(end));
            width += charWidth;
            if (width >= visibleWidth) {
                width -= charWidth;
                break;
            }
            end--;
        }
        scrollIndex = end + 1;
        return width;
    }

    private void updateScroll() {
        // cursorPos is the character just left of the cursor; while it is inside the window the
        // offset is measured from scrollIndex, and if the cursor moved left of the window, the
        // window is rebuilt to end at cursorPos.
        int cursorPos = cursorIndex - 1;
        if (cursorIndex < 0 || cursorPos >= scrollIndex) {
            cursorOffset = GameLoop.getFont(0x02).substringWidth(displayText, scrollIndex, cursorPos);
        } else {
            cursorOffset = measureVisibleWidth(cursorPos);
        }
        // Typing past the right edge also rescrolls, making the character before the cursor the
        // last one shown.
        if (cursorOffset >= visibleWidth) {
            cursorOffset = measureVisibleWidth(cursorPos);
        }
        cursorY = getBaselineY();
    }

    private void updateLabel() {
        if (label != null) {
            String newLabel = Texts.expand(label);
            // Strings are compared by reference, so the label is remeasured only when expand
            // returns a different object.
            if (newLabel != labelText) {
                labelText = newLabel;
                labelWidth = GameLoop.getFont(0x02).stringWidth(newLabel);
            }
        } else {
            labelWidth = 0;
            labelText = null;
        }
        // measureVisibleWidth and updateScroll fit the scrolled text into this width.
        visibleWidth = width - labelWidth - 3;
    }

    private void drawCursor(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        // Text starts at labelWidth + 2, so the cursor sits cursorOffset pixels after that.
        int x = labelWidth + cursorOffset + 2;
        graphics.drawLine(x, cursorY, x, cursorY + lineHeight - 1);
    }

    public final synchronized void paint(Graphics graphics) {
        int y = getBaselineY();
        graphics.setColor(0xDC7C00);
        graphics.drawRect(labelWidth, y - 1, (width - labelWidth) - 1, lineHeight + 1);
        boolean isPassword = (flags & 0x10000) != 0;
        int length = text.length();
        displayText.setLength(length);
        // In password mode every character is masked except the pending multi-tap one before the
        // cursor, so the user sees what the current tap cycle selects.
        for (int i = 0; i < length; i++) {
            if (!isPassword || (overwriteMode && i == cursorIndex - 1)) {
                displayText.setCharAt(i, text.charAt(i));
            } else {
                displayText.setCharAt(i, '*');
            }
        }
        // Must follow the rebuild above, since it measures displayText.
        updateScroll();
        updateLabel();
        graphics.setColor(0xFFFFFF);
        if (label != null) {
            GameLoop.getFont(0x02).drawString(graphics, 0, y, labelText);
        }
        if (!isValidInput()) {
            graphics.setColor(0xA0A0A0);
        }
        GameLoop.getFont(0x02).drawChars(graphics, labelWidth + 2, y, displayText, scrollIndex);
        if (isCursorVisible()) {
            drawCursor(graphics);
        }
    }

    /**
     * Presses of keys 0 to 6 edit or navigate: key 0 deletes unless hasClearKey is set, 4 and 6
     * delete, 1 moves right, 2 and 3 move focus through the screen. Any other key MultiTapInput
     * deems printable, pressed or released, goes to the multi-tap handler.
     */
    public final boolean handleKey(int keyCode, boolean pressed) {
        boolean handled = false;
        if (pressed) {
            switch (keyCode) {
                case 0:
                    if (hasClearKey) {
                        moveCursorLeft();
                    } else {
                        deleteCharBefore();
                    }
                    handled = true;
                    break;
                case 4:
                case 6:
                    deleteCharBefore();
                    handled = true;
                    break;
                case 1:
                    moveCursorRight();
                    handled = true;
                    break;
                case 2:
                    getScreen().selectPrevious();
                    handled = true;
                    break;
                case 3:
                    getScreen().selectNext();
                    handled = true;
                    break;
            }
        }
        if (!handled && MultiTapInput.isPrintable(keyCode)) {
            inputHandler.onKey(keyCode, pressed);
            handled = true;
        }
        return handled;
    }

    public final void onShow() {
        focused = true;
        setCursorIndex(text.length());
    }

    /**
     * Commits any pending character before losing focus and puts the cursor back at 0.
     */
    public final void onHide() {
        focused = false;
        inputHandler.commitIfActive();
        setCursorIndex(0);
    }

    /**
     * Repaints only when the blink state flips, not on every tick.
     */
    public final void tick(int deltaTime) {
        inputHandler.tick(deltaTime);
        boolean wasVisible = isCursorVisible();
        blinkTimer += deltaTime;
        if (wasVisible ^ isCursorVisible()) {
            refresh();
        }
    }

    /**
     * With a pending character, that character is replaced in place and commit ends the pending
     * state; otherwise the character is inserted at the cursor, which advances, and becomes
     * pending. At maxLength the handler is reset and the character dropped.
     */
    public final synchronized void insertChar(int ch, boolean commit) {
        if (overwriteMode) {
            text.setCharAt(cursorIndex - 1, (char)ch);
            overwriteMode = !commit;
            refresh();
        } else if (text.length() < maxLength) {
            text.insert(cursorIndex, (char)ch);
            setCursorIndex(cursorIndex + 1);
            overwriteMode = true;
        } else {
            inputHandler.reset();
        }
    }
}
