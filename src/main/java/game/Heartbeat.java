package game;

/**
 * Singleton thread that dispatches a numbered event about once a second until running is cleared.
 */
public final class Heartbeat implements Runnable {
	private static Heartbeat thisClass;
	public volatile boolean running;
	public Thread thread;
	public Params statsBuffer;

	public int sequence;
	private Heartbeat() {
		running = true;
		statsBuffer = new Params();
		statsBuffer.type = 8192;

	}

	public static final Heartbeat getInstance() {
		if(thisClass != null) {
			return thisClass;
		}
		thisClass = new Heartbeat();
		return thisClass;
	}

	public final synchronized void start() {
		if(thread == null) {
			thread = new Thread(this);
		}
		running = true;
		if(!thread.isAlive()) {
			thread.start();
		}		
	}

	public final void run() {
		long beginTime;
		while(running) {
			beginTime = System.currentTimeMillis();
			this.statsBuffer.setParam("num", sequence + "");
			EventBus.dispatch(statsBuffer);
			sequence++;
			// The sequence wraps to 0 after 9999999.
			if(sequence > 9999999) {
				sequence = 0;
			}
			long wasteTime = System.currentTimeMillis() - beginTime;
			// Sleeps only for what remains of the one-second period, so slow dispatches are not
			// delayed further.
			if(1000 > wasteTime) {
				UiUtil.sleep(1000 - wasteTime);
			}
		}
		synchronized(this) {
			thread = null;
			// A start() made while this loop was leaving found this thread alive and started none.
			if(running) {
				start();
			}
		}
	}
}
