package local.tomas.obex.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import local.tomas.obex.api.ObexPacketReader;

/**
 * Implementation of the ObexPacketReader interface
 */
public class ObexPacketReaderImpl implements ObexPacketReader {
	/** Data input stream */
	private DataInputStream data;
	
	/**
	 * Constructor
	 * @param data Underlying data buffer
	 * @param start Index into buffer
	 * @param length Length of data
	 */
	public ObexPacketReaderImpl(byte[] data, int start, int length) {
		this.data = new DataInputStream(new ByteArrayInputStream(data, start, length));
	}

	@Override
	public int getByte() throws IOException {
		// readByte is signed, so bytes 0x80 to 0xff come back negative.
		return data.readByte();
	}

	@Override
	public char getChar() throws IOException {
		return data.readChar();
	}
	
	@Override
	public int getShort() throws IOException {
		// Unsigned: 0xffff reads as 65535.
		return data.readUnsignedShort();
	}

	@Override
	public int getInt() throws IOException {
		return data.readInt();
	}

	@Override
	public byte[] getByteArray(int length) throws IOException {
		assert length >= 0;
		byte[] b = new byte[length];
		data.read(b);
		return b;
	}

	@Override
	public String getUnicodeString(int length) throws IOException {
		assert length >= 0;
		char[] b = new char[length];
		for (int i = 0; i < b.length; ++i) {
			// Each char takes two big-endian bytes, matching putString. A buffer that runs short
			// throws EOFException.
			b[i] = data.readChar();
		}
		return new String(b);
	}
}
