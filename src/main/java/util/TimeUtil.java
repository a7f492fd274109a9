package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time in the one text form the services and the local database use:
 * "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class TimeUtil {

	private static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A new format on each call because SimpleDateFormat is not thread-safe and these methods are
	 * static.
	 */
	private static SimpleDateFormat newUtcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Parses a UTC date time text; null when the text is null, empty or not in that form.
	 */
	public static Date getUtcDateTime(String utcDateTime) {
		if (utcDateTime == null || utcDateTime.length() == 0) {
			return null;
		}
		try {
			// Lenient by default and reads only a leading match, so an out-of-range field rolls
			// over and trailing text is ignored.
			return newUtcFormat().parse(utcDateTime);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats a date as UTC text; null for a null date.
	 */
	public static String formatToUtcDateTime(Date date) {
		if (date == null) {
			return null;
		}
		return newUtcFormat().format(date);
	}

	/**
	 * The UTC wall-clock time of a date: the date moved back by the device time zone's offset at
	 * that moment, so that its local fields read as the UTC time.
	 */
	public static Date toUTC(Date date) {
		long time = date.getTime();
		// On a UTC+8 device, a moment of 12:00 local becomes a Date 8 hours earlier whose local
		// fields read 04:00, the UTC time.
		return new Date(time - TimeZone.getDefault().getOffset(time));
	}

	/**
	 * Adjusts a UTC wall-clock value (as toUTC gives) back to the device time zone, giving the
	 * real moment in milliseconds again.
	 */
	public static long getAdjustDateTimeVal(long utcWallClockTime) {
		// Inverse of toUTC: on a UTC+8 device 8 hours are added back, so 04:00 returns to 12:00.
		return utcWallClockTime
				+ TimeZone.getDefault().getOffset(utcWallClockTime);
	}
}
