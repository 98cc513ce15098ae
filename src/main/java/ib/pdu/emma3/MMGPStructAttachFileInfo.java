/*
 * Holds one uploaded file and its wire form. encode writes the key through
 * MMGPStructAttachFileKey, then the name, the declared size and the content bytes, and decode
 * reads them in that order. The size is an int separate from the byte array, and nothing here
 * checks that it matches the content length.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One uploaded attach file: key, name, size, content.
 */
public class MMGPStructAttachFileInfo {

	private MMGPStructAttachFileKey attachFileKey = new MMGPStructAttachFileKey();
	private String attachFileName = null;
	private int attachFileSize = -1;
	private byte[] attachFileContent = null;

	void encode(DataOutputStream out) throws IOException {
		attachFileKey.encode(out);
		BridgePdu.writeString(out, attachFileName);
		out.writeInt(attachFileSize);
		BridgePdu.writeBytes(out, attachFileContent);
	}

	void decode(ByteBuffer buf) throws PduException {
		// A fresh key object is decoded each time, so a key object handed out earlier by
		// getAttachFileKey is left untouched.
		attachFileKey = new MMGPStructAttachFileKey();
		attachFileKey.decode(buf);
		attachFileName = BridgePdu.readString(buf);
		attachFileSize = buf.getInt();
		attachFileContent = BridgePdu.readBytes(buf);
	}

	public MMGPStructAttachFileKey getAttachFileKey() {
		return attachFileKey;
	}

	public void setAttachFileKey(MMGPStructAttachFileKey attachFileKey) {
		this.attachFileKey = attachFileKey;
	}

	public String getAttachFileName() {
		return attachFileName;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public int getAttachFileSize() {
		return attachFileSize;
	}

	public void setAttachFileSize(int attachFileSize) {
		this.attachFileSize = attachFileSize;
	}

	public byte[] getAttahFileContent() {
		return attachFileContent;
	}

	public void setAttahFileContent(byte[] attachFileContent) {
		this.attachFileContent = attachFileContent;
	}
}
