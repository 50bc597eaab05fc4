/*
 * Replacement for the maker's bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth.support;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;

import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.sysmgt.auth.UserPrincipal;

/**
 * The principal of the current Shiro subject.
 */
public class CurrentUserPrincipalShiroProvider implements CurrentUserPrincipalProvider {

	public static final CurrentUserPrincipalShiroProvider INSTANCE = new CurrentUserPrincipalShiroProvider();

	@Override
	public UserPrincipal getCurrent(boolean throwOnNotFound) {
		Object principal = null;
		try {
			principal = SecurityUtils.getSubject().getPrincipal();
		} catch (UnavailableSecurityManagerException e) {
			// no subject outside a secured request
		}
		if (principal instanceof UserPrincipal) {
			return (UserPrincipal) principal;
		}
		if (throwOnNotFound) {
			throw new IllegalStateException("no user has logged in");
		}
		return null;
	}
}
