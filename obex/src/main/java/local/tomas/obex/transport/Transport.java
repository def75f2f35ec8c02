/*
 * Byte-stream channel contract: callers open it, write byte ranges with send, read up to maxLength
 * bytes with receive, which returns the count read, poll available, and register listeners for
 * incoming data.
 */
package local.tomas.obex.transport;

import local.tomas.obex.api.ObexException;

public interface Transport
{
    public void                 open() throws ObexException;

    public void                 close();

    public void                 send(byte[] buffer, int offset, int length) throws ObexException;

    public int                  receive(byte[] buffer, int offset, int maxLength) throws ObexException;

    public int                  available() throws ObexException;

    public void                 addListener(TransportListener listener);

    public void                 removeListener(TransportListener listener);
}
