/*
 * A header whose value is a byte array, carried with a two-byte length. It holds a window (start,
 * length) over a backing array, so received or outgoing data need not be copied until getValue()
 * asks for a distinct range.
 */
package local.tomas.obex.api;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class ObexByteArrayHeader extends ObexHeader
{
	/**
	 * One id byte plus the two-byte length that precede the value.
	 */
	public static final int HEADER_SIZE = 3;
	public static final int HEADER_TYPE = 0x40;

	private byte[] value;
	private int start;
	private int length;

	public ObexByteArrayHeader(int headerId, byte[] value, int start, int length)
	{
		super((headerId & 0x3f) | HEADER_TYPE);
		this.value = value;
		this.start = start;
		this.length = length;
	}

	public ObexByteArrayHeader(int headerId, byte[] value)
	{
		this(headerId, value, 0, value.length);
	}

	public ObexByteArrayHeader(int headerId, String value)
	{
		// Keeps only the six id bits and sets the byte-array type bits.
		super((headerId & 0x3f) | HEADER_TYPE);

		start = 0;
		// One extra byte is left zero after the text, so "abc" becomes 4 bytes with a trailing 0.
		length = value.length() + 1;
		this.value = new byte[length];
		System.arraycopy(value.getBytes(), 0, this.value, 0, value.length());
	}

	public ObexByteArrayHeader(int headerId, Date value)
	{
		super((headerId & 0x3f) | HEADER_TYPE);
		this.value = ObexTime.timeToString(value).getBytes();
		start = 0;
		length = this.value.length;
	}

	public byte[] getValue()
	{
		// Returns the backing array itself when the window covers all of it; otherwise returns a
		// copy of just the window.
		if (start == 0 && length == value.length)
			return value;

		byte[] v = new byte[length];
		System.arraycopy(value, start, v, 0, length);
		return v;
	}

	public String getValueAsString()
	{
		return new String(value, start, length);
	}

	public Date getValueAsTime() throws ObexException
	{
		try
		{
			return ObexTime.stringToTime(getValueAsString());
		}
		catch (ParseException e)
		{
			throw new ObexException(e);
		}
	}

	@Override
	protected void sendBodyTo(ObexPacketBuilder builder) throws ObexException
	{
		try
		{
			// The length field counts the 3 header bytes, so 10 value bytes are sent as length 13.
			builder.putShort(length + HEADER_SIZE);
			builder.putBytes(value, start, length);
		}
		catch (IOException e)
		{
			throw new ObexException(e);
		}
	}

	@Override
	public int getHeaderType()
	{
		return HEADER_TYPE;
	}
}
