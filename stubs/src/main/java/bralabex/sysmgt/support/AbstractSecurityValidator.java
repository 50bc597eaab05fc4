/*
 * Replacement for the maker's bralabex.sysmgt.support.AbstractSecurityValidator (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.support;

import bralabex.sysmgt.SecurityValidator;

public abstract class AbstractSecurityValidator implements SecurityValidator {

	private String clientPasswordEncryptionMode = "none";

	@Override
	public String getClientPasswordEncryptionMode() {
		return clientPasswordEncryptionMode;
	}

	public void setClientPasswordEncryptionMode(String clientPasswordEncryptionMode) {
		this.clientPasswordEncryptionMode = clientPasswordEncryptionMode;
	}
}
