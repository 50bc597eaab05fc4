/*
 * A strategy that runs the one rule a RuleDescriptor describes and returns its RuleResult.
 */
package bralabex.web.rule;

import bralabex.web.domain.RuleDescriptor;

public interface RuleHandler {

	RuleResult execute(RuleDescriptor ruleDescriptor);

}
