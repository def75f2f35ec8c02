package local.tomas.vcard.impl.type;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * vCard type class for the TIMESTAMP type.
 * Values are represented as Calendar properties.
 * Charset is only for 'quoted-printable' and 'base64' encodings.
 * 'quoted-printable' and '8-bit' encoding are used for serialization if needed.
 */
public class VTimestamp extends VDateBase {

	/**
	 * The 'Z' is a literal, so the UTC zone set below is what makes it hold for both parsing and
	 * formatting. Shared, so it is used under its lock.
	 */
	private static final DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
    public VTimestamp() {
	}

    @Override
	protected Object createFromString(String str) throws ParseException {
		Calendar cal = Calendar.getInstance();
		synchronized (format) {
			cal.setTimeInMillis(format.parse(str).getTime());
		}
		return cal;
	}

    @Override
	protected String serializeToString(Object obj) 
    {
		synchronized (format) {
			return format.format(((Calendar)obj).getTime());
		}
	}
}
