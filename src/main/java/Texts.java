import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The string table of the current language. A key is '_' followed by lower-case letters and digits;
 * keys may stand inside a longer text, and text that is no key passes unchanged.
 */
public final class Texts {
    private static final Object lock = new Object();
    private static Hashtable table = new Hashtable();
    private static Hashtable expanded = new Hashtable();

    public static Object getLock() {
        return lock;
    }

    // reads a lang.irf entry: UTF "lang", UTF language name, int count, count x (UTF key, UTF text)
    public static void load(DataInputStream in) {
        Hashtable loaded = new Hashtable();
        try {
            if (in.readUTF().equals("lang")) {
                in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    loaded.put(key, in.readUTF());
                }
            }
        } catch (IOException e) {
        }
        synchronized (lock) {
            table = loaded;
            expanded = new Hashtable();
        }
    }

    // the same text gives the same String object until the language changes
    public static String expand(String text) {
        if (text == null) {
            return null;
        }
        synchronized (lock) {
            String result = (String) expanded.get(text);
            if (result == null) {
                result = replaceKeys(text);
                expanded.put(text, result);
            }
            return result;
        }
    }

    private static String replaceKeys(String text) {
        if (text.indexOf('_') < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            int end = i + 1;
            if (c == '_') {
                while (end < length && isKeyChar(text.charAt(end))) {
                    end++;
                }
            }
            String value = end > i + 1 ? (String) table.get(text.substring(i, end)) : null;
            if (value != null) {
                sb.append(value);
            } else {
                sb.append(text.substring(i, end));
            }
            i = end;
        }
        return sb.toString();
    }

    private static boolean isKeyChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }
}
