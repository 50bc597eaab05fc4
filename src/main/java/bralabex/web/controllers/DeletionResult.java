/*
 * An immutable pair holding a success flag and an optional message. SUCCESS is a single shared
 * instance with no message, used for the common outcome.
 */
package bralabex.web.controllers;

/**
 * The outcome of deleting entities before a query. A listener that returns one has done the
 * deletion itself.
 */
public class DeletionResult {

	public static final DeletionResult SUCCESS = new DeletionResult(true, null);

	private final boolean success;

	private final String message;

	public DeletionResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
