/*
 * Splits script text into tokens one at a time: nextToken returns a type code and leaves the
 * token's text, or an Integer for numbers, in tokenValue. The source must be given through the
 * constructor or setSource before scanning. current holds one character of lookahead between
 * calls, so a name followed directly by '(' or '[' can be typed as a call or index at scan time.
 * pushBack lets a parser give back one token, which the next nextToken returns again without
 * rescanning.
 */
package game;

public final class ScriptTokenizer {
	public final String toString() {
		return tokenValue + ":" + tokenType;
	}

	/**
	 * Returned by readChar and peekChar past the end; it cannot equal any char, which is never
	 * negative.
	 */
	private static int EOF = -1;

	public static final int TOKEN_NAME = 9000; // token val is a string
	public static final int TOKEN_NUMBER = 9100; // token val is a num
	public static final int TOKEN_STRING = 9500; // token val is a string

	public static final int TOKEN_IF = 9700;
	public static final int TOKEN_ENDIF = 9800;
	public static final int TOKEN_FUNC = 9900;
	public static final int TOKEN_ENDFUNC = 10000;

	public static final int TOKEN_CALL = 9600;
	public static final int TOKEN_INDEX = 9650;
	public static final int TOKEN_THEN = 9875;
	public static final int TOKEN_ELSE = 9850;
	public static final int TOKEN_ELSEIF = 9855;
	public static final int TOKEN_WHILE = 10100;
	public static final int TOKEN_ENDWHILE = 10200;
	public static final int TOKEN_INT = 10300;
	public static final int TOKEN_STRINGDEF = 10400;
	public static final int TOKEN_RETURN = 10450;
	public static final int TOKEN_EXIT = 10455;

	public static final int TOKEN_PLUS = 10500;
	public static final int TOKEN_MINUS = 10600;
	public static final int TOKEN_MULTIPLY = 10700;
	public static final int TOKEN_DIV = 10800;
	public static final int TOKEN_AND = 10900;
	public static final int TOKEN_OR = 11000;
	public static final int TOKEN_MOD = 10850;

	public static final int TOKEN_EQ = 11100; // ==
	public static final int TOKEN_NEQ = 11200; // !=
	public static final int TOKEN_GT = 11300; // >
	public static final int TOKEN_GTEQ = 11600; // >=
	public static final int TOKEN_LT = 11500; // <
	public static final int TOKEN_LTEQ = 11700; // <=
	public static final int TOKEN_ASSIGN = 11900; // =
	public static final int TOKEN_NOT = 11800; // !

	public int tokenType;
	public Object tokenValue;

	/**
	 * A name must start with a letter; the rest may add digits, '.' and '_', so "a.b_1" is one
	 * name but "_a" does not begin one.
	 */
	private static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static String IDENTIFIER_CHARS = LETTERS + "1234567890._";
	/**
	 * Just one level of pushback: a second pushBack before nextToken still repeats only the last
	 * token, and tokenValue is left as it was.
	 */
	private boolean pushedBack;
	private char[] source;
	/**
	 * Holds the text of the string, name or number being scanned; setSource grows it to the source
	 * length.
	 */
	private char[] buffer = new char[1024];

	/**
	 * The character just after the last token; 0 means none has been read yet, so scanToken
	 * fetches the first one lazily.
	 */
	private int current = 0;
	private int position = 0;

	public ScriptTokenizer(String string) {
		setSource(string);
	}

	public ScriptTokenizer() {
	}

	public final void setSource(String string) {
		source = string.toCharArray();
		// No token is longer than its source.
		if (source.length > buffer.length) {
			buffer = new char[source.length];
		}
		position = 0;
		current = 0;

	}

	private final int readChar() {
		if (position < source.length) {
			return source[position++];
		}

		return EOF;
	}

	/**
	 * Since position already points past current, peekChar(1) is the character after current: for
	 * "<=" with current '<', position is 1 and peekChar(1) gives '='.
	 */
	private final int peekChar(int ahead) {
		if (position + ahead - 1 >= source.length) {
			return EOF;
		}

		return source[position + ahead - 1];
	}

	public final int nextToken() {
		if (!pushedBack) {
			return scanToken();
		}
		pushedBack = false;
		return tokenType;
	}

	public final void pushBack() {
		pushedBack = true;
	}

	private final int scanToken() {
		int ln = 0;
		if (current == 0) {
			current = readChar();
		}
		tokenValue = null;
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			current = readChar();
		}
		if (current == EOF) {
			// Once at the end, readChar keeps returning EOF, so every later call returns TOKEN_EOL
			// again.
			tokenType = TOKEN_EOL;
		}
		else if (current == '#') {
			while (current != EOF && current != '\n') {
				current = readChar();
			}
			// A comment runs to the end of its line; the rescan gives the token after it.
			scanToken();
		}
		else if (current == '"') {
			current = readChar();
			while (current != EOF && current != '"') {
				// An escape not listed below adds nothing at first; the following readChar then
				// makes the escaped character current, so "\q" yields "q".
				if (current == '\\') {
					// escape sequence
					switch (peekChar(1)) {
						case '"':
							buffer[ln++] = '"';
							readChar();
							break;
						case 't':
							buffer[ln++] = '\t';
							readChar();
							break;
						case 'n':
							buffer[ln++] = '\n';
							readChar();
							break;
						case 'r':
							buffer[ln++] = '\r';
							readChar();
							break;
						case '\\':
							buffer[ln++] = '\\';
							readChar();
							break;
					}

				}
				else {
					buffer[ln++] = (char) current;
				}
				current = readChar();
			}
			// An unterminated string ends at EOF and still yields a TOKEN_STRING.
			tokenValue = new String(buffer, 0, ln);

			// Steps past the closing quote so the next scan starts after it.
			current = readChar();
			tokenType = TOKEN_STRING;
		}
		else if (LETTERS.indexOf(current) >= 0) {
			while (IDENTIFIER_CHARS.indexOf(current) >= 0) {
				buffer[ln++] = (char) current;
				current = readChar();
			}
			tokenValue = new String(buffer, 0, ln);
			if (tokenValue.equals("if")) {
				tokenType = TOKEN_IF;
			}
			else if (tokenValue.equals("then")) {
				tokenType = TOKEN_THEN;
			}
			else if (tokenValue.equals("endif")) {
				tokenType = TOKEN_ENDIF;
			}
			else if (tokenValue.equals("else")) {
				tokenType = TOKEN_ELSE;
			}
			else if (tokenValue.equals("elseif")) {
				tokenType = TOKEN_ELSEIF;
			}
			else if (tokenValue.equals("while")) {
				tokenType = TOKEN_WHILE;
			}
			else if (tokenValue.equals("endwhile")) {
				tokenType = TOKEN_ENDWHILE;
			}
			else if (tokenValue.equals("func")) {
				tokenType = TOKEN_FUNC;
			}
			else if (tokenValue.equals("endfunc")) {
				tokenType = TOKEN_ENDFUNC;
			}
			else if (tokenValue.equals("return")) {
				tokenType = TOKEN_RETURN;
			}
			else if (tokenValue.equals("exit")) {
				tokenType = TOKEN_EXIT;
			}
			else if (tokenValue.equals("int")) {
				tokenType = TOKEN_INT;
			}
			else if (tokenValue.equals("string")) {
				tokenType = TOKEN_STRINGDEF;
			}
			else if (current == '(') {
				tokenType = TOKEN_CALL;
			}
			else if (current == '[') {
				tokenType = TOKEN_INDEX;
			}
			else {
				tokenType = TOKEN_NAME;
			}
		}
		else if (current >= '0' && current <= '9') {
			// Only unsigned decimal digits form a number, and '-' is its own token; a digit run
			// too large for an int, such as "3000000000", makes Integer.parseInt throw
			// NumberFormatException.
			while (current >= '0' && current <= '9') {
				buffer[ln++] = (char) current;
				current = readChar();
			}
			String digits = new String(buffer, 0, ln);
			tokenType = TOKEN_NUMBER;
			tokenValue = new Integer(Integer.parseInt(digits));
		}
		else {
			if (current == '+') {
				tokenType = TOKEN_PLUS;
			}
			else if (current == '-') {
				tokenType = TOKEN_MINUS;
			}
			else if (current == '*') {
				tokenType = TOKEN_MULTIPLY;
			}
			else if (current == '/') {
				tokenType = TOKEN_DIV;
			}
			else if (current == '%') {
				tokenType = TOKEN_MOD;
			}

			else if (current == '>') {
				// For a two-character operator the second character is consumed here and the
				// shared readChar below moves past it: for ">=" the '=' is read here and current
				// becomes whatever follows.
				if (peekChar(1) == '=') {
					readChar();
					tokenType = TOKEN_GTEQ;
				}
				else {
					tokenType = TOKEN_GT;
				}
			}
			else if (current == '<') {
				if (peekChar(1) == '=') {
					readChar();
					tokenType = TOKEN_LTEQ;
				}
				else {
					tokenType = TOKEN_LT;
				}
			}
			else if (current == '=') {
				if (peekChar(1) == '=') {
					readChar();
					tokenType = TOKEN_EQ;
				}
				else {
					tokenType = TOKEN_ASSIGN;
				}
			}
			else if (current == '!') {
				if (peekChar(1) == '=') {
					readChar();
					tokenType = TOKEN_NEQ;
				}
				else {
					tokenType = TOKEN_NOT;
				}
			}
			else if (current == '|' && peekChar(1) == '|') {
				readChar();
				tokenType = TOKEN_OR;
			}
			else if (current == '&' && peekChar(1) == '&') {
				readChar();
				tokenType = TOKEN_AND;
			}
			else {
				// Any other character, such as '(', becomes its own type, here 40.
				tokenType = current;
			}
			current = readChar();
		}
		return tokenType;
	}
	// other single characters are returned as their own code
	public static final int TOKEN_EOL = 9300;
}
