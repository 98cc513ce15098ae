package ib.pdu.emma3;

/**
 * Answer to MMGPduMtUrlReq. Only the shared MT response fields.
 */
public class MMGPduMtUrlRes extends MMGPduMtRes {

	@Override
	public int getPduType() {
		return 16908292;
	}
}
