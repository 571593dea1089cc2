import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuInTheDemoState() throws Exception {
        TestGame.start();
        ItemList main = MenuBar.peek();
        assertEquals("NEW GAME", main.get(main.selected).getText());
        assertTrue("the Buy entry shows while the licence check fails", main.findById(36).selectable);
        assertFalse(GameAssets.checkLicense());
        assertTrue(GameLoop.running);
    }

    @Test
    public void theLoopsStartAgainAfterTheyStop() throws Exception {
        TestGame.start();
        GameLoop.stopThreads();
        GameLoop.start(Display.getDisplay(AppContext.instance), 0, 0, -6, -7, -8);
        TestGame.press(-4);
        TestGame.waitFor("the game loop to scroll the menu bar", () -> { synchronized (GameLoop.class) { return MenuBar.getTargetOffset() == 0; } });
        TestGame.press(-3);
    }
}
