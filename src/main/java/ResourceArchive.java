import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A resource file of named entries: int count, count x (UTF name, int length), then the entries' bytes.
 */
public final class ResourceArchive {
    public String[] entryNames;
    private byte[][] entries;

    public ResourceArchive(String path) {
        DataInputStream in = new DataInputStream(AppContext.instance.getClass().getResourceAsStream(path));
        try {
            int count = in.readInt();
            int[] lengths = new int[count];
            entryNames = new String[count];
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                entryNames[i] = in.readUTF();
                lengths[i] = in.readInt();
            }
            for (int i = 0; i < count; i++) {
                entries[i] = new byte[lengths[i]];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read resource file: " + path);
        }
    }

    public final DataInputStream openEntryAt(int index) {
        return new DataInputStream(new ByteArrayInputStream(entries[index]));
    }

    public final DataInputStream openEntry(String name) {
        for (int i = 0; i < entryNames.length; i++) {
            if (entryNames[i].equals(name)) {
                return openEntryAt(i);
            }
        }
        throw new IllegalArgumentException("No entry " + name);
    }
}
