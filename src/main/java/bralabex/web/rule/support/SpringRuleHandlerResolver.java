/*
 * Resolves rule handlers by treating each descriptor's name as a Spring bean name that must be of
 * type RuleHandler. The list form resolves each descriptor in turn through the single form.
 */
package bralabex.web.rule.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.domain.RuleDescriptor;
import bralabex.web.rule.RuleHandler;
import bralabex.web.rule.RuleHandlerResolver;

public class SpringRuleHandlerResolver implements RuleHandlerResolver {

	@Autowired
	protected ApplicationContext context;

	@Override
	public RuleHandler resolve(RuleDescriptor ruleDescriptor) {
		// A null descriptor or an empty name is rejected here, before any lookup in the context.
		if (ruleDescriptor == null || ZStringUtils.isEmpty(ruleDescriptor.getName())) {
			throw new IllegalArgumentException("[ruleDescriptor.name] is required");
		}
		// Spring's getBean throws if no bean has this name or the bean is not a RuleHandler.
		return context.getBean(ruleDescriptor.getName(), RuleHandler.class);
	}

	@Override
	public List<RuleHandler> resolve(List<RuleDescriptor> ruleDescriptors) {
		// Null or empty input gives the shared immutable empty list.
		if (ZCollectionUtils.isEmpty(ruleDescriptors)) {
			return Collections.emptyList();
		}
		List<RuleHandler> handlers = new ArrayList<RuleHandler>(ruleDescriptors.size());
		// The handlers keep the order of the descriptors. An invalid descriptor throws and aborts
		// the whole list.
		for(RuleDescriptor rd : ruleDescriptors) {
			handlers.add(resolve(rd));
		}
		return handlers;
	}

}
