package local.tomas.obex.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for time format conversions.
 */
public abstract class ObexTime {
	/** Date format used */
	public static final DateFormat TIME_FORMAT = 
		new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Private constructor.
	 */
	private ObexTime() {}
	
	/**
	 * Format time as string according to ISO 8601
	 * @param time Time to format
	 * @return String value
	 */
	public static String timeToString(Date time) {
		// T and Z are literal text in the pattern; the formatter is set to UTC, which Z stands for.
		return TIME_FORMAT.format(time);
	}
	
	/**
	 * Convert string to time value according to ISO 8601
	 * @param str String to convert
	 * @return Date instance
	 * @throws ParseException on parsing errors
	 */
	public static Date stringToTime(String str) throws ParseException {
		// Text that does not follow the same layout throws ParseException.
		return TIME_FORMAT.parse(str);
	}
}
