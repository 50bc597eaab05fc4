/*
 * Holds one page rule's action name and timing together with a JavaScriptingEvaluator already
 * initialised with its script, so that a lookup matches on the two names and reuses the compiled
 * evaluator.
 */
package bralabex.web.rule.support;

import java.io.Serializable;

import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.ZStringUtils;
import bralabex.web.domain.PageRule;

public class PageRuleTuple implements Serializable {

	public static final PageRuleTuple[] EMPTY_ARRAY = new PageRuleTuple[0];

	private String actionName;

	private String timing;

	private JavaScriptingEvaluator evaluator;
	
	/**
	 * A null action name or timing in the rule is stored as "", so isMatch never compares against
	 * null. The evaluator is created and initialised here, once per tuple.
	 */
	public PageRuleTuple(PageRule pageRule, String script) {
		if (pageRule == null) {
			throw new NullPointerException();
		}
		this.actionName = ZStringUtils.emptyIfNull(pageRule.getActionName());
		this.timing = ZStringUtils.emptyIfNull(pageRule.getTiming());
		this.evaluator = new JavaScriptingEvaluator();
		this.evaluator.init(script);
	}

	/**
	 * A null argument is treated as "" before the exact comparison, so a rule with no timing
	 * matches isMatch("save", null).
	 */
	public boolean isMatch(String actionName, String timing) {
		if (actionName == null) {
			actionName = "";
		}
		if (!this.actionName.equals(actionName)) {
			return false;
		}
		if (timing == null) {
			timing = "";
		}
		return this.timing.equals(timing);
	}

	public JavaScriptingEvaluator getEvaluator() {
		return evaluator;
	}

	@Override
	public String toString() {
		// The capacity is the two lengths plus two characters for the colon and one spare.
		return ZStringUtils.sb(actionName.length() + timing.length() + 2)
				.append(actionName).append(':').append(timing).toString();
	}

}
