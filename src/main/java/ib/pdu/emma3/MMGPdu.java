package ib.pdu.emma3;

import ib.pdu.bridge.BridgePdu;

/**
 * Base of the MMGP PDUs exchanged between EMMA3 clients and the bridge.
 */
public abstract class MMGPdu extends BridgePdu {
}
