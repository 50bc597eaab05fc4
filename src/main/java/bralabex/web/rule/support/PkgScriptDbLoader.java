/*
 * Loads a package's script from the first PageRule row whose pkgName equals the given name. It
 * checks that such a row carries no page, action or timing, and returns its script or null.
 */
package bralabex.web.rule.support;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.data.jpa.CommonDao;
import bralabex.web.domain.PageRule;

public class PkgScriptDbLoader implements PkgScriptLoader {

	@Resource
	protected CommonDao readWriteDao;

	protected Logger logger = LoggerFactory.getLogger(getClass());

	public PkgScriptDbLoader() {
	}

	public PkgScriptDbLoader(CommonDao readWriteDao) {
		this.readWriteDao = readWriteDao;
	}
	
	@Override
	public String load(String pkgName) {
		if (logger.isInfoEnabled()) {
			logger.info("try to load script from db with pkg : " + pkgName);
		}
		// DB에서 현재 pkgName에 해당하는 스크립트 추출
		PageRule rule = readWriteDao.findFirst(PageRule.class, 
				"from " + PageRule.class.getName() + " where pkgName = ?1", new Object[]{pkgName});

		// A package-level row must have pageName, actionName and timing all null. A row with any
		// of them set fails the whole load.
		if (rule != null && (rule.getPageName() != null
				|| rule.getActionName() != null || rule.getTiming() != null)) {
			throw new IllegalStateException("bad PageRule : " + rule.getId()
					+ ". once [pkgName] is specified, pageName, actionName and timing must be null");
		}
		if (logger.isInfoEnabled()) {
			if (rule != null && rule.hasScript()) {
				logger.info(pkgName + " : script size = " + rule.getScript().length());
			} else {
				logger.info(pkgName + " : no script");
			}
		}
		// Returns null when no row exists. The row's script may also be null.
		return rule != null ? rule.getScript() : null;
	}

}
