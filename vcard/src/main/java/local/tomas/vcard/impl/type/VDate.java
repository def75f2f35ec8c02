package local.tomas.vcard.impl.type;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * vCard type class for one-date type.
 * Values are represented as Calendar properties.
 * Charset is only for 'quoted-printable' and 'base64' encodings.
 * 'quoted-printable' and '8-bit' encoding are used for serialization if needed.
 */
public class VDate extends VDateBase {

	/**
	 * Dates are read in UTC, so a parsed value is midnight UTC in a UTC Calendar. Shared, so it is
	 * used under its lock.
	 */
	private static final DateFormat format = new SimpleDateFormat("yyyyMMdd");
	static {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
    public VDate() {
	}

    @Override
	protected Object createFromString(String str) throws ParseException 
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		synchronized (format) {
			cal.setTimeInMillis(format.parse(str).getTime());
		}
		return cal;
	}

    @Override
	protected String serializeToString(Object obj) 
    {
		// The day written is the one the Calendar shows in its own zone.
		DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		dayFormat.setTimeZone(((Calendar)obj).getTimeZone());
		return dayFormat.format(((Calendar)obj).getTime());
	}

}
