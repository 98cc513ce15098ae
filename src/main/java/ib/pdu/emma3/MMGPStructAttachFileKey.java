/*
 * Wraps one attach file key string. encode and decode write and read only that string, and the key
 * list and file structures call them instead of handling the string themselves.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The client's key of one attach file.
 */
public class MMGPStructAttachFileKey {

	private String attachFileKey = null;

	public MMGPStructAttachFileKey() {
	}

	public MMGPStructAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
	}

	void encode(DataOutputStream out) throws IOException {
		BridgePdu.writeString(out, attachFileKey);
	}

	void decode(ByteBuffer buf) throws PduException {
		attachFileKey = BridgePdu.readString(buf);
	}

	public String getAttachFileKey() {
		return attachFileKey;
	}

	public void setAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
	}
}
