package ib.pdu.bridge.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * One recipient of an EMB MT request with its change words, in order.
 */
public class EMBPduRecipientInfo {

	private String recipientNum = null;
	private List<String> changeWords = new ArrayList<String>();

	public String getRecipientNum() {
		return recipientNum;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	/**
	 * Returns the live list. Words added here are written in this order by EMBPduMtReq.encodeBody.
	 */
	public List<String> getChangeWords() {
		return changeWords;
	}

	public void addChangeWord(String changeWord) {
		changeWords.add(changeWord);
	}
}
