/*
 * IBException subtype with no added state; NIOTcpUtil throws it for end of stream, read timeouts
 * and I/O errors.
 */
package ib.frame.exception;

public class NetException extends IBException {

	private static final long serialVersionUID = 1L;

	public NetException(String message) {
		super(message);
	}

	public NetException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetException(Throwable cause) {
		super(cause);
	}
}
