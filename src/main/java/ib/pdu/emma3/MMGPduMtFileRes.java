package ib.pdu.emma3;

/**
 * Answer to MMGPduMtFileReq. Only the shared MT response fields.
 */
public class MMGPduMtFileRes extends MMGPduMtRes {

	@Override
	public int getPduType() {
		// Every response type here is one more than its request; this pairs with MMGPduMtFileReq's
		// 16908295.
		return 16908296;
	}
}
