/*
 * A non-focusable menu item that draws one line of text, vertically centred in a fixed height, and
 * can blink it on and off. The constructors and setters store the text, font or colour, re-measure
 * through updateLayout, and call refresh only while the text is showing. getWidth and getHeight
 * re-run the layout lazily, so a new result from Texts.expand is measured. tick advances the blink
 * timer and refreshes only when visibility flips, and paint draws the cached expanded label.
 */
import javax.microedition.lcdui.Graphics;

public final class BlinkText extends MenuItem
{
    private int totalWidth;
    private int height;
    private int lineHeight;
    private int textWidth;
    private String text;
    private String cachedText = null;
    public boolean blinking = false;
    private int blinkTimer = 0;
    private int color = 16777215;
    private int fontId;

    public BlinkText(int itemId, String text, int height) {
        // Without an explicit font, slot 2 of GameLoop's font table is used.
        this(itemId, text, height, 2);
    }

    public BlinkText(int itemId, String text, int height, int fontId)
    {
        super(itemId);
        this.height = height;
        this.fontId = fontId;
        setText(text);
    }

    public final void setColor(int color)
    {
        this.color = color;

        if (isVisible())
        {
            refresh();
        }
    }

    public final void setFontId(int fontId)
    {
        this.fontId = fontId;
        updateLayout(true);

        if (isVisible())
        {
            refresh();
        }
    }

    public final void setText(String text)
    {
        this.text = text;
        updateLayout(true);

        if (isVisible())
        {
            refresh();
        }
    }

    private void updateLayout(boolean force)
    {
        if (text != null && text.length() > 0)
        {
            String label = Texts.expand(text);

            // This compares references: the width is re-measured only when expand hands back a
            // different String object, or when a text or font change forces it.
            if (force || label != cachedText)
            {
                textWidth = getFont().stringWidth(label);
                cachedText = label;
            }
        }
        else
        {
            textWidth = 0;
        }

        // The 3 extra pixels cover the 1-pixel left inset used by paint plus a margin; empty text
        // still reports a width of 3.
        totalWidth = textWidth + 3;
        lineHeight = getFont().getHeight();
    }

    public final int getHeight()
    {
        updateLayout(false);
        return height;
    }

    public final int getWidth()
    {
        updateLayout(false);
        return totalWidth;
    }

    public final boolean isFocusable()
    {
        return false;
    }

    private TextFont getFont()
    {
        return GameLoop.getFont(fontId);
    }

    public final void tick(int delta)
    {
        if (blinking)
        {
            boolean wasVisible = isVisible();
            blinkTimer += delta;

            // The XOR is true only when this tick moved the timer across a 300 ms phase boundary,
            // so refresh runs once per flip rather than every tick.
            if (wasVisible ^ isVisible())
            {
                refresh();
            }
        }
    }

    private boolean isVisible()
    {
        // Odd 300 ms phases hide the text: a timer of 450 gives phase 1 (hidden), and 650 gives
        // phase 2 (shown).
        if (blinking && (blinkTimer / 300 & 1) != 0)
        {
            return false;
        }
        return true;
    }

    private int getTextY()
    {
        // Subtraction binds before the shift: height 20 and line height 12 give y = 4.
        return height - lineHeight >> 1;
    }

    public final void paint(Graphics graphics)
    {
        // cachedText stays null until some non-empty text has been measured, so nothing is drawn
        // before that.
        if (cachedText != null && isVisible())
        {
            graphics.setColor(color);
            getFont().drawString(graphics, 1, getTextY(), cachedText);
        }
    }
}
