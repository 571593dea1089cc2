// A plain stand-in for the game's online score server (https://gameserver.example/GameServer), run on this
// machine. It speaks the record protocol ServerSession writes and reads, keeps the users and
// the lap records published to it in memory, and ranks them. It gives no canned rows.
// Start: java -cp target/classes ScoreServer <port>
// The game reaches it through the JVM's HTTPS proxy: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>. The port
// answers the proxy's CONNECT and pipes the TLS bytes to an HTTPS server with a self-signed certificate for
// gameserver.example, which keytool makes in target/gameserver.p12 when missing; the client trusts it through
// -Djavax.net.ssl.trustStore=target/gameserver.p12 -Djavax.net.ssl.trustStorePassword=changeit.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ScoreServer implements HttpHandler {

    // error codes the game knows (ServerSession.handleError)
    public static final int LOGIN_FAILED = 413;   // 0x19D: wrong password
    public static final int NOT_REGISTERED = 423; // 0x1A7: unknown user or no key
    public static final int BAD_UPLOAD = 424;     // 0x1A8: bad crc or unreadable upload

    static final class Lap {
        int car;
        int timeMs;
        int fieldC;
    }

    static final class User {
        String name;
        String password;
        byte[] key;
        Map<Integer, Lap> best = new HashMap<Integer, Lap>(); // arena -> best lap
    }

    // one row of a ranking
    static final class Row {
        User user;
        long time;
        int arenas;
        Lap lap;
    }

    static final String KEY_STORE = "target/gameserver.p12";
    static final String STORE_PASSWORD = "changeit";

    private final ServerSocket proxy;
    private final HttpsServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Random random = new Random();

    private ScoreServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port); stop() ends it. */
    public static ScoreServer start(int port) throws IOException {
        final ScoreServer s = new ScoreServer(port);
        s.server.start();
        new Thread() {
            public void run() {
                s.acceptTunnels();
            }
        }.start();
        return s;
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        close(proxy);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ScoreServer s = start(port);
        System.out.println("ScoreServer listening on 127.0.0.1:" + s.getPort());
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            Map<Integer, Object> fields = readRecords(readAll(ex.getRequestBody()));
            synchronized (this) {
                reply = answer(fields);
            }
        } catch (IOException e) {
            reply = error(BAD_UPLOAD, "unreadable request");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    private byte[] answer(Map<Integer, Object> f) throws IOException {
        int command = intField(f, 4, -1);
        String name = (String) f.get(8);
        String password = (String) f.get(9);
        User user = name != null ? users.get(name) : null;
        if (command == 28) { // login; an unknown user is registered
            if (name == null || password == null) return error(NOT_REGISTERED, "no user");
            if (user == null) {
                user = new User();
                user.name = name;
                user.password = password;
                users.put(name, user);
            } else if (!user.password.equals(password)) {
                return error(LOGIN_FAILED, "wrong password");
            }
            user.key = new byte[8];
            random.nextBytes(user.key);
            return concat(record(4, 4, intBytes(26)), record(27, 7, user.key));
        }
        if (command == 31) { // publish
            if (user == null || user.key == null || !(f.get(32) instanceof byte[])) {
                return error(NOT_REGISTERED, "not registered");
            }
            int level = publish(user, (byte[]) f.get(32));
            if (level < -1) return error(BAD_UPLOAD, "bad upload");
            return results(level, user);
        }
        if (command == 35) { // get: 33 = 1 top ten, 2 my results
            if (intField(f, 33, 1) == 2 && user != null && !user.password.equals(password)) {
                return error(LOGIN_FAILED, "wrong password");
            }
            return results(intField(f, 30, 0) - 1, intField(f, 33, 1) == 2 ? user : null);
        }
        return error(BAD_UPLOAD, "unknown request");
    }

    // undoes ServerSession.sendPostRequest; returns the level, or -2 when the upload is bad
    private int publish(User user, byte[] blob) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(xorCipher(user.key, blob)));
            if (in.readInt() != 13) return -2;
            int level = in.readInt() - 1;
            byte[] info = new byte[in.readInt()];
            in.readFully(info);
            if (in.readInt() != crc16(info)) return -2;
            in = new DataInputStream(new ByteArrayInputStream(info));
            int pairs = in.readInt();
            for (int i = 0; i < 2 * pairs; i++) in.readUTF();
            in.readUTF(); // language
            int arena;
            while ((arena = in.readUnsignedByte()) != 0xFF) {
                Lap lap = new Lap();
                lap.car = in.readByte();
                lap.timeMs = in.readInt();
                lap.fieldC = in.readInt();
                Lap old = user.best.get(arena);
                // a time drive lasts until the kart is wrecked: longer is better
                if (old == null || lap.timeMs > old.timeMs) user.best.put(arena, lap);
            }
            return level;
        } catch (Exception e) {
            return -2;
        }
    }

    // the table of one arena (level >= 0) or of all arenas (-1); around 'me' when given, else the top ten
    private byte[] results(int level, User me) throws IOException {
        List<Row> rows = new ArrayList<Row>();
        for (User u : users.values()) {
            Row r = new Row();
            r.user = u;
            if (level < 0) {
                for (Lap lap : u.best.values()) r.time += lap.timeMs;
                r.arenas = u.best.size();
                if (r.arenas == 0) continue;
            } else {
                r.lap = u.best.get(level);
                if (r.lap == null) continue;
                r.time = r.lap.timeMs;
            }
            rows.add(r);
        }
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                if (a.arenas != b.arenas) return b.arenas - a.arenas;
                return b.time > a.time ? 1 : b.time < a.time ? -1 : 0;
            }
        });
        int from = 0;
        for (int i = 0; me != null && i < rows.size(); i++) {
            if (rows.get(i).user == me) from = Math.max(0, Math.min(i - 4, rows.size() - 10));
        }
        int to = Math.min(rows.size(), from + 10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(to - from);
        for (int i = from; i < to; i++) {
            Row r = rows.get(i);
            out.writeInt(i + 1);
            out.writeUTF(r.user.name);
            out.writeInt((int) r.time);
            if (level < 0) {
                out.writeInt(4);
                out.writeInt(r.arenas);
            } else {
                out.writeInt(5);
                out.writeByte(r.lap.car);
                out.writeInt(r.lap.fieldC);
            }
        }
        return concat(record(4, 4, intBytes(36)), record(32, 7, bytes.toByteArray()));
    }

    private static byte[] error(int code, String message) throws IOException {
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF(message);
        return concat(concat(record(4, 4, intBytes(401)), record(5, 4, intBytes(code))), record(6, 6, utf.toByteArray()));
    }

    // ---- the proxy port and the certificate ----

    // each CONNECT on the proxy port is answered and piped both ways to the HTTPS server
    private void acceptTunnels() {
        while (true) {
            final Socket client;
            try {
                client = proxy.accept();
            } catch (IOException e) {
                return; // stop() closed the port
            }
            new Thread() {
                public void run() {
                    try {
                        InputStream in = client.getInputStream();
                        for (int last = 0; last != 0x0d0a0d0a; ) { // the request head ends with an empty line
                            int c = in.read();
                            if (c < 0) throw new IOException("no request head");
                            last = last << 8 | c;
                        }
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                        Socket target = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
                        pipe(target, client).start();
                        pipe(client, target).run();
                    } catch (IOException e) {
                        close(client);
                    }
                }
            }.start();
        }
    }

    // copies until either side ends, then closes both
    private static Thread pipe(final Socket from, final Socket to) {
        return new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } catch (IOException e) {
                    // a side ended
                }
                close(from);
                close(to);
            }
        };
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // the self-signed certificate for gameserver.example, made by the JDK's keytool when missing
    private static SSLContext sslContext() throws IOException {
        char[] password = STORE_PASSWORD.toCharArray();
        try {
            if (!new File(KEY_STORE).exists()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", KEY_STORE, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-alias", "gameserver",
                        "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=gameserver.example",
                        "-ext", "SAN=dns:gameserver.example").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- the record format: 2-byte id LE, 1-byte type, 4-byte length LE, payload ----

    static Map<Integer, Object> readRecords(byte[] body) throws IOException {
        Map<Integer, Object> fields = new HashMap<Integer, Object>();
        int p = 0;
        while (p + 7 <= body.length) {
            int id = (body[p] & 0xff) | (body[p + 1] & 0xff) << 8;
            int type = body[p + 2] & 0xff;
            int len = leInt(body, p + 3);
            p += 7;
            if (len < 0 || p + len > body.length) throw new IOException("short record");
            byte[] v = new byte[len];
            System.arraycopy(body, p, v, 0, len);
            p += len;
            fields.put(id, decode(type, v));
        }
        return fields;
    }

    static Object decode(int type, byte[] v) throws IOException {
        switch (type) {
            case 1: return Boolean.valueOf(v[0] == 1);
            case 2: return Byte.valueOf(v[0]);
            case 3: return Short.valueOf((short) ((v[0] & 0xff) | (v[1] & 0xff) << 8));
            case 4: return Integer.valueOf(leInt(v, 0));
            case 5:
                long l = 0;
                for (int i = 7; i >= 0; i--) l = (l << 8) | (v[i] & 0xff);
                return Long.valueOf(l);
            case 6: return new DataInputStream(new ByteArrayInputStream(v)).readUTF();
            default: return v;
        }
    }

    static byte[] record(int id, int type, byte[] payload) {
        byte[] r = new byte[7 + payload.length];
        r[0] = (byte) id;
        r[1] = (byte) (id >>> 8);
        r[2] = (byte) type;
        byte[] len = intBytes(payload.length);
        System.arraycopy(len, 0, r, 3, 4);
        System.arraycopy(payload, 0, r, 7, payload.length);
        return r;
    }

    static byte[] intBytes(int v) {
        return new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }

    private static int leInt(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    private static int intField(Map<Integer, Object> f, int id, int otherwise) {
        Object v = f.get(id);
        return v instanceof Integer ? ((Integer) v).intValue() : otherwise;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- what ServerSession does to an upload, undone here the same way ----

    // as ServerSession.xorCipher: a keystream from java.util.Random seeded by key bytes 5..0 (signed)
    static byte[] xorCipher(byte[] key, byte[] data) {
        int seed = 0;
        for (int k = 5; k >= 0; k--) seed = (seed << 8) + key[k];
        Random random = new Random(seed);
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) result[i] = (byte) (data[i] ^ (random.nextInt() & 0xff));
        return result;
    }

    // as ServerSession.crc16 (CRC-16/MODBUS start value, but signed bytes are XORed in as they are)
    static int crc16(byte[] data) {
        int crc = 65535;
        for (int j = 0; j < data.length; j++) {
            crc ^= data[j];
            for (int k = 0; k < 8; k++) crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
        }
        return crc;
    }
}
