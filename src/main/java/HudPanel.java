/*
 * The in-race screen used as GameLoop's overlay. It renders the 3D scene through RaceScene, then a
 * panel with speed, throttle and boost bars, a kart minimap and a timer, and in some menu states a
 * caption box. Keys map through KeyBindings to driver inputs on RaceScene, and soft keys and
 * unbound keys go to AppContext. onTick slides the panel toward its open or closed offset, and
 * layout fits the AppContext viewport below it. The static images and fonts must be assigned
 * before construction, because the constructor reads the background height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel extends GameScreen
{
    public static Image background;
    public static TextFont timerFont;
    public static TextFont font;
    private static final StringBuffer textBuffer = new StringBuffer();
    public static Image speedBar;
    public static Image throttleBar;
    public static Image thrustBar;
    public volatile boolean open;
    private int offsetY;

    public HudPanel()
    {
        // Starts closed, with the panel lifted one background height above the screen.
        setOpen(false);
    }

    public final void onKeyState(int keyCode, boolean pressed)
    {
        // Soft keys act on press here. A release falls through to the binding lookup.
        if (pressed && (keyCode == 7 || keyCode == 8))
        {
            AppContext.onSoftKey();
            return;
        }

        int index;

        if ((index = KeyBindings.indexOfKey(keyCode)) != -1)
        {
            applyKeyAction(pressed, index);
            return;
        }

        // An unbound press reaches AppContext only while Settings.hasVolume() is true.
        if (pressed && Settings.hasVolume())
        {
            AppContext.onOtherKey();
        }
    }

    private static void applyKeyAction(boolean pressed, int action)
    {
        switch (action)
        {
        case 0:
            RaceScene.setDriverInput(pressed, Kart.ACT_STEER_LEFT);
            return;
        case 1:
            RaceScene.setDriverInput(pressed, Kart.ACT_STEER_RIGHT);
            return;
        case 2:
            RaceScene.setDriverInput(pressed, Kart.ACT_ACCEL);
            return;
        case 3:
            RaceScene.setDriverInput(pressed, Kart.ACT_BRAKE);
            return;
        case 4:
            RaceScene.setDriverInput(pressed, Kart.ACT_DRIFT);
            return;
        case 5:
            // Action 5 reacts only to the press, so holding the key moves focus once.
            if (pressed)
            {
                RaceScene.advanceFocus();
            }
            break;
        }
    }

    public final void onHide()
    {
        AppContext.onHide();
    }

    public final void onShow()
    {
        AppContext.onShow();
    }

    public final synchronized void paint(Graphics graphics)
    {
        try
        {
            RaceScene.render(graphics);
        }
        catch (RuntimeException ignored)
        {
            // If scene rendering throws, ground texturing is switched off in Settings and the HUD
            // is still painted.
            Settings.setGroundTexture(false);
        }

        paintPanel(graphics);
        int mode = AppContext.getState();
        ItemList item = MenuBar.peek();
        ListWidget list;

        // Captions appear only when no enabled screen is on top: power info in state 1 with item 6
        // highlighted, and target info in state 0 with item 5.
        if ((list = ScreenStack.top()) == null || !list.enabled)
        {
            if (mode == 1 && item != null && item.itemId == 6)
            {
                paintPowerInfo(graphics);
                return;
            }

            if (mode == 0 && item != null && item.itemId == 5)
            {
                paintTargetInfo(graphics);
            }
        }
    }

    public final void onTick(int elapsed)
    {
        animate(elapsed);
    }

    private final synchronized void animate(int dt)
    {
        int targetY;
        int diff;
        // The target is 0 when open and minus the background height when closed.
        int absDiff = Math.abs(diff = (targetY = open ? 0 : -background.getHeight()) - offsetY);

        if (diff != 0)
        {
            int step;

            // With dt 100, the step is half the remaining distance (diff -40 gives -20). Below 2
            // pixels it becomes ±2, using diff / absDiff as the sign, so motion doesn't stall. It
            // is then clamped to the remaining distance so it never overshoots.
            if (Math.abs(step = diff * 50 / dt) < 2)
            {
                step = diff / absDiff * 2;
            }

            if (Math.abs(step) > absDiff)
            {
                step = diff;
            }

            offsetY += step;
            layout();
        }
    }

    public final synchronized void layout()
    {
        int y;

        // The viewport starts 30 pixels below the panel top, clamped at 0. Open gives y = 30.
        // Closed with a 40-pixel background gives -10, which clamps to 0, and the viewport height
        // is the screen height minus y.
        if ((y = offsetY + 30) < 0)
        {
            y = 0;
        }

        AppContext.setViewport(0, y, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() - y);
    }

    private void setOpen(boolean open)
    {
        this.open = open;
        offsetY = open ? 0 : -background.getHeight();
    }

    private final void paintPanel(Graphics graphics)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so offsetY is the image's top edge.
        graphics.drawImage(background, 0, offsetY, 20);

        // The three bars are drawn only when the player node index is above 0.
        if (RaceScene.getPlayerNodeIndex() > 0)
        {
            paintThrustBar(graphics);
            paintSpeedBar(graphics);
            paintBoostBar(graphics);
        }

        paintMarkers(graphics);
        paintCounter(graphics);
    }

    private final void paintCounter(Graphics graphics)
    {
        int elapsed = RaceScene.getElapsed();
        // The shared static buffer is rewritten from index 0 each frame.
        NumberText.appendTime(textBuffer, 0, elapsed, ":;", false);
        timerFont.drawText(graphics, 90, offsetY + 22, textBuffer);
    }

    private final void paintMarkers(Graphics graphics)
    {
        int current = RaceScene.getCurrentIndex();
        // The scale fits the course radius into 15 pixels around (16, 17 + offsetY). State entries
        // 3 and 4 place each dot, and entries 8 and 9, halved, give the end offset of its line.
        float scale = 15.0F / RaceScene.getCourse().radius;

        for (int i = 0; i < RaceScene.getKartCount(); i++)
        {
            Kart kart = RaceScene.getCar(i);
            paintMarker(graphics, 16 + (int) (kart.state[3] * scale), 17 + offsetY + (int) (kart.state[4] * scale), (int) (kart.state[8] * 0.5F), (int) (kart.state[9] * 0.5F), i == current, kart.finished);
        }
    }

    private static final void paintMarker(Graphics graphics, int x, int y, int dx, int dy, boolean selected, boolean dim)
    {
        // Finished karts become a black dot with no line, and the current kart is drawn in red.
        if (dim)
        {
            graphics.setColor(0);
        }
        else
        {
            graphics.setColor(selected ? 16711680 : 16777215);
            graphics.drawLine(x, y, x + dx, y + dy);
        }

        graphics.fillRect(x - 1, y - 1, 2, 2);
    }

    private void paintSpeedBar(Graphics graphics)
    {
        int speed;

        // A forward speed of 20 gives 20 * 3.6 / 120 * 63 = 37.8, truncated to 37 pixels. The bar
        // is full at 63.
        if ((speed = (int) (63.0F * (RaceScene.getCurrentCar().getForwardSpeed() * 3.6F / 120.0F))) > 0)
        {
            if (speed > 63)
            {
                speed = 63;
            }

            // The clip is saved and narrowed so only the first speed pixels of the image show,
            // then restored so later drawing is not cut off.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int y = offsetY + 7;
            graphics.clipRect(45, y, speed, 5);
            graphics.drawImage(speedBar, 45, y, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void paintThrustBar(Graphics graphics)
    {
        int length;

        // Progress 0.4 gives 17 pixels, and 0.8 or more fills all 34.
        if ((length = (int) (34.0F * RaceScene.getCurrentCar().progress / 0.8F)) > 0)
        {
            if (length > 34)
            {
                length = 34;
            }

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int y = offsetY + 20;
            graphics.clipRect(45, y, length, 9);
            graphics.drawImage(throttleBar, 45, y, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void paintBoostBar(Graphics graphics)
    {
        float value = RaceScene.getCurrentCar().getSpeed();
        int length;

        // Positive values fill fully at 100, and negative values at -35: both 50 and -17.5 give 14
        // pixels.
        if (value > 0.0F)
        {
            length = (int) (28.0F * value / 100.0F);
        }
        else
        {
            length = (int) (-28.0F * value / 35.0F);
        }

        if (length > 0)
        {
            if (length > 28)
            {
                length = 28;
            }

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int y = offsetY + 2;
            // The clip starts at y + 28 - length, so the bar fills upward from its bottom edge.
            graphics.clipRect(26, y + 28 - length, 15, length);
            graphics.drawImage(thrustBar, 26, y, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void paintPowerInfo(Graphics graphics)
    {
        if (isInView())
        {
            String power;
            String mass;

            // Cars at or beyond the unlocked count show placeholder texts instead of power and
            // mass.
            if (AppContext.carIndex < Progress.unlockedCarCount())
            {
                Kart kart = RaceScene.getCar(0);
                power = new StringBuffer().append("_power: ").append(kart.getIntPower()).append(" _hp").toString();
                mass = new StringBuffer().append("_mass: ").append(kart.getIntMass()).append(" _kg").toString();
            }
            else
            {
                mass = Texts.expand("_na");
                power = Texts.expand("_cc");
            }

            paintLabels(graphics, Texts.expand(mass), Texts.expand(power));
        }
    }

    private void paintTargetInfo(Graphics graphics)
    {
        if (isInView())
        {
            // Mode 3 shows the arena key and its results summary. Other non-zero modes show
            // placeholders only for a locked arena, and mode 0 shows nothing.
            if (AppContext.getGameMode() == 3)
            {
                String label = GameAssets.getArenaKey(AppContext.arenaIndex);
                String value = Results.getArenaSummary(AppContext.arenaIndex);
                paintLabels(graphics, Texts.expand(label), Texts.expand(value));
                return;
            }

            if (AppContext.getGameMode() != 0 && !Progress.isArenaUnlocked(AppContext.arenaIndex))
            {
                paintLabels(graphics, Texts.expand("_na"), Texts.expand("_cc"));
            }
        }
    }

    private boolean isInView()
    {
        // The box shows only while the menu bar's offset is less than a quarter of the screen
        // width from centre.
        if (Math.abs(MenuBar.getTargetOffset()) < GameScreen.getScreenWidth() >> 2)
        {
            return true;
        }
        return false;
    }

    // Draws leftText on the upper line and rightText on the lower line of a sliding box.
    private void paintLabels(Graphics graphics, String leftText, String rightText)
    {
        int offset = MenuBar.getTargetOffset();
        int range = GameScreen.getScreenWidth() >> 2;
        int lineHeight = font.getHeight();
        int centerX = (GameScreen.getScreenWidth() >> 1) + offset;
        int baseY = GameScreen.getScreenHeight() - MenuBar.getItemHeight() - 3;
        int rightWidth = font.stringWidth(rightText);
        int leftWidth;
        int boxWidth = Math.max(leftWidth = font.stringWidth(leftText), rightWidth) + 6;
        int boxHeight = (lineHeight << 1) + 6;
        // The box sinks in proportion to the offset: with range 60, offset 30 and box height 30,
        // it moves down 15 pixels. At the range limit it has moved one full box height.
        int boxY = baseY + boxHeight * Math.abs(offset) / range;
        graphics.setColor(3106966);
        graphics.fillRect(centerX - (boxWidth + 6 >> 1), boxY - (lineHeight << 1) - 3, boxWidth + 6, boxHeight);
        graphics.setColor(14449664);
        // The border sits 1 pixel inside the filled area on each side.
        graphics.drawRect(centerX - (boxWidth + 6 >> 1) + 1, boxY - (lineHeight << 1) - 3 + 1, boxWidth + 6 - 3, boxHeight - 3);
        int rightX = centerX - (rightWidth >> 1);
        int textY = boxY - lineHeight;
        graphics.setColor(16777215);
        font.drawString(graphics, rightX, textY, rightText);
        font.drawString(graphics, centerX - (leftWidth >> 1), textY - lineHeight, leftText);
    }
}
