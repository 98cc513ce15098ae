/*
 * Extends the shared MT request layout by appending a subject and then the attach-file keys after
 * everything the parent writes. Decoding calls the parent first, so the body position has already
 * reached the appended fields when they are read.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MMS/LMS MT request: the shared fields, then subject and attach file keys (none makes it an LMS).
 */
public class MMGPduMtMmsReq extends MMGPduMtReq {

	private String subject = null;
	private MMGPStructAttachFileKeys attachFileKeys = new MMGPStructAttachFileKeys();

	@Override
	public int getPduType() {
		return 16908293;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		super.encodeBody(out);
		writeString(out, subject);
		attachFileKeys.encode(out);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		super.decodeBody(body);
		subject = readString(body);
		// The key structure is replaced, not added to, so a reused object ends up with only the
		// keys just decoded.
		attachFileKeys = new MMGPStructAttachFileKeys();
		attachFileKeys.decode(body);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public MMGPStructAttachFileKeys getAttachFileKeys() {
		return attachFileKeys;
	}

	public void setAttachFileKeys(MMGPStructAttachFileKeys attachFileKeys) {
		this.attachFileKeys = attachFileKeys;
	}

	public int getAttachFileKeysCnt() {
		// Counts the list inside the current key structure: two decoded keys give 2, and an LMS
		// with no keys gives 0.
		return attachFileKeys.getAttachFileKeyList().size();
	}
}
