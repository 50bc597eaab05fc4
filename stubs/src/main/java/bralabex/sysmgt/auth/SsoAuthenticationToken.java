/*
 * Replacement for the maker's bralabex.sysmgt.auth.SsoAuthenticationToken (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A token of a single-sign-on login, whose credentials another system has checked.
 */
public interface SsoAuthenticationToken extends AuthenticationToken {
}
