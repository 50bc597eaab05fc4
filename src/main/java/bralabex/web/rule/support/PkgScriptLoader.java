/*
 * The source of one package's own script text, given its dotted name. Both implementations return
 * null when nothing is found.
 */
package bralabex.web.rule.support;

public interface PkgScriptLoader {
	
	String load(String pkgName);

}
