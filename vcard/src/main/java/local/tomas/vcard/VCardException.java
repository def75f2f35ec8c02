package local.tomas.vcard;

/**
 * Checked exception for values and text that cannot be read or written.
 */
public class VCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public VCardException(String message) {
        super(message);
    }

    public VCardException(Throwable cause) {
        super(cause);
    }
}
