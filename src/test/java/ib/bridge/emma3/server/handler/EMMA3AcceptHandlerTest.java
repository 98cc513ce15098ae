/*
 * Exercises the exchanges a client program does right after connecting: the public key request,
 * key registration, run and block info, and client authentication for the session types. Each test
 * creates its own Client with a unique id, so rows from other tests do not interfere. run and
 * block info answers come back inside an encrypted envelope, which open() unwraps with the
 * client's symmetric key. Refused authentications must also close the connection, which
 * closedByServer checks.
 */
package ib.bridge.emma3.server.handler;

import static ib.bridge.emma3.BridgeTestSupport.server;
import static ib.bridge.emma3.BridgeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.bridge.emma3.BridgeTestSupport;
import ib.bridge.emma3.BridgeTestSupport.Client;
import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma3.MMGPduBlockInfoReq;
import ib.pdu.emma3.MMGPduBlockInfoRes;
import ib.pdu.emma3.MMGPduCrypto;
import ib.pdu.emma3.MMGPduCryptoReq;
import ib.pdu.emma3.MMGPduPublicKeyRes;
import ib.pdu.emma3.MMGPduRunInfoReq;
import ib.pdu.emma3.MMGPduRunInfoRes;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The one-shot exchanges and the session opening, as a client program does them.
 */
class EMMA3AcceptHandlerTest {

	@Test
	void publicKeyRequestGivesServerKeyRandomValueAndTime() throws Exception {
		try (Client client = new Client("t_pubkey")) {
			MMGPduPublicKeyRes res = client.connect();
			assertArrayEquals(server().getServerPubKey(), res.getPublicKey());
			// Server time is in seconds, so it is compared with the local clock divided by 1000
			// and allowed 60 seconds of drift.
			assertTrue(Math.abs(System.currentTimeMillis() / 1000 - res.getServerTime()) < 60);
		}
	}

	@Test
	void publicKeyRegistrationStoresTheKeyOnce() throws Exception {
		try (Client client = new Client("t_reg")) {
			// A wrong password gives 1004 and stores nothing; the right one gives 1000 and stores
			// the key; a second registration is refused with 1005.
			assertEquals(1004, client.register("wrong"));
			assertNull(storedKey(client.id));
			assertEquals(1000, client.register(Client.PWD));
			assertArrayEquals(client.pubKey, storedKey(client.id));
			assertEquals(1005, client.register(Client.PWD));
		}
		try (Client unknown = new Client("t_reg_unknown")) {
			// The row is removed again so the server no longer knows this id and answers 1001;
			// close later deletes nothing further.
			sql("DELETE FROM eb_client WHERE client_id = ?", unknown.id);
			assertEquals(1001, unknown.register(Client.PWD));
		}
	}

	@Test
	void runInfoGivesRelayAddressAndFlagsUnderTheRequestKey() throws Exception {
		// storeKey is needed because the server checks the CI_RV_ST against the stored public key;
		// two services are switched off to see them reflected in the flags.
		try (Client client = new Client("t_run", "use_smsmt", "N", "use_mmsmo", "N").storeKey()) {
			sql("INSERT INTO eb_client_rsaddress (client_code, conn_host, conn_port) VALUES (?, '127.0.0.1', 7000)", client.code);
			client.connect();
			MMGPduRunInfoReq req = new MMGPduRunInfoReq();
			req.setClientId(client.id);
			req.setLastBlock("0");
			req.setCI_RV_ST(MMGPduCryptoReq.encryptCI_RV_ST(client.ciRvSt(), client.priKey));
			client.write(req.encode(client.keyRes.getPublicKey(), client.symmKey));

			MMGPduRunInfoRes res = (MMGPduRunInfoRes) open(client);
			assertEquals(1000, res.getAuthResCode());
			assertEquals("127.0.0.1:7000", res.getRsAddresses().get(0));
			// The answer names method 1001, the same method open() uses to unwrap the envelope.
			assertEquals(1001, res.getCryptoMethod());
			assertEquals('N', res.getUseSmsMt());
			assertEquals('Y', res.getUseCallbackUrl());
			assertEquals('N', res.getUseMmsMo());
			assertEquals(1, res.getCntSessionMt());
		}
	}

	@Test
	void headerWithHugeBodyLengthIsRefusedAtOnce() throws Exception {
		try (Client client = new Client("t_huge")) {
			client.sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", BridgeTestSupport.factory.getListenerPort()));
			client.sc.configureBlocking(false);
			// A header alone, type then a body length just under Integer.MAX_VALUE; the server has
			// to close the channel instead of waiting for or allocating such a body.
			client.write(ByteBuffer.allocate(8).putInt(16842753).putInt(Integer.MAX_VALUE - 8).flip());
			assertTrue(client.closedByServer());
		}
	}

	@Test
	void blockInfoAnswersUnderTheRequestKey() throws Exception {
		try (Client client = new Client("t_block").storeKey()) {
			client.connect();
			MMGPduBlockInfoReq req = new MMGPduBlockInfoReq();
			req.setClientId(client.id);
			req.setLastBlock("0");
			req.setCI_RV_ST(MMGPduCryptoReq.encryptCI_RV_ST(client.ciRvSt(), client.priKey));
			client.write(req.encode(client.keyRes.getPublicKey(), client.symmKey));

			MMGPduBlockInfoRes res = (MMGPduBlockInfoRes) open(client);
			assertEquals(1000, res.getAuthResCode());
			assertEquals('N', res.getChangedBlockInfo());
		}
	}

	@Test
	void clientAuthenticationOpensSessionOrRefusesAndCloses() throws Exception {
		try (Client client = new Client("t_auth").storeKey()) {
			assertEquals(1000, client.auth("MTS"));
			// The first MTS channel is kept open and taken out of sc, so the next auth does not
			// close it and finds the MTS session already taken (1006).
			try (SocketChannel open = client.sc) {
				client.sc = null;
				assertEquals(1006, client.auth("MTS"));
				assertTrue(client.closedByServer());
				// An MTR session is accepted while the MTS session is still open; the first
				// channel closes when this try block ends.
				assertEquals(1000, client.auth("MTR"));
			}
			// A CI_RV_ST with the wrong content, though encrypted with the right key, is refused
			// with 1002 and the connection is closed.
			assertEquals(1002, client.auth("MTS", MMGPduCryptoReq.encryptCI_RV_ST("t_auth_1_2".getBytes(), client.priKey)));
			assertTrue(client.closedByServer());
		}
		try (Client unknown = new Client("t_auth_unknown")) {
			// This client has no stored public key, so authentication fails with 1002.
			assertEquals(1002, unknown.auth("MTS"));
		}
	}

	@Test
	void moSessionsAreAccepted() throws Exception {
		try (Client client = new Client("t_mo").storeKey()) {
			assertEquals(1000, client.auth("SMOR"));
			assertEquals(1000, client.auth("MMOR"));
		}
	}

	/**
	 * Reads the method-1001 envelope of a run or block info answer and opens it.
	 */
	private static BridgePdu open(Client client) throws Exception {
		MMGPduCrypto crypto = (MMGPduCrypto) client.read();
		// The envelope is opened with the client's symmetric key and method 1001, and the plain
		// bytes are decoded as an ordinary PDU.
		return new EMMA3PduBuilder().decodePdu(ByteBuffer.wrap(crypto.getBuffer(client.symmKey, 1001)));
	}

	private static byte[] storedKey(String clientId) throws Exception {
		try (Connection conn = BridgeTestSupport.db();
				PreparedStatement ps = conn.prepareStatement("SELECT public_key FROM eb_client WHERE client_id = ?")) {
			ps.setString(1, clientId);
			ResultSet rs = ps.executeQuery();
			// The row is expected to exist; a NULL public_key column reads back as null, which the
			// registration test relies on.
			rs.next();
			return rs.getBytes(1);
		}
	}
}
