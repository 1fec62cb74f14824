package game;

/**
 * The one diagnostic logger: messages go to standard output.
 */
public final class DebugLog {

	public static final void log(String msg) {
		// Every call prints; there is no level or switch to silence it.
		System.out.println(msg);
	}
}
