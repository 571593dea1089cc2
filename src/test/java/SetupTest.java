import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SetupTest {
    private int[] keys;

    @Before
    public void setUp() throws Exception {
        TestGame.start();
        keys = (int[]) KeyBindings.keyCodes.clone();
        TestGame.choose(3);
        TestGame.waitFor("the setup menu", () -> MenuBar.peek().itemId == 2);
    }

    @After
    public void tearDown() throws Exception {
        TestGame.backToMainMenu();
        System.arraycopy(keys, 0, KeyBindings.keyCodes, 0, keys.length);
        Settings.setBotCount(0);
        Settings.setLevel(3);
        Settings.setVibration(true);
        Settings.setDynamicShadows(true);
        Settings.setPlayerName("PLAYER");
        Storage.save(false);
    }

    // chooses an entry of the on/off list that the setup entry opens
    private static void setOnOff(int entry, int list, int value) throws InterruptedException {
        TestGame.choose(entry);
        TestGame.waitFor("list " + list, () -> MenuBar.peek().itemId == list);
        TestGame.choose(value);
    }

    @Test
    public void gameSetupSwitchesTheDynamicShadowOff() throws Exception {
        TestGame.choose(19);
        TestGame.waitFor("the game setup", () -> MenuBar.peek().itemId == 15);
        setOnOff(22, 18, 0);
        assertFalse(Settings.isDynamicShadows());
    }

    @Test
    public void controlsRebindAnActionAndTheRaceUsesIt() throws Exception {
        TestGame.choose(24);
        TestGame.waitFor("the controls", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 1);
        TestGame.press(-5);
        TestGame.press('7');
        assertEquals("steer left is now on 7", '7', KeyBindings.getKeyCode(0));
        TestGame.press(-7);
        TestGame.waitFor("the setup menu", () -> ScreenStack.top() == null);
        HudPanel raceKeys = new HudPanel();
        raceKeys.onKeyState('7', true);
        assertEquals("the driver steers left", 1, RaceScene.getDriverInput() & 1);
        raceKeys.onKeyState('7', false);
    }

    @Test
    public void soundFollowsTheBrowsedLevelAndVibrationSwitches() throws Exception {
        TestGame.choose(5);
        TestGame.waitFor("the sound levels", () -> MenuBar.peek().itemId == 26);
        TestGame.press(-3);
        assertEquals("browsing previews the level", 2, Settings.getLevel());
        TestGame.press(-5);
        TestGame.waitFor("the setup menu", () -> MenuBar.peek().itemId == 2);
        setOnOff(6, 8, 0);
        assertFalse(Settings.isVibration());
    }

    @Test
    public void soundPlaysAgainAfterItsPlayerShutsDown() throws Exception {
        Field field = GameAssets.class.getDeclaredField("sounds");
        field.setAccessible(true);
        Player[] sounds = (Player[]) field.get(null);
        Player music = sounds[0];
        int[] starts = new int[1];
        sounds[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                (proxy, method, args) -> {
                    starts[0] += method.getName().equals("start") ? 1 : 0;
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        try {
            SoundManager.pauseAll();
            SoundManager.playMusic();
            TestGame.waitFor("the music again", () -> starts[0] > 0);

            // shutdown while the playback thread releases the player it replaces
            SoundPlayer player = new SoundPlayer(null);
            Thread.sleep(100L);
            player.offer(sounds[0]);
            Thread.sleep(20L);
            Thread shutdown = new Thread(player::shutdown);
            shutdown.start();
            shutdown.join(2000L);
            assertFalse("shutdown ends", shutdown.isAlive());
        } finally {
            sounds[0] = music;
        }
    }

    @Test
    public void playerNameIsTypedAndStoredUpperCase() throws Exception {
        TestGame.choose(23);
        TestGame.waitFor("the name editor", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 0);
        for (int i = 0; i < 8; i++) {
            TestGame.press(-8);
        }
        TestGame.press('2');
        TestGame.press('2');
        TestGame.press('6');
        TestGame.press('6');
        TestGame.press('6');
        TestGame.press('2');
        TestGame.press('2');
        TestGame.press(-6);
        TestGame.waitFor("the setup menu", () -> ScreenStack.top() == null);
        assertEquals("BOB", Settings.getPlayerName());
    }

    @Test
    public void botsAndSettingsSurviveARestart() throws Exception {
        TestGame.choose(25);
        TestGame.waitFor("the bots list", () -> MenuBar.peek().itemId == 20);
        TestGame.choose(2);
        TestGame.press(-7);
        TestGame.waitFor("leaving setup", () -> MenuBar.peek().itemId == 1);
        Settings.setBotCount(0);
        assertTrue(Storage.load());
        assertEquals("the saved bots come back", 2, Settings.getBotCount());
    }
}
