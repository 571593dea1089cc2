/*
 * Round-trips a string through Java's length-prefixed modified UTF-8 form, using in-memory byte
 * arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Utf8Codec {
    public static byte[] encodeUtf(String text) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(buffer);
        // Writes a two-byte length, then the bytes; text over 65535 encoded bytes throws
        // UTFDataFormatException.
        dataOutput.writeUTF(text);
        byte[] bytes = buffer.toByteArray();
        return bytes;
    }

    public static String decodeUtf(byte[] bytes) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
        DataInputStream dataInput = new DataInputStream(buffer);
        // Reads only the prefixed length, so trailing bytes are ignored; too few throw
        // EOFException.
        String text = dataInput.readUTF();
        return text;
    }
}
