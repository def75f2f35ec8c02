/*
 * Checked exception that IrMCConnection and IrMCChangeLog throw for malformed data or wrapped
 * OBEX, I/O and parse failures.
 */
package local.tomas.irmc;

public class IrMCException extends Exception {

	private static final long serialVersionUID = 1L;

	public IrMCException() {
	}

	public IrMCException(String message) {
		super(message);
	}

	public IrMCException(String message, Throwable cause) {
		super(message, cause);
	}

	public IrMCException(Throwable cause) {
		super(cause);
	}

}
