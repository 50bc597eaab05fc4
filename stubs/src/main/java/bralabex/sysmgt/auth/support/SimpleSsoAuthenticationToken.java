/*
 * Replacement for the maker's bralabex.sysmgt.auth.support.SimpleSsoAuthenticationToken (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth.support;

import org.apache.shiro.authc.AuthenticationToken;

import bralabex.sysmgt.auth.SsoAuthenticationToken;

/**
 * Marks a token as single-sign-on, keeping its principal and credentials.
 */
public class SimpleSsoAuthenticationToken implements SsoAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final AuthenticationToken token;

	public SimpleSsoAuthenticationToken(AuthenticationToken token) {
		this.token = token;
	}

	@Override
	public Object getPrincipal() {
		return token.getPrincipal();
	}

	@Override
	public Object getCredentials() {
		return token.getCredentials();
	}
}
