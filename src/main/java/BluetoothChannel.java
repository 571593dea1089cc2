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
private int expectedLength = 0;
private int receivedLength;
private int pendingLength = 0;
private int sentOffset;

public BluetoothChannel(int i1, L2CAPConnection l2capconnection)
{
    channel = l2capconnection;
    channelId = i1;
    receiveBuffer = new byte[256];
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
        byte abyte0[] = new byte[channel.getReceiveMTU()];
        do
        {
            int remaining;
            for(int read = channel.receive(abyte0); read > 0; read = remaining)
            {
                remaining = handleReceived(abyte0, read);
                System.arraycopy(abyte0, read - remaining, abyte0, 0, remaining);
            }

        } while(true);
    }
	catch(Exception exception)
	{
        new StringBuffer().append("doReceive() exception: ").append(exception).toString();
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
private int handleReceived(byte abyte0[], int read)
{
 
    int offset = 0;
    if(expectedLength == 0)
    {
        receivedLength = 0;
        // two-byte big-endian length header
        int high = abyte0[offset++] << 8;
        expectedLength = high | abyte0[offset++] & 0xff;
        read -= 2;
        if(this.expectedLength <= 0 || this.expectedLength > 256)
        {
            new StringBuffer().append("Dropped message, length: ").append(this.expectedLength).toString();
            this.expectedLength = 0;
            return 0;
        }
    }

    int k1 = Math.min(read, this.expectedLength - this.receivedLength);
    System.arraycopy(abyte0, offset, receiveBuffer, receivedLength, k1);
    receivedLength += k1;
    if(receivedLength >= expectedLength)
    {
        onMessage(channelId, receiveBuffer, expectedLength);
        this.expectedLength = 0;
        receivedLength = 0;
    }
    return read - k1;
}
/**
 * Send messages
 */
public final void runTransmitLoop()
{
    byte[] abyte0 = null;
    try
	{
        int i1 = channel.getTransmitMTU();
        synchronized(transmitBuffer)
        	{
	        while(this.running)
	        {
		        if(pendingLength > 0)
		        {
			        int j1 = Math.min(i1, pendingLength - sentOffset);
			        if(abyte0 == null || abyte0.length != j1)
			        {
			        	abyte0 = new byte[j1];
			        }
			        
			        System.arraycopy(transmitBuffer, sentOffset, abyte0, 0, j1);
			        channel.send(abyte0);
			        sentOffset += j1;
			        if(sentOffset >= pendingLength)
			        {
			        	pendingLength = 0;
			        }
		        }
		        
		        else
		        {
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

public abstract void onMessage(int i1, byte abyte0[], int j1);

public abstract void onError(int i1);

/**
 * Puts a message with its two-byte length header into the transmit buffer
 */
private void queueMessage(byte[] abyte0, int i1)
{
    // wait for the message before this one to leave: it was overwritten (GAME_DATA then START lost)
    while(pendingLength > 0 && running)
    {
        try { transmitBuffer.wait(); } catch(InterruptedException interruptedexception) { }
    }
    pendingLength = 2 + i1;
    sentOffset = 0;
    transmitBuffer[0] = (byte)(i1 >>> 8);
    transmitBuffer[1] = (byte)i1;
    System.arraycopy(abyte0, 0, transmitBuffer, 2, i1);
}
/**
 * Send message
 */
public final void send(byte[] abyte0, int i1)
{
    if(transmitBuffer == null || !running)
    {
        return;
    }

    synchronized(transmitBuffer)
    {
    
    	queueMessage(abyte0, i1);
        transmitBuffer.notifyAll();
    
	}
    
}
/**
 * Send message and wait until the transmit thread has sent it
 */
public final void sendAndWait(byte[] abyte0, int i1)
{
    if(transmitBuffer != null && running)
    {
    
    	synchronized(transmitBuffer)
	    {
                queueMessage(abyte0, i1);
                transmitBuffer.notifyAll();
                try
                {
                    transmitBuffer.wait();
                }
                catch(InterruptedException interruptedexception) { }
		}
    
    }
    
}
/**
 * Close connection
 */
public final synchronized void close2()
{
    if(open)
    {
        // let the last message leave first (STOP before the link ends), but not for long
        synchronized(transmitBuffer)
        {
            if(pendingLength > 0) try { transmitBuffer.wait(500); } catch(InterruptedException interruptedexception) { }
        }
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
    		 close2();
         }

    }).start();
}
}
