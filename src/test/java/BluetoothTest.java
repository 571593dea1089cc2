import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.bluetooth.L2CAPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Bluetooth races. BluetoothHub is static (one game per JVM), so the test plays the host and the joiner in turn and
 * hands each what the other's send* methods wrote, as a channel delivers it: the channel id, then the message.
 */
public class BluetoothTest {
    // the link under a hub channel: keeps what the channel's transmit thread sends, receives nothing until closed
    static final class Wire implements L2CAPConnection {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private int read;
        private boolean closed;
        public int getTransmitMTU() { return 256; }
        public int getReceiveMTU() { return 256; }
        public boolean ready() { return false; }
        public synchronized void send(byte[] data) { sent.write(data, 0, data.length); notifyAll(); }
        public synchronized void close() { closed = true; notifyAll(); }
        public synchronized int receive(byte[] buf) throws IOException {
            while (!closed) try { wait(); } catch (InterruptedException e) { }
            throw new IOException("closed");
        }

        // the next whole message of this type (each sent as a 2-byte length, then the message); skips the others
        synchronized byte[] take(int type) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 5000L; System.currentTimeMillis() < end; wait(50L)) {
                byte[] all = sent.toByteArray();
                for (int length; read + 2 <= all.length && read + 2 + (length = (all[read] & 0xFF) << 8 | all[read + 1] & 0xFF) <= all.length; ) {
                    read += 2 + length;
                    if (all[read - length] == type) return Arrays.copyOfRange(all, read - length, read);
                }
            }
            throw new AssertionError("no message " + type);
        }
    }

    private static void deliver(int channelId, byte[] message) {
        byte[] data = new byte[message.length + 1];
        data[0] = (byte) channelId;
        System.arraycopy(message, 0, data, 1, message.length);
        BluetoothHub.dispatch(data);
    }

    // the host after OK in the network screen, as BluetoothHub.addDevices leaves it; its choice: car 0, paint 1, arena 1
    private static Wire[] host(String... joiners) {
        BluetoothHub.disconnectAll();
        BluetoothHub.setHost(true);
        BluetoothHub.resetEntries(true);
        BluetoothHub.getEntry(0).setEntry(0, 1 + 2 * 1, "HOST");
        BluetoothHub.addEntry(BluetoothHub.getEntry(0));
        Wire[] wires = new Wire[joiners.length];
        for (int i = 0; i < joiners.length; i++) {
            BluetoothHub.channels.addElement(BluetoothHub.createChannel(i, wires[i] = new Wire()));
            BluetoothHub.getEntry(i + 1).setEntry(-1, -1, joiners[i]);
            BluetoothHub.getEntry(i + 1).channelId = i;
            BluetoothHub.addEntry(BluetoothHub.getEntry(i + 1));
        }
        return wires;
    }

    // a joiner ("_client") whose server accepted the host's link
    private static Wire joiner() {
        BluetoothHub.disconnectAll();
        BluetoothHub.setHost(false);
        BluetoothHub.startServer();
        Wire wire = new Wire();
        BluetoothHub.channels.addElement(BluetoothHub.createChannel(0, wire));
        return wire;
    }

    private final int[] choices = new int[3];

    @Before
    public void setUp() throws Exception {
        TestGame.start();
        choices[0] = AppContext.arenaIndex; choices[1] = AppContext.carIndex; choices[2] = AppContext.paintingIndex;
    }

    @After
    public void tearDown() throws Exception {
        if (AppContext.getState() == 3) AppContext.abortRace();
        BluetoothHub.disconnectAll();
        BluetoothHub.setHost(false);
        BluetoothHub.resetEntries(true);
        BluetoothHub.joinConfirmed = false;
        RaceScene.resetDriver();
        AppContext.arenaIndex = choices[0]; AppContext.carIndex = choices[1]; AppContext.paintingIndex = choices[2];
        TestGame.backToMainMenu();
    }

    @Test
    public void hostAndJoinerRace() throws Exception {
        Wire toJoiner = host("JOINER")[0];
        BluetoothHub.sendInvite(1, "HOST");
        byte[] invite = toJoiner.take(5);
        Wire toHost = joiner();
        deliver(0, invite);
        assertTrue("the joiner is invited", BluetoothHub.joinConfirmed);
        BluetoothHub.sendAssignment(2, 1);
        byte[] entry = toHost.take(2);
        RaceScene.setDriverInput(true, Kart.ACT_ACCEL);
        BluetoothHub.sendDriverInput();
        byte[] input = toHost.take(7);
        RaceScene.resetDriver();

        toJoiner = host("JOINER")[0];
        deliver(0, entry);
        assertTrue("both have chosen", BluetoothHub.allReady());
        BluetoothHub.sendEntries();
        AppContext.startRace(BluetoothHub.getEntries(), BluetoothHub.getEntryCount(), 0);
        byte[] gameData = toJoiner.take(3), start = toJoiner.take(9);
        assertEquals("the host's race", 1, RaceScene.getMode());
        deliver(0, input);
        assertEquals("the joiner's input drives its kart", Kart.ACT_ACCEL, RaceScene.getCar(1).control.evaluate(null, 0));
        TestGame.waitFor("the joiner's kart to speed up", () -> RaceScene.getCar(1).getForwardSpeed() > 1.0F);
        toJoiner.take(4);
        AppContext.session.running = false;
        Thread.sleep(300L);
        float[] x = { RaceScene.getCar(0).state[3], RaceScene.getCar(1).state[3] };
        deliver(0, input);
        BluetoothHub.sendPendingFlags();
        byte[] state = toJoiner.take(4);
        AppContext.abortRace();
        byte[] stop = toJoiner.take(10);

        toHost = joiner();
        deliver(0, gameData);
        assertTrue("the joiner's race", AppContext.getState() == 3 && RaceScene.getMode() == 2);
        assertEquals("the joiner drives kart 1 in the host's arena", "1 1 HOST", RaceScene.getCurrentIndex() + " " + AppContext.arenaIndex + " " + RaceScene.getCar(0).tag);
        deliver(0, start);
        deliver(0, state);
        assertEquals("the host's state moves the karts", x[0], RaceScene.getCar(0).state[3], 0.01F);
        assertEquals(x[1], RaceScene.getCar(1).state[3], 0.01F);
        assertEquals("the joiner sends its input in the race", 3, toHost.take(7).length);
        deliver(0, stop);
        TestGame.waitFor("the results", () -> ScreenStack.top() != null && ScreenStack.top().ownerId == 4);
    }

    @Test
    public void lobbyListsTheChoicesAndTheJoinerLeavesByTheQuestion() throws Exception {
        Wire toJoiner = host("JOINER")[0];
        AppContext.onDevicesConnected(1);
        byte[] invite = toJoiner.take(5);
        Wire left = joiner();
        deliver(0, invite);
        TestGame.waitFor("the joiner's car menu", () -> MenuBar.peek().itemId == 6);
        TestGame.press(-7);
        TestGame.waitFor("the question", () -> MenuBar.peek().itemId == 19);
        TestGame.choose(0);
        TestGame.waitFor("no: the car menu", () -> MenuBar.peek().itemId == 6);
        assertTrue("the link stays", BluetoothHub.hasChannels());
        TestGame.press(-7);
        TestGame.waitFor("the question", () -> MenuBar.peek().itemId == 19);
        TestGame.press(-5);
        TestGame.waitFor("yes: the link ends", () -> !BluetoothHub.hasChannels() && left.closed);

        Wire toHost = joiner();
        deliver(0, invite);
        TestGame.waitFor("the joiner's car menu", () -> MenuBar.peek().itemId == 6);
        TestGame.press(-5);
        byte[] entry = toHost.take(2);
        assertEquals("the joiner waits on the players screen", 2, ScreenStack.top().ownerId);
        toJoiner = host("JOINER")[0];
        BluetoothHub.getEntry(0).reset(false); // as onDevicesConnected leaves the host until Start
        deliver(0, entry);
        byte[] gameData = toJoiner.take(3);
        BluetoothHub.disconnectAll();
        BluetoothHub.setHost(false);
        MenuScreens.clearPeers();
        deliver(0, gameData);
        assertEquals("the joiner waits for the host's Start", 5, AppContext.getState());
        Field text = BlinkText.class.getDeclaredField("text");
        text.setAccessible(true);
        String row = (String) text.get(ScreenStack.top().getItem(1));
        assertTrue("and lists its car: " + row, row.endsWith("( " + Texts.expand(GameAssets.getCarKey(AppContext.carIndex)) + " )"));
    }

    @Test
    public void messageRules() throws Exception {
        Wire[] wires = host("J1", "J2");
        BluetoothHub.sendAssignment(4, 1);
        byte[] entry = wires[1].take(2);
        assertArrayEquals("entry: type, car, paint", new byte[] { 2, 4, 1 }, Arrays.copyOf(entry, 3));
        assertEquals("and the player's name", Settings.getPlayerName(), BluetoothHub.readString(3, entry));
        BluetoothHub.getEntry(2).setEntry(3, 0, "J2");
        BluetoothHub.sendEntries();
        byte[] data = wires[1].take(3);
        assertEquals("game data: 3 entries, each joiner its own grid", "3 2 1", data[1] + " " + data[2] + " " + wires[0].take(3)[2]);
        RaceEntry read = new RaceEntry();
        assertEquals(data.length, read.read(read.read(read.read(3, data), data), data));
        assertEquals("J2 car 3", "J2 3", read.name + " " + read.group);

        // state: 4 karts, all wrecked far out, 5 effects in flight, still fits the 256-byte buffers
        Method addEffect = RaceScene.class.getDeclaredMethod("addEffect", float.class, float.class, float.class, float.class);
        Field damage = Kart.class.getDeclaredField("zoneDamage");
        addEffect.setAccessible(true);
        damage.setAccessible(true);
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(3));
        for (int i = 0; i < 4; i++) RaceScene.setVehicle(GameAssets.createCar(i, 0), i);
        wires = host("J1", "J2", "J3");
        RaceScene.startRace(0, 1, 4);
        for (int i = 0; i < 5; i++) addEffect.invoke(null, -150.5F, 2.5F - i, 150.5F, 2.9F);
        for (int i = 0; i < 4; i++) {
            Arrays.fill(RaceScene.getCar(i).state, -150.37F - i);
            Arrays.fill((float[]) damage.get(RaceScene.getCar(i)), 999.0F);
            RaceScene.getCar(i).setFinishTime(299.999F);
        }
        deliver(2, new byte[] { 7, 6, 0 });
        BluetoothHub.sendPendingFlags();
        byte[] state = wires[2].take(4);
        assertTrue("state of " + state.length + " bytes", state.length <= 256);
        RaceScene.startRace(3, 2, 4);
        Arrays.fill((float[]) damage.get(RaceScene.getCar(3)), 0.0F);
        deliver(0, state);
        assertEquals("the state reads back", -153.37F, RaceScene.getCar(3).state[3], 0.01F);
        assertEquals(5 * 999.0F / 500.0F, RaceScene.getCar(3).getDamageRatio(false), 0.01F);
        RaceScene.startRace(0, 0, 0);
    }

    @Test
    public void losingAPeer() throws Exception {
        host("J1", "J2");
        BluetoothHub.onChannelError(0);
        assertEquals("the lobby keeps the other joiner", "1 2 J2", BluetoothHub.channels.size() + " " + BluetoothHub.getEntryCount() + " " + BluetoothHub.getEntry(1).name);
        deliver(1, new byte[] { 2, 3, 0, 2, 'J', '2' });
        assertTrue("its choice still counts", BluetoothHub.allReady());
        AppContext.startRace(BluetoothHub.getEntries(), BluetoothHub.getEntryCount(), 0);
        BluetoothHub.onChannelError(1);
        assertEquals("onPeerLost marks the kart", "--", RaceScene.getCar(1).tag);
        assertEquals("and stops driving it", Kart.ACT_DRIFT, RaceScene.getCar(1).control.evaluate(null, 0));
        AppContext.abortRace();

        joiner();
        deliver(0, new byte[] { 5, 1, 4, 'H', 'O', 'S', 'T' });
        BluetoothHub.onChannelError(0);
        assertFalse("onConnectionLost ends the link", BluetoothHub.hasChannels());
        assertEquals("and says so", 15, ScreenStack.top().ownerId);
        ScreenStack.removeById(15);

        // a joiner's players screen when two of four players have left at once
        Wire[] wires = host("J1", "J2", "J3");
        BluetoothHub.getEntry(0).reset(false);
        BluetoothHub.sendEntries();
        byte[] four = wires[0].take(3);
        wires = host("J1");
        BluetoothHub.getEntry(0).reset(false);
        BluetoothHub.sendEntries();
        byte[] two = wires[0].take(3);
        joiner();
        MenuScreens.showPeers();
        deliver(0, four);
        deliver(0, two);
        assertEquals("the players left", 2, ScreenStack.top().size());
        ScreenStack.removeById(2);
    }

    @Test
    public void hostingAgainAfterBrowsingTheFoundPhones() throws Exception {
        synchronized (GameLoop.class) { // as the keys run the menus: no frame is painted meanwhile
            MenuScreens.startSearch();
            MenuScreens.showNetwork();
            for (int i = 0; i < 4; i++) {
                AppContext.addServer("PHONE" + i + "@btl2cap://00000000000" + i + ":1001");
            }
            AppContext.onProbingFinished(4);
            ScreenStack.top().selectNext(); // the other phones
            MenuScreens.startSearch();
            assertEquals("the search screen's soft keys", 2, ScreenStack.top().getFlags());
            ScreenStack.removeById(3);
        }
    }
}
