package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Asks for the run information (relay addresses, crypto, services, session counts, block data). CI_RV_ST is carried encrypted with the client private key.
 */
public class MMGPduRunInfoReq extends MMGPduCryptoReq {

	private String lastBlock = null;

	@Override
	public int getPduType() {
		return 16842755;
	}

	@Override
	protected void encodeFields(DataOutputStream out) throws IOException {
		// CI_RV_ST goes last. It is expected already encrypted with encryptCI_RV_ST before it is
		// set.
		writeString(out, clientId);
		writeString(out, lastBlock);
		writeBytes(out, CI_RV_ST);
	}

	@Override
	protected void decodeFields(ByteBuffer buf) throws PduException {
		clientId = readString(buf);
		lastBlock = readString(buf);
		CI_RV_ST = readBytes(buf);
	}

	/**
	 * CI_RV_ST opened with the client public key; null where the key is null or does not open it.
	 */
	public byte[] getCI_RV_ST(byte[] clientPubKey) {
		// The value is opened on every call and is not cached.
		return openCI_RV_ST(CI_RV_ST, clientPubKey);
	}

	public String getLastBlock() {
		return lastBlock;
	}

	public void setLastBlock(String lastBlock) {
		this.lastBlock = lastBlock;
	}
}
