/*
 * Frames the recipients of an MT request as an int count, then each recipient's number and change
 * words in list order. decode reads the count with readCount and rebuilds the list.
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
 * The recipients of an MT request: int count + items.
 */
public class MMGPStructRecipientInfos {

	private List<MMGPStructRecipientInfo> recipientInfos = new ArrayList<MMGPStructRecipientInfo>();

	void encode(DataOutputStream out) throws IOException {
		out.writeInt(recipientInfos.size());
		for (MMGPStructRecipientInfo info : recipientInfos) {
			info.encode(out);
		}
	}

	void decode(ByteBuffer buf) throws PduException {
		int count = BridgePdu.readCount(buf);
		// The list is replaced, so recipients added before decode are discarded.
		recipientInfos = new ArrayList<MMGPStructRecipientInfo>(count);
		for (int i = 0; i < count; i++) {
			MMGPStructRecipientInfo info = new MMGPStructRecipientInfo();
			info.decode(buf);
			recipientInfos.add(info);
		}
	}

	/**
	 * Returns the live list, so changes made to it show up in the next encode.
	 */
	public List<MMGPStructRecipientInfo> getRecipieintInfos() {
		return recipientInfos;
	}

	public void addRecipientInfo(MMGPStructRecipientInfo info) {
		recipientInfos.add(info);
	}
}
