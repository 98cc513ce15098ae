package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * Base of the requests sent before a session has a symmetric key. Body = byte[] RSA(server public
 * key, 32-byte symmetric key) + byte[] method-1001 cipher text of the subclass's own fields.
 * The client builds it with {@link #encode(byte[], byte[])}; the server opens it with
 * {@link #decode(ByteBuffer, byte[])}.
 */
public abstract class MMGPduCryptoReq extends MMGPdu {

	/**
	 * Each subclass writes clientId in its own encodeFields, so it travels only inside the
	 * encrypted fields.
	 */
	protected String clientId = null;
	/** CI_RV_ST as the client made it; each request writes it where its fields put it. */
	protected byte[] CI_RV_ST = null;

	/**
	 * These stay null until encode(serverPubKey, symmKey) runs or a server-side decode completes,
	 * and encodeBody refuses to write while either array is null.
	 */
	private byte[] symmKey = null;
	private byte[] encSymmKey = null;
	private byte[] encFields = null;
	/**
	 * This is set only for the duration of decode(buf, serverPriKey) and cleared in its finally
	 * block, so the private key is not kept on the object.
	 */
	private byte[] serverPriKey = null;

	protected abstract void encodeFields(DataOutputStream out) throws IOException;

	protected abstract void decodeFields(ByteBuffer buf) throws PduException;

	/**
	 * Client side: closes the fields with symmKey (32 bytes) and symmKey with the server public key
	 * (X.509 DER), then returns the packet.
	 */
	public ByteBuffer encode(byte[] serverPubKey, byte[] symmKey) throws SysException {
		if (symmKey == null || symmKey.length != 32) {
			throw new SysException("symmetric key must be 32 bytes");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bos);
			encodeFields(out);
			out.flush();
		} catch (IOException e) {
			throw new SysException(e);
		}
		// Both arrays must be set before encode() runs, because encodeBody throws while either one
		// is null.
		this.encSymmKey = MMGPduCrypto.rsaPublic(Cipher.ENCRYPT_MODE, serverPubKey, symmKey);
		this.encFields = MMGPduCrypto.encrypt(bos.toByteArray(), symmKey, MMGPduCrypto.CRYPTO_SEED);
		this.symmKey = symmKey;
		return encode();
	}

	/**
	 * Server side: reads the packet and opens it with the server private key (PKCS#8 DER).
	 */
	public void decode(ByteBuffer buf, byte[] serverPriKey) throws PduException {
		// super.decode reaches decodeBody, which reads the key from this field. The finally block
		// clears it whether decoding succeeds or throws.
		this.serverPriKey = serverPriKey;
		try {
			super.decode(buf);
		} finally {
			this.serverPriKey = null;
		}
	}

	/**
	 * Refused: a crypto request can only be opened with the server private key.
	 */
	@Override
	public void decode(ByteBuffer buf) throws PduException {
		throw new PduException("crypto request needs the server private key");
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Sets CI_RV_ST as the client made it: encrypted with its private key, or plain in a public
	 * key registration.
	 */
	public void setCI_RV_ST(byte[] CI_RV_ST) {
		this.CI_RV_ST = CI_RV_ST;
	}

	/**
	 * The 32-byte symmetric key this request was opened (or built) with.
	 */
	public byte[] getSymmKey(byte[] serverPriKey) {
		return symmKey;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		// The plain encode() inherited from MMGPdu ends up here. Only encode(serverPubKey,
		// symmKey) fills both arrays first.
		if (encSymmKey == null || encFields == null) {
			throw new IOException("crypto request is built with encode(serverPubKey, symmKey)");
		}
		writeBytes(out, encSymmKey);
		writeBytes(out, encFields);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		if (serverPriKey == null) {
			throw new PduException("no server private key");
		}
		// These are read in the same order encodeBody writes them: the wrapped key, then the
		// cipher text.
		byte[] encKey = readBytes(body);
		byte[] enc = readBytes(body);
		byte[] key;
		byte[] plain;
		try {
			key = MMGPduCrypto.rsaPrivate(Cipher.DECRYPT_MODE, serverPriKey, encKey);
			// A key that unwraps to any length other than 32 is rejected before it reaches
			// decrypt.
			if (key == null || key.length != 32) {
				throw new PduException("invalid symmetric key");
			}
			plain = MMGPduCrypto.decrypt(enc, key, MMGPduCrypto.CRYPTO_SEED);
		} catch (SysException e) {
			throw new PduException("cannot open crypto request", e);
		}
		// Bytes left over after decodeFields mean the subclass layout differs from what the sender
		// wrote, so the request is refused.
		ByteBuffer fields = ByteBuffer.wrap(plain);
		decodeFields(fields);
		if (fields.hasRemaining()) {
			throw new PduException("wrong field length");
		}
		// The crypto state is stored only after the fields parse with nothing left over. A failed
		// decode leaves these three as they were.
		this.encSymmKey = encKey;
		this.encFields = enc;
		this.symmKey = key;
	}

	/**
	 * Client side: the plain CI_RV_ST, "<clientId>_<randomValue>_<serverTime>" in the default charset.
	 */
	public static byte[] makeCI_RV_ST(String clientId, int randomValue, int serverTime) {
		// getBytes() uses the platform default charset. Example: "c1", 42, 100 gives "c1_42_100",
		// and a negative randomValue of -5 gives "c1_-5_100".
		return (clientId + "_" + randomValue + "_" + serverTime).getBytes();
	}

	/**
	 * Client side: closes a plain CI_RV_ST with the client private key (PKCS#8 DER).
	 */
	public static byte[] encryptCI_RV_ST(byte[] plain, byte[] clientPriKey) throws SysException {
		return MMGPduCrypto.rsaPrivate(Cipher.ENCRYPT_MODE, clientPriKey, plain);
	}

	/**
	 * Opens an encrypted CI_RV_ST with the client public key; null where it does not open.
	 */
	protected static byte[] openCI_RV_ST(byte[] encrypted, byte[] clientPubKey) {
		// A null input, like any failure below, yields null instead of an exception.
		if (encrypted == null || clientPubKey == null) {
			return null;
		}
		try {
			return MMGPduCrypto.rsaPublic(Cipher.DECRYPT_MODE, clientPubKey, encrypted);
		} catch (Exception e) {
			return null;
		}
	}
}
