package ib.pdu.bridge.socket;

/**
 * EMB SMS MT request; all its fields are the shared ones of {@link EMBPduMtReq}.
 */
public class EMBPduMtSmsReq extends EMBPduMtReq {

	@Override
	public int getPduType() {
		// Only this type code tells this request from the URL one, whose body layout is identical.
		return 0x02010001;
	}
}
