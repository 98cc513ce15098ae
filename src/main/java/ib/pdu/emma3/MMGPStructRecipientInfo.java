/*
 * Holds one recipient number with its change words. encode writes them as the number string
 * followed by the word list, and decode reads the same two parts in that order.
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
 * One recipient with its change words, in order.
 */
public class MMGPStructRecipientInfo {

	private String recipientNum = null;
	private List<String> changeWords = new ArrayList<String>();

	public MMGPStructRecipientInfo() {
	}

	public MMGPStructRecipientInfo(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	void encode(DataOutputStream out) throws IOException {
		BridgePdu.writeString(out, recipientNum);
		BridgePdu.writeStrings(out, changeWords);
	}

	void decode(ByteBuffer buf) throws PduException {
		recipientNum = BridgePdu.readString(buf);
		// The decoded list replaces the field, so words added before decode are dropped.
		changeWords = BridgePdu.readStrings(buf);
	}

	public String getRecipientNum() {
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public List<String> getChangeWords() {
		return changeWords;
	}

	public void addChangeWord(String changeWord) {
		changeWords.add(changeWord);
	}
}
