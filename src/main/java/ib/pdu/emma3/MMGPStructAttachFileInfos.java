/*
 * Frames a list of attach files as an int count followed by each file's own encoding. decode reads
 * the count with readCount and then decodes that many files, in order.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of an MMGPduMtFileReq: int count + items.
 */
public class MMGPStructAttachFileInfos {

	private List<MMGPStructAttachFileInfo> attachFileInfos = new ArrayList<MMGPStructAttachFileInfo>();

	void encode(DataOutputStream out) throws IOException {
		out.writeInt(attachFileInfos.size());
		for (MMGPStructAttachFileInfo info : attachFileInfos) {
			info.encode(out);
		}
	}

	void decode(ByteBuffer buf) throws PduException {
		int count = BridgePdu.readCount(buf);
		// The list is replaced, not appended to, so files added before decode are lost; the count
		// also sizes the new list up front.
		attachFileInfos = new ArrayList<MMGPStructAttachFileInfo>(count);
		for (int i = 0; i < count; i++) {
			MMGPStructAttachFileInfo info = new MMGPStructAttachFileInfo();
			info.decode(buf);
			attachFileInfos.add(info);
		}
	}

	public int getAttachFileCnt() {
		return attachFileInfos.size();
	}

	public List<MMGPStructAttachFileInfo> getAttachFileInfos() {
		return attachFileInfos;
	}

	public void addAttachFileInfo(MMGPStructAttachFileInfo info) {
		attachFileInfos.add(info);
	}
}
