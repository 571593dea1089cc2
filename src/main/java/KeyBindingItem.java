/*
 * Menu row that shows an action name and its bound key, and lets the player rebind that key. Key 4
 * or 53 switches the row into a waiting state. The next pressed key other than 7 and 8 then
 * becomes the binding, while tick blinks a "?" prompt. Up and down keys move focus through the
 * owning ListWidget. onShow and onHide set the active flag, which draws the frame and also gates
 * the prompt.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyBindingItem extends MenuItem {
    /**
     * The prompt shows for 300 ms, then hides for 300 ms, and so on.
     */
    private static final int BLINK_PERIOD = 300;
    private int width;
    private int height;
    private int textHeight;
    private String text;
    private int x;
    private int maxWidth;
    private boolean active = false;
    private int cachedIndex = -1;
    private String cachedText;
    private String cachedTextKey;
    private int textWidth;
    private boolean selected = false;
    private int blinkTimer = 0;

    public KeyBindingItem(int id, int x, int maxWidth, int height) {
        super(id);
        this.text = KeyBindings.getActionName(id);
        this.x = x;
        this.maxWidth = maxWidth;
        // The key box starts at x and is maxWidth wide. The extra 3 pixels leave room for the
        // frame.
        this.width = x + maxWidth + 3;
        this.height = height;
        TextFont font = GameLoop.getFont(1);
        this.textHeight = font.getHeight();
        updateTextCache(font);
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean handleKey(int keyCode, boolean pressed) {
        boolean handled = false;
        // While waiting, key 7 is swallowed. Key 8 is swallowed on press and leaves the waiting
        // state on release. Any other pressed key becomes the new binding.
        if (this.selected) {
            if (keyCode == 7) {
                handled = true;
            } else if (keyCode == 8) {
                if (!pressed) {
                    setSelected(false);
                }
                handled = true;
            } else if (pressed) {
                // The raw key code itself is stored as the binding for this action id.
                commitValue(keyCode);
                handled = true;
            }
        } else if (pressed) {
            switch (keyCode) {
               case 2: // Up
               case 50: // '2'
                   ListWidget owner = getScreen();
                   owner.selectPrevious();
                   handled = true;
                   break;
               case 3: // Down
               case 56: // '8'
                   owner = getScreen();
                   owner.selectNext();
                   handled = true;
                   break;
               case 4:
               case 53: // '5'
                   setSelected(true);
                   handled = true;
                   break;
           }
        }
        return handled;
    }

    private void commitValue(int value) {
        KeyBindings.bindKey(this.id, value);
        KeyBindings.setChanged(true);
        setSelected(false);
    }

    private void setSelected(boolean selected) {
        // The timer resets on every call, so the prompt always restarts in its visible phase. A
        // repaint is requested only when the state actually changes.
        this.blinkTimer = 0;
        if (this.selected != selected) {
            this.selected = selected;
            refresh();
        }
    }

    public final void tick(int delta) {
        if (this.selected) {
            // A repaint is requested only when the visibility flips. Worked example: with the
            // timer at 290 and delta 20, the timer becomes 310, 310/300 = 1 is odd, so the prompt
            // hides and the row refreshes.
            boolean before = isPromptVisible();
            this.blinkTimer += delta;
            if (before ^ isPromptVisible()) {
                refresh();
            }
        }
    }

    private boolean isPromptVisible() {
        // The prompt stays hidden while the row is inactive, whatever the timer says.
        return this.active && (this.blinkTimer / BLINK_PERIOD & 1) == 0;
    }

    public final void onShow() {
        this.active = true;
        refresh();
    }

    public final void onHide() {
        this.active = false;
        setSelected(false);
    }

    private int getCenterY() {
        // Subtraction binds tighter than the shift. For example, height 20 and textHeight 12 give
        // a top offset of 4.
        return this.height - this.textHeight >> 1;
    }

    private void updateTextCache(TextFont font) {
        int keyCode = KeyBindings.getKeyCode(this.id);
        String keyLabel = KeyBindings.getKeyLabel(this.id);
        String formatted = Texts.expand(keyLabel);
        // The label is remeasured on first use, when the bound key code changes, or when
        // Texts.expand returns a different String object from the cached one.
        if (this.cachedIndex == -1 || keyCode != this.cachedIndex || this.cachedTextKey != formatted) {
            this.cachedIndex = keyCode;
            this.cachedText = keyLabel;
            this.cachedTextKey = formatted;
            this.textWidth = font.stringWidth(this.cachedTextKey);
        }
    }

    public final void paint(Graphics g) {
        int centerY = getCenterY();
        if (this.active) {
            g.setColor(14449664); // 0xdc7c00 (amber frame of the focused item)
            g.drawRect(this.x, centerY - 1, this.maxWidth, this.textHeight + 1);
        }
        TextFont font = GameLoop.getFont(1);
        g.setColor(16777215); // white
        font.drawString(g, 0, centerY, Texts.expand(this.text));
        // This is the horizontal centre of the key box. Both the "?" prompt and the key label are
        // centred on it.
        int centerX = this.x + ((this.maxWidth + 2) >> 1);
        if (this.selected) {
            if (isPromptVisible()) {
                g.setColor(16777088); // 0xffff80 (pale yellow while awaiting a key)
                font.drawString(g, centerX - (font.charWidth('?') >> 1), centerY, "?");
            }
        } else {
            // The cache is refreshed only when the bound key is drawn, so textWidth always matches
            // the label painted on the next line.
            updateTextCache(font);
            g.setColor(16777215);
            font.drawString(g, centerX - (this.textWidth >> 1), centerY,
                    Texts.expand(this.cachedText));
        }
    }
}
