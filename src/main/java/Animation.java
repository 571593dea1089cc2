/*
 * Plays a sequence of images on a black screen, each flipping in around a horizontal axis, staying
 * up for its stored duration, then flipping out before the next one. onTick drives a state machine
 * that moves the angle and frame index and requests repaints, while paint draws the current frame
 * either whole or squashed row by row. The last frame stays up with a pulsing progress bar fed by
 * the static onBlockLoaded counter. Other threads block in awaitFrame or waitUntilStopped until
 * the state machine calls notifyAll on reaching the last frame or on finishing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends GameScreen {
    /**
     * Most recently initialised instance, read by the static onBlockLoaded to decide whether to
     * clear the screen.
     */
    private static Animation current = null;
    /**
     * Set whenever the frame geometry changes; paint redraws the frame only while it is true, so
     * repaints that only change the pulse or bar skip the costly flip rendering.
     */
    private boolean needsRedraw = true;
    private int frameCount;
    private Image[] frames;
    private int[] frameDurations;
    private boolean repeatable;
    private boolean running = false;
    /**
     * Flip angle in radians, falling from 0 to -π/2 while flipping in and on to -π while flipping
     * out.
     */
    private float angle = 0.0F;
    private int index;
    // 0 = flipping in, 1 = flipping out, 2 = finished, 3 = frame shown
    private int state;
    private int timeLeft;
    private boolean paused = false;
    /**
     * Brightness of the progress bar, bouncing between 0 and 60 in steps of 10; pulseStep is its
     * direction and pulseAccum the time gathered towards the next 100-unit step.
     */
    private static int pulseLevel;
    private static int pulseStep;
    private static int pulseAccum;
    /**
     * Count of onBlockLoaded calls since the last init; 105 of them fill the bar.
     */
    private static int loadedBlocks;

    /**
     * Restarts playback at the first frame flipping in, makes this the current instance and zeroes
     * the shared progress and pulse counters.
     */
    private void init(int count, Image[] frames, int[] durations, boolean repeatable) {
        this.frameCount = count;
        this.frames = frames;
        this.frameDurations = durations;
        this.repeatable = repeatable;
        current = this;
        index = 0;
        state = 0;
        loadedBlocks = 0;
        pulseLevel = 0;
        pulseAccum = 0;
        pulseStep = 1;
    }

    /**
     * Stream layout: a repeat byte (positive lets key presses skip frames), a frame count byte,
     * then per frame a signed short duration and an image; an IOException stops reading and init
     * gets the values read so far.
     */
    public Animation(DataInputStream inputStream) {
        boolean repeatable = false;
        int count = 0;
        int[] durations = null;
        Image[] frames = null;
        try {
            repeatable = inputStream.read() > 0;
            durations = new int[count = inputStream.read()];
            frames = new Image[count];
            for (int i = 0; i < count; i++) {
                durations[i] = inputStream.readShort();
                frames[i] = GameAssets.readImage(inputStream);
            }
        } catch (IOException ex) {
        }
        init(count, frames, durations, repeatable);
    }

    /**
     * A key press on a repeatable animation cuts the shown frame short by starting its flip-out,
     * but never leaves the last frame.
     */
    public final synchronized void onKeyState(int keyCode, boolean pressed) {
        if (pressed && repeatable && state == 3 && !isOnLastFrame()) {
            state = 1;
        }
    }

    public final void onHide() {
        running = false;
    }

    public final void onShow() {
        needsRedraw = true;
        running = true;
    }

    public final void onTick(int delta) {
        if (running) {
            updateAnimation(delta);
        }
    }

    public final synchronized void setPaused() {
        paused = true;
    }

    /**
     * The angle falls by π/1000 per unit of delta, so each half-flip of π/2 lasts 500 units; e.g.
     * a tick of 40 moves it about 0.126 rad.
     */
    private synchronized void updateAnimation(int delta) {
        if (state == 3) {
            if (index < frameCount - 1) {
                timeLeft -= delta;
                if (timeLeft < 0) {
                    state = 1;
                }
            } else {
                // On the last frame only the bar pulses: every 100 units the level moves by 10,
                // e.g. 50, 60, then 70 clamped back to 60 with the direction reversed, then 50.
                pulseAccum += delta;
                if (pulseAccum >= 100) {
                    pulseLevel += 10 * pulseStep;
                    if (pulseLevel > 60) {
                        pulseLevel = 60;
                        pulseStep = -1;
                    } else if (pulseLevel < 0) {
                        pulseLevel = 0;
                        pulseStep = 1;
                    }
                    pulseAccum = 0;
                    GameScreen.updateScreen();
                }
            }
        } else if (state != 2) {
            angle -= 0.0031415927F * delta;
            if (state == 0) {
                if (angle < -1.5707964F) {
                    angle = -1.5707964F;
                    state = 3;
                    // Reaching the last frame wakes threads in awaitFrame; other frames start
                    // their display countdown instead.
                    if (index == frameCount - 1) {
                        notifyAll();
                    } else {
                        timeLeft = frameDurations[index];
                    }
                }
            } else if (state == 1 && angle < -3.1415927F) {
                // Flip-out done: the next frame starts at angle 0 and the finished image is
                // dropped so it can be collected.
                angle = 0.0F;
                index++;
                frames[index - 1] = null;
                if (index < frameCount) {
                    state = 0;
                } else {
                    // Past the last frame playback ends and threads in waitUntilStopped are
                    // released.
                    state = 2;
                    notifyAll();
                }
            }
            needsRedraw = true;
            GameScreen.updateScreen();
        }
    }

    /**
     * Synchronises on the class rather than an instance; counts one more loaded block for the bar,
     * clears the screen once the last frame is up, and sleeps 25 ms per call.
     */
    public static synchronized void onBlockLoaded() {
        loadedBlocks++;
        if (current != null && current.isOnLastFrame()) {
            GameScreen.clearScreen();
        }
        try {
            Thread.sleep(25L);
        } catch (InterruptedException ex) {
        }
    }

    private synchronized boolean isOnLastFrame() {
        if (running && state == 3 && index == frameCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * The bar is drawn only while not paused and the last frame is showing; nothing shown resets
     * paused once setPaused sets it.
     */
    private synchronized boolean shouldFinish() {
        if (!paused && isOnLastFrame()) {
            return true;
        }
        return false;
    }

    /**
     * Blocks until notifyAll, which updateAnimation issues when the last frame finishes flipping
     * in or playback ends.
     */
    public final synchronized void awaitFrame() {
        try {
            wait();
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Forces the current frame into its flip-out and blocks until notified; from the last frame
     * this leads to the finished state.
     */
    public final synchronized void waitUntilStopped() {
        state = 1;
        try {
            wait();
        } catch (InterruptedException ex) {
        }
    }

    public final void releaseFrames() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        if (needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            if (state == 2) {
                return;
            }
            // The image is centred horizontally; vertically it is centred on the screen when the
            // screen is taller, otherwise its top sits at row 0.
            Image image = frames[index];
            int imageWidth = image.getWidth();
            int clipWidth = Math.min(width, imageWidth);
            int imageHeight = image.getHeight();
            int halfHeight = imageHeight >>> 1;
            int offsetX = (width - imageWidth) >> 1;
            int clipX = Math.max(0, offsetX);
            int centerY = (height > imageHeight) ? (height >>> 1) : halfHeight;
            if (state == 3) {
                // Anchor 20 is TOP|LEFT, so the coordinates are the image's top-left corner.
                graphics.drawImage(image, offsetX, centerY - halfHeight, 20);
            } else {
                int originalClipX = graphics.getClipX();
                int originalClipY = graphics.getClipY();
                int originalClipWidth = graphics.getClipWidth();
                int originalClipHeight = graphics.getClipHeight();
                float sinAngle = (float) Math.sin(angle);
                // lastY stops rows landing on the same screen line from being drawn twice, so an
                // image 100 high at sin -0.5 becomes about 50 lines from centerY-25 to centerY+24.
                int lastY = -1;
                int step = 1;
                int yStart = 0;
                if (sinAngle > 0.0F) {
                    yStart = imageHeight - 1;
                    step = -1;
                }
                // Draw the image row by row, squashed vertically to fake a flip
                for (int row = yStart; step > 0 ? row < imageHeight : row >= 0; row += step) {
                    // Source row r lands at centerY + (halfHeight - r) * sinAngle; at angle 0
                    // every row collapses onto centerY, at -π/2 the image is full height.
                    int y = (int)(centerY + (halfHeight - row) * sinAngle);
                    if (y > lastY) {
                        lastY = y;
                        // clipRect intersects with the current clip, narrowing drawing to one
                        // line; the image is shifted up by row so that source row falls on it.
                        graphics.clipRect(clipX, lastY, clipWidth, 1);
                        graphics.drawImage(image, offsetX, lastY - row, 20);
                    }
                    // Restoring the clip each pass is needed, otherwise the next clipRect would
                    // intersect with the previous one-line strip and draw nothing.
                    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                }
            }
            needsRedraw = false;
        }
        if (shouldFinish()) {
            int barWidth;
            // Width grows with loaded blocks over 105, e.g. width 240 and 52 blocks gives 118,
            // capped at the screen width.
            if ((barWidth = (width * loadedBlocks) / 105) > width) {
                barWidth = width;
            }
            graphics.setColor(MathUtil.makeColor(pulseLevel, 255));
            graphics.fillRect(0, height - 3, barWidth, 3);
        }
    }
}
