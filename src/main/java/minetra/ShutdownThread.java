/*
 * Thread whose run logs a start message and calls shutdownReplicators(null, false) on the store
 * passed to its constructor, catching any Throwable and logging it at FINE so run never throws.
 */
package minetra;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ShutdownThread extends Thread
{
    private static final Logger LOG = Logger.getLogger(ShutdownThread.class.getName());

    private final PageStore server;

    public ShutdownThread(PageStore srv)
    {
        super(srv, "Shutdown thread");
        this.server = srv;
    }

    public void run()
    {
        try
        {
            LOG.log(Level.FINE, "Running shutdown hook");
            server.shutdownReplicators(null, false);
        }
        catch (Throwable t)
        {
            LOG.log(Level.FINE, "Exception in shutdown hook", t);
        }
    }
}
