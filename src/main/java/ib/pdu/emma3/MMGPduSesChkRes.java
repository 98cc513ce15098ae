/*
 * Session check answer PDU whose body is the single client message key string, written by
 * encodeBody and read back by decodeBody; getPduType gives the fixed type code the decoder
 * matches.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Answer to a session check: echoes the client message key.
 */
public class MMGPduSesChkRes extends MMGPdu {

	private String clientMsgKey = null;

	@Override
	public int getPduType() {
		return 16908304;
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
