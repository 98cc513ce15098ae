/*
 * A two-field reply: encodeBody writes the message key as a string and then the result code as a
 * four-byte int, and decodeBody reads them in that order.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The client's answer to an MT report; 1000 commits the report, anything else rolls it back.
 */
public class MMGPduMtReportRes extends MMGPdu {

	private String clientMsgKey = null;
	/**
	 * Stays -1 until it is set or decoded, so an unset reply carries -1, which is not 1000.
	 */
	private int mtResCode = -1;

	@Override
	public int getPduType() {
		return 16908298;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeString(out, clientMsgKey);
		out.writeInt(mtResCode);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		clientMsgKey = readString(body);
		mtResCode = body.getInt();
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public int getMtResCode() {
		return mtResCode;
	}

	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}
}
