package ib.pdu.bridge.socket;

/**
 * EMB URL MT request; all its fields are the shared ones of {@link EMBPduMtReq}.
 */
public class EMBPduMtUrlReq extends EMBPduMtReq {

	@Override
	public int getPduType() {
		// Only this type code tells this request from the SMS one, whose body layout is identical.
		return 0x02010002;
	}
}
