package ib.bridge.server.socket.transaction;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.frame.exception.SysException;
import ib.pdu.bridge.socket.EMBPduMtReportReq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one open transaction per session.
 */
public class TransactionManager {

	static final Logger logger = LoggerFactory.getLogger(TransactionManager.class);

	/**
	 * Keyed by session; a second start for the same session replaces the first, which is then
	 * neither committed nor rolled back.
	 */
	private final Map<EBServerSession, TransactionInfo> transactions = new ConcurrentHashMap<EBServerSession, TransactionInfo>();

	/**
	 * Opens the session's transaction (auto-commit on), replacing one still open.
	 */
	public TransactionInfo startTransaction(AbstractProcessDispatcher dispatcher, AbstractProcessHandler handler, EBServerSession session, boolean asyncTran) {
		TransactionInfo tranInfo = new TransactionInfo(handler, asyncTran);
		transactions.put(session, tranInfo);
		return tranInfo;
	}

	/**
	 * The open transaction of the session, or null.
	 */
	public TransactionInfo getTransactionInfo(EBServerSession session) {
		return transactions.get(session);
	}

	/**
	 * Closes the transaction and runs the commit callback of the handler that started it.
	 */
	public void commitTransaction(EBServerSession session) {
		// Removed before the callback runs, so a repeated commit finds nothing and the callback
		// runs at most once per transaction.
		TransactionInfo tranInfo = transactions.remove(session);
		if (tranInfo == null) {
			return;
		}
		try {
			tranInfo.getHandler().doCommitCallback(tranInfo);
		} catch (SysException e) {
			// The transaction is already removed and is not restored when the callback fails.
			logger.error("Commit callback failed. [{}]", tranInfo.getTranKey(), e);
		}
	}

	/**
	 * Drops the transaction; a report that was being sent goes back into its report queue.
	 */
	public void rollbackTransaction(EBServerSession session) {
		// Only report PDUs are put back; any other open transaction is just dropped.
		TransactionInfo tranInfo = transactions.remove(session);
		if (tranInfo != null && tranInfo.getPdu() instanceof EMBPduMtReportReq) {
			try {
				TranQueFactory.putPdu(TranQueFactory.getReportQueInstance(session.getClientCode()), tranInfo.getPdu());
			} catch (SysException e) {
				// The report is not retried after a failed requeue.
				logger.error("Report lost on rollback. [{}]", session.getClientCode(), e);
			}
		}
	}
}
