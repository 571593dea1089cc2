import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private int bots;
    private int[] slots;

    @Before
    public void setUp() throws Exception {
        TestGame.start();
        bots = Settings.getBotCount();
        slots = (int[]) SlotTable.getSlots().clone();
        SlotTable.reset();
    }

    @After
    public void tearDown() throws Exception {
        Settings.setBotCount(bots);
        System.arraycopy(slots, 0, SlotTable.getSlots(), 0, slots.length);
        TestGame.backToMainMenu();
    }

    private static void wreck(int kart) {
        RaceScene.getCar(kart).addDamage(1.0E7F, 1.0F, 0.0F);
    }

    @Test
    public void quickRaceAgainstTheBotsEndsWithTheResults() throws Exception {
        Settings.setBotCount(2);
        TestGame.openRaceSetup();
        TestGame.choose(11);
        TestGame.waitFor("the race", () -> AppContext.getState() == 3 && AppContext.session.running);
        assertEquals("the player and two bots", 3, RaceScene.getKartCount());
        assertTrue(RaceScene.getCar(1).control instanceof ChaseAiController);
        GameLoop.handleKey('1', true);
        TestGame.waitFor("the kart to speed up", () -> RaceScene.getCurrentCar().getForwardSpeed() > 1.0F);
        GameLoop.handleKey('1', false);
        wreck(1);
        wreck(2);
        TestGame.waitFor("the race results", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 4);
        ListWidget results = ScreenStack.top();
        assertEquals("a header and a row a kart", 4, results.size());
        TableRow winner = (TableRow) results.getItem(1);
        assertEquals("the player won and is highlighted", 0xED0000, winner.textColor);
        TestGame.press(-6);
        TestGame.waitFor("the race setup again", () -> MenuBar.peek().itemId == 9 && AppContext.getState() == 2);
    }

    @Test
    public void backOnTheGameMenuRanksEveryKart() throws Exception {
        Settings.setBotCount(2);
        TestGame.openRaceSetup();
        TestGame.choose(11);
        TestGame.waitFor("the race", () -> RaceScene.getElapsed() > 300);
        TestGame.press(-6);
        TestGame.waitFor("the game menu", () -> MenuBar.peek().itemId == 7);
        TestGame.press(-7);
        TestGame.waitFor("the race results", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 4);
        Field cells = TableRow.class.getDeclaredField("cellTexts");
        cells.setAccessible(true);
        for (int row = 1; row < 3; row++) {
            String time = ((String[]) cells.get(ScreenStack.top().getItem(row)))[3];
            String next = ((String[]) cells.get(ScreenStack.top().getItem(row + 1)))[3];
            assertTrue("place " + row + " lasted longer: " + time + " " + next, time.compareTo(next) > 0);
        }
    }

    @Test
    public void gameMenuContinuesRestartsAndAborts() throws Exception {
        Settings.setBotCount(1);
        TestGame.openRaceSetup();
        TestGame.choose(11);
        TestGame.waitFor("the race", () -> RaceScene.getElapsed() > 300);
        Kart first = RaceScene.getCurrentCar();
        TestGame.press(-6);
        TestGame.waitFor("the game menu", () -> MenuBar.peek().itemId == 7);
        assertFalse("the race waits", AppContext.session.running);
        TestGame.press(-5);
        TestGame.waitFor("the race again", () -> AppContext.session.running && MenuBar.isPaused());
        TestGame.press(-6);
        TestGame.waitFor("the game menu", () -> MenuBar.peek().itemId == 7);
        TestGame.choose(26);
        TestGame.waitFor("the restart question", () -> MenuBar.peek().itemId == 21);
        TestGame.press(-5);
        TestGame.waitFor("a fresh race", () -> AppContext.session.running && RaceScene.getCurrentCar() != first);
        assertTrue(RaceScene.getElapsed() < 2000);
        TestGame.press(-6);
        TestGame.waitFor("the game menu", () -> MenuBar.peek().itemId == 7);
        TestGame.choose(9);
        TestGame.waitFor("the abort question", () -> MenuBar.peek().itemId == 11);
        TestGame.press(-5);
        TestGame.waitFor("the race setup", () -> MenuBar.peek().itemId == 9 && AppContext.getState() == 2);
        assertFalse(AppContext.session.running);
    }

    @Test
    public void timeDriveKeepsTheLapRecord() throws Exception {
        Settings.setBotCount(2);
        TestGame.openRaceSetup();
        TestGame.choose(12);
        TestGame.waitFor("the drive", () -> RaceScene.getElapsed() > 500);
        assertEquals("a solo run", 1, RaceScene.getKartCount());
        wreck(0);
        TestGame.waitFor("your time", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 11);
        int arena = AppContext.arenaIndex;
        assertEquals(AppContext.carIndex, SlotTable.getRecordCar(arena));
        assertEquals(RaceScene.getCurrentCar().finishTime, SlotTable.getRecordTime(arena) / 1000.0F, 0.002F);
        assertTrue("Publish is offered", SlotTable.find(0) >= 0);
        TestGame.press(-7);
        TestGame.waitFor("the race setup", () -> MenuBar.peek().itemId == 9 && ScreenStack.top() == null);
    }

    @Test
    public void backOnTheGameMenuEndsADriveWithNoMenusBeneath() throws Exception {
        TestGame.openRaceSetup();
        TestGame.choose(12);
        for (int drive = 0; drive < 2; drive++) {
            TestGame.waitFor("the drive", () -> AppContext.session.running && RaceScene.getElapsed() > 300);
            TestGame.press(-6);
            TestGame.waitFor("the game menu", () -> MenuBar.peek().itemId == 7);
            TestGame.press(-7);
            TestGame.waitFor("your time", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 11);
            TestGame.press(-6); // OK drives again: Back cleared the menus beneath
        }
    }
}
