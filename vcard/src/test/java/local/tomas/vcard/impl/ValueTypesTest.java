/*
 * Unit tests for the value type classes and the escaping tokenizer. VRecurrence rules are parsed
 * into Recurrence objects and serialized back to a normal form, and malformed rules must raise
 * VCardException. VDate and VTimestamp are checked across time zones and from several threads at
 * once. VCardPropertyString is checked for quoted-printable and BASE64 transfer encodings, and
 * EscapableStringTokenizer for splitting, unescaping and escaping.
 */
package local.tomas.vcard.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import local.tomas.vcard.VCardException;
import local.tomas.vcard.impl.type.VCardPropertyString;
import local.tomas.vcard.impl.type.VDate;
import local.tomas.vcard.impl.type.VRecurrence;
import local.tomas.vcard.impl.type.VTimestamp;

import org.junit.Test;

/**
 * The value type classes and the escaping tokenizer.
 */
public class ValueTypesTest {

    /**
     * A single VRecurrence shared by the tests; again parses a rule and serializes it back, which
     * yields the normalized form.
     */
    private final VRecurrence rrule = new VRecurrence();

    private String again(String rule) throws Exception {
        return rrule.serialize(rrule.create(rule, null, null), null, null);
    }

    @Test
    public void everyRecurrenceForm() throws Exception {
        assertEquals("D2 #5", again("D2 #5"));
        // Weekdays are written in week order, so WE MO becomes MO WE.
        assertEquals("W1 MO WE 20261231T000000Z", again("W1 WE MO 20261231T000000Z"));
        // A sign split from its number by a space, as in "1 +", is joined into "1+".
        assertEquals("MP2 1+ 2- SU #3", again("MP2 1 + 2- SU #3"));
        // LD is moved to the front, while the numbered days keep their given order.
        assertEquals("MD1 LD 1 15+ 31-", again("MD1 1 15+ 31- LD"));
        assertEquals("YD1 100", again("YD1 100"));
        // Months are written in ascending order, and a count of #0 is kept.
        assertEquals("YM1 6 12 #0", again("YM1 12 6 #0"));

        VRecurrence.Recurrence r = (VRecurrence.Recurrence) rrule.create("MP1 2- FR", null, null);
        assertEquals(VRecurrence.RecurrenceType.MONTHLYBYPOS, r.getType());
        // The trailing minus makes the occurrence negative, -2, counting from the end of the
        // month; Friday is held as 5.
        assertEquals(Arrays.asList(-2), new ArrayList<Integer>(r.getOccurrences()));
        assertEquals(Arrays.asList(5), new ArrayList<Integer>(r.getWeekdays()));
        // An empty rule gives null rather than an error.
        assertNull(rrule.create("", null, null));
        // The tests run in Europe/Prague; the until date is UTC, as VTimestamp reads it.
        Calendar until = (Calendar) new VTimestamp().create("20271231T120000Z", null, null);
        r = (VRecurrence.Recurrence) rrule.create("W1 TU TH 20271231T120000Z", null, null);
        assertEquals(until.getTimeInMillis(), r.getEndDate().getTime());
        // Without the Z the until date is local time, an hour ahead of UTC in winter.
        assertEquals("D1 20271231T110000Z", again("D1 20271231T120000"));

        // Each rule must be refused: unknown frequency, unknown weekday, occurrence above 5, bad
        // sign, day 32, unknown day token, year day 400, month 13, unknown MX and YX kinds, and
        // trailing junk.
        for (String bad : new String[] { "Q1", "W1 XX", "MP1 6+ SU", "MP1 1* SU", "MD1 32", "MD1 LX", "YD1 400",
                "YM1 13", "MX1", "YX1", "D1 junk" }) {
            try {
                rrule.create(bad, null, null);
                fail(bad);
            } catch (VCardException e) {
            }
        }
    }

    @Test
    public void datesAndTimestamps() throws Exception {
        // A date is read as midnight UTC, so the UTC view shows day 14 at hour 0.
        Calendar date = (Calendar) new VDate().create("19800214", null, null);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, date.get(Calendar.HOUR_OF_DAY));
        assertEquals("19800214", new VDate().serialize(date, null, null));
        // Local midnight, an hour ahead of UTC, is written as its own day.
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(1980, Calendar.FEBRUARY, 14);
        assertEquals("19800214", new VDate().serialize(local, null, null));
        TimeZone zone = TimeZone.getDefault();
        // Under a zone west of UTC the parsed date still shows day 14; the default zone is
        // restored in finally so other tests keep Prague.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(14, ((Calendar) new VDate().create("19800214", null, null)).get(Calendar.DAY_OF_MONTH));
        } finally {
            TimeZone.setDefault(zone);
        }

        Calendar time = (Calendar) new VTimestamp().create("20261217T143000Z", null, null);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(14, time.get(Calendar.HOUR_OF_DAY));
        assertEquals("20261217T143000Z", new VTimestamp().serialize(time, null, null));
        // A timestamp needs no transfer encoding, so findEncoding returns null.
        assertNull(new VTimestamp().findEncoding(time));
    }

    @Test
    public void datesInParallel() throws Exception {
        // Assertion errors thrown inside a thread would not fail the test, so each thread collects
        // them in a synchronized list that is checked after all joins.
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each of the four threads uses its own day, 20261210 to 20261213, and varies the hour
            // from 10 to 19 via i % 10, e.g. "20261210T103000Z" when i is 0.
            final String day = "202612" + (t + 10);
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 2000; i++) {
                            assertEquals(day, new VDate().serialize(new VDate().create(day, null, null), null, null));
                            String time = day + "T1" + (i % 10) + "3000Z";
                            assertEquals(time, new VTimestamp().serialize(new VTimestamp().create(time, null, null), null, null));
                            // The recurrence count grows with i, so rules such as "D1999 ..." are
                            // also round-tripped.
                            assertEquals("D" + i + " " + time, again("D" + i + " " + time));
                        }
                    } catch (Throwable e) {
                        failures.add(e);
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void transferEncodings() throws Exception {
        VCardPropertyString str = VCardPropertyString.getInstance();
        // With a UTF-8 charset the two bytes =C3=A9 decode to é; without a charset the single byte
        // =E9 gives the same letter.
        assertEquals("é", str.create("=C3=A9", "UTF-8", "QUOTED-PRINTABLE"));
        assertEquals("é", str.create("=E9", null, "QUOTED-PRINTABLE"));
        assertEquals("Hello", str.create("SGVsbG8=", null, "BASE64"));
        assertEquals("SGVsbG8=", str.serialize("Hello", null, "BASE64"));
        String lines = str.serialize("a\r\nb", "UTF-8", "QUOTED-PRINTABLE");
        // A CRLF is encoded as =0D=0A followed by a soft break, so the written text also breaks
        // there, and reading it back restores the original.
        assertEquals("a=0D=0A=\r\nb", lines);
        assertEquals("a\r\nb", str.create(lines, "UTF-8", "QUOTED-PRINTABLE"));
        // Non-ASCII text selects quoted-printable.
        assertEquals("QUOTED-PRINTABLE", str.findEncoding("é"));
        // An array value is checked element by element; here the second element is a string of 61
        // NUL characters, and quoted-printable is chosen.
        assertEquals("QUOTED-PRINTABLE", str.findEncoding(new Object[] { "a", new String(new char[61]) }));
        assertNull(str.findEncoding("plain"));
        try {
            // An unknown encoding name is refused with VCardException.
            str.create("x", null, "UUENCODE");
            fail();
        } catch (VCardException e) {
        }
    }

    @Test
    public void tokenizerEscapes() {
        List<String> tokens = new ArrayList<String>();
        // An escaped delimiter does not split and its backslash stays in the token, the empty
        // token between ";;" is kept, and the trailing ";" yields no final empty token.
        EscapableStringTokenizer st = new EscapableStringTokenizer("a\\;b;;c;", ';');
        while (st.hasNext())
            tokens.add(st.next());
        assertEquals(Arrays.asList("a\\;b", "", "c"), tokens);
        assertFalse(st.hasNext());

        // unescape handles \; \, \\ and \n, and also turns =0A into a newline.
        assertEquals("a;b,c\\d\ne\nf", EscapableStringTokenizer.unescape("a\\;b\\,c\\\\d\\ne=0Af"));
        // With false, semicolons and backslashes are escaped but commas are not; with true, commas
        // are escaped too.
        assertEquals("a\\;b,c\\\\", EscapableStringTokenizer.escape("a;b,c\\", false));
        assertEquals("a\\;b\\,c", EscapableStringTokenizer.escape("a;b,c", true));
    }
}
