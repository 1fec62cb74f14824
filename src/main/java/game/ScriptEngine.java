/*
 * Interprets a line-based script by building a new tokenizer for each line it visits and
 * dispatching on the line's first token in runLine. runRange drives execution; runLine returns the
 * next line to run, so blocks jump past their bodies. Functions are registered only when the
 * top-level run passes their func line; invoke then runs their body with its own locals. It saves
 * and restores the tokenizer, token and line so a call made mid-expression resumes where it left
 * off. Expressions are parsed by precedence over LEVELS, with unary at the bottom. return and exit
 * unwind by throwing ReturnException.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the script language that ScriptTokenizer lexes, one statement a line: func/endfunc, int and
 * string variables, if/elseif/else/endif, while/endwhile, return, exit and expressions. Calls of
 * names the script does not define, and variables it does not declare, go to the host's externals.
 */
public final class ScriptEngine {
	/** Thrown by return and exit; the value is left in returnValue. */
	public static final class ReturnException extends Exception {
	}

	/**
	 * ZERO is also the type marker and default value of an int variable, and comparisons and logic
	 * yield ONE or ZERO.
	 */
	private static final Integer ZERO = new Integer(0);
	private static final Integer ONE = new Integer(1);

	// Binary operators by precedence, lowest first.
	private static final int[][] LEVELS = {
			{ ScriptTokenizer.TOKEN_OR },
			{ ScriptTokenizer.TOKEN_AND },
			{ ScriptTokenizer.TOKEN_EQ, ScriptTokenizer.TOKEN_NEQ, ScriptTokenizer.TOKEN_GT,
					ScriptTokenizer.TOKEN_GTEQ, ScriptTokenizer.TOKEN_LT, ScriptTokenizer.TOKEN_LTEQ },
			{ ScriptTokenizer.TOKEN_PLUS, ScriptTokenizer.TOKEN_MINUS },
			{ ScriptTokenizer.TOKEN_MULTIPLY, ScriptTokenizer.TOKEN_DIV, ScriptTokenizer.TOKEN_MOD } };

	/**
	 * Must be set before running, since start reads every line from it.
	 */
	public ScriptSource source;
	public Object returnValue;

	private ScriptRunner host;
	// Function name -> {line of func, line of endfunc}, filled when the top-level code runs.
	private Hashtable functions = new Hashtable();
	private Hashtable globals = new Hashtable();
	// The running function's parameters and variables; null at the top level.
	private Hashtable locals;
	/**
	 * Marks the pending ReturnException as coming from exit, so invoke passes it on instead of
	 * taking it as the function's return.
	 */
	private boolean exiting;
	private ScriptTokenizer tok;
	private int token;
	/**
	 * Index of the line being read, counted from 0.
	 */
	private int line;

	public ScriptEngine(ScriptRunner host) {
		this.host = host;
	}

	/**
	 * source and returnValue are kept; the top-level code must run again before call can find any
	 * function.
	 */
	public final void reset() {
		functions.clear();
		globals.clear();
		locals = null;
		exiting = false;
	}

	/** Runs the lines first to last (inclusive). */
	public final Object runRange(int first, int last) throws GameException, ReturnException {
		int i = first;
		while (i <= last) {
			i = runLine(i, last);
		}
		return null;
	}

	public final Object call(String name, Vector args) throws GameException {
		try {
			return invoke(name, args);
		} catch (ReturnException e) {
			// Only an exit gets this far.
			exiting = false;
			return returnValue;
		}
	}

	private Object invoke(String name, Vector args) throws GameException, ReturnException {
		int[] range = (int[]) functions.get(name);
		if (range == null) {
			throw new GameException("Function not found: " + name);
		}
		// A call is reached from unary in the middle of an expression, so the caller's tokenizer,
		// already past the closing parenthesis, must survive the body's lines.
		Hashtable savedLocals = locals;
		ScriptTokenizer savedTok = tok;
		int savedToken = token;
		int savedLine = line;
		try {
			Hashtable vars = new Hashtable();
			// func, name, "(", then the parameters: [int|string] name, ...
			start(range[0]);
			next();
			next();
			next();
			for (int n = 0; token != ')'; n++) {
				// A parameter without int or string is an int: in "func f(string s, n)" s defaults
				// to "" and n to 0.
				Object type = token == ScriptTokenizer.TOKEN_STRINGDEF ? "" : ZERO;
				if (token == ScriptTokenizer.TOKEN_INT || token == ScriptTokenizer.TOKEN_STRINGDEF) {
					next();
				}
				if (token != ScriptTokenizer.TOKEN_NAME) {
					throw error("Parameter expected");
				}
				// Missing arguments take the type's default, extra ones are ignored, and an int
				// parameter given "12" gets 12.
				vars.put(tok.tokenValue, convert(args != null && n < args.size() ? args.elementAt(n) : null, type));
				if (next() == ',') {
					next();
				}
			}
			locals = vars;
			// The body excludes the func and endfunc lines; falling off its end yields null.
			runRange(range[0] + 1, range[1] - 1);
			return null;
		} catch (ReturnException e) {
			if (exiting) {
				throw e;
			}
			return returnValue;
		} finally {
			locals = savedLocals;
			tok = savedTok;
			token = savedToken;
			line = savedLine;
		}
	}

	// Runs the statement on line i and returns the line to run next.
	private int runLine(int i, int last) throws GameException, ReturnException {
		switch (start(i)) {
		case ScriptTokenizer.TOKEN_EOL:
			return i + 1;
		case ScriptTokenizer.TOKEN_FUNC: {
			// A call that runs before this line is reached finds no entry here and goes to the
			// host instead.
			int end = find(i, last, ScriptTokenizer.TOKEN_ENDFUNC);
			// find moved the tokenizer to other lines, so the func line is read again and the name
			// taken after the keyword.
			start(i);
			next();
			functions.put(tok.tokenValue, new int[] { i, end });
			return end + 1;
		}
		case ScriptTokenizer.TOKEN_INT:
		case ScriptTokenizer.TOKEN_STRINGDEF: {
			// "int a = 2, b" stores a as 2 and b as 0; inside a function they are locals, and
			// declaring a name again overwrites it.
			Object type = token == ScriptTokenizer.TOKEN_INT ? ZERO : "";
			do {
				if (next() != ScriptTokenizer.TOKEN_NAME) {
					throw error("Variable name expected");
				}
				Object name = tok.tokenValue;
				Object value = type;
				if (next() == ScriptTokenizer.TOKEN_ASSIGN) {
					next();
					value = convert(expression(), type);
				}
				(locals != null ? locals : globals).put(name, value);
			} while (token == ',');
			break;
		}
		case ScriptTokenizer.TOKEN_NAME: {
			String name = (String) tok.tokenValue;
			if (next() != ScriptTokenizer.TOKEN_ASSIGN) {
				throw error("= expected");
			}
			next();
			assign(name, expression());
			break;
		}
		case ScriptTokenizer.TOKEN_CALL:
			expression();
			break;
		case ScriptTokenizer.TOKEN_IF: {
			// The chain is walked branch by branch: find stops at the next elseif, else or endif
			// at the same depth, and start re-reads that line because the branch just run moved
			// the tokenizer. Once a branch has run, later elseif conditions are not evaluated.
			// Example with x = 2: the if fails, the elseif x == 2 runs, and the else is skipped.
			boolean cond = test();
			boolean done = false;
			int at = i;
			while (true) {
				int next = find(at, last, ScriptTokenizer.TOKEN_ENDIF);
				if (cond) {
					runRange(at + 1, next - 1);
					done = true;
				}
				if (start(next) == ScriptTokenizer.TOKEN_ENDIF) {
					return next + 1;
				}
				at = next;
				cond = !done && (token == ScriptTokenizer.TOKEN_ELSE || test());
			}
		}
		case ScriptTokenizer.TOKEN_WHILE: {
			int end = find(i, last, ScriptTokenizer.TOKEN_ENDWHILE);
			// The while line is tokenized again before each test, since the body's lines replaced
			// the tokenizer.
			for (start(i); test(); start(i)) {
				runRange(i + 1, end - 1);
			}
			return end + 1;
		}
		case ScriptTokenizer.TOKEN_RETURN:
		case ScriptTokenizer.TOKEN_EXIT: {
			boolean exit = token == ScriptTokenizer.TOKEN_EXIT;
			// The value is optional, and end rejects anything after it.
			Object value = next() == ScriptTokenizer.TOKEN_EOL ? null : expression();
			end();
			returnValue = value;
			exiting = exit;
			throw new ReturnException();
		}
		default:
			throw error("Unexpected " + tok);
		}
		end();
		return i + 1;
	}

	// The line that closes the block opened on line from (for an if, also its elseif or else).
	private int find(int from, int last, int closer) throws GameException {
		int depth = 0;
		for (int i = from + 1; i <= last; i++) {
			// Nested if, while and func openers raise the depth and their closers lower it, so an
			// inner else or endif never matches an outer block.
			int t = start(i);
			if (depth == 0 && (t == closer || closer == ScriptTokenizer.TOKEN_ENDIF
					&& (t == ScriptTokenizer.TOKEN_ELSE || t == ScriptTokenizer.TOKEN_ELSEIF))) {
				return i;
			}
			if (t == ScriptTokenizer.TOKEN_IF || t == ScriptTokenizer.TOKEN_WHILE || t == ScriptTokenizer.TOKEN_FUNC) {
				depth++;
			} else if (t == ScriptTokenizer.TOKEN_ENDIF || t == ScriptTokenizer.TOKEN_ENDWHILE
					|| t == ScriptTokenizer.TOKEN_ENDFUNC) {
				depth--;
			}
		}
		// The error then names the line that opened the block.
		line = from;
		throw error("End of block missing");
	}

	// The condition after if, elseif or while (then is optional).
	private boolean test() throws GameException, ReturnException {
		next();
		Object value = expression();
		if (token == ScriptTokenizer.TOKEN_THEN) {
			next();
		}
		end();
		return truth(value);
	}

	private Object expression() throws GameException, ReturnException {
		return binary(0);
	}

	/**
	 * Each level is left-associative: 8 - 3 - 2 gives 3, and 1 + 2 * 3 gives 7 because level 3
	 * reads 2 * 3 whole at level 4.
	 */
	private Object binary(int level) throws GameException, ReturnException {
		if (level == LEVELS.length) {
			return unary();
		}
		Object left = binary(level + 1);
		int op;
		while ((op = operatorAt(level)) != 0) {
			next();
			left = apply(op, left, binary(level + 1));
		}
		return left;
	}

	// The current token if it is an operator of this level, else 0.
	private int operatorAt(int level) {
		for (int k = 0; k < LEVELS[level].length; k++) {
			if (token == LEVELS[level][k]) {
				return token;
			}
		}
		return 0;
	}

	private Object unary() throws GameException, ReturnException {
		if (token == ScriptTokenizer.TOKEN_NOT) {
			next();
			// Any nonzero int becomes 0 and 0 becomes 1; a string here is a type mismatch.
			return truth(unary()) ? ZERO : ONE;
		}
		if (token == ScriptTokenizer.TOKEN_MINUS) {
			next();
			// Negation is computed as 0 minus the operand, so it needs an int.
			return apply(ScriptTokenizer.TOKEN_MINUS, ZERO, unary());
		}
		// Captured before next moves past the token.
		Object value = tok.tokenValue;
		switch (token) {
		case ScriptTokenizer.TOKEN_NUMBER:
		case ScriptTokenizer.TOKEN_STRING:
			next();
			return value;
		case ScriptTokenizer.TOKEN_NAME:
			next();
			return lookup((String) value);
		case ScriptTokenizer.TOKEN_CALL: {
			// name(args): a script function, else the host's external.
			next();
			next();
			Vector args = new Vector();
			while (token != ')') {
				args.addElement(expression());
				if (token == ',') {
					next();
				} else if (token != ')') {
					throw error(") expected");
				}
			}
			next();
			if (functions.containsKey(value)) {
				return invoke((String) value, args);
			}
			return host.callExternal((String) value, args);
		}
		case '(':
			next();
			value = expression();
			if (token != ')') {
				throw error(") expected");
			}
			next();
			return value;
		}
		throw error("Unexpected " + tok);
	}

	private Object apply(int op, Object a, Object b) throws GameException {
		if (op == ScriptTokenizer.TOKEN_OR) {
			// Both operands were evaluated before apply, so "x == 0 or f()" still calls f.
			return truth(a) | truth(b) ? ONE : ZERO;
		}
		if (op == ScriptTokenizer.TOKEN_AND) {
			return truth(a) & truth(b) ? ONE : ZERO;
		}
		if (a instanceof Integer && b instanceof Integer) {
			int x = ((Integer) a).intValue();
			int y = ((Integer) b).intValue();
			switch (op) {
			case ScriptTokenizer.TOKEN_PLUS:
				return new Integer(x + y);
			case ScriptTokenizer.TOKEN_MINUS:
				return new Integer(x - y);
			case ScriptTokenizer.TOKEN_MULTIPLY:
				return new Integer(x * y);
			case ScriptTokenizer.TOKEN_DIV:
			case ScriptTokenizer.TOKEN_MOD:
				if (y == 0) {
					throw error("Division by zero");
				}
				// Java truncates toward zero: -7 / 2 is -3 and -7 % 2 is -1.
				return new Integer(op == ScriptTokenizer.TOKEN_DIV ? x / y : x % y);
			case ScriptTokenizer.TOKEN_EQ:
				return x == y ? ONE : ZERO;
			case ScriptTokenizer.TOKEN_NEQ:
				return x != y ? ONE : ZERO;
			case ScriptTokenizer.TOKEN_GT:
				return x > y ? ONE : ZERO;
			case ScriptTokenizer.TOKEN_GTEQ:
				return x >= y ? ONE : ZERO;
			case ScriptTokenizer.TOKEN_LT:
				return x < y ? ONE : ZERO;
			case ScriptTokenizer.TOKEN_LTEQ:
				return x <= y ? ONE : ZERO;
			}
		}
		// Reached only when a side is not an int: "a" + 1 gives "a1".
		if (op == ScriptTokenizer.TOKEN_PLUS && (a instanceof String || b instanceof String)) {
			return "" + a + b;
		}
		// Strings support only equality; "a" < "b" is a type mismatch.
		if (a instanceof String && b instanceof String
				&& (op == ScriptTokenizer.TOKEN_EQ || op == ScriptTokenizer.TOKEN_NEQ)) {
			return a.equals(b) == (op == ScriptTokenizer.TOKEN_EQ) ? ONE : ZERO;
		}
		throw error("Type mismatch");
	}

	private boolean truth(Object value) throws GameException {
		if (!(value instanceof Integer)) {
			throw error("Type mismatch");
		}
		return ((Integer) value).intValue() != 0;
	}

	// A value for a variable of the type of the given value (an int variable takes the number a
	// text holds).
	private Object convert(Object value, Object type) throws GameException {
		if (value == null) {
			// No value gives the type marker itself, 0 or "".
			return type;
		}
		if (type instanceof String) {
			return value.toString();
		}
		if (value instanceof Integer) {
			return value;
		}
		try {
			// " 12 " gives 12; "x" is a type mismatch.
			return new Integer(Integer.parseInt(((String) value).trim()));
		} catch (Exception e) {
			throw error("Type mismatch");
		}
	}

	private Object lookup(String name) throws GameException {
		// A local shadows a global of the same name; unknown names are read from the host.
		Object value = locals != null ? locals.get(name) : null;
		if (value == null) {
			value = globals.get(name);
		}
		return value != null ? value : host.getExternal(name, null);
	}

	private void assign(String name, Object value) throws GameException {
		// The stored value keeps the variable's declared type, so an int given "7" holds 7; names
		// not declared go to the host unconverted.
		Hashtable vars = locals != null && locals.containsKey(name) ? locals : globals;
		if (vars.containsKey(name)) {
			vars.put(name, convert(value, vars.get(name)));
		} else {
			host.setExternal(name, null, value);
		}
	}

	private int start(int i) {
		line = i;
		tok = new ScriptTokenizer(source.getLine(i));
		return next();
	}

	private int next() {
		return token = tok.nextToken();
	}

	private void end() throws GameException {
		if (token != ScriptTokenizer.TOKEN_EOL) {
			throw error("Unexpected " + tok);
		}
	}

	private GameException error(String message) {
		// Reported from 1 so it matches the script's line numbering.
		return new GameException("Line " + (line + 1) + ": " + message);
	}
}
