import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * ServerSession's own requests against the score server stand-in, reached over TLS through the JVM's HTTPS proxy
 * setting (the game's URL https://gameserver.example/GameServer stays as it is); the stand-in's certificate is
 * trusted through the trust store setting.
 */
public class ServerSessionTest {
    private static ScoreServer server;
    private static boolean ownContext;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ScoreServer.start(0); // makes its certificate file when missing
        System.setProperty("javax.net.ssl.trustStore", ScoreServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ScoreServer.STORE_PASSWORD);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
        // buildClientInfo reads AppContext.midlet.getAppProperty and GameLoop.canvas: give it MicroEmulator's
        // headless device and a MIDlet, unless the game itself already runs in this JVM
        if (AppContext.midlet == null) {
            ownContext = true;
            Headless.main(new String[0]);
            AppContext.instance = new AppContext();
            AppContext.midlet = AppContext.instance;
            GameLoop.canvas = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (ownContext) { // let a later test boot the game on its own
            AppContext.instance = null;
            AppContext.midlet = null;
            GameLoop.canvas = null;
        }
    }

    // as the register screen does, without restarting a pending request
    private static void credentials(String user, String password) {
        ServerSession.mode = -1;
        ServerSession.setCredentials(user, password, false);
    }

    private static void setLevel(int level) throws Exception {
        Field f = ServerSession.class.getDeclaredField("level");
        f.setAccessible(true);
        f.setInt(null, level);
    }

    // the rows of a results table as MenuScreens reads them: "place name ms kind car|arenas"
    private static String rows(byte[] table) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        StringBuffer sb = new StringBuffer();
        for (int n = in.readInt(); n > 0; n--) {
            sb.append(in.readInt()).append(' ').append(in.readUTF()).append(' ').append(in.readInt());
            int kind = in.readInt();
            sb.append(' ').append(kind).append(' ').append(kind == 5 ? in.readByte() : in.readInt());
            if (kind == 5) in.readInt();
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void publishedLapRecordsShowInTheTopTen() throws Exception {
        SlotTable.clearAll();
        SlotTable.setRecord(0, 2, 42.5f); // arena 0, car 2, lasted 42.5 s
        credentials("ANNA", "secret");
        setLevel(0);
        assertEquals(0, ServerSession.login());
        ServerSession.sendPostRequest();
        assertEquals(0, ServerSession.sendAndReceive());
        assertEquals("1 ANNA 42500 5 2;", rows(ServerSession.resultsTable));

        SlotTable.setRecord(0, 1, 60f); // a drive that lasted longer replaces the record
        credentials("BERT", "pw");
        assertEquals(0, ServerSession.login());
        ServerSession.sendPostRequest();
        assertEquals(0, ServerSession.sendAndReceive());

        ServerSession.mode = 1; // top ten, no credentials
        ServerSession.sendGetRequest();
        assertEquals(0, ServerSession.sendAndReceive());
        assertEquals("1 BERT 60000 5 1;2 ANNA 42500 5 2;", rows(ServerSession.resultsTable));
        setLevel(-1); // all arenas: sum of times and arena count
        ServerSession.sendGetRequest();
        assertEquals(0, ServerSession.sendAndReceive());
        assertEquals("1 BERT 60000 4 1;2 ANNA 42500 4 1;", rows(ServerSession.resultsTable));
        ServerSession.mode = -1;
    }

    @Test
    public void errorCodes() throws Exception {
        credentials("CARL", "right");
        assertEquals(0, ServerSession.login());
        credentials("CARL", "wrong");
        assertEquals(0x19D, ServerSession.login()); // 413: handleError shows "_eslf" and the register screen

        credentials("CARL", "right");
        assertEquals(0, ServerSession.login());
        ServerSession.cipherKey = new byte[] {1, 2, 3, 4, 5, 6}; // not the key the server gave
        ServerSession.sendPostRequest();
        assertEquals(0x1A8, ServerSession.sendAndReceive()); // 424: the upload does not decipher

        credentials("NOBODY", "x"); // never logged in
        ServerSession.sendPostRequest();
        assertEquals(0x1A7, ServerSession.sendAndReceive()); // 423
    }

    @Test
    public void packetsReadBackAsWritten() throws Exception {
        Object[] values = {Boolean.TRUE, Byte.valueOf((byte) -7), Short.valueOf((short) -300),
                Integer.valueOf(-123456789), Long.valueOf(0x0102030405060708L), "Zürich", new byte[] {0, -1, 7}};
        for (int type = 1; type <= 7; type++) {
            byte[] bytes = new Packet(300 + type, type, 0, values[type - 1]).encode();
            assertEquals(300 + type, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
            assertEquals(bytes.length - 7, bytes[3] & 0xff); // the length field counts the payload only
            Packet p = EntryReader.readEntry(new ByteArrayInputStream(bytes));
            assertEquals(300 + type, p.id);
            assertEquals(type, p.type);
            Object server = ScoreServer.readRecords(bytes).get(300 + type); // the stand-in reads it alike
            if (type == 7) {
                assertArrayEquals((byte[]) values[6], (byte[]) p.value);
                assertArrayEquals((byte[]) values[6], (byte[]) server);
            } else {
                assertEquals(values[type - 1], p.value);
                assertEquals(values[type - 1], server);
            }
        }
        assertTrue(EntryReader.readEntry(new ByteArrayInputStream(new byte[0])) == null);
        byte[] bytes = new Packet(5, 7, 3, values[6]).encode();
        assertTrue("a record cut short ends the reply", EntryReader.readEntry(new ByteArrayInputStream(bytes, 0, bytes.length - 1)) == null);
        bytes = new Packet(5, 5, 8, Long.valueOf(-2L)).encode();
        assertEquals(Long.valueOf(-2L), EntryReader.readEntry(new ByteArrayInputStream(bytes)).value);
    }
}
