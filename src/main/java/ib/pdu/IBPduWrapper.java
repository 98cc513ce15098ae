/*
 * Stores a PDU in a byte queue entry together with its concrete class name, so a reader can
 * rebuild the right subclass. encode writes the name and packet as length-prefixed fields with
 * BridgePdu's helpers, and decode reads them back. getPdu then creates the class by reflection and
 * decodes the packet into it.
 */
package ib.pdu;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A queue entry: the class name of a PDU and its encoded packet.
 */
public class IBPduWrapper {

	private String pduType = null;
	private byte[] pduBytes = null;

	public String getPduType() {
		return pduType;
	}

	public void setPduType(String pduType) {
		this.pduType = pduType;
	}

	public byte[] getPduBytes() {
		return pduBytes;
	}

	public void setPduBytes(ByteBuffer packet) {
		// Takes the buffer's whole backing array, ignoring position and limit; this fits
		// BridgePdu.encode, whose array is exactly the packet.
		this.pduBytes = packet.array();
	}

	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			BridgePdu.writeString(out, pduType);
			BridgePdu.writeBytes(out, pduBytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	public void decode(byte[] data) throws PduException {
		try {
			ByteBuffer buf = ByteBuffer.wrap(data);
			pduType = BridgePdu.readString(buf);
			pduBytes = BridgePdu.readBytes(buf);
		} catch (BufferUnderflowException e) {
			throw new PduException("short wrapper", e);
		}
	}

	/**
	 * Rebuilds the wrapped PDU from its class name and bytes.
	 */
	public BridgePdu getPdu() throws PduException {
		try {
			// The class needs an accessible no-argument constructor; a null or unknown name, or a
			// missing constructor, ends as PduException.
			BridgePdu pdu = (BridgePdu) Class.forName(pduType).getDeclaredConstructor().newInstance();
			pdu.decode(ByteBuffer.wrap(pduBytes));
			return pdu;
		} catch (PduException e) {
			// Rethrown as is, so decode errors keep their own message instead of being wrapped by
			// the general catch below.
			throw e;
		} catch (Exception e) {
			throw new PduException("can't rebuild pdu " + pduType, e);
		}
	}
}
