package local.tomas.vcard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

/**
 * VCardReader class reads the input and returns list
 * of the {@link VCard} objects.
 */
public interface VCardReader {

    /**
     * Parse the <code>reader</code> for the <code>VCards</code>
     *
     * @param reader where the VCARDS will be read from
     * @return list of the <code>VCard</code> objects
     * @throws IOException
     * @throws VCardException
     */
    List<VCard> parse(BufferedReader reader, VType vtype) throws IOException, VCardException;

    /**
     * Parse the <code>InputStream</code> for the <code>VCards</code>
     *
     * @param in where the VCARDS will be read from
     * @return list of the <code>VCard</code> objects
     * @throws IOException
     * @throws VCardException
     */
    List<VCard> parse(InputStream in, VType vtype) throws IOException, VCardException;

    /**
     * Parse the <code>Reader</code> for the <code>VCards</code>
     *
     * @param reader where the VCARDS will be read from
     * @return list of the <code>VCard</code> objects
     * @throws IOException
     * @throws VCardException
     */
    List<VCard> parse(Reader reader, VType vtype) throws IOException, VCardException;

}
