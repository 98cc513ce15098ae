/*
 * Frames a list of attach file keys as an int count followed by each key's string. This is the
 * same count-then-items layout the file and recipient lists use.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of attach file keys: int count + items.
 */
public class MMGPStructAttachFileKeys {

	private List<MMGPStructAttachFileKey> attachFileKeyList = new ArrayList<MMGPStructAttachFileKey>();

	void encode(DataOutputStream out) throws IOException {
		out.writeInt(attachFileKeyList.size());
		for (MMGPStructAttachFileKey key : attachFileKeyList) {
			key.encode(out);
		}
	}

	void decode(ByteBuffer buf) throws PduException {
		int count = BridgePdu.readCount(buf);
		// A new list replaces the old one on each decode, so keys added beforehand do not survive
		// it.
		attachFileKeyList = new ArrayList<MMGPStructAttachFileKey>(count);
		for (int i = 0; i < count; i++) {
			MMGPStructAttachFileKey key = new MMGPStructAttachFileKey();
			key.decode(buf);
			attachFileKeyList.add(key);
		}
	}

	public List<MMGPStructAttachFileKey> getAttachFileKeyList() {
		return attachFileKeyList;
	}

	public void addAttachFileKey(MMGPStructAttachFileKey key) {
		attachFileKeyList.add(key);
	}
}
