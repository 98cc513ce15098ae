/*
 * Translates message PDUs between two wire formats. convertPdu dispatches on the runtime type:
 * SMS, URL and MMS requests of the MMGP kind become new EMB requests, and an EMB report request
 * becomes a new MMGP report request. Every converter first reads all source fields, then fills a
 * fresh target object, then stamps values taken from the session, the socket unit factory and its
 * transaction manager. Any failure inside a converter's try block is rethrown as PduException. No
 * instance state is kept, so conversions depend only on their arguments.
 */
package ib.bridge.emma3.pdu.util;

import ib.bridge.emma3.server.factory.EMMA3SocketUnitFactory;
import ib.bridge.emma3.server.util.EMMA3AttachFileHandler;
import ib.bridge.key.BridgeKey;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.emma3.MMGPStructAttachFileKey;
import ib.pdu.emma3.MMGPStructRecipientInfo;
import ib.pdu.emma3.MMGPduMtMmsReq;
import ib.pdu.emma3.MMGPduMtReportReq;
import ib.pdu.emma3.MMGPduMtSmsReq;
import ib.pdu.emma3.MMGPduMtUrlReq;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3PduConvertor implements IPduConvertor {
	
	static final Logger logger = LoggerFactory.getLogger(EMMA3PduConvertor.class);
	
	
	/**
	 * Type checks run in the listed order and the first match decides the converter. The MMS
	 * branch is the only one whose helper casts the factory to EMMA3SocketUnitFactory.
	 */
	@Override
	public BridgePdu convertPdu(BridgePdu src, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException {
		if (src instanceof MMGPduMtSmsReq) {
			return convertMtSmsReq((MMGPduMtSmsReq) src, session, unitFactory);
		} else if (src instanceof MMGPduMtUrlReq) {
			return convertMtUrlReq((MMGPduMtUrlReq) src, session, unitFactory);
		} else if (src instanceof MMGPduMtMmsReq) {
			return convertMtMmtReq((MMGPduMtMmsReq) src, session, unitFactory);
		} else if (src instanceof EMBPduMtReportReq) {
			return convertMtReportReq((EMBPduMtReportReq) src, session, unitFactory);
		} 
		
		// A PDU of any other type is handed back as the same object, not a copy, so callers can
		// pass every PDU through here.
		return src;
	}

	/**
	 * Builds a new EMB SMS request from the client request and returns it. A missing content info
	 * or recipients holder raises an exception that the catch below turns into PduException.
	 */
	private EMBPdu convertMtSmsReq(MMGPduMtSmsReq pMMGPMtSmsReq, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException {
		EMBPduMtSmsReq pEMBPMtSmsReq = new EMBPduMtSmsReq();
		
		try {
			// The session's transaction info is fetched before any field is copied; its tran key
			// becomes the credit key further down.
			TransactionInfo traninfo = unitFactory.getTransactionManager().getTransactionInfo(session);
			
			String clientMsgKey = pMMGPMtSmsReq.getClientMsgKey();
			String content = pMMGPMtSmsReq.getContentInfo().getContent();
			String callback = pMMGPMtSmsReq.getCallback();
			List<MMGPStructRecipientInfo> recipients = pMMGPMtSmsReq.getRecipients().getRecipieintInfos();
			int ttl = pMMGPMtSmsReq.getTtl();
			int dateClientReq = pMMGPMtSmsReq.getDateClientReq();
			String priority = pMMGPMtSmsReq.getPriority();
			String charset = pMMGPMtSmsReq.getCharset();
			short msgType = pMMGPMtSmsReq.getMsgType();
			String paymentCode = pMMGPMtSmsReq.getPaymentCode();
			String emmaTag = pMMGPMtSmsReq.getEmmaTag();
			String bridgeTag = pMMGPMtSmsReq.getBridgeTag();
			
			
			pEMBPMtSmsReq.setClientMsgKey(clientMsgKey);
			pEMBPMtSmsReq.setContent(content);
			pEMBPMtSmsReq.setCallback(callback);
			// Each source recipient becomes one new EMB recipient, appended in the same order, and
			// its change words are copied one by one in their original order. An empty recipient
			// list adds none.
			for(MMGPStructRecipientInfo info : recipients) {
				EMBPduRecipientInfo recipientInfo = new EMBPduRecipientInfo();
				String recipientNum = info.getRecipientNum();
				List<String> changewords = info.getChangeWords();
				
				recipientInfo.setRecipientNum(recipientNum);
				for(String cw : changewords) {
					recipientInfo.addChangeWord(cw);
				}
				
				pEMBPMtSmsReq.addReceipientInfo(recipientInfo);
			}
			
			// -1 marks an absent value and leaves the target field unset. The value is treated as
			// seconds and widened to long before multiplying by 1000, so the product cannot
			// overflow int: 1,700,000,000 becomes 1,700,000,000,000 milliseconds, which is then
			// formatted as yyyyMMddHHmmss.
			if(ttl != -1) pEMBPMtSmsReq.setTtl(DateUtil.convertToString((long)ttl * 1000L, "yyyyMMddHHmmss"));
			if(dateClientReq != -1) pEMBPMtSmsReq.setDateClientReq(DateUtil.convertToString((long)dateClientReq * 1000L, "yyyyMMddHHmmss"));
			// Priority codes map as "VF" to 3, "F" to 2 and any other non-empty string to 1. A
			// null or empty priority leaves whatever default the target holds.
			if(priority != null && priority.length() > 0) {
		        // VF = very fast, F = fast, anything else = normal
		        if(priority.equals("VF")) {
		        	pEMBPMtSmsReq.setPriority(3);
		        } else if(priority.equals("F")) {
		        	pEMBPMtSmsReq.setPriority(2);
		        } else {
		        	pEMBPMtSmsReq.setPriority(1);
		        }
			}
			if(charset != null && charset.length() > 0) pEMBPMtSmsReq.setCharset(charset);
			if(msgType != -1) pEMBPMtSmsReq.setMsgType(msgType);
			if(paymentCode != null && paymentCode.length() > 0) pEMBPMtSmsReq.setPaymentCode(paymentCode);
			// Exactly two division keys are written after clearing: the emma tag in slot 0 and the
			// bridge tag in slot 1. An empty string holds a slot when a tag is missing, so the
			// positions stay fixed. The report converter reads the tags back by those same
			// positions.
			pEMBPMtSmsReq.clearDivisionKey();
			if(emmaTag != null && emmaTag.length() > 0) {
				pEMBPMtSmsReq.addDivisionKey(emmaTag);
			} else {
				pEMBPMtSmsReq.addDivisionKey("");
			}
			if(bridgeTag != null && bridgeTag.length() > 0) {
				pEMBPMtSmsReq.addDivisionKey(bridgeTag);
			} else {
				pEMBPMtSmsReq.addDivisionKey("");
			}
			
			
			// From here on the fields come from the bridge side rather than the client request:
			// the factory's bridge id, the session's client code and flags, and the current time
			// as the bridge receive time.
			pEMBPMtSmsReq.setBridgeId(unitFactory.getBridgeId());
			pEMBPMtSmsReq.setClientCode(session.getClientCode());
			pEMBPMtSmsReq.setBridgeRecvTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
			pEMBPMtSmsReq.setReportRecvYn(session.getReportRecvYn());
			// The bridge key is derived from the client message key and the factory.
			pEMBPMtSmsReq.setBridgeKey(BridgeKey.getBridgeSmsKey(clientMsgKey, unitFactory));
			pEMBPMtSmsReq.setClientType(session.getClientType());
			pEMBPMtSmsReq.setCreditKey(traninfo.getTranKey());
			pEMBPMtSmsReq.setUseTranInfoYn(session.getUseTranInfo());
			pEMBPMtSmsReq.setSpamCheckYn(session.getUseSpamCheck());
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
		
		return pEMBPMtSmsReq;
	}
	
	/**
	 * Copies the same fields as the SMS converter but builds a URL request.
	 */
	private EMBPdu convertMtUrlReq(MMGPduMtUrlReq pMMGPMtUrlReq, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException {
		EMBPduMtUrlReq pEMBPMtUrlReq = new EMBPduMtUrlReq();
		
		try {
			TransactionInfo traninfo = unitFactory.getTransactionManager().getTransactionInfo(session);
			
			String clientMsgKey = pMMGPMtUrlReq.getClientMsgKey();
			String content = pMMGPMtUrlReq.getContentInfo().getContent();
			String callback = pMMGPMtUrlReq.getCallback();
			List<MMGPStructRecipientInfo> recipients = pMMGPMtUrlReq.getRecipients().getRecipieintInfos();
			int ttl = pMMGPMtUrlReq.getTtl();
			int dateClientReq = pMMGPMtUrlReq.getDateClientReq();
			String priority = pMMGPMtUrlReq.getPriority();
			String charset = pMMGPMtUrlReq.getCharset();
			short msgType = pMMGPMtUrlReq.getMsgType();
			String paymentCode = pMMGPMtUrlReq.getPaymentCode();
			String emmaTag = pMMGPMtUrlReq.getEmmaTag();
			String bridgeTag = pMMGPMtUrlReq.getBridgeTag();
			
			
			pEMBPMtUrlReq.setClientMsgKey(clientMsgKey);
			pEMBPMtUrlReq.setContent(content);
			pEMBPMtUrlReq.setCallback(callback);
			for(MMGPStructRecipientInfo info : recipients) {
				EMBPduRecipientInfo recipientInfo = new EMBPduRecipientInfo();
				String recipientNum = info.getRecipientNum();
				List<String> changewords = info.getChangeWords();
				
				recipientInfo.setRecipientNum(recipientNum);
				for(String cw : changewords) {
					recipientInfo.addChangeWord(cw);
				}
				
				pEMBPMtUrlReq.addReceipientInfo(recipientInfo);
			}
			
			// Same -1 sentinel and seconds-to-milliseconds conversion as in the SMS path.
			if(ttl != -1) pEMBPMtUrlReq.setTtl(DateUtil.convertToString((long)ttl * 1000L, "yyyyMMddHHmmss"));
			if(dateClientReq != -1) pEMBPMtUrlReq.setDateClientReq(DateUtil.convertToString((long)dateClientReq * 1000L, "yyyyMMddHHmmss"));
			if(priority != null && priority.length() > 0) {
		        if(priority.equals("VF")) {
		        	pEMBPMtUrlReq.setPriority(3);
		        } else if(priority.equals("F")) {
		        	pEMBPMtUrlReq.setPriority(2);
		        } else {
		        	pEMBPMtUrlReq.setPriority(1);
		        }
			}
			if(charset != null && charset.length() > 0) pEMBPMtUrlReq.setCharset(charset);
			if(msgType != -1) pEMBPMtUrlReq.setMsgType(msgType);
			if(paymentCode != null && paymentCode.length() > 0) pEMBPMtUrlReq.setPaymentCode(paymentCode);
			// Keeps the same two-slot division key layout (emma tag, then bridge tag) with empty
			// placeholders.
			pEMBPMtUrlReq.clearDivisionKey();
			if(emmaTag != null && emmaTag.length() > 0) {
				pEMBPMtUrlReq.addDivisionKey(emmaTag);
			} else {
				pEMBPMtUrlReq.addDivisionKey("");
			}
			if(bridgeTag != null && bridgeTag.length() > 0) {
				pEMBPMtUrlReq.addDivisionKey(bridgeTag);
			} else {
				pEMBPMtUrlReq.addDivisionKey("");
			}
			
			
			pEMBPMtUrlReq.setBridgeId(unitFactory.getBridgeId());
			pEMBPMtUrlReq.setClientCode(session.getClientCode());
			pEMBPMtUrlReq.setBridgeRecvTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
			pEMBPMtUrlReq.setReportRecvYn(session.getReportRecvYn());
			// The bridge key is derived with getBridgeSmsKey, the same call the SMS path uses.
			pEMBPMtUrlReq.setBridgeKey(BridgeKey.getBridgeSmsKey(clientMsgKey, unitFactory));
			pEMBPMtUrlReq.setClientType(session.getClientType());
			pEMBPMtUrlReq.setCreditKey(traninfo.getTranKey());
			pEMBPMtUrlReq.setUseTranInfoYn(session.getUseTranInfo());
			pEMBPMtUrlReq.setSpamCheckYn(session.getUseSpamCheck());
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
		
		return pEMBPMtUrlReq;
	}	
	
	/**
	 * Builds an EMB MMS request, which adds a subject, a content type and attachment keys to the
	 * SMS field set.
	 */
	private EMBPdu convertMtMmtReq(MMGPduMtMmsReq pMMGPMtMmsReq, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException {
		// The factory cast and the handler lookup sit outside the try block. A ClassCastException
		// here therefore reaches the caller as is, not wrapped in PduException.
		EMMA3AttachFileHandler fileHandler = ((EMMA3SocketUnitFactory)unitFactory).getEMMA3AttachFileHandlerInstance();
		EMBPduMtMmsReq pEMBPMtMmsReq = new EMBPduMtMmsReq();
		
		try {
			TransactionInfo traninfo = unitFactory.getTransactionManager().getTransactionInfo(session);
			
			String clientMsgKey = pMMGPMtMmsReq.getClientMsgKey();
			int contentType = pMMGPMtMmsReq.getContentInfo().getContentType();
			String subject = pMMGPMtMmsReq.getSubject();
			String content = pMMGPMtMmsReq.getContentInfo().getContent();
			String callback = pMMGPMtMmsReq.getCallback();
			List<MMGPStructRecipientInfo> recipients = pMMGPMtMmsReq.getRecipients().getRecipieintInfos();
			int ttl = pMMGPMtMmsReq.getTtl();
			int dateClientReq = pMMGPMtMmsReq.getDateClientReq();
			String priority = pMMGPMtMmsReq.getPriority();
			String charset = pMMGPMtMmsReq.getCharset();
			// Only the list returned here is null-checked below. The holder object itself is
			// dereferenced directly, so a missing holder throws inside the try.
			List<MMGPStructAttachFileKey> keys = pMMGPMtMmsReq.getAttachFileKeys().getAttachFileKeyList();
			short msgType = pMMGPMtMmsReq.getMsgType();
			String paymentCode = pMMGPMtMmsReq.getPaymentCode();
			String emmaTag = pMMGPMtMmsReq.getEmmaTag();
			String bridgeTag = pMMGPMtMmsReq.getBridgeTag();
			
			
			pEMBPMtMmsReq.setClientMsgKey(clientMsgKey);
			pEMBPMtMmsReq.setSubject(subject);
			pEMBPMtMmsReq.setContentType(contentType);
			pEMBPMtMmsReq.setContent(content);
			pEMBPMtMmsReq.setCallback(callback);
			for(MMGPStructRecipientInfo info : recipients) {
				EMBPduRecipientInfo recipientInfo = new EMBPduRecipientInfo();
				String recipientNum = info.getRecipientNum();
				List<String> changewords = info.getChangeWords();
				
				recipientInfo.setRecipientNum(recipientNum);
				for(String cw : changewords) {
					recipientInfo.addChangeWord(cw);
				}
				
				pEMBPMtMmsReq.addReceipientInfo(recipientInfo);
			}			
			
			if(ttl != -1) pEMBPMtMmsReq.setTtl(DateUtil.convertToString((long)ttl * 1000L, "yyyyMMddHHmmss"));
			if(dateClientReq != -1) pEMBPMtMmsReq.setDateClientReq(DateUtil.convertToString((long)dateClientReq * 1000L, "yyyyMMddHHmmss"));
			if(priority != null && priority.length() > 0) {
		        if(priority.equals("VF")) {
		        	pEMBPMtMmsReq.setPriority(3);
		        } else if(priority.equals("F")) {
		        	pEMBPMtMmsReq.setPriority(2);
		        } else {
		        	pEMBPMtMmsReq.setPriority(1);
		        }
			}
			if(charset != null && charset.length() > 0) pEMBPMtMmsReq.setCharset(charset);
			// Each client attachment key is translated through the file handler, together with the
			// session's client code, and appended in order. A null or empty list adds no keys.
			if(keys != null && keys.size() > 0) {
				for(MMGPStructAttachFileKey key : keys) {
					String embpFileKey = fileHandler.getEMBPFileKey(key.getAttachFileKey(),session.getClientCode());
					pEMBPMtMmsReq.addAttachFileKeys(embpFileKey);
				}
			}
			if(msgType != -1) pEMBPMtMmsReq.setMsgType(msgType);
			if(paymentCode != null && paymentCode.length() > 0) pEMBPMtMmsReq.setPaymentCode(paymentCode);
			pEMBPMtMmsReq.clearDivisionKey();
			if(emmaTag != null && emmaTag.length() > 0) {
				pEMBPMtMmsReq.addDivisionKey(emmaTag);
			} else {
				pEMBPMtMmsReq.addDivisionKey("");
			}
			if(bridgeTag != null && bridgeTag.length() > 0) {
				pEMBPMtMmsReq.addDivisionKey(bridgeTag);
			} else {
				pEMBPMtMmsReq.addDivisionKey("");
			}			
			
			
			pEMBPMtMmsReq.setBridgeId(unitFactory.getBridgeId());
			pEMBPMtMmsReq.setClientCode(session.getClientCode());
			pEMBPMtMmsReq.setBridgeRecvTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
			pEMBPMtMmsReq.setReportRecvYn(session.getReportRecvYn());
			// Unlike the SMS and URL paths, this one derives its bridge key with getBridgeMmsKey.
			pEMBPMtMmsReq.setBridgeKey(BridgeKey.getBridgeMmsKey(clientMsgKey, unitFactory));
			pEMBPMtMmsReq.setClientType(session.getClientType());
			pEMBPMtMmsReq.setCreditKey(traninfo.getTranKey());
			pEMBPMtMmsReq.setUseTranInfoYn(session.getUseTranInfo());
			pEMBPMtMmsReq.setSpamCheckYn(session.getUseSpamCheck());			
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
		
		return pEMBPMtMmsReq;
	}

	/**
	 * Works in the reverse direction, turning an EMB report request into a new MMGP report
	 * request.
	 */
	private BridgePdu convertMtReportReq(EMBPduMtReportReq pEMBPMtReportReq, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException {
		MMGPduMtReportReq pMMGPMtReportReq = new MMGPduMtReportReq();
		
		try {
			int reportType = pEMBPMtReportReq.getReportType();
			// Report types map as 0 to 1001, 1 to 1002 and 2 to 1003. Any other value falls
			// through the switch and is sent as 0.
			int mmgpReportType = 0;
			// map bridge report types onto the MMGP report type codes
			switch(reportType) {
				case 0 : mmgpReportType = 1001;break;
				case 1 : mmgpReportType = 1002;break;
				case 2 : mmgpReportType = 1003;break;
			}
			
			String mtReportCode = pEMBPMtReportReq.getMtReportcode();
			String clientMsgKey = pEMBPMtReportReq.getClientMsgKey();
			int recipientOrder = pEMBPMtReportReq.getRecipientOrder();
			String recipientNum = pEMBPMtReportReq.getRecipientNum();
			int carrier = pEMBPMtReportReq.getCarrier();
			// The result date string is parsed as yyyyMMddHHmmss into milliseconds and divided by
			// 1000 to give seconds. This is the inverse of the multiplication by 1000 in the
			// request converters; for example, 1,700,000,000,000 milliseconds becomes
			// 1,700,000,000. The int cast fits only up to 2,147,483,647 seconds.
			int dateRslt = (int)(DateUtil.getLongTime(pEMBPMtReportReq.getDateRslt(), "yyyyMMddHHmmss") / 1000);
			String rsId = pEMBPMtReportReq.getBridgeId();
			// The tags are read by position, slot 0 for the emma tag and slot 1 for the bridge
			// tag, matching the order the request converters write them. A failure to read either
			// slot is wrapped as PduException.
			String emmaTag = pEMBPMtReportReq.getDivisionKey(0).getKey();
			String bridgeTag = pEMBPMtReportReq.getDivisionKey(1).getKey();
			
			pMMGPMtReportReq.setReportType(mmgpReportType);
			pMMGPMtReportReq.setMtReportCodeIb(mtReportCode);
			pMMGPMtReportReq.setRsId(rsId);
			pMMGPMtReportReq.setClientMsgKey(clientMsgKey);
			pMMGPMtReportReq.setRecipientOrder(recipientOrder);
			pMMGPMtReportReq.setRecipeintNum(recipientNum);
			pMMGPMtReportReq.setCarrier(carrier);
			pMMGPMtReportReq.setDateRslt(dateRslt);
			// An empty key is the placeholder for an absent tag and is not copied, leaving the
			// target's tag unset. A null key would throw here and be wrapped.
			if(emmaTag.length() != 0)	pMMGPMtReportReq.setEmmaTag(emmaTag);
			if(bridgeTag.length() != 0)	pMMGPMtReportReq.setBridgeTag(bridgeTag);
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
		
		return pMMGPMtReportReq;
	}
	
}
