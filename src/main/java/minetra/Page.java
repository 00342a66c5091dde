package minetra;

import com.minetra.error.MinetraException;

import java.util.zip.Adler32;

/**
 * Disk page stored in buffer pool frame. Knows its page
 * id and data.
 * Also includes meta-information used to manage the frame.
 *
 * Warning: this is a low-level class, users should take care
 * of concurrency protocols, dirty and pinned flags.
 */
public final class Page {
    private final long pageId;
    private final byte[] data;
    private boolean dirty;
    private boolean loaded;
    private boolean locked;
    private int shared; // readers holding the lock through lockShared()
    private byte state; // one of EMPTY, UPDATING, PENDING, DONE, DISCARD
    /**
     * State transitions made by the methods shown: createWithHandle starts in UPDATING;
     * markPending goes UPDATING to PENDING; markPendingUpdate goes EMPTY or PENDING to PENDING;
     * flush goes PENDING to DONE; resetAfterWrite goes DONE to EMPTY; cancelPending goes PENDING
     * to EMPTY; discardHandles goes EMPTY to DISCARD; detachSingleHandle goes UPDATING to DISCARD.
     */
    private static final byte EMPTY   = 0;
    private static final byte UPDATING= 1;
    private static final byte PENDING = 2;    // waiting for page write
    private static final byte DONE    = 3;    // page written, must be reset before it can be used again
    private static final byte DISCARD = 4;    // page was discarded
    private byte pendingUndo;
    private byte flags;
    private byte pinnedFlag;
    private long pendingLsn;
    private PageHandle entries;

    private final BufferManager pool;

    private Page nextInBucket;
    private Page prevInBucket;

    private Page nextInLru;
    private Page prevInLru;

    private Page nextFree;
    private Page prevFree;

    private Page nextDirty;

    private Page(long id, int pageSize, BufferManager pool) {
        this.pageId = id;
        this.data = new byte[pageSize];
        this.pool = pool;
    }

    public static Page create(long id, int pageSize, BufferManager pool) {
        return new Page(id, pageSize, pool);
    }

    /** creates new page containing all zeros except page id */
    public static Page createNew(long id, int pageSize, BufferManager pool) {
        Page p = new Page(id, pageSize, pool);
        p.loaded = true;
        // Page layout used throughout this class: bytes 0..3 hold the checksum, the 56-bit page id
        // starts at byte 4, and the LSN starts at byte 11.
        PageHandle.writeLong56(p.data, 4, id);
        return p;
    }

    public static Page createWithHandle(long id, int pageSize, BufferManager pool, PageHandle handle) {
        assert handle != null;
        Page p = createNew(id, pageSize, pool);
        p.state = UPDATING;
        p.entries = handle;
        return p;
    }

    private static int checksum(byte[] data) {
        Adler32 c = new Adler32();
        // The checksum skips only its own four bytes, so writing it does not change it, but it
        // does cover the page id and LSN. For a 4096-byte page, 4092 bytes are summed.
        c.update(data, 4, data.length - 4);
        // Adler32 values fit in 32 bits, so the cast keeps every bit that readChecksum compares
        // against.
        return (int) c.getValue();
    }

    private static int readChecksum(byte[] data) {
        return PageHandle.readInt(data, 0);
    }

    private static void writeChecksum(byte[] data, int checksum) {
        PageHandle.writeInt(data, 0, checksum);
    }

    private void readAndVerify(ServerCore server) {
        server.readPage(pageId, data);
        // The id is checked before the checksum, so a page that was read from the wrong place is
        // reported as such even when its own checksum is valid.
        long docId = readPageId(data);
        if (docId != pageId) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Read page id " + this.pageId + " but found page id " +docId);
        }
        int savedCheckSum = readChecksum(data);
        int computedChecksum = Page.checksum(data);
        if (savedCheckSum != computedChecksum) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Checksum error while reading page "+this.pageId);
        }
    }

    /** writes page to database, takes pending into account */
    public void flush(ServerCore server) {
        // If another thread holds the lock, nothing is written and the state stays PENDING, so a
        // later flush can retry.
        if (!tryLock()) {
            return;
        }
        // The buffer manager marks pages dirty rather than PENDING, so a dirty page is written too.
        // Temporary pages live only in the cache (AbstractSession.isTemporaryPage): never written.
        if ((this.state == PENDING || this.dirty) && !AbstractSession.isTemporaryPage(pageId)) {
            assert this.loaded;
            // The flusher holds the pin that BufferManager.flushPage took when it queued the page.
            assert this.pinCount > 0;
            // For pages marked with undo, the log must be durable up to the page LSN before the
            // page itself is written. An LSN of 0 means there is nothing to wait for.
            if (pendingUndo != 0) {
                long actualLsn = getLsn();
                if (actualLsn != 0) {
                    for (;;) {
                        // Lock order: page lock then log manager, so unlock before flushing the log
                        unlock();
                        server.getLogManager().flushTo(actualLsn);
                        // stampLsn needs the page lock, so the LSN may rise while the lock is
                        // released. The loop repeats until the LSN read under the lock matches the
                        // one flushed. If the lock cannot be retaken, the page stays PENDING.
                        if (!tryLock()) {
                            return;
                        }
                        long newLsn = getLsn();
                        if (newLsn == actualLsn)
                            break;
                        actualLsn = newLsn;
                    }
                }
            }
            // The checksum is computed only after the LSN has settled, because the LSN bytes are
            // covered by the checksum.
            int checkSum = Page.checksum(data);
            Page.writeChecksum(data, checkSum);
            server.writePage(pageId, data);
            // DONE still counts as pending in isPending until resetAfterWrite returns the page to
            // EMPTY. A page the buffer manager marked only dirty stays EMPTY (see setPendingLsn).
            if (this.state == PENDING) {
                this.state = DONE;
            }
            // dirty remains set
        }
        unlock();
    }

    public static void stamp(byte[] data, long pageId) {
        // The id must be written before the checksum is computed, since the checksum covers it.
        PageHandle.writeLong56(data, 4, pageId);
        int checkSum = Page.checksum(data);
        Page.writeChecksum(data, checkSum);
    }

    public void ensureLoaded(ServerCore server) {
        // This synchronizes on the data array, not on the page monitor, so concurrent callers read
        // the page only once.
        synchronized (data) {
            if (!loaded) {
                readAndVerify(server);
                // loaded is set only after verification succeeds. A failed read leaves the page
                // unloaded, so the next call reads it again.
                loaded = true;
            }
        }
    }

    public long getPageId() {
        return pageId;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getDataForUpdate() {
        // Any caller that asks for writable data marks the page dirty, even if it changes nothing.
        dirty = true;
        return data;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    /** @return true if page is in the updating state */
    public boolean isUpdating() {
        return this.state == UPDATING;
    }

    public synchronized AbstractSession getSession() {
        assert this.state == UPDATING : this.state;
        assert this.entries.getNextPage() == null;
        return this.entries.getSession();
    }

    public void markPending(boolean undo) {
        assert this.loaded;
        assert !this.locked;
        assert this.state == UPDATING : this.state;
        assert this.pendingUndo == 0;
        this.state = PENDING;
        this.pendingUndo = undo? (byte)1 : (byte)0;
    }

    public boolean isPending() {
        byte s = this.state;
        return s == PENDING || s == DONE;
    }

    public void cancelPending() {
        assert this.locked;
        assert this.state == PENDING : this.state;
        this.state = EMPTY;
    }

    public void markPendingUpdate(boolean undo) {
        assert this.locked;
        assert this.state == EMPTY || this.state == PENDING : this.state;
        this.state = PENDING;
        this.pendingUndo = undo? (byte)1 : (byte)0;
    }

    public synchronized void lock() {
        awaitUnlocked(true);
        locked = true;
    }

    /** A lock shared with other readers, released by unlock(); isLocked() does not count it. */
    public synchronized void lockShared() {
        awaitUnlocked(false);
        shared++;
    }

    /** Waits until no one holds the lock, or for a shared lock until no one holds it exclusively. */
    private void awaitUnlocked(boolean exclusive) {
        // An interrupt does not abort waiting for the lock. It is remembered and restored once the
        // lock is taken.
        boolean interrupted = false;
        while (locked || exclusive && shared > 0) {
            try {
                wait();
            } catch (InterruptedException ignore) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean tryLock() {
        if (locked || shared > 0) {
            return false;
        } else {
            locked = true;
            return true;
        }
    }

    public synchronized void unlock() {
        assert locked || shared > 0;
        if (locked) {
            locked = false;
        } else {
            shared--;
        }
        notifyAll();
    }

    public long getPendingLsn() {
        return pendingLsn;
    }

    /** sets the pending LSN */
    public void setPendingLsn(long lsn) {
        assert lsn != 0;
        // Pages that the buffer manager hands out stay EMPTY: it tracks them by their dirty flag.
        assert this.state == EMPTY || this.state == UPDATING || this.state == PENDING : state;
        pendingLsn = lsn;
    }

    public long takePendingLsn() {
        // Returns the LSN and clears it. 0 means none was set, because setPendingLsn rejects 0.
        long lsn = pendingLsn;
        pendingLsn = 0;
        return lsn;
    }

    public static long readPageId(byte[] data) {
        return PageHandle.readLong56(data, 4);
    }

    public static long readLsn(byte[] data) {
        return PageHandle.readLong(data, 11);
    }

    public long getLsn() {
        return Page.readLsn(this.data);
    }

    /** replaces the pending lsn and writes it into the page data */
    public void setLsn(long newLsn) {
        // The B-tree and the segments stamp the pages they fetched from the buffer manager, which
        // are not in the UPDATING state; temporary segments log nothing and stamp 0.
        if (newLsn != 0) {
            this.pendingLsn = newLsn;
        }
        PageHandle.writeLong(data, 11, newLsn);
        dirty = true;
    }

    /** writes lsn into the page data of a locked pending page */
    public void stampLsn(long newLsn) {
        assert this.locked;
        assert this.state == PENDING : this.state;
        assert this.pendingLsn != 0;
        PageHandle.writeLong(data, 11, newLsn);
    }

    /** writes lsn into the page data of an empty or discarded page */
    public void initLsn(long newLsn) {
        assert this.state == EMPTY || this.state == DISCARD : this.state;
        PageHandle.writeLong(data, 11, newLsn);
    }

    public boolean isPinned() {
        return pinnedFlag != 0;
    }

    public void setPinned(boolean pinned) {
        assert this.state != DISCARD;
        this.pinnedFlag = pinned? (byte) 1 : 0;
    }

    public boolean isWritten() {
        return this.state == DONE;
    }

    /** Clears pending state, makes this page useable for other updates */
    public void resetAfterWrite() {
        assert this.state == DONE : this.state;
        assert this.isPinned();
        this.state = EMPTY;
        this.pendingLsn = 0;
    }

    public BufferManager getBufferPool() {
        return pool;
    }

    public Page getNextInBucket() {
        return nextInBucket;
    }

    public void setNextInBucket(Page nextInBucket) {
        this.nextInBucket = nextInBucket;
    }

    public Page getPrevInBucket() {
        return prevInBucket;
    }

    public void setPrevInBucket(Page prevInBucket) {
        this.prevInBucket = prevInBucket;
    }

    public Page getNextInLru() {
        return nextInLru;
    }

    public void setNextInLru(Page nextInLru) {
        this.nextInLru = nextInLru;
    }


    public Page getPrevInLru() {
        return prevInLru;
    }

    public void setPrevInLru(Page prevInLru) {
        this.prevInLru = prevInLru;
    }

    public Page getNextFree() {
        return nextFree;
    }

    public void setNextFree(Page nextFree) {
        this.nextFree = nextFree;
    }

    public Page getPrevFree() {
        return prevFree;
    }

    public void setPrevFree(Page prevFree) {
        this.prevFree = prevFree;
    }

    public Page getNextDirty() {
        return nextDirty;
    }

    public void setNextDirty(Page nextDirty) {
        this.nextDirty = nextDirty;
    }

    public boolean isDiscarded() {
        return this.state == Page.DISCARD;
    }

    /** adds handle to current page entries */
    public synchronized void attachHandle(PageHandle handle) {
        // A handle attached to a discarded page is detached at once rather than linked in.
        if (this.state == DISCARD) {
            handle.detach(this);
        } else {
            // Pushes the handle onto the front of the doubly linked entries list.
            if (entries != null)
                entries.setPrevPage(handle);
            handle.setNextPage(entries);
            handle.setPrevPage(null);
            entries = handle;
        }
    }

    private boolean containsHandle(PageHandle handle) {
        for (PageHandle h=entries; h!=null; h=h.getNextPage()) {
            if (h == handle)
                return true;
        }
        return false;
    }

    public synchronized void detachHandle(PageHandle handle) {
        // A discarded page has already dropped its list, so there is nothing to unlink.
        if (this.state == DISCARD) {
            return;
        }
        assert containsHandle(handle);
        final PageHandle next = handle.getNextPage();
        final PageHandle prev = handle.getPrevPage();
        handle.setNextPage(null);
        handle.setPrevPage(null);
        if (next != null) {
            next.setPrevPage(prev);
        }
        // A handle with no previous entry must be the list head.
        if (prev == null) {
            assert entries == handle;
            entries = next;
        } else {
            assert entries != handle;
            prev.setNextPage(next);
        }
    }

    public synchronized void discardHandles() {
        assert this.state == EMPTY : this.state;
        assert !this.isPinned();
        PageHandle h = entries;
        while (h != null) {
            // The next entry is saved before h is detached, so the walk does not depend on h's
            // links afterwards.
            PageHandle n = h.getNextPage();
            h.detach(this);
            h = n;
        }
        entries = null;
        // The state is set to DISCARD only after every handle has been detached; after that,
        // attachHandle and detachHandle stop touching the list.
        this.state = DISCARD;
    }

    public boolean hasNoHandles() {
        return this.entries == null;
    }

    /**
     * Returns the first PageHandle of this Page.
     */
    public PageHandle getSingleHandle() {
        assert !this.locked;
        assert this.state == UPDATING : this.state;
        assert this.pendingUndo == 0;
        assert this.isPinned();
        assert this.entries != null;
        return this.entries;
    }

    /**
     * Detaches the handle and marks this page discarded
     */
    public void detachSingleHandle() {
        assert !this.locked;
        assert this.state == UPDATING : this.state;
        assert this.pendingUndo == 0;
        assert this.entries != null;
        this.entries.detach(this);
        this.entries = null;
        this.state = DISCARD;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void flushPage() {
        pool.flushPage(this);
    }

    public void evict() {
        pool.removeFromBucket(this);
    }

    // Links and counters that the buffer manager, its dirty queue and the page cache keep.

    private int pinCount;
    private long redoLsn;
    private Page prevInLsn;
    private Page nextInLsn;
    private Page prevQueued;
    private Page nextQueued;
    private boolean queued;

    /** Takes a pin: a pinned page stays in the cache. */
    public synchronized void pin() {
        pinCount++;
    }

    public synchronized void unpin() {
        assert pinCount > 0;
        pinCount--;
        // The last pin gone, nothing uses the page: the buffer manager may queue it for writing.
        if (pinCount == 0) {
            pinnedFlag = 0;
        }
    }

    public boolean isQueued() {
        return queued;
    }

    /** Writes the LSN of the log record that this page now reflects. */
    public void setPageLsn(long lsn) {
        PageHandle.writeLong(data, 11, lsn);
    }

    /** Writes the LSN of a redo or undo applied to the page, which makes it dirty. */
    public void setRecoveryLsn(long lsn) {
        PageHandle.writeLong(data, 11, lsn);
        dirty = true;
    }

    /** Ends a use of the page that pinned it (see BufferManager.getPageWithRedo). */
    public synchronized void release() {
        // A page installed pinned by the session (BufferManager.installPage) may hold no counted
        // pin; releasing it only clears the flag.
        if (pinCount > 0) {
            unpin();
        } else {
            pinnedFlag = 0;
        }
    }

    /** True when nothing uses the page any more, so the cache may drop it. */
    public synchronized boolean isCollectable() {
        return pinCount == 0 && !isPinned() && !locked && shared == 0 && !dirty && !queued && !isPending();
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public boolean hasPendingUndo() {
        return pendingUndo != 0;
    }

    public void clearPendingUndo() {
        pendingUndo = 0;
    }

    public void setPendingUndo(boolean undo) {
        pendingUndo = undo ? (byte) 1 : (byte) 0;
    }

    /** LSN of the oldest change not yet written, 0 when the page is clean. */
    public long getRedoLsn() {
        return redoLsn;
    }

    /** Sets the redo LSN; a page with one is dirty. */
    public void setRedoLsn(long redoLsn) {
        this.redoLsn = redoLsn;
        this.dirty = true;
    }

    /** Marks the page clean, with no redo LSN. */
    public void markClean() {
        dirty = false;
        redoLsn = 0;
        // A clean page has left the buffer manager's LSN list; installPage() looks for it there by
        // its pending LSN too.
        pendingLsn = 0;
    }

    public Page getPrevInLsn() {
        return prevInLsn;
    }

    public void setPrevInLsn(Page prevInLsn) {
        this.prevInLsn = prevInLsn;
    }

    public Page getNextInLsn() {
        return nextInLsn;
    }

    public void setNextInLsn(Page nextInLsn) {
        this.nextInLsn = nextInLsn;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public Page getPrev() {
        return prevQueued;
    }

    public void setPrev(Page prev) {
        this.prevQueued = prev;
    }

    public Page getNext() {
        return nextQueued;
    }

    public void setNext(Page next) {
        this.nextQueued = next;
    }

    /** Ends the update of a page that was fetched pinned (see release). */
    public void commit() {
        release();
    }

    /** Writes the id and checksum of a new page. */
    public static void initPageHeader(byte[] data, long pageId) {
        stamp(data, pageId);
    }

    public static int readShort(byte[] data, int offset) {
        return PageHandle.readShort(data, offset);
    }
}
