/*
 * Base of all header kinds. The id byte holds a six-bit header id in its low bits and the value
 * encoding in its top two bits. sendTo writes that byte, then lets the subclass write its value.
 */
package local.tomas.obex.api;

import java.io.IOException;

public abstract class ObexHeader
{
	/**
	 * Header ids fit in six bits; each subclass ORs its type bits on top.
	 */
	public final static int COUNT = 0x00;
	public final static int NAME = 0x01;
	public final static int TYPE = 0x02;
	public final static int LENGTH = 0x03;
	public final static int TIME = 0x04;
	public final static int DESCRIPTION = 0x05;
	public final static int TARGET = 0x06;
	public final static int HTTP = 0x07;
	public final static int BODY_CHUNK = 0x08;
	public final static int BODY_END = 0x09;
	public final static int WHO = 0x0a;
	public final static int CONNECTION_ID = 0x0b;
	public final static int APP_PARAMETERS = 0x0c;
	public final static int AUTH_CHALLENGE = 0x0d;
	public final static int AUTH_RESPONSE = 0x0e;
	public final static int OBJECT_CLASS = 0x0f;

	/**
	 * Holds the whole id byte, type bits included; getId() masks the type bits off.
	 */
	private byte headerId;

	protected ObexHeader(int headerId)
	{
		this.headerId = (byte) headerId;
	}

	public int getId()
	{
		return headerId & 0x3f;
	}

	/**
	 * Writes the full id byte first, because the reader picks the encoding from its top bits
	 * before reading the value.
	 */
	public void sendTo(ObexPacketBuilder builder) throws ObexException
	{
		try
		{
			builder.putByte(headerId);
		}
		catch (IOException e)
		{
			throw new ObexException(e);
		}
		sendBodyTo(builder);
	}

	protected abstract void sendBodyTo(ObexPacketBuilder builder)
		throws ObexException;

	public abstract int getHeaderType();

	/**
	 * True for the two body headers, the only ones whose values are the object's data.
	 */
	public boolean isBody()
	{
		return getId() == BODY_CHUNK || getId() == BODY_END;
	}
}
