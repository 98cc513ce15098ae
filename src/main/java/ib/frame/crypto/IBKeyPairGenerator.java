/*
 * Generates a 2048-bit RSA key pair and hands out its public and private halves as encoded byte
 * arrays.
 */
package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * RSA 2048 key pair; public key X.509 DER, private key PKCS#8 DER.
 */
public class IBKeyPairGenerator {

	/**
	 * Null until generateKeyPair runs, so getPublic and getPrivate throw NullPointerException when
	 * called before it.
	 */
	private KeyPair keyPair = null;

	public IBKeyPairGenerator() {
	}

	public void generateKeyPair() throws SysException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	public byte[] getPublic() {
		return keyPair.getPublic().getEncoded();
	}

	public byte[] getPrivate() {
		return keyPair.getPrivate().getEncoded();
	}
}
