/*
 * Builds transaction key strings from caller values, the current second and a process-wide
 * counter.
 */
package ib.frame.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transaction keys: bridge id + listener index + yyyyMMddHHmmss + 6-digit sequence.
 */
public class TransactionKey {

	private static final AtomicInteger seq = new AtomicInteger(0);

	public static String getKey(String bridgeId, int listenerIndex) {
		// floorMod keeps the result in 0..999999 even after the counter overflows to negative;
		// e.g. 1000005 gives "000005".
		int n = Math.floorMod(seq.getAndIncrement(), 1000000);
		return bridgeId + listenerIndex + DateUtil.getCurrentDateString("yyyyMMddHHmmss")
				+ String.format("%06d", n);
	}
}
