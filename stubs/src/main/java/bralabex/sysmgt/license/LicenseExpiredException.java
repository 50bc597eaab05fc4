/*
 * Replacement for the maker's bralabex.sysmgt.license.LicenseExpiredException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.license;

public class LicenseExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String message) {
		super(message);
	}
}
