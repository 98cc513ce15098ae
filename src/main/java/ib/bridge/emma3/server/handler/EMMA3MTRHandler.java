/*
 * Carries the MT report exchange on a client session. An internal report request is queued, sent
 * to the client, and kept in an open transaction until the client's report response arrives.
 * onEnque starts that transaction, and doProcess routes each PDU by its runtime type. A report
 * request is converted and written, and the matching response later commits or rolls back the
 * transaction stored for the session. Session-check requests are echoed back with their client
 * message key, and any other PDU type closes the session. Every write goes through doWritePdu,
 * which encrypts when the session has a crypto method and a key.
 */
package ib.bridge.emma3.server.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.wrapper.BufferedChannel;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma3.MMGPduCrypto;
import ib.pdu.emma3.MMGPduMtReportReq;
import ib.pdu.emma3.MMGPduMtReportRes;
import ib.pdu.emma3.MMGPduSesChkReq;
import ib.pdu.emma3.MMGPduSesChkRes;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3MTRHandler extends AbstractProcessHandler {

	// LOGGER
	final static Logger logger = LoggerFactory.getLogger(EMMA3MTRHandler.class);

	/**
	 * The session manager, channel and PDU converter are captured once in the constructor and used
	 * to close the session on errors and to write replies.
	 */
	protected EBServerSessionManager sessionManager = null;

	protected BufferedChannel sc = null;
	protected IPduConvertor pduConvertor = null;

	public EMMA3MTRHandler(AbstractDispatcher dispatcher, BridgePdu data,
			EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		super(dispatcher, data, session, unitFactory);

		sc = session.getSocketChannel();
		sessionManager = unitFactory.getSessionManager();
		pduConvertor = unitFactory.getPduConvertorInstance();
	}

	/**
	 * Only report requests open a transaction. Responses and session checks are handled without
	 * one.
	 */
	public void onEnque() throws SysException {
		if (pduInstance instanceof EMBPduMtReportReq) {
			// autoCommit is off, so the transaction stays open after the send, and
			// processReportRes ends it by commit or rollback. The PDU stored here is the one
			// processReportRes reads back for logging.
			tranInfo = unitFactory.getTransactionManager().startTransaction(
					(AbstractProcessDispatcher) dispatcher, this, session,
					false);
			tranInfo.setPdu(pduInstance);
			tranInfo.setAutoCommit(false);
		}
	}

	public void doProcess() {
		try {
			if (pduInstance instanceof EMBPduMtReportReq) {
				processReportReq((EMBPduMtReportReq) pduInstance);
			} else if(pduInstance instanceof MMGPduMtReportRes) {
				// MMGPduMtReportRes
				processReportRes((MMGPduMtReportRes) pduInstance);
			} else if (pduInstance instanceof MMGPduSesChkReq) {
				processSesChkReq((MMGPduSesChkReq) pduInstance);
			} else {
				processUnknownPdu(pduInstance);
			}
		} catch (Exception x) {
			logger.error("Exception occurred when LISTENER REPORT PROCESS.", x);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		}
	}

	/**
	 * Converts the internal report request into the client-side report PDU and writes it. On any
	 * failure the open transaction is rolled back before the session is closed, so the report is
	 * not left pending.
	 */
	private void processReportReq(EMBPduMtReportReq pEMBPMtReportReq) {
		try {
			MMGPduMtReportReq pMMGPMtReportReq = (MMGPduMtReportReq) pduConvertor.convertPdu(pEMBPMtReportReq, session, unitFactory);
			doWritePdu(pMMGPMtReportReq.encode(), session);

			logger.debug("LISTENER REPORT SEND. [{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]",
								pEMBPMtReportReq.getReportType(),
								pEMBPMtReportReq.getMtReportcode(),
								pEMBPMtReportReq.getClientMsgKey(),
								pEMBPMtReportReq.getRecipientNum(),
								pEMBPMtReportReq.getCarrier(),
								pEMBPMtReportReq.getDateSent(),
								pEMBPMtReportReq.getDateRslt(),
								pEMBPMtReportReq.getDateMtReport(),
								session != null ? session.getClientIpAddr() : "",
								session != null ? session.getClientPort() : "",
								session != null ? session.getClientCode() : "",
								dispatcher != null ? dispatcher.getName() : "");
		} catch (NetException x) {
			logger.error("NetException occurred when LISTENER REPORT SEND.", x);
			unitFactory.getTransactionManager().rollbackTransaction(session);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		} catch (PduException x) {
			logger.error("PduException occurred when LISTENER REPORT SEND.", x);
			unitFactory.getTransactionManager().rollbackTransaction(session);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		} catch (Exception x) {
			logger.error("Exception occurred when LISTENER REPORT SEND.", x);
			unitFactory.getTransactionManager().rollbackTransaction(session);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		}
	}

    private void processReportRes(MMGPduMtReportRes pMMGPMtReportRes) {
		EMBPduMtReportReq sendingPduInstance = null;
		// Takes the request stored in the session's transaction by onEnque rather than the PDU now
		// being handled, which is the response.
		BridgePdu pduInstance = unitFactory.getTransactionManager().getTransactionInfo(session).getPdu();
		if (pduInstance != null && pduInstance instanceof EMBPduMtReportReq) {
			sendingPduInstance = (EMBPduMtReportReq) pduInstance;
		}

		try {
			logger.debug("LISTENER REPORT READ. [ck={}/res={}]",
								pMMGPMtReportRes.getClientMsgKey(),
								pMMGPMtReportRes.getMtResCode());

			// Any result code other than 1000 rolls the transaction back, and only 1000 commits
			// it. For example, a response carrying 1000 leads to commitTransaction(session) and
			// the success log.
			if (pMMGPMtReportRes.getMtResCode() != 1000) {
				unitFactory.getTransactionManager().rollbackTransaction(session);
				logger.info("LISTENER REPORT failed. [{}/{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]",
									pMMGPMtReportRes.getMtResCode(),
									sendingPduInstance.getReportType(),
									sendingPduInstance.getMtReportcode(),
									sendingPduInstance.getClientMsgKey(),
									sendingPduInstance.getRecipientNum(),
									sendingPduInstance.getCarrier(),
									sendingPduInstance.getDateSent(),
									sendingPduInstance.getDateRslt(),
									sendingPduInstance.getDateMtReport(),
									session != null ? session.getClientIpAddr() : "",
									session != null ? session.getClientPort() : "",
									session != null ? session.getClientCode() : "",
									dispatcher != null ? dispatcher.getName() : "");
			} else {
				unitFactory.getTransactionManager().commitTransaction(session);
				logger.info("LISTENER REPORT. [{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]",
									sendingPduInstance.getReportType(),
									sendingPduInstance.getMtReportcode(),
									sendingPduInstance.getClientMsgKey(),
									sendingPduInstance.getRecipientNum(),
									sendingPduInstance.getCarrier(),
									sendingPduInstance.getDateSent(),
									sendingPduInstance.getDateRslt(),
									sendingPduInstance.getDateMtReport(),
									session != null ? session.getClientIpAddr() : "",
									session != null ? session.getClientPort() : "",
									session != null ? session.getClientCode() : "",
									dispatcher != null ? dispatcher.getName() : "");
			}
		} catch (Exception x) {
			logger.error("Exception occurred when LISTENER REPORT.", x);
			unitFactory.getTransactionManager().rollbackTransaction(session);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		}
    }

	/**
	 * Replies to a session check with the same client message key, so the client can match the
	 * response to its request.
	 */
	private void processSesChkReq(MMGPduSesChkReq pMMGPSesChkReq) {
		try {
			String clientMsgKey = pMMGPSesChkReq.getClientMsgKey();
			logger.debug("SES CHK REQ RECV. [clientMsgKey={}]", clientMsgKey);
			responseSesChkReq(clientMsgKey);
			logger.debug("SES CHK RES SEND. [clientMsgKey={}]", clientMsgKey);

		} catch (Exception x) {
			logger.error("Exception occurreed while processing NotSupportingReq.", x);
			sessionManager.closeSession((SocketChannel) sc.getChannel());
		}
	}

	/**
	 * An unexpected PDU type closes the session instead of being ignored.
	 */
	private void processUnknownPdu(BridgePdu pdu) {
		logger.error("Not Supporting Req Pdu. {}", pdu.getClass().toString());
		sessionManager.closeSession((SocketChannel) sc.getChannel());
	}

	/**
	 * Write errors are caught here and close the session, so processSesChkReq still logs the send
	 * as done after a failed write.
	 */
	private void responseSesChkReq(String clientMsgKey) {
		try {
			MMGPduSesChkRes response = new MMGPduSesChkRes();
			response.setClientMsgKey(clientMsgKey);
			doWritePdu(response.encode(), session);
		} catch (NetException x) {
			logger.error("NetException occurred when writing SMT RES.", x);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		} catch (PduException x) {
			logger.error("PduException occurred when writing SMT RES.", x);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		} catch (Exception x) {
			logger.error("Exception occurred when writing SMT RES.", x);
			sessionManager.closeSession(((SocketChannel) sc.getChannel()));
		}
	}

	/**
	 * 데이터 전송시 세션에 지정된 암호화 방식에 따라 전송하기 위해 사용된다.
	 *
	 * @param buf
	 * @param session
	 * @throws PduException
	 * @throws NetException
	 */
	private void doWritePdu(ByteBuffer buf, EBServerSession session) throws PduException, NetException {
		// Plain write when the session has no crypto method or no symmetric key. Otherwise the PDU
		// is wrapped and encrypted.
		if (session.getCryptoMethod() == MMGPduCrypto.CRYPTO_NONE || session.getSymmKey() == null) {
			writePdu(buf, session);
		} else {
			// The symmetric key must be exactly 32 bytes. Any other length raises PduException and
			// nothing is written.
			if (session.getSymmKey() == null || session.getSymmKey().length != 32) {
				throw new PduException("PduException occurred when pdu encrypt. Cause invalid symmkey.");
			}

			try {
				MMGPduCrypto request = new MMGPduCrypto();
				// buf.array() passes the whole backing array, whatever the buffer's position or
				// limit, together with the session's key and crypto method.
				request.setBuffer(buf.array(), session.getSymmKey(), session.getCryptoMethod());
				writePdu(request.encode(), session);
			} catch (SysException x) {
				throw new PduException("PduException occurred when pdu encrypt");
			}
		}
	}
}
