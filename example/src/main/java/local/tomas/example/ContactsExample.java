/*
 * Opens an OBEX session on the IrMC sync service over a modem transport, then works through the
 * phone's contact store in a fixed order. It reads the info log and the vCard configuration that
 * log yields, notes the change counter and prints every card. It then adds one card and prints the
 * change log since the noted counter. Reads and the write share one configuration, so the added
 * card follows the limits the phone reports, and closing sits in a finally block so the port is
 * released even when connect or a job throws.
 */
package local.tomas.example;

import java.util.Map;

import local.tomas.irmc.IrMCConnection;
import local.tomas.irmc.IrMCInfoLog;
import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.transport.comm.ModemCommTransport;
import local.tomas.vcard.VCard;
import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VCardStructuredValue;
import local.tomas.vcard.VType;
import local.tomas.vcard.impl.VCardConfiguration;

/**
 * Reads the contacts of the phone on the serial port named on the command line, adds one and
 * prints what changed.
 */
public class ContactsExample {

    public static void main(String[] args) throws Exception {
        ModemCommTransport transport = new ModemCommTransport();
        // The first argument is required; without it this line throws
        // ArrayIndexOutOfBoundsException before anything is opened.
        transport.setName(args[0]);
        transport.setParam("timeout", "10000");

        ObexConnection obex = new ObexConnection(transport);
        obex.setConnectTarget(IrMCConnection.SYNC_SERVICE);
        try {
            obex.connect();
            IrMCConnection irmc = new IrMCConnection(obex, VType.CONTACT);

            IrMCInfoLog infoLog = irmc.getInfoLog();
            VCardConfiguration config = infoLog.getVCardConfiguration();
            System.out.println("info log: " + infoLog);
            // Read before the add, so the change log requested at the end starts below the new
            // card's change and includes it.
            long counter = irmc.getChangeCounter();
            System.out.println("change counter: " + counter);
            for (Map.Entry<String, VCard> e : irmc.getAllVCards(config).entrySet())
                System.out.print("contact " + e.getKey() + ":\n" + e.getValue());

            VCard card = new VCard(config);
            VCardStructuredValue name = new VCardStructuredValue();
            name.put("FAMILY", "Example");
            name.put("GIVEN", "Erika");
            card.addProperty("N", new VCardParameters(), name);
            card.addProperty("FN", new VCardParameters(), "Erika Example");
            VCardParameters cell = new VCardParameters();
            cell.setParameter("TYPE", "CELL");
            card.addProperty("TEL", cell, "+15550100");
            System.out.println("added: " + irmc.addVCard(config, card));

            System.out.println("changes since " + counter + ": " + irmc.getChangeLog(counter));
            obex.disconnect();
        } finally {
            obex.close();
        }
    }
}
