/*
 * Tests the page-rule machinery against a live application context. Rule rows are first committed
 * through readWriteDao. The fetcher then builds a script evaluator by running a package row's
 * script ahead of a page row's script, and the resolver finds a handler bean by the descriptor's
 * name. The fetcher caches evaluators, so an edited row takes effect only after the matching
 * refresh call. For a package edit, the test refreshes the package script and then the page's
 * scripts before it expects the new prefix.
 */
package bralabex.web.rule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;

import javax.script.ScriptContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.TestPropertySource;

import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.web.ExampleTestSupport;
import bralabex.web.domain.PageRule;
import bralabex.web.domain.RuleDescriptor;

/**
 * DefaultPageRuleFetcher over PageRule rows, and SpringRuleHandlerResolver over RuleHandler beans.
 */
@TestPropertySource(properties = "pageRule=true")
@Import(PageRuleTest.Rules.class)
class PageRuleTest extends ExampleTestSupport {

	@TestConfiguration
	static class Rules {
		@Bean
		RuleHandler adultRule() {
			// Every descriptor fails with an error built from its name, which gives the merge test
			// a known message: "adultRule refused".
			return descriptor -> new RuleResult().onFailure(descriptor.getName() + " refused");
		}
	}

	@Autowired
	PageRuleFetcher fetcher;

	@Autowired
	RuleHandlerResolver resolver;

	/**
	 * Runs inside inTx so the row is committed before the fetcher reads it. A package row leaves
	 * page, action and timing null, and a page row leaves the package null.
	 */
	private PageRule rule(String pkg, String page, String action, String timing, String script) {
		return inTx(() -> {
			PageRule r = new PageRule();
			r.setPkgName(pkg);
			r.setPageName(page);
			r.setActionName(action);
			r.setTiming(timing);
			r.setScript(script);
			readWriteDao.persist(r);
			return r;
		});
	}

	private Object eval(JavaScriptingEvaluator evaluator, String name) {
		// Binds the script variable name in engine scope, so one evaluator can be run again with a
		// different input.
		evaluator.getEngine().getContext().setAttribute("name", name, ScriptContext.ENGINE_SCOPE);
		return evaluator.eval();
	}

	private void setScript(PageRule rule, String script) {
		inTx(() -> {
			// Changes the managed copy loaded by id inside a transaction; the row object the test
			// holds is not touched.
			readWriteDao.<PageRule>find(PageRule.class, rule.getId()).setScript(script);
			return null;
		});
	}

	@Test
	void fetcherJoinsPackageAndPageScriptsAndRefreshes() {
		PageRule pkg = rule("hr", null, null, null, "var prefix = 'hr:';\n");
		PageRule page = rule(null, "hr.employee", "save", "validate", "prefix + name");
		// The package script sets prefix to 'hr:', and the page script appends "ann", giving
		// "hr:ann". An action with no row gives null instead of an evaluator.
		assertThat(eval(fetcher.getScriptEvaluator("hr.employee", "save", "validate"), "ann")).isEqualTo("hr:ann");
		assertThat(fetcher.getScriptEvaluator("hr.employee", "delete", "validate")).isNull();

		setScript(page, "prefix + name + '!'");
		// Still "hr:ann": the cached evaluator keeps the old script until refreshScript is called.
		assertThat(eval(fetcher.getScriptEvaluator("hr.employee", "save", "validate"), "ann")).isEqualTo("hr:ann");
		fetcher.refreshScript("hr.employee", "save", "validate");
		assertThat(eval(fetcher.getScriptEvaluator("hr.employee", "save", "validate"), "ann")).isEqualTo("hr:ann!");

		setScript(pkg, "var prefix = 'HR:';\n");
		fetcher.refreshPkgScript("hr");
		// Only after both refreshes does the new prefix 'HR:' combine with the edited page script
		// to give "HR:ann!".
		fetcher.refreshScripts("hr.employee");
		assertThat(eval(fetcher.getScriptEvaluator("hr.employee", "save", "validate"), "ann")).isEqualTo("HR:ann!");
	}

	@Test
	void resolverFindsHandlersAndResultsMerge() {
		RuleHandler handler = resolver.resolve(new RuleDescriptor("adultRule"));
		// The merge keeps errors in list order, and any failure clears success, even when other
		// results in the list succeeded.
		RuleResult merged = RuleResult.mergeAll(Arrays.asList(new RuleResult(), handler.execute(new RuleDescriptor("adultRule")),
				new RuleResult().onFailure("second")));
		assertThat(merged.getSuccess()).isFalse();
		assertThat(merged.getErrors()).containsExactly("adultRule refused", "second");
		// A null list merges to a successful result with no errors.
		assertThat(RuleResult.mergeAll(null).getSuccess()).isTrue();
		// An unknown bean name raises Spring's lookup exception, while a descriptor with no name
		// is refused with IllegalArgumentException.
		assertThatThrownBy(() -> resolver.resolve(new RuleDescriptor("noSuchRule"))).isInstanceOf(NoSuchBeanDefinitionException.class);
		assertThatThrownBy(() -> resolver.resolve(new RuleDescriptor())).isInstanceOf(IllegalArgumentException.class);
	}
}
