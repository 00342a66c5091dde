/*
 * Lets Minetra sessions take part both in local transactions and in XA transactions. Local
 * transactions reuse one session that is connected on first use, while XA branches get their
 * sessions from the XaSessionRegistry, keyed by Xid. activeSession records which session the
 * caller is bound to: beginLocalTx and start set it, and the local commit, the local rollback and
 * end clear it. getSession fails while it is null. Most session work is wrapped in join() and
 * leave(), with leave() in a finally block.
 */
package minetra;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.error.MinetraException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Transactional resource supporting local transactions and global (XA)
 * transactions on Minetra sessions.
 */
public class MinetraTransactionalResource implements TransactionalResourceIf {
    /**
     * Also used by isSameRM, where two resources count as the same manager only if they share this
     * registry instance.
     */
    private final XaSessionRegistry factory;
    /**
     * Created and connected on the first openSession call, then reused by every later local
     * transaction until destroy terminates it.
     */
    private AbstractSession localSession;
    /**
     * Null when no local transaction or XA branch is associated, which start and end use to detect
     * mixed or nested use.
     */
    private AbstractSession activeSession;
    private final String user;
    private final String password;
    private final String database;
    /**
     * Wait and read-only settings are copied into a session only when a transaction begins, so
     * changing them affects only later transactions.
     */
    private int waitOption = -1;
    private boolean readOnly = false;

    public MinetraTransactionalResource(XaSessionRegistry factory, String user, String pw, String db) {
        this.factory = factory;
        this.user = user;
        this.password = pw;
        this.database = db;
    }

    // connect, if not already connected
    private AbstractSession openSession() {
        // After the first call the same connected session is returned, even after an earlier
        // commit or rollback.
        if (localSession == null) {
            localSession = factory.createSession();
            localSession.connect(user, password, database);
        }
        return localSession;
    }

    private AbstractSession getActiveSession() {
        if (activeSession == null) {
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
        return activeSession;
    }

    public void destroy() {
        if (localSession != null) {
            // An open session is joined and rolled back before termination, so uncommitted work is
            // discarded.
            if (localSession.isOpen()) {
                localSession.join();
                localSession.rollback();
            }
            localSession.terminate();
        }
    }

    public void setWaitOption(int waitOption) {
        this.waitOption = waitOption;
    }

    public void setReadOnlyMode(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    // Local transaction methods start here

    public MinetraSessionIf getSession() {
        return getActiveSession();
    }

    public void beginLocalTx() {
        AbstractSession session = openSession();
        session.join();
        try {
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnly);
            session.begin();
        } finally {
            session.leave();
        }
        // Set only after begin() succeeds; if begin throws, the association is left unchanged.
        activeSession = session;
    }

    public void commitLocalTx() {
        AbstractSession session = openSession();
        session.join();
        try {
            session.commit();
        } finally {
            session.leave();
        }
        activeSession = null;
    }

    public void rollbackLocalTx() {
        AbstractSession session = openSession();
        session.join();
        try {
            session.rollback();
        } finally {
            session.leave();
        }
        activeSession = null;
    }

    /* XAResource methods below this line. */

    public void start(Xid xid, int flags) throws XAException {
        // A local transaction in progress gives XAER_OUTSIDE, and an XA branch already started
        // gives XAER_PROTO.
        if (activeSession != null) {
            int code = (activeSession == localSession) ? XAException.XAER_OUTSIDE : XAException.XAER_PROTO;
            throw new XAException(code);
        }
        AbstractSession session;
        // Join and resume attach to the session already registered for this Xid; any other flag
        // registers, configures, connects and begins a new one.
        if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME) {
            session = factory.lookup(xid, false);
        } else {
            session = factory.begin(xid);
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnly);
            session.connect(user, password, database);
            session.begin();
            session.leave();
        }
        // The join count is raised here and lowered again in end, so the registry can see how many
        // associations the branch has.
        session.incrementJoin();
        activeSession = session;
    }

    public void end(Xid xid, int flags) throws XAException {
        if (activeSession == null) {
            // Ending with nothing associated is a no-op.
            return;
        }
        if (activeSession == localSession) {
            throw new XAException(XAException.XAER_OUTSIDE);
        }
        activeSession.decrementJoin();
        activeSession = null;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        // Lookups pass true only on paths that finish the branch (commit, rollback, forget, and a
        // failed prepare).
        AbstractSession session = factory.lookup(xid, true);
        session.join();
        try {
            session.commit();
        } catch (Exception e) {
            session.rollback();
            // A one-phase failure reports a plain rollback, and a failed second phase reports a
            // heuristic rollback; the session is terminated either way.
            int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
            XAException xa = new XAException(code);
            xa.initCause(e);
            throw xa;
        } finally {
            session.terminate();
        }
    }

    public void rollback(Xid xid) throws XAException {
        AbstractSession session = factory.lookup(xid, true);
        session.join();
        try {
            session.rollback();
        } finally {
            session.terminate();
        }
    }

    public void forget(Xid xid) throws XAException {
        factory.lookup(xid, true);
    }

    public int getTransactionTimeout() throws XAException {
        return 0;
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        if (xares instanceof MinetraTransactionalResource) {
            return ((MinetraTransactionalResource) xares).factory == factory;
        }
        return false;
    }

    public int prepare(Xid xid) throws XAException {
        AbstractSession session = factory.lookup(xid, false);
        session.join();
        try {
            // Starting at -1 means a thrown prepare counts as not XA_OK. Any non-OK status,
            // XA_RDONLY included, removes the branch from the registry, rolls it back and
            // terminates it. For example, XA_RDONLY is returned after that cleanup, while an
            // exception is rethrown as XA_RBROLLBACK.
            int status = -1;
            Exception exception = null;
            try {
                status = session.prepare(xid);
            } catch (Exception e) {
                exception = e;
            }
            if (status != XAResource.XA_OK) {
                factory.lookup(xid, true);
                session.rollback();
                session.terminate();
            }
            if (exception != null) {
                XAException xa = new XAException(XAException.XA_RBROLLBACK);
                xa.initCause(exception);
                throw xa;
            }
            return status;
        } finally {
            session.leave();
        }
    }

    public Xid[] recover(int n) throws XAException {
        // No in-doubt branches are ever reported for recovery.
        return new Xid[0];
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Returning false signals that the timeout was not set; getTransactionTimeout always
        // reports 0.
        return false;
    }



}
