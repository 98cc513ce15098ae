package ib.bridge.server.billing.callback;

import ib.bridge.server.socket.transaction.TranServiceType;
import ib.frame.exception.NetException;

/**
 * Stand-in for the outside billing service (not available here). It bills nothing and answers
 * EXCEED (unpaid) unless a test sets another answer with setResult.
 */
public class BridgeBillingCallback {

	private static volatile BridgeBillingResult result = BridgeBillingResult.EXCEED;

	/**
	 * Sets the answer of every later call (for tests).
	 */
	public static void setResult(BridgeBillingResult result) {
		BridgeBillingCallback.result = result;
	}

	/**
	 * NetException stands for a failure to reach the billing service (this stand-in never throws it).
	 */
	public BridgeBillingResult doBillImmediately(String clientCode, String tranKey, TranServiceType type, int count, String billingInfo) throws NetException {
		return result;
	}
}
