package local.tomas.vcard;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Each call serializes one VCard. The overloads differ only in the output sink. VCard.toString
 * passes a null charset.
 */
public interface VCardWriter {

    /**
     * Serializes the given <code>vcard</code> to the <code>out</code>.
     * @param vcard VCard to be serialized
     * @param out PrintWriter to add the result to
     * @param charset default charset.
     */
    public void format(VCard vcard, PrintWriter out, String charset) throws IOException, VCardException;

    public void format(VCard vcard, Writer out, String charset) throws IOException, VCardException;

    public void format(VCard vcard, OutputStream out, String charset) throws IOException, VCardException;

}
