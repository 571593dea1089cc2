import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings, key bindings, lap records, career and server account in the record store.
 */
public final class Storage {
    private static final String STORE = "arenakart";

    // the sound choice at start is stored at once
    public static void saveSoundChoice(boolean on) {
        save(false);
    }

    // leaving Setup stores the settings
    public static void saveSetup(boolean on) {
        save(false);
    }

    // withAccount: the server account has changed too; the whole state is written either way
    public static synchronized boolean save(boolean withAccount) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(Settings.getLevel());
            out.writeBoolean(Settings.isVibration());
            out.writeBoolean(Settings.isGroundTexture());
            out.writeBoolean(Settings.isScenery());
            out.writeBoolean(Settings.isDynamicShadows());
            out.writeUTF(Settings.getPlayerName());
            out.writeByte(Settings.getBotCount());
            out.writeByte(Settings.getLanguage());
            for (int i = 0; i < KeyBindings.keyCodes.length; i++) {
                out.writeInt(KeyBindings.keyCodes[i]);
            }
            int[] slots = SlotTable.getSlots();
            for (int i = 0; i < slots.length; i++) {
                out.writeInt(slots[i]);
            }
            Progress.write(out);
            Results.write(out);
            out.writeBoolean(ServerSession.hasCredentials());
            if (ServerSession.hasCredentials()) {
                out.writeUTF(ServerSession.getUserName());
                out.writeUTF(ServerSession.getPassword());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Settings.setLevel(in.readByte());
            Settings.setVibration(in.readBoolean());
            Settings.setGroundTexture(in.readBoolean());
            Settings.setScenery(in.readBoolean());
            Settings.setDynamicShadows(in.readBoolean());
            Settings.setPlayerName(in.readUTF());
            Settings.setBotCount(in.readByte());
            Settings.setLanguage(in.readByte(), false);
            for (int i = 0; i < KeyBindings.keyCodes.length; i++) {
                KeyBindings.keyCodes[i] = in.readInt();
            }
            int[] slots = SlotTable.getSlots();
            for (int i = 0; i < slots.length; i++) {
                slots[i] = in.readInt();
            }
            Progress.read(in);
            Results.read(in);
            if (in.readBoolean()) {
                ServerSession.setCredentials(in.readUTF(), in.readUTF(), false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
