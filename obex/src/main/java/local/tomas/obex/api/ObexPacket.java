/*
 * Holds a private copy of one received or built packet. Byte 0 is the opcode or response code,
 * bytes 1 and 2 are the big-endian total length, and the reader starts after these three bytes.
 */
package local.tomas.obex.api;

import java.util.Formatter;

import local.tomas.obex.impl.ObexPacketReaderImpl;

/**
 * OBEX packet.
 *
 */
public class ObexPacket
{
	private byte[] buffer;

	public ObexPacket(byte[] buffer, int start, int length) throws ObexException
	{
		this.buffer = new byte[length];
		System.arraycopy(buffer, start, this.buffer, 0, length);
	}

	public ObexPacket(byte[] buffer) throws ObexException
	{
		this(buffer, 0, buffer.length);
	}

	public int getCode()
	{
		return buffer[0] & 0xff;
	}

	public int getLength()
	{
		return (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff);
	}

	public ObexPacketReader getReader()
	{
		return new ObexPacketReaderImpl(buffer, 3, buffer.length);
	}

	public byte[] getData()
	{
		// Returns the internal array itself, not a copy.
		return buffer;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Formatter formatter = new Formatter(sb);
		int length = getLength();
		formatter.format("%02X %04X", getCode(), length);
		// Dumps the bytes after the three fixed bytes, up to the declared length, in hex.
		for (int i = 3; i < length; i++)
			formatter.format(" %02X", buffer[i]);
		return sb.toString();
	}
}
