package local.tomas.obex.api;

import java.io.IOException;

/**
 * Class representing a generic OBEX unicode header (in the sense that the header id 
 * binary value cannot be mapped to a constant in ObexHeader).
 * @see ObexHeader
 */
public class ObexUnicodeHeader extends ObexHeader {
	/** Header type for this header */
	public static final int HEADER_TYPE = 0;
	/**
	 * String value
	 */
	private String value;

	/**
	 * Constructor
	 * 
	 * @param headerId Header id
	 * @param value Header value
	 */
	public ObexUnicodeHeader(int headerId, String value) {
		// Only the low 6 bits of the id are kept; the top two bits come from HEADER_TYPE, which is
		// 0 here.
		super((headerId & 0x3f) | HEADER_TYPE);
		this.value = value;
	}
	
	/**
	 * Gets current value.
	 * 
	 * @return Value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Send only the actual header body to the packet builder
	 * @param builder Packet builder
	 * @throws ObexException On error
	 */
	@Override
	protected void sendBodyTo(ObexPacketBuilder builder) throws ObexException {
		try {
			if (value == null) {
				// A null value is sent with length 3 and no body, not even a terminator.
				builder.putShort(3);
			} else {
				// This counts 3 bytes plus 2 per char plus 2 for the terminator; "ab" gives
				// (2+1)*2+3 = 9.
				builder.putShort((value.length()+1)*2+3); // include the 0 character
				builder.putString(value);
				builder.putChar('\0');
			}
		} catch (IOException e) {
			throw new ObexException(e);
		}		
	}

	@Override
	public int getHeaderType() {
		return ObexUnicodeHeader.HEADER_TYPE;
	}
}
