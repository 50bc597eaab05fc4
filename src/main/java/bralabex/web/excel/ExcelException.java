/*
 * An unchecked exception that always carries both a message and the underlying cause.
 */
package bralabex.web.excel;

/**
 * A workbook could not be filled, read or written.
 */
public class ExcelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExcelException(String message, Throwable cause) {
		super(message, cause);
	}
}
