/*
 * Stand-in for the maker's licence check, bralabex.sysmgt.license.LicenseUtils (the
 * system-management module cannot be had). It always refuses: no key, setting or date passes it.
 * Nothing in the main code or the stubs sets the context; only a test's own code does.
 */
package bralabex.sysmgt.license;

public abstract class LicenseUtils {

	/** The licence context; null while no licence is in force. */
	public static volatile Object context;

	/**
	 * @throws LicenseExpiredException while {@link #context} is unset
	 */
	public static void assertLicenseValidity() {
		if (context == null) {
			throw new LicenseExpiredException("no valid licence");
		}
	}
}
