/*
 * Holds one page rule: an owner, a timing, and a JavaScriptingEvaluator built once from the rule's
 * script. matches selects the rule by exact, case-sensitive equality on both keys, and getBindings
 * exposes the evaluator engine's ENGINE_SCOPE bindings.
 */
package bralabex.web.rule;

import java.util.Map;

import javax.script.ScriptContext;

import org.springframework.util.Assert;

import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.ZStringUtils;

public class PageRuleTuple {
	private final String owner;

	private final String timing;

	private final JavaScriptingEvaluator evaluator;

	/**
	 * Owner and timing must be non-null because matches and toString dereference them; the script
	 * is handed to the evaluator unchecked.
	 */
	public PageRuleTuple(String owner, String timing, String script) {
		Assert.notNull(owner, "[owner] can not be null");
		Assert.notNull(timing, "[timing] can not be null");

		this.owner = owner;
		this.timing = timing;
		this.evaluator = new JavaScriptingEvaluator(script, true);
	}

	@Override
	public String toString() {
		// Produces "rule:" + owner + '#' + timing.
		return ZStringUtils.sb(8 + owner.length() + timing.length()).append("rule:").append(owner).append('#').append(timing).toString();
	}

	public boolean matches(String owner, String expectedTiming) {
		// String.equals returns false for a null argument, so a null owner or timing never
		// matches.
		if (!this.owner.equals(owner) || !timingMatches(expectedTiming)) {
			return false;
		}
		return true;
	}

	private boolean timingMatches(String expectedTiming) {
		return timing.equals(expectedTiming);
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the timing
	 */
	public String getTiming() {
		return timing;
	}

	/**
	 * @return the evaluator
	 */
	public JavaScriptingEvaluator getEvaluator() {
		return evaluator;
	}

	public Map<String, Object> getBindings() {
		// Values put into these engine-scope bindings are visible as variables to scripts run by
		// this engine.
		return evaluator.getEngine().getContext().getBindings(ScriptContext.ENGINE_SCOPE);
	}

}
