/*
 * Transport over a serial or parallel port. openInternal looks up the port of the given type by
 * name, opens it with the appName and timeout parameters and keeps its streams; closeInternal
 * releases them. send, receive and available each call open first, so the first I/O call opens the
 * port lazily, and they wrap IOException in ObexException. Subclasses pick the port type through
 * the constructor and may add settings after calling openInternal. logBytes writes escaped traffic
 * at trace level.
 */
package local.tomas.obex.transport.comm;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Properties;

import local.tomas.obex.api.ObexException;
import local.tomas.obex.transport.TransportBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommTransport extends TransportBase
{
    private static final Log    log                = LogFactory.getLog(CommTransport.class);
    protected static final int  PORT_SERIAL        = CommPortIdentifier.PORT_SERIAL;
    protected static final int  PORT_PARALLEL      = CommPortIdentifier.PORT_PARALLEL;

    /**
     * Port type given by the subclass, compared with each identifier's type in findPort.
     */
    private final int           type;
    protected String            name;
    /**
     * Open parameters read here and by subclasses; this class uses appName (default OBEX) and
     * timeout in milliseconds (default 2000).
     */
    protected Properties        param              = new Properties();
    protected CommPortIdentifier portId;
    protected CommPort          port               = null;
    protected InputStream       inputStream        = null;
    protected OutputStream      outputStream       = null;

    protected CommTransport(int type)
    {
        this.type = type;
    }

    /**
     * Builds one trace line of head followed by the bytes from offset. Newline, CR, tab, NUL and
     * backspace are escaped, backslashes are doubled, and other bytes from 0x20 to 0x7F are kept
     * as characters. The rest are written as backslash plus two hex digits; the Formatter appends
     * into the same buffer, so escapes stay in order. For example 0x1B becomes \1B, and 0xC3,
     * negative as a Java byte, becomes \C3.
     */
    protected void logBytes(String head, byte[] bytes, int offset, int length)
    {
        if (CommTransport.log.isTraceEnabled())
        {
            StringBuffer lb = new StringBuffer(head);
            Formatter f = new Formatter(lb);

            for (int i = offset; i < offset + length; i++)
            {
                switch (bytes[i])
                {
                case '\n':  lb.append("\\n");   break;
                case '\r':  lb.append("\\r");   break;
                case '\t':  lb.append("\\t");   break;
                case 0:     lb.append("\\0");   break;
                case '\b':  lb.append("\\b");   break;
                default:
                    if ((bytes[i] >= 0x20) && (bytes[i] < 0x100))
                    {
                        if (bytes[i] == '\\')
                        {
                            lb.append((char)bytes[i]);
                        }
                        lb.append((char)bytes[i]);
                    }
                    else
                    {
                        f.format("\\%02X", bytes[i]);
                    }
                }
            }
            CommTransport.log.trace(lb);
        }
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Properties getParam()
    {
        return this.param;
    }

    public void setParam(Properties param)
    {
        this.param = param;
    }

    public String getParam(String name)
    {
        return this.param.getProperty(name);
    }

    public void setParam(String name, String value)
    {
        this.param.setProperty(name, value);
    }

    @Override
    protected void openInternal() throws ObexException
    {
        // Throws ObexException if no port of this type has exactly this name; a null name matches
        // nothing.
        this.portId = findPort(this.type, this.name);

        try
        {
            // A non-numeric timeout parameter makes parseInt throw NumberFormatException, which is
            // not wrapped.
            this.port = this.portId.open(this.param.getProperty("appName", "OBEX"),
                    Integer.parseInt(this.param.getProperty("timeout", "2000")));
        }
        catch (PortInUseException e)
        {
            throw new ObexException(e);
        }
        try
        {
            this.inputStream = this.port.getInputStream();
            this.outputStream = this.port.getOutputStream();

            if (CommTransport.log.isDebugEnabled())
            {
                CommTransport.log.debug("opened " + this.name);
            }
        }
        catch (IOException e)
        {
            // The port is already open at this point, so it is closed before the failure is
            // reported, leaving port null again.
            this.port.close();
            this.port = null;
            throw new ObexException(e);
        }
    }

    /**
     * Lists the names of all ports of the given type in the library's enumeration order; the array
     * is empty when none match.
     */
    public static String[] enumPorts(int type)
    {
        List<String> ports = new ArrayList<String>();

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements())
        {
            CommPortIdentifier portId = (CommPortIdentifier)portList.nextElement();

            if (portId.getPortType() == type)
            {
                ports.add(portId.getName());
            }
        }

        return ports.toArray(new String[0]);
    }

    /**
     * Returns the first identifier whose type and name both match.
     */
    private CommPortIdentifier findPort(int type, String name) throws ObexException
    {
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements())
        {

            CommPortIdentifier portId = (CommPortIdentifier)portList.nextElement();
            if (portId.getPortType() == type)
            {
                if (portId.getName().equals(name))
                {
                    return portId;
                }
            }
        }

        throw new ObexException("Cannot find port " + name);
    }

    @Override
    protected void closeInternal()
    {
        // Streams are dropped with the port, so the next send or receive reopens rather than using
        // stale streams.
        this.port.close();
        this.port = null;
        this.inputStream = null;
        this.outputStream= null;

        if (CommTransport.log.isDebugEnabled())
        {
            CommTransport.log.debug("closed " + this.name);
        }
    }

    public void send(byte[] data, int start, int length) throws ObexException
    {
        // Opens on first use; a no-op when already open or while openInternal is running.
        this.open();

        try
        {
            this.outputStream.write(data, start, length);

            if (CommTransport.log.isTraceEnabled())
            {
                logBytes("sent: ", data, start, length);
            }
        }
        catch (IOException e)
        {
            throw new ObexException(e);
        }
    }

    public int receive(byte[] data, int start, int length) throws ObexException
    {
        this.open();

        try
        {
            // May return fewer than length bytes, or -1 at end of stream; with -1, logBytes writes
            // only the head, since its loop does not run.
            int result = this.inputStream.read(data, start, length);
            if (CommTransport.log.isTraceEnabled())
            {
                logBytes("received: ", data, start, result);
            }

            return result;
        }
        catch (IOException e)
        {
            throw new ObexException(e);
        }
    }

    public int available() throws ObexException
    {
        this.open();
        try
        {
            return this.inputStream.available();
        }
        catch (IOException e)
        {
            throw new ObexException(e);
        }
    }
}
