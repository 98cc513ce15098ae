/*
 * Runs the socket bridge server for one listener and owns the server's key pair. `main` builds the
 * server, and `init` sets up the listener through the parent class before it loads or creates the
 * keys. The key bytes sit in two fields that the socket unit factory reads through the getters.
 * The keys are kept under ./cert as DER files, so they stay the same across restarts.
 */
package ib.bridge.emma3.server;

import ib.bridge.emma3.server.factory.EMMA3SocketUnitFactory;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3BridgeServer extends AbstractSocketBridgeServer {

	// LOGGER
	final static Logger	logger								= LoggerFactory.getLogger(EMMA3BridgeServer.class);
	/**
	 * Raw key bytes, null until setServerRSAKey runs, whether loaded from the DER file or freshly
	 * generated.
	 */
	private byte[]				serverPubKey						= null;
	private byte[]				serverPriKey				 		= null;

	public byte[] getServerPubKey()
	{
		return serverPubKey;
	}

	public byte[] getServerPriKey()
	{
		return serverPriKey;
	}

	@Override
	public void init(int lnsOrder) throws IBException {
		super.init(lnsOrder);
		setServerRSAKey();
		logger.debug("EmmaBridge EMMA3BridgeServer Listener initiated.");
	}

	/**
	 * Both key files are reused only if both exist. If either one is missing, a new pair is
	 * generated and both files are overwritten. Paths are relative to the process working
	 * directory.
	 */
	public void setServerRSAKey() throws IBException {

		try {
			// The checked reflection exceptions from provider registration are rethrown as
			// SysException, so key setup stops before any key is read.
			ProviderUtil.addProvider();
		} catch (IllegalAccessException e) {
			throw new SysException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new SysException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new SysException(e.getMessage(), e);
		}

		if (checkRSAKeyFile()) {
			serverPriKey = KeyUtil.loadKeyFromDer("./cert/bridge_pri.der");
			serverPubKey = KeyUtil.loadKeyFromDer("./cert/bridge_pub.der");
		} else {
			IBKeyPairGenerator keyGenerator = new IBKeyPairGenerator();
			keyGenerator.generateKeyPair();
			serverPriKey = keyGenerator.getPrivate();
			serverPubKey = keyGenerator.getPublic();

			// The new pair is written back so the next start loads the same keys instead of
			// generating another pair.
			KeyUtil.saveBuf("./cert/bridge_pri.der", serverPriKey);
			KeyUtil.saveBuf("./cert/bridge_pub.der", serverPubKey);
		}
	}

	private boolean checkRSAKeyFile() {
		File priFile = new File("./cert/bridge_pri.der");
		File pubFile = new File("./cert/bridge_pub.der");

		return priFile.exists() && pubFile.exists();
	}

	protected AbstractSocketUnitFactory newSocketUnitFactoryInstance(int lnsOrder) throws IBException {
		return new EMMA3SocketUnitFactory(this, lnsOrder);
	}

	public static void main(String[] args) throws Exception {
		EMMA3BridgeServer server = new EMMA3BridgeServer();
		// The first argument, if present, is parsed as the listener order and otherwise defaults
		// to 0. A non-integer argument fails with NumberFormatException before init runs.
		server.init(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
	}
}
