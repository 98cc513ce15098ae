package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * First PDU of every connection: asks for the server public key. Empty body.
 */
public class MMGPduPublicKeyReq extends MMGPdu {

	@Override
	public int getPduType() {
		// Its response, MMGPduPublicKeyRes, uses this value plus one.
		return 16842753;
	}

	/**
	 * Nothing is written or read here; the PDU type alone identifies the request.
	 */
	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
	}
}
