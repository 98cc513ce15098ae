/*
 * Abstract base for MT requests that writes twelve fields, including the nested content and
 * recipient structures, and decodeBody repeats that sequence exactly. MMGPduMtMmsReq calls
 * super.encodeBody and super.decodeBody before handling its own fields, so its extra data always
 * follows bridgeTag on the wire. No setter checks its value.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Fields shared by the SMS, URL and MMS MT requests, written in declaration order. ttl and
 * dateClientReq are epoch seconds; -1 (ints, shorts) means unset; priority is "VF", "F" or other.
 */
public abstract class MMGPduMtReq extends MMGPdu {

	private String clientMsgKey = null;
	/**
	 * Both nested structures start as empty instances rather than null, so encodeBody can call
	 * encode on them without any setter being called first. For the same reason, setContentInfo
	 * and setRecipients must not be given null.
	 */
	private MMGPStructContentInfo contentInfo = new MMGPStructContentInfo();
	private String callback = null;
	private MMGPStructRecipientInfos recipients = new MMGPStructRecipientInfos();
	private int ttl = -1;
	private int dateClientReq = -1;
	private String priority = null;
	private String charset = null;
	/**
	 * msgType is a short and goes out through writeShort as two bytes, while ttl and dateClientReq
	 * take four bytes each.
	 */
	private short msgType = -1;
	private String paymentCode = null;
	private String emmaTag = null;
	private String bridgeTag = null;

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeString(out, clientMsgKey);
		contentInfo.encode(out);
		writeString(out, callback);
		recipients.encode(out);
		out.writeInt(ttl);
		out.writeInt(dateClientReq);
		writeString(out, priority);
		writeString(out, charset);
		out.writeShort(msgType);
		writeString(out, paymentCode);
		writeString(out, emmaTag);
		writeString(out, bridgeTag);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		clientMsgKey = readString(body);
		// Each nested structure is rebuilt before decoding, so no entries from an earlier use of
		// this object carry over.
		contentInfo = new MMGPStructContentInfo();
		contentInfo.decode(body);
		callback = readString(body);
		recipients = new MMGPStructRecipientInfos();
		recipients.decode(body);
		ttl = body.getInt();
		dateClientReq = body.getInt();
		priority = readString(body);
		charset = readString(body);
		// getShort must stay paired with the writeShort above. Reading an int here would take two
		// bytes from paymentCode and shift every later field.
		msgType = body.getShort();
		paymentCode = readString(body);
		emmaTag = readString(body);
		bridgeTag = readString(body);
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public MMGPStructContentInfo getContentInfo() {
		return contentInfo;
	}

	public void setContentInfo(MMGPStructContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public MMGPStructRecipientInfos getRecipients() {
		return recipients;
	}

	public void setRecipients(MMGPStructRecipientInfos recipients) {
		this.recipients = recipients;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public int getDateClientReq() {
		return dateClientReq;
	}

	public void setDateClientReq(int dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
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

	public String getEmmaTag() {
		return emmaTag;
	}

	public void setEmmaTag(String emmaTag) {
		this.emmaTag = emmaTag;
	}

	public String getBridgeTag() {
		return bridgeTag;
	}

	public void setBridgeTag(String bridgeTag) {
		this.bridgeTag = bridgeTag;
	}
}
