/*
 * Models an MT report as a flat record. encodeBody writes the division keys and then ten fields,
 * ints with writeInt and strings with writeString, and decodeBody reads them back in the same
 * order. Ints start at -1 and strings at null until they are set or decoded. The two sequences
 * form a wire layout: a field that is added, removed or moved must change in both methods, or
 * every later field is read from the wrong position.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MT report coming from the upstream side, to be sent on to the client. Body: the division
 * keys, then the fields below in declaration order. Dates are yyyyMMddHHmmss.
 */
public class EMBPduMtReportReq extends EMBPdu {

	private int reportType = -1;
	private String mtReportcode = null;
	private String clientMsgKey = null;
	private int recipientOrder = -1;
	private String recipientNum = null;
	private int carrier = -1;
	private String dateSent = null;
	private String dateRslt = null;
	private String dateMtReport = null;
	private String bridgeId = null;

	@Override
	public int getPduType() {
		return 0x02010004;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		// Division keys come first, matching decodeDivisionKeys at the start of decodeBody.
		encodeDivisionKeys(out);
		out.writeInt(reportType);
		writeString(out, mtReportcode);
		writeString(out, clientMsgKey);
		out.writeInt(recipientOrder);
		writeString(out, recipientNum);
		out.writeInt(carrier);
		writeString(out, dateSent);
		writeString(out, dateRslt);
		writeString(out, dateMtReport);
		writeString(out, bridgeId);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		// decodeDivisionKeys clears the keys held before, so a reused instance carries only the
		// decoded ones.
		decodeDivisionKeys(body);
		// getInt consumes the 4 bytes that writeInt produced; a buffer with fewer bytes left
		// throws BufferUnderflowException.
		reportType = body.getInt();
		mtReportcode = readString(body);
		clientMsgKey = readString(body);
		recipientOrder = body.getInt();
		recipientNum = readString(body);
		carrier = body.getInt();
		dateSent = readString(body);
		dateRslt = readString(body);
		dateMtReport = readString(body);
		bridgeId = readString(body);
	}

	/**
	 * 0, 1 or 2 (sent to the client as 1001, 1002, 1003).
	 */
	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getMtReportcode() {
		return mtReportcode;
	}

	public void setMtReportcode(String mtReportcode) {
		this.mtReportcode = mtReportcode;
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

	public String getRecipientNum() {
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public int getCarrier() {
		return carrier;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public String getDateSent() {
		return dateSent;
	}

	public void setDateSent(String dateSent) {
		this.dateSent = dateSent;
	}

	public String getDateRslt() {
		return dateRslt;
	}

	public void setDateRslt(String dateRslt) {
		this.dateRslt = dateRslt;
	}

	public String getDateMtReport() {
		return dateMtReport;
	}

	public void setDateMtReport(String dateMtReport) {
		this.dateMtReport = dateMtReport;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}
}
