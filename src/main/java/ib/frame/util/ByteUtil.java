package ib.frame.util;

public class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex of length bytes from offset, no separators.
	 */
	public static String byteToHex(byte[] buf, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Masked after the shift because bytes are signed; e.g. 0xAF gives 'A' then 'F'.
			sb.append(HEX[(buf[i] >> 4) & 0x0F]);
			sb.append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}
}
