package ib.bridge.server.socket;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The listener thread: accepts connections on the listener's port (all addresses) and runs an
 * accept handler for each on a thread of its own.
 */
public abstract class AbstractSocketBridgeServer extends AbstractDispatcher {

	private static final Logger log = LoggerFactory.getLogger(AbstractSocketBridgeServer.class);

	protected AbstractSocketUnitFactory unitFactory = null;
	private ServerSocketChannel ssc = null;

	/**
	 * Creates the unit factory and binds the listener's port; accepting starts with start().
	 */
	public void init(int lnsOrder) throws IBException {
		// The factory has to exist first, since the port to bind comes from its listener settings.
		unitFactory = newSocketUnitFactoryInstance(lnsOrder);
		setName("Listener-" + lnsOrder);
		try {
			ssc = ServerSocketChannel.open();
			// Binds on all addresses; the port is taken from here on, even before start().
			ssc.bind(new InetSocketAddress(unitFactory.getListenerPort()));
		} catch (IOException e) {
			throw new NetException("can't listen on port " + unitFactory.getListenerPort(), e);
		}
		log.info("Listener {} bound to port {}.", lnsOrder, unitFactory.getListenerPort());
	}

	protected abstract AbstractSocketUnitFactory newSocketUnitFactoryInstance(int lnsOrder) throws IBException;

	public void run() {
		// Loops until the server channel is closed; a failed accept is logged and the loop goes
		// on.
		while (ssc.isOpen()) {
			SocketChannel sc = null;
			try {
				sc = ssc.accept();
				// Must be non-blocking: a dispatcher later registers it with a selector, and
				// register throws IllegalBlockingModeException for a blocking channel.
				sc.configureBlocking(false);
				// One thread per connection, so a slow handshake doesn't hold up accept.
				new Thread(unitFactory.newAcceptHandlerInstance(this, sc, unitFactory)).start();
			} catch (Exception e) {
				log.error("Exception occurred when accepting connection.", e);
				// Closes a channel whose setup failed so it isn't left open.
				if (sc != null) {
					try {
						sc.close();
					} catch (IOException x) {
					}
				}
			}
		}
	}
}
