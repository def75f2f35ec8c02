/*
 * Serial-port transport that, after the base class opens the port, applies line settings from the
 * parameters and registers a port event listener. The static maps turn parameter strings into the
 * port library's constants: databits 5 to 8, stopbits 1, 1.5 or 2, and parity none, even, odd,
 * mark or space. Data-available events are forwarded to handleDataAvailable, which notifies
 * transport listeners once opening has finished.
 */
package local.tomas.obex.transport.comm;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;

import local.tomas.obex.api.ObexException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerialCommTransport extends CommTransport
{
    private static final Log    log                 = LogFactory.getLog(SerialCommTransport.class);
    private static final Map<String, Integer> mapDataBits = new HashMap<String, Integer>();
    private static final Map<String, Integer> mapStopBits;
    private static final Map<String, Integer> mapParity;

    static {
        mapDataBits.put("5", SerialPort.DATABITS_5);
        mapDataBits.put("6", SerialPort.DATABITS_6);
        mapDataBits.put("7", SerialPort.DATABITS_7);
        mapDataBits.put("8", SerialPort.DATABITS_8);

        mapStopBits = new HashMap<String, Integer>();
        mapStopBits.put("1", SerialPort.STOPBITS_1);
        mapStopBits.put("1.5", SerialPort.STOPBITS_1_5);
        mapStopBits.put("2", SerialPort.STOPBITS_2);

        mapParity = new HashMap<String, Integer>();
        mapParity.put("none", SerialPort.PARITY_NONE);
        mapParity.put("even", SerialPort.PARITY_EVEN);
        mapParity.put("odd", SerialPort.PARITY_ODD);
        mapParity.put("mark", SerialPort.PARITY_MARK);
        mapParity.put("space", SerialPort.PARITY_SPACE);
    }

    public SerialCommTransport()
    {
        super(PORT_SERIAL);
    }

    @Override
    protected void openInternal() throws ObexException
    {
        super.openInternal();

        // Defaults give 9600 baud, 8 data bits, 1 stop bit and no parity; parity is matched
        // case-insensitively, the other keys exactly.
        int baudrate = Integer.parseInt(this.param.getProperty("baudrate", "9600"));
        int databits = SerialCommTransport.mapDataBits.get(this.param.getProperty("databits", "8"));
        int stopbits = SerialCommTransport.mapStopBits.get(this.param.getProperty("stopbits", "1"));
        int parity = SerialCommTransport.mapParity.get(this.param.getProperty("parity", "none").toLowerCase());

        try
        {
            ((SerialPort)this.port).setSerialPortParams(baudrate, databits, stopbits, parity);
        }
        catch (UnsupportedCommOperationException e)
        {
            // The port was opened by super.openInternal, so it is closed here before the error is
            // raised.
            super.closeInternal();
            throw new ObexException(e);
        }

        // Registers the listener before enabling data-available notification. The port library
        // allows one listener per port, and a second raises TooManyListenersException, handled by
        // closing the port.
        try
        {
            ((SerialPort)this.port).addEventListener(new SerialPortEventListener() {
                public void serialEvent(SerialPortEvent event)
                    {
                    try
                    {
                    switch (event.getEventType())
                    {
                    // Only DATA_AVAILABLE is acted on; other event types are ignored.
                    case SerialPortEvent.DATA_AVAILABLE:
                            SerialCommTransport.this.handleDataAvailable();
                            break;

                    default:
                            break;
                    }
                    }
                    catch (ObexException e)
                    {
                        // serialEvent cannot throw checked exceptions, so a listener's
                        // ObexException is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }});

            ((SerialPort)this.port).notifyOnDataAvailable(true);

            SerialCommTransport.log.debug("serial port opened");
        }
        catch (TooManyListenersException e)
        {
            super.closeInternal();
            throw new ObexException(e);
        }
    }
}
