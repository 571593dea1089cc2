/*
 * Plays sound assets by index through a single SoundPlayer and handles vibration. currentIndex
 * remembers the last requested sound, so playSound can restart it after a volume change. priority
 * decides whether a new request replaces one that is still playing. Settings levels 0 to 3 become
 * volumes of 0 to 100.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static int currentIndex = -1;
    private static int priority = -1;
    private static SoundPlayer currentPlayer = null;
    private static Display display;

    public static void setDisplay(Display disp) {
        display = disp;
    }

    public static void stopAll() {
        currentIndex = -1;
        if (currentPlayer != null) {
            currentPlayer.releasePlayer();
        }
    }

    public static void stop() {
        playSound(0);
    }

    public static void playForLevel() {
        playSound(Settings.getLevel());
    }

    public static synchronized void pauseAll() {
        // Unlike stopAll, this discards the player, so the next start builds a new SoundPlayer.
        currentIndex = -1;
        if (currentPlayer != null) {
            currentPlayer.shutdown();
            currentPlayer = null;
        }
    }

    public static void playSound(int level) {
        // A non-zero level sets the volume on every asset and restarts the remembered sound. Level
        // 0 only releases the player and keeps currentIndex.
        if (level != 0) {
            for (int i = 0; i < GameAssets.getSoundCount(); i++) {
                SoundManager.setVolume(level, GameAssets.getSound(i));
            }
            if (currentIndex != -1) {
                startPlayer(currentIndex, priority);
            }
        } else if (currentPlayer != null) {
            currentPlayer.releasePlayer();
        }
    }

    private static void setVolume(int level, Player p) {
        VolumeControl control;
        if (p != null && (control = (VolumeControl)p.getControl("VolumeControl")) != null) {
            control.setLevel(volumeFor(level));
        }
    }

    private static int volumeFor(int level) {
        // Integer division: level 1 gives 33, 2 gives 66 and 3 gives 100.
        return 100 * level / 3;
    }

    private static void startPlayer(int index, int prio) {
        currentIndex = index;
        // While sound is off, only the index is remembered for later.
        if (Settings.getLevel() != 0) {
            Player p = GameAssets.getSound(index);
            if (currentPlayer == null) {
                priority = prio;
                currentPlayer = new SoundPlayer(p);
                currentPlayer.singleJob = false;
            } else if (!currentPlayer.isPlaying() || prio >= priority) {
                priority = prio;
                currentPlayer.offer(p);
            }
        }
    }

    public static void playMusic() {
        startPlayer(0, 0);
    }

    public static void playEffect() {
        startPlayer(1, 0);
    }

    public static void vibrate(boolean force) {
        // force limits vibration to AppContext state 3. Each pulse lasts 300 ms.
        if (Settings.isVibration() && (!force || AppContext.getState() == 3)) {
            display.vibrate(300);
        }
    }
}
