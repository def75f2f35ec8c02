/*
 * Callback a transport calls with itself each time it reports incoming data.
 */
package local.tomas.obex.transport;

import local.tomas.obex.api.ObexException;

public interface TransportListener
{
    public void                 dataAvailable(Transport transport) throws ObexException;
}
