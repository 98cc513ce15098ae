/*
 * IBException subtype with no added state, used to wrap file, configuration, key and queue
 * failures.
 */
package ib.frame.exception;

public class SysException extends IBException {

	private static final long serialVersionUID = 1L;

	public SysException(String message) {
		super(message);
	}

	public SysException(String message, Throwable cause) {
		super(message, cause);
	}

	public SysException(Throwable cause) {
		super(cause);
	}
}
