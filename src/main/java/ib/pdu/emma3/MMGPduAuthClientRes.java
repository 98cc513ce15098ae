/*
 * Answers an auth request with one result code. encodeBody writes it with writeInt and decodeBody
 * reads it with getInt, so the body is exactly four bytes.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Answer to MMGPduAuthClientReq.
 */
public class MMGPduAuthClientRes extends MMGPdu {

	private int authResCode = -1;

	@Override
	public int getPduType() {
		return 16842758;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		out.writeInt(authResCode);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		authResCode = body.getInt();
	}

	public int getAuthResCode() {
		return authResCode;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}
}
