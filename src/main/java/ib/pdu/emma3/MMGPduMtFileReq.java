/*
 * Carries one message key plus an attach-file structure. encodeBody writes the key and then the
 * structure, and decodeBody reads them back in that same order, so the two methods must change
 * together.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Uploads the attach files an MMGPduMtMmsRes asked for.
 */
public class MMGPduMtFileReq extends MMGPdu {

	private String clientMsgKey = null;
	private MMGPStructAttachFileInfos attachFileInfos = new MMGPStructAttachFileInfos();

	@Override
	public int getPduType() {
		return 16908295;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		writeString(out, clientMsgKey);
		attachFileInfos.encode(out);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		clientMsgKey = readString(body);
		// A fresh structure is made on each decode, so nothing carries over from an earlier
		// message or from a structure passed to setAttachFileInfos.
		attachFileInfos = new MMGPStructAttachFileInfos();
		attachFileInfos.decode(body);
	}

	public String getClientMsgKey() {
		return clientMsgKey;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public MMGPStructAttachFileInfos getAttachFileInfos() {
		return attachFileInfos;
	}

	public void setAttachFileInfos(MMGPStructAttachFileInfos attachFileInfos) {
		this.attachFileInfos = attachFileInfos;
	}
}
