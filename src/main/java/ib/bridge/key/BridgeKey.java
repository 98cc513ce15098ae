package ib.bridge.key;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.frame.util.DateUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridge keys of accepted messages: bridge id + S (SMS, URL) or M (MMS) + yyyyMMddHHmmss +
 * 6-digit sequence, unique within the bridge.
 */
public class BridgeKey {

	private static final AtomicInteger seq = new AtomicInteger(0);

	public static String getBridgeSmsKey(String clientMsgKey, AbstractSocketUnitFactory unitFactory) {
		return getKey("S", unitFactory);
	}

	public static String getBridgeMmsKey(String clientMsgKey, AbstractSocketUnitFactory unitFactory) {
		return getKey("M", unitFactory);
	}

	private static String getKey(String kind, AbstractSocketUnitFactory unitFactory) {
		// floorMod keeps the sequence in 0..999999 after the counter wraps to negative values;
		// e.g. -1 gives 999999.
		int n = Math.floorMod(seq.getAndIncrement(), 1000000);
		return unitFactory.getBridgeId() + kind + DateUtil.getCurrentDateString("yyyyMMddHHmmss") + String.format("%06d", n);
	}
}
