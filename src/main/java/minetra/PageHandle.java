package minetra;

import com.minetra.error.MinetraException;

import java.util.Collection;

/**
 * This class is an interface to storage pages.
 * It manages both memory caching and locking for the single database page
 * it represents.
 */

public final class PageHandle {
    /**
     * Construct a PageHandle in the unlocked state.
     */
    public PageHandle(AbstractSession s, long pid) {
        // A new handle holds only the page id; the page itself is fetched on first data access.
        session = s;
        pageId = pid;
        state = UNLOCKED_STATE;
    }

    /**
     * Attach a loaded page to this handle.
     */
    public void attach(Page p) {
        assert !p.isDiscarded();
        assert p.getSession() == session;
        state = READOK_STATE;
        pageImpl = p;
    }

    public String toString() {
        return  super.toString() +
            " pageid = 0x" + Long.toHexString(pageId) +
            " state = " + state +
            " pageImpl = " + pageImpl +
            " session = " + session;
    }

    /**
     * Handle states.
     */
    private static final byte UNATTACHED_STATE = 0;       // No loaded page
    /**
     * The numeric order matters: tests against WRITEOK_STATE count READOK_STATE (3) as at or above
     * it, and only UNATTACHED and UNLOCKED below it.
     */
    private static final byte UNLOCKED_STATE = 1;         // Only the page id
    private static final byte READOK_STATE = 3;           // Loaded for reading
    private static final byte WRITEOK_STATE = 2;          // Loaded for writing

    private final long pageId;

    private Page pageImpl;

    private final AbstractSession session;

    private PageHandle nextPage;

    private PageHandle prevPage;

    /**
     * lockState is 0 with no lock, 1 after a read lock and 2 after a write lock.
     */
    private byte state, lockState;


    /**
     * Get the buffer manager of this handle's session.
     */
    private BufferManager getBufferManager() {
        return session.getBufferManager();
    }

    /**
     * Extract the pageId of an existing page
     */
    public static long pageIdOf(byte[] data) {
        return Page.readPageId(data);
    }

    /**
     * Return the page id of this page
     */
    public long getPageId() {
        return pageId;
    }

    /**
     * Fetch the Page belonging to this handle from the session.
     */
    private Page fetchPageImpl(int readOrWrite) {

        session.checkOpen();
        session.checkTransaction();

        // A handle that was committed, invalidated or discarded cannot refetch its page and fails
        // with error 111 until attach is called.
        if (state == UNATTACHED_STATE) {
            throw new MinetraException(
			MinetraException.OBJECT_CLOSED,
			getClass().getName() + '(' + pageId + ')');
        }
		
        assert state == UNLOCKED_STATE;

        // Pending session work is flushed before the page is looked up.
        session.flushPending();

        Page p = session.lockPage(
            pageId,
            readOrWrite);

        pageImpl = p;
            
        p.attachHandle(this);
	
        return p;
    }

    /**
     * Load the page data.
     */
    public byte[] getData(int lockMode) {
		
        Page p = pageImpl;

        // An attached page is returned as is, whatever lockMode is asked for; lockMode only
        // matters on the first fetch.
        if (p == null) {
            p = fetchPageImpl(lockMode);
        }

        return p.getData();
    }

    /**
     * Read the page data.
     */
    public byte[] readData() {
        // Mode 0 fetches for reading and mode 2 for writing; loadDataForUpdate fetches with mode
        // 1.
        return getData(0);
    }

    /**
     * Write the page data.
     */
    public byte[] writeData() {
        return getData(2);
    }

    /**
     * Load the page data for update, copying the page when it is not yet
     * writable. If touch is set, the owner page is touched.
     */
    public byte[] loadDataForUpdate(boolean touch) {

        session.checkOpen();
        if (!AbstractSession.isTemporaryPage(pageId)) session.checkUpdatable();
        session.checkTransaction();

        Page p = pageImpl;

        // Only an UNATTACHED or UNLOCKED handle is copied; a READOK or WRITEOK handle returns its
        // current bytes unchanged.
        if (state < WRITEOK_STATE) {
            if (p == null) {
				
                if (state == UNATTACHED_STATE)
                    throw new MinetraException(
			MinetraException.OBJECT_CLOSED,
			getClass().getName() + '(' + pageId + ')');
				
		p = session.lockPage(pageId, 1);
            } else {
                // The shared page loses this handle before the private copy replaces it.
                p.detachHandle(this);
                pageImpl = null;
            }

            // Have a look what we got
            byte[] d = p.getData();
            int type = PageHandle.readPageType(d);
            long o = PageHandle.readOwnerId(d);

            // A page of any type other than 1 starts an owner update on its owner first.
            if (type != 1) {
                session.beginOwnerUpdate();
                session.lockOwnerPage(o, 1);
            }
			
            // An owner elsewhere is loaded for update with touch false, so the touch never
            // cascades beyond one level, and it happens before this page is copied.
            if (touch && o != pageId) {
                // Touch the owner page
                PageHandle old = session.getPage(o);
                byte[] od = old.loadDataForUpdate(false);
                PageNode.touch(od);
            }
            session.flushPending();

            // Copy the page
            BufferManager bufferMgr = getBufferManager();
            p = bufferMgr.copyPage(pageId, p, this, true);

            pageImpl = p;
            // The copy is a fresh write-loaded page, so the handle leaves any list it was linked
            // into.
            nextPage = prevPage = null;
            state = WRITEOK_STATE;

            // A page that owns itself is touched only after copying, so the touch lands on the
            // writable copy.
            if (touch && o == pageId) {
                PageNode.touch(p.getData());
            }
        }
        return p.getData();
    }

    /**
     * Prepare this page's data for update.
     */
    public byte[] getDataForUpdate() {
        return loadDataForUpdate(true);
    }

    /**
     * Get this page's session.
     */
    public AbstractSession getSession() {
        return session;
    }

    /**
     * Read the ownerId field from a raw page.
     * @see #writeOwnerId(byte[], long)
     */
    public static long readOwnerId(byte[] raw) {
        // The owner id is a 7-byte big-endian field at bytes 19 to 25, directly followed by the
        // page type byte at 26.
        return readLong56(raw, 19);
    }

    /**
     * Get the ownerId field from read-loaded page.
     * @see #readOwnerId(byte[])
     */
    public long getOwnerId() {
		// Reading the owner id fetches the page for reading if it is not attached yet.
		return readOwnerId(readData());
    }

    /**
     * Read the locked ownerId field from a raw page.
     * @see #readOwnerId(byte[])
     */
    public long getOwnerIdLocked(int lockMode) {
		return readOwnerId(getData(lockMode));
    }

    /**
     * Write the ownerId field into a raw page.
     * @see #readOwnerId(byte[])
     */
    public static void writeOwnerId(byte[] raw, long ownerId) {
        writeLong56(raw, 19, ownerId);
    }

    /**
     * Set the ownerId field of a write-loaded page.
     * @see #writeOwnerId(byte[], long)
     */
    public void setOwnerId(long ownerId) {
        // Setting a field goes through getDataForUpdate, which copies the page and touches its
        // owner.
        writeOwnerId(getDataForUpdate(), ownerId);
    }

    /**
     * Read the pageType field of a raw page.
     * @see #writePageType(byte[], int)
     */
    public static int readPageType(byte[] raw) {
        return readUnsignedByte(raw, 26);
    }

    /**
     * Get the pageType field of a read-loaded page.
     * @see #readPageType(byte[])
     */
    public int getPageType() {
		return readPageType(readData());
    }

    /**
     * Write the pageType field of a raw page.
     * @see #readPageType(byte[])
     */
    public static void writePageType(byte[] raw, int pageType) {
        writeByte(raw, 26, pageType);
    }

    /**
     * Set the pageType field of a write locked page.
     * @see #writePageType(byte[], int)
     */
    public void setPageType(int pageType) {
        writePageType(getDataForUpdate(), pageType);
    }

    public PageHandle getNextPage() {
        return nextPage;
    }

    public void setNextPage(PageHandle n) {
        nextPage = n;
    }

    public PageHandle getPrevPage() {
        return prevPage;
    }

    public void setPrevPage(PageHandle n) {
        prevPage = n;
    }

    /**
     * Changes this handle's state to UNLOCKED_STATE.
     * Page must be the page to detach from.
     */
    public void detach(Page p) {
        // Only the page this handle is attached to may detach it.
        assert pageImpl == p : toString() + " " + p;
	
        pageImpl = null;
        nextPage = prevPage = null;
        state = UNLOCKED_STATE;
    }

    /**
     * Flush page contents.
     */
    public void flush() {
        // Both write-loaded and read-loaded handles are flushed; only WRITEOK_STATE passes
        // isLastModified as true.
        assert state >= WRITEOK_STATE;
        boolean isLastModified = (state == WRITEOK_STATE);
        session.updatePage(pageImpl, isLastModified);

        state = UNLOCKED_STATE;
    }

    /**
     * Flush page contents if the page is loaded.
     */
    public void flushIfDirty() {
        if (state < WRITEOK_STATE) {
            return;
        }
        flush();
    }

    /**
     * Commit page contents.
     */
    public void commit() {
        if (state < WRITEOK_STATE) {
            return;
        }
        // After commit the handle is UNATTACHED, so later data access throws error 111 until
        // attach is called.
        BufferManager bufferManager = getBufferManager();
        bufferManager.registerPage(session, pageImpl);
            
        invalidate();
    }

    /**
     * Release the impl, do not change the state (needed for
     * invalidate and discard).
     */
    private void releaseImpl() {
        Page p = pageImpl;
        if (p != null) {
            p.detachHandle(this);
            pageImpl = null;
        }
    }

    /**
     * Release page contents.
     */
    public void invalidate() {
        releaseImpl();
        state = UNATTACHED_STATE;
    }

    /**
     * Release page contents but don't clear the dirty bit.
     */
    public void discard() {
        // Unlike invalidate, the page still lists this handle after discard.
        state = UNATTACHED_STATE;
        pageImpl = null;  // Important: do not release!
    }

    /**
     * Commit page and dispose of contents.
     */
    public void commitPage() {
        commit();
    }

    /**
     * Load data from transaction session.
     */
    public byte[] loadData(TransactionSession txn) {
        Page p = pageImpl;
        if (p != null) {
            // A page id below the transaction's oldest undo LSN keeps the attached page;
            // otherwise it is released and looked up again.
            if (p.getPageId() < txn.getUndoLsn()) {
                return p.getData();
            }
            releaseImpl(); 
        }
        p = txn.lookupCached(pageId);
        pageImpl = p;
        // lookupCached must return a page for this id; a null result throws NullPointerException
        // here.
        p.attachHandle(this);
        return p.getData();
    }

    /**
     * Reload data from transaction session.
     */
    public byte[] reloadData(TransactionSession txn) {
        releaseImpl();
        return loadData(txn);
    }
  
    /**
     * Get the Segment that I'm part of.
     */
    public AbstractSegment getOwningSegment() {
	// Temporary pages get a new RamSegment on every call, so two calls never return the same
	// object.
	if (AbstractSession.isTemporaryPage(pageId)) {
	    return new RamSegment(session.getDatabaseRef(), session);
	}
	return session.getSegment(pageId);
    }

    /** Sets the lock state without a check and gives the one it replaces (see PageNode.checkPermission). */
    byte markLockState(byte newState) {
        byte held = lockState;
        lockState = newState;
        return held;
    }

    private void acquireReadLock() {
		
        long ownerId = getOwnerId();
        // Locks are taken on the owner page: a page owned by another delegates to it, and only a
        // page that owns itself is checked by PageNode.
        if (ownerId == pageId) { // Quick page or master of extended page
            // Marked read while its own check runs: the check reads the page's additional
            // permissions through its getters, which ask for this read lock again.
            lockState = 1;
            if (! PageNode.canRead(this)) {
                lockState = 0;
                throw new MinetraException(MinetraException.ACCESS_DENIED);
            }
        } else {
            // Lock the master page instead
            PageHandle master = session.getPage(ownerId);
            master.ensureReadLock();
        }
        // A refused lock throws error 102 and leaves lockState 0.
        lockState = 1;
    }
	
    /**
     * Acquire a read lock on this page unless one is already held.
     */
    public void ensureReadLock() {
        // A held write lock also satisfies a read request.
        if (lockState == 0) {
            acquireReadLock();
        }
    }

    private void acquireWriteLock() {
		
        long ownerId = getOwnerId();
        if (ownerId == pageId) { // Quick page or master of extended page
            if (! PageNode.canWrite(this)) {
                throw new MinetraException(MinetraException.ACCESS_DENIED);
            }
        } else {
            // Lock the master page instead
            PageHandle master = session.getPage(ownerId);
            master.ensureWriteLock();
        }
        lockState = 2;
    }
	
    /**
     * Acquire a write lock on this page unless one is already held.
     */
    public void ensureWriteLock() {
        // A read lock (1) is upgraded by going through acquireWriteLock again.
        if (lockState != 2) {
            acquireWriteLock();
        }
    }
	
    // Utility methods to write into buffers
    public static void writeByte(byte[] data, int offset, int valueb) {
	data[offset] = (byte)valueb;
    }
    
    public static int readUnsignedByte(byte[] data, int offset) {
	return data[offset] & 0xFF;
    }

    public static void writeShort(byte[] data, int offset, int vals) {
	data[offset] = (byte)(vals >>> 8);
	data[offset+1] = (byte)vals;
    }
    
    /**
     * Multi-byte helpers are big-endian. The result is unsigned, 0 to 65535; readInt below is
     * signed because its top byte is not masked.
     */
    public static int readShort(byte[] data, int offset) {
	return ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }
    
    public static void writeInt(byte[] data, int offset, int vali) {
	data[offset] = (byte)(vali >>> 24);
	data[offset+1] = (byte)(vali >>> 16);
	data[offset+2] = (byte)(vali >>> 8);
	data[offset+3] = (byte)vali;
    }
    
    public static int readInt(byte[] data, int offset) {
	return data[offset]<<24 | (data[offset+1] & 0xFF)<<16 | 
	    (data[offset+2] & 0xFF)<<8 | (data[offset+3] & 0xFF);
    }
    
    /**
     * Only the low 56 bits are stored; e.g. 0x0102030405060708 is stored as 02 03 04 05 06 07 08.
     */
    public static void writeLong56(byte[] data, int offset, long vall) {
	data[offset] = (byte) (vall >>> 48);
	data[offset+1] = (byte) (vall >>> 40);
	data[offset+2] = (byte) (vall >>> 32);
	data[offset+3] = (byte) (vall >>> 24);
	data[offset+4] = (byte) (vall >>> 16);
	data[offset+5] = (byte) (vall >>> 8);
	data[offset+6] = (byte) vall;
    }
    
    /**
     * The top byte is not masked, so bit 55 sign-extends: FF followed by six zero bytes reads as
     * -2^48. Values from -2^55 to 2^55-1 round-trip exactly.
     */
    public static long readLong56(byte[] data, int offset) {
	return ((long) data[offset] << 48) | 
	    ((long) (data[offset+1] & 0xFF) << 40) | 
	    ((long) (data[offset+2] & 0xFF) << 32) | 
	    ((long) (data[offset+3] & 0xFF) << 24) | 
	    ((long) (data[offset+4] & 0xFF) << 16) | 
	    ((long) (data[offset+5] & 0xFF) << 8) | 
	    ((long) (data[offset+6] & 0xFF));
    }


    public static void writeLong(byte[] data, int offset, long vall) {
	data[offset]   = (byte) (vall >>> 56);
	data[offset+1] = (byte) (vall >>> 48);
	data[offset+2] = (byte) (vall >>> 40);
	data[offset+3] = (byte) (vall >>> 32);
	data[offset+4] = (byte) (vall >>> 24);
	data[offset+5] = (byte) (vall >>> 16);
	data[offset+6] = (byte) (vall >>> 8);
	data[offset+7] = (byte) vall;
    }
    
    public static long readLong(byte[] data, int offset) {
	return ((long) data[offset] << 56) | 
	    ((long) (data[offset+1] & 0xFF) << 48) | 
	    ((long) (data[offset+2] & 0xFF) << 40) | 
	    ((long) (data[offset+3] & 0xFF) << 32) | 
	    ((long) (data[offset+4] & 0xFF) << 24) | 
	    ((long) (data[offset+5] & 0xFF) << 16) | 
	    ((long) (data[offset+6] & 0xFF) << 8) | 
	    ((long) (data[offset+7] & 0xFF));
    }
    
    /**
     * Read a string from a buffer
     * @param data Buffer to read from
     * @param offset offset to begin at
     * @param end   exclusive index to stop reading from buffer
     * @return  a String read from buffer
     */
    public static String readString(byte[] data, int offset, int end) {
	// Each char takes at least one byte, so end - offset chars is always enough room.
	char[] overflow = new char[end - offset];
	int pos = offset;
	int len = 0;
	while (pos < end) {
	    char c;
	    int val = data[pos++];
	    // Byte layout shared with writeString: 0x01 to 0x7F is one char plus one; a lead byte 0x80
	    // to 0xBF (below -64 signed) carries the top 6 bits of a two-byte char; 0xC0 and above
	    // introduce a three-byte char with the full 16 bits following.
	    if (val >= 0) {
		c = (char) (val - 1);
	    } else {
		// Multi-byte encoded char
		int val1 = data[pos++] & 0xFF;
		if (val < -64) {
		    c = (char) (((val & 0x3F) << 8) | val1);
		} else {
		    val1 = val1 << 8;
		    int val2 = data[pos++] & 0xFF;
		    c = (char) (val1 | val2);
		}
	    }
	    overflow[len++] = c;
	}
	return new String(overflow, 0, len);
    }

    /**
     * Read a zero-terminated string, add it to the accumulator and
     * return the offset after the terminator.
     */
    public static int readStringInto(byte[] data, int offset,
				     Collection<? super String> accumulator) {
	StringBuffer buf = new StringBuffer();
	char c;
	while (true) {
	    int val = data[offset++];
	    // Single-byte chars are stored as c+1, so 0 never occurs inside a string and can end it;
	    // the returned offset points past that zero byte.
	    if (val > 0) {
		c = (char) (val - 1);
	    } else {
		if (val == 0) break;
		// Multi-byte encoded char
		int val1 = data[offset++] & 0xFF;
		if (val < -64) {
		    c = (char) (((val & 0x3F) << 8) | val1);
		} else {
		    val1 <<= 8;
		    int val2 = data[offset++] & 0xFF;
		    c = (char) (val1 | val2);
		}
	    }
	    buf.append(c);
	}
	accumulator.add(buf.toString());
	return offset;
    }

    /**
     * Calculate the number of bytes needed to encode a string.
     * @param s String to encode
     * @return Number of bytes required to store the string.
     */
    public static int getStringSize(String s) {
        if (s == null) return 0;
        final int len = s.length();
        int result = 0;
	
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Sizes match writeString: below 0x7F one byte, below 0x4000 two, else three. 0x7F
            // itself takes two bytes since c+1 would be 0x80, a lead byte.
            if (c < 0x007F) {
                ++ result;
            } else {
                if (c < 0x4000) {
		    result += 2;
		} else {
		    result += 3;
		}
            }
        }
        return result;
    }
	
    /**
     * Write a string into a raw mode buffer.
     * @param d Buffer to overwrite
     * @param offset offset to begin writing at
     * @param s String to write
     */
    public static void writeString(byte[] d, int offset, String s) {
        // The caller must leave getStringSize(s) bytes from offset; no terminator is written.
        if (s == null) return;
        final int len = s.length();
	
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x007F) {
		// Example: 'A' (0x41) is written as 0x42; 0x00E9 as 0x80 0xE9; 0x4E2D as 0xC0 0x4E 0x2D.
		d[offset++] = (byte) (c+1);
            } else {
                if (c < 0x4000) {
		    d[offset++] = (byte) ((c >>> 8) | 0x80);
		    d[offset++] = (byte) c;
		} else {
		    d[offset++] = (byte) 0xC0;
		    d[offset++] = (byte) (c >>> 8);
		    d[offset++] = (byte) c;
		}
            }
        }
    }

    // The record code reads and writes pages under these names too.

    public byte[] getWritableData() {
        return getDataForUpdate();
    }

    public byte[] getBytesForUpdate() {
        return getDataForUpdate();
    }

    public byte[] getBytesForWrite() {
        return getDataForUpdate();
    }

    public byte[] writableBytes() {
        return getDataForUpdate();
    }

    public byte[] getBytes() {
        return readData();
    }

    public byte[] bytes() {
        return readData();
    }

    public void markWritable() {
        writeData();
    }

    public void load() {
        writeData();
    }

    /**
     * Pin the page of this handle: its data is loaded and the handle stays attached to it until the
     * session commits or flushes the handle. Node accessors pin without unpinning, so this takes no
     * counted pin on the cached page; those belong to the buffer manager and the transaction (see
     * TransactionSession.trackPage), which drop them when the transaction ends.
     */
    public void pin() {
        readData();
    }

    /**
     * See {@link #pin}: the attachment ends with commit or flush, so there is nothing to drop here.
     */
    public void unpin() {
    }

    public static int getShort(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static void putShort(byte[] data, int offset, int value) {
        writeShort(data, offset, value);
    }

    public static int getByte(byte[] data, int offset) {
        return readUnsignedByte(data, offset);
    }

    public static void putByte(byte[] data, int offset, int value) {
        writeByte(data, offset, value);
    }

    public static void putInt(byte[] data, int offset, int value) {
        writeInt(data, offset, value);
    }

    public static long getLong(byte[] data, int offset) {
        return readLong(data, offset);
    }

    public static void putLong(byte[] data, int offset, long value) {
        writeLong(data, offset, value);
    }

    /** A page reference is a 7-byte page id. */
    public static long getPageRef(byte[] data, int offset) {
        return readLong56(data, offset);
    }

    public static void putPageRef(byte[] data, int offset, long pageId) {
        writeLong56(data, offset, pageId);
    }

    public static long getOwnerPage(byte[] raw) {
        return readOwnerId(raw);
    }

    public static void setOwnerPage(byte[] raw, long ownerId) {
        writeOwnerId(raw, ownerId);
    }

    public static int encodedLength(String s) {
        return getStringSize(s);
    }

    public static int utf8Length(String s) {
        return getStringSize(s);
    }

    public static void putString(byte[] data, int offset, String s) {
        writeString(data, offset, s);
    }

    public static void writeUtf8(byte[] data, int offset, String s) {
        writeString(data, offset, s);
    }

    public static String getString(byte[] data, int offset, int end) {
        return readString(data, offset, end);
    }

    public static String readUString(byte[] data, int offset, int end) {
        return readString(data, offset, end);
    }

    public static String readUtf8(byte[] data, int offset, int end) {
        return readString(data, offset, end);
    }

    public byte[] getWritableBytes() {
        return getDataForUpdate();
    }

    public byte[] bytesForUpdate() {
        return getDataForUpdate();
    }

    public byte[] dataForUpdate() {
        return getDataForUpdate();
    }

    public byte[] getWritableBody() {
        return getDataForUpdate();
    }

    public byte[] getBody() {
        return readData();
    }

    public byte[] getData() {
        return readData();
    }

    public static void setPageType(byte[] raw, int pageType) {
        writePageType(raw, pageType);
    }
}
