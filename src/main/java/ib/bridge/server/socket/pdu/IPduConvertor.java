package ib.bridge.server.socket.pdu;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

/**
 * Converts PDUs between the client protocol and the bridge protocol.
 */
public interface IPduConvertor {

	/**
	 * Conversion failures surface as PduException rather than a null result.
	 */
	BridgePdu convertPdu(BridgePdu src, EBServerSession session, AbstractSocketUnitFactory unitFactory) throws PduException;
}
