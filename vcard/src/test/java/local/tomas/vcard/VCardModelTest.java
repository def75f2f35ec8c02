/*
 * Tests of the card model and its configuration. One group adds properties, where a new property
 * replaces earlier ones whose TYPE values it covers, and checks that clone gives a deep copy.
 * Another loads default configurations per VType and overrides one through a system property that
 * names an XML file. The rest walk calendar sub-configurations and redefine types on a live
 * configuration, which changes how an existing card is written.
 */
package local.tomas.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeMap;

import local.tomas.vcard.impl.VCardConfiguration;

import org.junit.Test;

/**
 * The VCard model and its configuration.
 */
public class VCardModelTest {

    /**
     * Builds parameters with one TYPE entry holding the given values; with no values the
     * parameters stay empty, so the property has no TYPE at all.
     */
    private static VCardParameters types(String... values) {
        VCardParameters p = new VCardParameters();
        if (values.length > 0)
            p.setParameters("TYPE", values);
        return p;
    }

    @Test
    public void addPropertyReplacesCoveredProperties() throws Exception {
        VCard card = new VCard(VCardConfiguration.loadDefault(VType.CONTACT));
        card.addProperty("TEL", types("HOME"), "1");
        card.addProperty("TEL", types("WORK"), "2");
        // HOME,VOICE covers the earlier HOME, so that TEL is replaced while WORK stays, leaving
        // two.
        card.addProperty("TEL", types("HOME", "VOICE"), "3");
        assertEquals(2, card.getPropertyList("TEL").size());
        // Lookup by type ignores case, so "home" finds the replacing value 3.
        assertEquals("3", card.getProperty("TEL", "home").getValue());
        assertEquals("2", card.getProperty("TEL", "WORK").getValue());
        // A null type finds nothing here, since each TEL carries a TYPE.
        assertNull(card.getProperty("TEL", null));
        card.addProperty("NOTE", types(), "a");
        // A NOTE with TYPE X following an untyped NOTE still leaves only one NOTE.
        card.addProperty("NOTE", types("X"), "b");
        assertEquals(1, card.getPropertyList("NOTE").size());

        VCard copy = (VCard) card.clone();
        // Changing the copy's value and parameters must not reach the original, which shows clone
        // copies properties and parameters rather than sharing them.
        copy.getProperty("TEL", "WORK").setValue("9");
        copy.getProperty("TEL", "WORK").getParameters().setParameter("TYPE", "PREF");
        assertEquals("2", card.getProperty("TEL", "WORK").getValue());
        assertNull(card.getProperty("TEL", "PREF"));
        // The two texts differ only by the changed value and the added PREF, so removing both
        // makes them equal; the ":2\r\n" pattern relies on CRLF line ends.
        assertEquals(card.toString().replace(":2\r\n", ":9\r\n"), copy.toString().replace(";PREF", ""));
    }

    @Test
    public void loadDefaultAndOverride() throws Exception {
        VCardConfiguration contact = VCardConfiguration.loadDefault(VType.CONTACT);
        assertEquals(VType.CONTACT, contact.getType());
        assertEquals("structured", contact.getFormat("N"));
        assertEquals(Arrays.asList("POBOX", "EXTENDED", "STREET", "LOCALITY", "REGION", "POSTALCODE", "COUNTRY"),
                Arrays.asList(contact.getComponentNames("ADR")));

        // Writes a minimal XML configuration to a temporary file and points the system property at
        // it; loadDefault then reports only X-ONE, so the file replaces the defaults instead of
        // adding to them.
        File file = File.createTempFile("contact", ".xml");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("<vcardConfiguration type=\"CONTACT\"><type name=\"X-ONE\" format=\"single\"/></vcardConfiguration>"
                .getBytes("UTF-8"));
        out.close();
        System.setProperty("local.tomas.vcard.config.contact", file.getPath());
        try {
            assertEquals(Arrays.asList("X-ONE"), Arrays.asList(VCardConfiguration.loadDefault(VType.CONTACT).getTypeNames()));
        } finally {
            // Clearing in finally keeps later tests on the built-in defaults.
            System.clearProperty("local.tomas.vcard.config.contact");
        }
    }

    @Test
    public void subConfigurations() throws Exception {
        VCardConfiguration calendar = VCardConfiguration.loadDefault(VType.CALENDAR);
        assertEquals(Arrays.asList("EVENT", "TASK"), Arrays.asList(calendar.getSubConfigurationNames()));
        // EVENT is a child of the calendar configuration, and only the child maps RRULE to
        // VRecurrence; the parent itself gives an empty format for RRULE.
        VCardConfiguration event = calendar.findSubConfiguration(VType.EVENT);
        assertSame(calendar, event.getParentConfiguration());
        assertEquals("local.tomas.vcard.impl.type.VRecurrence",
                event.getImplementation("RRULE").getClass().getName());
        assertEquals("", calendar.getFormat("RRULE"));
        assertTrue(calendar.getSubConfiguration("TASK").getFormat("DUE").equals("single"));
        // Asking for the configuration's own type returns the configuration itself.
        assertSame(calendar, calendar.findSubConfiguration(VType.CALENDAR));
    }

    @Test
    public void defineTypesChangesWhatIsWritten() throws Exception {
        VCardConfiguration config = VCardConfiguration.loadDefault(VType.CONTACT);
        VCard card = new VCard(config);
        VCardStructuredValue n = new VCardStructuredValue();
        n.put("FAMILY", "Montgomery");
        n.put("GIVEN", "Maximilian");
        card.addProperty("N", types(), n);
        card.addProperty("TEL", types("CELL", "PREF"), "+15550100");
        card.addProperty("X-PET", types(), "Rex");
        assertTrue(card.toString().contains("N:Montgomery;Maximilian;;;\r\n"));

        // Length 4 cuts "+15550100" to "+155", and the written TYPE keeps only the listed CELL,
        // dropping PREF; X-PET had no TYPE, so none is written.
        config.defineSingleType("TEL", types("CELL"), 4, true);
        config.defineSingleType("X-PET", types("DOG"), 2, true);
        TreeMap<Integer, Integer> components = new TreeMap<Integer, Integer>();
        // Maps component index to maximum length: component 0 is cut to 5 ("Montg"), component 1
        // to 3 ("Max"), and the components beyond them are no longer written.
        components.put(1, 3);
        components.put(0, 5);
        config.defineStructuredType("N", null, components, true);
        String text = card.toString();
        assertTrue(text, text.contains("\r\nTEL;CELL:+155\r\n") && text.contains("\r\nN:Montg;Max\r\n"));
        assertTrue(text, text.contains("\r\nX-PET:Re\r\n"));

        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // dump writes the configuration as XML, including the length given to X-PET.
        config.dump(new PrintStream(dump, true, "UTF-8"));
        assertTrue(dump.toString("UTF-8").contains("<type format=\"single\" length=\"2\" name=\"X-PET\">"));
    }
}
