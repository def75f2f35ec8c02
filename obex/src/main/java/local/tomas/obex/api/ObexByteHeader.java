/*
 * A header whose whole value is one byte, with type bits 0x80 and no length field.
 */
package local.tomas.obex.api;

import java.io.IOException;

public class ObexByteHeader extends ObexHeader
{
	public static final int HEADER_TYPE = 0x80;

	private byte value;

	public ObexByteHeader(int id, int value)
	{
		super((id & 0x3f) | HEADER_TYPE);
		// Keeps only the low eight bits of the value.
		this.value = (byte) value;
	}

	public byte getValue()
	{
		return value;
	}

	@Override
	public void sendBodyTo(ObexPacketBuilder builder) throws ObexException
	{
		try
		{
			builder.putByte(value);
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
