/*
 * Pairs a content type with content text. encode writes the type as a 4-byte int before the text,
 * and decode reads them in the same order. The no-arg constructor leaves the type at -1 and the
 * text null.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Content of an MT request: content type, then the content text.
 */
public class MMGPStructContentInfo {

	private int contentType = -1;
	private String content = null;

	public MMGPStructContentInfo() {
	}

	public MMGPStructContentInfo(int contentType, String content) {
		this.contentType = contentType;
		this.content = content;
	}

	void encode(DataOutputStream out) throws IOException {
		out.writeInt(contentType);
		BridgePdu.writeString(out, content);
	}

	void decode(ByteBuffer buf) throws PduException {
		contentType = buf.getInt();
		content = BridgePdu.readString(buf);
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
