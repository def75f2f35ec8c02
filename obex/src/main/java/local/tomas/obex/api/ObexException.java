/*
 * Checked exception that the OBEX classes raise for protocol failures and for wrapped I/O or parse
 * errors.
 */
package local.tomas.obex.api;

public class ObexException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ObexException()
	{
	}

	public ObexException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ObexException(String message)
	{
		super(message);
	}

	public ObexException(Throwable cause)
	{
		super(cause);
	}
}
