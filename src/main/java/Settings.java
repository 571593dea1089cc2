public final class Settings {
    public static Object lock;
    public static int mode;
    private static int level;
    private static boolean vibra;
    private static boolean sound;
    private static boolean light;
    private static boolean led;
    private static String type = "PLAYER";
    private static int counter;
    private static int volume = 3;

    public static void init(String name) {
        lock = new Object();
        setVibration(true);
        setLevel(3);
        setLight(true);
        setSound(true);
        setLed(true);
        setCounter(0);
        setMode(GameAssets.languageIndexFor(name), false);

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
        SoundManager.playSound(newLevel);
        (new StringBuffer()).append("Level: ").append(newLevel).toString();
    }

    public static int getLevel() {
        return level;
    }
    /**
     * Blocks until setRunning notifies the waiting threads.
     */
    public static void waitForNotify() {
        synchronized (Settings.lock) {
            try {
                Settings.lock.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public static void setRunning(boolean what) {
        if (!what) {
            setLevel(0);
            Backlight.setOn(false);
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

    public static void setSound(boolean soundON) {
        sound = soundON;
        Ball.setParticlesVisible(soundON);
    }

    public static boolean isSound() {
        return sound;
    }

    public static void setLight(boolean lightON) {
        light = lightON;
        Ball.setShadowVisible(lightON);
    }

    public static boolean isLight() {
        return light;
    }

    public static void setLed(boolean ledON) {
        led = ledON;
        Kart.setCloseView(ledON);
    }

    public static boolean isLed() {
        return led;
    }

    public static String getPlayerType() {
        return type;
    }

    public static void setPlayerType(String playerType) {
        type = playerType;
        GameLoop.setShowFps(playerType.startsWith("FPS"));
    }

    public static boolean isNotPlayerType() {
        return !type.toUpperCase().equals("PLAYER");
    }

    public static final synchronized int getMode() {
        return mode;
    }

    public final static synchronized void setMode(int q, boolean fromMenu) {
    	if(fromMenu && mode != q) {
    		GameAssets.setLanguage(q);
    	}
        mode = q;
    }

    public static int getCounter() {
    	return counter;
    }

    public static void setCounter(int val) {
    	counter = val;
    }

}
