package ib.pdu.bridge.socket;

/**
 * One division key of an EMB PDU (slot 0 the emma tag, slot 1 the bridge tag).
 */
public class EMBPduDivisionKey {

	/**
	 * Stays null until set when built with the no-argument constructor.
	 */
	private String key = null;

	public EMBPduDivisionKey() {
	}

	public EMBPduDivisionKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
