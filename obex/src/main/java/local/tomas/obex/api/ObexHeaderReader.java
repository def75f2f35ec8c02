/*
 * Turns the bytes after a packet's fixed fields into header objects, one per getHeader() call,
 * choosing the subclass from the top two bits of each id byte. A null result marks the end of the
 * headers, which every header loop in the connection code relies on.
 */
package local.tomas.obex.api;

import java.io.EOFException;
import java.io.IOException;

public class ObexHeaderReader
{
	private final ObexPacketReader packetReader;

	public ObexHeaderReader(ObexPacketReader reader)
	{
		packetReader = reader;
	}

	public ObexHeader getHeader() throws ObexException
	{
		try
		{
			int headerId;
			try
			{
				// Running out of data at the start of a header is the normal end, so it returns
				// null rather than failing.
				headerId = packetReader.getByte();
			}
			catch (EOFException e)
			{
				return null;
			}

			switch (headerId & 0xc0)
			{
				case ObexUnicodeHeader.HEADER_TYPE:
				{
					// The length counts 3 header bytes plus two bytes per character plus a
					// two-byte terminator. For example, "ab" has length 9, and (9-3)/2-1 gives 2
					// characters.
					int length = packetReader.getShort();
					if (length < 3)
						throw new ObexException("length " + length +
							" too short for unicode string");
					String str;
					// Length 3 carries no text at all and gives a null string.
					if (length == 3)
						str = null;
					else
					{
						if (length % 2 != 1)
							throw new ObexException("length must be odd for unicode string");
						str = packetReader.getUnicodeString((length - 3) / 2 - 1);
						packetReader.getChar(); // skip terminating zero
					}
					return new ObexUnicodeHeader(headerId, str);
				}
				case ObexByteArrayHeader.HEADER_TYPE:
				{
					int length = packetReader.getShort();
					// The value length is the field minus the 3 header bytes.
					if (length < ObexByteArrayHeader.HEADER_SIZE)
						throw new ObexException("length " + length +
							" too short for byte array");
					return new ObexByteArrayHeader(headerId,
						packetReader.getByteArray(length - ObexByteArrayHeader.HEADER_SIZE));
				}
				// The byte and int kinds have fixed sizes of one and four bytes, so they carry no
				// length field.
				case ObexByteHeader.HEADER_TYPE:
					return new ObexByteHeader(headerId, packetReader.getByte());
				case ObexIntHeader.HEADER_TYPE:
					return new ObexIntHeader(headerId, packetReader.getInt());
			}
		}
		catch (IOException e)
		{
			throw new ObexException(e);
		}
		throw new IllegalArgumentException("missing case in switch");
	}
}
