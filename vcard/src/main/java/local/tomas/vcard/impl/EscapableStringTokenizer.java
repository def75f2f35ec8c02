package local.tomas.vcard.impl;

import java.util.Iterator;

/**
 * Tokenizer, which is able to handle escapes.
 */
public class EscapableStringTokenizer implements Iterator<String> {

    // escape, character
    private static final char[][][] translationTable = {
            // --- part under is only for structured properties ---
            { { '\\', '\\' }, { '\\' } },   // \ from \\
            { { '\\', ';' }, { ';' } },     // ; from \;
            { { '\\', ',' }, { ',' } },     // , from \,
            // --- part above is only for structured properties ---
            { { '\\', 'n' }, { '\n' } },    // new line from \n
            { { '\\', 'N' }, { '\n' } },    // new line from \N
            { { '=', '0', 'A' }, { '\n' } }, // new line from =0A
    };

    /**
     * escape uses the first two or three rows of translationTable, so those rows must stay first
     * and in this order.
     */
    private boolean unescape;
    private char delimiter;
    private char[] array;
    private int index = 0;
    /**
     * -1 until hasNext scans the next token; then the token's length without its delimiter.
     */
    private int count = -1;

    /**
     * Creates a new StringTokenizer.
     *
     * @param text text to be tokenized
     * @param delimiter delimiter to be used for the tokenizing
     * @param unescape if true, all escape sequences are translated
     * to their actual values.
     */
    public EscapableStringTokenizer(String text, char delimiter, boolean unescape) {
        this.array = text.toCharArray();
        this.delimiter = delimiter;
        this.unescape = unescape;
    }

    public EscapableStringTokenizer(String text, char delimiter) {
        this(text, delimiter, false);
    }

    @Override
    public boolean hasNext() {
        // Set to null once the last token has been consumed.
        if (array == null)
            return false;

        // count already defined, so, we had already call
        // hasNext before
        if (count >= 0) {
            return true;
        }

        count = 0;

        while (index + count < array.length) {
            // A backslash skips the following character, so an escaped delimiter does not split.
            // Example: "a\;b;c" split on ';' gives "a\;b", then "c". A trailing backslash ends the
            // token with the text.
            if (array[index + count] == '\\' && index + count + 1 < array.length) {
                count++; // skip escaped character
            } else if (array[index + count] == delimiter) {
                return true;
            }

            count++;
        }

        // Text after the last delimiter is still a token. A trailing delimiter adds no empty
        // token: "a;" yields only "a". Empty text yields one empty token.
        return true;
    }

    @Override
    public String next() {
        if (!hasNext())
            return null;

        String result;

        if (unescape) {
            StringBuffer sb = new StringBuffer(count * 2);

            for (int i = 0; i < count; i++) {
                boolean translate = false;

                for (int j = 0; j < translationTable.length; j++) {
                    // Rows are tried in order; the first one whose whole sequence lies inside the
                    // token and matches at position i wins.
                    translate = i + translationTable[j][0].length <= count;
                    for (int k = 0; translate && k < translationTable[j][0].length; k++) {
                        if (translationTable[j][0][k] != array[index + i + k]) {
                            translate = false;
                            break;
                        }
                    }
                    if (translate) {
                        sb.append(translationTable[j][1][0]);
                        // Skips the rest of the matched sequence.
                        i += translationTable[j][0].length - 1;
                        break;
                    }
                }
                if (!translate) {
                    sb.append(array[index + i]);
                }
            }
            result = sb.toString();
        } else {
            result = new String(this.array, index, count);
        }

        // +1 steps over the delimiter.
        index += count + 1;
        count = -1;

        if (index >= array.length)
            array = null;

        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("EscapableStringTokenizer.remove");
    }

    /**
     * Unescapes the specified string.
     *
     * @param text to be unescaped
     * @return unescaped text.
     */
    public static String unescape(String text) {
        // Delimiter 0 keeps the whole text as one token unless it contains a NUL character.
        EscapableStringTokenizer st = new EscapableStringTokenizer(text, (char) 0, true);
        return st.next();
    }

    /**
     * Escapes backslashes and semicolons in the text, and commas too
     * if <code>isList</code> is set.
     */
    public static String escape(String text, boolean isList) {
        if (text == null)
            return "";

        int length = text.length();
        StringBuffer sb = new StringBuffer(length * 2);
        // Row 2, the comma, is used only for lists. Example: "a;b,c" gives a\;b,c, or a\;b\,c when
        // isList is set. Newlines are not escaped here.
        int last = (isList) ? 3 : 2;

        for (int i = 0; i < length; i++) {
            boolean translated = false;
            for (int j = 0; j < last; j++) {
                if (translationTable[j][1][0] == text.charAt(i)) {
                    for (int k = 0; k < translationTable[j][0].length; k++)
                        sb.append(translationTable[j][0][k]);
                    translated = true;
                    break;
                }
            }
            if (!translated) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }
}
