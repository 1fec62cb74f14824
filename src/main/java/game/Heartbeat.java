/*
 * Runs one background thread, shared through getInstance, that about once a second sets the "num"
 * param of tickEvent to a counter and dispatches it on EventBus; the counter wraps from 9999999 to
 * 0. Clearing running ends the loop after its current tick, and start creates or restarts the
 * thread.
 */
package game;

public final class Heartbeat implements Runnable {
	private static Heartbeat instance;
	public volatile boolean running;
	public Thread thread;
	public Params tickEvent;

	public int sequence;
	private Heartbeat() {
		running = true;
		tickEvent = new Params();
		tickEvent.type = 8192;

	}

	public static final Heartbeat getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new Heartbeat();
		return instance;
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
			this.tickEvent.setParam("num", sequence + "");
			EventBus.dispatch(tickEvent);
			sequence++;
			if(sequence > 9999999) {
				sequence = 0;
			}
			long elapsed = System.currentTimeMillis() - beginTime;
			// Sleeps off the rest of the second, so a tick that takes 1000 ms or more is followed
			// at once by the next.
			if(1000 > elapsed) {
				UiUtil.sleep(1000 - elapsed);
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
