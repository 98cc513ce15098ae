/*
 * Extends the shared MT request body with MMS fields. encodeBody first writes everything the
 * parent writes, then the subject, the content type and the attach file keys, and decodeBody reads
 * them back in that same order, so any change must be made in both methods.
 */
package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * EMB MMS/LMS MT request: the shared fields, then subject, content type and attach file keys.
 */
public class EMBPduMtMmsReq extends EMBPduMtReq {

	private String subject = null;
	private int contentType = -1;
	private List<String> attachFileKeys = new ArrayList<String>();

	@Override
	public int getPduType() {
		return 0x02010003;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		// The parent part goes first, so the MMS body starts with the same layout the SMS and URL
		// requests carry.
		super.encodeBody(out);
		writeString(out, subject);
		out.writeInt(contentType);
		writeStrings(out, attachFileKeys);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		super.decodeBody(body);
		subject = readString(body);
		contentType = body.getInt();
		// The decoded list replaces the field, so keys added before decoding are dropped.
		attachFileKeys = readStrings(body);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public List<String> getAttachFileKeys() {
		return attachFileKeys;
	}

	public void addAttachFileKeys(String fileKey) {
		attachFileKeys.add(fileKey);
	}

	public boolean hasFileKeys() {
		return !attachFileKeys.isEmpty();
	}
}
