package local.tomas.obex.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class used to build OBEX packets
 */
public class ObexPacketBuilder {
	/** Bytes collected so far */
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** Data output stream that writes to the bytes stream */
	private DataOutputStream data = new DataOutputStream(bytes);

	/** Code id */
	private int code = -1;
	
	/** Expected packet length */
	private int expectedLength = -1;

	/**
	 * Create a packet builder for an incoming packet
	 */
	public ObexPacketBuilder() {
	}
	
	/**
	 * Create a packet builder for an outgoing packet
	 * 
	 * @param code Code
	 * @throws ObexException on error
	 */
	public ObexPacketBuilder(int code) throws ObexException {
		this();
		this.code = code;
		try {
			data.writeByte(code);
			// Reserves two bytes for the packet length; getPacket fills them in from the final
			// buffer size, so every header written after this counts toward it.
			data.writeShort(0);
		} catch (IOException ex) {
			throw new ObexException(ex);
		}
	}

	/**
	 * Create a packet builder for an outgoing packet
	 * 
	 * @param code Code
	 * @param connId Optional connection id
	 * @throws ObexException on error
	 */		
	public ObexPacketBuilder(int code, Integer connId) throws ObexException {
		this(code);
		if (connId != null) {
			// The connection id header sits straight after the 3-byte prefix, so it comes before
			// any header a caller adds.
			addHeader(new ObexIntHeader(ObexHeader.CONNECTION_ID, connId.intValue()));
		}
	}

	/**
	 * Get packet length accumulated so far
	 * 
	 * @return current buffer length
	 */
	public int getCurrentLength() {
		return bytes.size();
	}
	
	/**
	 * Get expected packet length
	 * 
	 * @return Expected length or -1 when not available yet
	 */
	public int getExpectedLength() {
		return expectedLength;
	}
	
	/**
	 * Returns true if this packet is marked final.
	 * 
	 * @return True when final bit set on out-going packet
	 */
	public boolean isFinal() {
		// An empty builder has no code yet, so it is never final.
		return bytes.size() > 0 && (code & ObexOpcode.FINAL) != 0;
	}
	
	/**
	 * Mark packet as final.
	 * 
	 * @param f True to set, must be set to true
	 */
	public void setFinal(boolean f) {
		if (bytes.size() == 0) {
			throw new IllegalArgumentException("no code present");
		}
		// Only the FINAL bit of the stored code changes. getPacket rewrites byte 0 from code, so the
		// flag shows up there. The argument is ignored; the flag can only be set.
		code |= ObexOpcode.FINAL;
	}

	/**
	 * Put as limited amount of bytes to the packet builder. This method  will stop if the
	 * end of packet has been reached.
	 * 
	 * @param data Source data 
	 * @param start Offset to source data
	 * @param length Amount of data to attempt to put into packet builder
	 * @return Number of bytes consumed
	 * @throws IOException on IO error
	 */
	public int putLimitedBytes(byte[] data, int start, int length) throws IOException {
		int done = 0;
		if (bytes.size() == 0) {
			if (length <= 0) {
				return done;
			}
			// The first byte of a packet is its code.
			code = data[start];
			this.data.writeByte(code);
			++start;
			--length;
			++done;
		}
		// Bytes 1 and 2 hold the big-endian total length, counting these 3 prefix bytes. Input may
		// split them across calls, so they are gathered one at a time.
		if (bytes.size() < 3) {
			while (length > 0 && bytes.size() < 3) {
				this.data.writeByte(data[start++]);
				--length;
				++done;
			}
			if (bytes.size() >= 3) {
				byte[] b = bytes.toByteArray();
				// For example, bytes 0x01 0x05 give 261.
				expectedLength = (b[1] & 0xff) << 8 | (b[2] & 0xff);
				// A length under 3 cannot cover the prefix already read and would make remaining
				// negative below.
				if (expectedLength < 3) {
					throw new IOException("invalid packet length " + expectedLength);
				}
			}
		}
		if (length <= 0) {
			return done;
		}
		assert expectedLength > 0;
		// Copy only up to the end of this packet. Extra bytes belong to the next packet; the
		// returned count tells the caller where that packet starts.
		int remaining = expectedLength-bytes.size();
		if (remaining > length) {
			remaining = length;
		}
		this.data.write(data, start, remaining);
		return done+remaining;
	}

	/**
	 * Put a single byte to packet builder
	 * 
	 * @param data Byte to put
	 * @throws IOException On IO error
	 */
	public void putByte(int data) throws IOException {
		this.data.writeByte(data);
	}

	/**
	 * Put a short (16-bit, 2 bytes) to packet builder
	 * 
	 * @param data Short to put
	 * @throws IOException On IO error
	 */
	public void putShort(int data) throws IOException {
		this.data.writeShort(data);
	}

	/**
	 * Put an integer (32-bit, 4 bytes) to packet builder
	 * 
	 * @param data Integer to put
	 * @throws IOException On IO error
	 */
	public void putInt(int data) throws IOException {
		this.data.writeInt(data);
	}

	/**
	 * Put bytes to packet builder
	 * 
	 * @param data Source data 
	 * @param start Offset to source data
	 * @param length Amount of data to attempt to put into packet builder
	 * @throws IOException On IO error
	 */
	public void putBytes(byte[] data, int start, int length) throws IOException {
		this.data.write(data, start, length);
	}
	
	/**
	 * Put bytes to packet builder
	 * 
	 * @param value Byte array to put
	 * @throws IOException On IO error
	 */
	public void putBytes(byte[] value) throws IOException {
		putBytes(value, 0, value.length);
	}

	/**
	 * Add header to packet
	 * 
	 * @param header Header
	 * @throws ObexException On error
	 */
	public void addHeader(ObexHeader header) throws ObexException {
		header.sendTo(this);
	}

	/**
	 * Check if packet is complete
	 * 
	 * @return True if packet is complete
	 */
	public boolean packetComplete() {
		if (expectedLength <= 0) {
			return false;
		}
		return bytes.size() >= expectedLength;
	}

	/*
	 * Get packet (assumes packet is complete)
	 * 
	 * @return Packet
	 * @throws ObexException on errors
	 */
	public ObexPacket getPacket() throws ObexException {
		// The length comes from the real buffer size, not expectedLength. The code byte is
		// rewritten so that a later setFinal is included.
		byte[] b = bytes.toByteArray();
		int length = b.length;
		assert length >= 3;
		b[0] = (byte)code;
		b[1] = (byte)((length >> 8) & 0xff);
		b[2] = (byte)(length & 0xff);
		return new ObexPacket(b);
	}

    /**
     * Put a string of characters to packet builder.
     * @param data Characters
     * @throws IOException On IO error
     */
    public void putString(String data) throws IOException {
		// writeChars writes each char as two big-endian bytes, with no terminator and no length
		// prefix.
		this.data.writeChars(data);
    }

    /**
     * Put one character to packet builder.
     * @param data Character
     * @throws IOException On IO error
     */
	public void putChar(char data) throws IOException {
		this.data.writeChar(data);
	}
	
}
