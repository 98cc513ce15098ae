/*
 * Base for the handshake task of one connection. It copies the listener's index, port and bridge
 * id from the unit factory when built on the listener thread, before run starts on a thread of its
 * own.
 */
package ib.bridge.server.socket.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.frame.exception.IBException;

import java.nio.channels.SocketChannel;

/**
 * Runs the handshake of one accepted connection on a thread of its own.
 */
public abstract class AbstractAcceptHandler implements Runnable {

	protected AbstractDispatcher dispatcher = null;
	/**
	 * Already non-blocking when the listener hands it in.
	 */
	protected SocketChannel sc = null;
	protected AbstractSocketUnitFactory unitFactory = null;
	protected int listnerIndex = 0;
	protected int listenerPort = 0;
	protected String bridgeId = null;

	public AbstractAcceptHandler(AbstractDispatcher dispatcher, SocketChannel sc, AbstractSocketUnitFactory unitFactory) throws IBException {
		this.dispatcher = dispatcher;
		this.sc = sc;
		this.unitFactory = unitFactory;
		this.listnerIndex = unitFactory.getListenerIndex();
		this.listenerPort = unitFactory.getListenerPort();
		this.bridgeId = unitFactory.getBridgeId();
	}
}
