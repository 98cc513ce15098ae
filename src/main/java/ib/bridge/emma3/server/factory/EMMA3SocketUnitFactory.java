/*
 * Builds the per-listener parts for the socket bridge: PDU builder and converter, accept handler,
 * and the MMO, MTR, MTS and SMO process handlers. It also lends out authentication handlers from a
 * fixed-size pool. The server's key pair is read through the owning bridge server, which must be
 * an EMMA3BridgeServer. Handlers taken with getAuthHandlerInstance are expected back through
 * finishAuthHandlerInstance, so the pool is not drained. The attachment file handler is created
 * lazily, once per factory.
 */
package ib.bridge.emma3.server.factory;

import ib.bridge.authentication.IAuthHandler;
import ib.bridge.emma3.authentication.EMMA3AuthHandler;
import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.bridge.emma3.pdu.util.EMMA3PduConvertor;
import ib.bridge.emma3.server.EMMA3BridgeServer;
import ib.bridge.emma3.server.handler.EMMA3AcceptHandler;
import ib.bridge.emma3.server.handler.EMMA3MMOHandler;
import ib.bridge.emma3.server.handler.EMMA3MTRHandler;
import ib.bridge.emma3.server.handler.EMMA3MTSHandler;
import ib.bridge.emma3.server.handler.EMMA3SMOHandler;
import ib.bridge.emma3.server.util.EMMA3AttachFileHandler;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.frame.exception.IBException;
import ib.frame.pool.HandlerPool;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.util.IPduBuilder;

import java.nio.channels.SocketChannel;

public class EMMA3SocketUnitFactory extends AbstractSocketUnitFactory {

	/**
	 * It is volatile so the double-checked creation below publishes a fully built instance to
	 * other threads.
	 */
	private volatile EMMA3AttachFileHandler emma3AttachFileHandlerInstance = null;

	/**
	 * It is created in the constructor right after super(...), so cfAuthHandlerCount must already
	 * be set by the parent constructor.
	 */
	private HandlerPool<EMMA3AuthHandler> authPool = null;

	public EMMA3SocketUnitFactory(AbstractSocketBridgeServer socketBridgeServer, int lnsOrder) throws IBException {
		super(socketBridgeServer, lnsOrder);
		initializeAuthHandlers();
	}

	private void initializeAuthHandlers() throws IBException {
		authPool = new HandlerPool<EMMA3AuthHandler>(cfAuthHandlerCount) {
			@Override
			protected EMMA3AuthHandler createHandler() throws IBException {
				return new EMMA3AuthHandler();
			}
		};
	}

	public byte[] getServerPublicKey() {
		// The cast throws ClassCastException if this factory was attached to a server of another
		// type.
		return ((EMMA3BridgeServer) getBridgeServerInstacne()).getServerPubKey();
	}

	public byte[] getServerPrivateKey() {
		return ((EMMA3BridgeServer) getBridgeServerInstacne()).getServerPriKey();
	}

	@Override
	public IPduBuilder getPduBuilderInstance() {
		// Each call returns a new builder, and no instance is shared between callers.
		return new EMMA3PduBuilder();
	}

	@Override
	public IPduConvertor getPduConvertorInstance() {
		return new EMMA3PduConvertor();
	}

	public AbstractAcceptHandler newAcceptHandlerInstance(
			AbstractDispatcher dispatcher, SocketChannel sc,
			AbstractSocketUnitFactory connectionUnitInfo) throws IBException {
		return new EMMA3AcceptHandler(dispatcher, sc, connectionUnitInfo);
	}

	public AbstractProcessHandler newMMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA3MMOHandler(dispatcher, data, session, unitFactory);
	}

	public AbstractProcessHandler newMTRHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA3MTRHandler(dispatcher, data, session, unitFactory);
	}

	public AbstractProcessHandler newMTSHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA3MTSHandler(dispatcher, data, session, unitFactory);
	}

	public AbstractProcessHandler newSMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA3SMOHandler(dispatcher, data, session, unitFactory);
	}

	public EMMA3AttachFileHandler getEMMA3AttachFileHandlerInstance() {
		// Double-checked locking: the outer check skips the lock once the handler exists, and the
		// inner check stops two threads from both creating it. The lock is the class object, so
		// creation is serialized across all factory instances even though each factory keeps its
		// own handler.
		if (emma3AttachFileHandlerInstance == null) {
			synchronized (EMMA3SocketUnitFactory.class) {
				if (emma3AttachFileHandlerInstance == null) {
					emma3AttachFileHandlerInstance = new EMMA3AttachFileHandler(this, cfFilePathMmt);
				}
			}
		}
		return emma3AttachFileHandlerInstance;
	}

	@Override
	public IAuthHandler getAuthHandlerInstance() throws IBException {
		// Borrows a handler from the pool. Each one taken must be returned with
		// finishAuthHandlerInstance.
		return authPool.get();
	}

	@Override
	public void finishAuthHandlerInstance(IAuthHandler authHandler) {
		// The cast means only handlers that came from this pool, or other EMMA3AuthHandler
		// instances, can be given back.
		authPool.put((EMMA3AuthHandler) authHandler);
	}
}
