/*
 * Gives out the pool's dispatchers in turn so that work spreads over them; ProcessDispatcherPool
 * fills the list in its constructor.
 */
package ib.bridge.server.socket.worker;

import ib.bridge.server.socket.dispatcher.AbstractDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatchers of one kind, handed out in turn.
 */
public abstract class AbstractDispatcherPool {

	protected final List<AbstractDispatcher> dispatchers = new ArrayList<AbstractDispatcher>();
	private int next = 0;

	public synchronized AbstractDispatcher getDispatcherByRoundRobin() {
		// The list must not be empty; with three dispatchers next runs 0, 1, 2, 0, and the lock
		// keeps concurrent callers from reading the same index.
		AbstractDispatcher dispatcher = dispatchers.get(next);
		next = (next + 1) % dispatchers.size();
		return dispatcher;
	}
}
