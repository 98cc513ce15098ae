/*
 * Base reply for MT requests: it writes the message key, a four-byte result code and an rsId in
 * that order, and decodeBody reads them back the same way. MMGPduMtMmsRes calls these first and
 * then appends its own key list, so the shared part always leads the body.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Fields shared by the SMS, URL, MMS and file MT responses, written in declaration order.
 */
public abstract class MMGPduMtRes extends MMGPdu {

	private String clientMsgKey = null;
	/**
	 * Stays -1 until it is set or decoded.
	 */
	private int mtResCode = -1;
	private String rsId = null;

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeString(out, clientMsgKey);
		out.writeInt(mtResCode);
		writeString(out, rsId);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		clientMsgKey = readString(body);
		mtResCode = body.getInt();
		rsId = readString(body);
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

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
}
