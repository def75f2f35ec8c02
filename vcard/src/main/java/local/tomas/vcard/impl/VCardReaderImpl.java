/*
 * Parses vCard-style text line by line into VCard objects. Folded lines and quoted-printable soft
 * breaks are joined first, and then BEGIN and END lines are tracked on a stack of Level records. A
 * nested BEGIN must be named by the enclosing level's configuration, but its configuration is
 * looked up from the top one. Property lines are split into a name, parameters and a value, and
 * the value is built according to the configuration's format and the property's implementation. At
 * each END, the finished card or its collected entries move up to the parent level or into the
 * result.
 */
package local.tomas.vcard.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import local.tomas.vcard.VCard;
import local.tomas.vcard.VCardException;
import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VCardProperty;
import local.tomas.vcard.VCardReader;
import local.tomas.vcard.VCardStructuredValue;
import local.tomas.vcard.VCardToken;
import local.tomas.vcard.VType;

/**
 * Reads vCard 2.1, vCalendar 1.0 and vNote text through a configuration. Each VCARD and VNOTE,
 * and each VEVENT and VTODO inside a VCALENDAR, becomes one VCard.
 */
public class VCardReaderImpl implements VCardReader {

    /**
     * The configuration for outermost objects, and the one from which every nested configuration
     * is looked up.
     */
    private final VCardConfiguration config;

    /**
     * One object between its BEGIN and END. A VCALENDAR collects its entries, which receive its
     * own properties at its END.
     */
    private static class Level {
        /**
         * Set from the BEGIN line; the END line must name the same type.
         */
        VType type;
        VCardConfiguration config;
        VCard card;
        /**
         * Finished cards from nested objects; when this list is not empty, the level's own card is
         * not returned itself but lends its properties to these entries.
         */
        List<VCard> entries = new ArrayList<VCard>();
    }

    public VCardReaderImpl(VCardConfiguration config) {
        this.config = config;
    }

    public List<VCard> parse(InputStream in, VType vtype) throws IOException, VCardException {
        // The bytes are always decoded as UTF-8; a CHARSET parameter is only handed on to the
        // implementations.
        return parse(new BufferedReader(new InputStreamReader(in, "UTF-8")), vtype);
    }

    public List<VCard> parse(Reader reader, VType vtype) throws IOException, VCardException {
        return parse(new BufferedReader(reader), vtype);
    }

    /**
     * Returns the entries of vtype; CALENDAR returns events and to-dos.
     */
    public List<VCard> parse(BufferedReader reader, VType vtype) throws IOException, VCardException {
        List<VCard> result = new ArrayList<VCard>();
        LinkedList<Level> stack = new LinkedList<Level>();
        // One line of lookahead is kept, because only the next line shows whether the current one
        // continues.
        String next = reader.readLine();

        while (next != null) {
            String line = next;
            next = reader.readLine();
            // A quoted-printable line ending in '=' goes on in the next line; a line that begins
            // with a space or tab continues the one before.
            while (next != null && (line.endsWith("=") && isQuotedPrintable(line)
                    || next.startsWith(" ") || next.startsWith("\t"))) {
                // For example, "NOTE;ENCODING=QUOTED-PRINTABLE:a=" followed by "b" becomes
                // "...:ab", while "NOTE:x" followed by " y" becomes "NOTE:x y", because the
                // leading space is kept.
                if (line.endsWith("=") && isQuotedPrintable(line))
                    line = line.substring(0, line.length() - 1);
                line += next;
                next = reader.readLine();
            }

            // Blank lines are skipped only after joining, so a blank continuation line has already
            // been absorbed.
            if (line.trim().length() == 0)
                continue;

            VType type = findType(line, true);
            if (type != null) {
                Level level = new Level();
                level.type = type;
                // An outermost object uses the top configuration; a nested type that the parent's
                // configuration does not list is rejected.
                if (stack.isEmpty())
                    level.config = config;
                else if (Arrays.asList(stack.peek().config.getSubConfigurationNames()).contains(type.name()))
                    level.config = config.findSubConfiguration(type);
                else
                    throw new VCardException("unexpected " + line);
                // The card is built on the top configuration, and addSubtype records the
                // configuration of the level itself.
                level.card = new VCard(config);
                level.card.addSubtype(level.config);
                stack.push(level);
            } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
                // An END for an unknown type gives null from findType, so it never matches the
                // open level and is rejected.
                if (stack.isEmpty() || findType(line, false) != stack.peek().type)
                    throw new VCardException("unexpected " + line);
                Level level = stack.pop();
                if (level.entries.isEmpty()) {
                    // For example, with vtype CALENDAR a VEVENT keeps its own card, and at the
                    // VCALENDAR's END the calendar properties are added to that event. An empty
                    // VCALENDAR also matches CALENDAR and returns its own card.
                    if (level.type == vtype || vtype == VType.CALENDAR
                            && (level.type == VType.EVENT || level.type == VType.TASK))
                        level.entries.add(level.card);
                } else {
                    // The enclosing object's properties are added to each entry after the entry's
                    // own properties.
                    for (VCard entry : level.entries)
                        for (String name : level.card.getPropertyNames())
                            for (VCardProperty prop : level.card.getPropertyList(name))
                                entry.addProperty(name, prop.getParameters(), prop.getValue());
                }
                (stack.isEmpty() ? result : stack.peek().entries).addAll(level.entries);
            } else if (stack.isEmpty()) {
                // A property line before the first BEGIN or after the last END is rejected.
                throw new VCardException("property outside of an object: " + line);
            } else {
                readProperty(line, stack.peek());
            }
        }

        // Input that ends inside an object is rejected, naming the innermost END that is missing.
        if (!stack.isEmpty())
            throw new VCardException("missing " + VCardToken.endToken(stack.peek().type));

        return result;
    }

    private static boolean isQuotedPrintable(String line) {
        int n = line.indexOf(VCardToken.VALUE_DELIMITER);
        // Only the text before the first ':' is searched, so a value that happens to contain the
        // word does not count.
        return n > 0 && line.substring(0, n).toUpperCase().contains("QUOTED-PRINTABLE");
    }

    /**
     * Returns the type whose BEGIN (or END) token the line is, or null.
     */
    private static VType findType(String line, boolean begin) {
        for (VType type : VType.values()) {
            String token = begin ? VCardToken.beginToken(type) : VCardToken.endToken(type);
            // A line matches only when, trimmed, it equals the token as a whole, ignoring case.
            if (token.equalsIgnoreCase(line.trim()))
                return type;
        }
        return null;
    }

    private void readProperty(String line, Level level) throws VCardException {
        int n = line.indexOf(VCardToken.VALUE_DELIMITER);
        if (n < 0)
            throw new VCardException("missing ':' in " + line);

        String[] head = line.substring(0, n).split(String.valueOf(VCardToken.PARAMETER_DELIMITER));
        // The value is everything after the first ':', so any later colons stay in the value.
        String value = line.substring(n + 1);
        // Any group prefix, up to the last group delimiter, is dropped, and the name is
        // uppercased.
        String name = head[0].substring(head[0].lastIndexOf(VCardToken.GROUP_DELIMITER) + 1).trim().toUpperCase();

        VCardParameters parameters = new VCardParameters();
        String encoding = null;
        String charset = null;
        for (int i = 1; i < head.length; i++) {
            int eq = head[i].indexOf('=');
            if (eq < 0) {
                // A bare value that names an encoding is the ENCODING; any other is a TYPE.
                String bare = head[i].trim().toUpperCase();
                if (bare.matches("QUOTED-PRINTABLE|BASE64|8BIT"))
                    encoding = bare;
                else
                    parameters.setParameter("TYPE", bare);
                continue;
            }
            String paramName = head[i].substring(0, eq).trim().toUpperCase();
            String paramValue = head[i].substring(eq + 1).trim();
            // ENCODING and CHARSET are never stored as parameters; they only steer create().
            if ("ENCODING".equals(paramName))
                encoding = paramValue.toUpperCase();
            else if ("CHARSET".equals(paramName))
                charset = paramValue;
            else
                for (String v : paramValue.split(String.valueOf(VCardToken.ITEM_DELIMITER)))
                    parameters.setParameter(paramName, "TYPE".equals(paramName) ? v.toUpperCase() : v);
        }

        VCardConfiguration conf = level.config;
        String format = conf.getFormat(name);
        Object result;
        if ("structured".equals(format)) {
            VCardStructuredValue structured = new VCardStructuredValue();
            EscapableStringTokenizer st = new EscapableStringTokenizer(value, VCardToken.STRUCTURE_DELIMITER);
            // Extra parts beyond the configured components are ignored, missing ones are left
            // unset, and an empty part sets nothing.
            for (String component : conf.getComponentNames(name)) {
                if (!st.hasNext())
                    break;
                String part = st.next();
                if (part.length() > 0)
                    structured.put(component, create(conf.getImplementation(name, component), part, charset, encoding));
            }
            result = structured;
        } else if ("list".equals(format)) {
            List<Object> items = new ArrayList<Object>();
            EscapableStringTokenizer st = new EscapableStringTokenizer(value, VCardToken.ITEM_DELIMITER);
            while (st.hasNext())
                items.add(create(conf.getImplementation(name), st.next(), charset, encoding));
            // A list is stored as an Object[], which is the form VCardWriterImpl recognizes as a
            // list.
            result = items.toArray();
        } else {
            result = create(conf.getImplementation(name), value, charset, encoding);
        }

        level.card.addProperty(name, parameters, result);
    }

    /**
     * The implementation undoes the transfer encoding; escapes are undone in the text it gives.
     * A value the implementation cannot take ends in VCardException.
     */
    private static Object create(VCardPropertyImplementation impl, String text, String charset, String encoding)
            throws VCardException {
        Object value;
        try {
            // Only RuntimeException is wrapped here, with the implementation's exception as the
            // cause.
            value = impl.create(text, charset, encoding);
        } catch (RuntimeException e) {
            throw new VCardException(e);
        }
        // Unescaping comes after decoding and applies only to String results.
        if (value instanceof String)
            value = EscapableStringTokenizer.unescape((String) value);
        return value;
    }
}
