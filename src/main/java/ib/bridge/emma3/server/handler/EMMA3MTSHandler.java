/*
 * Handles requests arriving on one client session of the bridge listener: session checks and
 * outgoing SMS, URL and MMS/LMS message requests. onEnque opens a transaction for each message
 * request, and doProcess then routes the PDU by its class to a process method. That method
 * converts the PDU to the internal bridge PDU, validates it, optionally bills it, queues it and
 * answers the client. Each message answer commits the transaction on code 1000 and rolls it back
 * otherwise, and doCommitCallback builds a transaction record for a database queue. MMS requests
 * whose attachments are not yet stored lead to a second exchange in which the client uploads the
 * files, and exceptions during handling are logged and close the session.
 */
package ib.bridge.emma3.server.handler;

import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.bridge.emma3.server.factory.EMMA3SocketUnitFactory;
import ib.bridge.emma3.server.util.EMMA3AttachFileHandler;
import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.billing.callback.BridgeBillingResult;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.handler.helper.HandlerHelper;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TranServiceType;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.TransactionKey;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.MPduTranInfo;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.emma3.MMGPStructAttachFileInfo;
import ib.pdu.emma3.MMGPStructAttachFileKey;
import ib.pdu.emma3.MMGPduCrypto;
import ib.pdu.emma3.MMGPduMtFileReq;
import ib.pdu.emma3.MMGPduMtFileRes;
import ib.pdu.emma3.MMGPduMtMmsReq;
import ib.pdu.emma3.MMGPduMtMmsRes;
import ib.pdu.emma3.MMGPduMtSmsReq;
import ib.pdu.emma3.MMGPduMtSmsRes;
import ib.pdu.emma3.MMGPduMtUrlReq;
import ib.pdu.emma3.MMGPduMtUrlRes;
import ib.pdu.emma3.MMGPduSesChkReq;
import ib.pdu.emma3.MMGPduSesChkRes;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3MTSHandler extends AbstractProcessHandler
{
	final static Logger logger = LoggerFactory.getLogger(EMMA3MTSHandler.class);

	/**
	 * Socket channel of the session; its channel is what sessionManager closes on each failure,
	 * and the MMS flow reads a follow-up PDU straight from it.
	 */
	protected BufferedSocketChannelWrapper sc = null;
	protected BridgeBillingCallback billCallback = null;
	protected EBServerSessionManager sessionManager = null;
	/**
	 * Turns the incoming MMG request PDU into the internal EMB request PDU that is then validated,
	 * billed and queued.
	 */
	private IPduConvertor pduConvertor = null;
	/**
	 * Used only to decode the file-upload PDU that the MMS flow reads directly from sc.
	 */
	private EMMA3PduBuilder pduBuilder = null;
	/**
	 * Checks and saves attachment files, each looked up by file key together with the session's
	 * client code.
	 */
	protected EMMA3AttachFileHandler fileHandler = null;
	
	public EMMA3MTSHandler(AbstractDispatcher dispatcher, BridgePdu pdu, EBServerSession session, AbstractSocketUnitFactory unitFactory)
	{
		super(dispatcher, pdu, session, unitFactory);
		
		// Caches the session's channel and the factory's billing callback, session manager, PDU
		// converter, PDU builder and attachment file handler, so the handling code works from
		// these fields.
		sc = session.getSocketChannel();
		billCallback = unitFactory.getBillingCallbackInstance();
		sessionManager = unitFactory.getSessionManager();
		pduConvertor = unitFactory.getPduConvertorInstance();
		// The factory must be an EMMA3SocketUnitFactory. With any other factory, construction
		// throws ClassCastException.
		pduBuilder = (EMMA3PduBuilder)unitFactory.getPduBuilderInstance();
		fileHandler = ((EMMA3SocketUnitFactory)unitFactory).getEMMA3AttachFileHandlerInstance();
	}

	@Override
	public void onEnque() throws IBException
	{		
		// Starts a transaction only for the three message request types; a session check or any
		// other PDU leaves tranInfo untouched. The process methods read tranInfo's key and async
		// flag, so this must run before doProcess for message requests. The key combines the
		// factory's bridge id and listener index, and the date is the current time as
		// yyyyMMddHHmmss.
		if(pduInstance instanceof MMGPduMtSmsReq)
		{
			MMGPduMtSmsReq mmgPduMtSmsReq = (MMGPduMtSmsReq)pduInstance;
			
			tranInfo = tranManager.startTransaction((AbstractProcessDispatcher)dispatcher, this, session, false)
										.setPdu(pduInstance)
										.setTranServiceType(TranServiceType.SMS)
										.setContentSummary(mmgPduMtSmsReq.getContentInfo().getContent())
										.setTranDate(DateUtil.getCurrentDateString("yyyyMMddHHmmss"))
										.setReservedYn(false)
										.setTranKey(TransactionKey.getKey(this.unitFactory.getBridgeId(), this.unitFactory.getListenerIndex()));
		}
		else if(pduInstance instanceof MMGPduMtUrlReq)
		{
			MMGPduMtUrlReq mmgPduMtUrlReq = (MMGPduMtUrlReq)pduInstance;
			
			tranInfo = tranManager.startTransaction((AbstractProcessDispatcher)dispatcher, this, session, false)
										.setPdu(pduInstance)
										.setTranServiceType(TranServiceType.URL)
										.setContentSummary(mmgPduMtUrlReq.getContentInfo().getContent())
										.setTranDate(DateUtil.getCurrentDateString("yyyyMMddHHmmss"))
										.setReservedYn(false)
										.setTranKey(TransactionKey.getKey(this.unitFactory.getBridgeId(), this.unitFactory.getListenerIndex()));
		}
		else if(pduInstance instanceof MMGPduMtMmsReq)
		{
			MMGPduMtMmsReq mmgPduMtMmsReq = (MMGPduMtMmsReq)pduInstance;
			
			tranInfo = tranManager.startTransaction((AbstractProcessDispatcher)dispatcher, this, session, false)
										.setPdu(pduInstance)
										.setTranServiceType(mmgPduMtMmsReq.getAttachFileKeysCnt() == 0 ? TranServiceType.LMS : TranServiceType.MMS)
										.setContentSummary(mmgPduMtMmsReq.getContentInfo().getContent())
										.setTranDate(DateUtil.getCurrentDateString("yyyyMMddHHmmss"))
										.setReservedYn(false)
										.setTranKey(TransactionKey.getKey(this.unitFactory.getBridgeId(), this.unitFactory.getListenerIndex()));
		}
	}

	@Override
	public void doProcess()
	{
		try
		{
			// Routes by the PDU's runtime class; any other PDU type is logged and closes the
			// session.
			if(pduInstance instanceof MMGPduSesChkReq)
				processSesChkReq((MMGPduSesChkReq) pduInstance);
			else if(pduInstance instanceof MMGPduMtSmsReq)
				processSMTReq((MMGPduMtSmsReq) pduInstance);
			else if(pduInstance instanceof MMGPduMtUrlReq)
				processURLReq((MMGPduMtUrlReq) pduInstance);
			else if(pduInstance instanceof MMGPduMtMmsReq)
				processMMTReq((MMGPduMtMmsReq) pduInstance);
			else
				processNotSupportingReq(pduInstance);
		}
		catch ( Exception e )
		{
			// Each process method catches its own exceptions, so this is a last guard that also
			// closes the session.
			logger.error("Exception occurred while processing Req.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void processSMTReq(MMGPduMtSmsReq pMMGPMtSmsReq)
	{	
		try
		{
			// The converter must return the EMB counterpart; another type throws
			// ClassCastException, which the handlers below catch by closing the session.
			EMBPduMtSmsReq pEMBPMtSmsReq = (EMBPduMtSmsReq)pduConvertor.convertPdu(pMMGPMtSmsReq, session, unitFactory);
			logger.debug("SMT REQ RECV. {}/{}", pEMBPMtSmsReq.getClientMsgKey(), pEMBPMtSmsReq.getBridgeKey());

			String msgKey = pEMBPMtSmsReq.getClientMsgKey();
			// The third argument selects the request kind for the shared check: 0 here, 1 for URL
			// and 2 for MMS. Any result other than 1000 is sent back as the response code, and
			// that response rolls the transaction back.
			int resCode = HandlerHelper.processMtReqCheck(pEMBPMtSmsReq, session, 0);
			if ( resCode != 1000 )
			{
				this.responseSMTReq(msgKey, resCode);
				return;
			}
			
			// Immediate billing runs only when the factory enables the callback and the session
			// uses billing. Example: both on with SUCCESS gives status 2; session billing on but
			// callback off gives 1; session billing off gives 0.
			if (unitFactory.getIsUseBillingCallback() && session.getUseBilling())
			{
				// [] 과금 처리시 billStatus 설정
				// 	0 : Billing 전송로그 관리 안함   
				// 	1 : Billing 전송로그 관리함 && 미전송       
				//	2 : Billing 전송로그 관리함 && 전송
				// 	3 : Billing 전송로그 관리함 && 전송 && 실패
				
				BridgeBillingResult result = billCallback.doBillImmediately(this.session.getClientCode(), tranInfo.getTranKey(), tranInfo.getTranServiceType(), pEMBPMtSmsReq.getReceipientInfoCnt(), pEMBPMtSmsReq.getBillingInfo());
				
				// Each failure result maps to its own response code and returns before queueing,
				// so the message is never queued and the response rolls back. A result that is
				// neither listed nor SUCCESS also answers 9003.
				if ( result == BridgeBillingResult.EXCEED )
					{this.responseSMTReq(msgKey, 1002); return;}
				else if ( result == BridgeBillingResult.BLOCKED_USER )
					{this.responseSMTReq(msgKey, 9000); return;}
				else if ( result == BridgeBillingResult.INVALID_USER )
					{this.responseSMTReq(msgKey, 9001); return;}
				else if ( result == BridgeBillingResult.INVALID_APPROACH )
					{this.responseSMTReq(msgKey, 9002); return;}
				else if ( result == BridgeBillingResult.INTERNAL_ERROR )
					{this.responseSMTReq(msgKey, 9003); return;}
				else
				{
					if( result==BridgeBillingResult.SUCCESS )
						{pEMBPMtSmsReq.setBillStatus("2");}
					else
						{this.responseSMTReq(msgKey, 9003); return;}
				}
			}
			else if ( session.getUseBilling() )
				{pEMBPMtSmsReq.setBillStatus("1");}
			else
				{pEMBPMtSmsReq.setBillStatus("0");}

			// Async transactions go to the transaction queue, others straight to the send queue.
			// Queueing comes before the 1000 response, so the commit follows a successful enqueue;
			// if queueing throws, no response is sent and the session is closed.
			if ( tranInfo.isAsyncTran() )
				HandlerHelper.putToTailTranQue(pEMBPMtSmsReq, session, dispatcher, tranInfo);
			else
				HandlerHelper.putToTailSendQue(pEMBPMtSmsReq, session, dispatcher, tranInfo);

			responseSMTReq(msgKey, 1000);

			if (logger.isDebugEnabled())
				logger.debug("LISTNER RES. [SMT/{}/{}]", pEMBPMtSmsReq.getClientMsgKey(), pEMBPMtSmsReq.getBridgeId());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurreed while LISTENER ENQUE.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(NetException ne)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(SysException se)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", se);
			sessionManager.closeSession(sc.getChannel());
		}
		catch ( Exception e )
		{
			logger.error("Exception occurreed while LISTENER ENQUE.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	/**
	 * Same flow as processSMTReq, using the URL PDU types and request kind 1.
	 */
	private void processURLReq(MMGPduMtUrlReq pMMGPMtUrlReq)
	{
		try
		{
			EMBPduMtUrlReq pEMBPMtUrlReq = (EMBPduMtUrlReq)pduConvertor.convertPdu(pMMGPMtUrlReq, session, unitFactory);
			logger.debug("URL REQ RECV. {}/{}", pEMBPMtUrlReq.getClientMsgKey(), pEMBPMtUrlReq.getBridgeKey());

			String msgKey = pEMBPMtUrlReq.getClientMsgKey();
			int resCode = HandlerHelper.processMtReqCheck(pEMBPMtUrlReq, session, 1);
			if ( resCode != 1000 )
			{
				this.responseURLReq(msgKey, resCode);
				return;
			}

			if (unitFactory.getIsUseBillingCallback() && session.getUseBilling())
			{
				// [] 과금 처리시 billStatus 설정
				// 	0 : Billing 전송로그 관리 안함   
				// 	1 : Billing 전송로그 관리함 && 미전송       
				//	2 : Billing 전송로그 관리함 && 전송
				// 	3 : Billing 전송로그 관리함 && 전송 && 실패
				
				BridgeBillingResult result = billCallback.doBillImmediately(this.session.getClientCode(), tranInfo.getTranKey(), tranInfo.getTranServiceType(), pEMBPMtUrlReq.getReceipientInfoCnt(), pEMBPMtUrlReq.getBillingInfo());
				
				if ( result == BridgeBillingResult.EXCEED )
					{this.responseURLReq(msgKey, 1002); return;}
				else if ( result == BridgeBillingResult.BLOCKED_USER )
					{this.responseURLReq(msgKey, 9000); return;}
				else if ( result == BridgeBillingResult.INVALID_USER )
					{this.responseURLReq(msgKey, 9001); return;}
				else if ( result == BridgeBillingResult.INVALID_APPROACH )
					{this.responseURLReq(msgKey, 9002); return;}
				else if ( result == BridgeBillingResult.INTERNAL_ERROR )
					{this.responseURLReq(msgKey, 9003); return;}
				else
				{
					if( result==BridgeBillingResult.SUCCESS )
						{pEMBPMtUrlReq.setBillStatus("2");}
					else
						{this.responseURLReq(msgKey, 9003); return;}
				}
			}
			else if ( session.getUseBilling() )
				{pEMBPMtUrlReq.setBillStatus("1");}
			else
				{pEMBPMtUrlReq.setBillStatus("0");}

			if ( tranInfo.isAsyncTran() )
				HandlerHelper.putToTailTranQue(pEMBPMtUrlReq, session, dispatcher, tranInfo);
			else
				HandlerHelper.putToTailSendQue(pEMBPMtUrlReq, session, dispatcher, tranInfo);

			responseURLReq(msgKey, 1000);

			if (logger.isDebugEnabled())
				logger.debug("LISTNER RES. [URL/{}/{}]", pEMBPMtUrlReq.getClientMsgKey(), pEMBPMtUrlReq.getBridgeKey());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurreed while LISTENER ENQUE.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(NetException ne)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(SysException se)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", se);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurreed while LISTENER ENQUE.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	/**
	 * Follows the SMS flow through validation and billing with request kind 2, then branches on
	 * whether the converted request carries attachment file keys.
	 */
	private void processMMTReq(MMGPduMtMmsReq pMMGPMtMmsReq)
	{
		try
		{
			EMBPduMtMmsReq pEMBPMtMmsReq = (EMBPduMtMmsReq)pduConvertor.convertPdu(pMMGPMtMmsReq, session, unitFactory);
			logger.debug("MMT REQ RECV. {}/{}", pEMBPMtMmsReq.getClientMsgKey(), pEMBPMtMmsReq.getBridgeKey());

			String msgKey = pEMBPMtMmsReq.getClientMsgKey();
			int resCode = HandlerHelper.processMtReqCheck(pEMBPMtMmsReq, session, 2);
			if ( resCode != 1000 )
			{
				this.responseMMTReq(msgKey, resCode, null);
				return;
			}

			if (unitFactory.getIsUseBillingCallback() && session.getUseBilling())
			{
				// [] 과금 처리시 billStatus 설정
				// 	0 : Billing 전송로그 관리 안함   
				// 	1 : Billing 전송로그 관리함 && 미전송       
				//	2 : Billing 전송로그 관리함 && 전송
				// 	3 : Billing 전송로그 관리함 && 전송 && 실패
				BridgeBillingResult result = billCallback.doBillImmediately(this.session.getClientCode(), tranInfo.getTranKey(), tranInfo.getTranServiceType(), pEMBPMtMmsReq.getReceipientInfoCnt(), pEMBPMtMmsReq.getBillingInfo());
				
				if ( result == BridgeBillingResult.EXCEED )
					{this.responseMMTReq(msgKey, 1002, null); return;}
				else if ( result == BridgeBillingResult.BLOCKED_USER )
					{this.responseMMTReq(msgKey, 9000, null); return;}
				else if ( result == BridgeBillingResult.INVALID_USER )
					{this.responseMMTReq(msgKey, 9001, null); return;}
				else if ( result == BridgeBillingResult.INVALID_APPROACH )
					{this.responseMMTReq(msgKey, 9002, null); return;}
				else if ( result == BridgeBillingResult.INTERNAL_ERROR )
					{this.responseMMTReq(msgKey, 9003, null); return;}
				else
				{
					if( result==BridgeBillingResult.SUCCESS )
						{pEMBPMtMmsReq.setBillStatus("2");}
					else
						{this.responseMMTReq(msgKey, 9003, null); return;}
				}
			}
			else if ( session.getUseBilling() )
				{pEMBPMtMmsReq.setBillStatus("1");}
			else
				{pEMBPMtMmsReq.setBillStatus("0");}
			
			if ( pEMBPMtMmsReq.hasFileKeys() )
			{
				// Every key from the original MMG PDU is tested against the files stored for this
				// client before anything is queued.
				List<MMGPStructAttachFileKey> notExistKeys = chkAttachFile( pMMGPMtMmsReq.getAttachFileKeys().getAttachFileKeyList() );
				if (notExistKeys != null)
				{
					logger.debug("MMS, FILE NOT EXIST");

					// resCode is still 1000 here, so this response commits the transaction and
					// lists the missing keys for the client to upload.
					this.responseMMTReq(msgKey, resCode, notExistKeys);

					// The next PDU is read straight from the socket, not through the dispatcher,
					// so the client's file upload must be the very next PDU; anything else is
					// handled as unsupported and closes the session. Example: two keys with one
					// missing gives a response naming that key, then a file request is expected.
					BridgePdu recvPdu = pduBuilder.decodePdu(sc);

					if ( recvPdu instanceof MMGPduMtFileReq )
						processFileReq(pEMBPMtMmsReq, (MMGPduMtFileReq)recvPdu);
					else
						processNotSupportingReq(recvPdu);

					return;
				}

				logger.debug("MMS, FILE ALL EXIST");

				if ( tranInfo.isAsyncTran() )
					HandlerHelper.putToTailTranQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);
				else
					HandlerHelper.putToTailSendQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);

				// All files exist and resCode is 1000 at this point, so the answer commits.
				this.responseMMTReq(msgKey, resCode, null);
			}
			else
			{
				// No attachments: queued and answered with 1000 exactly like SMS.
				logger.debug("LMS");

				if ( tranInfo.isAsyncTran() )
					HandlerHelper.putToTailTranQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);
				else
					HandlerHelper.putToTailSendQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);

				this.responseMMTReq(msgKey, 1000, null);
			}
		}
		catch(PduException pe)
		{
			logger.error("PduException occurreed while LISTENER ENQUE.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(NetException ne)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(SysException se)
		{
			logger.error("NetException occurreed while LISTENER ENQUE.", se);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurreed while LISTENER ENQUE.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	/**
	 * Runs inside processMMTReq after the missing-key response, so a SysException from queueing
	 * reaches that method's handler and closes the session. The transaction was committed by that
	 * earlier response, so nothing here commits or rolls back; the file response reports the
	 * registerFiles code either way.
	 */
	private void processFileReq(EMBPduMtMmsReq pEMBPMtMmsReq, MMGPduMtFileReq pMMGPMtFileReq) throws SysException
	{
		logger.info("FILE REQ. [FILE/{}/{}]", pMMGPMtFileReq.getClientMsgKey(), pMMGPMtFileReq.getAttachFileInfos().getAttachFileCnt());

		String msgKey = pMMGPMtFileReq.getClientMsgKey();
		List<MMGPStructAttachFileInfo> infolist = pMMGPMtFileReq.getAttachFileInfos().getAttachFileInfos();

		int resCode = registerFiles( infolist );

		// The message is queued only when every file was stored, to the transaction queue for
		// async transactions as elsewhere.
		if ( resCode == 1000 )
		{
			if ( tranInfo.isAsyncTran() )
				HandlerHelper.putToTailTranQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);
			else
				HandlerHelper.putToTailSendQue(pEMBPMtMmsReq, session, dispatcher, tranInfo);
		}

		this.responseFileReq(msgKey, resCode);
	}

	/**
	 * Validates and saves files in list order and stops at the first problem, returning its code;
	 * entries before it have already gone to saveFile. Checks run key, content, name, size, so an
	 * entry with a key but empty content and empty name returns 1017. An empty list returns 1000
	 * with nothing saved.
	 */
	private int registerFiles(List<MMGPStructAttachFileInfo> infolist)
	{
		int resCode = 1000;
		
		for(MMGPStructAttachFileInfo fileinfo : infolist)
		{
			MMGPStructAttachFileKey filekeyinfo = fileinfo.getAttachFileKey();

			String filekey = filekeyinfo.getAttachFileKey();
			String filename = fileinfo.getAttachFileName();
			int filesize = fileinfo.getAttachFileSize();
			byte[] content = fileinfo.getAttahFileContent();

			if (filekey == null || filekey.length() < 1)
				return 1014;
			if (content == null || content.length < 1)
				return 1017;
			if (filename == null || filename.length() < 1)
				return 1015;
			if (filesize < 1)
				return 1016;

			try
			{
				// Files are stored under the file key and the session's client code, the same pair
				// chkAttachFile tests.
				fileHandler.saveFile(filekey, content, session.getClientCode());
			}
			catch (IBException e)
			{
				// A save failure returns 1008 instead of throwing, so the caller still sends a
				// file response.
				return 1008;
			}
		}

		return resCode;
	}

	/**
	 * Returns the keys with no stored file for this client, in received order, or null when all
	 * exist. It never returns an empty list, so an empty input also gives null, and processMMTReq
	 * treats null as all present.
	 */
	private List<MMGPStructAttachFileKey> chkAttachFile(List<MMGPStructAttachFileKey> recvKeys) throws IBException
	{
		List<MMGPStructAttachFileKey> notExistKeys = null;

		for (MMGPStructAttachFileKey recvKey : recvKeys)
		{
			if (! fileHandler.checkFile(recvKey.getAttachFileKey(), session.getClientCode()))
			{
				if (notExistKeys == null)
					notExistKeys = new LinkedList<MMGPStructAttachFileKey>();

				notExistKeys.add(recvKey);
			}
		}

		return notExistKeys;
	}

	private void processSesChkReq(MMGPduSesChkReq pMMGPSesChkReq)
	{
		try
		{
			// Answers a session check by echoing the client message key; no transaction exists for
			// it, so the reply does no commit or rollback.
			String clientMsgKey = pMMGPSesChkReq.getClientMsgKey();
			logger.debug("SES CHK REQ RECV. [clientMsgKey={}]", clientMsgKey);

			responseSesChkReq(clientMsgKey);

			logger.debug("SES CHK RES SEND. [clientMsgKey={}]", clientMsgKey);
		}
		catch(Exception e)
		{
			logger.error("Exception occurreed while processing NotSupportingReq.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void processNotSupportingReq(BridgePdu pdu)
	{
		try
		{
			// Used both for unknown PDUs in doProcess and for a wrong follow-up PDU in the MMS
			// upload exchange; it logs the class and a packet dump, then closes the session.
			logger.error("Not Supporting Req Pdu. [{}]{}", pdu.getClass().toString(), EMBPdu.getPacketDump(pdu));
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurreed while processing NotSupportingReq.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	// for SMS
	private void responseSMTReq(String msgKey, int mtResCode)
	{
		try
		{
			// The transaction outcome is settled before the write: 1000 commits, any other code
			// rolls back, and a write that then fails only closes the session.
			if(mtResCode == 1000)
				tranManager.commitTransaction(session);
			else
				tranManager.rollbackTransaction(session);

			logger.debug("responseSMTReq {}/{}", msgKey, mtResCode);

			MMGPduMtSmsRes response = new MMGPduMtSmsRes();

			response.setClientMsgKey(StringUtil.nvl(msgKey));
			response.setMtResCode(mtResCode);
			// rsId carries the bridge id held by the base class.
			response.setRsId(this.bridgeId);

			doWritePdu(response.encode(), session);
		}
		catch(NetException ne)
		{
			logger.error("NetException occurred when writing SMT RES.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurred when writing SMT RES.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurred when writing SMT RES.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	// for URL Push
	private void responseURLReq(String msgKey, int mtResCode)
	{
		try
		{
			// Same commit-or-rollback rule and response layout as responseSMTReq, with the URL
			// response PDU.
			if(mtResCode == 1000)
				tranManager.commitTransaction(session);
			else
				tranManager.rollbackTransaction(session);

			logger.debug("responseSMTReq {}/{}", msgKey, mtResCode);

			MMGPduMtUrlRes response = new MMGPduMtUrlRes();

			response.setClientMsgKey(StringUtil.nvl(msgKey));
			response.setMtResCode(mtResCode);
			response.setRsId(this.bridgeId);

			doWritePdu(response.encode(), session);
		}
		catch(NetException ne)
		{
			logger.error("NetException occurred when writing SMT RES.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurred when writing SMT RES.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurred when writing SMT RES.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	// for MMS
	private void responseMMTReq(String msgKey, int mtResCode, List<MMGPStructAttachFileKey> fileKeys)
	{
		try
		{
			if(mtResCode == 1000)
				tranManager.commitTransaction(session);
			else
				tranManager.rollbackTransaction(session);

			logger.debug("responseSMTReq {}/{}", msgKey, mtResCode);

			MMGPduMtMmsRes response = new MMGPduMtMmsRes();

			response.setMtResCode(mtResCode);
			response.setRsId(this.bridgeId);
			response.setClientMsgKey(StringUtil.nvl(msgKey));

			// A null list adds no keys; the missing-file path passes its list so the client knows
			// which files to upload.
			if (fileKeys != null)
				for (MMGPStructAttachFileKey key : fileKeys)
					response.addAttachFileKey(key);
			
			doWritePdu(response.encode(), session);
			
			logger.info("LISTNER RES. [MMT/{}/{}]", response.getClientMsgKey(), response.getMtResCode());
		}
		catch(NetException ne)
		{
			logger.error("NetException occurred when writing MMT RES.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurred when writing MMT RES.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurred when writing MMT RES.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void responseFileReq(String msgKey, int resCode)
	{
		try
		{
			// No commit or rollback here; the file response only reports the registerFiles code.
			MMGPduMtFileRes response = new MMGPduMtFileRes();

			response.setClientMsgKey(StringUtil.nvl(msgKey));
			response.setRsId(this.bridgeId);
			response.setMtResCode(resCode);

			doWritePdu(response.encode(), session);
			
			logger.info("FILE RES. [FILE/{}]", response.getClientMsgKey());
		}
		catch(NetException ne)
		{
			logger.error("NetException occurred when writing SMT RES.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurred when writing SMT RES.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurred when writing SMT RES.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void responseSesChkReq(String clientMsgKey)
	{
		try
		{
			MMGPduSesChkRes response = new MMGPduSesChkRes();

			// Unlike the other responses, the key is set without StringUtil.nvl and no rsId or
			// result code is set.
			response.setClientMsgKey(clientMsgKey);

			doWritePdu(response.encode(), session);
		}
		catch(NetException ne)
		{
			logger.error("NetException occurred when writing SMT RES.", ne);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(PduException pe)
		{
			logger.error("PduException occurred when writing SMT RES.", pe);
			sessionManager.closeSession(sc.getChannel());
		}
		catch(Exception e)
		{
			logger.error("Exception occurred when writing SMT RES.", e);
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void doWritePdu(ByteBuffer buf, EBServerSession session) throws PduException, NetException
	{
		// crypto method 1000 means the session sends plain pdus
		if (session.getCryptoMethod() != MMGPduCrypto.CRYPTO_NONE && session.getSymmKey() != null)
		{
			// Encryption needs a 32-byte symmetric key; any other length raises PduException,
			// which every caller handles by closing the session.
			if (session.getSymmKey() == null || session.getSymmKey().length != 32)
				throw new PduException("PduException occurred when pdu encrypt. Cause invalid symmkey.");

			try
			{
				// The whole encoded response is wrapped in an MMGPduCrypto with the session key
				// and method, and that wrapper is what gets written.
				MMGPduCrypto request = new MMGPduCrypto();
				request.setBuffer(buf.array(), session.getSymmKey(), session.getCryptoMethod());
				writePdu(request.encode(), session);
			}
			catch (SysException se)
			{
				// An encryption SysException is rethrown as PduException so it fits this method's
				// throws clause and the callers' handlers.
				throw new PduException("PduException occurred when pdu encrypt");
			}
		}
		else
			writePdu(buf, session);
	}
	
	public void doCommitCallback(TransactionInfo tranInfo) throws SysException
	{
		// Only sessions that record transaction info do anything here: an MPduTranInfo is built
		// from the transaction and session, wrapped with its class name as the PDU type, and
		// appended to transaction DB queue 0.
		if(session.getUseTranInfo())
		{
			IBFlexNIOQue tranQue = TranQueFactory.getTranDBQueInstance(0);
	
			IBPduWrapper pduWrapper = new IBPduWrapper();
	
			MPduTranInfo pTranInfo = new MPduTranInfo();
	
			pTranInfo.setCreditKey(tranInfo.getTranKey());
			pTranInfo.setBridgeId(session.getBridgeId());
			pTranInfo.setClientCode(session.getClientCode());
			pTranInfo.setClientGroupCode(session.getGroupCode());
			pTranInfo.setContentSummary(tranInfo.getContentSummary());
			pTranInfo.setTrandate(tranInfo.getTranDate());
			pTranInfo.setTrancnt(tranInfo.getTranCount());
			// The service type is stored as the integer form of TranServiceType, converted to a
			// string.
			pTranInfo.setServiceType(Integer.toString(tranInfo.getTranServiceType().typeByInteger()));
			pTranInfo.setCientType(session.getClientType());
			pTranInfo.setReserved(tranInfo.getReservedYn());
			pTranInfo.setUserField01("");
			pTranInfo.setUserField02("");
			pTranInfo.setUserField03("");
			pTranInfo.setUserField04("");
			pTranInfo.setUserField05("");
	
			pduWrapper.setPduType(MPduTranInfo.class.getName());
			pduWrapper.setPduBytes(pTranInfo.encode());
	
			tranQue.putToTail(pduWrapper.encode());
	
			logger.info("TRAN ENQUE DBQUE. key:{}/serviceType:{}/count:{}",
					tranInfo.getTranKey(),tranInfo.getTranServiceType(),tranInfo.getTranCount());
		}
	}
	
}
