/*
 * Sends one message key: encodeBody writes it as a string and decodeBody reads it back, with
 * nothing else in the body.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Session check from the client.
 */
public class MMGPduSesChkReq extends MMGPdu {

	private String clientMsgKey = null;

	@Override
	public int getPduType() {
		// Type code for this check; each PDU class shown here returns a different one.
		return 16908303;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeString(out, clientMsgKey);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		clientMsgKey = readString(body);
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}
}
