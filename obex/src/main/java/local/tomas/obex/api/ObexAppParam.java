/*
 * Holds one application parameter as a tag plus raw bytes. Text, int, long and date values are
 * stored as their text form, encoded with the platform default charset, and the typed getters
 * parse that text back. For example, tag 5 with int 42 is stored as the two bytes of "42", so
 * getLength() returns 2.
 */
package local.tomas.obex.api;

import java.text.ParseException;
import java.util.Date;

public class ObexAppParam
{
	private static final byte[] empty = new byte[0];

	private final int tag;
	private final byte[] value;

	public ObexAppParam(int tag, byte[] value)
	{
		this.tag = tag;
		this.value = value;
	}

	public ObexAppParam(int tag)
	{
		this.tag = tag;
		this.value = empty;
	}

	public ObexAppParam(int tag, String value)
	{
		this(tag, value.getBytes());
	}

	public ObexAppParam(int tag, int value)
	{
		this(tag, String.valueOf(value));
	}

	public ObexAppParam(int tag, long value)
	{
		this(tag, String.valueOf(value));
	}

	public ObexAppParam(int tag, Date timestamp)
	{
		this(tag, ObexTime.timeToString(timestamp));
	}

	public int getTag()
	{
		return tag;
	}

	public int getLength()
	{
		return value.length;
	}

	public byte[] getValue()
	{
		return value;
	}

	public String getStringValue()
	{
		return new String(value);
	}

	/**
	 * Throws NumberFormatException if the bytes are not decimal text; getLongValue behaves the
	 * same way.
	 */
	public int getIntValue()
	{
		return Integer.parseInt(getStringValue());
	}

	public long getLongValue()
	{
		return Long.parseLong(getStringValue());
	}

	public Date getTimestampValue() throws ParseException
	{
		return ObexTime.stringToTime(getStringValue());
	}
}
