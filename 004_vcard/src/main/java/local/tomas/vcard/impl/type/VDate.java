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
	 * Dates are read and written in UTC, so a parsed value is midnight UTC. Formatting gives back
	 * the same day whatever zone the Calendar has.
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
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(format.parse(str).getTime());
		return cal;
	}

    @Override
	protected String serializeToString(Object obj) 
    {
		return format.format(((Calendar)obj).getTime());
	}

}
