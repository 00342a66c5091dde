/*
 * Manages one segment's datafiles and its list of free pages. The first file's header page is the
 * super page, whose offsets 49 and 56 hold the first and last of a chain of alloc pages linked
 * through offset 30. Each alloc page keeps 15-byte entries, an 8-byte lsn then a 56-bit page id,
 * between a consumed offset at 26 and an end offset at 28. allocatePage reuses a listed page whose
 * lsn is old enough, else takes one from the datafiles, while logPageFree and logPageAlloc append
 * entries. Each logged change has a redo method that reapplies it only when the record's lsn is
 * newer than the page's.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;

/**
 * Manages a single segment
 *
 */
public final class ServerSegment {
    private final Database database;
    /**
     * Replaced by a longer copy on each addDatafile, so iterators from iterateDatafiles keep the
     * array they started on and createDatafile can restore the previous array on failure.
     */
    private SegmentFile[] datafiles = new SegmentFile[0];

    /**
     * File that last supplied a page; allocateFromDatafiles tries it before scanning all files.
     */
    private SegmentFile currentDatafile = null;

    private final String segmentId;

    /**
     * Temporary segments skip logging: their log calls become lsn 0, and the redo methods assert
     * they never run for them.
     */
    private final boolean temp;

    /**
     * Initializes the segment
     *
     * @param database the database that owns the segment
     * @param segmentId the segment ID
     * @param temp flag indicating whether this is a temporary segment
     */
    public ServerSegment(Database database, String segmentId, boolean temp) {
        this.segmentId = segmentId;
        this.database = database;
        this.temp = temp;
    }

    public void addDatafile(SegmentFile datafile) {
        SegmentFile[] ns = new SegmentFile[datafiles.length + 1];
        System.arraycopy(datafiles, 0, ns, 0, datafiles.length);
        ns[datafiles.length] = datafile;
        datafiles = ns;
    }

    public ServerCore getServer() {
        return database.getServer();
    }

    public Database getDatabase() {
        return database;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public boolean isTemp() {
        return temp;
    }

    public Iterator<SegmentFile> iterateDatafiles() {
        return Arrays.asList(datafiles).iterator();
    }

    public SegmentFile getFirstDatafile() {
        // Throws ArrayIndexOutOfBoundsException while the segment has no datafile.
        return datafiles[0];
    }

    public void describeIn(DatabaseType databaseDesc) {
        SegmentType segmentDesc = databaseDesc.addNewSegment();
        segmentDesc.setId(segmentId);
        segmentDesc.setTemp(temp);
        for (SegmentFile datafile : datafiles) {
            datafile.describeSegment(segmentDesc);
        }
    }

    /**
     * Creates a new datafile for the segment
     *
     * @param path the path to create the file at
     * @param maxSize the maximum size to set on the file, if 0 no maximum is set
     * @return the file, if successfull, null if stalled in redo recovery
     */
    public synchronized SegmentFile createDatafile(TransactionSession session, String path, long maxSize,
            boolean redo, int redoNumInSegment) {
        ServerCore server = getServer();
        server.checkWritable();

        // The new file's index is the current count. During redo the file is created only if this
        // matches the logged index; otherwise null is returned and nothing changes.
        int numInSegment = datafiles.length;
        if (redo && numInSegment != redoNumInSegment) return null;
        byte[] log = redo ? null :
            BootstrapRecord.createSegmentRecord(numInSegment, getDatabase().getName(), getSegmentId(), path);
        SegmentFile file;
        // Under the server monitor the file is created, appended and recorded through
        // replaceServerFile. If that returns an exception, the old array is restored and the file
        // removed before rethrowing. The log record is null during redo.
        synchronized (server.getMonitor()) {
            file = server.createDataFile(session, this, path,numInSegment);
            SegmentFile[] olddatafiles = datafiles;
            addDatafile(file);
            MinetraException exc = server.replaceServerFile(log);
            if (exc != null) {
                datafiles = olddatafiles;
                server.removeDataFile(file);
                throw exc;
            }
            // Header and size limit are written only outside redo.
            if (!redo) {
                file.createHeader(session);
                if (maxSize != 0) file.setMaxFileSize(session, maxSize);
            }
        }
        return file;
    }

    private long getSuperPageId() {
        return getFirstDatafile().getHeaderId();
    }

    private void writeSuperPage(TransactionSession session, long lsn) {
        long superId = getSuperPageId();
        Page superPage = session.getBufferManager().getPageWithRedo(session.getEngine(), superId, lsn);
        // An lsn of 0 marks a fresh creation, so a page-unused record is logged to get one;
        // logCreationAt passes the logged lsn instead.
        if (lsn == 0) {
            assert(!temp);
            lsn = session.logPageUnused(superId);
        }
        byte[] superData = superPage.getData();
        // offsets 49 and 56 hold the first and last alloc page ids; pointing to itself means none
        PageHandle.writeLong56(superData, 49, superId);
        PageHandle.writeLong56(superData,
        56,
        superId);
        superPage.setLsn(lsn);
        superPage.release();
    }

    public void logCreation(TransactionSession session) {
        if (!temp) writeSuperPage(session, 0);
    }

    public void logCreationAt(TransactionSession session, long lsn) {
        assert(!temp);
        assert(lsn != 0);
        writeSuperPage(session, lsn);
    }

    public void initSuperPageHeader(byte[] headerData, long headerId) {
        assert(temp);
        // Temporary segments write the empty-chain pointers straight into the caller's header
        // buffer, with no logging.
        PageHandle.writeLong56(headerData, 49, headerId);
        PageHandle.writeLong56(headerData, 56, headerId);
    }

    private synchronized long allocateFromDatafiles(TransactionSession session, boolean reserve) {
        long pageid;
        // An allocatePage result of 0 means the file had no page. When every file fails, reserve
        // decides between retrying the first file with false and throwing MAX_FILESIZE_REACHED.
        if (currentDatafile != null) {
            if ((pageid = currentDatafile.allocatePage(session, true)) != 0) return pageid;
        }
        currentDatafile = null;
        for (int i = 0; i < datafiles.length; i++) {
            long pageid1;
            if ((pageid1 = datafiles[i].allocatePage(session, true)) != 0) {
                currentDatafile = datafiles[i];
                return pageid1;
            }
        }
        if (reserve) {
            currentDatafile = getFirstDatafile();
            return currentDatafile.allocatePage(session, false);
        } else {
            throw new MinetraException(MinetraException.MAX_FILESIZE_REACHED);
        }
    }

    private synchronized long reclaimAllocPage(TransactionSession session) {
        long superId = getSuperPageId();
        Page superPage = session.getBufferManager().getPage(session.getEngine(), superId);
        byte[] superData = superPage.getData();
        // A first alloc page equal to the super page means an empty list, so nothing can be
        // reclaimed.
        long oldAllocId = PageHandle.readLong56(superData, 49);
        if (oldAllocId == superId) return 0;
        Page allocPage = session.getBufferManager().getPage(session.getEngine(), oldAllocId);
        byte[] allocData = allocPage.getData();
        int allocOffset = PageHandle.readShort(allocData, 26);
        int freeOffset = PageHandle.readShort(allocData, 28);
        // Entries with lsn 0 were cleared and are skipped. The first live entry is taken only if
        // its lsn is older than the oldest undo lsn (oldest transaction id for temp); otherwise 0
        // sends the caller to the datafiles. Taking it moves offset 26 past it and past any
        // cleared entries before it.
        for (; allocOffset < freeOffset; allocOffset += 15) {
            long allocLSN = PageHandle.readLong(allocData, allocOffset);
            if (allocLSN != 0) {
                long globalUndoLSN = temp ? session.getEngine().getOldestTransactionId()
                                          : session.getEngine().getOldestUndoLsn();
                if (allocLSN >= globalUndoLSN) return 0;
                long newId = PageHandle.readLong56(allocData, allocOffset + 8);
                allocOffset += 15;
                allocPage = session.getBufferManager().fetchPage(session.getEngine(), oldAllocId);
                long lsn = temp ? 0 : session.logAllocate(newId, oldAllocId, allocOffset);
                allocData = allocPage.getData();
                PageHandle.writeShort(allocData, 26, allocOffset);
                allocPage.setLsn(lsn);
                allocPage.release();
                return newId;
                
            }
        }
        // Every entry is cleared or consumed, so the alloc page itself is handed out and the first
        // pointer moves to its successor. If that is the super page the list is empty and the last
        // pointer resets too. E.g. super -> A -> B with A spent: first becomes B and A is
        // returned.
        long newAllocId = PageHandle.readLong56(allocData, 30);
        superPage = session.getBufferManager().fetchPage(session.getEngine(), superId);
        long lsn = temp ? 0 : session.logAllocateSuper(oldAllocId, superId, newAllocId);
        superData = superPage.getData();
        PageHandle.writeLong56(superData, 49, newAllocId);
        if (newAllocId == superId) PageHandle.writeLong56(superData, 56, newAllocId);
        superPage.setLsn(lsn);
        superPage.release();
        return oldAllocId;
    }

    /**
     * Allocates a free page
     *
     * @return the ID of the page
     */
    public long allocatePage(TransactionSession session) {
        // Reclaimed pages come first; only on 0 is a page taken from the datafiles, which throws
        // when no file yields one.
        long pageid = reclaimAllocPage(session);
        if (pageid == 0) pageid = allocateFromDatafiles(session, false);
        return pageid;
    }

    public synchronized void logPageAlloc(TransactionSession session, long pageid, long prevLSN) {
        writeAllocEntry(session, pageid, prevLSN, true);
    }

    public void redoAllocOffset(TransactionSession session, long lsn, long pageid, long allocId, int allocOffset) {
        assert(!temp);
        ServerCore server = session.getEngine();
        Page allocPage = server.getPageCache().getPage(server, allocId);
        // The record is already applied when the page's lsn is at least as high.
        if (lsn <= allocPage.getLsn()) return;

        byte[] allocData = allocPage.getData();
        // The consumed entry is the 15 bytes before allocOffset; the server waits for the lsn
        // stored there before the offset moves past it.
        int oldAllocOffset = allocOffset - 15;
        long allocLSN = PageHandle.readLong(allocData, oldAllocOffset);
        server.waitForLsn(allocLSN);

        allocPage = server.getPageCache().getPageWithRedo(server, allocId, lsn);
        allocData = allocPage.getData();
        PageHandle.writeShort(allocData, 26, allocOffset);
        allocPage.setLsn(lsn);
        allocPage.release();
    }

    public void redoSuperAlloc(TransactionSession session, long lsn, long pageid, long superId, long allocId) {
        assert(!temp);
        Page superPage = session.getBufferManager().getPageWithRedo(session.getEngine(), superId, lsn);
        if (lsn > superPage.getLsn()) {
            byte[] superData = superPage.getData();
            PageHandle.writeLong56(superData, 49, allocId);
            if (allocId == superId) PageHandle.writeLong56(superData, 56, allocId);
            superPage.setLsn(lsn);
        }
        superPage.release();
    }

    public void logAllocEntry(TransactionSession session, long lsn, long pageid, long allocId, int allocOffset,
            long pagelsn) {
        assert(!temp);
        writeAllocEntryAt(session, lsn, pageid, allocId, allocOffset, pagelsn);
    }

    private long allocateNewAllocPage(TransactionSession session, long prevLSN) {
        // The reclaim runs before offset 56 is read because it can change the chain; emptying it
        // resets 56 to the super page. reserve true lets the datafile fallback retry the first
        // file instead of throwing.
        long newAllocId = reclaimAllocPage(session);
        if (newAllocId == 0) newAllocId = allocateFromDatafiles(session, true);
        long superId = getSuperPageId();
        Page superPage = session.getBufferManager().getPage(session.getEngine(), superId);
        byte[] superData = superPage.getData();
        long oldAllocId = PageHandle.readLong56(superData, 56);
        Page newAllocPage = session.getBufferManager().allocatePage(session.getEngine(), newAllocId);
        Page oldAllocPage;
        if (oldAllocId == superId) oldAllocPage = null; else
        oldAllocPage = session.getBufferManager().fetchPage(session.getEngine(), oldAllocId);
        superPage = session.getBufferManager().fetchPage(session.getEngine(), superId);
        long lsn = temp ? 0 : session.logDeallocateSuper(newAllocId, superId, oldAllocId, prevLSN);
        byte[] newAllocData = newAllocPage.getData();
        // A new alloc page points back to the super page at 19, has both offsets at 37, its first
        // entry slot, and ends the chain by pointing at the super page at 30.
        PageHandle.writeLong56(newAllocData, 19, superId);
        PageHandle.writeShort(newAllocData, 26, 37);
        PageHandle.writeShort(newAllocData, 28, 37);
        PageHandle.writeLong56(newAllocData, 30, superId);
        newAllocPage.setLsn(lsn);
        newAllocPage.release();
        if (oldAllocId != superId) {
            byte[] oldAllocData = oldAllocPage.getData();
            PageHandle.writeLong56(oldAllocData, 30, newAllocId);
            oldAllocPage.setLsn(lsn);
            oldAllocPage.release();
        }
        superData = superPage.getData();
        // An empty chain also takes the new page as its first; the last pointer always moves to
        // it.
        if (oldAllocId == superId) PageHandle.writeLong56(superData, 49, newAllocId);
        PageHandle.writeLong56(superData, 56, newAllocId);
        superPage.setLsn(lsn);
        superPage.release();
        return newAllocId;
    }

    private void writeAllocEntry(TransactionSession session, long pageid, long prevLSN, boolean undo) {
        long superId = getSuperPageId();
        Page superPage = session.getBufferManager().getPage(session.getEngine(), superId);
        byte[] superData = superPage.getData();
        long allocId = PageHandle.readLong56(superData, 56);
        // Entries go on the last alloc page. A new one is started when the chain is empty or the
        // next 15-byte entry would run past the page. Successive entries land at 37, 52, 67, and
        // offset 28 holds the next slot.
        if (allocId == superId) allocId = allocateNewAllocPage(session, prevLSN);
        Page allocPage;
        allocPage = allocPage = session.getBufferManager().getPage(session.getEngine(), allocId);
        byte[] allocData = allocPage.getData();
        int allocOffset = PageHandle.readShort(allocData, 28);
        if (allocOffset + 15 > allocData.length) {
            allocId = allocateNewAllocPage(session, prevLSN);
            allocPage = session.getBufferManager().getPage(session.getEngine(), allocId);
            allocData = allocPage.getData();
            allocOffset = PageHandle.readShort(allocData, 28);
        }
        // The stored lsn is what reclaimAllocPage and countFreePages later compare with the oldest
        // undo lsn.
        long pagelsn = temp ? session.getTempPageLsn() : session.getUndoLsn();
        allocPage = session.getBufferManager().fetchPage(session.getEngine(), allocId);
        long lsn;
        // The undo path always logs and asserts a persistent segment; the other path logs only for
        // persistent segments.
        if (undo) {
            assert(!temp);
            lsn = session.logAllocateWithLSN(pageid, allocId, allocOffset, pagelsn, prevLSN);
        } else {
            lsn = temp ? 0 : session.logDeallocateWithLSN(pageid, allocId, allocOffset, pagelsn, prevLSN);
        }
        allocData = allocPage.getData();
        PageHandle.writeLong(allocData, allocOffset, pagelsn);
        PageHandle.writeLong56(allocData, allocOffset + 8, pageid);
        PageHandle.writeShort(allocData, 28, allocOffset + 15);
        allocPage.setLsn(lsn);
        allocPage.release();
    }

    public synchronized void logPageFree(TransactionSession session, long pageid, long prevLSN) {
        writeAllocEntry(session, pageid, prevLSN, false);
    }

    public synchronized void logPageFree(TransactionSession session, long pageid, long allocId, int allocOffset,
            long prevLSN) {
        assert(!temp);
        Page allocPage = session.getBufferManager().fetchPage(session.getEngine(), allocId);
        long lsn = session.logDeallocate(pageid, allocId, allocOffset, prevLSN);
        byte[] allocData = allocPage.getData();
        // Zeroing the entry's lsn clears it without moving any offset; reclaiming, counting and
        // the bit set all skip entries with lsn 0.
        PageHandle.writeLong(allocData, allocOffset, 0);
        allocPage.setLsn(lsn);
        allocPage.release();
    }

    public void redoNewAllocPage(TransactionSession session, long lsn, long pageid, long superId, long oldAlloc) {
        assert(!temp);
        // Redo of allocateNewAllocPage: the new page is rebuilt outright, while the old last alloc
        // page and the super page change only when the record is newer than them.
        Page newPage = session.getBufferManager().replacePage(session.getEngine(), pageid, lsn);
        byte[] newData = newPage.getData();
        PageHandle.writeLong56(newData, 19, superId);
        PageHandle.writeShort(newData, 26, 37);
        PageHandle.writeShort(newData, 28, 37);
        PageHandle.writeLong56(newData, 30, superId);
        newPage.setLsn(lsn);
        newPage.release();
        if (oldAlloc != superId) {
            Page allocPage = session.getBufferManager().getPageWithRedo(session.getEngine(), oldAlloc, lsn);
            if (lsn > allocPage.getLsn()) {
                byte[] allocData = allocPage.getData();
                PageHandle.writeLong56(allocData, 30, pageid);
                allocPage.setLsn(lsn);
            }
            allocPage.release();
        }
        Page superPage = session.getBufferManager().getPageWithRedo(session.getEngine(), superId, lsn);
        if (lsn > superPage.getLsn()) {
            byte[] superData = superPage.getData();
            PageHandle.writeLong56(superData, 56, pageid);
            if (oldAlloc == superId) PageHandle.writeLong56(superData, 49, pageid);
            superPage.setLsn(lsn);
        }
        superPage.release();
    }

    private void writeAllocEntryAt(TransactionSession session, long lsn, long pageid, long allocId, int allocOffset,
            long pagelsn) {
        assert(!temp);
        Page allocPage = session.getBufferManager().getPageWithRedo(session.getEngine(), allocId, lsn);
        // Applied only when the record is newer than the page, so replaying it twice leaves a
        // single entry.
        if (lsn > allocPage.getLsn()) {
            byte[] allocData = allocPage.getData();
            PageHandle.writeLong(allocData, allocOffset, pagelsn);
            PageHandle.writeLong56(allocData, allocOffset + 8, pageid);
            PageHandle.writeShort(allocData, 28, allocOffset + 15);
            allocPage.setLsn(lsn);
        }
        allocPage.release();
    }

    public void redoAllocEntry(TransactionSession session, long lsn, long pageid, long allocId, int allocOffset,
            long pagelsn) {
        assert(!temp);
        writeAllocEntryAt(session, lsn, pageid, allocId, allocOffset, pagelsn);
    }

    public void clearAllocEntry(TransactionSession session, long lsn, long allocId, int allocOffset) {
        assert(!temp);
        Page allocPage = session.getBufferManager().getPageWithRedo(session.getEngine(), allocId, lsn);
        if (lsn > allocPage.getLsn()) {
            byte[] allocData = allocPage.getData();
            PageHandle.writeLong(allocData, allocOffset, 0);
            allocPage.setLsn(lsn);
        }
        allocPage.release();
    }

    /**
     * Counts each alloc page in the chain as one, since reclaimAllocPage can hand it out, plus
     * each live entry older than the oldest undo lsn. E.g. one alloc page with entries of lsn 0, 5
     * and 20 and an oldest undo lsn of 10 gives 1 + 1 = 2. A read-only server reports 0.
     */
    private long countFreePages() {
        long freePages = 0;
        ServerCore server = getServer();
        if (server.isReadOnly()) return 0;
        long globalUndoLSN = temp ? server.getOldestTransactionId() : server.getOldestUndoLsn();
        BufferManager bufferPool = server.getPageCache();
        long superId = getSuperPageId();
        Page superPage = bufferPool.getPage(server, superId);
        byte[] supera = superPage.getData();
        byte[] alloca;
        for (long allocId = PageHandle.readLong56(supera, 49);
                allocId != superId;
                allocId = PageHandle.readLong56(alloca, 30)) {
            freePages++;
            Page allocPage = bufferPool.getPage(server, allocId);
            alloca = allocPage.getData();
            int first = PageHandle.readShort(alloca, 26);
            int last = PageHandle.readShort(alloca, 28);
            // Only entries from offset 26 on are counted; earlier ones were already consumed.
            for (int start = first; start < last; start += 15) {
                long pagelsn = PageHandle.readLong(alloca, start);
                if (pagelsn == 0 || pagelsn >= globalUndoLSN) continue;
                freePages++;
            }
        }
        return freePages;
    }

    /**
     * Returns the actual freespace available in bytes at the moment. Note
     * that due to concurrency issues this value may have changed by the time
     * that it is read because other concurrent transactions may have freed
     * pages, or one of the pages returned in this call has been reallocated
     * by another transaction already. So this method can only be used as
     * a hint about the amount of free space.
     *
     * @return the free bytes
     */
    public synchronized long getFreeBytes() {
        return countFreePages() * getServer().getPageSize();
    }

    /**
     * Each file adds its page count minus one; the segment counts as empty only when the free
     * count equals that total exactly.
     */
    private void verifyFreePageCount() {
        long totalPages = 0;
        for (int i = 0; i < datafiles.length; i++) {
            long pages = datafiles[i].getNumPages();
            totalPages += pages - 1;
        }
        if (countFreePages() != totalPages) throw new MinetraException(MinetraException.SEGMENT_NOT_EMPTY, getSegmentId());
    }

    /**
     * Dropping the segment needs it empty outside redo; during redo the check is skipped.
     */
    public synchronized void commit(boolean redo) {
        if (!redo) verifyFreePageCount();
        database.dropSegment(this, datafiles, redo);
    }

    /**
     * Returns a BitSet containing 1-bits for every allocated page
     *
     * @return BitSet containing allocated pages
     */
    public BitSet getPageBitSet() {
        // Handles exactly one datafile. Bits 1 to pages-1 start set (the upper bound of set is
        // exclusive) and bit 0 stays clear. Each alloc page and each entry with a non-zero lsn,
        // whatever its age, is then cleared, leaving the allocated pages. E.g. 5 pages and an
        // alloc page at local 3 listing local 4 leave bits 1 and 2.
        assert(datafiles.length == 1);
        SegmentFile file = getFirstDatafile();
        int pages = (int) file.getNumPages();
        BitSet bits = new BitSet();
        bits.set(1, pages);

        long superId = getSuperPageId();
        ServerCore server = getServer();
        BufferManager bufferPool = server.getPageCache();
        Page superPage = bufferPool.getPage(server, superId);
        byte[] supera = superPage.getData();
        byte[] alloca;
        for (long allocId = PageHandle.readLong56(supera,
                49);
                allocId != superId;
                allocId = PageHandle.readLong56(alloca,
                        30)) {
            // Every listed page must lie in this file and be cleared only once.
            assert(PageStore.getFileNumber(allocId) == file.getId());
            int bit = (int) ServerCore.localPageNumber(allocId);
            assert(bits.get(bit));
            bits.clear(bit);
            Page allocPage = bufferPool.getPage(server, allocId);
            alloca = allocPage.getData();
            int first = PageHandle.readShort(alloca, 26);
            int last = PageHandle.readShort(alloca, 28);
            for (int start = first; start < last; start += 15) {
                long pagelsn = PageHandle.readLong(alloca, start);
                if (pagelsn == 0) continue;
                long pageid = PageHandle.readLong56(alloca, start + 8);
                assert(PageStore.getFileNumber(pageid) == file.getId());
                bit = (int) ServerCore.localPageNumber(pageid);
                assert(bits.get(bit));
                bits.clear(bit);
            }
        }
        return bits;
    }

}
