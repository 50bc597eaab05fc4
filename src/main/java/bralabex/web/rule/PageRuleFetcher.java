package bralabex.web.rule;

import bralabex.core.script.support.JavaScriptingEvaluator;

/**
 * Looks up and refreshes page rule scripts, keyed by page name, action name and timing.
 */
public interface PageRuleFetcher {

	/**
	 * get JavaScriptingEvaluator for given pageName, actionName and timing. 
	 * if there are no matching rule, return null
	 * @param pageName
	 * @param actionName
	 * @param timing
	 * @return JavaScriptingEvaluator
	 */
	JavaScriptingEvaluator getScriptEvaluator(String pageName, String actionName, String timing);

	void refreshPkgScript(String pkgName);

	void refreshScript(String pageName, String actionName, String timing);

	void refreshScripts(String prefix);

}
