/*
 * Maps rule descriptors to the RuleHandler beans that run them, either one descriptor or a whole
 * list at a time.
 */
package bralabex.web.rule;

import java.util.List;

import bralabex.web.domain.RuleDescriptor;

public interface RuleHandlerResolver {

	RuleHandler resolve(RuleDescriptor ruleDescriptor);

	List<RuleHandler> resolve(List<RuleDescriptor> ruleDescriptors);

}
