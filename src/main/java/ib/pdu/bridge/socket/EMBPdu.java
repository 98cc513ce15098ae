package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the bridge (EMB) PDUs: holds the division keys, which subclasses write first in their
 * body with {@link #encodeDivisionKeys} and read with {@link #decodeDivisionKeys}.
 */
public abstract class EMBPdu extends BridgePdu {

	/**
	 * Order matters: encodeDivisionKeys writes the keys in list order, and decodeDivisionKeys
	 * rebuilds them in the order read.
	 */
	private List<EMBPduDivisionKey> divisionKeys = new ArrayList<EMBPduDivisionKey>();

	public void clearDivisionKey() {
		divisionKeys.clear();
	}

	public void addDivisionKey(String key) {
		divisionKeys.add(new EMBPduDivisionKey(key));
	}

	/**
	 * Throws IndexOutOfBoundsException where there is no key at index.
	 */
	public EMBPduDivisionKey getDivisionKey(int index) {
		return divisionKeys.get(index);
	}

	protected void encodeDivisionKeys(DataOutputStream out) throws IOException {
		// An int count goes first, then each key as a string. The readStrings call in
		// decodeDivisionKeys has to consume exactly this layout.
		out.writeInt(divisionKeys.size());
		for (EMBPduDivisionKey key : divisionKeys) {
			writeString(out, key.getKey());
		}
	}

	protected void decodeDivisionKeys(ByteBuffer body) throws PduException {
		// Cleared first so that decoding into a reused instance does not append to earlier keys.
		divisionKeys.clear();
		for (String key : readStrings(body)) {
			addDivisionKey(key);
		}
	}

	/**
	 * Hex dump of the whole encoded packet, 16 bytes a line.
	 */
	public static String getPacketDump(BridgePdu pdu) {
		if (pdu == null) {
			return "null";
		}
		byte[] packet = pdu.encode().array();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < packet.length; i++) {
			// A new line starts every 16 bytes, led by the offset in 8 hex digits: byte 16 starts
			// "\n00000010:". The dump therefore begins with a line break.
			if (i % 16 == 0) {
				sb.append(String.format("%n%08X:", i));
			}
			// Masking keeps each byte in 00 to FF, so a byte of -1 prints as " FF".
			sb.append(String.format(" %02X", packet[i] & 0xff));
		}
		return sb.toString();
	}
}
