import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuInTheDemoState() throws Exception {
        TestGame.start();
        ItemList main = ItemList2.peek();
        assertEquals("NEW GAME", main.get(main.selected).getText());
        assertTrue("the Buy entry shows while the licence check fails", main.findById(36).selectable);
        assertFalse(GameAssets.checkLicense());
        assertTrue(GameLoop.running);
    }
}
