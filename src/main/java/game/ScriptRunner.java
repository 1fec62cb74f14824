package game;

import java.util.Vector;

public class ScriptRunner extends Entity {
	public ScriptRunner() {
		// Field initialisers run before this body, so engine and source already exist when they
		// are linked.
		engine.source = source;
	}

	private ScriptEngine engine = new ScriptEngine(this);
	private ScriptSource source = new ScriptSource();

	public final void setScript(String script) {
		this.source.setText(script);
	}

	public final Object execute() throws ScriptException {
		try {
			this.engine.reset();
			// The whole source, first to last character, is executed.
			return this.engine.runRange(0, this.source.length() - 1);
		} catch (ScriptEngine.ReturnException e) {
			// 脚本中途返回时取返回值
			return this.engine.returnValue;
		}
	}

	/**
	 * The base class knows no externals: every lookup throws, so subclasses must override to
	 * expose names to scripts.
	 */
	public final Object getExternal(String name, Object target) throws ScriptException {
		throw new ScriptException("Unrecognized External: " + name);
	}

	public Object callExternal(String name, Vector param) throws ScriptException {
		throw new ScriptException("Unrecognized External: " + name);
	}

	public final void setExternal(String name, Object target, Object value)
			throws ScriptException {
		throw new ScriptException("Unrecognized External: " + name);
	}

	public final Object callFunction(String name, Vector params) throws ScriptException {
		return this.engine.call(name, params);
	}
}
