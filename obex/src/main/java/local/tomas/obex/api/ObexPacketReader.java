package local.tomas.obex.api;

import java.io.IOException;

/**
 * Interface used to read data from the body of an OBEX packet
 */
public interface ObexPacketReader {
	/**
	 * Reads a byte.
	 * @return Byte value
	 * @throws IOException on error
	 */
	public int getByte() throws IOException;

    /**
     * Reads a UNICODE character
     * @return Character
     * @throws IOException on error
     */
    public char getChar() throws IOException;

	/**
	 * Reads a short (16 bits)
	 * 
	 * @return Short
	 * @throws IOException on error
	 */
	public int getShort() throws IOException;
	
	/**
	 * Reads integer
	 * 
	 * @return Integer 
	 * @throws IOException on error
	 */
	public int getInt() throws IOException;
	
	/**
	 * Reads a unicode string, (2*length) bytes
	 * @param length Number of characters to read
	 * @return String 
	 * @throws IOException on error
	 */
	public String getUnicodeString(int length) throws IOException;
	
	/**
	 * Reads a number of bytes, return as a byte array
	 * @param length Number of bytes to read
	 * @return Byte array
 	 * @throws IOException on error
	 */
	public byte[] getByteArray(int length) throws IOException;
}
