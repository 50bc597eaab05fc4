/*
 * Replacement for the maker's bralabex.sysmgt.auth.CurrentUserPrincipalProvider (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth;

public interface CurrentUserPrincipalProvider {
	UserPrincipal getCurrent(boolean throwOnNotFound);
}
