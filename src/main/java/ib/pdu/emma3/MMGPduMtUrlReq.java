package ib.pdu.emma3;

/**
 * Callback URL MT request. Only the shared MT request fields.
 */
public class MMGPduMtUrlReq extends MMGPduMtReq {

	@Override
	public int getPduType() {
		return 16908291;
	}
}
