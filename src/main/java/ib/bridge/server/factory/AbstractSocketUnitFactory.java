/*
 * Builds and holds the shared parts of one socket listener. The constructor reads bridge.cf once.
 * It takes the listener's own keys under listener.<n>. and the global dispatcher and billing keys,
 * then makes one dispatcher pool per enabled session type (1001 MTS, 1002 MTR, 1003 SMO, 1004
 * MMO). A disabled type leaves its pool getter returning null. The session manager is built over
 * the same TransactionManager that dispatchers and handlers get from getTransactionManager, so
 * closing a session rolls back that session's open transaction. Subclasses supply the PDU builder
 * and convertor, the handler factories and the pooled auth handlers.
 */
package ib.bridge.server.factory;

import ib.bridge.authentication.IAuthHandler;
import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TransactionManager;
import ib.bridge.server.socket.worker.AbstractDispatcherPool;
import ib.bridge.server.socket.worker.ProcessDispatcherPool;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.util.IPduBuilder;

import java.nio.channels.SocketChannel;

/**
 * Parts of one socket listener. Reads conf/bridge.cf (bridge id, the listener's settings,
 * dispatchers, billing callback) and owns the session manager, the transaction manager and the
 * dispatcher pools; the pools of used session types are created and started here.
 */
public abstract class AbstractSocketUnitFactory extends AbstractUnitFactory {

	/**
	 * The listener this factory serves, returned by getBridgeServerInstacne.
	 */
	private final AbstractSocketBridgeServer bridgeServer;
	/**
	 * The n of the listener.<n>. keys; AbstractAcceptHandler copies it through getListenerIndex.
	 */
	private final int listenerIndex;

	/**
	 * Port the listener binds on all addresses; 18700 when listener.<n>.port is absent.
	 */
	protected int cfListenerPort;
	/**
	 * Read from listener.<n>.auth.handler.count (default 4) and left to subclasses, which pool the
	 * auth handlers.
	 */
	protected int cfAuthHandlerCount;
	/**
	 * Folder for MMS attachments; the constructor makes it end in a slash so file names can be
	 * appended directly.
	 */
	protected String cfFilePathMmt;
	/**
	 * The dispatcher switches and counts below come from global dispatcher.* keys, so every
	 * listener gets the same values, unlike the listener.<n>. keys.
	 */
	protected boolean cfUseMTSDispatcher;
	protected boolean cfUseMTRDispatcher;
	protected boolean cfUseSMODispatcher;
	protected boolean cfUseMMODispatcher;
	protected int cfMTSDispatcherCount;
	protected int cfMTRDispatcherCount;
	protected int cfSMODispatcherCount;
	protected int cfMMODispatcherCount;
	/**
	 * Only the flag depends on billing.callback.use (off by default); the billingCallback object
	 * is built either way.
	 */
	protected boolean cfUseBillingCallback;

	/**
	 * Field initializers run in declaration order, so tranManager must stay above sessionManager,
	 * which is built from it; moved below, the session manager would get null.
	 */
	private final TransactionManager tranManager = new TransactionManager();
	private final EBServerSessionManager sessionManager = new EBServerSessionManager(tranManager);
	private final BridgeBillingCallback billingCallback = new BridgeBillingCallback();
	/**
	 * Null for any type whose dispatcher.<type>.use is false, so callers must check the matching
	 * isCfUse flag or null before using a pool.
	 */
	private final AbstractDispatcherPool mtsDispatcherPool;
	private final AbstractDispatcherPool mtrDispatcherPool;
	private final AbstractDispatcherPool smoDispatcherPool;
	private final AbstractDispatcherPool mmoDispatcherPool;

	public AbstractSocketUnitFactory(AbstractSocketBridgeServer bridgeServer, int lnsOrder) throws IBException {
		IBConfiguration cf = IBConfiguration.getInstance("bridge.cf");
		// Prefix of the per-listener keys; lnsOrder 2 reads listener.2.port,
		// listener.2.attach.path and so on.
		String lns = "listener." + lnsOrder + ".";

		this.bridgeServer = bridgeServer;
		this.listenerIndex = lnsOrder;
		// BridgeKey puts this id at the front of every message key it makes.
		bridgeId = cf.get("bridge.id", "BRIDGE01");
		cfListenerPort = cf.getInt(lns + "port", 18700);
		cfAuthHandlerCount = cf.getInt(lns + "auth.handler.count", 4);
		cfFilePathMmt = cf.get(lns + "attach.path", "./attachfiles/mmsmt/");
		// Makes a value like ./files into ./files/.
		if (!cfFilePathMmt.endsWith("/")) {
			cfFilePathMmt += "/";
		}
		cfUseMTSDispatcher = cf.getBoolean("dispatcher.mts.use", true);
		cfUseMTRDispatcher = cf.getBoolean("dispatcher.mtr.use", true);
		cfUseSMODispatcher = cf.getBoolean("dispatcher.smo.use", true);
		cfUseMMODispatcher = cf.getBoolean("dispatcher.mmo.use", true);
		cfMTSDispatcherCount = cf.getInt("dispatcher.mts.count", 1);
		cfMTRDispatcherCount = cf.getInt("dispatcher.mtr.count", 1);
		cfSMODispatcherCount = cf.getInt("dispatcher.smo.count", 1);
		cfMMODispatcherCount = cf.getInt("dispatcher.mmo.count", 1);
		cfUseBillingCallback = cf.getBoolean("billing.callback.use", false);

		// The codes 1001 to 1004 must match those ProcessDispatcher and EBServerSessionManager
		// switch on; changing one means changing all three.
		mtsDispatcherPool = newPool(cfUseMTSDispatcher, 1001, "MTS", cfMTSDispatcherCount);
		mtrDispatcherPool = newPool(cfUseMTRDispatcher, 1002, "MTR", cfMTRDispatcherCount);
		smoDispatcherPool = newPool(cfUseSMODispatcher, 1003, "SMO", cfSMODispatcherCount);
		mmoDispatcherPool = newPool(cfUseMMODispatcher, 1004, "MMO", cfMMODispatcherCount);
	}

	/**
	 * No ProcessDispatcherPool is built for a disabled type; a SysException from building one
	 * aborts the whole factory.
	 */
	private AbstractDispatcherPool newPool(boolean use, int sessionType, String name, int count) throws SysException {
		return use ? new ProcessDispatcherPool(this, sessionType, name, count) : null;
	}

	public AbstractSocketBridgeServer getBridgeServerInstacne() {
		return bridgeServer;
	}

	public int getListenerIndex() {
		return listenerIndex;
	}

	public int getListenerPort() {
		return cfListenerPort;
	}

	public EBServerSessionManager getSessionManager() {
		return sessionManager;
	}

	public TransactionManager getTransactionManager() {
		return tranManager;
	}

	public AbstractDispatcherPool getMTSDispatcherPool() {
		return mtsDispatcherPool;
	}

	public AbstractDispatcherPool getMTRDispatcherPool() {
		return mtrDispatcherPool;
	}

	public AbstractDispatcherPool getSMODispatcherPool() {
		return smoDispatcherPool;
	}

	public AbstractDispatcherPool getMMODispatcherPool() {
		return mmoDispatcherPool;
	}

	public boolean isCfUseMTSDispatcher() {
		return cfUseMTSDispatcher;
	}

	public boolean isCfUseMTRDispatcher() {
		return cfUseMTRDispatcher;
	}

	public boolean isCfUseSMODispatcher() {
		return cfUseSMODispatcher;
	}

	public boolean isCfUseMMODispatcher() {
		return cfUseMMODispatcher;
	}

	public boolean getIsUseBillingCallback() {
		return cfUseBillingCallback;
	}

	/**
	 * The one billing callback shared by the listener's handlers.
	 */
	public BridgeBillingCallback getBillingCallbackInstance() {
		return billingCallback;
	}

	/**
	 * AbstractProcessDispatcher calls this on every read event, passing the session's key and
	 * crypto method to decodePdu.
	 */
	public abstract IPduBuilder getPduBuilderInstance();

	public abstract IPduConvertor getPduConvertorInstance();

	public abstract AbstractAcceptHandler newAcceptHandlerInstance(AbstractDispatcher dispatcher, SocketChannel sc, AbstractSocketUnitFactory unitFactory) throws IBException;

	/**
	 * ProcessDispatcher calls the handler factory of its session type once per PDU read, and for
	 * MTR also once per report taken from the report queue.
	 */
	public abstract AbstractProcessHandler newMTSHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newMTRHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newSMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newMMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory);

	/**
	 * Takes a handler from the pool; null while all are out. Give it back with finishAuthHandlerInstance.
	 */
	public abstract IAuthHandler getAuthHandlerInstance() throws IBException;

	/**
	 * Counterpart of getAuthHandlerInstance; returning the handler in a finally block makes a
	 * failed verifyAuth still give it back.
	 */
	public abstract void finishAuthHandlerInstance(IAuthHandler authHandler);
}
