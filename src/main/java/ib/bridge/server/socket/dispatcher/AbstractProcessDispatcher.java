/*
 * Runs one selector loop over a set of sessions. Other threads hand sessions in through a
 * concurrent queue and wake the selector, and the loop registers them itself on its own thread.
 * Each read event decodes one PDU, makes a handler with newHandler and runs it synchronously in
 * process, so a slow handler delays every session on this dispatcher. A read or processing failure
 * closes the session through the session manager, which rolls back its transaction.
 */
package ib.bridge.server.socket.dispatcher;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.bridge.server.socket.transaction.TransactionManager;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.pdu.bridge.BridgePdu;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selector thread serving the sessions added to it: each PDU read is run through a handler made
 * by newHandler.
 */
public abstract class AbstractProcessDispatcher extends AbstractDispatcher {

	static final Logger logger = LoggerFactory.getLogger(AbstractProcessDispatcher.class);

	protected final AbstractSocketUnitFactory factory;
	protected final Selector selector;
	private final Queue<EBServerSession> newSessions = new ConcurrentLinkedQueue<EBServerSession>();

	public AbstractProcessDispatcher(AbstractSocketUnitFactory factory, String name) throws SysException {
		setName(name);
		this.factory = factory;
		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 * Queues the session; the dispatcher thread registers its channel for reading.
	 */
	public void addSessionToDispatcher(EBServerSession session) {
		newSessions.add(session);
		// Wakes a blocked select so the new session is registered without waiting up to 100 ms.
		selector.wakeup();
	}

	protected abstract AbstractProcessHandler newHandler(BridgePdu pdu, EBServerSession session);

	/**
	 * Runs after every select (at most 100 ms apart). Does nothing here.
	 */
	protected void onIdle() {
	}

	public void run() {
		// The loop never ends; an exception in one pass is logged and the next pass starts.
		while (true) {
			try {
				EBServerSession session = null;
				while ((session = newSessions.poll()) != null) {
					try {
						session.getSocketChannel().getChannel().register(selector, SelectionKey.OP_READ, session);
					} catch (ClosedChannelException e) {
						// The channel closed before registration, so the session is dropped
						// instead of registered.
						closeSession(session);
					}
				}
				// Times out after 100 ms so queued sessions and onIdle are served even with no
				// traffic.
				selector.select(100L);
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// Selected keys must be removed by hand; left in the set, a key would be
					// handled again on the next pass.
					keys.remove();
					if (key.isValid() && key.isReadable()) {
						read((EBServerSession) key.attachment());
					}
				}
				onIdle();
			} catch (Exception e) {
				logger.error("Exception occurred in {}.", getName(), e);
			}
		}
	}

	private void read(EBServerSession session) {
		BridgePdu pdu = null;
		try {
			// A NetException or PduException from decoding ends the session instead of retrying.
			pdu = factory.getPduBuilderInstance().decodePdu(session.getSocketChannel(), session.getSymmKey(), session.getCryptoMethod());
		} catch (NetException | PduException e) {
			logger.info("SESSION READ FAIL. [CC={}/{}:{}] {}", session.getClientCode(), session.getClientIpAddr(), session.getClientPort(), e.getMessage());
			closeSession(session);
			return;
		}
		process(newHandler(pdu, session), session);
	}

	/**
	 * onEnque, doProcess, then commits a transaction still open whose autoCommit is on.
	 */
	protected void process(AbstractProcessHandler handler, EBServerSession session) {
		TransactionManager tranManager = factory.getTransactionManager();
		try {
			handler.onEnque();
			handler.doProcess();
			// A transaction the handler left open is committed here only when autoCommit is set;
			// otherwise it stays open in the manager.
			TransactionInfo tranInfo = tranManager.getTransactionInfo(session);
			if (tranInfo != null && tranInfo.isAutoCommit()) {
				tranManager.commitTransaction(session);
			}
		} catch (Exception e) {
			logger.error("Exception occurred while processing. [CC={}]", session.getClientCode(), e);
			// Any handler failure closes the session, which also rolls back its transaction.
			closeSession(session);
		}
	}

	protected void closeSession(EBServerSession session) {
		factory.getSessionManager().closeSession(session.getSocketChannel().getChannel());
	}
}
