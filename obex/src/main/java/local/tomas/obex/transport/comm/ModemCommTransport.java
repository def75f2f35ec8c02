/*
 * Serial transport that, once the port is set up, drives an AT modem into OBEX mode. It selects
 * UTF-8 and sends *EOBEX, expecting OK and then CONNECT. The inner Modem class frames commands,
 * gathers replies through this transport's own receive and available, and matches them. The
 * handshake runs while TransportBase is still opening, so these nested calls do not reopen the
 * port.
 */
package local.tomas.obex.transport.comm;

import java.util.regex.Pattern;

import local.tomas.obex.api.ObexException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModemCommTransport extends SerialCommTransport
{
    private static final Log    log                 = LogFactory.getLog(ModemCommTransport.class);

    private class Modem
    {
        public void sendCommand(String cmd) throws ObexException
        {
            StringBuffer sb = new StringBuffer();
            sb.append("AT");
            sb.append(cmd);
            sb.append("\r\n");

            // Encoded with the platform default charset.
            byte[] bytes = sb.toString().getBytes();
            ModemCommTransport.this.send(bytes, 0, bytes.length);
        }

        public void sendCommand(String cmd, String expected, long timeout) throws ObexException
        {
            this.sendCommand(cmd);

            if (!this.expect(expected, timeout))
            {
                throw new ObexException("Error on AT command " + cmd);
            }
        }

        /**
         * Blocks in at least one receive, then keeps reading while bytes are already waiting, so
         * it returns one burst of reply text.
         */
        public String getResponse() throws ObexException
        {
            StringBuffer    buffer = new StringBuffer();
            byte[]          data = new byte[256];

            do
            {
                int length = ModemCommTransport.this.receive(data, 0, data.length);
                buffer.append(new String(data, 0, length));
            }
            while(ModemCommTransport.this.available() > 0);

            return buffer.toString();
        }

        private boolean expect(String expected, long timeout) throws ObexException
        {
            StringBuffer sb = new StringBuffer();

            // Text accumulates across bursts, so a reply split over several reads still matches;
            // expected is used as a regular expression framed by CR LF.
            Pattern pattern = Pattern.compile("\r\n" + expected + "\r\n");
            Pattern error = Pattern.compile("\r\nERROR\r\n");
            long start = System.currentTimeMillis();

            do {
                sb.append(this.getResponse());

                if (error.matcher(sb.toString()).find()) {
                    return false;
                }

                // A timeout of 0 means wait without limit; otherwise the limit is checked only
                // after each burst arrives, so the wait can exceed it.
                if (timeout != 0)
                {
                    if (System.currentTimeMillis() - start > timeout)
                    {
                        return false;
                    }
                }
            }
            while (!pattern.matcher(sb.toString()).find());

            return true;
        }
    }

    private Modem modem = null;

    public ModemCommTransport()
    {
    }

    @Override
    public void openInternal() throws ObexException
    {
        super.openInternal();
        // The same timeout parameter as the port open, applied here to each AT command.
        long timeout = Long.parseLong(param.getProperty("timeout", "2000"));

        this.modem = this.new Modem();
        try {
            this.modem.sendCommand("+CSCS=\"UTF-8\"", "OK", timeout);
            this.modem.sendCommand("*EOBEX", "CONNECT", timeout);
            ModemCommTransport.log.debug("Modem opened.");
        }
        catch (ObexException ex)
        {
            // Releases the port directly, since TransportBase has not marked the transport open
            // and its close would do nothing.
            super.closeInternal();
            throw ex;
        }
    }
}
