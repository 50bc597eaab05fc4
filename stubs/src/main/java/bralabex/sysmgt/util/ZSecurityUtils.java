/*
 * Replacement for the maker's bralabex.sysmgt.util.ZSecurityUtils (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.util;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import bralabex.sysmgt.auth.DefaultAuthorizingRealm;

public abstract class ZSecurityUtils {

	/**
	 * @return the current subject's session, created when there is none
	 */
	public static Session getSession() {
		return SecurityUtils.getSubject().getSession();
	}

	/**
	 * Sets the session's timeout back to the servlet container's session timeout.
	 */
	public static void restoreSessionTimeout(Session session) {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = attributes == null ? null : attributes.getRequest();
		if (request != null && request.getServletContext().getSessionTimeout() > 0) {
			session.setTimeout(request.getServletContext().getSessionTimeout() * 60000L);
		}
	}

	/**
	 * @return the permissions (feature codes) of the current subject; none when it has not logged in
	 */
	public static Collection<String> getAuthorizedFeatureCodes() {
		Subject subject = SecurityUtils.getSubject();
		Collection<String> codes = new ArrayList<>();
		if (subject.getPrincipals() == null || !(SecurityUtils.getSecurityManager() instanceof RealmSecurityManager)) {
			return codes;
		}
		for (Realm realm : ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms()) {
			if (realm instanceof DefaultAuthorizingRealm) {
				codes.addAll(((DefaultAuthorizingRealm) realm).getPermissions(subject.getPrincipals()));
			}
		}
		return codes;
	}

	/**
	 * @param kind the kind of feature; every kind is held in the same permissions here
	 */
	public static Collection<String> getAuthorizedFeatureCodes(Integer kind) {
		return getAuthorizedFeatureCodes();
	}
}
