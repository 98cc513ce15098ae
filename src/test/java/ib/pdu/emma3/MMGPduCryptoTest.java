/*
 * Checks the PDU encryption layers without a server. A session check answer is wrapped in a
 * symmetric envelope with each of two methods and must decode back to the same key. A run info
 * request is encrypted for one key pair while its CI_RV_ST is signed with another; each part must
 * open only with the matching key, and decoding with the wrong private key or none must throw
 * PduException.
 */
package ib.pdu.emma3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MMGPduCryptoTest {

	@Test
	void envelopeRoundTripsForSeedAndAes() throws Exception {
		// Registers the crypto provider before any cipher is used.
		ProviderUtil.addProvider();
		byte[] key = new byte[32];
		key[0] = 7;
		// The same key is used for both methods; each round trip must return the message key set
		// for that method.
		for (int method : new int[] { 1001, 1002 }) {
			MMGPduSesChkRes res = new MMGPduSesChkRes();
			res.setClientMsgKey("m" + method);
			ByteBuffer packet = MMGPduCrypto.encode(res, key, method);
			MMGPduSesChkRes opened = (MMGPduSesChkRes) new EMMA3PduBuilder().decodePdu(packet, key, method);
			assertEquals("m" + method, opened.getClientMsgKey());
		}
	}

	@Test
	void requestOpensOnlyWithTheMatchingServerKey() throws Exception {
		ProviderUtil.addProvider();
		IBKeyPairGenerator server = keyPair();
		IBKeyPairGenerator other = keyPair();
		MMGPduRunInfoReq req = new MMGPduRunInfoReq();
		req.setClientId("c1");
		// The CI_RV_ST is encrypted with the other pair's private key, while the request itself
		// goes to the server pair's public key.
		req.setCI_RV_ST(MMGPduCryptoReq.encryptCI_RV_ST("c1_1_2".getBytes(), other.getPrivate()));
		byte[] packet = req.encode(server.getPublic(), new byte[32]).array();

		MMGPduRunInfoReq opened = new MMGPduRunInfoReq();
		opened.decode(ByteBuffer.wrap(packet), server.getPrivate());
		assertEquals("c1", opened.getClientId());
		// The CI_RV_ST opens only with the other pair's public key; the server's public key gives
		// null instead of an exception.
		assertEquals("c1_1_2", new String(opened.getCI_RV_ST(other.getPublic())));
		assertNull(opened.getCI_RV_ST(server.getPublic()));
		// The request opens only with the server's private key; the other private key and the
		// keyless decode both throw PduException.
		assertThrows(PduException.class, () -> new MMGPduRunInfoReq().decode(ByteBuffer.wrap(packet), other.getPrivate()));
		assertThrows(PduException.class, () -> new MMGPduRunInfoReq().decode(ByteBuffer.wrap(packet)));
	}

	private static IBKeyPairGenerator keyPair() throws Exception {
		IBKeyPairGenerator generator = new IBKeyPairGenerator();
		generator.generateKeyPair();
		return generator;
	}
}
