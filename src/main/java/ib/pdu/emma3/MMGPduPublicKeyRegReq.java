/*
 * Supplies the fields that MMGPduCryptoReq encrypts. encodeFields writes the id, password,
 * CI_RV_ST and public key in order, and decodeFields reads them back the same way from the already
 * decrypted bytes. The parent then rejects the request if any bytes are left over.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Registers the client public key (X.509 DER). CI_RV_ST is carried plain, since the server does
 * not know the key yet.
 */
public class MMGPduPublicKeyRegReq extends MMGPduCryptoReq {

	private String clientPassword = null;
	private byte[] publicKey = null;

	@Override
	public int getPduType() {
		return 16842763;
	}

	@Override
	protected void encodeFields(DataOutputStream out) throws IOException {
		writeString(out, clientId);
		writeString(out, clientPassword);
		writeBytes(out, CI_RV_ST);
		writeBytes(out, publicKey);
	}

	@Override
	protected void decodeFields(ByteBuffer buf) throws PduException {
		clientId = readString(buf);
		clientPassword = readString(buf);
		CI_RV_ST = readBytes(buf);
		publicKey = readBytes(buf);
	}

	public String getClientPassword() {
		return clientPassword;
	}

	public void setClientPassword(String clientPassword) {
		this.clientPassword = clientPassword;
	}

	/**
	 * Returns the bytes as carried, with no opening step, unlike MMGPduRunInfoReq, which opens its
	 * copy with the client public key.
	 */
	public byte[] getCI_RV_ST() {
		return CI_RV_ST;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
