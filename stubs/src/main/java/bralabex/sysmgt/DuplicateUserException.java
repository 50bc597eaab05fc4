/*
 * Replacement for the maker's bralabex.sysmgt.DuplicateUserException (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt;

public class DuplicateUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateUserException(String message) {
		super(message);
	}
}
