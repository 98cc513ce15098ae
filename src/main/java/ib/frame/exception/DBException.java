/*
 * IBException subtype with no added state, letting callers catch it apart from the other subtypes.
 */
package ib.frame.exception;

public class DBException extends IBException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}

	public DBException(Throwable cause) {
		super(cause);
	}
}
