import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    
	/** Whether the playback thread should leave its loop */
	private boolean stopRequested = false;
	/** Current playing Player instance */
	private Player current = null;
	/** Next pending Player instance */
	private Player pending = null;
	/** Synchronization lock */
	private Object lock = new Object();
	/** Whether a prefetched Player is deallocated after stopping */
	public boolean singleJob = false;
	
	/**
     * Constructor: starts audio playback thread.
     * @param player Player instance
     */
	public SoundPlayer(Player player) {
		//Initialize pending Player
		pending = player;
		//Start playback thread
		try {
			(new Thread(this)).start();
		}
		catch (Exception exception) {}
	}
	
	/**
     * Hands a new Player instance to the playback thread and wakes it.
     * @param player Player instance
     */
	public final void offer(Player player) {
		// run holds lock except while waiting, so this only enters while the thread waits or
		// before it starts. Either way the pending Player is picked up.
		synchronized (lock) {
			pending = player;
			lock.notify();
		}
	}
	
	/**
     * Releases current Player resource: stops playback, waits briefly.
     */
	public final synchronized void releasePlayer() {
		//If playing, stop current Player
		if (isPlaying()) {
			try {
				current.stop();
			}
			catch (Exception exception) {}
		}
		//Deallocate a prefetched Player when requested
		if (current != null && singleJob && current.getState() == Player.PREFETCHED) {
			current.deallocate();
		}
		//Brief wait for cleanup
		try {
			// Called from run while lock is held, so offer stays blocked during these 50 ms.
			wait(50L);
		}
		catch (Exception exception) {}
	}
	
	/**
     * Sets break flag, wakes playback thread to exit loop.
     */
	public final void shutdown() {
		stopRequested = true;
		offer(null);
	}
	
	/**
     * Checks if currently playing.
     * @return true=playing, false=not playing
     */
	public final boolean isPlaying() {
		boolean flag = false;
		if (current != null) {
			if (current.getState() == Player.STARTED) {
				flag = true;
			}
			else {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
     * Playback thread entry: loops checks for pending Player.
     */
	public final void run() {
		synchronized (lock) {
			while(!stopRequested) {
				//If new Player, release then start playback
				if(pending!=null) {
					//If not playing or different Player, release
					if(!isPlaying()||pending!=current) {
						releasePlayer();
						current = pending;
						try {
							current.start();
						}
						catch (Exception _ex) {
							// A Player that fails to start is released at once but stays as
							// current.
							releasePlayer();
						}
					}
					//Clear pending
					pending = null;
				}
				//Wait for new Player
				try {
					// Releases lock until offer or shutdown notifies.
					lock.wait();
				}
				catch (InterruptedException _ex) {}
			}
		}
		//Release resources
		releasePlayer();
		current = null;
		pending = null;
	}
	
}
