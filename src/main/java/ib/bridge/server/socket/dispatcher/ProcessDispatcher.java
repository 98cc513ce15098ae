/*
 * Dispatches one session type by mapping it to the factory's matching handler method; the MTR type
 * also feeds queued reports to its idle sessions.
 */
package ib.bridge.server.socket.dispatcher;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.frame.exception.SysException;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;

import java.nio.channels.SelectionKey;

/**
 * Dispatcher of one session type: 1001 MTS, 1002 MTR, 1003 SMO, 1004 MMO.
 */
public class ProcessDispatcher extends AbstractProcessDispatcher {

	private final int sessionType;

	public ProcessDispatcher(AbstractSocketUnitFactory factory, int sessionType, String name) throws SysException {
		super(factory, name);
		this.sessionType = sessionType;
	}

	@Override
	protected AbstractProcessHandler newHandler(BridgePdu pdu, EBServerSession session) {
		switch (sessionType) {
		case 1001: return factory.newMTSHandlerInstance(this, pdu, session, factory);
		case 1002: return factory.newMTRHandlerInstance(this, pdu, session, factory);
		case 1003: return factory.newSMOHandlerInstance(this, pdu, session, factory);
		// Any type other than 1001 to 1003 gets the MMO handler, not only 1004.
		default: return factory.newMMOHandlerInstance(this, pdu, session, factory);
		}
	}

	/**
	 * MTR: each session with no open transaction is sent the next report of its client.
	 */
	@Override
	protected void onIdle() {
		if (sessionType != 1002) {
			return;
		}
		for (SelectionKey key : selector.keys()) {
			EBServerSession session = (EBServerSession) key.attachment();
			// Sends one report per session per idle pass. A session with an open transaction
			// waits, so reports go out one transaction at a time.
			if (!key.isValid() || !session.getReportRecvYn() || factory.getTransactionManager().getTransactionInfo(session) != null) {
				continue;
			}
			try {
				// getFromHead takes the entry off the client's queue; null means no report is
				// waiting.
				byte[] data = TranQueFactory.getReportQueInstance(session.getClientCode()).getFromHead();
				if (data != null) {
					IBPduWrapper wrapper = new IBPduWrapper();
					wrapper.decode(data);
					// The report goes through the same process path as a client PDU, so its
					// handler may open a transaction that holds back further reports until
					// committed.
					process(newHandler(wrapper.getPdu(), session), session);
				}
			} catch (Exception e) {
				logger.error("Exception occurred while taking a report. [CC={}]", session.getClientCode(), e);
			}
		}
	}
}
