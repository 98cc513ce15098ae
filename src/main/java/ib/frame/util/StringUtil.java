package ib.frame.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	/**
	 * "" for null.
	 */
	public static String nvl(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The digits of s read as one number, other characters skipped; 0 where there are none.
	 */
	public static int parseIntIgnoreChar(String s) {
		int result = 0;
		if (s == null) {
			return result;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				// Digits anywhere are joined, e.g. "a1-2b3" gives 123; too many digits overflow
				// int without an error.
				result = result * 10 + (c - '0');
			}
		}
		return result;
	}

	/**
	 * Now in the Oracle-style format (e.g. "YYYYMMDDhhmiss") when date is null or empty; else
	 * date as given.
	 */
	public static String getToDate(String date, String format) {
		// A given date is returned without being checked against format.
		if (date != null && date.length() > 0) {
			return date;
		}
		// Order matters: HH24 and hh24 go before hh. MM passes through as month, e.g.
		// "YYYYMMDDhhmiss" becomes "yyyyMMddHHmmss".
		String pattern = format.replace("YYYY", "yyyy")
				.replace("DD", "dd")
				.replace("HH24", "HH")
				.replace("hh24", "HH")
				.replace("hh", "HH")
				.replace("mi", "mm");
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
