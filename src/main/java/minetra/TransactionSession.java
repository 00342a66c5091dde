/*
 * Runs one session's transactions on the engine. Pages come from the page cache, and the pins
 * taken by the lookup methods are kept until the transaction ends. Locks go through the engine's
 * lock manager, and changes become records appended to the transaction log. A record holds its
 * type at byte 0, the transaction id at byte 1, the transaction's previous LSN at byte 9 and a
 * 56-bit page id at byte 17. undoTransaction walks the byte 9 chain backwards, lookupCached and
 * readPageAsOf follow a per-page chain at byte 24, and redoLogRecord replays single records.
 * startTransaction must precede any log method, since logRecord asserts a non-zero transaction id.
 */
package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Session that reads pages through the engine's page cache, locks them
 * and writes its changes to the transaction log.
 */
public final class TransactionSession extends AbstractSession
{
    /**
     * Set to null when the session is terminated or detached.
     */
    private ServerCore engine;

    /**
     * Visibility snapshot for read-only-mode sessions, created in startTransaction and cleared in
     * finishTransaction. A logged change counts as visible to it only when its LSN is below
     * getMaxLsn and its transaction id is not contained in it; applyUndoRecord and readPageAsOf
     * both apply that test.
     */
    private CheckpointInfo snapshot;

    /**
     * Handed unchanged to the lock manager on every addLock call; starts at -1 and changes only
     * through setWaitOption.
     */
    private int waitOption = -1;

    /**
     * Information about locks that are held by this session.
     */
    public final LockManager.SessionLockInfo lockInfo =
        new LockManager.SessionLockInfo();

    /**
     * Log records older than this are not needed to build page versions.
     */
    private long oldestUndoLSN;

    /**
     * Last log record written by this session
     */
    private long lastLSN;

    /**
     * Scratch buffer shared by most log methods: each fills it and passes it to logRecord before
     * returning, so two records can never be built in it at once. Its size is 32 header bytes plus
     * one and a half page sizes, the worst case of the zero-run encoding: alternating zero and
     * non-zero page bytes cost three record bytes (the byte, then 0 and a run length of 1) for
     * every two page bytes.
     */
    private final byte[] logBuffer;

    /**
     * Acquired at each startTransaction and released at the end of each endTransaction while set;
     * null means no such pairing takes place.
     */
    private Database database;

    /**
     * Recorded by a successful login or authenticateWithCallbacks; within this class they are only
     * printed by dump.
     */
    private String userName;
    private String databaseName;

    /**
     * Pinned pages that the buffer manager installed for this transaction.
     */
    private final java.util.List<Page> trackedPages = new java.util.ArrayList<Page>();

// initialization

    /**
     * Create a new session with the serverlog attached.
     */
    private TransactionSession(ServerCore serverlog, String sessionname, boolean readonly)
    {
        super(sessionname);
        engine = serverlog;

        logBuffer =
            new byte[Math.max(32, 32)
                     + serverlog.getPageSize() * 3 / 2];

        // The flag is fixed here: the public constructor takes it from engine.isReplicated(),
        // while the recovery constructor passes false.
        setReadOnlyFlag(readonly);
    }

    /**
     * Create a new session with the serverlog attached.
     */
    public TransactionSession(ServerCore serverlog, String sessionname)
    {
        // Sessions opened on a replicated engine start with the read-only flag set.
        this(serverlog, sessionname, serverlog.isReplicated());

    }

    /**
     * Creates a recovery session for the given transaction.
     */
    public TransactionSession(ServerCore serverlog, long transid, long oldestlsn,
                              long lastlsn)
    {
        // Takes a transaction's id, oldest undo LSN and last LSN from the caller, so
        // undoTransaction or further replay can continue that transaction's byte 9 chain from
        // lastLSN. attachSession runs only after these fields are set.
        this(serverlog, "recovery session", false);
        setTransactionId(transid);
        oldestUndoLSN = oldestlsn;
        lastLSN = lastlsn;
        serverlog.attachSession(this);
    }

// common methods

    /**
     * Release all the locks held by this session.
     */
    public void releaseLocks()
    {
        // Calls unpin on the lock manager for this session; unlockSession is the counterpart that
        // calls pin.
        getLockManager().unpin(this);
    }

    /**
     * Return the engine of this session.
     */
    public ServerCore getEngine()
    {
        return engine;
    }

    public PageStore getServer()
    {
        return engine;
    }

    public TransactionLog getTransactionLog()
    {
        return engine.getLogManager();
    }

    /**
     * Allocate a page id on the given segment
     */
    private long allocatePageInSegment(ServerSegment segment)
    {
        // If the engine's writable check throws, no page is taken from the segment.
        engine.checkWritable();

        long pageid = segment.allocatePage(this);

        // Temporary segments get logPageAlloc at once, with zero as the predecessor LSN;
        // undoTransaction makes the same call for logged allocations, passing the undone record's
        // predecessor instead.
        if (segment.isTemp())
        {
            segment.logPageAlloc(this, pageid, 0L);
        }

        return pageid;
    }

    /**
     * Allocate new page id
     */
    public long allocatePage(long owner)
    {
        // The new page is taken from the segment that holds the owner page, so owner and page
        // always share a segment.
        assert owner != 0L;

        ServerSegment segment = engine.getFileForPage(owner).getSegment();
        long pageid = allocatePageInSegment(segment);

        // Pages in temporary segments are not recorded in the page owner map.
        if (!segment.isTemp())
        {
            engine.getPageOwners().put(pageid, owner);
        }

        return pageid;
    }


    /**
     * Allocate new page for segment
     */
    public long allocateSegmentPage(AbstractSegment segmentref, boolean nolocking)
    {
        // A temporary segment is accepted only together with nolocking, and a non-temporary
        // segment is refused on a replicated engine; both checks run before any page is taken.
        ServerSegment segment = segmentref.getSegment();

        if (segment.isTemp())
        {
            if (!nolocking)
            {
                throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, segment.getSegmentId());
            }
        }
        else if (engine.isReplicated())
        {
            throw new MinetraException(MinetraException.TRANSACTION_READONLY);
        }

        long pageid = allocatePageInSegment(segment);
        // Pages created here enter the owner map as their own owner, unlike allocatePage, which
        // records the caller's owner.
        if (!segment.isTemp())
            engine.getPageOwners().put(pageid, pageid);

        // The lock is keyed on the absolute value of the page id, in mode 0, which addLock skips
        // entirely on a read-only engine.
        if (!nolocking)
        {
            // lock the new page
            this.addLock(Math.abs(pageid), 0);
        }

        return pageid;
    }

    public void freePage(long pageid)
    {
        // The page must belong to a known file: the result of getFileForPage is used without the
        // null check that undoTransaction and redoLogRecord make.
        ServerSegment segment = engine.getFileForPage(pageid).getSegment();
        // Only non-temporary segments record the free with lastLSN; the page owner map drops the page
        // in both cases.
        if(!segment.isTemp())
        {
            segment.logPageFree(this, pageid, lastLSN);
        }
        engine.getPageOwners().remove(pageid);
    }

// version administration

    /**
     * Apply key insert/delete/setflag to page data
     */
    private void applyUndoRecord(long lsn, byte[] rec, byte[] data, boolean curval)
    {
        // Key records hold the transaction id at byte 1, the key length as a short at byte 39 and
        // the key from byte 41. A change stays in place when its LSN is below the snapshot's
        // maximum and its transaction is not in the snapshot; otherwise the key's flag is set to
        // curval in the private copy. Example: with getMaxLsn 1000, a record at LSN 1200 is always
        // reverted, while one at 800 is reverted only if its transaction is in the snapshot.
        if (lsn < snapshot.getMaxLsn() && !snapshot.contains(PageHandle.readLong(rec, 1)))
        {
            // The transaction that caused this version has
            // certainly committed so there is no reason to undo the change
            return;
        }

        int keylen = PageHandle.readShort(rec, 39);
        byte[] key = new byte[keylen];
        System.arraycopy(rec, 41, key, 0, keylen);
        PageBTree.setKeyFlag(data, key, curval);
    }

    /**
     * Returns the page, or a private copy of it in which the key changes
     * logged at or after oldestUndoLSN are undone.
     * @param pageid   the page needed
     * @return the pageImpl for that page, a copy or the recent version
     */
    public Page lookupCached(long pageid)
    {
        // Each fetch pins the cached page; the pin is recorded so endTransaction releases it even
        // when a private copy is returned instead.
        Page pageImpl = getPageCache().fetchPage(engine, pageid);
        trackPage(pageImpl); // the pin is dropped when the transaction ends
        byte[] data = pageImpl.getData();
        PageBTree.scheduleCleanup(this, data, pageid);
        // Head of the page's log chain; when it is older than oldestUndoLSN there is nothing to
        // revert, and the shared cached page is returned without copying.
        long lsn = PageBTree.getPrevLsn(data);

        if (lsn < this.oldestUndoLSN)
        {
            // no versions for this page are needed
            return pageImpl;
        }

        // copy page to private buffer and apply undo logs to that copy
        Page copy = getPageCache().copyPage(pageid, pageImpl, null, true);
        copy.setPageLsn(0L);

        data = copy.getData();

        // Walks the page's chain from newest to oldest, reverting each key change in the copy:
        // types 20 and 23 revert with flag false, 21 and 22 with flag true. Any other type aborts
        // with an internal error, so the chain above oldestUndoLSN must hold only key records.
        // Example: with oldestUndoLSN 500 and a chain of 700, 600, 400, records 700 and 600 are
        // applied, and the walk stops once byte 24 of record 600 yields 400.
        for (;;)
        {
            byte[] rec = getTransactionLog().readRecord(lsn);
            int logtype = PageHandle.readUnsignedByte(rec, 0);
            switch (logtype)
            {
                case 20:
                    applyUndoRecord(lsn, rec, data, false);
                    break;

                case 21:
                    applyUndoRecord(lsn, rec, data, true);
                    break;

                case 22:
                    applyUndoRecord(lsn, rec, data, true);
                    break;

                case 23:
                    applyUndoRecord(lsn, rec, data, false);
                    break;

                default:
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                             "Unexpected log type " + logtype);
            }

            lsn = PageHandle.readLong(rec, 24);
            if (lsn < this.oldestUndoLSN)
            {
                break;
            }
        }

        return copy;
    }

    /**
     * Read a page for a read-only transaction. The returned page will have
     * the version that was current at the time the transaction started.
     * @param pageid   the page needed
     * @return the pageImpl for that page
     */
    private Page readPageAsOf(long pageid)
    {
        // Only sessions in read-only mode may call this; the assertion checks it when assertions
        // are enabled.
        assert getReadOnlyMode();
        Page pageImpl = getPageCache().fetchPage(engine, pageid);
        trackPage(pageImpl); // the pin is dropped when the transaction ends
        long lsn;
        byte[] rec;
        Page copy;

        try
        {
            // The page stays under its shared lock from reading its LSN until a copy is taken; the
            // finally block unlocks it on every exit, including the early returns inside the loop.
            pageImpl.lockShared();
            lsn = pageImpl.getLsn();

            for (;;)
            {
                // Reaching oldestUndoLSN without meeting a hidden delta means the live page
                // already is the version this snapshot sees.
                if (lsn < oldestUndoLSN)
                {
                    // no new versions to be applied
                    return pageImpl;
                }

                rec = getTransactionLog().readRecord(lsn);
                int logtype = PageHandle.readUnsignedByte(rec, 0);
                // A delta (type 2) is hidden when its LSN is at or above the snapshot's maximum or
                // its transaction is in the snapshot. The first hidden delta forces a private
                // copy, and the walk stops with rec still holding that record.
                if (logtype == 2)
                {
                    if (lsn >= snapshot.getMaxLsn())
                    {
                        copy = getPageCache().copyPage(pageid, pageImpl, null, false);
                        break;
                    }
                    long transid = PageHandle.readLong(rec, 1);
                    if(snapshot.contains(transid))
                    {
                        copy = getPageCache().copyPage(pageid, pageImpl, null, false);
                        break;
                    }
                }
                else if (logtype == 4)
                {
                    // A full page image (type 4) keeps the owner id rather than a previous LSN at
                    // byte 24, so the walk cannot go past it. The live page is returned, and the
                    // assertions expect the image to be visible except in a session named debug.
                    assert lsn < snapshot.getMaxLsn() ||
                        "debug".equals(getSessionName()):
                        "pageLSN = "+Long.toHexString(lsn)
                        + " snapshotLSN = "+Long.toHexString(snapshot.getMaxLsn())
                        + " oldestUndoLSN = "+Long.toHexString(oldestUndoLSN);
                    assert !snapshot.contains(PageHandle.readLong(rec, 1)) ||
                        "debug".equals(getSessionName());
                    return pageImpl;
                }
                else assert logtype == 3 : logtype;

                // Type 3 records are passed over; byte 24 of each record names the next older
                // record for this page.
                lsn = PageHandle.readLong(rec, 24);
            }
        }
        finally
        {
            pageImpl.unlock();
        }

        // From here the copy is private to this session. Each hidden delta is XORed into it, which
        // reverses the change because a delta stores old XOR new.
        getPageCache().attachPage(copy, null);
        do
        {
            int logtype = PageHandle.readUnsignedByte(rec, 0);
            if (logtype == 2)
            {
                applyLogToPage(copy.getData(), rec);
            }
            else if (logtype == 4)
            {
                assert "debug".equals(getSessionName());
                return copy;
            }
            else assert logtype == 3 : logtype;

            // The copy takes the predecessor LSN, which names the version it now matches.
            lsn = PageHandle.readLong(rec, 24);
            copy.setPageLsn(lsn);

            // no new log entries to be applied?
            if (lsn < this.oldestUndoLSN)
            {
                return copy;
            }

            rec = getTransactionLog().readRecord(lsn);
        }
        // The walk goes on while the next record is hidden and stops at the first visible one.
        // Example: with getMaxLsn 1000 and page LSN 1200, record 1200 is reverted and byte 24
        // gives 900; if record 900's transaction is not in the snapshot, the copy, now at LSN 900,
        // is returned.
        while (lsn >= this.snapshot.getMaxLsn()
               || this.snapshot.contains(PageHandle.readLong(rec, 1)));

        // version from before snapshot found
        return copy;
    }

    /**
     * Look up the given pageid. Acquire the suitable lock, and install a copy
     * of the current version for read-only transactions
     */
    public Page lockPage(long pageid, int lockMode)
    {
        // There are three cases. On a read-only engine the cached page is returned without a lock.
        // In read-only mode the snapshot version from readPageAsOf is returned, also without a
        // lock. Otherwise the lock is taken on the owner id stored in the page itself, which is
        // why the page is fetched before addLock.
        Page pageImpl;
        if (engine.isReadOnly())
        {
            pageImpl = getPageCache().fetchPage(engine, pageid);
            trackPage(pageImpl); // the pin is dropped when the transaction ends
        }
        else if (getReadOnlyMode())
        {
            pageImpl = readPageAsOf(pageid);
        }
        else
        {
            pageImpl = getPageCache().fetchPage(engine, pageid);
            trackPage(pageImpl); // the pin is dropped when the transaction ends
            long pageowner = PageHandle.readOwnerId(pageImpl.getData());

            boolean recurse = addLock(pageowner, lockMode);
            if (recurse)
            {
                // as a consequence of the locking, the page may have been
                // updated by a commit operation - get the current version
                pageImpl = getPageCache().fetchPage(engine, pageid);
                // The first pin stays in trackedPages too, so both pins are released when the
                // transaction ends.
                trackPage(pageImpl); // the pin is dropped when the transaction ends
            }
        }

        return pageImpl;
    }

// constructing logs

    /**
     * Log the changes of a written page and release it to the page cache.
     */
    public void updatePage(Page pageImpl, boolean updated)
    {
        // Type 1 pages bypass the log and are installed with commit false. For all other pages the
        // redo bookkeeping runs first. A changed page is then logged as an XOR delta and a new
        // page as a full image, and the record's LSN becomes the page LSN before installPage makes
        // the page visible.
        long pageid = pageImpl.getPageId();

        byte[] data = pageImpl.getData();
        final int t = PageHandle.readPageType(data);

        boolean commit;
        if (t == 1)
        {
            // pages of this type are not logged
            commit = false;
        }
        else
        {
            getPageCache().updatePageRedo(this, pageImpl, 0L);

            long lsn;
            if (updated)
            {
                // Fetched before installPage runs, as the base the delta is computed against.
                Page oldval = getPageCache().fetchPage(engine, pageid);
                trackPage(oldval); // the pin is dropped when the transaction ends
                lsn = logPageDelta(pageid, data, oldval.getData());
            }
            else // new page
            {
                lsn = logFullPageImage(pageid, data);
            }
            pageImpl.setPageLsn(lsn);
            commit = updated;
        }

        // Make the modification or new page available to others.
        getPageCache().installPage(this, pageid, pageImpl, commit);

        // Any call with updated false removes the page from the owner map, including unlogged type
        // 1 pages.
        if (!updated)
            engine.getPageOwners().remove(pageid);
    }

// multi-segment support - special purpose

    /**
     * Get the segment where the page is stored.
     */
    public AbstractSegment getSegment(long pageid)
    {
        // Each call builds a new LocalSegment wrapper bound to this session.
        ServerSegment segment = engine.getFileForPage(pageid).getSegment();
        return new LocalSegment(segment, this);
    }

// multi-segment support - fragment/cluster oriented

    private Database resolveDatabase(DatabaseNode database)
    {
        // Returns null for a null node; otherwise returns the database of the segment whose file
        // holds the node's page.
        if (database == null)
        {
            return null;
        }

        long p = database.getPageId();
        SegmentFile filedat = engine.getFileForPage(p);
        ServerSegment segment = filedat.getSegment();
        return segment.getDatabase();
    }

    public AbstractSegment getSegment(DatabaseNode database, String name, boolean autoload)
    {
        // The node must not be null, since the resolved database is dereferenced directly. An
        // unknown name throws SEGMENT_ID_UNKNOWN unless autoload is set, in which case the
        // database's first segment is used.
        Database db = resolveDatabase(database);

        ServerSegment segment = db.getSegment(name);
        if (segment == null)
        {
            if (!autoload)
            {
                throw new MinetraException(MinetraException.SEGMENT_ID_UNKNOWN, name);
            }

            segment = db.firstSegment();
        }
        return new LocalSegment(segment, this);
    }

    /**
     * Get the file containing the specified page.
     * @param pageid    id to search for
     * @return handle on the file where this page is stored
     */
    public FileLengthSource getFile(long pageid)
    {
        SegmentFile file = engine.getFileForPage(pageid);
        return new FileHandle(file, this);
    }

    /**
     * Get all the segments of the given database.
     * @return iterator over all the available segments
     */
    public Iterator<LocalSegment> getSegments(DatabaseNode database)
    {
        Database db = resolveDatabase(database);
        final Iterator<ServerSegment> segments = db.segmentIterator();
        // A raw Iterator whose next wraps each server segment in a new LocalSegment; remove is not
        // supported.
        return new Iterator()
        {
            public boolean hasNext()
            {
                return segments.hasNext();
            }

            public LocalSegment nextSegment()
            {
                return new LocalSegment(segments.next(),
                                          TransactionSession.this);
            }


            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            public Object next()
            {
                return nextSegment();
            }

        };
    }

// oldest undo lsn

    /**
     * Temporary pages are never logged; they carry the LSN of this session's last record.
     */
    public long getTempPageLsn()
    {
        return getLastLSN();
    }

    public long getBeginLsn()
    {
        return getUndoLsn();
    }

    public long getUndoLsn()
    {
        return this.oldestUndoLSN;
    }

    /**
     * Sets the lower bound of the version walks in lookupCached and readPageAsOf; endTransaction
     * resets it to zero.
     */
    public void setStartLsn(long lsn)
    {
        this.oldestUndoLSN = lsn;
    }

// handling the session

    public synchronized long getLastLSN()
    {
        // Synchronized so that a reader on another thread sees values written through setLastLSN,
        // which logRecord, redoLogRecord and endTransaction use.
        return this.lastLSN;
    }

    private synchronized void setLastLSN(long lastLSN)
    {
        this.lastLSN = lastLSN;
    }

    /**
     * Remember a pinned page that the buffer manager installed for this transaction, to release
     * it when the transaction ends.
     */
    public void trackPage(Page page)
    {
        // Duplicates are kept: a page fetched twice is pinned twice and listed twice, and
        // endTransaction releases each entry once.
        trackedPages.add(page);
    }

    /**
     * Set database to be released when the session ends
     */
    public void setDatabase(Database database)
    {
        this.database = database;
    }


    /**
     * Start one transaction
     */
    public void startTransaction()
    {
        // This acquire pairs with the release at the end of endTransaction.
        if (database != null)
        {
            database.acquire();
        }

        long transid = engine.nextTransactionId();

        assert transid != 0L;

        setTransactionId(transid);
        // Zero means nothing has been logged yet; endTransaction writes an end record, and prepare
        // writes a prepare record, only once this has moved.
        lastLSN = 0L;

        // A read-only engine does neither step. Read-only-mode sessions only take a snapshot and
        // are not registered through beginTransaction. The transaction id is set first because
        // both calls receive the session.
        if (!engine.isReadOnly())
        {
            if (this.getReadOnlyMode())
            {
                this.snapshot = engine.createCheckpointInfo(this);
            }
            else
            {
                engine.beginTransaction(this);
            }
        }
    }

    /**
     * Ending a transaction after commit or after rollback.
     *
     * @param commit   2 flushes the log, 1 ensures it is written
     */
    private void endTransaction(int commit)
    {
        // The end record is written only when this transaction logged something. It goes straight
        // to appendRecord, so it is not chained at offset 9 and lastLSN does not move.
        if (lastLSN != 0L)
        {
            // Write transaction end to the log
            byte[] buffer = new byte[9];
            PageHandle.writeByte(buffer, 0, 5);
            PageHandle.writeLong(buffer, 1, getTransactionId());
            long lsn = getTransactionLog().appendRecord(buffer, buffer.length);

            // Flush option 2 forces the log through the end record and stops there. Any other
            // value waits until the record is written when it is 1, then hands oldestUndoLSN to
            // the version tracker. Example: 2 only flushes, 1 ensures the write and tracks, 0 only
            // tracks.
            if (commit == 2)
            {
                // Ensure that the new version is safe on disk
                getTransactionLog().flushTo(lsn);
            }
            else
            {
                if (commit == 1)
                {
                    getTransactionLog().ensureWrittenTo(lsn);
                }
                engine.getVersionTracker().track(oldestUndoLSN);
            }
        }

        // Writable engines are told the session ended, whether or not anything was logged.
        if (!engine.isReadOnly())
        {
            engine.endSession(this);
        }

        // Pages installed while pinned are released with the transaction.
        for (int i = 0; i < trackedPages.size(); i++)
        {
            trackedPages.get(i).release();
        }
        // Clearing the list keeps pins from being released a second time after the session starts
        // another transaction.
        trackedPages.clear();

        // Now there is no active transaction
        setLastLSN(0L);
        // With the transaction id back at zero, any logRecord call before the next
        // startTransaction fails its assertion.
        this.oldestUndoLSN = 0L;
        setTransactionId(0L);
        if (this.database != null)
        {
            database.release();
        }
    }

    /**
     * End transaction and restart transaction in one. Locks are only
     * released when releaseLocks is true.
     */
    public void commitAndRestart(boolean releaseLocks, int commit)
    {
        // Locks survive unless releaseLocks is set and the engine is writable, so the next
        // transaction continues under them. The checkpoint counter is bumped before the new
        // transaction starts, and a read-only-mode session receives a fresh snapshot from
        // startTransaction.
        endTransaction(commit);

        if (releaseLocks && !engine.isReadOnly())
        {
            getLockManager().releaseAll(this);
        }

        engine.transactionCheckpoints++;

        startTransaction();
    }

    /**
     * End transaction and release locks
     */
    public void finishTransaction(boolean commit, int flushOption)
    {
        // Captured first because endTransaction resets the id to zero, and the lock manager needs
        // it to release this transaction's locks.
        long transactionId = getTransactionId();
        endTransaction(flushOption);

        snapshot = null; // void the snapshot (if any)

        if (!engine.isReadOnly())
        {
            getLockManager().releaseLocks(this, transactionId);
        }

        // commit only chooses which counter is bumped; durability comes from flushOption, and
        // nothing is undone here.
        if (commit)
        {
            engine.transactionCommits++;
        }
        else
        {
            engine.transactionRollbacks++;
        }
    }

    /**
     * Detach the session from the engine.
     */
    public void detachEngine()
    {
        // After this, any method that reaches the engine through this field has no engine to use;
        // terminate clears it as well.
        engine = null;
    }

    /**
     * Login to a database in native authentication mode.
     *
     * @param user          login username
     * @param password      login password
     * @param databaseName  the database to login to
     */
    public void login(String user, String password, String databaseName, boolean trusted)
    {
        // The names are stored only after authenticateSession returns, so a login that throws
        // leaves them unchanged.
        engine.authenticateSession(user, password, databaseName, this, trusted);
        userName = user;
        this.databaseName = databaseName;
    }

    /**
     * Login using the JAAS config entry of the engine.
     * @return username obtained from JAAS
     */
    public String authenticateWithCallbacks(String databaseName, CallbackHandler callbackHandler)
    {
        // The Subject carries the target database as a principal and this session as a public
        // credential for the login modules named by the engine's JAAS entry; any LoginException is
        // rethrown as AUTHENTICATION_ERROR.
        String config = engine.getAuthConfigEntry();

        Subject subject = new Subject();
        final MinetraDatabasePrincipal database =
            new MinetraDatabasePrincipal(databaseName);
        subject.getPrincipals().add(database);
        subject.getPublicCredentials().add(this);

        final LoginContext context;
        try
        {
            context =
                new LoginContext(config,
                subject,
                callbackHandler);
            context.login();
        }
        catch (LoginException exn)
        {
            throw new MinetraException(MinetraException.AUTHENTICATION_ERROR, exn);
        }

        // The name handler is checked only after a successful login; without one the call fails
        // even though JAAS accepted the user.
        MinetraNameHandlerIf nameHandler = engine.getNameHandler();
        if (nameHandler == null)
        {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "JAAS not enabled on this server");
        }

        String canonical = nameHandler.getUserName(subject);
        Set<String> groups = nameHandler.getGroupNames(subject);

        // The user and group administration is performed in a separate session.
        Database db = engine.getDatabase2(databaseName);
        long dbpageid = db.nextPageId();

        // A separate session named JAAS login makes the user and group changes, under a user
        // context built from the page id just taken.
        TransactionSession xfst = engine.createSession("JAAS login");
        xfst.setUserContext(dbpageid, 0, null);

        // The whole administrative transaction is retried after a deadlock; any other exception
        // leaves the loop after the rollback in finally.
        for (boolean deadlock; ; )
        {
            deadlock = false;
            xfst.begin();
            try
            {
                DatabaseNode serverdb = xfst.getDatabaseRef();

                MinetraUserIf ui;

                UserList users = serverdb.createUserList();
                ui = users.getUser(canonical);
                // A user not yet known under the canonical name is created.
                if (ui == null)
                {
                    ui = users.addUser(canonical, "JAASuser");
                }

                if (groups != null)
                {
                    // The copy keeps the handler's order. Groups the user already belongs to are
                    // removed from it, and each remaining group is created if missing and then
                    // added. Example: handler groups a, b, c, with the user already in b, adds a
                    // and c.
                    final Set<String> set = new LinkedHashSet<String>(groups);
                    for (Iterator<? extends MinetraGroupIf> iterator = ui.groups(); iterator.hasNext(); )
                    {
                        MinetraGroupIf iGroup = iterator.next();
                        set.remove(iGroup.getName());
                    }

                    GroupList grouplist = serverdb.getGroupListImpl();
                    for (String group : set)
                    {
                        MinetraGroupIf xgi = grouplist.getGroup(group);
                        if (xgi == null)
                        {
                            xgi = grouplist.addGroup(group);
                        }
                        ui.addGroup(xgi);
                    }
                }

                xfst.commit();
            }
            catch (MinetraDeadlockException xdlex)
            {
                deadlock = true;
            }
            finally
            {
                // A session still open here did not reach its commit, so the attempt is rolled
                // back before a retry or a rethrow.
                if (xfst.isOpen())
                {
                    xfst.rollback();
                }
            }
            if (!deadlock)
            {
                break;
            }
        }
        xfst.terminate();

        // The caller's session is then authenticated as trusted with an empty password, under the
        // canonical name rather than the one the user gave.
        engine.authenticateSession(canonical, "", databaseName, this, true);
        userName = canonical;
        this.databaseName = databaseName;

        return canonical;
    }

// locking administration

    /**
     * Lock manager of the engine.
     */
    private LockManager getLockManager()
    {
        return engine.getLockManager();
    }

    /**
     * Acquire a lock of the given mode on the given owner.
     */
    public boolean addLock(long owner, int lockMode)
    {
        // Mode 0 on a read-only engine returns false without asking the lock manager. Modes 1 and
        // 2 first require a writable engine, and any other mode throws INVALID_PARAMETER.
        // Otherwise the result comes from the lock manager, and lockPage takes true to mean the
        // page must be fetched again.
        switch (lockMode)
        {
            case 0:
                if (engine.isReadOnly())
                {
                    return false; // shortcut
                }
                break;
            case 1:
            case 2:
                engine.checkWritable();
                break;
            default:
                throw new MinetraException(MinetraException.INVALID_PARAMETER,
                                         "Lock mode = " + lockMode);
        }

        return getLockManager().lock(this, owner, lockMode, waitOption);
    }

// logging

    private long logRecord(final byte[] record, final int logRecordLength)
    {
        // Callers leave bytes 1 to 8 for this method, which stamps the active transaction id.
        // lastLSN then moves to the new record, so the next record's byte 9 links back to it.
        long trid = getTransactionId();

        assert trid != 0L;

        PageHandle.writeLong(record, 1, trid);

        long reclsn = getTransactionLog().appendRecord(record, logRecordLength);
        setLastLSN(reclsn);
        return reclsn;
    }

    private long logFullPageImage(final long pageid, final byte[] newPageData)
    {
        // Type 4 layout: byte 9 holds this transaction's previous LSN, byte 17 the page id, byte
        // 24 the owner id (7 bytes) and byte 31 the page type. From byte 32 come the page bytes
        // from offset 27 on, with zero runs compressed.
        final byte[] record = this.logBuffer;
        PageHandle.writeByte(record, 0, 4);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong56(record, 24, PageHandle.readOwnerId(newPageData));
        PageHandle.writeByte(record, 31, PageHandle.readPageType(newPageData));
        // runs of zero bytes are stored as 0 followed by the run length
        int rlen0 = 0;
        int rlen = 32;
        int n = newPageData.length;
        // Zero bytes are only counted, and a run is written when the next non-zero byte arrives. A
        // trailing zero run is therefore never emitted, and replay leaves those bytes untouched.
        for (int k = 27; k < n; k++)
        {
            int vnew = newPageData[k];
            if (vnew == 0)
            {
                rlen0++;
                continue;
            }

            if (rlen0 != 0)
            {
                record[rlen++] = 0;

                // Runs up to 127 take one length byte. Runs up to 0x3FFF take two, the first with
                // its high bit set, and longer runs take a 0xFF marker plus two bytes. The
                // two-byte form starts with at most 0xBF, so it never collides with 0xFF. Example:
                // a run of 300 (0x12C) is written 0, 0x81, 0x2C; a run of 20000 (0x4E20) is
                // written 0, 0xFF, 0x4E, 0x20.
                if (rlen0 > 127)
                {
                    if (rlen0 > 0x3FFF)
                    {
                        record[rlen++] = -1;
                        record[rlen++] = (byte) (rlen0 >>> 8);
                    }
                    else
                    {
                        record[rlen++] = (byte) (0x80 | (rlen0 >>> 8));
                    }
                }
                record[rlen++] = (byte) rlen0;

                rlen0 = 0;
            }
            record[rlen++] = (byte) vnew;
        }

        return logRecord(record, rlen);
    }

    private long logPageDelta(final long pageid, byte[] newPageData, byte[] curPageData)
    {
        final byte[] record = this.logBuffer;
        // Type 2 layout: byte 9 holds this transaction's previous LSN and byte 17 the page id.
        // Byte 24 holds the LSN of the current cached page, which redo compares with the page LSN
        // and the version walks follow. From byte 32 comes the compressed XOR of new and old bytes
        // from page offset 27 on.
        PageHandle.writeByte(record, 0, 2);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, Page.readLsn(curPageData));
        // the xor of old and new data, with runs of zero bytes compressed
        int rlen0 = 0;
        int rlen = 32;
        int n = curPageData.length;
        for (int k = 27; k < n; k++)
        {
            // Unchanged bytes XOR to zero and collapse into runs, so a small edit gives a small
            // record; the same XOR bytes turn old data into new and new data into old.
            int vnew = newPageData[k] ^ curPageData[k];
            if (vnew == 0)
            {
                rlen0++;
                continue;
            }

            if (rlen0 != 0)
            {
                record[rlen++] = 0;

                if (rlen0 > 127)
                {
                    if (rlen0 > 0x3FFF)
                    {
                        record[rlen++] = -1;
                        record[rlen++] = (byte) (rlen0 >>> 8);
                    }
                    else
                    {
                        record[rlen++] = (byte) (0x80 | (rlen0 >>> 8));
                    }
                }
                record[rlen++] = (byte) rlen0;

                rlen0 = 0;
            }
            record[rlen++] = (byte) vnew;
        }

        return logRecord(record, rlen);
    }

    public long logPageAllocFree(long pageid)
    {
        final byte[] record = this.logBuffer;
        // Type 6, 24 bytes, holding only the header and the page id; redo passes it to
        // updatePageCount, and undo returns the page to its segment.
        PageHandle.writeByte(record, 0, 6);
        PageHandle.writeLong(record, 9, lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        return logRecord(record, 24);
    }

    public long logAllocate(long pageid, long slot, int mask)
    {
        final byte[] record = this.logBuffer;
        // Type 7: slot at byte 24 and mask at byte 31; redo feeds both to redoAllocOffset.
        PageHandle.writeByte(record, 0, 7);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, slot);
        PageHandle.writeShort(record, 31, mask);
        return logRecord(record, 33);
    }

    public long logAllocateSuper(long pageid, long mask, long filenum)
    {
        final byte[] record = this.logBuffer;
        // Type 8: mask at byte 24 and file number at byte 31, 7 bytes each, replayed by
        // redoSuperAlloc.
        PageHandle.writeByte(record, 0, 8);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, mask);
        PageHandle.writeLong56(record, 31, filenum);
        return logRecord(record, 38);
    }

    public long logAllocateWithLSN(long pageid, long slot, int mask, long newpagelsn, long prevLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 9 links to the caller's prevLSN at byte 9 instead of lastLSN, although logRecord
        // still moves lastLSN; the new page LSN follows at byte 33.
        PageHandle.writeByte(record, 0, 9);
        PageHandle.writeLong(record, 9, prevLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, slot);
        PageHandle.writeShort(record, 31, mask);
        PageHandle.writeLong(record, 33, newpagelsn);
        return logRecord(record, 41);
    }

    public long logDeallocateSuper(long pageid, long mask, long filenum, long prevLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 10 is also chained to the caller's prevLSN; redo replays it through
        // redoNewAllocPage, and undo takes no action for it.
        PageHandle.writeByte(record, 0, 10);
        PageHandle.writeLong(record, 9, prevLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, mask);
        PageHandle.writeLong56(record, 31, filenum);
        return logRecord(record, 38);
    }

    public long logDeallocateWithLSN(long pageid, long slot, int mask, long newpagelsn, long prevLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 11 uses the layout of type 9; undo passes its slot and mask back to the segment's
        // logPageFree.
        PageHandle.writeByte(record, 0, 11);
        PageHandle.writeLong(record, 9, prevLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, slot);
        PageHandle.writeShort(record, 31, mask);
        PageHandle.writeLong(record, 33, newpagelsn);
        return logRecord(record, 41);
    }

    public long logDeallocate(long pageid, long slot, int mask, long prevLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 12 holds slot and mask without a page LSN; replay clears the allocation entry.
        PageHandle.writeByte(record, 0, 12);
        PageHandle.writeLong(record, 9, prevLSN);
        PageHandle.writeLong56(record, 17, pageid);
        PageHandle.writeLong56(record, 24, slot);
        PageHandle.writeShort(record, 31, mask);
        return logRecord(record, 33);
    }

    public long logPageFree(long pageid)
    {
        final byte[] record = this.logBuffer;
        PageHandle.writeByte(record, 0, 13);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        long lsn = logRecord(record, 24);
        // The log is flushed through this record before the method returns, as for types 14 and
        // 15; redo applies type 13 even when the record is older than the file's LSN.
        getTransactionLog().flushTo(lsn);
        return lsn;
    }

    public long logPageUnused(long pageid)
    {
        final byte[] record = this.logBuffer;
        PageHandle.writeByte(record, 0, 14);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        long lsn = logRecord(record, 25);
        getTransactionLog().flushTo(lsn);
        return lsn;
    }

    public long logPageValue(long pageid, long val)
    {
        final byte[] record = this.logBuffer;
        PageHandle.writeByte(record, 0, 15);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, val); // new value
        long lsn = logRecord(record, 32);
        // Forced to the log before returning; redo hands the value to setMaxFileSizeAt.
        getTransactionLog().flushTo(lsn);
        return lsn;
    }

    public long logPageSize(long indexpageid, int valueType,
                            int indexFlags, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 18: value type as one byte at 24 and flags as an int at 25; redo rebuilds the index
        // header with initIndexPageAt, and undo calls clearLogged.
        PageHandle.writeByte(record, 0, 18);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, indexpageid); // page id
        PageHandle.writeByte(record, 24, valueType); // new value size
        PageHandle.writeInt(record, 25, indexFlags);
        return logRecord(record, 29);
    }

    public long logRootPage(long indexpageid, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 19 holds the header and index page id only; redo and undo both take no action for
        // it.
        PageHandle.writeByte(record, 0, 19);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, indexpageid); // page id
        return logRecord(record, 24);
    }

    public long logKeyInsert(long pageid, long indexpageid,
                             byte[] key, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Key records, types 20 to 23, share one layout: the page chain LSN at byte 24, the index
        // header page at byte 32, a short key length at 39 and the key from 41. lookupCached, undo
        // and redo read exactly these offsets. The key must fit in the shared buffer after those
        // 41 bytes.
        PageHandle.writeByte(record, 0, 20);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, preLSN);
        PageHandle.writeLong56(record, 32, indexpageid); // for undo
        PageHandle.writeShort(record, 39, key.length); // key length
        System.arraycopy(key, 0, record, 41, key.length);
        return logRecord(record, 41 + key.length);
    }

    public long logKeyInsertWithPrev(long pageid, long indexpageid,
                                     byte[] key, long preLSN, long prevPageLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 21 takes its byte 9 link from preLSN and its page chain from prevPageLSN; redo puts
        // the key back with undoDeleteKey.
        PageHandle.writeByte(record, 0, 21);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, prevPageLSN);
        PageHandle.writeLong56(record, 32, indexpageid); // for undo
        PageHandle.writeShort(record, 39, key.length); // key length
        System.arraycopy(key, 0, record, 41, key.length);
        return logRecord(record, 41 + key.length);
    }

    public long logKeyDelete(long pageid, long indexpageid,
                             byte[] key, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Undone by reinserting the key with insertLogged; replayed with redoDeleteKey.
        PageHandle.writeByte(record, 0, 22);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, preLSN);
        PageHandle.writeLong56(record, 32, indexpageid); // for undo
        PageHandle.writeShort(record, 39, key.length); // key length
        System.arraycopy(key, 0, record, 41, key.length);
        return logRecord(record, 41 + key.length);
    }

    public long logKeyDeleteWithPrev(long pageid, long indexpageid,
                                     byte[] key, long preLSN, long prevPageLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 23 is replayed with redoSetKeyFlag and needs no undo action.
        PageHandle.writeByte(record, 0, 23);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong(record, 24, prevPageLSN);
        PageHandle.writeLong56(record, 32, indexpageid); // for undo
        PageHandle.writeShort(record, 39, key.length); // key length

        System.arraycopy(key, 0, record, 41, key.length);
        return logRecord(record, 41 + key.length);
    }

    public long logPageContents(long pageid, long indexpageid,
                                byte[] newpage, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 24 stores the page from byte 19 on: its length, the page length minus 19, is a
        // short at 39 and the bytes start at 41. Redo hands them to redoPageWrite.
        PageHandle.writeByte(record, 0, 24);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong56(record, 32, indexpageid);
        PageHandle.writeShort(record, 39, newpage.length - 19); // length
        System.arraycopy(newpage, 19,
                         record, 41, newpage.length - 19);
        return logRecord(record, 41 + newpage.length - 19);
    }

    public long logPageSplit(long indexpageid, long pageid, long oldchild,
                             long newchild, long nextpage, int keynum,
                             byte[] key, byte[] newpage, long preLSN)
    {
        // Built in its own exactly sized array rather than the shared buffer. Old child sits at
        // 39, new child at 46 and next page at 53 (7 bytes each); key position at 60, key length
        // at 62, page data length at 64, then key and page bytes from 66. Example: a 10-byte key
        // and a 4096-byte page give 66 + 10 + 4077 = 4153 bytes.
        final byte[] logrec =
            new byte[66 + key.length + newpage.length - 19];
        PageHandle.writeByte(logrec, 0, 25);
        PageHandle.writeLong(logrec, 9, preLSN);
        PageHandle.writeLong56(logrec, 17, pageid); // page id
        PageHandle.writeLong56(logrec, 32, indexpageid);
        PageHandle.writeLong56(logrec, 39, oldchild);
        PageHandle.writeLong56(logrec, 46, newchild);
        PageHandle.writeLong56(logrec, 53, nextpage); // next page id
        PageHandle.writeShort(logrec, 60, keynum); // key position in parent
        PageHandle.writeShort(logrec, 62, key.length); // key length
        PageHandle.writeShort(logrec, 64,
                              newpage.length - 19); // length of new page data
        System.arraycopy(key, 0, logrec, 66, key.length);
        System.arraycopy(newpage, 19,
                         logrec, 66 + key.length,
                         newpage.length - 19);
        return logRecord(logrec, logrec.length);
    }

    public long logPageRoot(long pageid, long indexpageid)
    {
        final byte[] record = this.logBuffer;
        // Type 26 holds page and index ids only; redo compacts the page with redoCompact.
        PageHandle.writeByte(record, 0, 26);
        PageHandle.writeLong(record, 9, this.lastLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong56(record, 32, indexpageid); // for undo
        return logRecord(record, 39);
    }

    public long logNodeLink(long indexpageid, long pageid, int keynum,
                            long back, long firstnode, long preLSN)
    {
        final byte[] record = this.logBuffer;
        // Type 27: key position at 39, back link at 41 and first node at 48, replayed with
        // redoMergeNode.
        PageHandle.writeByte(record, 0, 27);
        PageHandle.writeLong(record, 9, preLSN);
        PageHandle.writeLong56(record, 17, pageid); // page id
        PageHandle.writeLong56(record, 32, indexpageid); // page id
        PageHandle.writeShort(record, 39, keynum);
        PageHandle.writeLong56(record, 41, back);
        PageHandle.writeLong56(record, 48, firstnode);
        return logRecord(record, 55);
    }

// log replay

    /**
     * Apply a compressed delta to the specified page. The bytes in the log
     * record that represent the delta are applied to the page data.
     *
     * @param pagedata    whole page as one in the cache
     * @param rec         complete log record
     * @param logpos      index within logrec of the first byte of the delta
     */
    private static void applyLogDelta(byte[] pagedata, byte[] rec, int logpos)
    {
        // Decodes the encoding written by logFullPageImage and logPageDelta. The page position
        // starts at 27; a non-zero record byte is XORed into the page and advances it by one, and
        // a zero byte introduces a run of untouched bytes. Example: record bytes 5, 0, 3, 7 XOR 5
        // into offset 27, skip offsets 28 to 30, and XOR 7 into offset 31.
        int recptr = logpos;
        final int reclen = rec.length;

        int ptr = 27;
        while (recptr < reclen)
        {
            int v = rec[recptr++];
            if (v == 0)
            {
                // a run of unchanged bytes
                v = rec[recptr++];
                // A non-negative byte is a run of up to 127; a negative byte is either the 0xFF
                // marker of the three-byte form or the high part of a two-byte length.
                if (v >= 0)
                {
                    ptr += v;
                }
                else
                {
                    int v0 = PageHandle.readUnsignedByte(rec, recptr++);
                    if (v == -1)
                    {
                        v0 = v0 << 8 | PageHandle.readUnsignedByte(rec, recptr++);
                    }
                    else
                    {
                        v0 |= (v & 0x7F) << 8;
                    }
                    ptr += v0;
                }
                continue;
            }
            pagedata[ptr++] ^= v;
        }
    }

    /**
     * Apply the compressed delta that starts at offset 32 of the record.
     */
    private static void applyLogToPage(byte[] data, byte[] rec)
    {
        applyLogDelta(data, rec, 32);
    }

    /**
     * Same decoder, with the delta's start offset chosen by the caller.
     */
    private static void applyLogDeltaAt(byte[] data, byte[] rec, int logpos)
    {
        applyLogDelta(data, rec, logpos);
    }

// undoing

    /**
     * Roll back the transaction of this session by walking its log
     * records backwards.
     */
    public void undoTransaction()
    {
        // Follows byte 9 links from lastLSN until zero; a record from another transaction aborts
        // with an internal error. Undo actions may log compensation records that move lastLSN, but
        // each predecessor is already held in prevlsn, so the walk is unaffected.
        long prevlsn;
        for (long lsn = lastLSN; lsn != 0L; lsn = prevlsn)
        {
            byte[] rec = getTransactionLog().readRecord(lsn);
            final int logType = PageHandle.readUnsignedByte(rec, 0);

            long transId = PageHandle.readLong(rec, 1);
            if (transId != getTransactionId())
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                         "Log record " + lsn + " has transaction id " +
                                         transId + " expected " + getTransactionId());
            }
            prevlsn = PageHandle.readLong(rec, 9);

            switch (logType)
            {
                case 2:
                {
                    long pageid = PageHandle.readLong56(rec, 17);
                    // Pages whose file no longer exists are skipped.
                    if (engine.getFileForPage(pageid) != null)
                    {
                        // A delta is compensated by relogging the same record with its type
                        // changed to 3. The relogged copy keeps the original byte 9 link and gets
                        // this transaction's id and a new LSN. XORing its delta into the page then
                        // restores the old bytes.
                        Page pageImpl = getPageCache().fetchPageForUpdate(engine, pageid);
                        // write the record again as its undo record
                        PageHandle.writeByte(rec, 0, 3);

                        long undolsn = logRecord(rec, rec.length);

                        byte[] data = pageImpl.getData();
                        try
                        {
                            applyLogToPage(data, rec);
                        }
                        catch (ArrayIndexOutOfBoundsException exn)
                        {
                            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                                     exn, "Corrupt log record at lsn " + lsn);
                        }

                        pageImpl.setRecoveryLsn(undolsn);

                        pageImpl.unlock();
                        pageImpl.release();
                    }
                    break;
                }
                // These types need no undo action here, including type 3 compensations and prepare
                // records (16).
                case 3:
                case 4:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    break;

                case 6:
                case 7:
                case 8:
                {
                    long pageid = PageHandle.readLong56(rec, 17);
                    SegmentFile datafile = engine.getFileForPage(pageid);
                    if (datafile != null)
                    {
                        // Allocation is undone by handing the page back to its segment, with
                        // prevlsn as the predecessor. The page owner map always drops the page,
                        // even when the file is gone.
                        datafile.getSegment().logPageAlloc(this, pageid, prevlsn);
                    }
                    engine.getPageOwners().remove(pageid);
                    break;
                }
                case 11:
                {
                    // Undone through the segment's logPageFree with the logged slot and mask,
                    // linked to the undone record's predecessor.
                    long pageid = PageHandle.readLong56(rec, 17);
                    long slot = PageHandle.readLong56(rec, 24);
                    final int hdl = PageHandle.readShort(rec, 31);

                    SegmentFile datafile = engine.getFileForPage(pageid);
                    if (datafile != null)
                    {
                        datafile.getSegment().logPageFree(this, pageid, slot, hdl, prevlsn);
                    }
                    break;
                }
                case 18:
                {
                    // Index creation is undone by clearLogged on the index header page.
                    long pid = PageHandle.readLong56(rec, 17); // index page id
                    PageBTree ir = new PageBTree(this, pid);
                    ir.clearLogged(prevlsn);
                    break;
                }
                case 20:
                {
                    // An insert is undone by removing the key with undoInsert; the delete case
                    // below reinserts the key with insertLogged, and both pass prevlsn.
                    long pageid = PageHandle.readLong56(rec, 17);
                    long headerID = PageHandle.readLong56(rec, 32);
                    final int keylen = PageHandle.readShort(rec, 39);

                    byte[] key = new byte[keylen];
                    System.arraycopy(rec, 41, key, 0, keylen);

                    PageBTree ir = new PageBTree(this, headerID);
                    ir.undoInsert(pageid, key, prevlsn);
                    break;
                }
                case 22:
                {
                    long pageid = PageHandle.readLong56(rec, 17);
                    long headerID = PageHandle.readLong56(rec, 32);
                    final int keylen = PageHandle.readShort(rec, 39);

                    byte[] key = new byte[keylen];
                    System.arraycopy(rec, 41, key, 0, keylen);

                    PageBTree ir = new PageBTree(this, headerID);
                    ir.insertLogged(pageid, key, prevlsn);
                    break;
                }

                // Any type not listed, including the end record type 5, aborts with an internal
                // error.
                default:
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                             "Unexpected log record type " + logType);
            }
        }
    }

// XA

    /**
     * XA PREPARE Resource Manager command.
     */
    public int prepare(final Xid xid)
    {
        // A transaction that logged nothing answers XA_RDONLY without writing a prepare record.
        if (lastLSN == 0L)
        {
            return XAResource.XA_RDONLY;
        }

        final byte[] gTrId = xid.getGlobalTransactionId();
        final byte[] bqual = xid.getBranchQualifier();

        final byte[] record = this.logBuffer;
        // Type 16: the global id length at byte 17 and the branch qualifier length at byte 18, one
        // byte each, which suffices since Xid limits both to 64 bytes. Both ids follow from byte
        // 19. The log is flushed through the record before XA_OK is returned.
        PageHandle.writeByte(record, 0, 16);
        PageHandle.writeLong(record, 9, lastLSN);
        PageHandle.writeByte(record, 17, gTrId.length); // length
        PageHandle.writeByte(record, 18, bqual.length); // length
        System.arraycopy(gTrId, 0, record, 19, gTrId.length);
        System.arraycopy(bqual, 0, record, 19 + gTrId.length, bqual.length);
        long lsn = logRecord(record, 19 + gTrId.length + bqual.length);
        getTransactionLog().flushTo(lsn);
        return XAResource.XA_OK;
    }

// redo

    /**
     * Apply a log record during recovery or replication.
     * @return true when the record ends the transaction
     */
    public boolean redoLogRecord(long lsn, byte[] rec)
    {
        // lastLSN follows every replayed record, so records this session logs later, and any
        // undoTransaction, start from the last one replayed.
        setLastLSN(lsn);

        int logType = PageHandle.readUnsignedByte(rec, 0);

        // An end record closes the session's transaction and is the only case that returns true;
        // prepare records change no page.
        if (logType == 5)
        {
            engine.endSession(this);
            return true;
        }
        else if (logType == 16)
        {
            return false;
        }

        final long pid = PageHandle.readLong56(rec, 17);

        SegmentFile datafile = engine.getFileForPage(pid);
        // Records for pages without a file are ignored.
        if (datafile == null)
        {
            return false;
        }
        // Except for type 13, records older than the file's own LSN are skipped. Example: with
        // file LSN 5000, a record at LSN 4800 is skipped.
        if (logType != 13)
        {
            final long minLSN = datafile.getLsn();

            if (lsn < minLSN)
            {
                return false;
            }
        }

        switch (logType)
        {
            case 2:
            {
                Page pageImpl = getPageCache().fetchPage(engine, pid);

                final long oldLSN = pageImpl.getLsn();
                // Only a record newer than the page LSN is applied, so replaying the same record
                // twice changes nothing.
                if (lsn > oldLSN) // apply logged update
                {
                    // Compare pageLSN vs. prevPageLSN to avoid gaps
                    long prevPageLSN = PageHandle.readLong(rec, 24);
                    if (prevPageLSN != oldLSN)
                    {
                        // A mismatch means the delta would land on a page version it was not made
                        // from, so replay stops with an internal error.
                        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                                 "Log corrupt, trying to apply log record with LSN " +
                                                 Long.toHexString(lsn) +
                                                 " and prevPageLSN " + Long.toHexString(prevPageLSN) +
                                                 " to page with id " + Long.toHexString(pid) +
                                                 " and pageLSN " + Long.toHexString(oldLSN));
                    }

                    // The delta is applied to a copy attached to a fresh handle. The copy takes
                    // the record's LSN and is installed with commit true, then the handle is
                    // invalidated and the original pin released.
                    PageHandle page = new PageHandle(this, pid);
                    Page copy = getPageCache().copyPage(pid, pageImpl, page, true);

                    page.attach(copy);
                    byte[] data = copy.getData();
                    try
                    {
                        applyLogDeltaAt(data, rec, 32);
                    }
                    catch (ArrayIndexOutOfBoundsException exn)
                    {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                                 exn, "Corrupt log record at lsn " + lsn);
                    }
                    getPageCache().updatePageRedo(this, copy, lsn);
                    copy.setPageLsn(lsn);
                    getPageCache().installPage(this, pid, copy, true);

                    page.invalidate();
                }
                pageImpl.release();
                break;
            }
            case 3:
            {
                // A compensation is tested against the page LSN too. The page is then fetched
                // again as of the record's LSN and XORed in place, reverting the earlier delta.
                Page pageImpl = getPageCache().fetchPage(engine, pid);
                final long oldLSN = pageImpl.getLsn();
                pageImpl.release();
                if (lsn > oldLSN) // apply logged update
                {
                    pageImpl = getPageCache().fetchPageAsOf(
                        engine, pid, lsn);

                    byte[] data = pageImpl.getData();
                    try
                    {
                        applyLogToPage(data, rec);
                    }
                    catch (ArrayIndexOutOfBoundsException exn)
                    {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                                 exn, "Corrupt log record at lsn " + lsn);
                    }
                    pageImpl.setRecoveryLsn(lsn);

                    pageImpl.unlock();
                    pageImpl.release();
                }
                break;
            }
            case 4:
            {
                // A full image first rewrites owner and page type from bytes 24 and 31, then
                // applies its body with the same decoder from byte 32.
                Page pageImpl = getPageCache().fetchPageForUpdateAt(
                    engine, pid, lsn);

                long pageOwner = PageHandle.readLong56(rec, 24);
                int pageType = PageHandle.readUnsignedByte(rec, 31);
                byte[] data = pageImpl.getData();

                PageHandle.writeOwnerId(data, pageOwner);
                PageHandle.writePageType(data, pageType);

                try
                {
                    applyLogDeltaAt(data, rec, 32);
                }
                catch (ArrayIndexOutOfBoundsException exn)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                             exn, "Corrupt log record at lsn " + lsn);
                }
                pageImpl.setRecoveryLsn(lsn);

                pageImpl.unlock();
                pageImpl.release();
                break;
            }
            case 6:
            {
                // Allocation and file records, types 6 to 15, are handed to the segment file or
                // its segment together with the record's LSN.
                datafile.updatePageCount(this, lsn, pid);
                break;
            }
            case 7:
            {
                long slot = PageHandle.readLong56(rec, 24);
                final int hdl = PageHandle.readShort(rec, 31);

                datafile.getSegment().redoAllocOffset(this, lsn, pid, slot, hdl);
                break;
            }
            case 8:
            {
                final long mask = PageHandle.readLong56(rec, 24);
                final long bref = PageHandle.readLong56(rec, 31);

                datafile.getSegment().redoSuperAlloc(this, lsn, pid, mask, bref);
                break;

            }
            case 9:
            {
                long slot = PageHandle.readLong56(rec, 24);
                final int hdl = PageHandle.readShort(rec, 31);
                final long pagelsn = PageHandle.readLong(rec, 33);
                datafile.getSegment().logAllocEntry(this, lsn, pid, slot, hdl, pagelsn);
                break;
            }
            case 10:
            {
                final long mask = PageHandle.readLong56(rec, 24);
                final long bref = PageHandle.readLong56(rec, 31);

                datafile.getSegment().redoNewAllocPage(this, lsn, pid, mask, bref);
                break;
            }
            case 11:
            {
                long slot = PageHandle.readLong56(rec, 24);
                final int hdl = PageHandle.readShort(rec, 31);
                final long pagelsn = PageHandle.readLong(rec, 33);
                datafile.getSegment().redoAllocEntry(this, lsn, pid, slot, hdl, pagelsn);
                break;
            }
            case 12:
            {
                long slot = PageHandle.readLong56(rec, 24);
                final int hdl = PageHandle.readShort(rec, 31);
                datafile.getSegment().clearAllocEntry(this, lsn, slot, hdl);
                break;
            }
            case 13:
            {
                datafile.resetFile(this, lsn);
                break;
            }
            case 14:
            {
                datafile.getSegment().logCreationAt(this, lsn);
                break;
            }
            case 15:
            {
                final long val = PageHandle.readLong(rec, 24);
                datafile.setMaxFileSizeAt(this, lsn, val);
                break;
            }
            case 18:
            {
                final int keysize = PageHandle.readUnsignedByte(rec, 24);
                final int keytype = PageHandle.readInt(rec, 25);
                PageBTree.initIndexPageAt(this, lsn, pid, keysize, keytype);
                break;
            }
            // Type 19 changes nothing on replay.
            case 19:
                break;

            case 20:
            {
                long headerID = PageHandle.readLong56(rec, 32);

                final int keylen = PageHandle.readShort(rec, 39);
                byte[] key = new byte[keylen];
                System.arraycopy(rec, 41, key, 0, keylen);

                PageBTree ir = new PageBTree(this, headerID);
                ir.redoInsert(pid, key, lsn);
                break;
            }
            case 21:
            {
                // Type 21, the compensation of a delete, puts the key back with undoDeleteKey.
                long headerID = PageHandle.readLong56(rec, 32);

                final int keylen = PageHandle.readShort(rec, 39);
                byte[] key = new byte[keylen];
                System.arraycopy(rec, 41, key, 0, keylen);

                PageBTree ir = new PageBTree(this, headerID);
                ir.undoDeleteKey(pid, key, lsn);
                break;
            }
            case 22:
            {
                long headerID = PageHandle.readLong56(rec, 32);

                final int keylen = PageHandle.readShort(rec, 39);
                byte[] key = new byte[keylen];
                System.arraycopy(rec, 41, key, 0, keylen);

                PageBTree ir = new PageBTree(this, headerID);
                ir.redoDeleteKey(pid, key, lsn);
                break;
            }
            case 23:
            {
                long headerID = PageHandle.readLong56(rec, 32);

                final int keylen = PageHandle.readShort(rec, 39);
                byte[] key = new byte[keylen];
                System.arraycopy(rec, 41, key, 0, keylen);

                PageBTree ir = new PageBTree(this, headerID);
                ir.redoSetKeyFlag(pid, key, lsn);
                break;
            }
            case 24:
            {
                long headerID = PageHandle.readLong56(rec, 32);

                final int datalen = PageHandle.readShort(rec, 39);
                byte[] newpagedata = new byte[datalen];
                System.arraycopy(rec, 41, newpagedata, 0, datalen);

                PageBTree ir = new PageBTree(this, headerID);
                ir.redoPageWrite(pid, newpagedata, lsn);
                break;
            }
            case 25:
            {
                // Offsets match logPageSplit: children at 39 and 46, next page at 53, key position
                // at 60, key and data lengths at 62 and 64, and key then data from 66.
                long indexpage = PageHandle.readLong56(rec, 32);
                long olduse = PageHandle.readLong56(rec, 39);
                long usenu = PageHandle.readLong56(rec, 46);
                long nextpage = PageHandle.readLong56(rec, 53);
                int keynum = PageHandle.readShort(rec, 60);

                int keylen = PageHandle.readShort(rec, 62);
                byte[] key = new byte[keylen];
                System.arraycopy(rec, 66, key, 0, keylen);

                int datalen = PageHandle.readShort(rec, 64);
                byte[] newpagedata = new byte[datalen];
                System.arraycopy(rec, 66 + keylen, newpagedata, 0, datalen);

                PageBTree ir = new PageBTree(this, indexpage);
                ir.redoSplit(pid, olduse, usenu, nextpage,
                             keynum, key, newpagedata, lsn);
                break;
            }
            case 26:
            {
                long indexpage = PageHandle.readLong56(rec, 32);
                PageBTree ir = new PageBTree(this, indexpage);
                ir.redoCompact(pid, lsn);
                break;
            }
            case 27:
            {
                long headerpid = PageHandle.readLong56(rec, 32); // page id
                int keynum = PageHandle.readShort(rec, 39);
                long back = PageHandle.readLong56(rec, 41);
                long firstnode = PageHandle.readLong56(rec, 48);
                PageBTree ir = new PageBTree(this, headerpid);
                ir.redoMergeNode(pid, keynum, back, firstnode, lsn);
                break;
            }

            // Any other type aborts, reporting the LSN in hexadecimal.
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                         "Unexpected log record type " + logType +
                                         " at LSN " + Long.toHexString(lsn));
        }

        return false;
    }

// segment creation

    private AbstractSegment createSegment(DatabaseNode database, String name,
                                          String filename,
                                          long pages, boolean unchecked)
    {
        // Checks run in order: writable engine, not replicated, then a transaction is ensured so
        // the segment is created within one. unchecked is true only for temporary segments.
        engine.checkWritable();
        engine.checkNotReplicated();
        ensureTransaction();

        Database db = resolveDatabase(database);
        ServerSegment segment = db.createSegment(this, name, filename, pages, unchecked, false);

        return new LocalSegment(segment, this);
    }

    public AbstractSegment createSegment(DatabaseNode database, String name,
                                         String fileName, long pages)
    {
        return createSegment(database, name, fileName, pages, false);
    }

    public AbstractSegment createTemporarySegment(DatabaseNode database, String name, String fileName, long pages)
    {
        return createSegment(database, name, fileName, pages, true);
    }

// debugging

    public void dump(PrintWriter pw, AbstractSession self)
    {
        pw.println("Session " + getSessionName());
        pw.println("Connected as " + userName + " to " + databaseName);
        Thread joinedThread = getJoinedThread();
        pw.println(joinedThread == null
                   ? "Not joined by a thread"
                   : "Joined by thread " + joinedThread);
        pw.println("Transaction id = " + getTransactionId());
        boolean romode = this.getReadOnlyMode();
        // Read-only-mode sessions take no locks, so only other sessions dump lock state through
        // the lock manager.
        if (romode)
        {
            pw.println("read only mode (no locks)");
        }
        else
        {
            getLockManager();
            LockManager.dumpSession(this, pw, self, this.getPageCache());
        }
    }

    /**
     * {@inheritDoc}
     */
    public final AbstractFederation getDatabaseManager()
    {
        // A new DatabaseAdmin2 is built on every call, after the open check.
        ensureOpen();
        return new DatabaseAdmin2(this);
    }

    public int getWaitOption()
    {
        return waitOption;
    }

    public void setWaitOption(int waitOption)
    {
        // Needs an open session; the new value applies from the next addLock on.
        ensureOpen();
        this.waitOption = waitOption;
    }

    public boolean isCheckedMode(boolean reset)
    {
        // True when reset is requested or the engine is replicated.
        return reset || engine.isReplicated();
    }


    public void terminate()
    {
        // Ends in the same state as detachEngine, after the session itself is closed.
        super.closeSession();
        engine = null;
    }

    /**
     * Called when a pin woke this session from a lock wait (see unlockSession): a session that
     * was terminated meanwhile stops waiting.
     */
    public void handlePin(boolean waiting)
    {
        if (waiting && isTerminated())
        {
            throw new MinetraException(MinetraException.OBJECT_CLOSED, "session " + getSessionName());
        }
    }

    public void unlockSession()
    {
        // Calls pin on the lock manager for this session; releaseLocks is the counterpart that
        // calls unpin.
        getLockManager().pin(this);
    }

    /**
     * {@inheritDoc}
     */
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp()
    {
        // The timestamp is the log's first non-forced LSN at the time of the call.
        final long firstNonForcedLsn = getTransactionLog().getFirstNonForcedLsn();
        return new AbstractSession.TimeStampImpl(firstNonForcedLsn);
    }

    /**
     * {@inheritDoc}
     */
    public void waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp)
    {
        // Only timestamps built by getUpdateTimeStamp are accepted; anything else fails the cast.
        // The LSN goes to notifyReplicator, and this method itself does no waiting.
        AbstractSession.TimeStampImpl ts = (AbstractSession.TimeStampImpl) timeStamp;
        final long lsn = ts.getLsn();
        engine.notifyReplicator(lsn);
    }

    public long createIndex(AbstractSegment segment, int keysize, int indexType)
    {
        ServerSegment serverSegment = segment.getSegment();
        return PageBTree.createIndex(this, serverSegment, keysize, indexType);
    }

    public AbstractRecordStore getTree(long indexPageId)
    {
        // Each call returns a new PageBTree over the given index page.
        return new PageBTree(this, indexPageId);
    }

    /**
     * {@inheritDoc}
     */
    public void checkDatabase(MinetraDatabaseIf database)
    {
        // The database must be a DatabaseNode, or the cast fails.
        OwnerVerifier checker = new OwnerVerifier(this);
        checker.verify((DatabaseNode) database);
    }


    /**
     * {@inheritDoc}
     */
    public MinetraFederationIf getFederation()
    {
        // Returns the same kind of object as getDatabaseManager, including its open check.
        return getDatabaseManager();
    }

    // The B-tree logs its records under these names.

    public long logCreateIndex(long indexpageid, int valueType, int indexFlags, long preLSN)
    {
        // These names map onto record types: create 18, clear 19, insert 20, undo delete 21,
        // delete 22, delete with prev 23, root split 24, split 25, compact 26, merge 27.
        return logPageSize(indexpageid, valueType, indexFlags, preLSN);
    }

    public long logClearIndex(long indexpageid, long preLSN)
    {
        return logRootPage(indexpageid, preLSN);
    }

    public long logInsert(long pageid, long indexpageid, byte[] key, long preLSN)
    {
        return logKeyInsert(pageid, indexpageid, key, preLSN);
    }

    public long logUndoDelete(long pageid, long indexpageid, byte[] key, long preLSN, long prevPageLSN)
    {
        return logKeyInsertWithPrev(pageid, indexpageid, key, preLSN, prevPageLSN);
    }

    public long logDelete(long pageid, long indexpageid, byte[] key, long preLSN)
    {
        return logKeyDelete(pageid, indexpageid, key, preLSN);
    }

    public long logDeleteWithPrev(long pageid, long indexpageid, byte[] key, long preLSN, long prevPageLSN)
    {
        return logKeyDeleteWithPrev(pageid, indexpageid, key, preLSN, prevPageLSN);
    }

    public long logRootSplit(long pageid, long indexpageid, byte[] newpage, long preLSN)
    {
        return logPageContents(pageid, indexpageid, newpage, preLSN);
    }

    public long logSplit(long indexpageid, long pageid, long oldchild, long newchild, long nextpage,
                         int keynum, byte[] key, byte[] newpage, long preLSN)
    {
        return logPageSplit(indexpageid, pageid, oldchild, newchild, nextpage, keynum, key, newpage, preLSN);
    }

    public long logCompact(long pageid, long indexpageid)
    {
        return logPageRoot(pageid, indexpageid);
    }

    public long logMerge(long indexpageid, long pageid, int keynum, long back, long firstnode, long preLSN)
    {
        return logNodeLink(indexpageid, pageid, keynum, back, firstnode, preLSN);
    }

    /**
     * The page cache, under the name the segment files use.
     */
    public BufferManager getStore()
    {
        return getPageCache();
    }
}
