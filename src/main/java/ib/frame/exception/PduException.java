/*
 * IBException subtype with no added state; BridgePdu and IBPduWrapper throw it when a packet can't
 * be decoded.
 */
package ib.frame.exception;

public class PduException extends IBException {

	private static final long serialVersionUID = 1L;

	public PduException(String message) {
		super(message);
	}

	public PduException(String message, Throwable cause) {
		super(message, cause);
	}

	public PduException(Throwable cause) {
		super(cause);
	}
}
