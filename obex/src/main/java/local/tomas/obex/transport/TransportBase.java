/*
 * Shared open and close bookkeeping and listener dispatch for transports. Subclasses supply
 * openInternal and closeInternal, and call handleDataAvailable when bytes arrive. That call
 * reaches listeners only between a completed open and the next close.
 */
package local.tomas.obex.transport;

import java.util.HashSet;
import java.util.Set;

import local.tomas.obex.api.ObexException;

public abstract class TransportBase implements Transport
{
    private boolean             openFlag            = false;
    /**
     * Set while openInternal runs, so a nested open, such as a send during a modem handshake,
     * returns at once instead of recursing.
     */
    private boolean             opening             = false;
    private boolean             activateListeners   = false;
    private final Set<TransportListener> listeners  = new HashSet<TransportListener>();

    public void addListener(TransportListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeListener(TransportListener listener)
    {
        this.listeners.remove(listener);
    }

    public final  void open() throws ObexException
    {
        if (!this.openFlag && !this.opening)
        {
            this.opening = true;
            try
            {
                this.openInternal();
            }
            finally
            {
                // Cleared even on failure; openFlag then stays false, so a later open retries from
                // scratch.
                this.opening = false;
            }
            this.openFlag = true;
            // Enabled only after openInternal succeeds, so data arriving during opening is not
            // passed to listeners.
            this.activateListeners = true;
        }
    }

    public final void close()
    {
        if (this.openFlag)
        {
            this.activateListeners = false;
            this.closeInternal();
            this.openFlag = false;
        }
    }

    public boolean isOpen()
    {
        return this.openFlag;
    }

    protected abstract void openInternal() throws ObexException;

    protected abstract void closeInternal();

    protected void handleDataAvailable() throws ObexException
    {
        if (this.activateListeners)
        {
            for (TransportListener listener : this.listeners)
            {
                listener.dataAvailable(this);
            }
        }
    }
}
