/*
 * Holds one MT delivery report as flat fields. encodeBody writes them as four-byte ints and
 * strings in a fixed order, and decodeBody reads them back in exactly that order, so a field that
 * is added or moved must be changed in both. The setters only store values and check nothing.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MT report sent by the bridge to the client (report type 1001, 1002 or 1003; dateRslt in epoch
 * seconds). Unset tags stay null.
 */
public class MMGPduMtReportReq extends MMGPdu {

	/**
	 * Int fields start at -1 and strings at null, and encodeBody sends these values as they stand
	 * when no setter was called.
	 */
	private int reportType = -1;
	private String mtReportCodeIb = null;
	private String rsId = null;
	private String clientMsgKey = null;
	private int recipientOrder = -1;
	private String recipientNum = null;
	private int carrier = -1;
	private int dateRslt = -1;
	private String emmaTag = null;
	private String bridgeTag = null;

	@Override
	public int getPduType() {
		return 16908297;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		out.writeInt(reportType);
		writeString(out, mtReportCodeIb);
		writeString(out, rsId);
		writeString(out, clientMsgKey);
		out.writeInt(recipientOrder);
		writeString(out, recipientNum);
		out.writeInt(carrier);
		out.writeInt(dateRslt);
		writeString(out, emmaTag);
		writeString(out, bridgeTag);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		// getInt reads four bytes in the buffer's byte order, which for a ByteBuffer is big-endian
		// unless the caller changed it. That matches the DataOutputStream.writeInt calls on the
		// encode side.
		reportType = body.getInt();
		mtReportCodeIb = readString(body);
		rsId = readString(body);
		clientMsgKey = readString(body);
		recipientOrder = body.getInt();
		recipientNum = readString(body);
		carrier = body.getInt();
		dateRslt = body.getInt();
		emmaTag = readString(body);
		bridgeTag = readString(body);
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getMtReportCodeIb() {
		return mtReportCodeIb;
	}

	public void setMtReportCodeIb(String mtReportCodeIb) {
		this.mtReportCodeIb = mtReportCodeIb;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public int getRecipientOrder() {
		return recipientOrder;
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public String getRecipeintNum() {
		return recipientNum;
	}

	public void setRecipeintNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public int getCarrier() {
		return carrier;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public int getDateRslt() {
		return dateRslt;
	}

	public void setDateRslt(int dateRslt) {
		this.dateRslt = dateRslt;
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
