package ib.frame.net;

import ib.frame.exception.NetException;
import ib.frame.util.ThreadUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class NIOTcpUtil {

	/**
	 * Reads exactly length bytes into buf at its position, waiting as long as it takes.
	 */
	public static void readPacket(ReadableByteChannel ch, ByteBuffer buf, int length) throws NetException {
		read(ch, buf, length, -1L);
	}

	/**
	 * Reads exactly length bytes into buf at its position; NetException when they are not all
	 * there within timeoutMillis.
	 */
	public static void readPacket(ReadableByteChannel ch, ByteBuffer buf, int length, long timeoutMillis)
			throws NetException {
		// The deadline is absolute; a timeoutMillis of 0 still tries at least one read.
		read(ch, buf, length, System.currentTimeMillis() + timeoutMillis);
	}

	/**
	 * deadline -1 waits without end.
	 */
	private static void read(ReadableByteChannel ch, ByteBuffer buf, int length, long deadline)
			throws NetException {
		// end must not pass the capacity; otherwise setting the limit throws
		// IllegalArgumentException.
		int end = buf.position() + length;
		int oldLimit = buf.limit();
		// The limit is capped at end so one read never takes bytes that belong to the next packet.
		buf.limit(end);
		try {
			while (buf.position() < end) {
				int n = ch.read(buf);
				if (n < 0) {
					throw new NetException("end of stream");
				}
				if (n == 0) {
					if (deadline != -1L && System.currentTimeMillis() >= deadline) {
						throw new NetException("read timeout");
					}
					// A non-blocking channel may return 0; waiting 1 ms avoids a busy spin.
					ThreadUtil.sleep(1L);
				}
			}
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		} finally {
			// Puts the old limit back, widened if the read went past it.
			buf.limit(Math.max(oldLimit, buf.position()));
		}
	}
}
