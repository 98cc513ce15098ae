package ib.pdu.emma3;

/**
 * Answer to MMGPduMtSmsReq. Only the shared MT response fields.
 */
public class MMGPduMtSmsRes extends MMGPduMtRes {

	@Override
	public int getPduType() {
		return 16908290;
	}
}
