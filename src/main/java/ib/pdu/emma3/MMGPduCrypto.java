/*
 * Wraps an encoded packet as cipher text and supplies the package's cipher helpers. setBuffer, or
 * the static encode, closes a plain packet with encrypt; encodeBody writes the closed bytes,
 * decodeBody reads them, and getBuffer opens them with decrypt, so both sides need the same
 * symmetric key and method. symmetric picks the algorithm from the method and runs CBC with PKCS5
 * padding. The RSA helpers parse a DER key and run one RSA operation, turning any failure into a
 * SysException.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Carries one whole inner packet as cipher text. Also holds the cipher helpers of the package:
 * symmetric key = 16-byte key + 16-byte IV; method 1000 none, 1001 SEED/CBC, 1002 AES/CBC.
 */
public class MMGPduCrypto extends MMGPdu {

	public static final int CRYPTO_NONE = 1000;
	public static final int CRYPTO_SEED = 1001;
	public static final int CRYPTO_AES = 1002;

	private static final String RSA = "RSA/ECB/PKCS1Padding";

	/**
	 * Holds cipher text, not the plain packet; it stays null until setBuffer or decodeBody fills
	 * it.
	 */
	private byte[] buffer = null;

	@Override
	public int getPduType() {
		return 17039361;
	}

	/**
	 * Closes the plain packet with the symmetric key.
	 */
	public void setBuffer(byte[] plainPacket, byte[] symmKey, int cryptoMethod) throws SysException {
		this.buffer = encrypt(plainPacket, symmKey, cryptoMethod);
	}

	/**
	 * Opens the carried packet with the symmetric key.
	 */
	public byte[] getBuffer(byte[] symmKey, int cryptoMethod) throws SysException {
		return decrypt(buffer, symmKey, cryptoMethod);
	}

	/**
	 * Wraps the whole packet of pdu into a crypto packet.
	 */
	public static ByteBuffer encode(BridgePdu pdu, byte[] symmKey, int cryptoMethod) throws SysException {
		MMGPduCrypto crypto = new MMGPduCrypto();
		// The whole encoded packet of the inner pdu is encrypted, and the new crypto pdu is then
		// encoded with its own type.
		crypto.setBuffer(pdu.encode().array(), symmKey, cryptoMethod);
		return crypto.encode();
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeBytes(out, buffer);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		buffer = readBytes(body);
	}

	public static byte[] encrypt(byte[] data, byte[] symmKey, int cryptoMethod) throws SysException {
		return symmetric(Cipher.ENCRYPT_MODE, data, symmKey, cryptoMethod);
	}

	public static byte[] decrypt(byte[] data, byte[] symmKey, int cryptoMethod) throws SysException {
		return symmetric(Cipher.DECRYPT_MODE, data, symmKey, cryptoMethod);
	}

	private static byte[] symmetric(int mode, byte[] data, byte[] symmKey, int cryptoMethod) throws SysException {
		String algorithm;
		// Method 1000 returns the input unchanged before any key or null check, so it works with a
		// null key and passes null data through.
		if (cryptoMethod == CRYPTO_NONE) {
			return data;
		} else if (cryptoMethod == CRYPTO_SEED) {
			algorithm = "SEED";
		} else if (cryptoMethod == CRYPTO_AES) {
			algorithm = "AES";
		} else {
			// Unknown methods fail here, before the data and the key are looked at.
			throw new SysException("not supported crypto method:" + cryptoMethod);
		}
		// 32 bytes are needed: bytes 0 to 15 are the key and bytes 16 to 31 the IV. A 40-byte key
		// works, with bytes 32 to 39 ignored; a 31-byte key is rejected.
		if (data == null || symmKey == null || symmKey.length < 32) {
			throw new SysException("no data or invalid symmetric key");
		}
		try {
			// If no installed provider offers the cipher, for example SEED on a JDK with only its
			// default providers, getInstance throws and the catch below turns that into a
			// SysException.
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(symmKey, 0, 16, algorithm), new IvParameterSpec(symmKey, 16, 16));
			// Decrypting with the wrong key usually ends in a padding error here, which also
			// becomes a SysException.
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new SysException("symmetric cipher failed. method:" + cryptoMethod, e);
		}
	}

	/**
	 * RSA/ECB/PKCS1Padding with an X.509 DER public key.
	 */
	public static byte[] rsaPublic(int mode, byte[] x509Key, byte[] data) throws SysException {
		try {
			return rsa(mode, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Key)), data);
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("invalid public key", e);
		}
	}

	/**
	 * RSA/ECB/PKCS1Padding with a PKCS#8 DER private key.
	 */
	public static byte[] rsaPrivate(int mode, byte[] pkcs8Key, byte[] data) throws SysException {
		try {
			return rsa(mode, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8Key)), data);
		} catch (SysException e) {
			throw e;
		} catch (Exception e) {
			throw new SysException("invalid private key", e);
		}
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws SysException {
		try {
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(mode, key);
			// PKCS1 padding limits the data to the key length in bytes minus 11 when encrypting;
			// longer data fails in doFinal.
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new SysException("rsa cipher failed", e);
		}
	}
}
