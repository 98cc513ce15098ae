/*
 * Carries a transaction record as a BridgePdu with its own type code, so it can travel through the
 * byte queues. The body has no field names or tags: encodeBody and decodeBody must list the fields
 * in the same order, and a new field has to go in at the same place in both. Strings use
 * BridgePdu.writeString, so a null field comes back as null. trancnt and the reserved flag are the
 * only fields not written as length-prefixed strings.
 */
package ib.pdu.bridge.internal;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One committed MT transaction, put on the tran DB queue for the consumer that records it.
 * Body: the fields below in declaration order.
 */
public class MPduTranInfo extends BridgePdu {

	private String creditKey = null;
	private String bridgeId = null;
	private String clientCode = null;
	private String clientGroupCode = null;
	private String contentSummary = null;
	private String trandate = null;
	/**
	 * -1 until set, which tells an unset count apart from a real count of 0.
	 */
	private int trancnt = -1;
	private String serviceType = null;
	private String cientType = null;
	/**
	 * Travels as a single byte, 'Y' or 'N'; on decode any byte other than 'Y' gives false.
	 */
	private boolean reserved = false;
	private String userField01 = null;
	private String userField02 = null;
	private String userField03 = null;
	private String userField04 = null;
	private String userField05 = null;

	@Override
	public int getPduType() {
		// BridgePdu.decode compares the header against this value and refuses a packet whose type
		// differs.
		return 0x03010001;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		// Each string is a 4-byte length and UTF-8 bytes, or length -1 for null, so unset fields
		// stay null after a round trip.
		writeString(out, creditKey);
		writeString(out, bridgeId);
		writeString(out, clientCode);
		writeString(out, clientGroupCode);
		writeString(out, contentSummary);
		writeString(out, trandate);
		// A plain 4-byte big-endian int with no length prefix, read back by body.getInt in the
		// same position.
		out.writeInt(trancnt);
		writeString(out, serviceType);
		writeString(out, cientType);
		// One byte with no length prefix, e.g. 'Y' for true.
		writeFlag(out, reserved ? 'Y' : 'N');
		writeString(out, userField01);
		writeString(out, userField02);
		writeString(out, userField03);
		writeString(out, userField04);
		writeString(out, userField05);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		// Must read in encodeBody's exact order; any shift misreads every later field, and
		// BridgePdu.decode reports a body that runs short or has bytes left over as PduException.
		creditKey = readString(body);
		bridgeId = readString(body);
		clientCode = readString(body);
		clientGroupCode = readString(body);
		contentSummary = readString(body);
		trandate = readString(body);
		// A body cut short here throws BufferUnderflowException, which BridgePdu.decode turns into
		// PduException.
		trancnt = body.getInt();
		serviceType = readString(body);
		cientType = readString(body);
		reserved = readFlag(body) == 'Y';
		userField01 = readString(body);
		userField02 = readString(body);
		userField03 = readString(body);
		userField04 = readString(body);
		userField05 = readString(body);
	}

	public String getCreditKey() {
		return creditKey;
	}

	public void setCreditKey(String creditKey) {
		this.creditKey = creditKey;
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

	public String getClientGroupCode() {
		return clientGroupCode;
	}

	public void setClientGroupCode(String clientGroupCode) {
		this.clientGroupCode = clientGroupCode;
	}

	public String getContentSummary() {
		return contentSummary;
	}

	public void setContentSummary(String contentSummary) {
		this.contentSummary = contentSummary;
	}

	/**
	 * yyyyMMddHHmmss.
	 */
	public String getTrandate() {
		return trandate;
	}

	public void setTrandate(String trandate) {
		this.trandate = trandate;
	}

	public int getTrancnt() {
		return trancnt;
	}

	public void setTrancnt(int trancnt) {
		this.trancnt = trancnt;
	}

	/**
	 * Decimal string of TranServiceType.typeByInteger().
	 */
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getCientType() {
		return cientType;
	}

	public void setCientType(String cientType) {
		this.cientType = cientType;
	}

	public boolean getReserved() {
		return reserved;
	}

	public void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	public String getUserField01() {
		return userField01;
	}

	public void setUserField01(String userField01) {
		this.userField01 = userField01;
	}

	public String getUserField02() {
		return userField02;
	}

	public void setUserField02(String userField02) {
		this.userField02 = userField02;
	}

	public String getUserField03() {
		return userField03;
	}

	public void setUserField03(String userField03) {
		this.userField03 = userField03;
	}

	public String getUserField04() {
		return userField04;
	}

	public void setUserField04(String userField04) {
		this.userField04 = userField04;
	}

	public String getUserField05() {
		return userField05;
	}

	public void setUserField05(String userField05) {
		this.userField05 = userField05;
	}
}
