/*
 * Carries the session-opening request. encodeFields writes the client id, the crypto method and
 * key size, the session type, the version strings and charset, and then CI_RV_ST as bytes;
 * decodeFields reads them back in the same order. CI_RV_ST is held exactly as received, and
 * getCI_RV_ST opens it with the client public key through openCI_RV_ST.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens a session (MTS, MTR, SMOR or MMOR). CI_RV_ST is carried encrypted with the client private key.
 */
public class MMGPduAuthClientReq extends MMGPduCryptoReq {

	private int cryptoMethod = -1;
	private short cryptoKeySize = -1;
	private String sessionType = null;
	private String pduVersion = null;
	private String emmaVersion = null;
	private String sessionCharset = null;

	@Override
	public int getPduType() {
		return 16842757;
	}

	@Override
	protected void encodeFields(DataOutputStream out) throws IOException {
		writeString(out, clientId);
		out.writeInt(cryptoMethod);
		// The key size is a two-byte short placed between the 4-byte method and the strings, and
		// decoding with getShort must keep that width.
		out.writeShort(cryptoKeySize);
		writeString(out, sessionType);
		writeString(out, pduVersion);
		writeString(out, emmaVersion);
		writeString(out, sessionCharset);
		// The bytes go last, after all the strings, in the form in which they are held.
		writeBytes(out, CI_RV_ST);
	}

	@Override
	protected void decodeFields(ByteBuffer buf) throws PduException {
		clientId = readString(buf);
		cryptoMethod = buf.getInt();
		cryptoKeySize = buf.getShort();
		sessionType = readString(buf);
		pduVersion = readString(buf);
		emmaVersion = readString(buf);
		sessionCharset = readString(buf);
		CI_RV_ST = readBytes(buf);
	}

	/**
	 * CI_RV_ST opened with the client public key; null where the key is null or does not open it.
	 */
	public byte[] getCI_RV_ST(byte[] clientPubKey) {
		// Nothing is cached: each call opens the held bytes again with the given key.
		return openCI_RV_ST(CI_RV_ST, clientPubKey);
	}

	public int getCryptoMethod() {
		return cryptoMethod;
	}

	public void setCryptoMethod(int cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}

	public short getCryptoKeySize() {
		return cryptoKeySize;
	}

	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = cryptoKeySize;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public String getPduVersion() {
		return pduVersion;
	}

	public void setPduVersion(String pduVersion) {
		this.pduVersion = pduVersion;
	}

	public String getEmmaVersion() {
		return emmaVersion;
	}

	public void setEmmaVersion(String emmaVersion) {
		this.emmaVersion = emmaVersion;
	}

	public String getSessionCharset() {
		return sessionCharset;
	}

	public void setSessionCharset(String sessionCharset) {
		this.sessionCharset = sessionCharset;
	}
}
