/*
 * Stand-in for the maker's bralabex.bpm.boot.BpmAutoConfiguration (the bpm module cannot be had):
 * creates the workflow engine factory of the workflow stand-in.
 */
package bralabex.bpm.boot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import bralabex.bpm.exec.WorkflowEngineFactory;

@Configuration(proxyBeanMethods = false)
public class BpmAutoConfiguration {

	@Bean
	@ConditionalOnMissingBean
	public WorkflowEngineFactory workflowEngineFactory() {
		return new WorkflowEngineFactory();
	}
}
