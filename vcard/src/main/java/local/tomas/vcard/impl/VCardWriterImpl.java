/*
 * Serializes one VCard by walking the configuration tree. The top level, and each
 * sub-configuration whose type the card carries, writes its BEGIN line, its listed properties in
 * configuration order, its carried sublevels and its END line. Properties that no visited level
 * lists are written in each level that has no carried sublevel, using that level's configuration.
 * Each value is cut to the configured length, given an encoding by its implementation, escaped and
 * then serialized. ENCODING and CHARSET parameters come from that encoding choice, never from the
 * card.
 */
package local.tomas.vcard.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import local.tomas.vcard.VCard;
import local.tomas.vcard.VCardException;
import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VCardProperty;
import local.tomas.vcard.VCardStructuredValue;
import local.tomas.vcard.VCardToken;
import local.tomas.vcard.VCardWriter;
import local.tomas.vcard.VType;

/**
 * Writes VCard objects as vCard 2.1, vCalendar 1.0 or vNote text through a configuration: its
 * type order, permitted parameters and lengths. Lines end in CRLF.
 */
public class VCardWriterImpl implements VCardWriter {

    private static final String CRLF = "\r\n";
    private static final String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";

    private final VCardConfiguration config;

    public VCardWriterImpl(VCardConfiguration config) {
        this.config = config;
    }

    public void format(VCard vcard, OutputStream out, String charset) throws IOException, VCardException {
        // A null charset writes UTF-8 bytes but stays null further on, so no CHARSET parameter is
        // written.
        format(vcard, new OutputStreamWriter(out, charset == null ? "UTF-8" : charset), charset);
    }

    public void format(VCard vcard, Writer out, String charset) throws IOException, VCardException {
        // PrintWriter does not throw on write errors; it only records them for checkError, so
        // failures on this path do not surface as IOException.
        format(vcard, new PrintWriter(out), charset);
    }

    public void format(VCard vcard, PrintWriter out, String charset) throws IOException, VCardException {
        // Starts with all of the card's names and keeps only those that no visited level defines.
        Set<String> undefined = new HashSet<String>(vcard.getPropertyNames());
        removeDefined(vcard, config, undefined);
        formatLevel(vcard, config, undefined, out, charset);
        out.flush();
    }

    /**
     * Removes the names that the level or a subtype the card carries defines.
     */
    private void removeDefined(VCard vcard, VCardConfiguration conf, Set<String> names) {
        // Follows the same carried-subtype recursion as formatLevel, so "undefined" matches
        // exactly what the levels will not write.
        names.removeAll(Arrays.asList(conf.getTypeNames()));
        for (String sub : conf.getSubConfigurationNames())
            if (vcard.hasType(VType.valueOf(sub)))
                removeDefined(vcard, conf.getSubConfiguration(sub), names);
    }

    private void formatLevel(VCard vcard, VCardConfiguration conf, Set<String> undefined, PrintWriter out,
            String charset) throws VCardException {
        out.print(VCardToken.beginToken(conf.getType()) + CRLF);

        for (String name : conf.getTypeNames())
            formatProperties(vcard, conf, name, out, charset);

        // A level counts as innermost only if none of its sublevels was written.
        boolean innermost = true;
        for (String sub : conf.getSubConfigurationNames()) {
            if (vcard.hasType(VType.valueOf(sub))) {
                formatLevel(vcard, conf.getSubConfiguration(sub), undefined, out, charset);
                innermost = false;
            }
        }

        if (innermost)
            for (String name : undefined)
                formatProperties(vcard, conf, name, out, charset);

        out.print(VCardToken.endToken(conf.getType()) + CRLF);
    }

    private void formatProperties(VCard vcard, VCardConfiguration conf, String name, PrintWriter out,
            String charset) throws VCardException {
        List<VCardProperty> list = vcard.getPropertyList(name);
        // A configured type that the card lacks writes nothing.
        if (list == null)
            return;

        for (VCardProperty prop : list) {
            StringBuffer sb = new StringBuffer(name);
            formatParameters(conf, name, prop.getParameters(), sb);

            Object value = prop.getValue();
            String encoding;
            String text;
            if (value instanceof VCardStructuredValue) {
                VCardStructuredValue structured = (VCardStructuredValue) value;
                String[] components = conf.getComponentNames(name);
                Object[] parts = new Object[components.length];
                encoding = null;
                for (int i = 0; i < components.length; i++) {
                    parts[i] = cut(structured.get(components[i]), conf.getLength(name, components[i]));
                    String enc = conf.getImplementation(name, components[i]).findEncoding(parts[i]);
                    // The first non-null encoding found among the components is used for all of
                    // them. For example, if component A gives null and component B gives
                    // QUOTED-PRINTABLE, the whole value is written as QUOTED-PRINTABLE.
                    if (encoding == null)
                        encoding = enc;
                }
                StringBuffer tb = new StringBuffer();
                for (int i = 0; i < components.length; i++) {
                    if (i > 0)
                        tb.append(VCardToken.STRUCTURE_DELIMITER);
                    tb.append(serialize(conf.getImplementation(name, components[i]), parts[i], false, charset,
                            encoding));
                }
                text = tb.toString();
            } else if (value instanceof Object[]) {
                Object[] items = (Object[]) value;
                Object[] parts = new Object[items.length];
                for (int i = 0; i < items.length; i++)
                    parts[i] = cut(items[i], conf.getLength(name));
                VCardPropertyImplementation impl = conf.getImplementation(name);
                // For a list, the implementation chooses one encoding for the whole array.
                encoding = impl.findEncoding(parts);
                StringBuffer tb = new StringBuffer();
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0)
                        tb.append(VCardToken.ITEM_DELIMITER);
                    // Passes isList, so the escaping knows the value sits in a list.
                    tb.append(serialize(impl, parts[i], true, charset, encoding));
                }
                text = tb.toString();
            } else {
                VCardPropertyImplementation impl = conf.getImplementation(name);
                value = cut(value, conf.getLength(name));
                encoding = impl.findEncoding(value);
                text = serialize(impl, value, false, charset, encoding);
            }

            if (encoding != null) {
                sb.append(VCardToken.PARAMETER_DELIMITER).append("ENCODING=").append(encoding);
                // CHARSET is added only together with quoted-printable and a non-null charset.
                if (QUOTED_PRINTABLE.equals(encoding) && charset != null)
                    sb.append(VCardToken.PARAMETER_DELIMITER).append("CHARSET=").append(charset);
            }
            sb.append(VCardToken.VALUE_DELIMITER).append(text);
            out.print(sb.append(CRLF).toString());
        }
    }

    /**
     * Where the configuration lists parameters for the type, only those names and their listed
     * values are written. TYPE values are written bare, others as NAME=VALUE.
     */
    private void formatParameters(VCardConfiguration conf, String name, VCardParameters parameters,
            StringBuffer sb) {
        // An empty list of permitted names means every parameter is allowed.
        List<String> permitted = Arrays.asList(conf.getParameterNames(name));

        for (Map.Entry<String, Set<String>> e : parameters.entrySet()) {
            String paramName = e.getKey();
            // The card's own ENCODING and CHARSET are skipped, because this writer derives them
            // from the value.
            if ("ENCODING".equals(paramName) || "CHARSET".equals(paramName)
                    || !permitted.isEmpty() && !permitted.contains(paramName))
                continue;

            List<String> values = Arrays.asList(conf.getParameterValues(name, paramName));
            StringBuffer vb = new StringBuffer();
            for (String v : e.getValue()) {
                // An empty list of permitted values lets every value through.
                if (!values.isEmpty() && !values.contains(v))
                    continue;
                if ("TYPE".equals(paramName))
                    sb.append(VCardToken.PARAMETER_DELIMITER).append(v);
                else
                    vb.append(vb.length() == 0 ? "" : String.valueOf(VCardToken.ITEM_DELIMITER)).append(v);
            }
            // A non-TYPE parameter whose values were all filtered out is dropped entirely.
            if (vb.length() > 0)
                sb.append(VCardToken.PARAMETER_DELIMITER).append(paramName).append('=').append(vb);
        }
    }

    private static Object cut(Object value, int length) {
        // Only strings are cut: "abcdef" with length 4 becomes "abcd". Cutting happens before
        // escaping, so the written text can end up longer than the length.
        if (value instanceof String && ((String) value).length() > length)
            return ((String) value).substring(0, length);
        return value;
    }

    /**
     * Strings are escaped before the implementation encodes them, the reverse of reading.
     */
    private static String serialize(VCardPropertyImplementation impl, Object value, boolean isList, String charset,
            String encoding) throws VCardException {
        if (value instanceof String)
            value = EscapableStringTokenizer.escape((String) value, isList);
        return impl.serialize(value, charset, encoding);
    }
}
