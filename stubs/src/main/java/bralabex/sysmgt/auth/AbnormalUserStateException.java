/*
 * Replacement for the maker's bralabex.sysmgt.auth.AbnormalUserStateException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AccountException;

/**
 * The user may not log in in its present state.
 */
public class AbnormalUserStateException extends AccountException {

	private static final long serialVersionUID = 1L;

	public AbnormalUserStateException(String message) {
		super(message);
	}
}
