/*
 * Formats and parses dates with a new SimpleDateFormat on every call, because instances of that
 * class must not be shared between threads.
 */
package ib.frame.util;

import ib.frame.exception.SysException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as strings in java.text.SimpleDateFormat patterns, local time zone.
 */
public class DateUtil {

	public static String getCurrentDateString(String javaPattern) {
		return new SimpleDateFormat(javaPattern).format(new Date());
	}

	public static String convertToString(long millis, String javaPattern) {
		return new SimpleDateFormat(javaPattern).format(new Date(millis));
	}

	/**
	 * Returns epoch milliseconds; a null date or unparseable text becomes SysException. Parsing is
	 * lenient by default, so e.g. month 13 rolls into the next year.
	 */
	public static long getLongTime(String date, String javaPattern) throws SysException {
		if (date == null) {
			throw new SysException("date is null");
		}
		try {
			return new SimpleDateFormat(javaPattern).parse(date).getTime();
		} catch (ParseException e) {
			throw new SysException("can't parse date " + date + " as " + javaPattern, e);
		}
	}
}
