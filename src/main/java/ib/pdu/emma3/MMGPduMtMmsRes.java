package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Answer to MMGPduMtMmsReq: the shared fields, then the keys of the attach files the server
 * lacks (the client sends them with an MMGPduMtFileReq).
 */
public class MMGPduMtMmsRes extends MMGPduMtRes {

	private MMGPStructAttachFileKeys attachFileKeys = new MMGPStructAttachFileKeys();

	@Override
	public int getPduType() {
		return 16908294;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		// The shared response fields lead, and the lacking keys come after rsId.
		super.encodeBody(out);
		attachFileKeys.encode(out);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		super.decodeBody(body);
		// A fresh struct is made per decode, so keys added earlier are dropped.
		attachFileKeys = new MMGPStructAttachFileKeys();
		attachFileKeys.decode(body);
	}

	public MMGPStructAttachFileKeys getAttachFileKeys() {
		return attachFileKeys;
	}

	/**
	 * This appends to the current struct. After a decode, that is the decoded one.
	 */
	public void addAttachFileKey(MMGPStructAttachFileKey key) {
		attachFileKeys.addAttachFileKey(key);
	}
}
