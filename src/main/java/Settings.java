/**
 * Static holder for the game options. Most setters store the value and also push it to another
 * part of the game: the level goes to SoundManager, the three display toggles go to Ball and Kart,
 * and the player name switches the FPS display. init must run first. It creates the lock used by
 * the handshake between waitForNotify and answerSoundPrompt, and it applies the defaults through
 * the same setters.
 */
public final class Settings {
    public static Object lock;
    public static int language;
    private static int level;
    private static boolean vibra;
    private static boolean groundTexture;
    private static boolean scenery;
    private static boolean dynamicShadows;
    private static String playerName = "PLAYER";
    private static int botCount;
    private static int volume = 3;

    public static void init(String name) {
        lock = new Object();
        setVibration(true);
        setLevel(3);
        setScenery(true);
        setGroundTexture(true);
        setDynamicShadows(true);
        setBotCount(0);
        setLanguage(GameAssets.languageIndexFor(name), false);

    }

    public static boolean hasVolume() {
        return volume > 0;
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
        // Level 0 releases the current player. Any other level applies the volume to every sound
        // and restarts the remembered one.
        SoundManager.playSound(newLevel);
        (new StringBuffer()).append("Level: ").append(newLevel).toString();
    }

    public static int getLevel() {
        return level;
    }
    /**
     * Blocks until answerSoundPrompt notifies the waiting threads.
     */
    public static void waitForNotify() {
        // Only threads already waiting receive the notify from answerSoundPrompt. An interrupt
        // ends the wait without any error.
        synchronized (Settings.lock) {
            try {
                Settings.lock.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public static void answerSoundPrompt(boolean soundOn) {
        if (!soundOn) {
            // Declining sets level 0 and stores the choice. Accepting re-applies the current level
            // so its volume reaches every sound.
            setLevel(0);
            Storage.saveSoundChoice(false);
        } else {
            setLevel(getLevel());
        }

        synchronized (Settings.lock) {
            Settings.lock.notifyAll();
        }
    }

    public static void setVibration(boolean vibrationON) {
        vibra = vibrationON;
        (new StringBuffer()).append("Vibra: ").append(vibrationON ? "ON" : "OFF").toString();
    }

    public static boolean isVibration() {
        return vibra;
    }

    public static void setGroundTexture(boolean on) {
        groundTexture = on;
        Ball.setParticlesVisible(on);
    }

    public static boolean isGroundTexture() {
        return groundTexture;
    }

    public static void setScenery(boolean on) {
        scenery = on;
        Ball.setShadowVisible(on);
    }

    public static boolean isScenery() {
        return scenery;
    }

    public static void setDynamicShadows(boolean on) {
        dynamicShadows = on;
        Kart.setCloseView(on);
    }

    public static boolean isDynamicShadows() {
        return dynamicShadows;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String name) {
        playerName = name;
        // Any name starting with "FPS" (case-sensitive) turns on the frame-rate display, and any
        // other name turns it off.
        GameLoop.setShowFps(name.startsWith("FPS"));
    }

    public static boolean hasCustomName() {
        // Comparison is case-insensitive because the name is uppercased first, so "player" also
        // counts as the default.
        return !playerName.toUpperCase().equals("PLAYER");
    }

    public static final synchronized int getLanguage() {
        return language;
    }

    public final static synchronized void setLanguage(int index, boolean fromMenu) {
    	// Assets reload only for a real change made from the menu. init passes false, so at
    	// start-up only the index is stored.
    	if(fromMenu && language != index) {
    		GameAssets.setLanguage(index);
    	}
        language = index;
    }

    public static int getBotCount() {
    	return botCount;
    }

    public static void setBotCount(int val) {
    	botCount = val;
    }

}
