/*
 * Queues page ids for lazy cleanup and cleans them one at a time on a background CleanerThread,
 * each inside its own transaction on that thread's session. schedule adds a page to pending and
 * starts a thread if none is running. The thread loops on cleanPending until stopped, then clears
 * its slot and restarts if pages arrived meanwhile. pause and resume keep a counter that holds the
 * thread idle, and pause waits until the thread reports idle. The monitor on this object guards
 * thread, pauseCount and idle; the monitor on pending guards the queue and carries its wake-ups.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Supervises the lazy cleaning of pages in the page tree of an index.
 */
public final class IndexCleaner
{
    private final ServerCore server;

    /**
     * A LinkedHashSet keeps pages in scheduling order and drops duplicates, so a page scheduled
     * twice before it is taken is cleaned once.
     */
    private final LinkedHashSet<Long> pending = new LinkedHashSet<Long>();

    private CleanerThread thread;

    private boolean shutdown;

    private int pauseCount;

    private boolean idle;

    public IndexCleaner(ServerCore server)
    {
        this.server = server;
    }

    private void schedule(long pageid)
    {
        if (shutdown)
            return;
        synchronized(pending)
        {
            pending.add(pageid);
            pending.notify();
        }
        // Checking thread outside the lock is a fast path. The check is repeated under the lock,
        // so only one of two racing schedulers starts a thread.
        if (thread != null)
            return;
        synchronized(this)
        {
            if (thread != null || shutdown)
                return;
            thread = new CleanerThread();
            thread.start();
        }
    }

    private void unschedule(long pageid)
    {
        synchronized(pending)
        {
            pending.remove(pageid);
        }
    }

    /**
     * A page leaves pending when it is taken for cleaning. If cleanup throws, the page is put back
     * in pending and the exception ends the thread.
     */
    private void cleanPending(TransactionSession session)
    {
        // Blocks while any pause is active, before a page is taken from the queue.
        awaitNoPauses();
        long pageid;
        synchronized(pending)
        {
            Iterator i = pending.iterator();
            if (!i.hasNext())
            {
                // While pauses are active the wait is skipped, so the run loop comes straight back
                // to awaitNoPauses.
                if (pauseCount != 0)
                    return;
                try
                {
                    // Waits up to 60 seconds for a schedule or a notify. If the set is still empty
                    // afterwards, the thread asks itself to stop, which ends the loop in run.
                    pending.wait(60000);
                }
                catch(InterruptedException ie)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
                }
                i = pending.iterator();
                if (!i.hasNext())
                {
                    thread.requestStop();
                    return;
                }
            }
            pageid = (Long)i.next();
            // Once removed under the lock, the page is out of reach of unschedule. A new schedule
            // of the same id queues it for another pass.
            i.remove();
        }
        boolean done = false;
        try
        {
            session.begin();
            PageBTree.cleanupPage(session, pageid);
            session.commit();
            done = true;
        }
        finally
        {
            // Rolls back a transaction left open by a failure in begin, cleanupPage or commit.
            if (session.isOpen())
                session.rollback();
            if (!done)
                synchronized(pending) { pending.add(pageid); }
        }
    }

    private synchronized void awaitNoPauses()
    {
        while (pauseCount != 0)
        {
            try
            {
                // idle is set and notifyAll sent so that a pause call waiting in its loop can
                // return.
                idle = true;
                notifyAll();
                wait();
            }
            catch(InterruptedException ie)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
            }
            finally
            {
                idle = false;
            }
        }
    }

    public synchronized void pause()
    {
        ++pauseCount;
        { synchronized(pending) { pending.notify(); } }
        boolean b = false;
        // Waits until there is no thread or the thread reports idle. An interrupt does not end the
        // wait; it is remembered and the current thread's interrupt flag is set again afterwards.
        while (thread != null && !idle)
            try { wait(); } catch(InterruptedException ie) { b = true; }
        if (b)
            Thread.currentThread().interrupt();
    }

    public synchronized void resume()
    {
        --pauseCount;
        // Wakes the cleaner blocked in awaitNoPauses, which rechecks the counter. Each resume must
        // pair with an earlier pause, or the counter goes negative.
        notifyAll();
    }

    /**
     * Starts a new thread when pages were scheduled while the previous thread was stopping.
     */
    private synchronized void restartIfPending()
    {
        if (thread != null || shutdown)
            return;
        synchronized(pending)
        {
            if (pending.isEmpty())
                return;
        }
        thread = new CleanerThread();
        thread.start();
    }

    public synchronized void threadExited()
    {
        thread = null;
        // Wakes pause callers, which end their wait once thread is null.
        notifyAll();
    }

    public void shutdown()
    {
        shutdown = true;
        // The notify ends a wait on an empty set early. shutdown then waits for the thread to end,
        // retries join after each interrupt and restores the interrupt flag at the end.
        synchronized(pending) { pending.notify(); }
        CleanerThread t = thread;
        if (t == null)
            return;
        t.requestStop();
        boolean b = false;
        for(;;)
            try
            {
                t.join();
                break;
            }
            catch(InterruptedException ie)
            {
                b = true;
            }
        if (b)
            Thread.currentThread().interrupt();
    }

    public void stopNow()
    {
        // Unlike shutdown, this neither wakes the thread nor waits for it. The loop ends after the
        // cleanPending call in progress returns.
        shutdown = true;
        CleanerThread t = thread;
        if (t != null)
            t.requestStop();
    }

    public static void scheduleCleanup(TransactionSession session, long pageid)
    {
        IndexCleaner cleaner = session.getEngine().getIndexCleaner();
        // Without a cleaner on the engine the request is ignored.
        if (cleaner != null)
            cleaner.schedule(pageid);
    }

    public static void unscheduleCleanup(TransactionSession session, long pageid)
    {
        IndexCleaner cleaner = session.getEngine().getIndexCleaner();
        if (cleaner != null)
            cleaner.unschedule(pageid);
    }

    private final class CleanerThread extends Thread
    {
        private final TransactionSession session;

        private boolean stopped;

        public CleanerThread()
        {
            super(server, "index cleaner");
            final TransactionSession s = server.createSession("index cleaner");
            session = s;
            s.setUserContext(0, 0, null);
            s.leave(); // joined again in run()
        }

        public void run()
        {
            try
            {
                session.join();
                while(!stopped)
                    cleanPending(session);
            }
            finally
            {
                // threadExited runs even if cleanup threw, so thread is cleared and pause callers
                // are woken. An exception skips restartIfPending, so a new thread starts only
                // after a normal exit.
                threadExited();
            }
            restartIfPending();
        }

        public void requestStop()
        {
            // run's loop reads this flag only between cleanPending calls.
            stopped = true;
        }
    }
}

// end of file
