package ib.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.nio.channels.ReadableByteChannel;

/**
 * Reads whole PDUs off a session channel for the dispatchers.
 */
public interface IPduBuilder {

	BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod) throws NetException, PduException;
}
