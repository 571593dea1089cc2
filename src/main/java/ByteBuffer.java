/*
 * A growable byte array that collects encoded packets and writes them out in one call. writeRecord
 * appends each packet's encoding and grows storage with 64 bytes of slack. flushTo writes the
 * pending bytes and empties the buffer, and rollback cuts length back to the committed mark, which
 * only flushTo sets, to zero.
 */
import java.io.OutputStream;

public final class ByteBuffer {
    private int capacity = 512;
    public int length = 0;
    private int committed = 0;
    private byte[] buffer = null;

    public ByteBuffer()
    {
        buffer = new byte[512];
        length = 0;
    }

    private void grow(int newCapacity)
    {
        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(buffer, 0, newBuffer, 0, length);
        buffer = newBuffer;
        capacity = newCapacity;
    }

    private synchronized void append(byte[] data)
    {
        if (length + data.length > capacity)
        {
            // Growth leaves 64 spare bytes: length 500 plus 20 new bytes gives a capacity of 584.
            grow(length + data.length + 64);
        }

        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
    }

    public final void writeRecord(Packet packet)
    {
        append(packet.encode());
    }

    public final synchronized void reset()
    {
        length = 0;
    }

    public final synchronized void flushTo(OutputStream stream) throws Exception {
        stream.write(buffer, 0, length);
        committed = 0;
        length = 0;
    }

    public final synchronized void rollback() {
        if (length != committed) {
            length = committed;
        }
    }
}
