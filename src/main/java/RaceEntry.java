/**
 * Stores one race entry's group, slot, name and channel id, with -1 meaning unset. write and read
 * encode group and slot as one byte each, then the name through BluetoothHub's string helpers;
 * channelId is not encoded.
 */
public class RaceEntry
{
  public int group;
  public int slot;
  public int channelId;
  public String name;

  public RaceEntry()
  {
    group = -1;
    slot = -1;
    name = null;
    channelId = -1;
  }

  public final void setEntry(int group, int slot, String name)
  {
    setIds(group, slot);
    this.name = name;
  }

  private void setIds(int group, int slot)
  {
    this.group = group;
    this.slot = slot;
  }

  public final void reset(boolean withName)
  {
    if (withName)
    {
      setEntry(-1, -1, null);
    }
    else
    {
      setIds(-1, -1);
    }
  }

  public final boolean isComplete()
  {
    if (group != -1 && slot != -1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final int write(int offset, byte[] data)
  {
    data[offset++] = (byte) group;
    data[offset++] = (byte) slot;
    return BluetoothHub.writeString(offset, data, name);
  }

  public final int read(int offset, byte[] data)
  {
    // Bytes are signed, so stored values above 127 read back negative; -1 survives the round trip.
    group = data[offset++];
    slot = data[offset++];
    name = BluetoothHub.readString(offset, data);

    // The next offset counts the name's characters plus one extra byte after the name.
    return offset + name.length() + 1;
  }
}
