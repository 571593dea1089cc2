import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerSession {


    public static HttpConnection connection = null;
    public static OutputStream requestStream = null;
    private static ByteBuffer packetBuffer = new ByteBuffer();

    public static byte[] cipherKey;
    public static byte[] resultsTable;

    public static int mode = -1;
    private static int level = -1;

    public static Object waitLock = new Object();
    public static Object requestLock = new Object();

    private static String userName;
    private static String password;

    public static volatile boolean connectReady;

    public static volatile boolean cancelled;

    public static boolean dirty;
    
    public static void resetCredentials() {
        userName = null;
        password = null;
        dirty = false;
    }

    public static String getUserName()
    {
        if (userName != null) return userName;
        if (Settings.hasCustomName()) return Settings.getPlayerName();
        return "";
    }

    public static String getPassword() {
        if (password != null) return password;
        return "";
    }

    public static boolean hasCredentials()
    {
        if ((userName != null) && (password != null)) return true;
        return false;
    }

    public static void setCredentials(String r_userName, String r_password, boolean p_dirty)
    {
        if (p_dirty) {
            if ((userName == null) || (!userName.equals(r_userName)) || (password == null) || (!password.equals(r_password)))
            dirty = true;
        }
        
        userName = r_userName;
        password = r_password;


        if (!cancelled && mode != -1)
        startRequest();
    }

    private static byte[] buildClientInfo() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(SlotTable.getSlots().length);
        DataOutputStream oos = new DataOutputStream(baos);

        try {

            Vector v = new Vector();


            addParam("Vendor", "SonyEricsson", v);
            addParam("Model", "K500", v);
            addParam("microedition.platform", System.getProperty("microedition.platform"), v);
            addParam("microedition.locale", System.getProperty("microedition.locale"), v);
            addParam("MIDlet-Name", AppContext.midlet.getAppProperty("MIDlet-Name"), v);
            addParam("MIDlet-Vendor", AppContext.midlet.getAppProperty("MIDlet-Vendor"), v);
            addParam("MIDlet-Version", AppContext.midlet.getAppProperty("MIDlet-Version"), v);
            addParam("MIDlet-Jar-URL", AppContext.midlet.getAppProperty("MIDlet-Jar-URL"), v);
            addParam("Canvas", "" + GameLoop.getCanvasWidth() + "x" + GameLoop.getCanvasHeight(), v);

            
            oos.writeInt(v.size() / 2);

            for(int i = 0; i < v.size(); i++) {
                String str = (String)v.elementAt(i);
                oos.writeUTF(str);
            }
            v.removeAllElements();

            oos.writeUTF(GameAssets.getLanguageCodes()[Settings.getLanguage()]);
            
            for(int item = 0; item < 4; item++) {

                int base = SlotTable.getRecordCar(item);
                
                if (item != 0 && AppContext.isLimitedMode()) continue;

                if (base < 0) continue;

                oos.write(item);
                oos.write(base);
                oos.writeInt(SlotTable.getRecordTime(item));
                oos.writeInt(SlotTable.getRecordTries(item));
            }

            oos.write(-1);

        }
        catch(Exception exce) {
        }

        return baos.toByteArray();
    }

    private static void addParam(String key, String val, Vector v) {
        if (val == null) return;

        v.addElement(key);
        v.addElement(val);
    }

    private static void sendClientInfo(String userName, String password) {
        synchronized(packetBuffer) {

            packetBuffer.reset();

            Packet packet = new Packet(2, 6, "0.1".length(), "0.1");

            packetBuffer.writeRecord(packet);

            packet.set(4, 4, 4, new Integer(28));
            packetBuffer.writeRecord(packet);

            packet.set(8, 6, userName.length(), userName);
            packetBuffer.writeRecord(packet);

            packet.set(9, 6, password.length(), password);
            packetBuffer.writeRecord(packet);

            packet.set(25, 4, 4, new Integer(1)); 
            packetBuffer.writeRecord(packet);
        }
    }

    public static void sendPostRequest() {
        synchronized(packetBuffer) {

            packetBuffer.reset();

            Packet packet = new Packet(4, 4, 4, new Integer(31));
            packetBuffer.writeRecord(packet);


            packet.set(8, 6, userName.length(), userName);
            packetBuffer.writeRecord(packet);

            packet.set(25, 4, 4, new Integer(1));
            packetBuffer.writeRecord(packet);


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream oos = new DataOutputStream(baos);

            try {

                oos.writeInt(0x0D);
                oos.writeInt(level + 1);

                byte []clientInfo = buildClientInfo();

                oos.writeInt(clientInfo.length);
                oos.write(clientInfo);
                oos.writeInt(crc16(clientInfo));
                
            }
            catch(Exception exc) {
            }

            byte ba[] = baos.toByteArray();

            ba = xorCipher(cipherKey, ba);

            packet.set(32, 7, ba.length, ba);
            packetBuffer.writeRecord(packet);
        }
    }

    public static void sendGetRequest() {
        boolean putAuth = (mode == 2);

        synchronized(packetBuffer) {
        
            packetBuffer.reset();

            
            Packet packet = new Packet(2, 6, "0.1".length(), "0.1");
            packetBuffer.writeRecord(packet);
            
            
            packet.set(4, 4, 4, new Integer(35));
            packetBuffer.writeRecord(packet);


            if (putAuth) {
                packet.set(8, 6, userName.length(), userName);
                packetBuffer.writeRecord(packet);
                packet.set(9, 6, password.length(), password);
                packetBuffer.writeRecord(packet);
            }


            packet.set(29, 4, 4, new Integer(0x0D));
            packetBuffer.writeRecord(packet);

            packet.set(30, 4, 4, new Integer(level + 1));
            packetBuffer.writeRecord(packet);


            packet.set(33, 4, 4, new Integer(putAuth ? 0x02 : 0x01));
            packetBuffer.writeRecord(packet);

            
            if (putAuth) {
                byte[] cr = new byte[1];
                cr[0] = 0;
                packet.set(34, 7, cr.length, cr);
                packetBuffer.writeRecord(packet);
            }
        }
    }

    public static void applyResults() {
        if (level < 0) {
            MenuScreens.buildOverallList(mode == 1, resultsTable);
            MenuScreens.showOverall();
        }
        else {
            MenuScreens.buildTopTimeList(mode == 1, level, resultsTable);
            MenuScreens.showTopTimes();
        }

    }

    public static int sendAndReceive() {
        cancelled = false;

        InputStream is = null;

        try {

            openConnection();

            synchronized(waitLock) {

                int attempts = 0;

                while (!cancelled && attempts++ < 20) {

                    if (connectReady) break;

                    try {
                        waitLock.wait(1000);
                    }
                    catch(Exception ex) {
                        break;
                    }
                }
            }

            if (cancelled || connection == null || requestStream == null) {
                return 0x0F;
            }

            synchronized(packetBuffer) {
                new String("Set Content-Length: " + Integer.toString(packetBuffer.length));
                packetBuffer.flushTo(requestStream);
            }

            requestStream.close();
            requestStream = null;

            new String("HTTP error code: " + connection.getResponseCode());

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpConnection.HTTP_OK) {
                connection.close();
                return 0x0F;
            }

            is = connection.openInputStream();
            Packet packet;

            try {

                while ((packet = EntryReader.readEntry(is)) != null) {

                    if (packet.id == 0x04) {

                        switch((Integer)packet.value) {

                            case 36 :

                                if ((packet = EntryReader.readEntry(is)).id == 32) {
                                    resultsTable = (byte[])packet.value;
                                    new String("Received results table data, size: " + resultsTable.length);

                                    return 0;
                                }

                            break;

                            case 26 :

                                if ((packet = EntryReader.readEntry(is)).id == 27) {
                                    cipherKey = (byte[])packet.value;
                                    return 0;
                                }

                            break;


                            case 401 :

                                int errCode = (Integer)(packet = EntryReader.readEntry(is)).value;
                                packet = EntryReader.readEntry(is);
                                String errMessage =  (String)packet.value;
                                new String("Received ERROR: " + errMessage);
                                return errCode;


                        }
                    }
                }

            }
            catch(Exception ex) {
                return 0x09;
            }

            return 0;

        }
        catch(Exception e) {

            packetBuffer.rollback();

            return 0x0F;
        }
        finally {
            if (connection != null) {
                try {
                    if (is != null) is.close();
                }
                catch(Exception eex) {}

                try {
                    if (requestStream != null) requestStream.close();
                }
                catch(Exception eex) {}

                try {
                    connection.close();
                }
                catch(Exception eex) {}
            }

            connection = null;
            requestStream = null;
        }
    }

    private static void openConnection() {

        connectReady = false;
        connection = null;
        requestStream = null;

        Thread t = new Thread() {
            public final void run() {
                try {
                    connection = (HttpConnection)Connector.open("https://gameserver.example/GameServer");

                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Connection", "close");
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", Integer.toString(packetBuffer.length));

                    requestStream = connection.openOutputStream();
                }
                catch(Exception e) {
                    new String("Connector opening error: " + e.getMessage());
                    connection = null;
                    requestStream = null;
                }

                connectReady = true;

                synchronized(waitLock) {
                    waitLock.notifyAll();
                }
            }
        };

        t.start();
    }

    private static byte[] xorCipher(byte[] cipherKey, byte[] data)
     {
        // keystream seed is built from the first six key bytes
        int i = 0;
        int j = 5;
        for (int k = j; k >= 0; k--)
            i = (i << 8) + cipherKey[k];

        Random random = new Random(i);
        int l = data.length;
        byte[] result = new byte[l];
        for (i = 0; i < l; i++)
        {
            j = random.nextInt();
            result[i] = (byte)(data[i] ^ ((byte)(j & 0xff)));
        }

        return result;
    }

    private static int crc16(byte [] data)
    {
        int i = 65535;
        for (int j = 0; j < data.length; j++)
        {
            i ^= data[j];
            for (int k = 0; k < 8; k++)
                if ((i & 1) == 1)
                    i = (i >>> 1) ^ 0xa001;
                else
                    i >>>= 1;

        }

        return i;
    }

    public static int login() {

        sendClientInfo(userName, password);
        int rescode = sendAndReceive();

        new String("Login rescode: " + rescode);

        return rescode;
    }

    private static void startRequest() {

        resultsTable = null;

        Thread t = new Thread() {

            public final void run() {

                synchronized(requestLock) {

                    MenuScreens.setServerWaitText("_csc");
                    MenuScreens.showServerWait();

                    int rescode = 0;

                    if (mode == 0) {

                        rescode = login();

                        if (rescode == 0) {

                            if (cipherKey != null) {
                                sendPostRequest();
                                rescode = sendAndReceive();
                                new String("POST rescode: " + rescode);
                            }
                            else rescode = 0x09;
                        }
                    } else {
                        sendGetRequest();
                        rescode = sendAndReceive();
                        new String("GET rescode: " + rescode);
                    }

                    ScreenStack.removeById(16);

                    if (rescode == 0) {


                        if (resultsTable != null) {
                            applyResults();
                        }

                        if (dirty) {
                            dirty = !Storage.save(true);
                        }

                        
                    }
                    else {
                        if (!cancelled) {
                            handleError(rescode);
                        }
                    }
                }
            }
        };

        t.start();
    }

    public static void handleError(int rescode) {

            String errMsg;

            switch(rescode) {
                case 0x01A8 :
                    errMsg = "_esub";
                break;

                case 0x01A7 :
                    errMsg = "_esnr";
                break;

                case 0x019D :
                    errMsg = "_eslf";
                    MenuScreens.showRegister();
                break;

                default:
                    errMsg = "_esnc";
                break;
            }

            MenuScreens.setMessageBoxText(errMsg);
            MenuScreens.showMessageBox();
        }

    public static void cancelRequest() {

        cancelled = true;

        if (connection != null) {
            try {
                connection.close();
            }
            catch(IOException ioe){}
        }
    }

    public static void requestLevel(int levelIndex) {

        mode = 0;
        level = levelIndex;

        if (hasCredentials()) {
            startRequest();
        } else {
            MenuScreens.showRegister();
        }
    }

    public static int getLevel() {
        return level;
    }

    public static void requestWithMode(boolean blnRegisteredResult, int levelIndex) {

        mode = blnRegisteredResult ? 2 : 1;
        level = levelIndex;

        if (mode != 1 && !hasCredentials()) {
            MenuScreens.showRegister();
            return;
        }

        startRequest();
    }
}
