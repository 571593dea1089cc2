import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device, as a player's phone would.
 */
public final class TestGame {
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    // a key as the phone delivers it: pressed, then released
    public static void press(int keyCode) {
        GameLoop.handleKey(keyCode, true);
        GameLoop.handleKey(keyCode, false);
    }

    // boots AppContext, answers the sound prompt and waits for the main menu
    public static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] { "--usesystemclassloader", "AppContext" });
        waitFor("the sound prompt", () -> ItemList2.peek() != null && ItemList2.peek().itemId == 0);
        Thread.sleep(500L); // the start waits for the answer only after showing the prompt
        press(-5);
        waitFor("the main menu", () -> ItemList2.peek() != null && ItemList2.peek().itemId == 1);
    }
}
