package local.tomas.obex.api;

/**
 * OBEX response codes. Every response carries the high bit: 0x90 Continue means the operation
 * goes on, 0xA0 Success and the other 0xAx codes end it well, 0xC0 and above are failures.
 */
public abstract class ObexResponse
{
	public static final int CONTINUE = 0x90;
	public static final int OK = 0xa0;

	private ObexResponse()
	{
	}

	public static boolean isOk(int code)
	{
		return code == CONTINUE || (code & 0xf0) == OK;
	}

	/**
	 * True once the operation is over, whether it ended well or not.
	 */
	public static boolean isFinal(int code)
	{
		return code != CONTINUE;
	}

	public static boolean isFinalOk(int code)
	{
		return code == OK;
	}

	public static String format(int code)
	{
		return String.format("0x%02X", code);
	}
}
