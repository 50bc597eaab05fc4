/*
 * Finds the script evaluator for a page, action and timing by loading every PageRule of the page
 * and compiling each rule's script with its package script prepended. Package scripts are built up
 * the dotted hierarchy, with each ancestor first. Per-page tuple arrays and per-package scripts
 * share the "pageRule" cache, keyed by the name passed in. Cached and evicting calls go through
 * the self-proxy, and the refresh methods evict those entries so the next lookup reloads them. The
 * pkgNameSet records every package that has been built, so a refresh can reach it by prefix.
 */
package bralabex.web.rule.support;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;

import bralabex.core.beans.ZBeanUtils;
import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.web.domain.PageRule;
import bralabex.web.rule.PageRuleFetcher;

public class DefaultPageRuleFetcher implements PageRuleFetcher, InitializingBean {

	protected final Logger logger = LoggerFactory.getLogger(ZReflectionUtils.findOriginalClass(getClass()));
	protected static final String CACHE_NAME = "pageRule";

	@Autowired
	protected CommonDao readWriteDao;
	@Autowired
	protected ApplicationContext context;
	@Autowired(required = false)
	protected PkgScriptLoader pkgScriptLoader;
	
	/**
	 * Filled by getPkgScript with every package name whose script was computed; refreshPkgScript
	 * and refreshScripts read it to tell package names from page names.
	 */
	protected final StringPatriciaTrieSet pkgNameSet = new StringPatriciaTrieSet();
	
	/**
	 * Calls on this bypass the cache annotations, so every cached or evicting call must go through
	 * cacheProxy.
	 */
	// cache 적용을 위함.(self injection)
	@Autowired
	@Lazy
	protected DefaultPageRuleFetcher cacheProxy;
	
	/**
	 * Uses an injected loader if one exists. Otherwise the constant "pageRule.pkgScriptLoader"
	 * equal to "file" selects classpath files, and any other value, or none, selects the database.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (pkgScriptLoader == null) {
			Object flag = ZBeanUtils.getConstants(context).get("pageRule.pkgScriptLoader");
			if ("file".equals(flag)) {
				pkgScriptLoader = new PkgScriptFileLoader();
			} else {
				pkgScriptLoader = new PkgScriptDbLoader(readWriteDao);
			}
		}
	}

	/**
	 * The first tuple that matches both actionName and timing wins. Null entries are rules without
	 * a script and are skipped.
	 */
	@Override
	public JavaScriptingEvaluator getScriptEvaluator(String pageName, String actionName, String timing) {
		// pageName에 해당하는 모든 PageRuleTuple을 가져와서
		// 현재 부합하는 script가 있는지 확인한다.
		PageRuleTuple[] tuples = cacheProxy.getPageRuleTuples(pageName);
		for (PageRuleTuple tuple : tuples) {
			if (tuple != null && tuple.isMatch(actionName, timing)) {
				return tuple.getEvaluator();
			}
		}
		return null;
	}
	
	/**
	 * <pre>
	 * pageName.lastIndexOf('.') 이전까지의 문자열에 해당하는 pkgName에 대한
	 * PkgScript를 반환받는다.
	 * </pre>
	 * @param pageName
	 * @return
	 */
	protected String getPkgScriptForPage(String pageName) {
		int dot = pageName.lastIndexOf('.');
		// No dot, or a leading dot only, means the page has no package. For example "main" or ".x"
		// give null, while "a.b.page" gives package "a.b".
		if (dot <= 0) {
			return null;
		}
		String pkgName = pageName.substring(0, dot);
		return cacheProxy.getPkgScript(pkgName);
	}

	/**
	 * Only pageName matters, because all tuples of a page are cached under that one key, so
	 * actionName and timing are ignored.
	 */
	@Override
	public void refreshScript(String pageName, String actionName, String timing) {
		cacheProxy.refreshPageScripts(pageName);
	}

	@Override
	public void refreshPkgScript(String pkgName) {
		if (ZStringUtils.notEmpty(pkgName)) {
			// Refreshes each recorded package that prefixSet returns for pkgName, evicting each
			// cached script one by one.
			for (String node : pkgNameSet.prefixSet(pkgName)) {
				if (logger.isInfoEnabled()) {
					logger.info("refresh pkg script. pkg = " + node);
				}
				cacheProxy.doRefreshPkgScript(node);
			}
		}
	}

	@Override
	public void refreshScripts(String someName) {
		if (ZStringUtils.notEmpty(someName)) {
			// A name recorded as a package is refreshed as a package. Any other name is treated as
			// a page name.
			if (pkgNameSet.contains(someName)) {
				refreshPkgScript(someName);
			} else {
				cacheProxy.refreshScript(someName, null, null);
			}
		}
	}
	
	/**
	 * The body is empty on purpose. Through the proxy, the annotation evicts the cache entry whose
	 * key is pageName, but only after a normal return.
	 */
	@CacheEvict(value = CACHE_NAME, beforeInvocation = false, allEntries = false)
	public void refreshPageScripts(String pageName) {
	}

	/**
	 * As with refreshPageScripts, the proxy evicts the entry keyed by pkgName. Page and package
	 * names share one key space in the same cache.
	 */
	@CacheEvict(value = CACHE_NAME, beforeInvocation = false, allEntries = false)
	public void doRefreshPkgScript(String pkgName) {
	}

	/**
	 * <pre>
	 * pkgName에 해당하는 Javascript 소스를 반환.
	 * package hierarchy를 구현한다.
	 * lastIndexOf('.')에 의해 상위 pkgName으로 이동
	 * a.b.c -> a.b -> a
	 * </pre>
	 * @param pkgName
	 * @return
	 */
	@Cacheable(value=CACHE_NAME)
	public String getPkgScript(String pkgName) {
		int dot = pkgName.lastIndexOf('.');
		String parentScript = "";
		// Recurses through the proxy so that each ancestor is cached in turn. For example, "a.b.c"
		// asks for "a.b", which asks for "a", and "a" has no parent.
		if (dot > 0) {
			String parentPkgName = pkgName.substring(0, dot);
			parentScript = parentPkgName.length() > 0 ? cacheProxy.getPkgScript(parentPkgName) : null;
		}
		// A null result from the loader becomes an empty string, so a package with no script still
		// passes on its parent's script.
		String script = ZStringUtils.emptyIfNull(pkgScriptLoader.load(pkgName));
		pkgNameSet.add(pkgName);
		// Parent text comes first. If "a" loads "X" and "a.b" loads "Y", then "a.b" yields "XY".
		return ZStringUtils.isEmpty(parentScript) ? script : parentScript + script;
	}

	/**
	 * pageName에 해당하는 PageRuleTuple[]을 반환.
	 */
	@Cacheable(value=CACHE_NAME)
	public PageRuleTuple[] getPageRuleTuples(String pageName) {
		// Rejects null or blank names before any database query runs.
		if (ZStringUtils.noText(pageName)) {
			throw new IllegalArgumentException("[pageName] can not be empty");
		}
		return loadPageRuleTuples(pageName);
	}
	
	protected PageRuleTuple[] loadPageRuleTuples(String pageName) {
		List<PageRule> rules = readWriteDao.findAll(PageRule.class, 
				"from " + PageRule.class.getName() + " where pageName = ?1", new Object[]{pageName});
		if (logger.isInfoEnabled()) {
			logger.info(rules.size() + " rules are found with : " + pageName);
			int idx = 0;
			for (PageRule rule : rules) {
				++idx;
				logger.info(idx + " => " 
						+ rule.getReadableActionName() + ", " 
						+ rule.getTiming() + ", " 
						+ (rule.hasScript() ? "with script" : "no script"));
			}
		}
		// With no rules, the package script is never loaded and the shared empty array is cached.
		if (rules.isEmpty()) {
			return PageRuleTuple.EMPTY_ARRAY;
		}
		String pkgScript = getPkgScriptForPage(pageName);
		PageRuleTuple[] tuples = new PageRuleTuple[rules.size()];
		// Each slot matches the rule at the same position. Rules without a script leave a null
		// slot that getScriptEvaluator skips.
		int idx = -1;
		for (PageRule rule : rules) {
			++idx;
			if (rule.hasScript()) {
				tuples[idx] = new PageRuleTuple(rule, pkgScript != null ? pkgScript + rule.getScript() : rule.getScript());
			}
		}
		return tuples;
	}
	
}
