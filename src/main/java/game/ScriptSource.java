package game;

import java.util.Vector;

/**
 * The lines of a script's text, one statement a line, read by ScriptEngine by line number.
 */
public final class ScriptSource {
	private Vector lines = new Vector();

	public final void setText(String text) {
		lines.removeAllElements();
		int start = 0;
		int end;
		// Splits on '\n' only: "a\nb\n" gives three lines, the last one empty. A '\r' stays at the
		// line end.
		while ((end = text.indexOf('\n', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		lines.addElement(text.substring(start));
	}

	public final void addLine(String line) {
		lines.addElement(line);
	}

	public final String getLine(int index) {
		return (String) lines.elementAt(index);
	}

	// The number of lines.
	public final int length() {
		return lines.size();
	}
}
