package ib.bridge.server.billing.callback;

/**
 * Stand-in for the outside billing service (not available here): its answers.
 */
public enum BridgeBillingResult {
	SUCCESS, EXCEED, BLOCKED_USER, INVALID_USER, INVALID_APPROACH, INTERNAL_ERROR
}
