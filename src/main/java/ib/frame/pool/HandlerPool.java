package ib.frame.pool;

import ib.frame.exception.IBException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of at most size handlers, made on demand by createHandler.
 */
public abstract class HandlerPool<T> {

	private final int size;
	private final Deque<T> idle = new ArrayDeque<T>();
	private int created = 0;

	public HandlerPool(int size) {
		this.size = size;
	}

	protected abstract T createHandler() throws IBException;

	/**
	 * An idle handler, a new one while fewer than size exist, else null.
	 */
	public synchronized T get() throws IBException {
		if (!idle.isEmpty()) {
			return idle.poll();
		}
		if (created < size) {
			T handler = createHandler();
			// Counted only after createHandler succeeds, so a failed create does not use up a
			// slot.
			created++;
			return handler;
		}
		return null;
	}

	public synchronized void put(T handler) {
		// push with poll is last-in, first-out: the most recently returned handler is handed out
		// first.
		idle.push(handler);
	}
}
