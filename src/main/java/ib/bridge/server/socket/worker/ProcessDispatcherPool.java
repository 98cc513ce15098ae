/*
 * Builds a pool of running ProcessDispatchers for one session type, named name-Dispatcher-0,
 * name-Dispatcher-1 and so on.
 */
package ib.bridge.server.socket.worker;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.dispatcher.ProcessDispatcher;
import ib.frame.exception.SysException;

/**
 * Creates and starts count dispatchers (at least one) for one session type.
 */
public class ProcessDispatcherPool extends AbstractDispatcherPool {

	public ProcessDispatcherPool(AbstractSocketUnitFactory factory, int sessionType, String name, int count) throws SysException {
		// A count of 0 or below still makes one dispatcher, so getDispatcherByRoundRobin never
		// meets an empty list.
		for (int i = 0; i < Math.max(count, 1); i++) {
			ProcessDispatcher dispatcher = new ProcessDispatcher(factory, sessionType, name + "-Dispatcher-" + i);
			dispatchers.add(dispatcher);
			dispatcher.start();
		}
	}
}
