package libs.audio;

import java.util.Vector;

import libs.framework.DataReader;

/**
 * Plays a queue of WAV files.  A wrapper for WavPlayers.
 */
public final class PlaybackQueue implements Runnable {

	/**
	 * Lists are touched by callers and by the dispatch thread; only requests is guarded by a lock.
	 */
	Vector<WavPlayer> players = new Vector<WavPlayer>();
	Vector<PlaybackRequest> requests = new Vector<PlaybackRequest>();

	volatile boolean released = false;
	
	/**
	 * Initialise a dispatch thread to process playback requests.
	 */
	public PlaybackQueue() {
		// The thread keeps running until release(true).
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Adds a player.
	 * @param channelID The client-defined channel id. 
	 * @param source The WAV to play .
	 */
	public final void addPlayer(int channelID, DataReader source) {
		try {		 	
			WavPlayer p = new WavPlayer(channelID, source);
			// Players whose header failed or had no data are dropped without notice.
			if (p.hasData()) {
				players.add(p);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Stop current actions, and enqueue a request to play.
	 * Returns true if the channelID matches a known channel.
	 * @param channelID the channel
	 */
	public final boolean queuePlay(int channelID, int ownerId) {
		// Flags the current sound to stop; the dispatch thread reaches this request only after
		// that play() returns.
		stopActive();
		for (WavPlayer w : players) {
			if (w.channelId == channelID) {
				synchronized(requests) {
					requests.addElement(new PlaybackRequest(channelID, ownerId, false));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stop current actions, and enqueue a request to play repeatedly.
	 * Returns true if this channelID matches a known channel.
	 */
	public final boolean queueLoop(int channelID, int ownerId) {
		stopActive();
		for (WavPlayer w : players) {
			if (w.channelId == channelID) {
				synchronized(requests) {
					// repeat set to true makes run() use playRepeatedly, which loops until a stop
					// is requested.
					requests.addElement(new PlaybackRequest(channelID, ownerId, true));
				}
				return true;
			}
		}
		return false;		
	}
	
	public final void stopByOwner(int ownerId) {
		for (WavPlayer w : players) {
			// ownerId holds the number the playing sound was queued with (callers pass the unit
			// that made it). An ownerId of 0 matches every player.
			if ((ownerId != 0 && ownerId == w.ownerId) || ownerId == 0) {
				w.stopRequested = true;
			}
		}
	}
	
	/**
	 * Stops any sound currently playing.
	 */
	public final void stopActive() {
		for (WavPlayer w : players) {
			if (w.playing) {
				w.stopRequested = true;
			}
		}
	}
	
	/**
	 * Stops any playing audio, and invalidates the queue
	 */
	public final void release(boolean permanent) {
		for (WavPlayer w : players) {
			w.stop();
		}
		// release(false) empties the players but keeps the dispatch thread. release(true) also
		// ends it after its current request.
		players.removeAllElements();
		if (permanent) {
			released = true;
		}
	}
	
	/**
	 * Runs playback requests.
	 */
	public final void run () {
		
		while (!released) {
			
			try {

				// The size is checked outside the lock. Only this thread removes requests, so the
				// queue cannot become empty before firstElement.
				if (requests.size() > 0) {

					PlaybackRequest request = null; 

					synchronized(requests) {
						request = requests.firstElement();
						requests.removeElementAt(0);
					}

					if (request != null) {
						for (WavPlayer w : players) {
							if (w.channelId == request.channelId) {
								
								// Requests are served one at a time, since play() blocks this
								// thread until the sound ends or is stopped.
								if (request.repeat)
									w.playRepeatedly(request.ownerId);
								else
									w.play(request.ownerId);
								break;
							}
						}
					}
				} else {
					try {
						// Polls every 50 ms while the queue is empty.
						Thread.sleep(50);
					} catch (Throwable t) {
					}
					continue;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}		
	}
	
	final class PlaybackRequest {
		
		public int channelId, ownerId;
		public boolean repeat;
		
		public PlaybackRequest(int channelId, int ownerId, boolean repeat) {
			this.channelId = channelId;
			this.ownerId = ownerId;
			this.repeat = repeat;
		}
	}
}
