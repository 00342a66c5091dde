package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import javax.security.auth.callback.CallbackHandler;
import javax.transaction.xa.Xid;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMImplementation;

/**
 * Base of the engine's sessions: the local TransactionSession, which reads pages through the
 * engine's page cache and logs its changes, and the RemoteSession, which asks a server for them.
 * It keeps the session's state (open transaction, connection, joined thread, read-only and
 * rollback-only modes), the handles of the pages the transaction has used, and the user context
 * that the access checks of the nodes read. The subclasses supply the page, lock and transaction
 * operations.
 */
public abstract class AbstractSession implements MinetraSessionIf {

    /**
     * Page ids with this bit set are temporary pages: they live in RAM segments of the session
     * and never reach a data file. Object ids are the page id shifted left by 10 bits (PageNode
     * makeId), so the bit must stay below 54; and a big string's page id is stored in 7 bytes
     * whose first byte 0 marks it (writeLong56), so it stays below bit 48.
     */
    private static final long TEMPORARY_PAGE_BIT = 1L << 47;

    /** Values of the per-session slots (see SessionLocal), indexed by slot. */
    Object[] slots;

    private final String sessionName;

    private boolean terminated;

    private boolean transactionOpen;

    private long transactionId;

    private boolean readOnly;

    private boolean rollbackOnly;

    private Thread joinedThread;

    private int joinCount;

    /** Database page of the connected database, 0 when not connected. */
    private long databasePage;

    private boolean connected;

    private int userId;

    private int[] groupIds;

    /** Nesting depth of enterPermissions/leavePermissions: the access checks are off inside. */
    private int permissionsLevel;

    private ClassLoader userClassLoader;

    /** The handles of the pages used by the current transaction, by page id. */
    private final Map<Long, PageHandle> pages = new HashMap<Long, PageHandle>();

    private long nextTemporaryPage = TEMPORARY_PAGE_BIT;

    /**
     * A new session starts joined to the thread that creates it.
     */
    protected AbstractSession(String sessionName) {
        this.sessionName = sessionName;
        this.joinedThread = Thread.currentThread();
        this.joinCount = 1;
    }

// operations of the subclasses

    /**
     * The page store (local engine or remote server) that this session works on.
     */
    public abstract PageStore getServer();

    /**
     * Look up a page for this session's transaction and take the lock of its owner.
     *
     * @param lockMode 0 to read, 1 to update, 2 to write
     */
    public abstract Page lockPage(long pageId, int lockMode);

    /**
     * Release a page that this session wrote, logging it as updated or as a new page.
     */
    public abstract void updatePage(Page page, boolean updated);

    /**
     * Start a transaction: take a transaction id.
     */
    public abstract void startTransaction();

    /**
     * End the transaction and release its locks.
     *
     * @param commitMode 2 flushes the log, 1 ensures it is written
     */
    public abstract void finishTransaction(boolean commit, int commitMode);

    /**
     * End the transaction and start the next one at once, keeping the locks unless releaseLocks
     * is set. This base version ends the transaction with its locks; TransactionSession keeps them.
     */
    public void commitAndRestart(boolean releaseLocks, int commitMode) {
        finishTransaction(true, commitMode);
        startTransaction();
    }

    /**
     * Allocate a page id on the given segment.
     */
    public abstract long allocateSegmentPage(AbstractSegment segment, boolean temporary);

    /**
     * Give a page back to its segment.
     */
    public abstract void freePage(long pageId);

    /**
     * Get the segment where the page is stored.
     */
    public abstract AbstractSegment getSegment(long pageId);

    /**
     * Check the user's name and password for the database and set the user context.
     */
    public abstract void login(String user, String password, String databaseName, boolean trusted);

    /**
     * Log in as the given user, with the password already checked by the client when prechecked
     * (the remote protocol's request 6); logs in and marks the session connected, as connect does.
     */
    public void authenticate(String user, String password, String databaseName, boolean prechecked) {
        login(user, password, databaseName, prechecked);
        connected = true;
    }

    /**
     * Open the B-tree whose root is the given page.
     */
    public abstract AbstractRecordStore getTree(long rootPage);

    /**
     * Create a B-tree on the segment and return its root page.
     */
    public abstract long createIndex(AbstractSegment segment, int valueSize, int options);

    /**
     * The administration view of the federation that this session works on.
     */
    public abstract AbstractFederation getDatabaseManager();

    /**
     * The data file that holds the page.
     */
    public abstract FileLengthSource getFile(long pageId);

    /**
     * Find a segment of the database by name, loading it when autoload is set.
     */
    public abstract AbstractSegment getSegment(DatabaseNode database, String name, boolean autoload);

    public abstract AbstractSegment createSegment(DatabaseNode database, String name, String fileName, long pages);

    public abstract AbstractSegment createTemporarySegment(DatabaseNode database, String name, String fileName,
            long pages);

    public abstract Iterator<? extends AbstractSegment> getSegments(DatabaseNode database);

    /**
     * Allocate a page on the segment of the owner page.
     */
    public abstract long allocatePage(long ownerId);

    /**
     * Take the lock of the owner page in the given mode for this transaction.
     *
     * @return true when the session had to wait for the lock
     */
    public abstract boolean addLock(long ownerId, int lockMode);

    /**
     * Check the consistency of the database's pages.
     */
    public abstract void checkDatabase(MinetraDatabaseIf database);

    /**
     * Prepare the transaction for a two-phase commit.
     */
    public abstract int prepare(Xid xid);

    /**
     * Log in through the JAAS configuration of the server.
     *
     * @return the user name that JAAS gave
     */
    public abstract String authenticateWithCallbacks(String databaseName, CallbackHandler callbackHandler);

    /**
     * Roll back what the transaction wrote to the shared pages. A session that keeps no log
     * leaves it to finishTransaction.
     */
    public void undoTransaction() {
    }

    /**
     * End the open transaction, if any, by rolling it back; used before a session is closed.
     */
    public void finishTransaction() {
        if (transactionOpen) {
            rollback();
        }
    }

    /**
     * The server interrupted the transaction: it is rolled back there, so it ends here too.
     */
    public void abortInterrupted(boolean interrupted) {
        if (transactionOpen) {
            dropHandles();
            transactionOpen = false;
            rollbackOnly = false;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 0 when this session sees every node without access checks (the superuser, or inside
     * enterPermissions), else 1.
     */
    public int getAccessLevel() {
        return (userId == 0 || permissionsLevel > 0) ? 0 : 1;
    }

    /**
     * Check that the session has an open transaction that may write.
     */
    public void checkWritable() {
        checkOpen();
        if (readOnly) {
            throw new MinetraException(MinetraException.INVALID_USE, "read-only session");
        }
    }

    /**
     * Check that the session has an open transaction and is connected to a database.
     */
    public void checkAccess() {
        checkOpen();
        if (!connected) {
            throw new MinetraException(MinetraException.NOT_CONNECTED);
        }
    }

    /**
     * Only the database's administrator (user id 0), the superuser, or code inside
     * enterPermissions may go on.
     */
    public void checkAdminAccess() {
        checkAccess();
        if (getAccessLevel() != 0) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    /**
     * Segments are created by the administrator alone.
     */
    public void checkCanCreateSegment() {
        checkAdminAccess();
    }

    /**
     * Join the transaction of a transaction manager (see leave).
     */
    public void incrementJoin() {
        join();
    }

    public void decrementJoin() {
        leave();
    }

// names and slots

    public String getSessionName() {
        return sessionName;
    }

    public static boolean isTemporaryPage(long pageId) {
        return (pageId & TEMPORARY_PAGE_BIT) != 0;
    }

// state

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Mark the session terminated; its transaction, if any, is rolled back first.
     */
    protected void closeSession() {
        if (terminated) {
            return;
        }
        if (transactionOpen) {
            rollback();
        }
        SessionLocal.releaseAll(this);
        connected = false;
        terminated = true;
    }

    public boolean isOpen() {
        return transactionOpen;
    }

    public boolean isConnected() {
        return connected;
    }

    public void checkNotTerminated() {
        if (terminated) {
            throw new MinetraException(MinetraException.OBJECT_CLOSED, "session " + sessionName);
        }
    }

    public void checkConnected() {
        checkNotTerminated();
        if (!connected) {
            throw new MinetraException(MinetraException.NOT_CONNECTED);
        }
    }

    /**
     * Check that the session has an open transaction.
     */
    public void checkOpen() {
        checkNotTerminated();
        if (!transactionOpen) {
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
    }

    /**
     * Check that the transaction may go on: an open transaction whose id was already cleared
     * (its end was begun, here or on the server) may not.
     */
    public void checkTransaction() {
        if (transactionOpen && transactionId == 0L) {
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
    }

    /**
     * Start a transaction if none is open.
     */
    public void ensureTransaction() {
        if (!transactionOpen) {
            begin();
        }
    }

    /**
     * Check that the session may update index pages; the undo of a rollback does so after the
     * transaction was closed, so only the read-only mode is refused.
     */
    public void checkUpdatable() {
        if (readOnly) {
            throw new MinetraException(MinetraException.INVALID_USE, "read-only session");
        }
    }

    public void ensureActive() {
        checkOpen();
    }

    public void ensureWritable() {
        checkWritable();
    }

    /**
     * Check that the session itself is usable (not terminated); a transaction need not be open.
     */
    public void ensureOpen() {
        checkNotTerminated();
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public boolean getReadOnlyMode() {
        return readOnly;
    }

    protected void setReadOnlyFlag(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReadOnlyMode(boolean readOnly) {
        checkNotTerminated();
        if (transactionOpen) {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
        }
        this.readOnly = readOnly;
    }

    public boolean isRollbackOnly() {
        return rollbackOnly;
    }

    public void setRollbackOnly() {
        checkOpen();
        rollbackOnly = true;
    }

// transactions

    public void begin() {
        checkNotTerminated();
        if (transactionOpen) {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
        }
        rollbackOnly = false;
        startTransaction();
        transactionOpen = true;
    }

    public void commit() {
        commit(2);
    }

    /** A rollback-only transaction is rolled back, and the commit or checkpoint is refused. */
    private void refuseRollbackOnly() {
        if (rollbackOnly) {
            rollback();
            throw new MinetraException(MinetraException.INVALID_USE, "transaction is rollback-only");
        }
    }

    public void commit(int commitMode) {
        checkOpen();
        refuseRollbackOnly();
        try {
            // Downgrading the locks releases the external nodes, which reads their pages: it must
            // happen while the transaction is still open, and what it writes is flushed with the rest.
            SessionLocal.downgradeAllLocks(this, true);
            flush();
            dropHandles();
        } catch (RuntimeException e) {
            // A broken remote session has rolled back already (RemoteSession.markBroken).
            if (isOpen()) rollback();
            throw e;
        }
        transactionOpen = false;
        finishTransaction(true, commitMode);
    }

    /**
     * Roll back the open transaction, or the transaction that recovery gave this session (it has
     * a transaction id without having begun here).
     */
    public void rollback() {
        if (transactionId == 0L || !transactionOpen && terminated) {
            checkOpen();
        }
        boolean downgraded = false;
        try {
            // As in commit, downgrading the locks releases the external nodes, which reads their
            // pages: it happens while the transaction is still open, and once only: a downgrade
            // that fails is not tried again after the transaction has ended.
            if (transactionOpen) {
                downgraded = true;
                SessionLocal.downgradeAllLocks(this, true);
            }
        } finally {
            dropHandles();
            transactionOpen = false;
            rollbackOnly = false;
            try {
                undoTransaction();
            } finally {
                finishTransaction(false, 0);
                if (!downgraded) {
                    SessionLocal.downgradeAllLocks(this, true);
                }
            }
        }
    }

    public void checkpoint() {
        checkpoint(true);
    }

    public void checkpoint(boolean waitOrNot) {
        checkpoint(waitOrNot, 2);
    }

    /**
     * Commit the changes so far and go on in a new transaction that keeps the locks.
     */
    public void checkpoint(boolean waitOrNot, int commitMode) {
        checkOpen();
        refuseRollbackOnly();
        // As in commit: the per-session values that hold nodes of the transaction go with its handles.
        SessionLocal.downgradeAllLocks(this, false);
        flush();
        dropHandles();
        commitAndRestart(false, commitMode);
    }

// connection and user context

    public void connect(String username, String password, String databaseName) {
        checkMayConnect();
        login(username, password, databaseName, false);
        connected = true;
    }

    /**
     * Connect through the JAAS login configuration of the server.
     */
    public void connect(String databaseName, CallbackHandler handler) {
        checkMayConnect();
        authenticateWithCallbacks(databaseName, handler);
        connected = true;
    }

    private void checkMayConnect() {
        checkNotTerminated();
        if (connected) {
            throw new MinetraException(MinetraException.ALREADY_CONNECTED);
        }
        if (transactionOpen) {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
        }
    }

    public void disconnect() {
        checkConnected();
        if (transactionOpen) {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
        }
        connected = false;
        setUserContext(0L, 0, null);
    }

    /**
     * Set the database, user and groups that the access checks of this session use.
     */
    public void setUserContext(long databasePage, int userId, int[] groupIds) {
        this.databasePage = databasePage;
        this.userId = userId;
        this.groupIds = groupIds;
    }

    public long getDatabasePage() {
        return databasePage;
    }

    /**
     * Get the connected database, or null when not connected to one.
     */
    public DatabaseNode getDatabaseRef() {
        if (databasePage == 0L) {
            return null;
        }
        return getDatabase(databasePage);
    }

    /**
     * Get the database node stored in slot 0 of the given page.
     */
    public DatabaseNode getDatabase(long databasePage) {
        return new DatabaseNode(getPage(databasePage), 0);
    }

    public MinetraDatabaseIf getDatabase() {
        return getDatabaseRef();
    }

    /**
     * Get the database that stores the given page: its node is on the page after the header of
     * the database's first data file (see Database.nextPageId). The superuser, connected to no
     * database, reaches the users and groups of a node's own database this way.
     */
    public DatabaseNode getDatabaseOfPage(long pageId) {
        PageStore server = getServer();
        if (server instanceof ServerCore) {
            SegmentFile file = ((ServerCore) server).getFileForPage(pageId);
            if (file != null) {
                return getDatabase(file.getSegment().getDatabase().nextPageId());
            }
        }
        return getDatabaseRef();
    }

    /**
     * Id of the connected user: 0 for the superuser.
     */
    public int getUserId() {
        return userId;
    }

    public int[] getGroupIds() {
        return groupIds;
    }

    public boolean isInGroup(int groupId) {
        if (groupIds != null) {
            for (int i = 0; i < groupIds.length; i++) {
                if (groupIds[i] == groupId) {
                    return true;
                }
            }
        }
        return false;
    }

    public MinetraUserIf getUser() {
        checkConnected();
        DatabaseNode db = getDatabaseRef();
        if (db == null) {
            return null;
        }
        return db.createUserList().getUserById(userId);
    }

    /**
     * Turn the access checks of the nodes off until the matching leavePermissions.
     */
    public void enterPermissions() {
        permissionsLevel++;
    }

    public void leavePermissions() {
        permissionsLevel--;
    }

    /**
     * The page size, against which the records measure a string before storing it apart
     * (PageNode.getSessionLevel).
     */
    public int getLevel() {
        return getPageSize();
    }

// threads

    public synchronized boolean isJoined() {
        return joinedThread != null;
    }

    public synchronized Thread getJoinedThread() {
        return joinedThread;
    }

    public synchronized void join() {
        checkNotTerminated();
        Thread current = Thread.currentThread();
        if (joinedThread != null && joinedThread != current) {
            throw new MinetraException(MinetraException.SESSION_ALREADY_JOINED);
        }
        joinedThread = current;
        joinCount++;
    }

    /**
     * Join the session, waiting until another thread has left it.
     */
    public synchronized void waitedJoin() {
        checkNotTerminated();
        Thread current = Thread.currentThread();
        boolean interrupted = false;
        while (joinedThread != null && joinedThread != current) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            current.interrupt();
        }
        joinedThread = current;
        joinCount++;
    }

    public synchronized void leave() {
        if (joinedThread != Thread.currentThread()) {
            throw new MinetraException(MinetraException.CURRENT_THREAD_NOT_JOINED);
        }
        if (--joinCount == 0) {
            joinedThread = null;
            notifyAll();
        }
    }

    public synchronized void interrupt() {
        if (joinedThread != null) {
            joinedThread.interrupt();
        }
    }

// pages

    /**
     * The engine's page cache.
     */
    public BufferManager getPageCache() {
        return getServer().getPageCache();
    }

    public BufferManager getBufferManager() {
        return getPageCache();
    }

    public int getPageSize() {
        return getServer().getPageSize();
    }

    public int getCacheMaximumPages() {
        return getPageCache().getCachePages();
    }

    /**
     * Get the handle of a page for the current transaction; a transaction uses one handle a page.
     */
    public PageHandle getPage(long pageId) {
        Long key = Long.valueOf(pageId);
        PageHandle handle = pages.get(key);
        if (handle == null) {
            handle = new PageHandle(this, pageId);
            pages.put(key, handle);
        }
        return handle;
    }

    /**
     * Look up a page for reading (lockMode 0) or writing.
     */
    public Page findPage(long pageId, int lockMode) {
        return lockPage(pageId, lockMode);
    }

    /**
     * Allocate a new page on the segment and return its handle, with the page type set and the
     * page owning itself.
     */
    public PageHandle newPage(AbstractSegment segment, int pageType) {
        long pageId = segment.isInMemory() ? nextTemporaryPage++
            : allocateSegmentPage(segment, pageType == 1);
        return initPage(pageId, pageId, pageType);
    }

    public PageHandle openPage(AbstractSegment segment, int pageType) {
        return newPage(segment, pageType);
    }

    public PageHandle createPage(AbstractSegment segment, int pageType) {
        return newPage(segment, pageType);
    }

    public PageHandle loadPage(long pageId) {
        return getPage(pageId);
    }

    public int pageSize() {
        return getPageSize();
    }

    public int getInlineLimit() {
        return getPageSize();
    }

    public int getPageCapacity() {
        return getPageSize();
    }

    public int getBlockSize() {
        return getPageSize();
    }

    public PageStore getThreadGroup() {
        return getServer();
    }

    public PageHandle newSegmentPage(AbstractSegment segment, int pageType) {
        return newPage(segment, pageType);
    }

    public PageHandle allocatePage(AbstractSegment segment, int pageType) {
        return newPage(segment, pageType);
    }

    /**
     * Allocate a new page on the segment of the owner page, owned by it.
     */
    public PageHandle createPage(long ownerId, int pageType) {
        long pageId = isTemporaryPage(ownerId) ? nextTemporaryPage++
            : allocateSegmentPage(getSegment(ownerId), pageType == 1);
        return initPage(pageId, ownerId, pageType);
    }

    private PageHandle initPage(long pageId, long ownerId, int pageType) {
        PageHandle handle = getPage(pageId);
        Page page = getBufferManager().newPage(pageId, handle);
        handle.attach(page);
        byte[] data = handle.getDataForUpdate();
        PageHandle.writeOwnerId(data, ownerId);
        PageHandle.writePageType(data, pageType);
        return handle;
    }

    /**
     * Give the page back to its segment and drop its handle.
     */
    public void releasePage(long pageId) {
        PageHandle handle = pages.remove(Long.valueOf(pageId));
        if (handle != null) {
            handle.invalidate();
        }
        if (!isTemporaryPage(pageId)) {
            freePage(pageId);
        }
    }

    public void releaseHandle(PageHandle handle) {
        releasePage(handle.getPageId());
    }

    public void deletePage(PageHandle handle) {
        releasePage(handle.getPageId());
    }

    /**
     * Called before lockOwnerPage; lockOwnerPage takes the owner's lock at once, so nothing is kept.
     */
    public void beginOwnerUpdate() {
    }

    /**
     * Take the lock of the owner page of a page being copied for update.
     */
    public void lockOwnerPage(long ownerId, int lockMode) {
        if (!isTemporaryPage(ownerId)) {
            lockPage(ownerId, lockMode);
        }
    }

    /**
     * Called before a page is looked up or copied; lockOwnerPage leaves nothing pending to write.
     */
    public void flushPending() {
    }

    /**
     * Write every page that this transaction changed.
     */
    public void flush() {
        List<PageHandle> handles = new ArrayList<PageHandle>(pages.values());
        for (int i = 0; i < handles.size(); i++) {
            handles.get(i).flushIfDirty();
        }
    }

    /**
     * Detach every handle of the transaction from its page and forget them.
     */
    private void dropHandles() {
        for (Iterator<PageHandle> it = pages.values().iterator(); it.hasNext(); ) {
            it.next().invalidate();
        }
        pages.clear();
    }

// other parts of MinetraSessionIf

    public void setUserClassLoader(ClassLoader classLoader) {
        this.userClassLoader = classLoader;
    }

    /**
     * Load a user class through the class loader that the user set, else through this one.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = userClassLoader;
        if (loader == null) {
            loader = AbstractSession.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    public MinetraDriverIf getDriver() {
        return getServer().getDriver();
    }

    public MinetraDocumentIf createTemporaryDocument() {
        checkOpen();
        return MinetraDocument.create(new RamSegment(getDatabaseRef(), this), null, 0L, 8);
    }

    public MinetraBlobNodeIf createTemporaryBlob() {
        checkOpen();
        return DomBlobNode.createBlob(new RamSegment(getDatabaseRef(), this), null, 0L, 8);
    }

    public DOMImplementation getTemporaryDOMImplementation() {
        return new DOMImplementationImpl(this);
    }

    /**
     * Time stamp of a session: the log sequence number of its last update.
     */
    public static final class TimeStampImpl implements MinetraSessionIf.TimeStamp {
        private final long lsn;

        public TimeStampImpl(long lsn) {
            this.lsn = lsn;
        }

        public long getLsn() {
            return lsn;
        }
    }
}
