/**
 * Serialises one typed value into a little-endian byte frame: a 2-byte id, a 1-byte type, a 4-byte
 * payload length, then the payload. Types 1 to 7 take, in order, a Boolean, Byte, Short, Integer,
 * Long, String (UTF-encoded by Utf8Codec) and a raw byte array. An unknown type or a failed string
 * encoding yields null.
 */
public final class Packet {
    public int id;
    public int type;
    public int length;
    public Object value;

    public Packet() {
    }

    public Packet(int id, int type, int length, Object value) {
        set(id, type, length, value);
    }

    public final void set(int id, int type, int length, Object value) {
        this.id = id;
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public final byte[] encode() {
        int i = 0;
        byte[] str = null;
        byte[] packet = null;
        // value must be the wrapper class that matches type; any other class throws
        // ClassCastException here.
        switch (type) {
            case 1:
                str = new byte[1];
                str[0] = (byte)(((Boolean)value).booleanValue() ? 1 : 0);
                break;
            case 2:
                str = new byte[1];
                str[0] = ((Byte)value).byteValue();
                break;
            case 3:
                str = new byte[2]; 
                long s = ((Short)value).shortValue() & 0xffff;
                str[0] = (byte)(s & 0xff);
                str[1] = (byte)((s & 0xff00) >>> 8);
                break;
            case 4:
                str = new byte[4]; 
                // Written low byte first. For example, 0x12345678 becomes 78 56 34 12.
                long l = ((Integer)value).intValue() & 0xffffffff;
                str[0] = (byte)(l & 0xff);
                str[1] = (byte)((l & 0xff00) >>> 8);
                str[2] = (byte)((l & 0xff0000) >>> 16);
                str[3] = (byte)((l & 0xff000000) >>> 24);
                break;
            case 5:
                str = new byte[8]; 
                l =  ((Long)value).longValue();
                // Each (byte)(l % 256) equals the current low byte, even when l is negative, and
                // the shift is arithmetic. So bytes 0 to 6 are written low first, and byte 7 takes
                // the remaining top byte.
                for (i = 0; i < 7; i ++, l >>= 8) {
                    str[i] = (byte)(l % 256);
                }
                str[i] = (byte)l;
                break;
            case 6:
                try {  
                    str = Utf8Codec.encodeUtf((String)value);
                }
                catch (Exception ex) {
                    (new StringBuffer()).append("String->bytes:").append(ex.toString()).toString();
                    str = null;
                }
                break;
            case 7:
                str = (byte[])value;
                break;
        } 
        if (str != null) {
            int size = str.length;

            // Worked example: a Short 0x1234 with id 5 encodes as 05 00 03 02 00 00 00 34 12.
            packet = new byte[7 + size];
            packet[0] = (byte)id;
            packet[1] = (byte)(id >>> 8);
            packet[2] = (byte)type;
            packet[3] = (byte)(size & 0xff);
            packet[4] = (byte)((size & 0xff00) >>> 8);
            packet[5] = (byte)((size & 0xff0000) >>> 16);
            packet[6] = (byte)((size & 0xff000000) >>> 24);
            for (i = 0; i < size;) {
                packet[7+i] = str[i++];
            }
        }
        return packet;
    }
}
