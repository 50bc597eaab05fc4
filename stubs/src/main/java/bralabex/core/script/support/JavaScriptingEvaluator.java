/*
 * Replacement for the maker's bralabex.core.script.support.JavaScriptingEvaluator (the core module
 * cannot be had), written from its callers: javax.script with the Nashorn engine.
 */
package bralabex.core.script.support;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Evaluates one JavaScript program in an engine of its own, with the engine-scope bindings that
 * its callers put in.
 */
public class JavaScriptingEvaluator {

	private static final NashornScriptEngineFactory FACTORY = new NashornScriptEngineFactory();

	private static final ThreadLocal<Bindings> currentBindings = new ThreadLocal<>();

	private final ScriptEngine engine = FACTORY.getScriptEngine();

	private String script;

	private CompiledScript compiled;

	public JavaScriptingEvaluator() {
	}

	/**
	 * @param compile whether the script is compiled once, here
	 */
	public JavaScriptingEvaluator(String script, boolean compile) {
		init(script);
		if (compile) {
			try {
				compiled = ((Compilable) engine).compile(script);
			} catch (ScriptException e) {
				throw new IllegalArgumentException("failed to compile script: " + e.getMessage(), e);
			}
		}
	}

	public void init(String script) {
		this.script = script;
		this.compiled = null;
	}

	/**
	 * @return a script that calls a function of one parameter, given its body, with the binding of
	 *         the same name
	 */
	public static String getClosureDefinition(String paramName, String body) {
		return new StringBuilder("(function(").append(paramName).append("){").append(body).append("\n})(").append(paramName)
				.append(");").toString();
	}

	/**
	 * @return the engine-scope bindings of the evaluation running on this thread, null outside one
	 */
	public static Bindings getCurrentBindings() {
		return currentBindings.get();
	}

	public ScriptEngine getEngine() {
		return engine;
	}

	public Object eval() {
		Bindings previous = currentBindings.get();
		currentBindings.set(engine.getBindings(ScriptContext.ENGINE_SCOPE));
		try {
			return compiled != null ? compiled.eval() : engine.eval(script);
		} catch (ScriptException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			if (previous == null) {
				currentBindings.remove();
			} else {
				currentBindings.set(previous);
			}
		}
	}
}
