/*
 * Replacement for the maker's bralabex.sysmgt.support.AbstractSecurityValidator (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.support;

import bralabex.sysmgt.SecurityValidator;

public abstract class AbstractSecurityValidator implements SecurityValidator {

	/**
	 * @return "none": the client sends the password as typed
	 */
	@Override
	public String getClientPasswordEncryptionMode() {
		return "none";
	}
}
