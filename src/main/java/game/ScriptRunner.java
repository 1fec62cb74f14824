/*
 * Runs a line-based script through a ScriptEngine that is constructed with this runner as its
 * host. Text is supplied with setScript or addLine. execute resets the engine and runs every line,
 * returning either the run's result or the engine's returnValue when the script returns early. The
 * external get, call and set hooks throw GameException here.
 */
package game;

import java.util.Vector;

public class ScriptRunner extends Entity {
	public ScriptRunner() {
		// Field initialisers run before this body, so engine and source both exist when they are
		// linked.
		engine.source = source;
	}

	private ScriptEngine engine = new ScriptEngine(this);
	private ScriptSource source = new ScriptSource();

	public final void setScript(String script) {
		this.source.setText(script);
	}

	public final void addLine(String line) {
		this.source.addLine(line);
	}

	public final Object execute() throws GameException {
		try {
			this.engine.reset();
			// The whole source, first to last line, is executed.
			return this.engine.runRange(0, this.source.length() - 1);
		} catch (ScriptEngine.ReturnException e) {
			// 脚本中途返回时取返回值
			return this.engine.returnValue;
		}
	}

	/**
	 * Subclasses override these hooks to expose names to scripts; here every name is rejected.
	 */
	public Object getExternal(String name, Object target) throws GameException {
		throw new GameException("Unrecognized External: " + name);
	}

	public Object callExternal(String name, Vector param) throws GameException {
		throw new GameException("Unrecognized External: " + name);
	}

	public void setExternal(String name, Object target, Object value)
			throws GameException {
		throw new GameException("Unrecognized External: " + name);
	}

	public final Object callFunction(String name, Vector params) throws GameException {
		return this.engine.call(name, params);
	}
}
