package local.tomas.common.xml;

/**
 * Checked exception for values that cannot be written as XML or set from it.
 */
public class XMLException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLException (String message, Throwable cause) {
    super (message, cause);
  }
}
