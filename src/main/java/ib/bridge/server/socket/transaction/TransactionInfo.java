/*
 * Carries the state of one session's open transaction from the handler that starts it to the
 * commit or rollback in TransactionManager. startTransaction builds it with the handler and async
 * flag, which stay fixed for its life. Handlers fill the other fields through chained setters, and
 * HandlerHelper's putToTail sets tranCount when it queues the PDU. On commit the starting
 * handler's doCommitCallback receives it, while rollback reads only the PDU.
 */
package ib.bridge.server.socket.transaction;

import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.pdu.bridge.BridgePdu;

/**
 * The open transaction of a session. Setters return this so they can be chained.
 */
public class TransactionInfo {

	private final AbstractProcessHandler handler;
	private final boolean asyncTran;
	/**
	 * Null means rollback has nothing to re-queue; only an EMBPduMtReportReq here is put back into
	 * the session's report queue.
	 */
	private BridgePdu pdu = null;
	private TranServiceType tranServiceType = null;
	private String contentSummary = null;
	private String tranDate = null;
	private boolean reservedYn = false;
	private String tranKey = null;
	private boolean autoCommit = true;
	/**
	 * Stays 0 until a putToTail call with this transaction sets it to the PDU's recipient count.
	 */
	private int tranCount = 0;

	/**
	 * Package-private, so only code in this package, such as TransactionManager.startTransaction,
	 * can create one.
	 */
	TransactionInfo(AbstractProcessHandler handler, boolean asyncTran) {
		this.handler = handler;
		this.asyncTran = asyncTran;
	}

	/** The handler that started the transaction; its doCommitCallback runs on commit. */
	AbstractProcessHandler getHandler() {
		return handler;
	}

	public boolean isAsyncTran() {
		return asyncTran;
	}

	public BridgePdu getPdu() {
		return pdu;
	}

	public TransactionInfo setPdu(BridgePdu pdu) {
		this.pdu = pdu;
		return this;
	}

	public TranServiceType getTranServiceType() {
		return tranServiceType;
	}

	public TransactionInfo setTranServiceType(TranServiceType tranServiceType) {
		this.tranServiceType = tranServiceType;
		return this;
	}

	public String getContentSummary() {
		return contentSummary;
	}

	public TransactionInfo setContentSummary(String contentSummary) {
		this.contentSummary = contentSummary;
		return this;
	}

	public String getTranDate() {
		return tranDate;
	}

	public TransactionInfo setTranDate(String tranDate) {
		this.tranDate = tranDate;
		return this;
	}

	public boolean getReservedYn() {
		return reservedYn;
	}

	public TransactionInfo setReservedYn(boolean reservedYn) {
		this.reservedYn = reservedYn;
		return this;
	}

	public String getTranKey() {
		return tranKey;
	}

	public TransactionInfo setTranKey(String tranKey) {
		this.tranKey = tranKey;
		return this;
	}

	/** On (the default): the dispatcher commits the transaction once the handler is done. */
	public boolean isAutoCommit() {
		return autoCommit;
	}

	public TransactionInfo setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
		return this;
	}

	public int getTranCount() {
		return tranCount;
	}

	public TransactionInfo setTranCount(int tranCount) {
		this.tranCount = tranCount;
		return this;
	}
}
