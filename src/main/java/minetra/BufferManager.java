package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
    The BufferManager is responsible for fetching, pinning, and creating
    database pages, and for associating them with MinetraSessions.  It is
    responsible for keeping track of the dirty pages, their redo
    log sequence numbers, and of performing writes during fuzzy
    checkpoints.
*/
public final class BufferManager implements IndexedLongStore
{
    private static final Logger log = Logger.getLogger(
        BufferManager.class.getName());

    private final PageStore server;
    private final PageCache pageCache;
    private final int bucketCount; /* Same as pageCache.getCachePages()*/
    private final Page[] buckets; /* Hash buckets for active pages*/

    private Page lsnHead; // Oldest redoLSN
    private Page lsnTail; // Newest redoLSN

    // Queue of dirty pages waiting write to disk
    private final PageQueue dirtyQueue = new PageQueue();
    private boolean writesSuspended;    // True if flusher must sleep
    private Flusher flusher;

    private long pagesLoaded;   // For cache statistics
    private long pagesCreated;  // For cache statistics
    private long pagesCopied;   // For cache statistics

    public BufferManager(PageStore server, PageCache pageCache)
    {
        this.server = server;
        this.pageCache = pageCache;
        // The bucket count must be positive, or bucketIndex() divides by zero. It equals the cache
        // size, so chains stay short while the cache is full.
        this.bucketCount = pageCache.getCachePages();
        buckets = new Page[bucketCount];
    }

    public void startFlusher(ServerCore localServer)
    {
        // The Thread constructor used by Flusher places this thread in localServer's thread group.
        flusher = new Flusher(localServer);
        // As a daemon, a flusher that is still running does not keep the JVM alive.
        flusher.setDaemon(true);
        flusher.start();
    }

    /** Discards the pages owned by this buffer manager, lets the
        flusher drain its queue and waits for the flusher thread to end.
    */
    public void stopFlusher()
    {
        // Owned pages are discarded before the queue is told to finish, and the call is made even
        // when no flusher was started.
        discardOwnedPages();
        if (flusher == null) {
            return;
        }

        flusher.drainQueue();
        boolean interrupted = false;
        // Interrupts do not end the wait, so shutdown always waits for the flusher to exit. The
        // interrupt status is restored afterwards.
        for (;;) {
            try {
                flusher.join();
                break;
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Wake up all threads waiting on the page cache.
        synchronized (pageCache) {
            pageCache.notifyAll();
        }
    }

    /** Discards the pages owned by this buffer manager and lets the
        flusher drain its queue, without waiting for it.
    */
    public void wakeFlusher()
    {
        discardOwnedPages();
        if (flusher == null) {
            return;
        }
        flusher.drainQueue();
    }

    private int getPageSize()
    {
        return server.getCacheSize();
    }

    public int getCachePages()
    {
        return pageCache.getCachePages();
    }

    /** Map a page-id to a hash bucket.  The sign bit is masked off so
        that the bucket index is never negative.
    */
    private int bucketIndex(long pageid)
    {
        // Java's % keeps the sign of the dividend, so without the mask a negative id would give a
        // negative index. For example, with 1000 buckets, Long.MIN_VALUE + 5 masks to 5 and lands
        // in bucket 5.
        return (int)((pageid & 0x7fffffffffffffffl) % bucketCount);
    }

    /** This function is the same as lookupPage(), but it avoids
        calling bucketIndex() when the caller already knows the bucket.
    */
    private Page findPage(long pageid, int hash)
    {
        // This loop takes no lock. Callers that change the chains hold pageCache, and getPage()
        // repeats the search under the lock.
        for (Page p=buckets[hash] ; p != null; p=p.getNextInBucket()) {
            if (p.getPageId() == pageid) {
                return p;
            }
        }
        return null;
    }

    private void addToBucket(long pageid, Page pageImpl, int hash)
    {
        assert(Thread.holdsLock(pageCache));
        assert(findPage(pageid, hash) == null);
        // New pages are pushed onto the head of the chain.
        pageImpl.setNextInBucket(buckets[hash]);
        buckets[hash] = pageImpl;
    }

    /** Remove a page from its bucket list.
    */
    public void removeFromBucket(Page pageImpl)
    {
        assert(Thread.holdsLock(pageCache));
        long id = pageImpl.getPageId();
        int hash = bucketIndex(id);
        Page prev = null;
        for (Page cur=buckets[hash]; cur != null; ) {
            Page next = cur.getNextInBucket();
            if (cur == pageImpl) {
                if (prev == null) {
                    buckets[hash] = next;
                } else {
                    prev.setNextInBucket(next);
                }
                // The removed page's link is cleared so it no longer points into the chain. A page
                // not found in the chain leaves the buckets unchanged.
                cur.setNextInBucket((Page)null);
                break;
            }
            prev = cur;
            cur = next;
        }
    }

    /** Wait once on the page cache while the flusher still has queued
        pages.  Returns false when there is nothing to wait for or the
        wait was interrupted; throws when the flusher is gone.
    */
    private boolean awaitFlusherProgress()
    {
        // The caller must hold the pageCache monitor, or wait() throws
        // IllegalMonitorStateException.
        if (flusher != null && !dirtyQueue.isEmpty()) {
            // If the flusher is dead or finished while pages are still queued, the queue can never
            // empty, so this throws instead of waiting forever.
            if (flusher.isAlive() && !flusher.isIdle()) {
                try {
                    pageCache.wait();
                    return true;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            throw new MinetraException(
                MinetraException.INTERNAL_ERROR,
                "buffer flusher terminated");
        }
        return false;
    }

    private void awaitFlushCapacity()
    {
        synchronized (pageCache) {
            // trim() is checked again after every wakeup. The loop also ends when writes are
            // suspended, when nothing is queued, or when the wait is interrupted.
            while (pageCache.trim()) {

                // Keep waiting for the flusher while the cache asks to be
                // trimmed, unless writes are suspended.

                if (writesSuspended || !awaitFlusherProgress()) {
                    break;
                }
            }
        }
    }

    /**
     * The list is kept in ascending redo LSN order from lsnHead to lsnTail, and a page with an
     * equal LSN goes after the existing ones. The scan starts at the tail, so the usual newest LSN
     * is appended at once. For example, inserting 15 into 10,20,30 steps back from 30 past 20 and
     * links 15 between 10 and 20.
     */
    private void insertByLsn(Page pageImpl)
    {
        assert(Thread.holdsLock(pageCache));
        long redoLSN = pageImpl.getRedoLsn();
        // A redo LSN of zero means the page is not in the list, so zero must never be inserted.
        assert(redoLSN != 0);
        if (lsnTail == null) {
            lsnHead = pageImpl;
            lsnTail = pageImpl;
        } else if (lsnTail.getRedoLsn() > redoLSN) {
            for (Page next = lsnTail;;) {
                Page prev = next.getPrevInLsn();
                if (prev == null || prev.getRedoLsn() <= redoLSN) {

                    // 'next' goes after 'pageImpl'
                    pageImpl.setPrevInLsn(prev);
                    pageImpl.setNextInLsn(next);
                    next.setPrevInLsn(pageImpl);

                    // 'prev' goes before 'pageImpl'
                    if (prev == null) {
                        // Reaching the front without finding a smaller LSN makes the page the new
                        // head.
                        assert(lsnHead == next);
                        lsnHead= pageImpl;
                    } else {
                        prev.setNextInLsn(pageImpl);
                    }
                    break;
                }
                next = prev;
            }
        } else {
            pageImpl.setPrevInLsn(lsnTail);
            lsnTail.setNextInLsn(pageImpl);
            lsnTail = pageImpl;
        }
    }

    /** unlinkFromLsnList() unlinks a single page from the list.
    */
    private void unlinkFromLsnList(Page pageImpl)
    {
        // The page must currently be in the list. Its own links are cleared so a later
        // insertByLsn() starts from null links.
        assert(Thread.holdsLock(pageCache));
        Page prev = pageImpl.getPrevInLsn();
        Page next = pageImpl.getNextInLsn();
        pageImpl.setPrevInLsn(null);
        pageImpl.setNextInLsn(null);
        if (prev == null) {
            assert(lsnHead == pageImpl);
            lsnHead = next;
        } else {
            prev.setNextInLsn(next);
        }
        if (next == null) {
            assert(lsnTail == pageImpl);
            lsnTail = prev;
        } else {
            next.setPrevInLsn(prev);
        }
    }

    /** Take oldpage out of the lsn list and put newpage in its place.
    */
    private void replaceInLsnList(Page oldpage, Page newpage)
    {
        // newpage takes oldpage's exact position, so the order holds only if newpage carries the
        // same redo LSN. Callers set it first.
        assert(Thread.holdsLock(pageCache));
        Page prev = oldpage.getPrevInLsn();
        Page next = oldpage.getNextInLsn();
        oldpage.setPrevInLsn(null);
        oldpage.setNextInLsn(null);
        newpage.setPrevInLsn(prev);
        newpage.setNextInLsn(next);
        if (prev == null) {
            assert(lsnHead == oldpage);
            lsnHead = newpage;
        } else {
            prev.setNextInLsn(newpage);
        }
        if (next == null) {
            assert(lsnTail == oldpage);
            lsnTail = newpage;
        } else {
            next.setPrevInLsn(newpage);
        }
        // Out of the list, the old image keeps no redo LSN: discardPage() unlinks by it.
        oldpage.markClean();
    }

    /** Queue dirty pages for writing to disk whose redo log sequence
        number is below limit, skipping pinned and locked pages.  The
        pages are not waited on.
    */
    public void queuePagesBefore(long limit)
    {
        synchronized (pageCache) {
            // The list is sorted, so the scan stops at the first page whose LSN reaches limit.
            for (Page p=lsnHead; p !=  null && p.getRedoLsn() < limit;
                 p=p.getNextInLsn()) {
                if (!p.isPinned() && !p.isLocked()) {
                    flushPage(p);
                }
            }
        }
    }

    /** Find the Page structure for a particular page-id, uses the
        hash array.  lookupPage() is unsynchronized.
    */
    public Page lookupPage(long pageid)
    {
        return findPage(pageid, bucketIndex(pageid));
    }

    /** If the page is not in memory, a new page of the right size is
        created and associated with the page-id.
    */
    public Page getPage(ServerCore localServer, long pageid)
    {
        int hash = bucketIndex(pageid);
        Page pageImpl = findPage(pageid, hash);
        if (pageImpl == null) {
            // The page is built outside the lock to keep the critical section short. If another
            // thread adds the same id first, extra is dropped, but pagesLoaded still counts it.
            Page extra = Page.create(pageid, getPageSize(), this);
            ++pagesLoaded;
            synchronized (pageCache) {
                pageImpl = findPage(pageid, hash);
                if (pageImpl == null) {
                    pageImpl = extra;
                    addToBucket(pageid, pageImpl, hash);
                    pageCache.addActive(pageImpl);
                }
            }
            // The capacity wait runs after the lock is released, and only when the first lookup
            // missed.
            awaitFlushCapacity();
        }
        pageImpl.ensureLoaded(localServer);
        return pageImpl;
    }

    public void attachPage(Page newpage, PageHandle page)
    {
        synchronized (pageCache) {

            // A page built from a handle must wait until writes are
            // no longer suspended.
            if (page != null) {
                // awaitNotSuspended() requires the pageCache lock held by this block.
                awaitNotSuspended();
            }
            pageCache.addActive(newpage);
        }
        awaitFlushCapacity();
    }

    private Page createPage(long pageid, PageHandle page, boolean addToRing)
    {
        Page newpage = (page == null)
            ? Page.createNew(pageid, getPageSize(), this)
            : Page.createWithHandle(pageid, getPageSize(), this, page);
        if (addToRing) {
            attachPage(newpage, page);
        }
        return newpage;
    }

    /** newPage() always creates a new page and adds it to the page
        cache.
    */
    public Page newPage(long pageid, PageHandle page)
    {
        Page newpage = createPage(pageid, page, true);
        ++pagesCreated;
        return newpage;
    }

    /** Unlike newPage(), copyPage() adds the page to the page cache
        only when the caller requests it.  The data after the page
        header is copied from oldpage.
    */
    public Page copyPage(long pageid, Page oldpage, PageHandle page,
                         boolean addToRing)
    {
        Page newpage = createPage(pageid, page, addToRing);
        ++pagesCopied;
        byte[] olddata = oldpage.getData();
        byte[] newdata = newpage.getData();
        // The first 19 bytes of newpage keep what createPage() put there. For 4096-byte pages,
        // 4077 bytes are copied starting at offset 19. The copy throws IndexOutOfBoundsException
        // if newdata is shorter than olddata.
        int skip = 19;
        System.arraycopy(olddata, skip, newdata, skip, olddata.length-skip);
        return newpage;
    }


    // Sets the redo LSN of the page, using the log's current LSN when
    // none is given, and links it into the lsn list.
    private void markDirty(ServerCore localServer, Page pageImpl, long redoLSN)
    {
        assert(Thread.holdsLock(pageCache));
        // A redo LSN of zero means none was given, and the log's current LSN is used.
        if (redoLSN == 0) {
            redoLSN = localServer.getLogManager().getNextLsn();
        }
        pageImpl.setRedoLsn(redoLSN);
        insertByLsn(pageImpl);
    }

    /** Get a pinned page, marking it dirty with the given redo LSN if
        it has none yet.
    */
    public Page getPageWithRedo(ServerCore localServer, long pageid,
                                long redoLSN)
    {
        int hash = bucketIndex(pageid);
        boolean added = false;
        Page pageImpl;
        synchronized (pageCache) {
            // New pins are held back while writes are suspended.
            awaitNotSuspended();
            pageImpl = findPage(pageid, hash);
            if (pageImpl == null) {
                pageImpl = Page.create(pageid, getPageSize(), this);
                ++pagesLoaded;
                addToBucket(pageid, pageImpl, hash);
                pageCache.addActive(pageImpl);
                added = true;
            } else if (pageCache.reclaimFromWash(pageImpl)) {
                added = true;
            }
            pageImpl.pin();
            // A dirty page keeps its redo LSN and its place in the LSN list.
            pageImpl.setPinned(true);
            if (pageImpl.getRedoLsn() == 0) {
                markDirty(localServer, pageImpl, redoLSN);
            }
        }
        // The capacity wait happens outside the lock and only when the active set grew.
        if (added) {
            awaitFlushCapacity();
        }
        pageImpl.ensureLoaded(localServer);
        return pageImpl;
    }

    public Page fetchPage(ServerCore localServer, long pageid)
    {
        return getPageWithRedo(localServer, pageid, /*redoLSN*/ 0);
    }


    /** Evict a page from the current page buffer pool.  The page
        must be unlocked.
    */
    private void evictPage(Page oldpage, boolean force)
    {
        assert(Thread.holdsLock(pageCache));
        assert(!oldpage.isLocked());
        removeFromBucket(oldpage);
        // A page with pending undo is pinned while its dirty state is dropped, and the undo flag
        // is cleared if it is still set.
        if (oldpage.hasPendingUndo()) {
            oldpage.pin();
            releaseDirtyPage(oldpage);
            if (oldpage.hasPendingUndo()) {
                oldpage.clearPendingUndo();
            }
            oldpage.unpin();
        }
        // Only collectable pages are retired unless force is set. discardPage() always forces.
        if (oldpage.isCollectable() || force) {
            pageCache.retire(oldpage);
        }
    }

    /** fetchPage(), with the page locked for the caller, who unlocks it.
    */
    public Page fetchPageForUpdate(ServerCore localServer, long pageid)
    {
        Page pageImpl = fetchPage(localServer, pageid);
        pageImpl.lock();
        return pageImpl;
    }

    /** getPageWithRedo() with the given redo LSN, with the page locked for
        the caller, who unlocks it.
    */
    public Page fetchPageAsOf(ServerCore localServer, long pageid, long redoLSN)
    {
        Page pageImpl = getPageWithRedo(localServer, pageid, redoLSN);
        pageImpl.lock();
        return pageImpl;
    }

    /** A new image of the page (see replacePage()), locked for the caller,
        who unlocks it.
    */
    public Page fetchPageForUpdateAt(ServerCore localServer, long pageid, long redoLSN)
    {
        Page pageImpl = replacePage(localServer, pageid, redoLSN);
        pageImpl.lock();
        return pageImpl;
    }

    /** Create a new page for pageid, evicting any page already present
        for that id and taking over its pending redo LSN.
    */
    public Page replacePage(ServerCore localServer, long pageid,
                            long logRedoLSN)
    {
        Page pageImpl = Page.createNew(pageid, getPageSize(), this);
        ++pagesCreated;
        pageImpl.pin();
        pageImpl.setPinned(false);
        int hash = bucketIndex(pageid);
        synchronized (pageCache) {
            awaitNotSuspended();
            Page oldpage = findPage(pageid, hash);
            if (oldpage != null) {
                evictPage(oldpage, false);
            }
            long oldRedoLSN;

            // Taking over the old page's redo LSN keeps its place in the list, so the oldest
            // redo LSN does not move. Otherwise the new page is dirtied at logRedoLSN, or at the
            // current LSN when logRedoLSN is zero.
            if (oldpage != null && (oldRedoLSN = oldpage.getRedoLsn())
                != 0) {
                pageImpl.setRedoLsn(oldRedoLSN);
                replaceInLsnList(oldpage, pageImpl);
            } else {
                markDirty(localServer, pageImpl, logRedoLSN);
            }
            addToBucket(pageid, pageImpl, hash);
            pageCache.addActive(pageImpl);
        }
        awaitFlushCapacity();
        return pageImpl;
    }

    /** Same as replacePage() with a redo LSN of 0.
     */
    public Page allocatePage(ServerCore localServer, long pageid)
    {
        return replacePage(localServer, pageid, /*currentLsn*/ 0);
    }

    public void registerPage(AbstractSession session, Page pageImpl)
    {
        pageCache.releaseToSession(session, pageImpl);
    }

    public void updatePageRedo(TransactionSession session, Page pageImpl,
                               long redoLSN)
    {
        synchronized (pageCache) {
            // A dirty page keeps its redo LSN and its place in the LSN list.
            if (pageImpl.getRedoLsn() == 0) {
                markDirty(session.getEngine(), pageImpl, redoLSN);
            }
        }
    }

    public void installPage(TransactionSession session, long pageid,
                               Page newpage, boolean hasUndoRecord)
    {
        int hash = bucketIndex(pageid);
        synchronized (pageCache) {
            Page oldpage = findPage(pageid, hash);
            if (oldpage != null) {
                evictPage(oldpage, false);
            }
            addToBucket(pageid, newpage, hash);
            newpage.setPendingUndo(hasUndoRecord);
            long redoLSN;
            if (oldpage != null && (redoLSN = oldpage.getPendingLsn())
                != 0) {
                // A newpage that is already linked is unlinked first, so it is not in the list
                // twice after taking oldpage's slot.
                if (newpage.getRedoLsn() != 0) {
                    unlinkFromLsnList(newpage);
                }
                newpage.setRedoLsn(redoLSN);
                replaceInLsnList(oldpage, newpage);
            } else if (oldpage != null && oldpage != newpage
                       && (redoLSN = oldpage.getRedoLsn()) != 0) {
                // The old image is still dirty in the LSN list. It must never be written after
                // the new one, so it leaves the list: the new image takes its place when the old
                // redo LSN is the older one (the oldest redo LSN does not move), otherwise the
                // new image keeps its own.
                if (newpage.getRedoLsn() == 0 || redoLSN < newpage.getRedoLsn()) {
                    if (newpage.getRedoLsn() != 0) {
                        unlinkFromLsnList(newpage);
                    }
                    newpage.setRedoLsn(redoLSN);
                    replaceInLsnList(oldpage, newpage);
                } else {
                    unlinkFromLsnList(oldpage);
                }
                oldpage.markClean();
            }
            // Only pinned pages are tracked by the session.
            if (newpage.isPinned()) {
                session.trackPage(newpage);
            }
            pageCache.promote(newpage);
        }
    }

    /** Put a page instance into the bucket list in place of any page
        with the same id, without waiting for flusher capacity.
    */
    public void putPage(long pageid, Page pageImpl)
    {
        int hash = bucketIndex(pageid);
        synchronized (pageCache) {
            Page oldpage = findPage(pageid, hash);
            if (oldpage != null) {
                removeFromBucket(oldpage);
                pageCache.discardIfCollectable(oldpage);
            }
            // A discarded page is not put back, so the id can end up with no page in its bucket.
            if (!pageImpl.isDiscarded()) {
                addToBucket(pageid, pageImpl, hash);
            }
        }
    }

    /** If the page is dirty, unlink it from the lsn list and mark it
        clean.
    */
    private void releaseDirtyPage(Page pageImpl)
    {
        assert(Thread.holdsLock(pageCache));
        if (pageImpl.isDirty()) {
            long redoLSN = pageImpl.getRedoLsn();
            // A dirty page with a zero redo LSN was never linked, so there is nothing to unlink.
            if (redoLSN != 0) {
                unlinkFromLsnList(pageImpl);
            }
            pageImpl.markClean();
        }
    }

    /** Called by the flusher once a page has been written.
    */
    private void releasePage(Page pageImpl)
    {
        // Unlinking, dequeuing and unpinning happen under one lock, so waiters never see the page
        // half released.
        synchronized (pageCache) {
            releaseDirtyPage(pageImpl);
            dirtyQueue.remove(pageImpl);
            pageCache.unpin(pageImpl);
        }
    }

    /** Returns the oldest redo LSN of the dirty pages, or
        Long.MAX_VALUE if there are none.
    */
    public synchronized long getOldestRedoLsn()
    {
        synchronized (pageCache) {
            Page head = lsnHead;
            return (head == null)
                ? Long.MAX_VALUE
                : head.getRedoLsn();
        }
    }

    private void discardPage(Page pageImpl)
    {
        evictPage(pageImpl, /*force*/true);
        // Callers hold the pageCache lock, which evictPage() asserts.
        if (pageImpl.getRedoLsn() != 0) {
            unlinkFromLsnList(pageImpl);
        }
    }


    public void discardFilePages(int fileid)
    {
        synchronized (pageCache) {
            for (Iterator itr = pageCache.pageIterator(); itr.hasNext(); ) {
                Page pageImpl = (Page)itr.next();
                if (pageImpl.getBufferPool() == this &&
                    PageStore.getFileNumber(pageImpl.getPageId()) == fileid) {
                    discardPage(pageImpl);
                }
            }
            // Waits until the dirty queue is empty, and throws if the flusher ends with pages
            // still queued.
            while (awaitFlusherProgress())
                ;
        }
    }

    private void discardOwnedPages()
    {
        synchronized (pageCache) {
            for (Iterator itr = pageCache.pageIterator(); itr.hasNext(); ) {
                Page pageImpl = (Page)itr.next();
                if (pageImpl.getBufferPool() == this) {
                    discardPage(pageImpl);
                }
            }
        }
    }

    /** Queue all the dirty pages and wait for them.
    */
    public void flushAll()
    {
        flushPagesBefore(Long.MAX_VALUE);
        // These hold only if no page was locked, because flushPagesBefore() skips locked pages.
        assert(lsnHead == null);
        assert(lsnTail == null);
    }

    /** Flush a single page, i.e. send it to the flusher.  The page
        must not be locked.
    */
    public void flushPage(Page pageImpl)
    {
        assert(!pageImpl.isLocked());
        // A page already waiting is not queued twice. The queue holds a pin, which the flusher
        // drops in releasePage() once the page is written.
        if (pageImpl.isQueued()) {
            return;
        }
        pageImpl.pin();
        dirtyQueue.append(pageImpl, true);
    }

    /** flushPagesBefore() flushes the pending pages that have a
        redoLSN less than the argument and waits until they are
        written.  flushAll() uses it to write all pages to disk.
    */
    public void flushPagesBefore(long systemRedoLSN)
    {
        boolean interrupted = false;
        synchronized (pageCache) {
          Outer:
            for (;;) {
                boolean addedSome = false;
                // Locked pages are skipped entirely, so the method can return with locked pages
                // still below the limit. Pinned pages keep the wait going but are not queued until
                // a later pass finds them unpinned.
                for (Page p=lsnHead; p != null &&
                         p.getRedoLsn() < systemRedoLSN;
                     p=p.getNextInLsn()) {
                    if (p.isLocked()) {
                        continue;
                    }
                    addedSome = true;
                    if (!p.isPinned()) {
                        flushPage(p);
                    }
                }
                if (!addedSome) {
                    break;
                }
                // Wait until the flusher has emptied the dirty queue.
                for (;;) {
                    // Without a live, unfinished flusher the queue would never drain, so this
                    // throws rather than waits. With no flusher at all, the method still returns
                    // normally when nothing needs flushing.
                    if (flusher == null || !flusher.isAlive()
                        || flusher.isIdle()) {
                        throw new MinetraException(
                            MinetraException.INTERNAL_ERROR,
                            "buffer flusher terminated");
                    }
                    try {
                        // An interrupt is recorded and the wait continues. The interrupt status is
                        // restored at the end.
                        pageCache.wait();
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    }
                    // The scan restarts once the queue is empty, because pages may have been
                    // unpinned or dirtied in the meantime.
                    if (dirtyQueue.isEmpty()) {
                        continue Outer;
                    }
                }
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    private void awaitNotSuspended()
    {
        assert(Thread.holdsLock(pageCache));
        boolean interrupted = false;
        // The while loop covers spurious wakeups, and interrupts do not end the wait.
        while (writesSuspended) {
            try {
                pageCache.wait();
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Suspend writes to disk by the flusher thread, optionally
        flushing all changed pages first.
    */
    public void suspendWrites(boolean flushCache)
    {
        synchronized (pageCache) {
            // Suspension does not nest, so a second call throws.
            if (writesSuspended) {
                throw new MinetraException(
                    MinetraException.INVALID_PARAMETER,
                    "Disk writes are already suspended");
            }
            writesSuspended = true;
            // Waiters in awaitFlushCapacity() wake up, see the flag and stop waiting for the
            // flusher.
            pageCache.notifyAll();
        }

        if (flushCache) {
            // The flag is set before flushing, so new page fetches and replacements block in
            // awaitNotSuspended() while the cache is written out.
            flushPagesBefore(Long.MAX_VALUE);
        }

        if (flusher != null) {
            dirtyQueue.drainAndWait();
        }
    }

    /** Resume writes to disk by the flusher thread.
    */
    public void resumeWrites()
    {
        if (flusher != null) {
            // The queue is reset before the flag is cleared and the waiters are woken.
            dirtyQueue.resetClosing();
        }
        synchronized (pageCache) {
            writesSuspended = false;
            pageCache.notifyAll();
        }
    }

    /** Background thread that writes the pages queued on the dirty
        queue.
    */
    private final class Flusher extends Thread
    {
        private final ServerCore server;
        public final BufferManager owner = BufferManager.this;

        public Flusher(ServerCore localServer)
        {
            super(localServer, "buffer flusher");
            server = localServer;
        }

        public void run()
        {
            try {
                for (;;) {
                    Page pageImpl = getDirtyQueue(owner).take();
                    // A null from take() ends the thread.
                    if (pageImpl == null) {
                        return;
                    }
                    // The page is written first and released afterwards, so it stays queued and
                    // pinned until it is on disk.
                    pageImpl.flush(server);
                    releasePageFor(owner, pageImpl);
                }
            } catch (InterruptedException e) {
                getLogger().log(Level.WARNING,
                                "Flusher interrupted", e);
            } catch (RuntimeException rte) {
                getLogger().log(Level.SEVERE,
                                "RuntimeException in flusher", rte);
                // The exception is logged and then rethrown, so the thread still dies with it.
                throw rte;
            } catch (Error err) {
                getLogger().log(Level.SEVERE,
                                "Error in flusher", err);
                throw err;
            } finally {
                // The cleanup finishes the queue and wakes all waiters, so blocked threads see the
                // flusher is idle and throw. Failures during cleanup are only logged, so the
                // original throwable still propagates.
                try {
                    drainQueue();
                    synchronized(getPageCache(owner)) {
                        getPageCache(owner).notifyAll();
                    }
                } catch (Throwable t) {
                    getLogger().log(Level.WARNING,
                                    "Exception in flusher cleanup", t);
                }
            }
        }

        /* Tell the dirty queue to finish.
        */
        public void drainQueue()
        {
            getDirtyQueue(owner).finish();
        }

        public boolean isIdle()
        {
            return getDirtyQueue(owner).isFinished();
        }
    }

    /**
     * The order of these names matches indexes 0 to 2 in getLong() and setLong().
     */
    private static final String[] statNames = {
        "cache pages loaded",
        "cache pages created",
        "cache pages copied",
    };

    public String[] getNames()
    {
        return statNames;
    }

    public long getLong(int index)
    {
        switch (index) {
        case 0:
            return pagesLoaded;
        case 1:
            return pagesCreated;
        case 2:
            return pagesCopied;
        // no default:
        }
        // An index outside 0 to 2 throws.
        throw new MinetraException(MinetraException.INTERNAL_ERROR);
    }

    public void setLong(int index, long value)
    {
        switch (index) {
        case 0:
            pagesLoaded = value;
            return;
        case 1:
            pagesCreated = value;
            return;
        case 2:
            pagesCopied = value;
            return;
        // no default:
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR);
    }

    /** Accessors used by the Flusher thread.
    */
    private static PageQueue getDirtyQueue(BufferManager manager)
    {
        return manager.dirtyQueue;
    }

    private static void releasePageFor(BufferManager manager, Page pageImpl)
    {
        manager.releasePage(pageImpl);
    }

    private static Logger getLogger()
    {
        return log;
    }

    private static PageCache getPageCache(BufferManager manager)
    {
        return manager.pageCache;
    }

    // The segment files reach the cache under these names.

    public Page getPage(ServerCore localServer, long pageid, long redoLSN)
    {
        return getPageWithRedo(localServer, pageid, redoLSN);
    }

    /** A fresh image of the page (see replacePage()): the caller writes all of it. */
    public Page getPageForUpdate(ServerCore localServer, long pageid, long redoLSN)
    {
        return replacePage(localServer, pageid, redoLSN);
    }

    public Page getPageForUpdate(ServerCore localServer, long pageid)
    {
        return fetchPage(localServer, pageid);
    }
}
