/*
 * Replacement for the maker's bralabex.sysmgt.support.ExpiredEncryptionKeyException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.support;

/**
 * The key that the client encrypted the password with has expired.
 */
public class ExpiredEncryptionKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpiredEncryptionKeyException(String message) {
		super(message);
	}
}
