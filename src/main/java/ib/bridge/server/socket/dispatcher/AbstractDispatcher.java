package ib.bridge.server.socket.dispatcher;

/**
 * A thread that hands connections or PDUs on to handlers.
 */
public abstract class AbstractDispatcher extends Thread {
}
