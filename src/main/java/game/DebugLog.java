package game;

/**
 * The one diagnostic logger: DebugLog.log and the old Debug.log name both land here.
 */
public final class DebugLog {

	public static final void log(String msg) {
		System.out.println(msg);
	}
}
