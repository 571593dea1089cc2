/*
 * Finds nearby devices through a general inquiry and keeps those whose major device class is 512.
 * It then searches each kept device in turn for a service with the given UUID, collecting
 * connection URLs that start with the given prefix. A worker thread started by
 * startDeviceDiscovery runs this as a state machine: 1 while the inquiry runs, 2 during per-device
 * service searches, 3 when every device is done, -1 after a cancel or failure, and 0 when idle.
 * The DiscoveryListener callbacks update state and the vectors, then notify the worker so it takes
 * the next step. onDiscoveryFinished receives the URL list unless the run ended in state -1.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public abstract class BluetoothDiscoverer
implements DiscoveryListener
{

	private String serviceUuid;
	private String serviceUrlPrefix;
	public DiscoveryAgent agent = null;
	public volatile int state;
	public Vector devices = new Vector();
	private int nextDeviceIndex;
	public Vector serviceUrls = new Vector();
	private Thread inquiryThread = null;
	private int searchId;
	public BluetoothDiscoverer self = this;
	public BluetoothDiscoverer(String uuid, String urlPrefix)
	{
		
		serviceUuid = uuid;
		serviceUrlPrefix = urlPrefix;
		state = 0;
	}

	public final synchronized void startDeviceDiscovery()
	{

		inquiryThread = new Thread()
		{
			public final void run()
			{
				try
				{
					devices.removeAllElements();
					serviceUrls.removeAllElements();
					// Inside the anonymous class, this is the worker Thread itself. The callbacks
					// and cancelDiscovery lock and notify that same object.
					synchronized (this)
					{
						agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
						agent.startInquiry(DiscoveryAgent.GIAC, self);
						state = 1;
						// Each wake-up moves the run forward one step. In state 1 the inquiry has
						// ended, so service discovery begins; in state 2 the last search has
						// ended, so the next device is searched. States 3 and -1 end the loop.
						while(state == 1 || state == 2) 
						{
							try
							{
								wait();
							}
							catch (InterruptedException _ex)
							{
							}
							if (state == 1)
							{
								startServiceDiscovery();
							}
							else if (state == 2)
							{
								searchNextDevice();
							}
						}
					}
					
				}
				catch (BluetoothStateException bluetoothstateexception)
				{
					new StringBuffer().append("BTDiscoverer.startDevicesDiscovery() exception: ").append(bluetoothstateexception).toString();
				}
		        
		        catch (Exception e)
		        {
		            new StringBuffer().append("Other exception: ").append(e).toString();
		        }
		        // A cancelled or failed run skips the callback. If startInquiry throws, state is
		        // still 0, so onDiscoveryFinished still receives the emptied list.
		        if (state != -1)
		        {
		            onDiscoveryFinished(serviceUrls);
		        }
		        state = 0;
			}
		};
		inquiryThread.start();
	}

	public final synchronized void cancelDiscovery()
	{
		
		if (state == 0)
		{
			return;
		}
		
		if (agent != null)
		{

			// The previous state decides what to stop: the inquiry in state 1, otherwise the
			// service search that is running, if it has an ID.
			int i = state;
			state = -1;
			
			if (i == 1)
			{
				agent.cancelInquiry(this);
			}
						else if (searchId >= 0)
						{
							agent.cancelServiceSearch(searchId);
						}
			
						// The worker wakes with state -1, which ends its loop without calling
						// onDiscoveryFinished.
						synchronized (inquiryThread)
						{
							inquiryThread.notifyAll();
						}
		
		}
	
		else
		{
			// Without an agent nothing was started, so the state simply returns to idle.
			state = 0;
		}
	
	}	
	 
	//Start Service
	
	 public final void startServiceDiscovery()
	 {
		// This runs on the worker thread once the inquiry ends. State 2 tells the loop that later
		// wake-ups come from service searches.
		state = 2;
		nextDeviceIndex = 0;
		serviceUrls.removeAllElements();
		searchNextDevice();
	  }
	
	 
	 public final void searchNextDevice()
	 {
		// -1 marks that no search is running, so cancelDiscovery will not cancel an ID that has
		// already finished.
		searchId = -1;
		
		if(nextDeviceIndex < devices.size())
		{
			RemoteDevice remotedevice = (RemoteDevice)devices.elementAt(nextDeviceIndex++);
			new StringBuffer().append("Start service discovery on: ").append(remotedevice.getBluetoothAddress()).toString();
			
			try
	        {
	            UUID auuid[] = {new UUID(serviceUuid, false)};
	            searchId = agent.searchServices(null, auuid, remotedevice, self);
	            new StringBuffer().append("Services discovery started, ID: ").append(searchId).toString();
	        }
			
	        catch(BluetoothStateException bluetoothstateexception)
			{
	            searchId = -1;
	            new StringBuffer().append("BTDiscoverer.startServicesDiscovery() exception: ").append(bluetoothstateexception).toString();
	            // A device whose search cannot start is skipped by moving straight on to the next
	            // one. When the list runs out, state 3 ends the worker loop.
	            searchNextDevice();
	        }
		
        }
	
        else
        {
	        state = 3;
        
	    }
        
    }
	 
	 /**
	  * Used when the stack returns no URL. The result is the prefix, the host's Bluetooth address,
	  * the channel number in hex, and fixed options; for example, a channel value of 31 is written
	  * as 1f.
	  */
	 private String buildUrl(ServiceRecord servicerecord)
	 {
	        String suffix = ";authenticate=false;encrypt=false;master=false";
	        // The 20 spare characters cover the 12-digit address, "://", ":" and a short hex
	        // channel number.
	        StringBuffer stringbuffer = new StringBuffer(serviceUrlPrefix.length() + 20 + suffix.length());
	        stringbuffer.append(serviceUrlPrefix);
	        stringbuffer.append("://");
	        stringbuffer.append(servicerecord.getHostDevice().getBluetoothAddress());
	        stringbuffer.append(":");
	        // protocol descriptor list: the second element of the first entry holds the channel
	        Enumeration protocols = (Enumeration)servicerecord.getAttributeValue(4).getValue();
	        Enumeration protocolEntry = (Enumeration)((DataElement)protocols.nextElement()).getValue();
	        protocolEntry.nextElement();
	        DataElement dataelement = (DataElement)protocolEntry.nextElement();
	        stringbuffer.append(Long.toString(dataelement.getLong(), 16));
	        stringbuffer.append(suffix);
	        return stringbuffer.toString();
	 }
	
 	
	public abstract void onDiscoveryFinished(Vector vector);

	    public void deviceDiscovered(RemoteDevice paramRemoteDevice, DeviceClass paramDeviceClass)
	    {
	    	new StringBuffer().append("Discovered device: ").append(paramRemoteDevice.getBluetoothAddress()).append(", device class: ").append(paramDeviceClass.getMajorDeviceClass()).toString();
	        // Only devices of major class 512 go on to the service search; all others are ignored.
	        if (paramDeviceClass.getMajorDeviceClass() == 512) {
	          this.devices.addElement(paramRemoteDevice);
	        }
	    }

	    public void inquiryCompleted(int paramInt)
	    {
	    	
	    	new StringBuffer().append("Inquiry completed, code: ").append(paramInt).append(" discovered devices: ").append(this.devices.size()).toString();
	        // Any result other than normal completion marks the run as failed and drops the found
	        // devices, so the woken worker exits without a callback.
	        if (paramInt != INQUIRY_COMPLETED)
	        {
	          this.state = -1;
	          this.devices.removeAllElements();
	        }
	        synchronized (this.inquiryThread)
	        {
	          this.inquiryThread.notifyAll();
	        }
	    }

	    public void servicesDiscovered(int paramInt, ServiceRecord[] paramArrayOfServiceRecord)
	    {
	    	
	        for (int i = 0; i < paramArrayOfServiceRecord.length; i++)
	        	
	        			{
	        				String str = paramArrayOfServiceRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	        				if (str == null) {
	        					str = buildUrl(paramArrayOfServiceRecord[i]);
	        				}
	        				// The MTU options are appended before the duplicate check, so the same
	        				// service reported twice still produces a single entry.
	        				str = new StringBuffer().append(str).append(";ReceiveMTU=256;TransmitMTU=256").toString();
	        				new StringBuffer().append("Discovered service URL: ").append(str).toString();
	        				if ((str.startsWith(this.serviceUrlPrefix)) && (this.serviceUrls.indexOf(str) < 0)) {
	        					this.serviceUrls.addElement(str);
	        				}
	        			}
	    
	    
	    }

	    public void serviceSearchCompleted(int paramInt1, int paramInt2)
	    {
	    	
	    	new StringBuffer().append("Services discovery completed, ID: ").append(paramInt1).append(", response code: ").append(paramInt2).toString();
	    	// A terminated search comes from cancelDiscovery. Any other code, including errors or
	    	// no records found, just wakes the worker to move on to the next device.
	    	if (paramInt2 == SERVICE_SEARCH_TERMINATED)
	    	
	        			{
	    	    			this.state = -1;
	    	    			this.devices.removeAllElements();
	    	    			this.serviceUrls.removeAllElements();
	        			}
	    	
	        			synchronized (this.inquiryThread)
	    	    		{
	        				this.inquiryThread.notifyAll();
	    	    		}
	        			
	    	 }

}
