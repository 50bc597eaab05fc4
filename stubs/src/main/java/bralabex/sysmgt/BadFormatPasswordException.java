/*
 * Replacement for the maker's bralabex.sysmgt.BadFormatPasswordException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt;

public class BadFormatPasswordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BadFormatPasswordException(String message) {
		super(message);
	}
}
