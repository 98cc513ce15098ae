package ib.bridge.server.socket.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.bridge.server.socket.transaction.TransactionManager;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Handles one PDU of a dispatched session: the dispatcher calls onEnque, then doProcess.
 */
public abstract class AbstractProcessHandler {

	protected AbstractDispatcher dispatcher = null;
	protected BridgePdu pduInstance = null;
	protected EBServerSession session = null;
	protected AbstractSocketUnitFactory unitFactory = null;
	protected TransactionManager tranManager = null;
	/**
	 * Never set in this class.
	 */
	protected TransactionInfo tranInfo = null;
	protected String bridgeId = null;

	public AbstractProcessHandler(AbstractDispatcher dispatcher, BridgePdu pdu, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		this.dispatcher = dispatcher;
		this.pduInstance = pdu;
		this.session = session;
		this.unitFactory = unitFactory;
		this.tranManager = unitFactory.getTransactionManager();
		this.bridgeId = unitFactory.getBridgeId();
	}

	/**
	 * Runs before doProcess, e.g. to start a transaction. Does nothing here.
	 */
	public void onEnque() throws IBException {
	}

	/**
	 * Called on the dispatcher thread after onEnque. A runtime exception thrown here closes the
	 * session.
	 */
	public abstract void doProcess();

	/**
	 * Runs when the transaction this handler started is committed. Does nothing here.
	 */
	public void doCommitCallback(TransactionInfo tranInfo) throws SysException {
	}

	/**
	 * Writes the whole buffer to the session's (non-blocking) channel.
	 */
	public void writePdu(ByteBuffer buf, EBServerSession session) throws NetException {
		SocketChannel sc = session.getSocketChannel().getChannel();
		try {
			// A non-blocking channel can write 0 bytes while its send buffer is full. The loop
			// then sleeps 1 ms and retries until all is sent, and the dispatcher thread waits all
			// that time.
			while (buf.hasRemaining()) {
				if (sc.write(buf) == 0) {
					ThreadUtil.sleep(1L);
				}
			}
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}
	}
}
