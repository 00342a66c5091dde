package minetra;

import com.minetra.core.j2ee.TransactionalResourceIf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The sessions of the XA branches of one driver, by Xid. The resources made here share it, so
 * they count as one resource manager.
 */
public final class XaSessionRegistry
{
    private final FederationDriver driver;
    private final Map<String, AbstractSession> sessions = new HashMap<String, AbstractSession>();

    public XaSessionRegistry(FederationDriver driver)
    {
        this.driver = driver;
    }

    public TransactionalResourceIf createResource(String userName, String password, String databaseName)
    {
        return new MinetraTransactionalResource(this, userName, password, databaseName);
    }

    /**
     * A new session of the driver, joined to the calling thread.
     */
    public AbstractSession createSession()
    {
        return (AbstractSession) driver.createSession();
    }

    /**
     * Registers a new session for the branch; XAER_DUPID when the branch has one.
     */
    public synchronized AbstractSession begin(Xid xid) throws XAException
    {
        String key = keyOf(xid);
        if (sessions.containsKey(key)) {
            throw new XAException(XAException.XAER_DUPID);
        }
        AbstractSession session = createSession();
        sessions.put(key, session);
        return session;
    }

    /**
     * The session of the branch, removed from the registry when remove is set; XAER_NOTA when the
     * branch is unknown.
     */
    public synchronized AbstractSession lookup(Xid xid, boolean remove) throws XAException
    {
        String key = keyOf(xid);
        AbstractSession session = remove ? sessions.remove(key) : sessions.get(key);
        if (session == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return session;
    }

    /**
     * Xids from a transaction manager need not define equals, so branches are told apart by
     * their format id and ids.
     */
    private static String keyOf(Xid xid)
    {
        return xid.getFormatId() + ":" + Arrays.toString(xid.getGlobalTransactionId()) + ":" + Arrays.toString(xid.getBranchQualifier());
    }
}
