/*
 * Carries length-prefixed messages over an L2CAP connection. Each message gets a two-byte
 * big-endian length header. One thread reads and reassembles incoming messages, and a second
 * thread sends the single queued outgoing message in chunks no larger than the transmit MTU. Both
 * threads start in the constructor and report back through the subclass's onMessage and onError.
 * The transmitBuffer array is the monitor that senders, the transmit thread and close all share. A
 * sender fills it only after the previous frame has fully gone out, and wait/notifyAll on it pass
 * control back and forth.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public abstract class BluetoothChannel
{

    public final L2CAPConnection channel;
    public final int channelId;
    private boolean open = true;
public final Thread receiveThread;
public final Thread transmitThread;
public volatile boolean running = true;
public byte[] receiveBuffer;
public byte[] transmitBuffer;
/**
 * expectedLength of 0 means no message is in progress; receivedLength counts payload bytes of the
 * current one.
 */
private int expectedLength = 0;
private int receivedLength;
/**
 * pendingLength is the whole frame size including the header, or 0 when nothing is queued;
 * sentOffset is how much of that frame has been sent.
 */
private int pendingLength = 0;
private int sentOffset;

public BluetoothChannel(int channelId, L2CAPConnection connection)
{
    channel = connection;
    this.channelId = channelId;
    receiveBuffer = new byte[256];
    // The two extra bytes hold the length header in front of a payload of up to 256 bytes, the
    // largest size handleReceived accepts.
    transmitBuffer = new byte[256 + 2];
    receiveThread = new Thread()
    {

        public final void run()
        {
            runReceiveLoop();
        }

	}
;
	receiveThread.start();
	transmitThread = new Thread()
    {

        public final void run()
        {
            runTransmitLoop();
        }
    }
;
	transmitThread.start();

}

/**
 * Receive messages
 */
public final void runReceiveLoop()
{
    try
	{
        byte data[] = new byte[channel.getReceiveMTU()];
        do
        {
            int remaining;
            // handleReceived may leave bytes that belong to the next message. They are moved to
            // the front of data and fed in again until none remain. For example, a 10-byte read
            // holding a 4-byte message consumes 6 bytes, and the last 4 are processed again.
            for(int read = channel.receive(data); read > 0; read = remaining)
            {
                remaining = handleReceived(data, read);
                System.arraycopy(data, read - remaining, data, 0, remaining);
            }

        } while(true);
    }
	catch(Exception exception)
	{
        new StringBuffer().append("doReceive() exception: ").append(exception).toString();
        // close clears running before it closes the link, so the exception that ends receive on a
        // deliberate close is not reported as an error.
        if(running)
        {
            onError(channelId);
        }
    }
 
}
/**
 * Consumes received bytes into the current message
 * @return number of bytes left unprocessed
 */
private int handleReceived(byte data[], int read)
{
 
    int offset = 0;
    // With no message in progress, the first two bytes are a new header, high byte first.
    if(expectedLength == 0)
    {
        receivedLength = 0;
        // two-byte big-endian length header
        int high = data[offset++] << 8;
        expectedLength = high | data[offset++] & 0xff;
        read -= 2;
        // A length outside 1..256 cannot fit receiveBuffer. Returning 0 throws away the rest of
        // this read.
        if(this.expectedLength <= 0 || this.expectedLength > 256)
        {
            new StringBuffer().append("Dropped message, length: ").append(this.expectedLength).toString();
            this.expectedLength = 0;
            return 0;
        }
    }

    // Copying stops at the end of the current message. For example, expecting 100 with 40 already
    // held and 80 bytes available copies 60 and returns 20 for the next header.
    int count = Math.min(read, this.expectedLength - this.receivedLength);
    System.arraycopy(data, offset, receiveBuffer, receivedLength, count);
    receivedLength += count;
    if(receivedLength >= expectedLength)
    {
        onMessage(channelId, receiveBuffer, expectedLength);
        this.expectedLength = 0;
        receivedLength = 0;
    }
    return read - count;
}
/**
 * Send messages
 */
public final void runTransmitLoop()
{
    byte[] chunk = null;
    try
	{
        int mtu = channel.getTransmitMTU();
        synchronized(transmitBuffer)
        	{
	        // The monitor is held for the whole loop and released only inside wait, so senders can
	        // queue a frame only while this thread is idle.
	        while(this.running)
	        {
		        if(pendingLength > 0)
		        {
			        // Each pass sends at most one MTU, so a 300-byte frame with an MTU of 256 goes
			        // out as 256 bytes and then 44.
			        int chunkLength = Math.min(mtu, pendingLength - sentOffset);
			        if(chunk == null || chunk.length != chunkLength)
			        {
			        	chunk = new byte[chunkLength];
			        }
			        
			        System.arraycopy(transmitBuffer, sentOffset, chunk, 0, chunkLength);
			        channel.send(chunk);
			        sentOffset += chunkLength;
			        if(sentOffset >= pendingLength)
			        {
			        	pendingLength = 0;
			        }
		        }
		        
		        else
		        {
			        // With nothing pending, this wakes senders blocked in queueMessage or
			        // sendAndWait, then sleeps until a new frame arrives or close wakes it.
			        transmitBuffer.notifyAll();
				    try
				    {
				    	transmitBuffer.wait();
				    }
				    
					catch(InterruptedException interruptedexception)
					{
				    }
			    
		        }
	        
	        }
	    
		}
    
	}
    
	catch(Exception exception)
    {
        new StringBuffer().append("doTransmit() exception: ").append(exception).toString();
        if(running)
        	{
        	onError(channelId);
        	}
    }

}

public abstract void onMessage(int channelId, byte data[], int length);

public abstract void onError(int channelId);

/**
 * Puts a message with its two-byte length header into the transmit buffer
 */
private void queueMessage(byte[] data, int length)
{
    // wait for the message before this one to leave: it was overwritten (GAME_DATA then START lost)
    while(pendingLength > 0 && running)
    {
        try { transmitBuffer.wait(); } catch(InterruptedException interruptedexception) { }
    }
    // The caller must hold the transmitBuffer monitor for the wait above and these writes. The
    // header is written high byte first to match handleReceived.
    pendingLength = 2 + length;
    sentOffset = 0;
    transmitBuffer[0] = (byte)(length >>> 8);
    transmitBuffer[1] = (byte)length;
    System.arraycopy(data, 0, transmitBuffer, 2, length);
}
/**
 * Send message
 */
public final void send(byte[] data, int length)
{
    if(transmitBuffer == null || !running)
    {
        return;
    }

    synchronized(transmitBuffer)
    {
    
    	queueMessage(data, length);
        transmitBuffer.notifyAll();
    
	}
    
}
/**
 * Send message and wait until the transmit thread has sent it
 */
public final void sendAndWait(byte[] data, int length)
{
    if(transmitBuffer != null && running)
    {
    
    	synchronized(transmitBuffer)
	    {
                queueMessage(data, length);
                transmitBuffer.notifyAll();
                try
                {
                    // This returns after the next notifyAll. The transmit thread issues it once it
                    // finds nothing pending, meaning the frame has been fully sent, or close
                    // issues it.
                    transmitBuffer.wait();
                }
                catch(InterruptedException interruptedexception) { }
		}
    
    }
    
}
/**
 * Close connection
 */
public final synchronized void close()
{
    // open stops a second close from repeating the shutdown. Because the method is synchronized,
    // closeAsync and direct calls cannot overlap.
    if(open)
    {
        // let the last message leave first (STOP before the link ends), but not for long
        synchronized(transmitBuffer)
        {
            if(pendingLength > 0) try { transmitBuffer.wait(500); } catch(InterruptedException interruptedexception) { }
        }
        // Clearing running first makes both loops treat the coming exception or wake-up as a
        // shutdown rather than an error.
        running = false;
        try
        {
            channel.close();
        }
    	catch(IOException ioexception) { }
        try
        {
            receiveThread.join();
        }
        catch(InterruptedException interruptedexception) { }
        receiveBuffer = null;
        // The transmit thread may be asleep in wait, so it is woken here to see running as false
        // and leave its loop before the join.
        synchronized(transmitBuffer)
        {
            transmitBuffer.notifyAll();
        }
        try
        {
            transmitThread.join();
        }
        catch(InterruptedException interruptedexception1) { }
        transmitBuffer = null;
        open = false;
    }
    return;
}
/**
 * Close async
 */
public final void closeAsync()
{
    (new Thread() {

    	 public final void run()
         {
    		 close();
         }

    }).start();
}
}
