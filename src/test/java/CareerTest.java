import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CareerTest {

    @Before
    public void setUp() throws Exception {
        TestGame.start();
    }

    @After
    public void tearDown() throws Exception {
        TestGame.backToMainMenu();
        SlotTable.reset();
        Storage.save(false);
    }

    private static void raceTheCup() throws InterruptedException {
        TestGame.choose(29);
        TestGame.waitFor("the statistics", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 5);
        TestGame.press(-6);
        TestGame.waitFor("the arena carousel", () -> MenuBar.peek().itemId == 5 && ScreenStack.top() == null);
        assertFalse("locked arenas can't be raced", MenuBar.peek().findById(Progress.unlockedArenaCount()).active);
        TestGame.press(-5);
        TestGame.waitFor("the car carousel", () -> MenuBar.peek().itemId == 6);
        TestGame.press(-5);
        TestGame.waitFor("the race setup", () -> MenuBar.peek().itemId == 9);
        TestGame.choose(11);
        TestGame.waitFor("the race", () -> AppContext.getState() == 3 && RaceScene.getElapsed() > 200);
        assertEquals("the player and four AI racers", 5, RaceScene.getKartCount());
        for (int kart = 1; kart < 5; kart++) {
            RaceScene.getCar(kart).addDamage(1.0E7F, 1.0F, 0.0F);
        }
        TestGame.waitFor("the race results", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 4);
        TestGame.press(-6);
        TestGame.waitFor("the cup results", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 6);
        assertEquals("the player leads", 0, Results.getPlayerPlace(AppContext.arenaIndex));
        TestGame.press(-7);
        TestGame.waitFor("the career race menu", () -> MenuBar.peek().itemId == 24 && !MenuBar.isPaused());
    }

    @Test
    public void newCareerWinsTheFirstCupAndUnlocksAndIsSaved() throws Exception {
        TestGame.choose(2);
        TestGame.waitFor("the game mode menu", () -> MenuBar.peek().itemId == 12);
        TestGame.choose(14);
        TestGame.waitFor("the career menu", () -> MenuBar.peek().itemId == 22);
        assertFalse("the demo state hides New career", MenuBar.peek().findById(27).selectable);
        // behind the licence check: the call the menu's New career entry makes
        MenuNavigator.dispatchCareerMenu(27);
        TestGame.waitFor("the career intro", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 19);
        TestGame.press(-6);
        TestGame.waitFor("the career race menu", () -> MenuBar.peek().itemId == 24 && ScreenStack.top() == null);
        for (int race = 0; race < Results.RACES; race++) {
            raceTheCup();
        }
        assertEquals("the unlock message", 17, ScreenStack.top().ownerId);
        assertTrue(Progress.isArenaUnlocked(1));
        assertEquals(2, Progress.unlockedCarCount());
        assertEquals(1, Results.getUnlockedCar());

        Progress.startCareer();
        Storage.load();
        assertTrue("the saved career comes back", Progress.hasCareer() && Progress.isArenaUnlocked(1));
        assertEquals(2, Progress.unlockedCarCount());
    }
}
