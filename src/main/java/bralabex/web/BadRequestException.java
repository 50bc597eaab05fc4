/*
 * An unchecked exception that code throws to reject a request; each of the four constructors hands
 * its message and cause straight to RuntimeException.
 */
package bralabex.web;

/**
 * The request is malformed or asks for what may not be done; mapped to HTTP 400.
 */
public class BadRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BadRequestException() {
		super();
	}

	public BadRequestException(String message) {
		super(message);
	}

	public BadRequestException(Throwable cause) {
		super(cause);
	}

	public BadRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
