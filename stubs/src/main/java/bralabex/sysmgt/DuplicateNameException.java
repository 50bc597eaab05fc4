/*
 * Replacement for the maker's bralabex.sysmgt.DuplicateNameException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt;

public class DuplicateNameException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateNameException(String message) {
		super(message);
	}
}
