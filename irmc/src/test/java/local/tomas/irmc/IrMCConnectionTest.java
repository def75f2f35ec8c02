/*
 * Runs each IrMC job against a PhoneStandIn process reached through ModemCommTransport, covering
 * the info log and its configuration, clock, device info, single cards, whole stores, writes and
 * change logs. Each test starts its own phone process in start and ends it in stop, so the
 * counters and LUIDs asserted are those of a freshly started phone.
 */
package local.tomas.irmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.transport.comm.ModemCommTransport;
import local.tomas.stubs.PhoneStandIn;
import local.tomas.vcard.VCard;
import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VCardStructuredValue;
import local.tomas.vcard.VType;
import local.tomas.vcard.impl.VCardConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * IrMC jobs against the phone stand-in, through ModemCommTransport on its pseudo-terminal.
 */
public class IrMCConnectionTest {

    private static final String PORT = new File("target/phone").getAbsolutePath();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private Process phone;
    private ObexConnection obex;
    private IrMCConnection contacts;
    private VCardConfiguration config;

    @Before
    public void start() throws Exception {
        phone = PhoneStandIn.start(PORT);
        ModemCommTransport transport = new ModemCommTransport();
        transport.setName(PORT);
        transport.setParam("timeout", "10000");
        obex = new ObexConnection(transport);
        obex.setConnectTarget(IrMCConnection.SYNC_SERVICE);
        contacts = new IrMCConnection(obex, VType.CONTACT);
        config = VCardConfiguration.loadDefault(VType.CONTACT);
    }

    @After
    public void stop() throws Exception {
        // The session is closed before the process is destroyed, and waitFor makes sure the
        // process has exited before the next test starts another on the same port path.
        obex.close();
        phone.destroy();
        phone.waitFor();
    }

    /**
     * Builds a card with only the family part of N, an FN and one TEL number whose TYPE parameter
     * carries every given type, for example CELL and FAX together.
     */
    private VCard contact(String family, String fn, String... telTypes) {
        VCard card = new VCard(config);
        VCardStructuredValue n = new VCardStructuredValue();
        n.put("FAMILY", family);
        card.addProperty("N", new VCardParameters(), n);
        card.addProperty("FN", new VCardParameters(), fn);
        VCardParameters tel = new VCardParameters();
        tel.setParameters("TYPE", telTypes);
        card.addProperty("TEL", tel, "+15550100");
        return card;
    }

    @Test
    public void infoLogFieldsChangeWhatIsWritten() throws Exception {
        IrMCInfoLog infoLog = contacts.getInfoLog();
        assertEquals("PB-0001", infoLog.getDatabaseID());
        assertEquals(500, infoLog.getMaximumRecords());
        assertTrue(infoLog.isHardDelete() && infoLog.isChangeCounterSupport());

        // The name is 37 characters; under the info log's configuration FN keeps only its first
        // 30, "Maximilian Alexander Montgomer".
        String fn = "Maximilian Alexander Montgomery-Smith";
        String before = contact("Montgomery", fn, "CELL", "FAX").toString();
        assertTrue(before, before.contains("FN:" + fn + "\r\n") && before.contains("FAX"));
        // Replacing config changes only cards built after this line: the same call now drops FAX
        // and writes the type as a bare TEL;CELL parameter.
        config = infoLog.getVCardConfiguration();
        String after = contact("Montgomery", fn, "CELL", "FAX").toString();
        assertTrue(after, after.contains("FN:" + fn.substring(0, 30) + "\r\n"));
        assertTrue(after, after.contains("TEL;CELL:") && !after.contains("FAX"));
    }

    @Test
    public void infoLogTotalsLevelsAndComponents() throws Exception {
        contacts.addVCard(config, contact("Example", "Erika Example", "CELL"));
        contacts.addVCard(config, contact("Example", "Max Example", "CELL"));
        IrMCInfoLog infoLog = contacts.getInfoLog();
        // Two added cards on top of the phone's own records give 4 in total, and 500 - 4 = 496
        // free.
        assertEquals(4, infoLog.getTotalRecords());
        assertEquals(496, infoLog.getFreeRecords());
        assertFalse(infoLog.hasInformationExchangeLevel(IrMCInfoLog.IEL_4));

        // Overwrites the phone's info log with one declaring IEL:0x10 and listing N components 1
        // and 2 without lengths, so the next getInfoLog reads these values.
        obex.put("telecom/pb/info.log", null,
                "Maximum-Records:500\r\nIEL:0x10\r\nX-IRMC-FIELDS:\r\n<begin>\r\nN[1,2]\r\n<end>\r\n", "UTF-8");
        infoLog = contacts.getInfoLog();
        assertTrue(infoLog.hasInformationExchangeLevel(IrMCInfoLog.IEL_2)
                && infoLog.hasInformationExchangeLevel(IrMCInfoLog.IEL_4));
        // Components without a length have no limit; N[1=20,...] in the sample cuts this to 20.
        config = infoLog.getVCardConfiguration();
        String family = "Montgomery-Smith-Fitzgerald";
        // The family name is 27 characters, more than the 20 the sample allowed, and must come
        // through whole.
        assertTrue(contact(family, "M", "CELL").toString().contains("N:" + family));
    }

    @Test
    public void changeCounter() throws Exception {
        assertEquals(2, contacts.getChangeCounter());
    }

    @Test
    public void clockInTheAfternoon() throws Exception {
        Calendar cal = Calendar.getInstance();
        // clear zeroes the milliseconds so equality depends only on the fields set; hour 14 is
        // past noon, so writing and reading must keep the hour on a 24-hour scale to round-trip.
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 17, 14, 30, 15);
        contacts.writeDate(cal.getTime());
        assertEquals(cal.getTime(), contacts.readDate());
    }

    @Test
    public void deviceInfo() throws Exception {
        assertTrue(contacts.getDeviceInfo().contains("SN:350000000000001"));
    }

    @Test
    public void oneCardByLuid() throws Exception {
        VCard card = contacts.getVCard(config, "1");
        assertEquals("Jana Nováková", card.getProperty("FN").getValue());
        assertEquals("+420601111111", card.getProperty("TEL", "CELL").getValue());
        assertNull(contacts.getVCard(config, "99"));
    }

    @Test
    public void wholeStores() throws Exception {
        Map<String, VCard> all = contacts.getAllVCards(config);
        // The keys are sorted through a TreeSet so the check does not depend on the map's
        // iteration order.
        assertEquals(Arrays.asList("1", "2"), new ArrayList<String>(new TreeSet<String>(all.keySet())));
        assertEquals("Black", ((VCardStructuredValue) all.get("2").getProperty("N").getValue()).get("FAMILY"));

        // The same OBEX session also serves the calendar and note stores, each read with its own
        // default configuration; the calendar store holds both an event and a task.
        Map<String, VCard> calendar = new IrMCConnection(obex, VType.CALENDAR)
                .getAllVCards(VCardConfiguration.loadDefault(VType.CALENDAR));
        assertTrue(calendar.get("1").hasType(VType.EVENT) && calendar.get("2").hasType(VType.TASK));
        Map<String, VCard> notes = new IrMCConnection(obex, VType.NOTE)
                .getAllVCards(VCardConfiguration.loadDefault(VType.NOTE));
        assertEquals("Shopping\r\nMilk\r\nBread", notes.get("1").getProperty("BODY").getValue());
    }

    @Test
    public void addUpdateSoftDelete() throws Exception {
        IrMCWriteResponse added = contacts.addVCard(config, contact("Example", "Erika Example", "CELL"));
        // LUIDs 1 and 2 exist, so the new card gets 3, and the counter moves from 2 to 3.
        assertEquals("3", added.getLuid());
        assertEquals(Long.valueOf(3), added.getChangeCounter());
        assertTrue(Math.abs(added.getTimestamp().getTime() - System.currentTimeMillis()) < 60000);
        assertEquals("Erika Example", contacts.getVCard(config, "3").getProperty("FN").getValue());

        // Passes the counter returned by the add; the update raises it to 4.
        IrMCWriteResponse updated = contacts.updateVCard(config, "3", contact("Example", "Erika E.", "HOME"), 3L);
        assertEquals(Long.valueOf(4), updated.getChangeCounter());
        assertEquals("Erika E.", contacts.getVCard(config, "3").getProperty("FN").getValue());

        // With false the card disappears from reads but the change log since 4 records a
        // SOFT_DELETE; changeLogs passes true and gets HARD_DELETE.
        IrMCWriteResponse deleted = contacts.deleteVCard("3", false, null);
        assertEquals("3", deleted.getLuid());
        assertNull(contacts.getVCard(config, "3"));
        assertEquals(IrMCLogEntry.Type.SOFT_DELETE,
                contacts.getChangeLog(4).getLogEntries().iterator().next().getType());
    }

    @Test
    public void changeLogs() throws Exception {
        obex.connect();
        // The anchor is cut to whole seconds so that a phone clock with whole-second resolution
        // still dates the changes made just after it at or after the anchor.
        Date anchor = new Date(System.currentTimeMillis() / 1000 * 1000);
        String luid = contacts.addVCard(config, contact("Example", "Erika Example", "CELL")).getLuid();
        contacts.updateVCard(config, luid, contact("Example", "Erika E.", "CELL"), null);
        contacts.deleteVCard(luid, true, null);

        // From counter 2 the log holds the three changes made here, the add listed as MODIFIED
        // like the update, and the last anchor is 2 + 3 = 5; after the hard delete the total is
        // back to 2.
        IrMCChangeLog log = contacts.getChangeLog(2);
        assertFalse(log.isTooOld());
        assertEquals("350000000000001", log.getSerial());
        assertEquals(2, log.getTotalRecords());
        List<IrMCLogEntry.Type> types = new ArrayList<IrMCLogEntry.Type>();
        for (IrMCLogEntry e : log.getLogEntries()) {
            assertEquals(luid, e.getUid());
            types.add(e.getType());
        }
        assertEquals(Arrays.asList(IrMCLogEntry.Type.MODIFIED, IrMCLogEntry.Type.MODIFIED,
                IrMCLogEntry.Type.HARD_DELETE), types);
        assertEquals(5, log.getLastLogAnchor());

        // Counter 1 is older than the log reaches, as is time 0, and from counter 5 there is
        // nothing newer, so there is no last anchor.
        assertTrue(contacts.getChangeLog(1).isTooOld());
        assertNull(contacts.getChangeLog(5).getLastLogAnchor());
        IrMCChangeLog byTime = contacts.getChangeLog(anchor);
        assertTrue(byTime.getLastLogAnchor() instanceof Date);
        assertFalse(byTime.getLogEntries().isEmpty());
        assertTrue(contacts.getChangeLog(new Date(0)).isTooOld());
    }
}
