/*
 * Replacement for the maker's bralabex.sysmgt.SecurityValidator (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt;

/**
 * The security rules that clients follow.
 */
public interface SecurityValidator {
	/** @return how the client encrypts a password before sending it */
	String getClientPasswordEncryptionMode();
}
