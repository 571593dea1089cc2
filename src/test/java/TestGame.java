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

    // browses the menu bar to the entry and chooses it
    public static void choose(int itemId) throws InterruptedException {
        for (int i = 0; MenuBar.peek().selectedId() != itemId; i++) {
            if (i > 10) {
                throw new AssertionError("no entry " + itemId + " in menu " + MenuBar.peek().itemId);
            }
            press(-4);
        }
        press(-5);
    }

    // from the main menu as a player goes: New game, Quick race, the chosen arena and car, to the race setup
    public static void openRaceSetup() throws InterruptedException {
        choose(2);
        waitFor("the game mode menu", () -> MenuBar.peek().itemId == 12);
        choose(13);
        waitFor("the arena carousel", () -> MenuBar.peek().itemId == 5);
        press(-5);
        waitFor("the car carousel", () -> MenuBar.peek().itemId == 6);
        press(-5);
        waitFor("the race setup", () -> MenuBar.peek().itemId == 9 && AppContext.getState() == 2);
    }

    // back to the main menu the way a player leaves the screens and menus
    public static void backToMainMenu() throws InterruptedException {
        for (int i = 0; MenuBar.peek() == null || MenuBar.peek().itemId != 1 || ScreenStack.top() != null; i++) {
            if (i > 40) {
                throw new AssertionError("the main menu does not come back");
            }
            ListWidget screen = ScreenStack.top();
            press(screen != null && screen.enabled && (screen.getFlags() & 2) == 0 ? -6 : -7);
            Thread.sleep(100L);
        }
    }

    // boots AppContext, answers the sound prompt and waits for the main menu
    public static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] { "--usesystemclassloader", "AppContext" });
        waitFor("the sound prompt", () -> MenuBar.peek() != null && MenuBar.peek().itemId == 0);
        Thread.sleep(500L); // the start waits for the answer only after showing the prompt
        press(-5);
        waitFor("the main menu", () -> MenuBar.peek() != null && MenuBar.peek().itemId == 1);
    }
}
