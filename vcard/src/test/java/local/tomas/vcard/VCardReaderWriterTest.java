/*
 * Tests that read and write vCards, vCalendars and vNotes through the default configurations. Text
 * is parsed by VCardReaderImpl into one VCard per entry. Values and the card's own toString output
 * are then checked. Cards are also written with VCardWriterImpl in UTF-8 and parsed again, and the
 * re-read card must print the same text. A final group feeds malformed text that the parser must
 * refuse with VCardException.
 */
package local.tomas.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import local.tomas.vcard.impl.VCardConfiguration;
import local.tomas.vcard.impl.VCardReaderImpl;
import local.tomas.vcard.impl.VCardWriterImpl;
import local.tomas.vcard.impl.type.VRecurrence;

import org.junit.Test;

/**
 * Reading and writing vCards, vCalendars and vNotes through the default configurations.
 */
public class VCardReaderWriterTest {

    /**
     * Parses the text with the default configuration for the type and returns one card per entry
     * found.
     */
    private static List<VCard> read(VType type, String text) throws Exception {
        return new VCardReaderImpl(VCardConfiguration.loadDefault(type)).parse(new StringReader(text), type);
    }

    /**
     * Writes the card in UTF-8 and reads it back.
     */
    private static VCard roundTrip(VType type, VCard card) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the card's own configuration for writing and for reading back, so type definitions
        // match on both sides.
        new VCardWriterImpl(card.getConfiguration()).format(card, out, "UTF-8");
        List<VCard> back = new VCardReaderImpl(card.getConfiguration())
                .parse(new ByteArrayInputStream(out.toByteArray()), type);
        assertEquals(1, back.size());
        // Comparing toString output checks values, parameters and property order together; the
        // re-read card is returned so callers can check single values.
        assertEquals(card.toString(), back.get(0).toString());
        return back.get(0);
    }

    @Test
    public void contact() throws Exception {
        // The input mixes vCard 2.1 forms: a quoted-printable soft break, lower-case names and
        // parameters, a group prefix item1., a folded NOTE line, a bare encoding parameter and an
        // escaped semicolon.
        VCard card = read(VType.CONTACT, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;John;;Dr.;\r\n"
                + "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:J=C3=B6rg =\r\nSmith\r\n"
                + "TEL;HOME;VOICE:+111\r\ntel;type=cell:+222\r\nitem1.EMAIL;INTERNET:js@example.com\r\n"
                + "NOTE:first\r\n  second\r\nBDAY:19800214\r\nURL:http://example.org/find?q=\r\nX-DIR:C:\\\r\n"
                + "TITLE;QUOTED-PRINTABLE:Nov=E1kov=E1\r\nX-SHOE:42\\;43\r\nEND:VCARD\r\n").get(0);

        VCardStructuredValue n = (VCardStructuredValue) card.getProperty("N").getValue();
        assertEquals("Smith", n.get("FAMILY"));
        assertEquals("Dr.", n.get("PREFIX"));
        // Only the non-empty components FAMILY, GIVEN and PREFIX are stored, so the size is 3.
        assertEquals(3, n.size());
        // The QP bytes are decoded as UTF-8 per CHARSET, and the soft break joins "J=C3=B6rg ="
        // with "Smith".
        assertEquals("Jörg Smith", card.getProperty("FN").getValue());
        assertEquals("+111", card.getProperty("TEL", "VOICE").getValue());
        assertEquals("+222", card.getProperty("TEL", "CELL").getValue());
        assertEquals("js@example.com", card.getProperty("EMAIL", "INTERNET").getValue());
        // Unfolding drops the line break but keeps both leading spaces of the continuation line.
        assertEquals("first  second", card.getProperty("NOTE").getValue());
        Calendar bday = (Calendar) card.getProperty("BDAY").getValue();
        // The date is read at UTC midnight, so it is checked in UTC to get day 14.
        bday.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(1980, bday.get(Calendar.YEAR));
        assertEquals(14, bday.get(Calendar.DAY_OF_MONTH));
        assertEquals("42;43", card.getProperty("X-SHOE").getValue());
        // Sequences cut off by the end of the value stay as written; a bare encoding is the ENCODING.
        assertEquals("http://example.org/find?q=", card.getProperty("URL").getValue());
        assertEquals("C:\\", card.getProperty("X-DIR").getValue());
        // Without a CHARSET each =E1 decodes to one character, giving á.
        assertEquals("Nováková", card.getProperty("TITLE").getValue());

        String text = card.toString();
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;John;;Dr.;\r\n"));
        assertTrue(text, text.endsWith("X-SHOE:42\\;43\r\nEND:VCARD\r\n"));
        // On writing, FN loses its CHARSET and ö becomes the single byte =F6, and the value now
        // fits on one line.
        assertTrue(text, text.contains("\r\nFN;ENCODING=QUOTED-PRINTABLE:J=F6rg Smith\r\n"));
        roundTrip(VType.CONTACT, card);
    }

    @Test
    public void calendar() throws Exception {
        // One VCALENDAR holding a VEVENT and a VTODO, with a recurrence rule and a CATEGORIES list
        // that has an escaped comma.
        String text = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Meeting\r\n"
                + "DTSTART:20261221T090000Z\r\nRRULE:W1 MO WE #10\r\nCATEGORIES:WORK,A\\,B\r\nX-ROOM:2\r\nEND:VEVENT\r\n"
                + "BEGIN:VTODO\r\nSUMMARY:Presents\r\nDUE:20261223T170000Z\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";
        List<VCard> entries = read(VType.CALENDAR, text);
        // Each inner entry becomes its own card, and each carries the calendar's VERSION.
        assertEquals(2, entries.size());
        VCard event = entries.get(0);
        assertTrue(event.hasType(VType.EVENT));
        assertEquals("1.0", event.getProperty("VERSION").getValue());
        assertEquals("1.0", entries.get(1).getProperty("VERSION").getValue());
        assertTrue(entries.get(1).hasType(VType.TASK));
        assertEquals(VRecurrence.RecurrenceType.WEEKLY,
                ((VRecurrence.Recurrence) event.getProperty("RRULE").getValue()).getType());
        // CATEGORIES is split on unescaped commas only, so "A\,B" stays one item, "A,B".
        assertArrayEquals(new Object[] { "WORK", "A,B" }, (Object[]) event.getProperty("CATEGORIES").getValue());

        String written = event.toString();
        // A single event is written back inside its own VCALENDAR wrapper with the version.
        assertTrue(written, written.startsWith("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Meeting\r\n"));
        assertTrue(written, written.endsWith("X-ROOM:2\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
        roundTrip(VType.CALENDAR, event);
        VCard copy = (VCard) event.clone();
        assertTrue(copy.hasType(VType.EVENT));
        assertEquals(written, copy.toString());
        roundTrip(VType.CALENDAR, entries.get(1));
        // Reading as TASK keeps only the VTODO entry.
        assertEquals(1, read(VType.TASK, text).size());
    }

    @Test
    public void multiLineNote() throws Exception {
        VCard note = new VCard(VCardConfiguration.loadDefault(VType.NOTE));
        // The body holds CRLFs, a semicolon and a non-ASCII letter, all of which must survive
        // writing and reading in UTF-8.
        note.addProperty("BODY", new VCardParameters(), "Shopping\r\nMilk; ž\r\nBread");
        assertEquals("Shopping\r\nMilk; ž\r\nBread", roundTrip(VType.NOTE, note).getProperty("BODY").getValue());
    }

    /**
     * Passes only if parsing throws VCardException; any other exception escapes and fails the
     * test.
     */
    private static void assertRefused(String text) throws Exception {
        try {
            read(VType.CALENDAR, text);
            fail(text);
        } catch (VCardException e) {
        }
    }

    @Test
    public void badTextIsRefused() throws Exception {
        String event = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\n";
        // Cases in order: property without a colon, END that does not match BEGIN, missing
        // END:VCALENDAR, unparsable date, incomplete recurrence rule, VNOTE inside a calendar,
        // property outside any BEGIN.
        assertRefused(event + "SUMMARY\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        assertRefused(event + "END:VTODO\r\nEND:VCALENDAR\r\n");
        assertRefused(event + "SUMMARY:x\r\nEND:VEVENT\r\n");
        assertRefused(event + "DTSTART:tomorrow\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        assertRefused(event + "RRULE:W\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        assertRefused("BEGIN:VCALENDAR\r\nBEGIN:VNOTE\r\nEND:VNOTE\r\nEND:VCALENDAR\r\n");
        assertRefused("SUMMARY:x\r\n");
    }
}
