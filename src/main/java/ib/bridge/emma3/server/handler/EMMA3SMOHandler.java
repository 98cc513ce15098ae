/*
 * Process handler for SMO PDUs. The constructor passes the dispatcher, PDU, session and unit
 * factory straight to AbstractProcessHandler, and the socket unit factory creates it through
 * newSMOHandlerInstance.
 */
package ib.bridge.emma3.server.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.pdu.bridge.BridgePdu;

public class EMMA3SMOHandler extends AbstractProcessHandler {

	public EMMA3SMOHandler(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		super(dispatcher, data, session, unitFactory);
	}

	public void doProcess() {
	}

}
