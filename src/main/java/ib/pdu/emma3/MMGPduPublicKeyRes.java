/*
 * Server reply in the opening exchange: encodeBody writes the key as a byte array followed by two
 * four-byte ints, and decodeBody reads them back in that order. randomValue and serverTime fit the
 * parameters of MMGPduCryptoReq.makeCI_RV_ST, and publicKey fits the serverPubKey argument of its
 * encode.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The server public key (X.509 DER) with the random value and server time the client echoes
 * back in CI_RV_ST.
 */
public class MMGPduPublicKeyRes extends MMGPdu {

	private byte[] publicKey = null;
	/**
	 * Both ints are -1 until set, and makeCI_RV_ST writes them as text, so makeCI_RV_ST("c", -1,
	 * -1) gives "c_-1_-1".
	 */
	private int randomValue = -1;
	private int serverTime = -1;

	@Override
	public int getPduType() {
		return 16842754;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeBytes(out, publicKey);
		out.writeInt(randomValue);
		out.writeInt(serverTime);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		publicKey = readBytes(body);
		randomValue = body.getInt();
		serverTime = body.getInt();
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public int getRandomValue() {
		return randomValue;
	}

	public void setRandomValue(int randomValue) {
		this.randomValue = randomValue;
	}

	public int getServerTime() {
		return serverTime;
	}

	public void setServerTime(int serverTime) {
		this.serverTime = serverTime;
	}
}
