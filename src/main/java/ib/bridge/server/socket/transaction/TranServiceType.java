package ib.bridge.server.socket.transaction;

/**
 * Service of a transaction.
 */
public enum TranServiceType {
	SMS, URL, MMS, LMS;

	/**
	 * 0 SMS, 1 URL, 2 MMS, 3 LMS.
	 */
	public int typeByInteger() {
		// Follows declaration order, so reordering or inserting constants changes every stored
		// service code.
		return ordinal();
	}
}
