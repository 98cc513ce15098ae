package ib.bridge.server.socket.handler.helper;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;
import ib.pdu.bridge.socket.EMBPduMtReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks and queueing shared by the MT handlers.
 */
public class HandlerHelper {

	static final Logger logger = LoggerFactory.getLogger(HandlerHelper.class);

	/**
	 * 1009 where the session may not use the service (kind 0 SMS, 1 URL, 2 MMS), 1010 where
	 * there is no recipient, else 1000.
	 */
	public static int processMtReqCheck(EMBPduMtReq pdu, EBServerSession session, int kind) {
		// A kind other than 0, 1 or 2 matches no branch and always gets 1009.
		boolean allowed = (kind == 0 && session.getUseSmsMt()) || (kind == 1 && session.getUseCallbackUrl()) || (kind == 2 && session.getUseMmsMt());
		if (!allowed) {
			return 1009;
		}
		// Permission is checked first, so a session without the service gets 1009 even when there
		// are no recipients.
		if (pdu.getReceipientInfoCnt() < 1) {
			return 1010;
		}
		return 1000;
	}

	public static void putToTailSendQue(EMBPduMtReq pdu, EBServerSession session, AbstractDispatcher dispatcher, TransactionInfo tranInfo) throws SysException {
		putToTail(TranQueFactory.getSendQueInstance(), "SEND", pdu, dispatcher, tranInfo);
	}

	public static void putToTailTranQue(EMBPduMtReq pdu, EBServerSession session, AbstractDispatcher dispatcher, TransactionInfo tranInfo) throws SysException {
		putToTail(TranQueFactory.getTranQueInstance(), "TRAN", pdu, dispatcher, tranInfo);
	}

	/**
	 * Queues the PDU and sets the transaction's count to the number of recipients.
	 */
	private static void putToTail(IBFlexNIOQue que, String name, EMBPduMtReq pdu, AbstractDispatcher dispatcher, TransactionInfo tranInfo) throws SysException {
		// The PDU is queued before the count is set, so if putPdu throws, tranInfo is left
		// unchanged.
		TranQueFactory.putPdu(que, pdu);
		// tranInfo may be null; then the PDU is only queued and logged.
		if (tranInfo != null) {
			tranInfo.setTranCount(pdu.getReceipientInfoCnt());
		}
		// A null dispatcher is logged as an empty name.
		logger.debug("{} ENQUE. [{}/{}/{}]", name, pdu.getClientCode(), pdu.getBridgeKey(), dispatcher != null ? dispatcher.getName() : "");
	}
}
