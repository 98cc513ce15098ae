package ib.pdu.bridge;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every PDU. A packet is the header (int pduType, int bodyLength, big-endian) followed by
 * the body, which each subclass writes and reads in one fixed order with the helpers below.
 */
public abstract class BridgePdu {

	/**
	 * The type code written in the header.
	 */
	public abstract int getPduType();

	protected abstract void encodeBody(DataOutputStream out) throws IOException;

	protected abstract void decodeBody(ByteBuffer body) throws PduException;

	/**
	 * Returns the whole packet in a buffer at position 0 whose backing array is exactly the packet.
	 */
	public ByteBuffer encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(getPduType());
			// A placeholder for the body length, patched once the body size is known.
			out.writeInt(0);
			encodeBody(out);
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray());
		// Body length is the total less the 8-byte header, e.g. a 20-byte packet gets 12. The
		// absolute put leaves the position at 0.
		buf.putInt(4, buf.capacity() - 8);
		return buf;
	}

	/**
	 * Reads one packet from the current position, header included.
	 */
	public void decode(ByteBuffer buf) throws PduException {
		try {
			int pduType = buf.getInt();
			int bodyLength = buf.getInt();
			// Type is checked first, so a different PDU is reported as a mismatch rather than a
			// length error.
			if (pduType != getPduType()) {
				throw new PduException("pduType mismatch. expected:" + Integer.toHexString(getPduType()) + " recv:" + Integer.toHexString(pduType));
			}
			if (bodyLength < 0 || bodyLength > buf.remaining()) {
				throw new PduException("short body. bodyLength:" + bodyLength + " remaining:" + buf.remaining());
			}
			// A view limited to bodyLength, so decodeBody cannot read into the next packet.
			ByteBuffer body = buf.slice();
			body.limit(bodyLength);
			decodeBody(body);
			// Every body byte must be read; leftover bytes mean the length and the fields
			// disagree.
			if (body.hasRemaining()) {
				throw new PduException("wrong bodyLength:" + bodyLength);
			}
			// buf advances past the packet only on success; after a failure its position may be
			// anywhere up to the body's end.
			buf.position(buf.position() + bodyLength);
		} catch (BufferUnderflowException e) {
			throw new PduException("short body", e);
		}
	}

	public static void writeString(DataOutputStream out, String value) throws IOException {
		writeBytes(out, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public static String readString(ByteBuffer buf) throws PduException {
		byte[] bytes = readBytes(buf);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
		if (value == null) {
			// -1 marks null, so null and an empty value stay distinct in the packet.
			out.writeInt(-1);
		} else {
			out.writeInt(value.length);
			out.write(value);
		}
	}

	public static byte[] readBytes(ByteBuffer buf) throws PduException {
		int length = buf.getInt();
		if (length == -1) {
			return null;
		}
		// A length must fit in what remains, so a bad length cannot force a huge allocation.
		if (length < 0 || length > buf.remaining()) {
			throw new PduException("invalid field length:" + length);
		}
		byte[] value = new byte[length];
		buf.get(value);
		return value;
	}

	public static void writeFlag(DataOutputStream out, char value) throws IOException {
		// Only the low 8 bits are written; chars above 0xFF do not survive.
		out.writeByte(value);
	}

	public static char readFlag(ByteBuffer buf) {
		// Masked so bytes 0x80 to 0xFF become chars 128 to 255, not negative values.
		return (char) (buf.get() & 0xff);
	}

	public static void writeStrings(DataOutputStream out, List<String> values) throws IOException {
		// Elements may be null; each is written with length -1.
		out.writeInt(values.size());
		for (String value : values) {
			writeString(out, value);
		}
	}

	public static List<String> readStrings(ByteBuffer buf) throws PduException {
		int count = readCount(buf);
		// count is already bounded by the remaining bytes, so the sender cannot force a huge
		// capacity here.
		List<String> values = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			values.add(readString(buf));
		}
		return values;
	}

	/**
	 * Reads a list count; each item takes at least one byte, so a count beyond the rest is refused.
	 */
	public static int readCount(ByteBuffer buf) throws PduException {
		int count = buf.getInt();
		if (count < 0 || count > buf.remaining()) {
			throw new PduException("invalid item count:" + count);
		}
		return count;
	}
}
