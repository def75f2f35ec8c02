package local.tomas.obex.api;

/**
 * OBEX opcode. High bit is set in final packet.
 *
 */
public interface ObexOpcode
{
	/**
	 * FINAL equals CONNECT. CONNECT, DISCONNECT and SET_PATH already carry the final bit; PUT and
	 * GET get it on their last packet.
	 */
	public static final int FINAL = 0x80;
	public static final int CONNECT = 0x80;
	public static final int DISCONNECT = 0x81;
	public static final int PUT = 0x02;
	public static final int GET = 0x03;
	public static final int SET_PATH = 0x85;
	public static final int ABORT = 0xff;
}
