package ib.pdu.emma3;

/**
 * SMS MT request. Only the shared MT request fields.
 */
public class MMGPduMtSmsReq extends MMGPduMtReq {

	@Override
	public int getPduType() {
		return 16908289;
	}
}
