/*
 * Static driver for a MIDP game: it owns the full-screen Canvas, a tick thread, a repaint thread,
 * the font table and the soft-key mapping. start must run first; it records the display, size and
 * key codes, builds a Canvas whose callbacks forward to onSizeChanged, onHide, onShow, handleKey
 * and paintFrame, and starts both threads. The tick thread calls tick about every 100 ms to
 * animate the overlay, MenuBar and ScreenStack, and once requestRedraw has set the flag, tick
 * spawns a thread through requestRepaintAsync. That thread blocks in waitForRepaint until the
 * repaint thread has repainted the canvas; paintFrame then clears the flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameLoop
{
    private static Display display;
    public static Canvas canvas = null;
    private static int initWidth;
    private static int initHeight;
    private static int width;
    private static int height;
    private static TextFont[] fonts = new TextFont[3];
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int clearKey;
    private static GameScreen overlay = null;
    private static Thread gameThread = null;
    private static Thread repaintThread = null;
    public static boolean running = false;
    private static boolean shown = false;
    public static volatile boolean repaintRequested = false;
    public static volatile boolean drawing = false;
    private static boolean showFps = false;
    private static final StringBuffer fpsText = new StringBuffer(2);
    private static int fps = 0;
    private static int fpsElapsed = 0;
    private static int fpsFrames = 0;
    private static long lastFrameTime = 0l;

    /**
     * Clears running, then wakes each thread from its wait and joins it, so both loops see the
     * flag and exit before this returns. It does nothing if start never created the game thread.
     */
    public static void stopThreads()
    {
        if (gameThread != null)
        {
            running = false;
            synchronized (gameThread)
            {
                gameThread.notifyAll();
            }
            try
            {
                gameThread.join();
            }
            catch (InterruptedException ignored)
            {}
            synchronized (repaintThread)
            {
                repaintThread.notifyAll();
            }
            try
            {
                repaintThread.join();
            }
            catch (InterruptedException ignored)
            {}
        }
    }

    /**
     * A width or height of 0 or less means the canvas's own size is used, and a clearKey of 0
     * tells TextInput that there is no clear key.
     */
    public static synchronized void start(Display display, int width, int height, int leftKey, int rightKey, int clearKey) {
        GameLoop.display = display;
        GameLoop.initWidth = width;
        GameLoop.initHeight = height;
        GameLoop.leftSoftKey = leftKey;
        GameLoop.rightSoftKey = rightKey;
        GameLoop.clearKey = clearKey;
        TextInput.setHasClearKey(clearKey != 0);

        if (canvas == null) {
            canvas = new Canvas() {
                public final void sizeChanged(int width, int height) {
                    GameLoop.onSizeChanged(width, height);
                }

                public final void hideNotify() {
                    GameLoop.onHide();
                }

                public final void showNotify() {
                    GameLoop.onShow();
                }

                public final void keyPressed(int keyCode) {
                    handleKey(keyCode, true);
                }

                public final void keyReleased(int keyCode) {
                    handleKey(keyCode, false);
                }

                public final void paint(Graphics graphics) {
                    paintFrame(graphics);
                }
            };
        }

        // A Thread object can run only once, so a new one replaces any thread that has ended.
        if (gameThread == null || !gameThread.isAlive())
        {
            gameThread = new Thread() {
                public final void run() {
                    int sleepTime = 0;

                    while (running) {
                        // The wait makes up the rest of a 100 ms period: a tick that took 30 ms is
                        // followed by a 70 ms wait, and a tick of 100 ms or more only yields.
                        if (sleepTime < 100) {
                            synchronized (this) {
                                try {
                                    wait(100 - sleepTime);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } else {
                            yield();
                        }
                        long startTime = System.currentTimeMillis();
                        tick();
                        sleepTime = (int) (System.currentTimeMillis() - startTime);
                    }
                }
            };
        }

        if (repaintThread == null || !repaintThread.isAlive())
        {
            repaintThread = new Thread() {
                public final void run() {
                    // The loop holds this thread's own monitor and releases it only inside wait.
                    // So a waitForRepaint caller can get in only while this thread waits, and its
                    // notify is never lost. notifyAll then wakes that caller after the repaint,
                    // and the 250 ms timeout keeps the loop polling when nobody notifies it.
                    synchronized (this) {
                        while (running) {
                            repaintIfNeeded();
                            notifyAll();
                            try {
                                wait(250L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            };
        }

        GameLoop.width = width > 0 ? width : canvas.getWidth();
        GameLoop.height = height > 0 ? height : canvas.getHeight();
        canvas.setFullScreenMode(true);
        running = true;
        gameThread.start();
        repaintThread.start();
    }

    /**
     * Turns a logical code from mapKey into display text. Codes 0 to 4 become joystick text keys,
     * and 6, 7 and 8 are swapped back to the device's clear and soft-key codes. Printable codes
     * show as an uppercase character, other codes use the canvas key name, and "&" is returned
     * when the platform rejects the code.
     */
    public static final String keyName(int keyCode)
    {
        switch (keyCode)
        {
        case -1:
            return "?";
        case 0:
            return "_joyleft";
        case 1:
            return "_joyright";
        case 2:
            return "_joyup";
        case 3:
            return "_joydown";
        case 4:
            return "_joyfire";
        case 6:
            keyCode = clearKey;
            break;
        case 7:
            keyCode = leftSoftKey;
            break;
        case 8:
            keyCode = rightSoftKey;
            break;
        }

        if (MultiTapInput.isPrintable(keyCode)) {
            return String.valueOf((char) keyCode).toUpperCase();
        }

        String keyName;
        try {
            keyName = canvas.getKeyName(keyCode).toUpperCase();
        } catch (Exception ignored) {
            keyName = "&";
        }

        return keyName;
    }

    public static void setFont(int index, TextFont font)
    {
        // The table has three slots, so any index outside 0 to 2 throws.
        if (index < 0 || index >= fonts.length) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid font id: ").append(index).toString());
        }
        fonts[index] = font;
    }

    public static TextFont getFont(int index) {
        if (index < 0 || index >= fonts.length) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid font id: ").append(index).toString());
        }
        return fonts[index];
    }

    public static int getWidth()
    {
        return width;
    }

    public static int getHeight()
    {
        return height;
    }

    public static int getCanvasWidth()
    {
        return canvas.getWidth();
    }

    public static int getCanvasHeight()
    {
        return canvas.getHeight();
    }

    public static void requestRedraw()
    {
        repaintRequested = true;
    }

    private static boolean isRedrawPending() {
        return repaintRequested;
    }

    /**
     * Each call advances every animation by a fixed 100 ms, matching the tick thread's target
     * period, whatever the real time since the last tick.
     */
    public static synchronized void tick() {
        if (overlay != null) {
            overlay.onTick(100);
        }

        if (MenuBar.isActive())
        {
            MenuBar.animateScroll(100);
        }

        if (ScreenStack.isNotEmpty())
        {
            ScreenStack.animateAll(100);
        }

        if (isRedrawPending()) {
            requestRepaintAsync();
        }
    }

    public static synchronized void onSizeChanged(int width, int height)
    {
        // A positive size given to start overrides the size the canvas reports.
        GameLoop.width = initWidth > 0 ? initWidth : width;
        GameLoop.height = initHeight > 0 ? initHeight : height;
    }

    public static synchronized void onShow()
    {
        shown = true;

        if (overlay != null)
        {
            overlay.onShow();
        }
    }

    public static synchronized void onHide()
    {
        shown = false;

        if (overlay != null)
        {
            overlay.onHide();
        }
    }

    /**
     * While hidden, nothing is painted, but both flags are cleared so a later waitForRepaint is
     * not skipped because of a stale drawing flag.
     */
    public static void repaintIfNeeded() {
        if (shown) {
            if (isRedrawPending()) {
                canvas.repaint();
                // serviceRepaints returns only after paint has run, so paintFrame has cleared the
                // flags before the repaint thread notifies its waiters.
                canvas.serviceRepaints();
            }
        } else {
            drawing = false;
            repaintRequested = false;
        }
    }

    /**
     * Layers are drawn in order: overlay scene, top screen, soft-key bar, menu bar, then the fps
     * counter, so each one covers the ones before it. All of this happens while holding the lock
     * from Texts.getLock().
     */
    public static synchronized void paintFrame(Graphics graphics) {
        graphics.clipRect(0, 0, width, height);

        synchronized (Texts.getLock())
        {
            if (overlay != null)
            {
                overlay.paint(graphics);
            }

            boolean allItems = false;
            ListWidget currentScreen = ScreenStack.top();
            ItemList activeList = MenuBar.peek();
            boolean listActive = MenuBar.isActive();

            if (currentScreen != null)
            {
                // The menu bar is painted over a screen only when that screen is aligned or
                // disabled. Otherwise an active bar just has its scroll reset. With no screen, the
                // bar is painted whenever it is active.
                if (currentScreen.isAligned() || !currentScreen.enabled)
                {
                    allItems = listActive;
                }
                else if (listActive)
                {
                    MenuBar.resetScroll();
                }

                ScreenStack.paintTop(graphics);
            }
            else
            {
                allItems = listActive;
            }

            Overlay.setEnabled(true);

            if (currentScreen != null && currentScreen.enabled)
            {
                int flags = currentScreen.getFlags();

                // Flag bit 0 enables the left label and bit 1 the right one, and -1 clears a
                // label: flags 2 leave the left label empty and take the right one from
                // getSoftKeyLabel(2).
                Overlay.setLabel(0, (flags & 1) != 0 ? currentScreen.getSoftKeyLabel(1) : -1);
                Overlay.setLabel(1, (flags & 2) != 0 ? currentScreen.getSoftKeyLabel(2) : -1);
            }
            else if (listActive)
            {
                Overlay.setLabel(0, activeList.leftLabel);
                Overlay.setLabel(1, MenuBar.isNavigable() ? activeList.rightLabel : -1);
            }
            else
            {
                // The soft-key bar is hidden when neither an enabled screen nor an active menu bar
                // supplies labels.
                Overlay.setEnabled(false);
            }

            if (Overlay.isEnabled())
            {
                Overlay.paint(graphics);
            }

            if (allItems)
            {
                MenuBar.paint(graphics);
            }

            drawFps(graphics);
        }

        // Clearing both flags here lets the next requestRedraw or waitForRepaint start a new
        // frame.
        drawing = false;
        repaintRequested = false;
    }

    public static synchronized void handleKey(int keyCode, boolean pressed) {
        // After mapping, 7 and 8 are the left and right soft keys, 6 is clear and 0 to 4 are
        // directions and fire.
        boolean softkey = (keyCode = mapKey(keyCode)) == 7 || keyCode == 8;
        ListWidget currentScreen;

        // Keys go to the first taker: an enabled top screen, else an active menu bar, else the
        // overlay.
        if ((currentScreen = ScreenStack.top()) != null && currentScreen.enabled)
        {
            ScreenStack.handleKeyOnTop(keyCode, pressed);
        }
        else if (MenuBar.isActive())
        {
            if (softkey)
            {
                // On the menu bar, soft keys act only on release. Left becomes action 4, and right
                // becomes action 5 only while the bar is navigable.
                if (!pressed)
                {
                    if (keyCode == 7)
                    {
                        MenuBar.handleKey(4, true);
                    }
                    else if (keyCode == 8 && MenuBar.isNavigable())
                    {
                        MenuBar.handleKey(5, true);
                    }
                }
            }
            else
            {
                MenuBar.handleKey(keyCode, pressed);
            }
        }
        else if (overlay != null)
        {
            if (!softkey)
            {
                overlay.onKeyState(keyCode, pressed);
            }
            else if (!pressed)
            {
                overlay.onKeyState(keyCode, true);
            }
        }

        // The soft-key highlight follows every press and release, whoever consumed the key, and a
        // redraw is requested so the change shows.
        if (softkey)
        {
            if (keyCode == 7)
            {
                Overlay.setPressed(0, pressed);
            }
            else if (keyCode == 8)
            {
                Overlay.setPressed(1, pressed);
            }

            if (Overlay.isEnabled())
            {
                requestRedraw();
            }
        }
    }

    public static void setShowFps(boolean enabled)
    {
        showFps = enabled;
    }

    private static void drawFps(Graphics graphics)
    {
        // Frames are counted between paints. Once more than 1000 ms has built up, fps = 1000 *
        // frames / elapsed, so 12 frames over 1200 ms gives 10. The first call only records the
        // time. The counter turns red at 3 fps or below.
        long currentTime = System.currentTimeMillis();

        if (lastFrameTime > 0l)
        {
            int frameTime = (int) (currentTime - lastFrameTime);
            fpsElapsed += frameTime;
            fpsFrames++;

            if (fpsElapsed > 1000)
            {
                fps = 1000 * fpsFrames / fpsElapsed;
                fpsText.setLength(0);
                NumberText.appendNumber(fpsText, 0, fps, false, 1);
                fpsElapsed = 0;
                fpsFrames = 0;
            }

            TextFont font;

            if (showFps && (font = fonts[1]) != null)
            {
                graphics.setColor(fps > 3 ? 16777215 : 16711680);
                font.drawText(graphics, 0, 0, fpsText);
            }
        }

        lastFrameTime = currentTime;
    }

    /**
     * Soft and clear keys are checked first, so they win over a printable code with the same
     * value. If getGameAction rejects the code, gameAction stays 0, which matches no case, and the
     * raw code passes through.
     */
    private static int mapKey(int keyCode) {
        if (keyCode == leftSoftKey) {
            return 7;
        }

        if (keyCode == rightSoftKey) {
            return 8;
        }

        if (keyCode == clearKey) {
            return 6;
        }

        if (MultiTapInput.isPrintable(keyCode)) {
            return keyCode;
        }

        int gameAction = 0;
        try
        {
            gameAction = canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException ignored)
        {
        }

        switch (gameAction) {
        case Canvas.LEFT:
            return 0;
        case Canvas.RIGHT:
            return 1;
        case Canvas.UP:
            return 2;
        case Canvas.DOWN:
            return 3;
        case Canvas.FIRE:
            return 4;
        }

        return keyCode;
    }

    public static synchronized void setOverlay(GameScreen overlay) {
        GameLoop.overlay = overlay;
        requestRepaintAsync();
    }

    // Blocks until the repaint thread has run once.
    public static void waitForRepaint()
    {
        // While a frame is already pending, drawing makes this a no-op, so repeated requests don't
        // each block. paintFrame or repaintIfNeeded clears the flag again.
        if (!drawing && running)
        {
            drawing = true;

            synchronized (repaintThread)
            {
                requestRedraw();
                repaintThread.notifyAll();

                try {
                    // The caller's wait releases the monitor so the repaint thread can run. It
                    // returns once that thread's notifyAll follows the repaint.
                    repaintThread.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * The wait runs on a new thread because tick and setOverlay hold the class lock. paintFrame,
     * reached through serviceRepaints, needs that same lock, so waiting inline would block the
     * repaint.
     */
    public static void requestRepaintAsync()
    {
        new Thread() {
            public final void run() {
                waitForRepaint();
            }
        }.start();
    }

    public static void showCanvas()
    {
        display.setCurrent(canvas);
    }
}
