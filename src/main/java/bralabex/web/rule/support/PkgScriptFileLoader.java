/*
 * Loads a package's script from the classpath resource "/pageRule/<pkgName>.js" relative to this
 * class. It returns null when the resource is absent or reading fails.
 */
package bralabex.web.rule.support;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZStringUtils;

public class PkgScriptFileLoader implements PkgScriptLoader {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public String load(String pkgName) {
		// For example, "a.b" becomes "/pageRule/a.b.js". The extra 16 characters of capacity cover
		// the fixed 13 characters of prefix and suffix.
		String pathString = ZStringUtils.sb(pkgName.length() + 16)
							.append("/pageRule/").append(pkgName)
							.append(".js").toString();
		if (logger.isInfoEnabled()) {
			logger.info("try to load file : " + pathString);
		}
		String script = null;
		Path path = ZFileUtils.getClassResourcePath(getClass(), pathString);
		if (path != null) {
			try {
				script = ZFileUtils.readString(path);
			} catch (Exception e) {
				logger.error("failed to load file : " + pathString, e);
				return null;
			}
		}
		if (logger.isInfoEnabled()) {
			if (path != null) {
				logger.info(pathString + " is loaded with size = " + (script != null ? script.length() : 0 ));
			} else {
				logger.info(pathString + " is not found");
			}
		}
		return script;
	}

}
