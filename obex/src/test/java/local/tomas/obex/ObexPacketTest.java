/*
 * Checks packet building and parsing with no transport. Headers written by ObexPacketBuilder must
 * read back in order through ObexHeaderReader, and InputPacketHandler must reassemble packets from
 * arbitrary slices. Headers whose length cannot hold their type are refused, and application
 * parameters and the OBEX time text form are also checked.
 */
package local.tomas.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import local.tomas.obex.api.ObexAppParam;
import local.tomas.obex.api.ObexAppParamReader;
import local.tomas.obex.api.ObexAppParamWriter;
import local.tomas.obex.api.ObexByteArrayHeader;
import local.tomas.obex.api.ObexByteHeader;
import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexHeader;
import local.tomas.obex.api.ObexHeaderReader;
import local.tomas.obex.api.ObexIntHeader;
import local.tomas.obex.api.ObexPacket;
import local.tomas.obex.api.ObexPacketBuilder;
import local.tomas.obex.api.ObexTime;
import local.tomas.obex.api.ObexUnicodeHeader;
import local.tomas.obex.impl.InputPacketHandler;

import org.junit.Test;

/**
 * Packet and header rules, without a transport.
 */
public class ObexPacketTest {

    private static byte[] packet() throws ObexException {
        // The second argument comes back as the first header, an int header holding 7, ahead of
        // the headers added below.
        ObexPacketBuilder builder = new ObexPacketBuilder(0x03, 7);
        builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, "ab"));
        builder.addHeader(new ObexUnicodeHeader(ObexHeader.DESCRIPTION, null));
        builder.addHeader(new ObexByteArrayHeader(ObexHeader.TYPE, "x"));
        builder.addHeader(new ObexByteHeader(0x30, 0xf0));
        // Marking the packet final sets the high bit, so opcode 0x03 reads back as 0x83.
        builder.setFinal(true);
        return builder.getPacket().getData();
    }

    @Test
    public void headersReadBackInOrder() throws Exception {
        byte[] data = packet();
        ObexPacket packet = new ObexPacket(data);
        assertEquals(0x83, packet.getCode());
        assertEquals(data.length, packet.getLength());
        ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
        assertEquals(7, ((ObexIntHeader) hr.getHeader()).getValue());
        assertEquals("ab", ((ObexUnicodeHeader) hr.getHeader()).getValue());
        // A unicode header built from null reads back as null, not as an empty string.
        assertNull(((ObexUnicodeHeader) hr.getHeader()).getValue());
        // A byte array header built from a string gains a terminating zero byte.
        assertArrayEquals(new byte[] { 'x', 0 }, ((ObexByteArrayHeader) hr.getHeader()).getValue());
        assertEquals((byte) 0xf0, ((ObexByteHeader) hr.getHeader()).getValue());
        assertNull(hr.getHeader());
    }

    @Test
    public void handlerBuildsPacketsFromPieces() throws Exception {
        byte[] data = packet();
        InputPacketHandler handler = new InputPacketHandler();
        // One byte per call still yields the whole packet once all its bytes are in.
        for (int i = 0; i < data.length; i++)
            handler.putData(data, i, 1);
        assertArrayEquals(data, handler.receivePacket().getData());

        // Two packets and the start of a third in one call.
        byte[] three = new byte[2 * data.length + 2];
        System.arraycopy(data, 0, three, 0, data.length);
        System.arraycopy(data, 0, three, data.length, data.length);
        System.arraycopy(data, 0, three, 2 * data.length, 2);
        handler.putData(three, 0, three.length);
        assertArrayEquals(data, handler.receivePacket().getData());
        assertArrayEquals(data, handler.receivePacket().getData());
        // The handler kept the first 2 bytes of the third packet, and these remaining data.length
        // - 2 bytes complete it.
        handler.putData(data, 2, data.length - 2);
        assertArrayEquals(data, handler.receivePacket().getData());

        try {
            // A declared length of 2 is below the 3 bytes of opcode and length field, so the
            // handler rejects it.
            new InputPacketHandler().putData(new byte[] { (byte) 0xa0, 0, 2 }, 0, 3);
            fail();
        } catch (ObexException e) {
            assertTrue(e.getMessage().contains("invalid packet length 2"));
        }
    }

    @Test
    public void largePacketSizeIsUnsigned() throws Exception {
        ObexPacket packet = new ObexPacket(new byte[] { (byte) 0xa0, 0, 5, (byte) 0xff, (byte) 0xff });
        // A signed read of ff ff would give -1; the reader must give 65535.
        assertEquals(0xffff, packet.getReader().getShort());
    }

    private static void assertRefused(String message, int... body) {
        byte[] data = new byte[body.length + 3];
        data[0] = (byte) 0xa0;
        // Only the low length byte is set, which is enough because these test packets stay far
        // below 256 bytes.
        data[2] = (byte) data.length;
        for (int i = 0; i < body.length; i++)
            data[i + 3] = (byte) body[i];
        try {
            new ObexHeaderReader(new ObexPacket(data).getReader()).getHeader();
            fail(message);
        } catch (ObexException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void headerReaderRefusesBadLengths() {
        // Length 2 is shorter than a header's own 3 bytes, length 6 is even while 3 bytes of id
        // and length plus whole two-byte characters always give an odd length, and length 1 cannot
        // even hold the id and length.
        assertRefused("too short for unicode string", 0x01, 0, 2);
        assertRefused("length must be odd", 0x01, 0, 6, 0, 'a', 0);
        assertRefused("too short for byte array", 0x42, 0, 1);
    }

    @Test
    public void appParams() throws Exception {
        ObexAppParamWriter writer = new ObexAppParamWriter();
        writer.write(new ObexAppParam(1, "42"));
        // A parameter with a tag only is written with length 0 and reads back that way; after it,
        // read returns null.
        writer.write(new ObexAppParam(0x12));
        ObexAppParamReader reader = new ObexAppParamReader(writer.buildHeader());
        ObexAppParam param = reader.read();
        assertEquals(1, param.getTag());
        assertEquals(42, param.getIntValue());
        assertEquals(0, reader.read().getLength());
        assertNull(reader.read());

        try {
            // A lone tag byte lacks the length byte, while {1, 3, 'a'} below declares 3 value
            // bytes but holds only 1.
            new ObexAppParamReader(new ObexByteArrayHeader(ObexHeader.APP_PARAMETERS, new byte[] { 1 })).read();
            fail();
        } catch (ObexException e) {
            assertEquals("Incomplete parameter", e.getMessage());
        }
        try {
            new ObexAppParamReader(new ObexByteArrayHeader(ObexHeader.APP_PARAMETERS, new byte[] { 1, 3, 'a' }))
                    .read();
            fail();
        } catch (ObexException e) {
            assertEquals("Parameter too short", e.getMessage());
        }
    }

    @Test
    public void timeIsUtcOnTheTwentyFourHourClock() throws Exception {
        // The tests run in Europe/Prague, so a time in the default zone would be one hour off.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 17, 14, 30, 0);
        // 14:30 stays 14 in the text, not 02, and the Z suffix marks the time as UTC.
        assertEquals("20261217T143000Z", ObexTime.timeToString(cal.getTime()));
        assertEquals(cal.getTime(), ObexTime.stringToTime("20261217T143000Z"));
    }
}
