/*
 * A header with a four-byte int value and type bits 0xc0, which can also stand for a time as whole
 * seconds since the epoch.
 */
package local.tomas.obex.api;

import java.io.IOException;
import java.util.Date;

public class ObexIntHeader extends ObexHeader
{
	public static final int HEADER_TYPE = 0xc0;

	private int value;

	public ObexIntHeader(int id, int value)
	{
		super((id & 0x3f) | HEADER_TYPE);
		this.value = value;
	}

	public ObexIntHeader(int id, Date value)
	{
		super((id & 0x3f) | HEADER_TYPE);
		// Milliseconds are dropped by the integer division.
		this.value = (int) (value.getTime() / 1000);
	}

	public int getValue()
	{
		return value;
	}

	public Date getValueAsTime()
	{
		// The value is widened to long before multiplying, so the millisecond figure cannot
		// overflow int.
		return new Date((long) value * 1000);
	}

	@Override
	protected void sendBodyTo(ObexPacketBuilder builder) throws ObexException
	{
		try
		{
			builder.putInt(value);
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
