/*
 * Runs a small Bluetooth L2CAP race session: a host finds, probes and connects to joining devices,
 * and each joiner runs an L2CAP server that waits to be confirmed. Connected links are
 * BluetoothChannel objects held in the channels vector. Each incoming packet gets its channel id
 * prepended and goes into inbox, where one receiver thread hands packets in order to dispatch,
 * which switches on the type byte. Outgoing packets are built in one shared 256-byte buffer under
 * its lock and sent to one or all running channels. Player state lives in entries, with entry 0
 * for the local player and entry k + 1 paired with channel k. pendingMask marks the peers whose
 * driver input arrived.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class BluetoothHub
{
  /**
   * Service UUID passed both to the discoverer and into the local server URL, so searches look for
   * the same service this class opens.
   */
  private static final String BTC_UUID = "dfd6363c3b5145279f0dd2cd50031352";

  private static final String BTC_PROTO = "btl2cap";

  /**
   * Local L2CAP server URL; both MTUs equal BTC_MTU, the size of the shared send buffer.
   */
  private static final String BTC_ADDR_HOST = BTC_PROTO + "://localhost:" + BTC_UUID + ";ReceiveMTU=256;TransmitMTU=256";

  private static final int BTC_MTU = 256;

  /* Maximum number of servers accepted while probing. */
  private static final int BTC_MAXCHANNELS = 16;

  /* Number of player entries. */
  private static final int BTC_MAXENTRIES = 4;

  /* Index of the host/local player entry. */
  private static final int PLAYER_HOST = 0;

  /**
   * Type codes travel as the first payload byte; after the receiver prepends the channel id they
   * sit at index 1, and both ends must agree on the numbers.
   */
  private static final int MSG_HELLO = 0;
  private static final int MSG_HELLO_REPLY = 1;
  private static final int MSG_ENTRY = 2;
  private static final int MSG_GAME_DATA = 3;
  private static final int MSG_GAME_STATE = 4;
  private static final int MSG_CONFIRM_JOIN = 5;
  private static final int MSG_SET_SHARED = 6;
  private static final int MSG_DRIVER_INPUT = 7;
  private static final int MSG_NAME_CHANGE = 8;
  private static final int MSG_GAME_START = 9;
  private static final int MSG_GAME_STOP = 10;

  /**
   * Active device search while hosting; cleared when probing starts, or cancelled and cleared by
   * stopServer.
   */
  private static BluetoothDiscoverer discoverer;
  /**
   * URLs found by discovery, read by the probe thread.
   */
  public static Vector urls = null;
  /**
   * Connected channels; the code expects a channel's vector index to equal its id, and the channel
   * at index i to belong to entries[i + 1].
   */
  public static Vector channels = new Vector();

  /**
   * One bit per channel id, set when that peer's driver input arrives and cleared when a game
   * state is sent back or the channel fails; guarded by maskLock.
   */
  private static int pendingMask;
  private static Object maskLock = new Object();

  public static L2CAPConnectionNotifier notifier = null;

  /* true if we're hosting a game, otherwise false. */
  public static volatile boolean hostMode;

  /**
   * Entry 0 is the local or host player; slots at and past numConnectedChannels keep their objects
   * for reuse.
   */
  private static final RaceEntry[] entries = new RaceEntry[BTC_MAXENTRIES];

  /**
   * Every sender builds its packet while holding this array's lock, so concurrent sends cannot mix
   * their bytes.
   */
  private static final byte[] buffer = new byte[BTC_MTU];
  /**
   * Set by CONFIRM_JOIN; tells the server thread to keep its accepted connection instead of
   * dropping it.
   */
  public static boolean joinConfirmed;
  private static Thread serverThread = null;
  private static Thread probeThread = null;
  /**
   * Id of the channel whose HELLO_REPLY arrived, or -1 while waiting; written with replyName by
   * handleHelloReply and read by the probe thread.
   */
  public static int probeResult;
  public static String replyName;

  /**
   * Count of used entries including entry 0.
   */
  private static int numConnectedChannels;

  /* Set to true when the connection handling is shutting down, false otherwise. */
  public static volatile boolean closing;

  /* true if the receiver thread is up and running, otherwise false. */
  public static volatile boolean receiving = false;

  /* The messages receiver thread. */
  public static Thread receiverThread = null;

  /* Messages are enqueued here while the receiver thread is running. */
  public static Vector inbox = new Vector();

  public static synchronized int getMaxPeers()
  {
    return BTC_MAXENTRIES;
  }

  public static int getEntryCount()
  {
    return numConnectedChannels;
  }

  /*
   * Initializes or resets all entries, the pending mask and the shared registers.
   *
   * If resetAll is false, only sets group and slot values to -1 and leaves player names.
   * If resetAll is true, sets group and slot values to -1, nulls player names
   * and resets numPeers to 0.
   */
  public static void resetEntries(boolean resetAll)
  {
    // Entries are created on the first call only; later calls reset the same objects in place.
    synchronized (entries)
    {
      if (resetAll)
      {
        // Without resetAll the count is left unchanged.
        numConnectedChannels = 0;
      }

      pendingMask = 0;

      for (int i = 0; i < BTC_MAXENTRIES; i++)
      {
        if (entries[i] == null)
        {
          entries[i] = new RaceEntry();
        }
        else
        {
          entries[i].reset(resetAll);
        }
      }
    }

    // Shared registers are reset for all BTC_MAXENTRIES players, after the entries lock is
    // released.
    IntRegister.resetShared(BTC_MAXENTRIES);
  }

  private static void setEntry(int channelId, int group, int slot, String name)
  {
    getEntry(channelId).setEntry(group, slot, name);
  }

  /**
   * Decodes an entry payload into the entry of channelId and returns the next offset; the channel
   * must already have an entry, since findEntry gives null otherwise.
   */
  private static int readEntry(int channelId, int offset, byte[] buf)
  {
    RaceEntry dst = findEntry(channelId);
    return dst.read(offset, buf);
  }

  /**
   * Gets the entries.
   *
   * @return the entries
   */
  public static RaceEntry[] getEntries()
  {
    return entries;
  }

  public static RaceEntry getEntry(int index)
  {
    /* Index zero is always the host/local player entry. */
    return entries[index];
  }

  public static void addEntry(RaceEntry entry)
  {
    synchronized (entries)
    {
      // No capacity check here, so callers must keep the count below BTC_MAXENTRIES.
      entries[numConnectedChannels++] = entry;
    }
  }

  private static RaceEntry findEntry(int channelId)
  {
    // Returns the entry bound to channelId, or null when no peer entry has it.
    RaceEntry rs = null;

    synchronized (entries)
    {
      final int idx = indexOfChannel(channelId);

      if (idx >= 0)
      {
        rs = entries[idx];
      }
    }

    return rs;
  }

  private static int indexOfChannel(int channelId)
  {
    synchronized (entries)
    {
      // Only peer entries are searched, starting after entry 0, so a channel id never maps to
      // index 0; -1 means not found.
      for (int i = PLAYER_HOST + 1; i < numConnectedChannels; i++)
      {
        if (entries[i].channelId == channelId)
        {
          return i;
        }
      }
      return -1;
    }
  }

  private static void removeEntryAt(int index)
  {
    synchronized (entries)
    {
      // Shifts later entries down one slot and parks the removed object in the freed last slot, so
      // the array keeps every object. Example: with count 4, removing index 1 moves old 2 and 3 to
      // 1 and 2, puts old 1 at 3 and leaves count 3.
      final int last = numConnectedChannels - 1;

      // When index is already the last used slot, lowering the count is enough.
      if (index < last)
      {
        RaceEntry e = entries[index];
        System.arraycopy(entries, index + 1, entries, index, last - index);
        entries[last] = e;
      }

      numConnectedChannels--;
    }
  }

  private static void removeChannel(int channelId)
  {
    synchronized (entries)
    {
      // Unknown channel ids are ignored.
      final int index = indexOfChannel(channelId);

      if (index >= 0)
      {
        removeEntryAt(index);
      }
    }
  }

  private static RaceEntry entryAfter(int prevIndex)
  {
    /* Index zero is always the host/local player entry. */
    return entries[prevIndex + 1];
  }

  public static void setEntry(int group, int slot, String name)
  {
    // Writes the local player's entry at index 0.
    setEntry(PLAYER_HOST, group, slot, name);
  }

  public static boolean allReady()
  {
    synchronized (entries)
    {
      // True only with at least one peer and every peer entry complete; entry 0 is not checked.
      if (numConnectedChannels > 1)
      {
        for (int i = PLAYER_HOST + 1; i < numConnectedChannels; i++)
        {
          if (!entries[i].isComplete())
          {
            return false;
          }
        }
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  public static synchronized boolean hasChannels()
  {
    return !channels.isEmpty();
  }

  public static boolean isHost()
  {
    return hostMode;
  }

  public static void setHost(boolean hostMode)
  {
    BluetoothHub.hostMode = hostMode;
  }

  private static void touchMaskLock(boolean inGame)
  {
    synchronized (maskLock)
    {
    }
  }

  /* starts the server discovery */
  public static void startHosting(int group, int slot)
  {
    // Host side: clears join state, resets all entries, stores the host's group, slot and name in
    // entry 0, then starts a device search whose completion hands the found URLs to startProbing.
    joinConfirmed = false;
    closing = false;

    /* Reset all entries and the peer count. */
    resetEntries(true);

    setEntry(group, slot, Settings.getPlayerName());

    discoverer = new BluetoothDiscoverer(BTC_UUID, BTC_PROTO)
    {
      @Override
      public void onDiscoveryFinished(Vector discoveredUrls)
      {
        new StringBuffer().append("Total number of discovered URLs with service: ").append(discoveredUrls.size()).toString();

        startProbing(discoveredUrls);
      }
    };

    // Discovery runs asynchronously; onDiscoveryFinished continues the flow.
    discoverer.startDeviceDiscovery();
  }

  public static void startProbing(Vector discoveredUrls)
  {
    // The finished discoverer is dropped so stopServer no longer tries to cancel it.
    discoverer = null;

    /* Make the vector shared between different threads. */
    urls = discoveredUrls;

    startProbeThread();
  }

  private static void startProbeThread()
  {
    // Each URL is connected with its list index as channel id and sent a HELLO. It counts as a
    // server only if a HELLO_REPLY arrives from that same id. At most BTC_MAXCHANNELS servers are
    // accepted before onProbingFinished gets the count.
    probeThread = new Thread()
    {
      @Override
      public void run()
      {
        int numFound = 0;

        /* Synchronization is used only for wait()/notify(). */
        synchronized (this)
        {
          // The lock (this thread is probeThread) is held while sending HELLO, and
          // handleHelloReply must take it too, so a reply cannot be posted before wait() releases
          // it.
          for (int i = 0; i < urls.size() && numFound < BTC_MAXCHANNELS; i++)
          {
            final String url = (String) urls.elementAt(i);

            new StringBuffer().append("Probing: ").append(url).toString();

            BluetoothChannel channel = connect(i, url);

            /* We test the URL by sending the "Hello?" message. */
            if (channel != null)
            {
              sendHello(channel, AppContext.skin, Settings.getPlayerName());

              // Each pass resets probeResult and waits. A reply from an earlier probe (0 <=
              // probeResult < i) is stale and starts another full wait. Example: probing index 2,
              // a late reply from channel 1 sets 1 and waits again, a reply from 2 ends the loop,
              // and a timeout leaves -1.
              do
              {
                probeResult = -1;

                try
                {
                  /* We wait up to 5 seconds for reply. */
                  wait(5000);
                } catch (InterruptedException ex)
                {
                }

                /* Accept only expected reply. */
              } while ((probeResult >= 0) && (probeResult < i));

              // -1 means a timeout or a wake without a reply; a result above i ends the loop
              // without being counted.
              if (probeResult == -1)
              {
                new StringBuffer().append("Probing failed: ").append(url).toString();
              }
              else if (probeResult == i)
              {
                new StringBuffer().append("Probing successful: ").append(url).toString();
                // Servers are reported as "name@url", the form addDevices splits at '@'.
                AppContext.addServer(new StringBuffer().append(replyName).append("@").append(url).toString());
                numFound++;
              }

              // The probe connection is closed either way; addDevices opens the lasting
              // connections later.
              channel.close();
            }
            else
            {
              new StringBuffer().append("Can't connect to: ").append(url).toString();
            }
          }
        }

        AppContext.onProbingFinished(numFound);
      }
    };

    probeThread.start();
  }

  /**
   * Add devices to connected players list (Bluetooth).
   */
  public static void addDevices(String[] names, int numNames)
  {
    synchronized (channels)
    {
      // Connects each chosen "name@url" and hands out channel ids 0, 1, 2… in order of success, so
      // id k sits at vector index k and in entries[k + 1]. A failed connect uses no id or entry.
      // Example: names A and B with A failing give B id 0 and entry 1.
      numConnectedChannels = PLAYER_HOST + 1;
      for (int i = 0; i < numNames; i++)
      {
        int pos = names[i].indexOf('@');
        BluetoothChannel channel = connect(numConnectedChannels - 1, names[i].substring(pos + 1));
        if (channel != null)
        {
          channels.addElement(channel);

          RaceEntry e = getEntry(numConnectedChannels);
          // Group and slot stay -1 until the peer sends its ENTRY; the name is the part before
          // '@'.
          e.setEntry(-1, -1, names[i].substring(0, pos));

          e.channelId = channel.channelId;
          numConnectedChannels++;
        }
      }
    }

    // Reported outside the lock, using the number of channels now in the vector.
    AppContext.onDevicesConnected(channels.size());
  }

  public static void disconnectAll()
  {
    synchronized (channels)
    {
      // Channels are closed asynchronously and the vector is emptied before the receiver thread is
      // stopped, which discards any queued messages.
      for (int i = 0; i < channels.size(); i++)
      {
        channelAt(i).closeAsync();
      }
      channels.removeAllElements();
    }

    stopReceiver();
  }

  /**
   * Connects to a Bluetooth server and returns the connected channel, or null on failure.
   */
  public static BluetoothChannel connect(int channelId, String address)
  {
    L2CAPConnection channel = null;

    boolean connected = true;

    try
    {
      // Opens the URL through the Generic Connection Framework; an IOException makes the method
      // return null.
      channel = (L2CAPConnection) Connector.open(address);
    }
    catch (IOException ex)
    {
      connected = false;
    }

    if (connected)
    {
      return createChannel(channelId, channel);
    }
    else
    {
      if (channel != null)
      {
        try
        {
          channel.close();
        } catch (IOException ex)
        {
        }
      }
      return null;
    }
  }

  public static BluetoothChannel createChannel(int channelId, L2CAPConnection channel)
  {
    // The first channel starts the single shared receiver thread; the flag keeps later channels
    // from starting another.
    if (!receiving)
    {
      startReceiver();
    }

    return new BluetoothChannel(channelId, channel)
    {

      @Override
      public void onMessage(int channelId, byte[] payload, int payloadLength)
      {
        /* Prepend the payload with the channel number. */
        final byte[] data = new byte[payloadLength + 1];
        // The id travels as one signed byte, which dispatch reads back unchanged for ids up to
        // 127.
        data[0] = (byte) channelId;
        System.arraycopy(payload, 0, data, 1, payloadLength);

        inbox.addElement(data);
        // Vector already locks itself for addElement; the block is needed because notifyAll must
        // hold the inbox monitor the receiver waits on.
        synchronized (inbox)
        {
          inbox.notifyAll();
        }
      }

      @Override
      public void onError(int channelId)
      {
        BluetoothHub.onChannelError(channelId);
      }
    };
  }

  /**
   * Starts a new thread that dispatches incoming Bluetooth messages.
   */
  private static void startReceiver()
  {
    receiverThread = new Thread()
    {
      @Override
      public void run()
      {
        // Waits while inbox is empty, then drains it oldest first. Each message is dispatched
        // before it is removed. When receiving turns false the loop exits and leftover messages
        // are discarded.
        while (receiving)
        {
          synchronized (inbox)
          {
            // The check and wait() hold the inbox monitor that Vector.addElement also takes, so a
            // message added after the check wakes the wait instead of being missed.
            if (inbox.size() == 0)
            {
              try
              {
                inbox.wait();
              } catch (InterruptedException ex)
              {
              }
            }
          }

          while (receiving && inbox.size() > 0)
          {
            final byte[] data = (byte[]) inbox.elementAt(0);
            dispatch(data);

            inbox.removeElementAt(0);
          }
        }

        inbox.removeAllElements();
      }
    };

    // Set before start so the run loop does not exit at once.
    receiving = true;
    receiverThread.start();
  }

  private static void stopReceiver()
  {
    if (receiving)
    {
      // Clearing the flag and waking a blocked wait() lets the receiver loop exit.
      receiving = false;
      synchronized (inbox)
      {
        inbox.notifyAll();
      }
    }
  }

  private static BluetoothChannel channelAt(int index)
  {
    synchronized (channels)
    {
      // Out-of-range indexes give null instead of an exception.
      if (index < 0 || index >= channels.size())
      {
        return null;
      }
      else
      {
        return (BluetoothChannel) channels.elementAt(index);
      }
    }
  }

  private static BluetoothChannel findChannelById(int channelId)
  {
    BluetoothChannel ch = null;

    synchronized (channels)
    {
      final int max = channels.size();
      if (max > 0)
      {
        /* We expect a 1:1 mapping between the channel ID and index. */
        ch = channelAt(channelId);

        if (ch == null || ch.channelId != channelId)
        {
          for (int i = 0; i < max; i++)
          {
            ch = channelAt(i);
            if (ch.channelId == channelId)
            {
              break;
            }

            ch = null;
          }
        }
      }
    }

    return ch;
  }

  private static void closeChannelAt(int index)
  {
    synchronized (channels)
    {
      BluetoothChannel channel = channelAt(index);

      // The channel is closed only if still running but is always removed, which shifts later
      // channels down one index.
      if (channel.running)
      {
        channel.closeAsync();
      }

      channels.removeElementAt(index);
    }
  }

  private static void closeChannelById(int channelId)
  {
    synchronized (channels)
    {
      final int max = channels.size();
      for (int i = 0; i < max; i++)
      {
        if (channelAt(i).channelId == channelId)
        {
          closeChannelAt(i);
          // Stops at the first match because removal shifts indices and the loop bound was fixed
          // beforehand.
          break;
        }
      }
    }
  }

  public static synchronized void onChannelError(int channelId)
  {
    // Host handling depends on AppContext.getState(). In state 3 the peer stays in its slot, is
    // reported lost, gets 16 in its shared register and has its channel closed without removal,
    // leaving cleanup to pruneDisconnected. In other states the channel and entry are removed. On
    // a joined client the loss is reported.
    int index = indexOfChannel(channelId);
    new StringBuffer().append(Settings.getPlayerName()).append(": I/O error occurred on: ").append(index < 0 ? "none" : getEntry(index).name).toString();

    if (isHost() && hasChannels())
    {
      synchronized (maskLock)
      {
        // Clearing the bit stops sendPendingFlags from answering this channel.
        pendingMask &= ~(1 << channelId);
      }

      if (AppContext.getState() == 3)
      {
        int current = indexOfChannel(channelId);
        AppContext.onPeerLost(current);

        // The register index is the entry index minus one, the peer's position after the host.
        IntRegister.setShared(current - 1, 16);

        findChannelById(channelId).closeAsync();
      }
      else
      {
        closeChannelById(channelId);

        // When the last channel is gone only a message is shown, and the entries stay.
        if (channels.size() <= 0)
        {
          /* In the menus after a race (state 4) the results already tell. */
          if (AppContext.getState() != 4)
          {
            AppContext.showMessage("_srchf");
          }
        }
        else
        {
          // Removing the entry shifts later peers down, so the list is refreshed in the UI. In
          // state 5 it is also re-sent to the remaining clients, and the race starts if they are
          // all ready.
          removeChannel(channelId);
          notifyPeers();

          if (AppContext.getState() == 5)
          {
            sendEntries();
            if (allReady())
            {
              AppContext.startRace(entries, numConnectedChannels, 0);
            }
          }
        }
      }
    }
    else if (joinConfirmed)
    {
      AppContext.onConnectionLost();
    }
  }

  public static void pruneDisconnected()
  {
    synchronized (channels)
    {
      // Removes each channel that stopped running along with its entry; the index advances only
      // when nothing was removed, since removal shifts the next channel into slot i.
      for (int i = 0; i < channels.size(); )
      {
        BluetoothChannel ch = channelAt(i);
        if (!ch.running)
        {
          closeChannelAt(i);
          removeChannel(ch.channelId);
        }
        else
        {
          i++;
        }
      }
    }

    synchronized (entries)
    {
      // Then drops peer entries past the channel count whose channelId is negative, scanning from
      // the top so removals skip no slot.
      for (int i = numConnectedChannels - 1; i >= channels.size() + 1; i--)
      {
        if (getEntry(i).channelId < 0)
        {
          removeEntryAt(i);
        }
      }
    }
  }

  public static void notifyPeers()
  {
    AppContext.updateEntries(entries, numConnectedChannels);
  }

  public static void startServer()
  {
    // Joining side: resets entries, then a thread makes the device discoverable, opens or reuses
    // the notifier, and accepts connections one at a time until CONFIRM_JOIN keeps one or closing
    // is set.
    joinConfirmed = false;
    closing = false;

    /* Reset all entries and the peer count. */
    resetEntries(true);

    serverThread = new Thread()
    {
      @Override
      public synchronized void run()
      {
        // run is synchronized on the thread object, the monitor that handleHello, handleInvite and
        // stopServer lock and notify; wait() releases it while those messages are handled.
        boolean connected = false;

        try
        {
          LocalDevice dev = LocalDevice.getLocalDevice();
          dev.setDiscoverable(DiscoveryAgent.GIAC);

          if (notifier == null)
          {
            notifier = (L2CAPConnectionNotifier) Connector.open(BTC_ADDR_HOST);
          }

          L2CAPConnection channel = null;

          while (!connected && !closing)
          {
            try
            {
              // Blocks until a host connects; stopServer closing the notifier ends the wait with
              // an IOException.
              channel = notifier.acceptAndOpen();
              connected = true;
            } catch (IOException ex)
            {
              new StringBuffer().append("acceptAndOpen() exception: ").append(ex).toString();

              // During shutdown the notifier is left to stopServer, which closes and clears it
              // itself.
              if (!closing)
              {
                /* A notifier that failed is not used again: the next server opens its own. */
                L2CAPConnectionNotifier failed = notifier;
                notifier = null;
                failed.close();
              }
              break;
            }

            if (connected)
            {
              // The accepted connection always gets channel id 0.
              channels.addElement(createChannel(0, channel));

              try
              {
                /* Wait while confirmation is being received in the I/O thread. */
                wait();
              } catch (InterruptedException ex)
              {
              }

              new StringBuffer().append("Join confirmed: ").append(joinConfirmed).toString();

              // Woken by a probe's HELLO, joinConfirmed is false: the connection is dropped and
              // the loop accepts the next one. Woken by CONFIRM_JOIN, the loop ends with connected
              // true.
              if (!joinConfirmed)
              {
                disconnectAll();

                /* Forget connections that failed to join. */
                connected = false;
              }
            }
            else
            {
              if (channel != null)
              {
                try
                {
                  channel.close();
                } catch (IOException ex)
                {
                }
              }
            }
          }
        } catch (BluetoothStateException ex)
        {
          new StringBuffer().append("LocalDevice operation exception: ").append(ex).toString();
        } catch (IOException ex)
        {
          new StringBuffer().append("L2CAPConnectionNotifier open exception: ").append(ex).toString();
        } catch (Exception ex)
        {
          new StringBuffer().append("Other exception: ").append(ex).toString();
        }

        // The result is not reported during shutdown.
        if (!closing)
        {
          AppContext.onServerFinished(connected);
        }
      }
    };

    serverThread.start();
  }

  public static void stopServer()
  {
    // closing is set first so the server thread treats failures as shutdown. A host cancels any
    // search and drops all channels. A client closes the notifier to break acceptAndOpen, then
    // drops a joined connection or wakes the server thread from its wait and joins it.
    closing = true;

    if (isHost())
    {
      if (discoverer != null)
      {
        discoverer.cancelDiscovery();
        discoverer = null;
      }

      disconnectAll();
    }
    else
    {
      if (notifier != null)
      {
        try
        {
          notifier.close();
        } catch (IOException ex)
        {
          new StringBuffer().append("Notifier closing exception: ").append(ex).toString();
        }
        notifier = null;
      }

      if (joinConfirmed)
      {
        disconnectAll();
      }
      else
      {
        synchronized (serverThread)
        {
          try
          {
            serverThread.notifyAll();
            // join() waits on the thread's own monitor, which releases the lock taken above and
            // lets the server thread finish.
            serverThread.join();
          } catch (InterruptedException ex)
          {
          }
        }
      }
    }
  }

  /**
   * Writes a string to a buffer at an offset. Uses the first byte as a length of the
   * string, therefore, unicode characters are not allowed.
   *
   * @return index of the next free byte
   */
  public static int writeString(int offset, byte[] data, String value)
  {
    // Each char keeps only its low 8 bits and the length is one byte. Example: "Ann" at offset 5
    // fills bytes 5 to 8 with 3, 'A', 'n', 'n' and returns 9.
    int len = value.length();

    data[offset++] = (byte) len;
    for (int i = 0; i < len; i++)
    {
      data[offset++] = (byte) value.charAt(i);
    }

    return offset;
  }

  /**
   * Reads a string from a buffer at an offset. Expects the first byte to contain the
   * length of the string, followed by one byte per character.
   *
   * @return the string
   */
  public static String readString(int offset, byte[] data)
  {
    // The length byte is signed, so only lengths 0 to 127 read back as written.
    int len = data[offset++];
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < len; i++)
    {
      buffer.append((char) data[offset++]);
    }

    return buffer.toString();
  }

  /**
   * Dispatches a received message. The first byte is the channel id, the second
   * byte is the message type.
   */
  public static synchronized void dispatch(byte[] data)
  {
    // Synchronized on the class, so handlers never overlap each other or the other synchronized
    // static methods. Byte 0 is the channel id added by onMessage, byte 1 the type, and the
    // sender's payload follows.
    int offset = 0;

    /* Read the channel id. */
    int channelId = data[offset++];

    switch (data[offset++])
    {
      case MSG_HELLO:
        offset = handleHello(offset, data);
        break;

      case MSG_HELLO_REPLY:
        /* MSG_HELLO_REPLY is received during the probing stage. */
        offset = handleHelloReply(channelId, offset, data);
        break;

      case MSG_ENTRY:
        offset = handleEntry(channelId, offset, data);
        break;

      case MSG_SET_SHARED:
        offset = handleSetShared(channelId, offset, data);
        break;

      case MSG_DRIVER_INPUT:
        // Matches sendDriverInput's packet [channel, 7, 6, value]; the trailing value is applied
        // only when the nested type byte is SET_SHARED.
        offset = markPending(channelId, offset);

        if (offset < data.length)
        {
          if (data[offset++] == MSG_SET_SHARED)
          {
            offset = handleSetShared(channelId, offset, data);
          }
        }
        break;

      case MSG_NAME_CHANGE:
        offset = handleName(channelId, offset, data);
        break;

      case MSG_GAME_START:
        offset = handleStart(offset);
        break;

      case MSG_GAME_DATA:
        offset = handleGameData(offset, data);
        break;

      case MSG_GAME_STATE:
        offset = handleState(offset, data);
        break;

      case MSG_CONFIRM_JOIN:
        offset = handleInvite(offset, data);
        break;

      case MSG_GAME_STOP:
        offset = handleStop(offset);
        break;

      default:
        new StringBuffer().append("Unknown message ID: ").append(data[offset - 1]).toString();
    }
  }

  /**
   * Processes a MSG_HELLO message.
   */
  private static int handleHello(int offset, byte[] data)
  {
    /* Skip the byte that follows the message type. */
    offset++;
    // The skipped byte is the skin sent by sendHello; its value is not used here.
    final String name = readString(offset, data);
    new StringBuffer().append("Received HELLO message from ").append(name).append(", sending reply...").toString();

    // The reply goes out through broadcastAndWait before the server thread wakes, because that
    // thread then closes every channel when no join was confirmed.
    sendHelloReply();

    /* notify() accepts and opens another connection. */
    synchronized (serverThread)
    {
      serverThread.notifyAll();
    }
    return offset + name.length() + 1;
  }

  /**
   * Processes a MSG_CONFIRM_JOIN message.
   */
  private static int handleInvite(int offset, byte[] data)
  {
    // The payload is a count byte and the inviter's name; the count goes to AppContext.onInvited.
    final byte num = data[offset++];
    final String name = readString(offset, data);

    new StringBuffer().append("Received game invite message from: ").append(name).toString();

    AppContext.onInvited(num);

    /* notify() notifies that we should keep this connection. */
    synchronized (serverThread)
    {
      // Setting the flag under the server thread's lock means the thread reads true when it wakes.
      joinConfirmed = true;
      serverThread.notifyAll();
    }
    return offset + name.length() + 1;
  }

  /**
   * Processes a MSG_HELLO_REPLY message.
   *
   * @param index Index of the channel from which the reply message was received.
   */
  private static int handleHelloReply(int index, int offset, byte[] data)
  {
    // index equals the probed URL's list index because probing used it as the channel id. Setting
    // the result and name under probeThread's lock and notifying ends that probe's wait.
    final String name = readString(offset, data);
    new StringBuffer().append("Received HELLO reply message from: ").append(name).toString();

    synchronized (probeThread)
    {
      probeResult = index;
      replyName = name;
      probeThread.notifyAll();
    }

    return offset + name.length() + 1;
  }

  /**
   * Processes a MSG_ENTRY message.
   */
  private static int handleEntry(int channelId, int offset, byte[] data)
  {
    offset = readEntry(channelId, offset, data);
    // The sender's entry is decoded first and then handed to the UI.
    AppContext.onEntryReceived(channelId, findEntry(channelId));
    return offset;
  }

  /**
   * Processes a MSG_SET_SHARED message.
   */
  private static int handleSetShared(int channelId, int offset, byte[] data)
  {
    // The value is read unsigned, 0 to 255. index - 1 is both the channel's vector position and
    // its register. Example: a channel in entries[2] updates register 1, but only while channel 1
    // is running.
    int value = data[offset++] & 0xFF;

    int index = indexOfChannel(channelId);
    if (channelAt(index - 1).running)
    {
      IntRegister.setShared(index - 1, value);
    }

    return offset;
  }

  /**
   * Processes a MSG_GAME_DATA message.
   */
  private static int handleGameData(int offset, byte[] data)
  {
    // Client side: takes the entry count from the host, reads the grid byte sendEntries set for
    // this receiver, then reads all entries in the host's order.
    numConnectedChannels = data[offset++];

    byte grid = data[offset++];
    for (int i = 0; i < numConnectedChannels; i++)
    {
      offset = getEntry(i).read(offset, data);
    }

    new StringBuffer().append("Received game data message, numPeers: ").append(numConnectedChannels).toString();
    // Joins the race only when entry 0 (the host's) and every other entry are complete; otherwise
    // it just refreshes the UI.
    if (getEntry(0).isComplete() && allReady())
    {
      AppContext.joinRace(entries, numConnectedChannels, grid);
    }
    else
    {
      AppContext.updateEntries(entries, numConnectedChannels);
    }

    return offset;
  }

  private static int handleState(int offset, byte[] data)
  {
    // State is applied only in RaceScene mode 2, and threads waiting on AppContext.stateLock are
    // then woken.
    if (RaceScene.getMode() == 2)
    {
      offset = RaceScene.readState(offset, data);

      touchMaskLock(false);
      /* Notify the threads waiting on the state lock. */
      synchronized (AppContext.stateLock)
      {
        AppContext.stateLock.notifyAll();
      }
    }

    return offset;
  }

  private static int handleStart(int offset)
  {
    // Only a client with a live channel reacts; a host ignores START and STOP.
    if (hasChannels() && !isHost())
    {
      AppContext.onGameStart();
    }

    return offset;
  }

  private static int handleStop(int offset)
  {
    if (hasChannels() && !isHost())
    {
      AppContext.onGameStop();
    }

    return offset;
  }

  private static int markPending(int channelId, int offset)
  {
    // Bits are recorded only in RaceScene mode 1; channel id k sets 1 << k, so id 2 sets 4.
    if (RaceScene.getMode() == 1)
    {
      synchronized (maskLock)
      {
        pendingMask |= (1 << channelId);
      }
    }

    return offset;
  }

  private static int handleName(int channelId, int offset, byte[] data)
  {
    // The id byte decides who is renamed. A host takes only id < 0, meaning the sender renamed
    // itself, and maps the channel to its entry. A client takes only id >= 0 and uses it as the
    // entry index.
    final byte id = data[offset++];
    final String name = readString(offset, data);

    if (hostMode)
    {
      if (id < 0)
      {
        int index = indexOfChannel(channelId);
        AppContext.onNameChanged(index, name);
        getEntry(index).name = name;
      }
    }
    else
    {
      if (id >= 0)
      {
        AppContext.onNameChanged(id, name);
        getEntry(id).name = name;
      }
    }

    return offset + name.length() + 1;
  }

  /**
   * Sends the specified data buffer with a length to all running channels.
   */
  private static void broadcast(byte[] data, int length)
  {
    synchronized (channels)
    {
      // Channels that stopped running are skipped; holding the channels lock keeps the vector
      // stable during the loop.
      for (int i = 0; i < channels.size(); i++)
      {
        BluetoothChannel ch = channelAt(i);
        if (ch.running)
        {
          ch.send(data, length);
        }
      }
    }
  }

  /**
   * Sends the specified data buffer with a length to all running channels
   * using sendAndWait().
   */
  private static void broadcastAndWait(byte[] data, int length)
  {
    synchronized (channels)
    {
      // Same as broadcast but with sendAndWait on each running channel.
      for (int i = 0; i < channels.size(); i++)
      {
        BluetoothChannel ch = channelAt(i);
        if (ch.running)
        {
          ch.sendAndWait(data, length);
        }
      }
    }
  }

  /**
   * Sends MSG_HELLO over the given channel.
   *
   * @param channel
   * @param skin Value sent as a single byte.
   * @param name String sent with a length byte; only 8 bit characters are kept.
   */
  public static void sendHello(BluetoothChannel channel, int skin, String name)
  {
    synchronized (buffer)
    {
      // Packet: type, skin byte, then the name.
      int offset = 0;
      buffer[offset++] = MSG_HELLO;
      buffer[offset++] = (byte) skin;
      offset = writeString(offset, buffer, name);

      channel.send(buffer, offset);
    }
  }

  /**
   * Sends MSG_HELLO_REPLY.
   */
  private static void sendHelloReply()
  {
    synchronized (buffer)
    {
      int offset = 0;
      buffer[offset++] = MSG_HELLO_REPLY;
      offset = writeString(offset, buffer, Settings.getPlayerName());

      broadcastAndWait(buffer, offset);
    }
  }

  public static void sendAssignment(int group, int slot)
  {
    synchronized (buffer)
    {
      // Packet: type, group, slot and local name; the receiver stores it in this sender's entry
      // through handleEntry.
      int offset = 0;
      buffer[offset++] = MSG_ENTRY;
      buffer[offset++] = (byte) group;
      buffer[offset++] = (byte) slot;
      offset = writeString(offset, buffer, Settings.getPlayerName());

      broadcast(buffer, offset);
    }
  }

  /**
   * Sends MSG_DRIVER_INPUT followed by a MSG_SET_SHARED payload with the driver input.
   */
  public static void sendDriverInput()
  {
    touchMaskLock(/* inGame =*/ true);

    synchronized (buffer)
    {
      // Builds [7, 6, input], the nested form that dispatch unpacks.
      int offset = 0;
      buffer[offset++] = MSG_DRIVER_INPUT;

      buffer[offset++] = MSG_SET_SHARED;
      buffer[offset++] = (byte) RaceScene.getDriverInput();

      broadcast(buffer, offset);
    }
  }

  public static void sendInvite(int count, String name)
  {
    synchronized (buffer)
    {
      // Packet: type, count byte and name; receivers confirm their join in handleInvite.
      int offset = 0;
      buffer[offset++] = MSG_CONFIRM_JOIN;
      buffer[offset++] = (byte) count;
      offset = writeString(offset, buffer, name);

      broadcast(buffer, offset);
    }
  }

  public static void sendEntries()
  {
    synchronized (buffer)
    {
      // Packet: type, entry count, grid byte, then every used entry. It is built once, and only
      // the grid byte at index 2 changes per channel. Example with 3 entries: channel 0 gets grid
      // 1 and channel 1 gets grid 2, their own entry indices.
      int offset = 0;
      buffer[offset++] = MSG_GAME_DATA;
      buffer[offset++] = (byte) numConnectedChannels;

      /* Placeholder for the grid. */
      offset++;

      for (int i = 0; i < numConnectedChannels; i++)
      {
        offset = getEntry(i).write(offset, buffer);
      }

      synchronized (channels)
      {
        for (int i = 0; i < channels.size(); i++)
        {
          /* Insert a unique grid number as everyone receives individual packets. */
          buffer[2] = (byte) (i + 1);

          channelAt(i).send(buffer, offset);
        }
      }
    }
  }

  public static void sendPendingFlags()
  {
    synchronized (buffer)
    {
      // The state is written once. Each channel whose pending bit is set has the bit cleared and
      // gets the state plus a flag bit for entry i + 1; channels without new input get nothing.
      // Each destination's flag bits overwrite the previous tail past offset.
      int offset = 0;

      buffer[offset++] = MSG_GAME_STATE;

      offset = RaceScene.writeState(offset, buffer);

      synchronized (channels)
      {
        for (int i = 0; i < channels.size(); i++)
        {
          synchronized (maskLock)
          {
            int destChannelId = entryAfter(i).channelId;

            // The bit test uses the channel id stored in entry i + 1, and the send looks that
            // channel up by the same id.
            int mask = (1 << destChannelId);
            if ((pendingMask & mask) != 0)
            {
              pendingMask &= ~mask;

              int end = RaceScene.writeFlagBit(i + 1, offset, buffer);

              findChannelById(destChannelId).send(buffer, end);
            }
          }
        }
      }
    }
  }

  public static void sendChannelName(int channelId, String name)
  {
    synchronized (buffer)
    {
      int offset = 0;
      buffer[offset++] = MSG_NAME_CHANGE;

      // A given channelId is sent unchanged. Otherwise a host sends 0 (its own entry) and a client
      // sends -1, which the host maps to that client's entry in handleName.
      buffer[offset++] = (byte) (channelId < 0 ? (hostMode ? PLAYER_HOST : -1) : channelId);

      offset = writeString(offset, buffer, name);

      broadcast(buffer, offset);
    }
  }

  public static void sendStart()
  {
    synchronized (buffer)
    {
      // START and STOP are one-byte packets.
      buffer[0] = MSG_GAME_START;
      broadcast(buffer, 1);
    }
  }

  public static void sendStop()
  {
    synchronized (buffer)
    {
      buffer[0] = MSG_GAME_STOP;
      broadcast(buffer, 1);
    }
  }
}
