/*
 * Holds the fields common to the SMS, URL and MMS requests and lays them out on the wire.
 * encodeBody writes the division keys, the message strings, the recipient list, then the delivery,
 * billing and bridge fields, and decodeBody reads them back in exactly that order. Each boolean
 * travels as one flag, 'Y' or 'N'. The MMS subclass calls super first, so these fields lead its
 * body. Unset ints and the short start at -1, and strings at null.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields shared by the EMB SMS, URL and MMS requests. The body is the division keys, then the
 * fields below in declaration order.
 */
public abstract class EMBPduMtReq extends EMBPdu {

	private String clientMsgKey = null;
	private String content = null;
	private String callback = null;
	/**
	 * Recipients keep their insertion order. That is the order encodeBody writes them and, after
	 * decoding, the order they arrived in.
	 */
	private List<EMBPduRecipientInfo> recipients = new ArrayList<EMBPduRecipientInfo>();
	private String ttl = null;
	private String dateClientReq = null;
	private int priority = -1;
	private String charset = null;
	/**
	 * This is a short, so it takes two bytes on the wire where priority takes four; writeShort and
	 * getShort must stay paired.
	 */
	private short msgType = -1;
	private String paymentCode = null;
	private String billStatus = null;
	private String bridgeId = null;
	private String clientCode = null;
	private String bridgeRecvTime = null;
	private boolean reportRecvYn = false;
	private String bridgeKey = null;
	private String clientType = null;
	private String creditKey = null;
	private boolean useTranInfoYn = false;
	private boolean spamCheckYn = false;

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		encodeDivisionKeys(out);
		writeString(out, clientMsgKey);
		writeString(out, content);
		writeString(out, callback);
		// The recipient count comes first, then for each recipient its number and its change-word
		// list; decodeBody reads the count back with readCount. Example: recipients A with one
		// word and B with none are written as 2, A, A's one-word list, B, B's empty list.
		out.writeInt(recipients.size());
		for (EMBPduRecipientInfo info : recipients) {
			writeString(out, info.getRecipientNum());
			writeStrings(out, info.getChangeWords());
		}
		writeString(out, ttl);
		writeString(out, dateClientReq);
		out.writeInt(priority);
		writeString(out, charset);
		out.writeShort(msgType);
		writeString(out, paymentCode);
		writeString(out, billStatus);
		writeString(out, bridgeId);
		writeString(out, clientCode);
		writeString(out, bridgeRecvTime);
		// Only true becomes 'Y'; false is written as 'N'.
		writeFlag(out, reportRecvYn ? 'Y' : 'N');
		writeString(out, bridgeKey);
		writeString(out, clientType);
		writeString(out, creditKey);
		writeFlag(out, useTranInfoYn ? 'Y' : 'N');
		writeFlag(out, spamCheckYn ? 'Y' : 'N');
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		decodeDivisionKeys(body);
		clientMsgKey = readString(body);
		content = readString(body);
		callback = readString(body);
		// The list is cleared before reading, so decoding into a used instance does not append to
		// the old recipients.
		recipients.clear();
		int count = readCount(body);
		for (int i = 0; i < count; i++) {
			EMBPduRecipientInfo info = new EMBPduRecipientInfo();
			info.setRecipientNum(readString(body));
			// Words are added one at a time in the order readStrings returns them, so each keeps
			// its position.
			for (String cw : readStrings(body)) {
				info.addChangeWord(cw);
			}
			recipients.add(info);
		}
		ttl = readString(body);
		dateClientReq = readString(body);
		priority = body.getInt();
		charset = readString(body);
		msgType = body.getShort();
		paymentCode = readString(body);
		billStatus = readString(body);
		bridgeId = readString(body);
		clientCode = readString(body);
		bridgeRecvTime = readString(body);
		// Any flag other than 'Y' decodes as false, so 'N' and unexpected values both mean false.
		reportRecvYn = readFlag(body) == 'Y';
		bridgeKey = readString(body);
		clientType = readString(body);
		creditKey = readString(body);
		useTranInfoYn = readFlag(body) == 'Y';
		spamCheckYn = readFlag(body) == 'Y';
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	/**
	 * Returns the live list, so a caller that adds to it changes what encodeBody writes.
	 */
	public List<EMBPduRecipientInfo> getReceipientInfos() {
		return recipients;
	}

	public void addReceipientInfo(EMBPduRecipientInfo info) {
		recipients.add(info);
	}

	public int getReceipientInfoCnt() {
		return recipients.size();
	}

	/**
	 * yyyyMMddHHmmss, null where unset.
	 */
	public String getTtl() {
		return ttl;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	/**
	 * yyyyMMddHHmmss, null where unset.
	 */
	public String getDateClientReq() {
		return dateClientReq;
	}

	public void setDateClientReq(String dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	/**
	 * 3 very fast, 2 fast, 1 normal, -1 unset.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public short getMsgType() {
		return msgType;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	/**
	 * The billing info handed to the billing callback: the payment code.
	 */
	public String getBillingInfo() {
		// Returns the same value as getPaymentCode; there is no separate billing field.
		return paymentCode;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getBridgeRecvTime() {
		return bridgeRecvTime;
	}

	public void setBridgeRecvTime(String bridgeRecvTime) {
		this.bridgeRecvTime = bridgeRecvTime;
	}

	public boolean getReportRecvYn() {
		return reportRecvYn;
	}

	public void setReportRecvYn(boolean reportRecvYn) {
		this.reportRecvYn = reportRecvYn;
	}

	public String getBridgeKey() {
		return bridgeKey;
	}

	public void setBridgeKey(String bridgeKey) {
		this.bridgeKey = bridgeKey;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getCreditKey() {
		return creditKey;
	}

	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
	}

	public boolean getUseTranInfoYn() {
		return useTranInfoYn;
	}

	public void setUseTranInfoYn(boolean useTranInfoYn) {
		this.useTranInfoYn = useTranInfoYn;
	}

	public boolean getSpamCheckYn() {
		return spamCheckYn;
	}

	public void setSpamCheckYn(boolean spamCheckYn) {
		this.spamCheckYn = spamCheckYn;
	}
}
