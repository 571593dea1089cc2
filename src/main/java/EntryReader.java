/*
 * Parses one tagged record from a stream into a Packet and converts its payload to a value object
 * chosen by the type tag. The record is a little-endian id, a type tag, a little-endian length and
 * then the payload. readEntry drives each step through readFully, which keeps reading until a
 * buffer is full or the stream ends. Every read subtracts its byte count from the shared static
 * bytesRemaining counter, and end of stream sets that counter to 0. End of stream, a length that
 * does not suit the type, an unknown type and caught exceptions all return null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class EntryReader {
    /**
     * Shared across all calls; the caller is expected to set it, and each field read lowers it by
     * the bytes consumed.
     */
    public static int bytesRemaining;

    private EntryReader() { }

    /**
     * Reads one entry: a 2-byte id, a 1-byte type, a 4-byte length and then the payload.
     */
    public static Packet readEntry(InputStream is) {
        Packet entry = new Packet();
        // A null stream gives an empty Packet, not null, so callers can tell it apart from a
        // failed read.
        if (is == null) return entry;
        try {
            byte[] buf2 = new byte[2];
            {
                final int n = readFully(is, buf2);
                bytesRemaining -= n;
                if (n == -1) {
                    bytesRemaining = 0;
                    return null;
                }
            }
            // Little-endian: bytes 0x34, 0x12 give id 0x1234.
            entry.id = (buf2[0] & 0xff) | (buf2[1] & 0xff) << 8;
            final byte[] buf1 = new byte[1];
            {
                final int n = readFully(is, buf1);
                bytesRemaining -= n;
                if (n == -1) {
                    bytesRemaining = 0;
                    return null;
                }
            }
            entry.type = (buf1[0] & 0xff);
            final byte[] buf4 = new byte[4];
            {
                final int n = readFully(is, buf4);
                bytesRemaining -= n;
                if (n == -1) {
                    bytesRemaining = 0;
                    return null;
                }
            }
            // A set top bit makes the length negative; the array allocation below then throws, and
            // the catch returns null.
            entry.length = ((buf4[0] & 0xff) | (buf4[1] & 0xff) << 8 | (buf4[2] & 0xff) << 16 | (buf4[3] & 0xff) << 24);
            // Types 1 to 5 need exact sizes of 1, 1, 2, 4 and 8 bytes; any other type is capped at
            // 524288 bytes before the buffer is allocated.
            switch (entry.type) {
                case 1: {
                    if (entry.length != 1) return null;
                    break;
                }
                case 2: {
                    if (entry.length != 1) return null;
                    break;
                }
                case 3: {
                    if (entry.length != 2) return null;
                    break;
                }
                case 4: {
                    if (entry.length != 4) return null;
                    break;
                }
                case 5: {
                    if (entry.length != 8) return null;
                    break;
                }
                default: {
                    if (entry.length > 524288) return null;
                    break;
                }
            }
            final byte[] data = new byte[entry.length];
            {
                final int n = readFully(is, data);
                bytesRemaining -= n;
                if (n == -1) {
                    bytesRemaining = 0;
                    return null;
                }
            }
            switch (entry.type) {
                case 1: {
                    // Only a byte of exactly 1 is true; 2 or 0xff read as false.
                    entry.value = new Boolean(data[0] == 1);
                    return entry;
                }
                case 2: {
                    entry.value = new Byte(data[0]);
                    return entry;
                }
                case 3: {
                    entry.value = new Short((short)((data[0] & 0xff) | (data[1] & 0xff) << 8));
                    return entry;
                }
                case 4: {
                    entry.value = new Integer((data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24);
                    return entry;
                }
                case 5: {
                    long value = data[0] & 0xff;
                    for (int i = 1; i < 8; ++i) {
                        // The 0xffL mask keeps a negative byte from sign-extending over the higher
                        // bytes already set.
                        value |= (data[i] & 0xffL) << i * 8;
                    }
                    entry.value = new Long(value);
                    return entry;
                }
                case 6: {
                    try {
                        entry.value = Utf8Codec.decodeUtf(data);
                    }
                    catch (IOException ex) {
                        final String str = "Array->string" + ex.toString();
                        return null;
                    }
                    return entry;
                }
                case 7: {
                    entry.value = data;
                    return entry;
                }
                // An unknown type is still read in full above, so the stream stays aligned with
                // the next record.
                default:
                    return null;
            }
        }
        catch (Exception ex2) {
            return null;
        }
    }


    /**
     * Returns buf.length when the buffer is full, or the negative read result if the stream ends
     * first, even when some bytes were already read. A zero-length buffer makes one read of length
     * 0, which returns 0.
     */
    private static int readFully(InputStream is, byte[] buf) throws IOException {
        int count = 0;
        int total = 0;

        do {
            count = is.read(buf, total, buf.length - total);
            total += count;
        } while (count >= 0 && total < buf.length);

        if (count < 0) {
            return count;
        }
        return buf.length;
    }
}
