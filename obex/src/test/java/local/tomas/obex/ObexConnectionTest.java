/*
 * Drives ObexConnection against a PhoneStandIn process on a pseudo-terminal: connecting and
 * disconnecting, gets and puts that span several packets, text split across a packet boundary,
 * streams, and failures reported by the phone or the modem. One test swaps in an in-memory
 * AnsweringTransport to check that headers beside the body never reach the returned data. Others
 * use SerialCommTransport directly or a socat process that rejects every AT command.
 */
package local.tomas.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import local.tomas.obex.api.ObexByteArrayHeader;
import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexHeader;
import local.tomas.obex.api.ObexIntHeader;
import local.tomas.obex.api.ObexPacket;
import local.tomas.obex.api.ObexPacketBuilder;
import local.tomas.obex.api.ObexTime;
import local.tomas.obex.transport.TransportBase;
import local.tomas.obex.transport.comm.CommTransport;
import local.tomas.obex.transport.comm.ModemCommTransport;
import local.tomas.obex.transport.comm.SerialCommTransport;
import local.tomas.stubs.PhoneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * OBEX operations against the phone stand-in on a pseudo-terminal, through the serial transports.
 */
public class ObexConnectionTest {

    private static final String PORT = new File("target/phone").getAbsolutePath();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private Process phone;
    private CommTransport transport;
    private ObexConnection obex;

    @Before
    public void start() throws Exception {
        phone = PhoneStandIn.start(PORT);
        transport = new ModemCommTransport();
        transport.setName(PORT);
        transport.setParam("timeout", "10000");
        obex = new ObexConnection(transport);
    }

    @After
    public void stop() throws Exception {
        // Closing first releases the port, and waitFor keeps the next test from starting a new
        // process on the same path while the old one still holds it.
        obex.close();
        phone.destroy();
        phone.waitFor();
    }

    @Test
    public void connectDisconnectClose() throws Exception {
        obex.setConnectTarget("IRMC-SYNC");
        obex.connect();
        assertTrue(obex.isConnected());
        // The packet size agreed on connect is the phone's maximum, which later tests use to size
        // data that needs several packets.
        assertEquals(PhoneStandIn.MAX_PACKET, obex.getPacketSize());
        obex.disconnect();
        assertFalse(obex.isConnected());

        // After a disconnect the same connection can connect again, and close both ends the
        // session and closes the transport.
        obex.connect();
        obex.close();
        assertFalse(obex.isConnected());
        assertFalse(transport.isOpen());
    }

    @Test
    public void getWholeObjects() throws Exception {
        assertTrue(new String(obex.get("telecom/devinfo.txt", null), "UTF-8").contains("SN:350000000000001"));
        // The whole phone book spans several packets.
        String all = obex.getString("telecom/pb.vcf", "UTF-8", null);
        assertTrue(all.length() > PhoneStandIn.MAX_PACKET);
        assertTrue(all.contains("X-IRMC-LUID:1\r\nEND:VCARD") && all.contains("X-IRMC-LUID:2\r\nEND:VCARD"));
        assertEquals(ObexTime.stringToTime("20261217T120000Z"), obex.getTime("telecom/rtc.txt", null));
    }

    @Test
    public void getUnknownObjectFails() throws Exception {
        try {
            obex.get("telecom/missing.txt", null);
            fail();
        } catch (ObexException e) {
            assertTrue(e.getMessage().contains("0xC4"));
        }
    }

    @Test
    public void putSplitsIntoPackets() throws Exception {
        // Three full packets plus 10 bytes cannot fit in three packets, and the byte pattern i mod
        // 256 makes a lost, repeated or misplaced chunk show up in the comparison.
        byte[] data = new byte[3 * PhoneStandIn.MAX_PACKET + 10];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        obex.put("big.bin", null, data);
        assertArrayEquals(data, obex.get("big.bin", null));
    }

    @Test
    public void characterAcrossPacketEdge() throws Exception {
        // The stand-in's first answer carries 250 body bytes, so 'Ž' at bytes 249-250 is split.
        char[] a = new char[249];
        Arrays.fill(a, 'a');
        // 'Ž' takes two bytes in UTF-8, so the text is 249 + 2 + 249 = 500 bytes; decoding each
        // packet on its own would break that character.
        String text = new String(a) + "Ž" + new String(a);
        obex.put("text.txt", null, text, "UTF-8");
        assertEquals(text, obex.getString("text.txt", "UTF-8", null));
        obex.put("capability.xml", null, text, "UTF-8");
        // getCapabilityObject must join the split character in the same way.
        assertEquals(text, obex.getCapabilityObject());
    }

    @Test
    public void streams() throws Exception {
        byte[] data = new byte[2 * PhoneStandIn.MAX_PACKET];
        Arrays.fill(data, (byte) 'x');
        OutputStream out = obex.openOutputStream("stream.txt", null);
        out.write(data);
        out.close();

        InputStream in = obex.openInputStream("stream.txt", null);
        // One byte larger than the data, so if the stream returned anything past what was written,
        // the count n and the comparison would show it.
        byte[] read = new byte[data.length + 1];
        int n = 0;
        for (int r; (r = in.read(read, n, read.length - n)) > 0;)
            n += r;
        in.close();
        assertArrayEquals(data, Arrays.copyOf(read, n));

        // The write itself succeeds; the phone's refusal only arrives when close finishes the
        // operation, so that is where the IOException is expected.
        out = obex.openOutputStream("telecom/pb/luid/999.vcf", null);
        out.write(data);
        try {
            out.close();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("0xC4"));
        }
    }

    /**
     * Answers CONNECT with a 256-byte maximum and every other request with the same packet,
     * through the listeners as a port does.
     */
    private static class AnsweringTransport extends TransportBase {
        private final byte[] answer;
        private byte[] pending = new byte[0];

        AnsweringTransport(byte[] answer) {
            this.answer = answer;
        }

        protected void openInternal() {
        }

        protected void closeInternal() {
        }

        /**
         * Each request first opens the transport, then stores the answer and calls
         * handleDataAvailable, so the connection reads it back through available and receive as it
         * would from a port.
         */
        public void send(byte[] buffer, int offset, int length) throws ObexException {
            open();
            // A request starting with 0x80 is taken as CONNECT and gets the fixed connect answer;
            // every other request gets the packet given to the constructor.
            pending = buffer[offset] == (byte) 0x80 ? new byte[] { (byte) 0xa0, 0, 7, 0x10, 0, 1, 0 } : answer;
            handleDataAvailable();
        }

        public int available() {
            return pending.length;
        }

        public int receive(byte[] buffer, int offset, int maxLength) {
            int n = Math.min(maxLength, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            // Bytes beyond maxLength stay pending for the next receive, so a reader taking the
            // answer in several pieces still gets all of it.
            pending = Arrays.copyOfRange(pending, n, pending.length);
            return n;
        }
    }

    @Test
    public void headersBesideTheBodyAreNotData() throws Exception {
        String time = "20261217T120000Z";
        ObexPacketBuilder builder = new ObexPacketBuilder(0xa0);
        // The answer carries an APP_PARAMETERS header before the body and a LENGTH header after
        // it; each read method below must return only the 16 body bytes.
        builder.addHeader(new ObexByteArrayHeader(ObexHeader.APP_PARAMETERS, new byte[] { 1, 1, 7 }));
        builder.addHeader(new ObexByteArrayHeader(ObexHeader.BODY_END, time.getBytes("US-ASCII")));
        builder.addHeader(new ObexIntHeader(ObexHeader.LENGTH, time.length()));
        ObexPacket answer = builder.getPacket();
        ObexConnection server = new ObexConnection(new AnsweringTransport(Arrays.copyOf(answer.getData(), answer.getLength())));

        assertEquals(time, new String(server.get("a", null), "US-ASCII"));
        assertEquals(time, server.getString("a", "US-ASCII", null));
        assertEquals(time, server.getCapabilityObject());
        assertEquals(ObexTime.stringToTime(time), server.getTime("a", null));
        InputStream in = server.openInputStream("a", null);
        byte[] read = new byte[64];
        // One read gives all 16 bytes and the next reports end of stream, so nothing from the
        // other headers is passed on.
        assertEquals(time.length(), in.read(read));
        assertEquals(-1, in.read());
    }

    @Test
    public void capabilityObject() throws Exception {
        assertTrue(obex.getCapabilityObject().contains("<Model>Phone stand-in</Model>"));
    }

    @Test
    public void serialTransportWithoutModem() throws Exception {
        assertTrue(Arrays.asList(CommTransport.enumPorts(CommPortIdentifier.PORT_SERIAL)).contains(PORT));
        // This transport opens the port without the modem's AT setup, and close must still leave
        // it closed.
        SerialCommTransport serial = new SerialCommTransport();
        serial.setName(PORT);
        serial.setParam("baudrate", "115200");
        ObexConnection direct = new ObexConnection(serial);
        direct.connect();
        assertTrue(direct.isConnected());
        direct.close();
        assertFalse(serial.isOpen());
    }

    @Test
    public void modemErrorFailsTheOpen() throws Exception {
        // The usual process is stopped first so the port path is free, and its replacement is
        // stored in phone so stop ends it too.
        phone.destroy();
        phone.waitFor();
        // A modem that answers ERROR to every command; crnl makes its line ends CRLF.
        phone = new ProcessBuilder("socat", "PTY,link=" + PORT + ",raw,echo=0,crnl",
                "SYSTEM:while read l; do echo; echo ERROR; done").start();
        // socat creates the link only once it runs, so the test waits for the path before
        // connecting.
        while (!new File(PORT).exists())
            Thread.sleep(100);
        try {
            obex.connect();
            fail();
        } catch (ObexException e) {
            assertTrue(e.getMessage().startsWith("Error on AT command"));
        }
        // A failed modem setup leaves the transport closed rather than half open.
        assertFalse(transport.isOpen());
    }
}
