/*
 * Test harness that starts one bridge server for the whole JVM and drives it the way a client
 * program would. server() builds the server lazily and records its socket unit factory; every
 * Client connects to that factory's listener port, and billingOn can force the billing callback
 * on. A Client writes its own database rows and makes a key pair and a random symmetric key. Each
 * connect, register or auth then opens a fresh channel that begins with the public key exchange,
 * and close removes the rows again. sql, db and drain are shared helpers for setup and checks.
 */
package ib.bridge.emma3;

import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.bridge.emma3.server.EMMA3BridgeServer;
import ib.bridge.emma3.server.factory.EMMA3SocketUnitFactory;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.exception.IBException;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma3.MMGPduAuthClientReq;
import ib.pdu.emma3.MMGPduAuthClientRes;
import ib.pdu.emma3.MMGPduCryptoReq;
import ib.pdu.emma3.MMGPduPublicKeyRegReq;
import ib.pdu.emma3.MMGPduPublicKeyRegRes;
import ib.pdu.emma3.MMGPduPublicKeyReq;
import ib.pdu.emma3.MMGPduPublicKeyRes;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one server from conf/ for all tests and plays a client program against it.
 */
public class BridgeTestSupport {

	/** Turns the billing callback on for the tests that need it; bridge.cf keeps it off. */
	public static volatile boolean billingOn = false;

	/**
	 * Shared by every test class in the JVM; it is built once by server() and never replaced.
	 */
	static EMMA3BridgeServer server = null;
	public static AbstractSocketUnitFactory factory = null;

	/**
	 * Synchronized so that test classes calling it at the same time still start only one server;
	 * every later call returns the running instance.
	 */
	public static synchronized EMMA3BridgeServer server() throws IBException {
		if (server == null) {
			server = new EMMA3BridgeServer() {
				@Override
				protected AbstractSocketUnitFactory newSocketUnitFactoryInstance(int lnsOrder) throws IBException {
					// Kept in the static field as the server creates it, because tests read the
					// listener port and the attach file handler from this factory rather than from
					// the server.
					factory = new EMMA3SocketUnitFactory(this, lnsOrder) {
						@Override
						public boolean getIsUseBillingCallback() {
							// Either flag turns the callback on, so setting billingOn affects
							// sessions served by this factory without editing the configuration.
							return billingOn || super.getIsUseBillingCallback();
						}
					};
					return factory;
				}
			};
			server.init(0);
			// Daemon so the running server does not keep the test JVM alive once the tests end.
			server.setDaemon(true);
			server.start();
		}
		return server;
	}

	public static Connection db() throws Exception {
		IBConfiguration cf = IBConfiguration.getInstance("db.cf");
		// A key missing from db.cf falls back to an empty string and is handed to the driver as it
		// stands.
		return DriverManager.getConnection(cf.get("bridge.db.url", ""), cf.get("bridge.db.user", ""), cf.get("bridge.db.password", ""));
	}

	public static void sql(String sql, Object... args) throws Exception {
		try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are 1-based, so args[0] fills the first placeholder; the number
				// of args must match the placeholders in the statement.
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Drains a queue and gives back the PDUs it held.
	 */
	public static List<BridgePdu> drain(IBFlexNIOQue que) throws Exception {
		List<BridgePdu> pdus = new ArrayList<BridgePdu>();
		byte[] data;
		// getFromHead yields null once the queue is empty, which ends the loop, so the queue is
		// left empty afterwards.
		while ((data = que.getFromHead()) != null) {
			IBPduWrapper wrapper = new IBPduWrapper();
			wrapper.decode(data);
			pdus.add(wrapper.getPdu());
		}
		return pdus;
	}

	/**
	 * One client program: its row in the database, its key pair and one connection at a time.
	 */
	public static class Client implements AutoCloseable {

		public final String id;
		public final String code;
		public static final String PWD = "pw";
		public final byte[] pubKey;
		public final byte[] priKey;
		public SocketChannel sc = null;
		public MMGPduPublicKeyRes keyRes = null;
		/**
		 * Filled with random bytes in the constructor and sent with each encrypted request; the
		 * tests decrypt the server's enveloped answers with the same bytes.
		 */
		public final byte[] symmKey = new byte[32];

		/**
		 * Inserts the client (all services on, one session of each type) without a key.
		 */
		public Client(String id, String... columnValues) throws Exception {
			server();
			this.id = id;
			this.code = "C" + id;
			// IGNORE keeps one shared group row across clients instead of failing on the second
			// insert.
			sql("INSERT IGNORE INTO eb_client_group (group_code, group_credit_check_yn) VALUES ('GTEST', 'Y')");
			// Removes any row left behind by an earlier run so the insert below cannot clash on
			// the same client_id.
			sql("DELETE FROM eb_client WHERE client_id = ?", id);
			sql("INSERT INTO eb_client (client_id, client_pwd, client_code, group_code) VALUES (?, ?, ?, 'GTEST')", id, PWD, code);
			// columnValues are read as pairs of column name and value, for example ("use_smsmt",
			// "N"); an odd count makes columnValues[i + 1] throw.
			for (int i = 0; i < columnValues.length; i += 2) {
				sql("UPDATE eb_client SET " + columnValues[i] + " = ? WHERE client_id = ?", columnValues[i + 1], id);
			}
			IBKeyPairGenerator generator = new IBKeyPairGenerator();
			generator.generateKeyPair();
			pubKey = generator.getPublic();
			priKey = generator.getPrivate();
			new SecureRandom().nextBytes(symmKey);
		}

		/**
		 * Connects and does the public key request.
		 */
		public MMGPduPublicKeyRes connect() throws Exception {
			// Any earlier connection is closed first, so a Client holds at most one channel at a
			// time.
			closeChannel();
			sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", factory.getListenerPort()));
			// Non-blocking, which is why write loops until the buffer is drained and
			// closedByServer polls.
			sc.configureBlocking(false);
			write(new MMGPduPublicKeyReq().encode());
			// The first answer on every connection must be the public key response; any other PDU
			// makes this cast throw.
			keyRes = (MMGPduPublicKeyRes) read();
			return keyRes;
		}

		/**
		 * Built from the random value and server time of the last public key response, so connect
		 * must have run first.
		 */
		public byte[] ciRvSt() {
			return MMGPduCryptoReq.makeCI_RV_ST(id, keyRes.getRandomValue(), keyRes.getServerTime());
		}

		/**
		 * Stores the client's public key as a registration would.
		 */
		public Client storeKey() throws Exception {
			sql("UPDATE eb_client SET public_key = ? WHERE client_id = ?", pubKey, id);
			return this;
		}

		/**
		 * Opens a new connection and sends the registration encrypted with the server's public key
		 * and this client's symmetric key; returns the server's result code.
		 */
		public int register(String password) throws Exception {
			connect();
			MMGPduPublicKeyRegReq req = new MMGPduPublicKeyRegReq();
			req.setClientId(id);
			req.setClientPassword(password);
			req.setCI_RV_ST(ciRvSt());
			req.setPublicKey(pubKey);
			write(req.encode(keyRes.getPublicKey(), symmKey));
			return ((MMGPduPublicKeyRegRes) read()).getAuthResCode();
		}

		public int auth(String sessionType) throws Exception {
			return auth(sessionType, null);
		}

		/**
		 * Authenticates on a new connection; a null CI_RV_ST sends the right one.
		 */
		public int auth(String sessionType, byte[] encryptedCiRvSt) throws Exception {
			// Every call opens a new connection, so an earlier session stays open only if the
			// caller takes its channel out of sc first.
			connect();
			MMGPduAuthClientReq req = new MMGPduAuthClientReq();
			req.setClientId(id);
			req.setCryptoMethod(1000);
			req.setCryptoKeySize((short) 128);
			req.setSessionType(sessionType);
			req.setPduVersion("3.0");
			req.setEmmaVersion("3.0.0");
			req.setSessionCharset("UTF-8");
			// The default CI_RV_ST is encrypted with this client's private key, which the server
			// can check only against a stored public key (see storeKey).
			req.setCI_RV_ST(encryptedCiRvSt != null ? encryptedCiRvSt : MMGPduCryptoReq.encryptCI_RV_ST(ciRvSt(), priKey));
			write(req.encode(keyRes.getPublicKey(), symmKey));
			return ((MMGPduAuthClientRes) read()).getAuthResCode();
		}

		public void write(ByteBuffer buf) throws Exception {
			// A non-blocking write may take only part of the buffer, so it is repeated until
			// nothing remains.
			while (buf.hasRemaining()) {
				sc.write(buf);
			}
		}

		public BridgePdu read() throws Exception {
			return new EMMA3PduBuilder().decodePdu(sc, 5000L);
		}

		/**
		 * True where the server closed the connection.
		 */
		public boolean closedByServer() throws Exception {
			// Polls for up to 5 seconds: end of stream (-1) means the server closed the channel,
			// an arriving byte means it is still open, and a timeout also gives false.
			ByteBuffer buf = ByteBuffer.allocate(1);
			long end = System.currentTimeMillis() + 5000L;
			while (System.currentTimeMillis() < end) {
				int n = sc.read(buf);
				if (n < 0) {
					return true;
				}
				if (n > 0) {
					return false;
				}
				Thread.sleep(5);
			}
			return false;
		}

		private void closeChannel() throws Exception {
			if (sc != null) {
				sc.close();
			}
		}

		@Override
		public void close() throws Exception {
			// Deletes both the client row and its relay address rows; the latter are keyed by
			// client code, not by id.
			closeChannel();
			sql("DELETE FROM eb_client WHERE client_id = ?", id);
			sql("DELETE FROM eb_client_rsaddress WHERE client_code = ?", code);
		}
	}
}
