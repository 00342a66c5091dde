package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.util.ArrayList;
import java.util.Iterator;

public final class PageBTree extends AbstractRecordStore {
   private final TransactionSession session;
   private final long rootPage;
   public static final boolean $assertionsDisabled = !ClassLiteral.getClass("minetra/PageBTree").desiredAssertionStatus();

   public PageBTree(TransactionSession session, long rootpage) {
      this.session = session;
      this.rootPage = rootpage;
   }

   private final ServerCore getServer() {
      return this.session.getEngine();
   }

   private final LockTable getLatchManager() {
      return this.getServer().getLatchTable();
   }

   private final void latchPage(long id) {
      this.getLatchManager().lockShared(id);
   }

   private final boolean tryLatchPage(long id) {
      return this.getLatchManager().tryLockShared(id);
   }

   private final void unlatchPage(long id) {
      this.getLatchManager().waitWhileWriteLocked(id);
   }

   private final void unlatchPageExclusive(long id) {
      this.getLatchManager().lockExclusive(id);
   }

   private final boolean tryLatchPageExclusive(long id) {
      return this.getLatchManager().tryLockExclusive(id);
   }

   private final void latchPageExclusive(long id) {
      this.getLatchManager().waitWhileLocked(id);
   }

   private final boolean tryLatchPageShared(long id) {
      return this.getLatchManager().tryUpgrade(id);
   }

   private final void unlatchPageShared(long id) {
      this.getLatchManager().downgrade(id);
   }

   private final void releaseLatchUpdate(long id) {
      this.getLatchManager().unlockShared(id);
   }

   private final BufferManager getBufferPool() {
      return this.session.getBufferManager();
   }

   private final Page fetchPage(long id) {
      return this.getBufferPool().getPage(this.getServer(), id);
   }

   private final byte[] getPageData(long id) {
      return this.fetchPage(id).getData();
   }

   /**
    * In read-only mode pages come from the session's page handle. Otherwise they come from the
    * buffer pool, and each read may schedule cleanup of the page.
    */
   private final byte[] readPageData(long id) {
      if (this.session.getReadOnlyMode()) {
         PageHandle page = this.session.getPage(id);
         return page.loadData(this.session);
      } else {
         byte[] data = this.getPageData(id);
         scheduleCleanup(this.session, data, id);
         return data;
      }
   }

   private final Page fetchPageAtLsn(long id, long lsn) {
      return this.getBufferPool().getPageWithRedo(this.getServer(), id, lsn);
   }

   private final Page fetchPageForUpdate(long id) {
      return this.getBufferPool().fetchPage(this.getServer(), id);
   }

   private final Page fetchPageForUpdateAtLsn(long id, long lsn) {
      return this.getBufferPool().getPageForUpdate(this.getServer(), id, lsn);
   }

   private final Page newPage(long id) {
      return this.getBufferPool().allocatePage(this.getServer(), id);
   }

   // Page header: level at 27, key count at 28, options at 30. Leaf pages also hold the value size (34),
   // the deletion flag (35), the deletion LSN (36), the previous page LSN (44) and the back (52) and forward (59) links.
   private static final int getLevel(byte[] data) {
      return PageHandle.getByte(data, 27);
   }

   private static final void setLevel(byte[] data, int level) {
      PageHandle.putByte(data, 27, level);
   }

   private static final int getNkeys(byte[] data) {
      return PageHandle.getShort(data, 28);
   }

   private static final void setNkeys(byte[] data, int nkeys) {
      PageHandle.putShort(data, 28, nkeys);
   }

   private static final void setOptions(byte[] data, int options) {
      PageHandle.putInt(data, 30, options);
   }

   /**
    * From offset 34 on, internal pages hold their first child reference, so leaf-only fields
    * assert level 0.
    */
   private static final int getValueSize(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getByte(data, 34);
      }
   }

   private static final void setValueSize(byte[] data, int valuesize) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putByte(data, 34, valuesize);
      }
   }

   private static final boolean isDuplicateFlag(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getByte(data, 35) != 0;
      }
   }

   private static final void setDirtyFlag(byte[] data, boolean flag) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putByte(data, 35, flag ? 1 : 0);
      }
   }

   private static final long getDeletionLsn(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getLong(data, 36);
      }
   }

   private static final void setDeletionLsn(byte[] data, long lsn) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putLong(data, 36, lsn);
      }
   }

   public static final long getPrevLsn(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getLong(data, 44);
      }
   }

   private static final void setPrevLsn(byte[] data, long lsn) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putLong(data, 44, lsn);
      }
   }

   private static final long getBackPage(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getPageRef(data, 52);
      }
   }

   private static final void setBackPage(byte[] data, long back) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putPageRef(data, 52, back);
      }
   }

   private static final long getForwardPage(byte[] data) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         return PageHandle.getPageRef(data, 59);
      }
   }

   private static final void setForwardPage(byte[] data, long forw) {
      if (!$assertionsDisabled && getLevel(data) != 0) {
         throw new AssertionError();
      } else {
         PageHandle.putPageRef(data, 59, forw);
      }
   }

   // Key offsets are stored as a slot array growing down from the end of the page.
   private static final int getKeyOffset(byte[] data, int n) {
      // Slot n sits at data.length - 2(n + 1), and slot nkeys holds the free-space start, so n
      // keys use n + 1 slots. Example: in a 4096-byte array slot 0 is at 4094.
      return PageHandle.getShort(data, data.length - 2 * (n + 1));
   }

   private static final void setKeyOffset(byte[] data, int n, int v) {
      PageHandle.putShort(data, data.length - 2 * (n + 1), v);
   }

   private static void initPage(TransactionSession session, long rootpage, int valuesize, int options, long lsn, long prevLSN) {
      Page page = session.getBufferManager().getPageForUpdate(session.getEngine(), rootpage, lsn);
      byte[] data = page.getData();
      PageHandle.setOwnerPage(data, rootpage);
      PageHandle.setPageType(data, 10);
      setOptions(data, options);
      // Each stored value carries a leading flag byte, so a value size of 8 is kept as 9. Slot 0 =
      // 66 marks an empty leaf whose entries and free space both start at 66.
      setValueSize(data, valuesize + 1);
      setKeyOffset(data, 0, 66);
      // lsn 0 means a new index, and the creation is logged. Redo passes the logged LSN, so
      // nothing is logged twice.
      if (lsn == 0L) {
         lsn = session.logCreateIndex(rootpage, valuesize, options, prevLSN);
      }

      page.setLsn(lsn);
      page.release();
   }

   public static long createIndex(TransactionSession session, ServerSegment segment, int valuesize, int options) {
      long prevLSN = session.getLastLSN();
      long rootpage = segment.allocatePage(session);
      initPage(session, rootpage, valuesize, options, 0L, prevLSN);
      PageBTree index = new PageBTree(session, rootpage);
      index.unlatchPageExclusive(rootpage);
      // Moves the just-initialised contents to a new page, leaving the root as an internal page
      // over one empty leaf. Descents such as insertIntoTree and openCursor rely on the root never
      // being a leaf. The root page id stays fixed, since root splits move contents down.
      index.splitRoot();
      return rootpage;
   }

   public void clearLogged(long prevLSN) {
      this.flush();
      this.session.logClearIndex(this.rootPage, prevLSN);
   }

   public static void initIndexPageAt(TransactionSession session, long lsn, long rootpage, int valuesize, int options) {
      initPage(session, rootpage, valuesize, options, lsn, 0L);
   }

   // Returns -2/2 when the parts differ in a byte, -1/1 when one is a prefix of the other, 0 when equal.
   private static int compareKeyParts(byte[] p1, int offs1, int len1, byte[] p2, int offs2, int len2) {
      int minlen = Math.min(len1, len2);

      for(int i = 0; i < minlen; ++i) {
         int c1 = p1[offs1 + i];
         int c2 = p2[offs2 + i];
         if (c1 != c2) {
            // Bytes compare unsigned: 0x80 sorts after 0x7F although it is -128 as a Java byte.
            return (c1 & 255) < (c2 & 255) ? -2 : 2;
         }
      }

      if (len1 == len2) {
         return 0;
      } else {
         return len1 == minlen ? -1 : 1;
      }
   }

   private static int compareKeyAt(byte[] key, byte[] data, int offset, int keylen) {
      return compareKeyParts(key, 0, key.length, data, offset, keylen);
   }

   public static int compareKeys(byte[] k1, byte[] k2) {
      return compareKeyAt(k1, k2, 0, k2.length);
   }

   /**
    * Returns how many keys compare at least limit with key, which is the index of the child to
    * follow. With limit 0, a key equal to a separator goes to its right, and a proper prefix of it
    * goes left.
    */
   private static int searchNodeIndex(byte[] data, byte[] key, int limit) {
      int nkeys = getNkeys(data);
      int low = 0;

      int high = nkeys;
      while(high > low) {
         int mid = (low + high) / 2;
         int offset = getKeyOffset(data, mid);
         // Internal keys store no length. It is the gap to the next slot less the 7-byte child
         // reference after each key; slots 41 and 51 give a 3-byte key.
         int end = getKeyOffset(data, mid + 1) - 7;
         int keylen = end - offset;
         int cmp = compareKeyAt(key, data, offset, keylen);
         if (cmp >= limit) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      return low;
   }

   private static int searchKeyIndex(byte[] data, byte[] key) {
      return searchNodeIndex(data, key, 0);
   }

   /**
    * Internal layout from 34: child 0, key 0, child 1, key 1, and so on. Child n is the 7-byte
    * reference just before slot n's offset.
    */
   private static long getChildPage(byte[] data, int n) {
      int offset = getKeyOffset(data, n) - 7;
      return PageHandle.getPageRef(data, offset);
   }

   private static long searchChildPage(byte[] data, byte[] key, int limit) {
      int k = searchNodeIndex(data, key, limit);
      return getChildPage(data, k);
   }

   private static long findChildPage(byte[] data, byte[] key) {
      return searchChildPage(data, key, 0);
   }

   private static byte[] getKeyAt(byte[] data, int n) {
      int offset = getKeyOffset(data, n);
      int len = PageHandle.getShort(data, offset);
      byte[] key = new byte[len];
      System.arraycopy(data, offset + 2, key, 0, len);
      return key;
   }

   private static byte[] getValueAt(byte[] data, int offset) {
      int len = getValueSize(data) - 1;
      byte[] value = new byte[len];
      System.arraycopy(data, offset + 1, value, 0, len);
      return value;
   }

   /**
    * key is the whole search key: key bytes, flag byte, value bytes. valuesize includes the flag,
    * so the stored length covers the key bytes only and the first value follows directly.
    */
   private static void writeLeafEntry(byte[] key, byte[] dest, int offset, int valuesize) {
      int keylen = key.length - valuesize;
      PageHandle.putShort(dest, offset, keylen);
      System.arraycopy(key, 0, dest, offset + 2, key.length);
   }

   private static void shiftSlots(byte[] src, int from, int to, byte[] dest, int shift, int movelen) {
      for(int i = from; i <= to; ++i) {
         setKeyOffset(dest, i, getKeyOffset(src, i + shift) + movelen);
      }

   }

   // Returns 0 if the page has no room, 1 if the entry was added or revived, 2 if it is already present.
   private static int insertIntoLeaf(byte[] data, byte[] searchKey) {
      int valuesize = getValueSize(data);
      int nkeys = getNkeys(data);
      int freeend = data.length - 2 * (nkeys + 1);
      int freespace = PageHandle.getShort(data, freeend);
      int low = 0;
      int high = nkeys - 1;

      int mid;
      int offset;
      int end;
      int offs;
      int h;
      while(true) {
         if (high < low) {
            // A new key needs its bytes plus a 2-byte length and a 2-byte slot. Example: 3 key
            // bytes with value size 9 give a 12-byte search key, needing 16 free bytes between
            // data end and slot array.
            if (searchKey.length + 2 + 2 > freeend - freespace) {
               return 0;
            }

            int start = getKeyOffset(data, low);
            offs = searchKey.length + 2;
            System.arraycopy(data, start, data, start + offs, freespace - start);
            writeLeafEntry(searchKey, data, start, valuesize);

            // Slots low+1 to nkeys+1 move up one index and shift by the entry size. Slot low stays
            // and now points at the new entry.
            for(mid = nkeys + 1; mid > low; --mid) {
               PageHandle.putShort(data, data.length - 2 * (mid + 1), PageHandle.getShort(data, data.length - 2 * mid) + offs);
            }

            setNkeys(data, nkeys + 1);
            return 1;
         }

         mid = (low + high) / 2;
         offset = getKeyOffset(data, mid);
         int keylen = PageHandle.getShort(data, offset);
         int cmp = compareKeyParts(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
         if (cmp == 0) {
            int nodeoffset = offset + 2 + keylen;
            end = getKeyOffset(data, mid + 1);
            offs = 0;
            h = (end - nodeoffset) / valuesize - 1;

            while(true) {
               int m = (offs + h) / 2;
               int mo = nodeoffset + valuesize * m;
               int cmp2 = compareKeyParts(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
               if (cmp2 == 0) {
                  // Flag 0 means already present. A deleted copy is revived rather than stored
                  // twice, and the revival counts as an insert.
                  if (data[mo] == 0) {
                     return 2;
                  }

                  data[mo] = 0;
                  return 1;
               }

               if (cmp2 > 0) {
                  offs = m + 1;
               } else {
                  h = m - 1;
               }

               if (h < offs) {
                  // Adding a value to an existing key needs no new slot, only valuesize bytes.
                  if (freeend - freespace < valuesize) {
                     return 0;
                  }

                  nodeoffset += valuesize * offs;
                  System.arraycopy(data, nodeoffset, data, nodeoffset + valuesize, freespace - nodeoffset);
                  System.arraycopy(searchKey, searchKey.length - valuesize, data, nodeoffset, valuesize);
                  shiftSlots(data, mid + 1, nkeys, data, 0, valuesize);
                  return 1;
               }
            }
         }

         if (cmp > 0) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      }
   }

   /**
    * Deleted entries may be dropped only once the page's latest deletion LSN is below the engine's
    * oldest undo LSN. Until then undoDeleteKey may need to find the entry and clear its flag, and
    * it asserts that it does.
    */
   private static boolean isReclaimable(TransactionSession session, byte[] data) {
      if (!isDuplicateFlag(data)) {
         return false;
      } else {
         long deletionLSN = getDeletionLsn(data);
         if (!$assertionsDisabled && deletionLSN == 0L) {
            throw new AssertionError();
         } else {
            return deletionLSN < session.getEngine().getOldestUndoLsn();
         }
      }
   }

   /**
    * A leaf with no keys and no links is the only leaf and stays. One with a neighbour can be
    * unlinked.
    */
   private static boolean isEmptyLinkedPage(byte[] data) {
      return getNkeys(data) != 0 ? false : getForwardPage(data) != 0L || getBackPage(data) != 0L;
   }

   public static void scheduleCleanup(TransactionSession session, byte[] data, long pageid) {
      if (isEmptyLinkedPage(data) || isReclaimable(session, data)) {
         IndexCleaner.scheduleCleanup(session, pageid);
      }

   }

   private static boolean removeDeletedEntries(byte[] data) {
      int valuesize = getValueSize(data);
      boolean found = false;
      int nkeys = getNkeys(data);
      int newnkeys = 0;
      int start = 66;
      int newstart = 66;

      // Compacts in place. newstart never passes start or offset, so bytes only move left and
      // nothing unread is overwritten. Values with a nonzero flag byte are dropped, and a key left
      // with no values is dropped with them.
      for(int i = 0; i < nkeys; ++i) {
         boolean keycopied = false;
         int end = getKeyOffset(data, i + 1);
         int keylen = 2 + PageHandle.getShort(data, start);

         for(int offset = start + keylen; offset < end; offset += valuesize) {
            if (data[offset] == 0) {
               if (!keycopied) {
                  if (newstart != start) {
                     System.arraycopy(data, start, data, newstart, keylen);
                  }

                  newstart += keylen;
                  keycopied = true;
               }

               if (newstart != offset) {
                  System.arraycopy(data, offset, data, newstart, valuesize);
               }

               newstart += valuesize;
            } else {
               found = true;
            }
         }

         if (keycopied) {
            ++newnkeys;
            // newnkeys is at most i + 1, so this slot has already been read. Slot newnkeys ends up
            // holding the free-space start, and slot 0 stays 66.
            setKeyOffset(data, newnkeys, newstart);
         }

         start = end;
      }

      setNkeys(data, newnkeys);
      setDirtyFlag(data, false);
      // With flag and LSN cleared, the page is not reclaimable again until a later deletion sets
      // them.
      setDeletionLsn(data, 0L);
      return found;
   }

   private boolean removeDeletedEntriesIfReclaimable(byte[] data) {
      if (!isReclaimable(this.session, data)) {
         return false;
      } else {
         return removeDeletedEntries(data);
      }
   }

   private void cleanPage(Page pageImpl) {
      byte[] data = pageImpl.getData();
      boolean found = this.removeDeletedEntriesIfReclaimable(data);
      if (found) {
         long lsn = this.session.logCompact(pageImpl.getPageId(), this.rootPage);
         pageImpl.setLsn(lsn);
      }

   }

   public void redoCompact(long pageid, long lsn) {
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPage(pageid);
      // Redo rule used by every redo method here: a change is applied only if the log LSN is newer
      // than the page LSN, so replaying a record twice leaves the page unchanged.
      if (lsn > pageImpl.getLsn()) {
         pageImpl = this.fetchPageAtLsn(pageid, lsn);
         byte[] data = pageImpl.getData();
         boolean result = removeDeletedEntries(data);
         if (!$assertionsDisabled && !result) {
            throw new AssertionError();
         }

         pageImpl.setLsn(lsn);
         pageImpl.release();
      }

      this.releaseLatchUpdate(pageid);
   }

   private int insertIntoPage(long pageid, byte[] searchKey) {
      Page pageImpl = this.fetchPageForUpdate(pageid);
      // Reclaimable deleted entries are compacted first, which can free the room this insert
      // needs.
      this.cleanPage(pageImpl);
      byte[] data = pageImpl.getData();
      int result = insertIntoLeaf(data, searchKey);
      if (result == 1) {
         // The page's previous-LSN field is passed to the log and then replaced, chaining this
         // page's leaf records.
         long prevPageLSN = getPrevLsn(data);
         long lsn = this.session.logInsert(pageid, this.rootPage, searchKey, prevPageLSN);
         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
      }

      pageImpl.release();
      this.releaseLatchUpdate(pageid);
      return result;
   }

   /**
    * Latch coupling: each child is latched before its parent is released. The leaf gets
    * lockExclusive before the level-1 parent is let go. Assumes the root is never a leaf, as
    * createIndex arranges. Returns 0 when the leaf has no room.
    */
   private int insertIntoTree(byte[] searchKey) {
      this.latchPage(this.rootPage);
      long parent = this.rootPage;

      while(true) {
         byte[] data = this.getPageData(parent);
         int level = getLevel(data);
         long child = findChildPage(data, searchKey);
         if (level == 1) {
            this.unlatchPageExclusive(child);
            this.releaseLatchUpdate(parent);
            return this.insertIntoPage(child, searchKey);
         }

         this.latchPage(child);
         this.releaseLatchUpdate(parent);
         parent = child;
      }
   }

   private long allocatePage() {
      ServerSegment segment = this.session.getEngine().getFileForPage(this.rootPage).getSegment();
      return segment.allocatePage(this.session);
   }

   private static void initRootWithChild(byte[] data, long newpageid) {
      int oldLevel = getLevel(data);
      setLevel(data, oldLevel + 1);
      setNkeys(data, 0);
      PageHandle.putPageRef(data, 34, newpageid);
      setKeyOffset(data, 0, 41);
   }

   // Moves the root contents to a new page and makes the root its single-child parent.
   private void splitRoot() {
      long prevLSN = this.session.getLastLSN();
      long newpageid = this.allocatePage();
      Page rootImpl = this.fetchPageForUpdate(this.rootPage);
      byte[] rootdata = rootImpl.getData();
      Page newImpl = this.newPage(newpageid);
      byte[] newdata = newImpl.getData();
      PageHandle.setOwnerPage(newdata, this.rootPage);
      PageHandle.setPageType(newdata, getLevel(rootdata) == 0 ? 12 : 11);
      // Everything from the level byte on moves to the new page, so it keeps the root's level and
      // entries. The root then becomes one level higher with that page as its only child.
      System.arraycopy(rootdata, 27, newdata, 27, newdata.length - 27);
      initRootWithChild(rootdata, newpageid);
      long lsn = this.session.logRootSplit(newpageid, this.rootPage, newdata, prevLSN);
      rootImpl.setLsn(lsn);
      newImpl.setLsn(lsn);
      rootImpl.release();
      newImpl.release();
      this.releaseLatchUpdate(this.rootPage);
   }

   public void redoPageWrite(long newpageid, byte[] newpagecontents, long lsn) {
      // The new page is rewritten whole from the logged image, so it needs no LSN check; only the
      // root change is guarded.
      Page newImpl = this.fetchPageForUpdateAtLsn(newpageid, lsn);
      byte[] newdata = newImpl.getData();
      System.arraycopy(newpagecontents, 0, newdata, 19, newpagecontents.length);
      newImpl.setLsn(lsn);
      newImpl.release();
      this.unlatchPageExclusive(this.rootPage);
      Page rootImpl = this.fetchPage(this.rootPage);
      if (lsn > rootImpl.getLsn()) {
         rootImpl = this.fetchPageAtLsn(this.rootPage, lsn);
         byte[] rootdata = rootImpl.getData();
         initRootWithChild(rootdata, newpageid);
         rootImpl.setLsn(lsn);
         rootImpl.release();
      }

      this.releaseLatchUpdate(this.rootPage);
   }

   private void insertSplitKey(byte[] parentData, int parentkeynum, long newchild, byte[] splitKey) {
      int parentnkeys = getNkeys(parentData);
      setNkeys(parentData, parentnkeys + 1);
      int start = getKeyOffset(parentData, parentkeynum);
      int movelen = splitKey.length + 7;
      int end = start + movelen;
      int freeend = parentData.length - 2 * (parentnkeys + 1);
      int freespace = PageHandle.getShort(parentData, freeend);
      int tocopy = freespace - start;
      if (!$assertionsDisabled && end + tocopy > freeend - 2) {
         throw new AssertionError();
      } else {
         System.arraycopy(parentData, start, parentData, end, tocopy);
         System.arraycopy(splitKey, 0, parentData, start, splitKey.length);
         PageHandle.putPageRef(parentData, start + splitKey.length, newchild);

         for(int i = parentnkeys; i >= parentkeynum; --i) {
            setKeyOffset(parentData, i + 1, getKeyOffset(parentData, i) + movelen);
         }

      }
   }

   /**
    * Must pick the same split point as splitChild: the last key or value on the rightmost leaf,
    * the middle otherwise. redoSplit calls this to rebuild the old page from its pre-split image.
    * The forward link is read before it is overwritten, so replay sees the original link.
    */
   private void adjustChildAfterSplit(byte[] oldchildData, long newchild) {
      int childlevel = getLevel(oldchildData);
      int childnkeys = getNkeys(oldchildData);
      int splitnodestart;
      int nodestart;
      int keylen;
      int end;
      if (childlevel == 0) {
         long nextchild = getForwardPage(oldchildData);
         if (childnkeys == 1) {
            keylen = PageHandle.getShort(oldchildData, 66);
            nodestart = 68 + keylen;
            end = getKeyOffset(oldchildData, 1);
            int valuesize = getValueSize(oldchildData);
            int nodes = (end - nodestart) / valuesize;
            int splitnode = nextchild == 0L ? nodes - 1 : nodes / 2;
            splitnodestart = nodestart + splitnode * valuesize;
            setKeyOffset(oldchildData, 1, splitnodestart);
         } else {
            // Keeps keys 0 to splitkeynum-1. Slot splitkeynum already holds the end of the last
            // kept key, so lowering the count is enough and the bytes after it become free space.
            keylen = nextchild == 0L ? childnkeys - 1 : childnkeys / 2;
            setNkeys(oldchildData, keylen);
         }

         setForwardPage(oldchildData, newchild);
      } else {
         // On internal pages key splitkeynum moves up into the parent. Only children 0 to
         // splitkeynum and the keys between them stay here.
         keylen = childnkeys / 2;
         setNkeys(oldchildData, keylen);
      }

   }

   // Returns 1 if the parent has no room for the split key, -1 after the split is done.
   private int splitChild(long parent, byte[] searchKey) {
      byte[] parentData = this.getPageData(parent);
      int parentkeynum = searchKeyIndex(parentData, searchKey);
      long oldchild = getChildPage(parentData, parentkeynum);
      this.unlatchPageExclusive(oldchild);
      byte[] oldchildData = this.getPageData(oldchild);
      int childlevel = getLevel(oldchildData);
      int childnkeys = getNkeys(oldchildData);
      long nextchild = 0L;
      int splitkeynum = 0;
      int splitnodestart = 0;
      byte[] splitKey;
      int start;
      int end;
      int nodestart;
      if (childlevel == 0) {
         nextchild = getForwardPage(oldchildData);
         if (childnkeys == 1) {
            int keylen = PageHandle.getShort(oldchildData, 66);
            nodestart = 68 + keylen;
            int nodeend = getKeyOffset(oldchildData, 1);
            int valuesize = getValueSize(oldchildData);
            int nodes = (nodeend - nodestart) / valuesize;
            if (!$assertionsDisabled && nodes <= 1) {
               throw new AssertionError();
            }

            // On the rightmost leaf (no forward link) only the last value moves to the new page,
            // so values appended in ascending order leave full pages behind. Elsewhere the values
            // are halved. At least two values are required, or the old page would be left empty.
            int splitnode = nextchild == 0L ? nodes - 1 : nodes / 2;
            splitnodestart = nodestart + splitnode * valuesize;
            int prevnodestart = splitnodestart - valuesize;
            int diff = 0;

            // diff ends at the first byte position where the value before the split and the split
            // value differ; position 0 is the flag and 1 the first value byte. Example: values 01
            // 02 07 and 01 03 00 differ at position 2, so diff is 2.
            do {
               ++diff;
            } while(oldchildData[prevnodestart + diff] == oldchildData[splitnodestart + diff]);

            // Separator: the key bytes, a zero byte where the flag sits (new arrays start zeroed),
            // then the first diff value bytes. Example: keylen 4 and diff 2 give a 7-byte
            // separator.
            splitKey = new byte[keylen + 1 + diff];
            System.arraycopy(oldchildData, 68, splitKey, 0, keylen);
            System.arraycopy(oldchildData, splitnodestart + 1, splitKey, keylen + 1, diff);
         } else {
            // Same rule as the single-key case: the rightmost leaf moves only its last key.
            splitkeynum = nextchild == 0L ? childnkeys - 1 : childnkeys / 2;
            start = getKeyOffset(oldchildData, splitkeynum - 1);
            int len1 = PageHandle.getShort(oldchildData, start);
            start += 2;
            end = getKeyOffset(oldchildData, splitkeynum) + 2;

            // Shortest prefix of the split key that still sorts after the key before it.
            for(nodestart = 0; oldchildData[start + nodestart] == oldchildData[end + nodestart] && ++nodestart != len1; ) {
            }

            // Example: previous key "apple" and split key "apricot" differ at index 2, so the
            // separator is "apr" (3 bytes). If the previous key "ap" is a prefix of "apple", the
            // loop stops at its length 2 and the separator is "app".
            ++nodestart;
            splitKey = new byte[nodestart];
            System.arraycopy(oldchildData, end, splitKey, 0, nodestart);
         }
      } else {
         if (!$assertionsDisabled && childnkeys <= 1) {
            throw new AssertionError();
         }

         splitkeynum = childnkeys / 2;
         start = getKeyOffset(oldchildData, splitkeynum);
         end = getKeyOffset(oldchildData, splitkeynum + 1) - 7;
         int len1 = end - start;
         splitKey = new byte[len1];
         System.arraycopy(oldchildData, start, splitKey, 0, len1);
      }

      int parentnkeys = getNkeys(parentData);
      int freeend = parentData.length - 2 * (parentnkeys + 1);
      int freespace = PageHandle.getShort(parentData, freeend);
      // The parent needs the separator, a 7-byte child reference and a 2-byte slot; the check asks
      // one byte more. Without room nothing changes, and 1 tells the caller to split the parent
      // first.
      if (splitKey.length + 8 + 2 > freeend - freespace) {
         this.releaseLatchUpdate(parent);
         this.releaseLatchUpdate(oldchild);
         return 1;
      } else {
         long prevLSN = this.session.getLastLSN();
         long newchild = this.allocatePage();
         Page parentImpl = this.fetchPageForUpdate(parent);
         parentData = parentImpl.getData();
         this.insertSplitKey(parentData, parentkeynum, newchild, splitKey);
         Page oldchildImpl = this.fetchPageForUpdate(oldchild);
         oldchildData = oldchildImpl.getData();
         Page newchildImpl = this.newPage(newchild);
         byte[] newchildData = newchildImpl.getData();
         PageHandle.setOwnerPage(newchildData, this.rootPage);
         Page nextchildImpl = null;
         if (childlevel == 0) {
            // Copies header bytes 19 to 65, including the value size and forward link, so the new
            // leaf inherits the old page's forward neighbour. Its back link is then set to the old
            // page.
            System.arraycopy(oldchildData, 19, newchildData, 19, 47);
            if (childnkeys == 1) {
               int nodeend = getKeyOffset(oldchildData, 1);
               int len1 = PageHandle.getShort(oldchildData, 66);
               System.arraycopy(oldchildData, 66, newchildData, 66, 2 + len1);
               nodestart = 68 + len1;
               int tocopy = nodeend - splitnodestart;
               System.arraycopy(oldchildData, splitnodestart, newchildData, nodestart, tocopy);
               setKeyOffset(newchildData, 0, 66);
               setKeyOffset(newchildData, 1, nodestart + tocopy);
            } else {
               setNkeys(newchildData, childnkeys - splitkeynum);
               start = getKeyOffset(oldchildData, splitkeynum);
               end = getKeyOffset(oldchildData, childnkeys);
               System.arraycopy(oldchildData, start, newchildData, 66, end - start);
               // New slot i is old slot i + splitkeynum shifted to start at 66. Example:
               // splitkeynum 3 with key 3 at 200 gives a shift of -134, so new slot 0 is 66.
               shiftSlots(oldchildData, 0, childnkeys - splitkeynum, newchildData, splitkeynum, 66 - start);
            }

            setBackPage(newchildData, oldchild);
            // The forward neighbour is latched after the old page, keeping leaf latches in
            // left-to-right order.
            if (nextchild != 0L) {
               this.unlatchPageExclusive(nextchild);
               nextchildImpl = this.fetchPageForUpdate(nextchild);
               byte[] nextchildData = nextchildImpl.getData();
               setBackPage(nextchildData, newchild);
            }
         } else {
            // Internal pages copy header bytes 19 to 33, which include the level.
            System.arraycopy(oldchildData, 19, newchildData, 19, 15);
            setNkeys(newchildData, childnkeys - splitkeynum - 1);
            start = getKeyOffset(oldchildData, splitkeynum + 1) - 7;
            end = getKeyOffset(oldchildData, childnkeys);
            System.arraycopy(oldchildData, start, newchildData, 34, end - start);
            shiftSlots(oldchildData, 0, childnkeys - splitkeynum - 1, newchildData, splitkeynum + 1, 34 - start);
         }

         this.adjustChildAfterSplit(oldchildData, newchild);
         long lsn = this.session.logSplit(this.rootPage, parent, oldchild, newchild, nextchild, parentkeynum, splitKey, newchildData, prevLSN);
         parentImpl.setLsn(lsn);
         oldchildImpl.setLsn(lsn);
         newchildImpl.setLsn(lsn);
         if (nextchildImpl != null) {
            nextchildImpl.setLsn(lsn);
         }

         parentImpl.release();
         oldchildImpl.release();
         newchildImpl.release();
         if (nextchildImpl != null) {
            nextchildImpl.release();
         }

         this.releaseLatchUpdate(parent);
         this.releaseLatchUpdate(oldchild);
         if (nextchild != 0L) {
            this.releaseLatchUpdate(nextchild);
         }

         return -1;
      }
   }

   // Splits a page at the given level on the search path; returns 0 after a root split.
   private int insertAtLevel(byte[] searchKey, int level) {
      this.latchPage(this.rootPage);
      byte[] data = this.getPageData(this.rootPage);
      int rootlevel = getLevel(data);
      if (!$assertionsDisabled && rootlevel < level) {
         throw new AssertionError();
      } else {
         if (rootlevel == level) {
            // tryUpgrade can fail while others hold the root. The latch is then dropped and
            // lockExclusive waited for, and the level is read again because another thread may
            // have split the root meanwhile. If this level needs nothing, the latch is downgraded
            // and the descent goes on.
            if (this.tryLatchPageShared(this.rootPage)) {
               this.splitRoot();
               return 0;
            }

            this.releaseLatchUpdate(this.rootPage);
            this.unlatchPageExclusive(this.rootPage);
            data = this.getPageData(this.rootPage);
            rootlevel = getLevel(data);
            if (rootlevel == level) {
               this.splitRoot();
               return 0;
            }

            this.unlatchPageShared(this.rootPage);
         }

         if (rootlevel == level + 1) {
            if (this.tryLatchPageShared(this.rootPage)) {
               return this.splitChild(this.rootPage, searchKey);
            }

            this.releaseLatchUpdate(this.rootPage);
            this.unlatchPageExclusive(this.rootPage);
            data = this.getPageData(this.rootPage);
            rootlevel = getLevel(data);
            if (rootlevel == level + 1) {
               return this.splitChild(this.rootPage, searchKey);
            }

            this.unlatchPageShared(this.rootPage);
         }

         long parent = this.rootPage;
         int parentlevel = rootlevel;

         long child;
         do {
            child = findChildPage(data, searchKey);
            // The page to split sits at level, so its parent, one level up, is latched exclusively
            // and handed to splitChild.
            if (parentlevel == level + 2) {
               this.unlatchPageExclusive(child);
               this.releaseLatchUpdate(parent);
               return this.splitChild(child, searchKey);
            }

            this.latchPage(child);
            this.releaseLatchUpdate(parent);
            parent = child;
            --parentlevel;
            data = this.getPageData(child);
         } while($assertionsDisabled || getLevel(data) == parentlevel);

         throw new AssertionError();
      }
   }

   public void redoSplit(long parent, long oldchild, long newchild, long nextchild, int parentkeynum, byte[] splitKey, byte[] newchildContent, long lsn) {
      // As in redoPageWrite, the new child is written whole; the parent, old child and next page
      // are guarded by their LSNs.
      Page newchildImpl = this.fetchPageForUpdateAtLsn(newchild, lsn);
      byte[] newchildData = newchildImpl.getData();
      System.arraycopy(newchildContent, 0, newchildData, 19, newchildContent.length);
      newchildImpl.setLsn(lsn);
      newchildImpl.release();
      this.unlatchPageExclusive(parent);
      Page parentImpl = this.fetchPage(parent);
      if (lsn > parentImpl.getLsn()) {
         parentImpl = this.fetchPageAtLsn(parent, lsn);
         byte[] parentData = parentImpl.getData();
         insertSplitKey(parentData, parentkeynum, newchild, splitKey);
         parentImpl.setLsn(lsn);
         parentImpl.release();
      }

      this.unlatchPageExclusive(oldchild);
      Page oldchildImpl = this.fetchPage(oldchild);
      if (lsn > oldchildImpl.getLsn()) {
         oldchildImpl = this.fetchPageAtLsn(oldchild, lsn);
         byte[] oldchildData = oldchildImpl.getData();
         this.adjustChildAfterSplit(oldchildData, newchild);
         oldchildImpl.setLsn(lsn);
         oldchildImpl.release();
      }

      if (nextchild != 0L) {
         this.unlatchPageExclusive(nextchild);
         Page nextchildImpl = this.fetchPage(nextchild);
         if (lsn > nextchildImpl.getLsn()) {
            nextchildImpl = this.fetchPageAtLsn(nextchild, lsn);
            byte[] nextchildData = nextchildImpl.getData();
            setBackPage(nextchildData, newchild);
            nextchildImpl.setLsn(lsn);
            nextchildImpl.release();
         }

         this.releaseLatchUpdate(nextchild);
      }

      this.releaseLatchUpdate(parent);
      this.releaseLatchUpdate(oldchild);
   }

   /**
    * Inserts the entry (key bytes, flag byte, value bytes). Returns true when it was added or a
    * deleted copy was revived, false when it was already present.
    */
   public boolean containsKey(byte[] searchKey) {
      this.session.checkUpdatable();

      int result;
      while((result = this.insertIntoTree(searchKey)) == 0) {
         int level = 0;

         do {
            level += this.insertAtLevel(searchKey, level);
         } while(level >= 0);
      }

      return result == 1;
   }

   public void undoInsert(long pageid, byte[] searchKey, long prevLSN) {
      // Same fallback to a root descent when the flag does not change on this page.
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPageForUpdate(pageid);
      byte[] data = pageImpl.getData();
      boolean result = setKeyFlag(data, searchKey, false);
      if (result) {
         long prevPageLSN = getPrevLsn(data);
         long lsn = this.session.logDeleteWithPrev(pageid, this.rootPage, searchKey, prevLSN, prevPageLSN);
         setDeletionLsn(data, lsn);
         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
      }

      pageImpl.release();
      this.releaseLatchUpdate(pageid);
      if (!result) {
         result = this.deleteFromTree(searchKey, false, prevLSN);
      }

   }

   public void redoInsert(long pageid, byte[] searchKey, long lsn) {
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPage(pageid);
      if (lsn > pageImpl.getLsn()) {
         pageImpl = this.fetchPageAtLsn(pageid, lsn);
         byte[] data = pageImpl.getData();
         int result = insertIntoLeaf(data, searchKey);
         if (!$assertionsDisabled && result != 1) {
            throw new AssertionError();
         }

         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
         pageImpl.release();
      }

      this.releaseLatchUpdate(pageid);
   }

   public void redoSetKeyFlag(long pageid, byte[] searchKey, long lsn) {
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPage(pageid);
      if (lsn > pageImpl.getLsn()) {
         pageImpl = this.fetchPageAtLsn(pageid, lsn);
         byte[] data = pageImpl.getData();
         boolean result = setKeyFlag(data, searchKey, false);
         if (!$assertionsDisabled && !result) {
            throw new AssertionError();
         }

         setDeletionLsn(data, lsn);
         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
         pageImpl.release();
      }

      this.releaseLatchUpdate(pageid);
   }

   // Marks the entry as deleted, or as present again when undo is set; false if it is missing or already so.
   public static boolean setKeyFlag(byte[] data, byte[] searchKey, boolean undo) {
      int valuesize = getValueSize(data);
      int nkeys = getNkeys(data);
      int low = 0;

      int high = nkeys - 1;
      while(high >= low) {
         int mid = (low + high) / 2;
         int offset = getKeyOffset(data, mid);
         int keylen = PageHandle.getShort(data, offset);
         int cmp = compareKeyParts(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
         if (cmp == 0) {
            int nodeoffset = offset + 2 + keylen;
            int end = getKeyOffset(data, mid + 1);
            int l = 0;
            int h = (end - nodeoffset) / valuesize - 1;

            do {
               int m = (l + h) / 2;
               int mo = nodeoffset + valuesize * m;
               int cmp2 = compareKeyParts(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
               if (cmp2 == 0) {
                  byte flag;
                  if (undo) {
                     flag = 0;
                  } else {
                     flag = 1;
                     setDirtyFlag(data, true);
                  }

                  // Flag 1 marks deleted, 0 present. Returns false when the flag already has the
                  // wanted value, so nothing is logged.
                  if (data[mo] == flag) {
                     return false;
                  }

                  data[mo] = flag;
                  return true;
               }

               if (cmp2 > 0) {
                  l = m + 1;
               } else {
                  h = m - 1;
               }
            } while(h >= l);

            return false;
         }

         if (cmp > 0) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      }

      return false;
   }

   public boolean deleteKey(long pageid, byte[] searchKey, boolean undo, long prevLSN) {
      Page pageImpl = this.fetchPageForUpdate(pageid);
      this.cleanPage(pageImpl);
      byte[] data = pageImpl.getData();
      boolean result = setKeyFlag(data, searchKey, undo);
      if (result) {
         long prevPageLSN = getPrevLsn(data);
         long lsn;
         if (undo) {
            lsn = this.session.logUndoDelete(pageid, this.rootPage, searchKey, prevLSN, prevPageLSN);
         } else {
            // A nonzero prevLSN ties the record to that earlier LSN. Only deletions, not undos,
            // move the deletion LSN that gates reclaiming.
            if (prevLSN == 0L) {
               lsn = this.session.logDelete(pageid, this.rootPage, searchKey, prevPageLSN);
            } else {
               lsn = this.session.logDeleteWithPrev(pageid, this.rootPage, searchKey, prevLSN, prevPageLSN);
            }

            setDeletionLsn(data, lsn);
         }

         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
      } else if (isEmptyLinkedPage(data)) {
         IndexCleaner.scheduleCleanup(this.session, pageid);
      }

      pageImpl.release();
      this.releaseLatchUpdate(pageid);
      return result;
   }

   private boolean deleteFromTree(byte[] searchKey, boolean undo, long prevLSN) {
      this.latchPage(this.rootPage);
      long parent = this.rootPage;

      while(true) {
         byte[] data = this.getPageData(parent);
         int level = getLevel(data);
         long child = findChildPage(data, searchKey);
         if (level == 1) {
            this.unlatchPageExclusive(child);
            this.releaseLatchUpdate(parent);
            return this.deleteKey(child, searchKey, undo, prevLSN);
         }

         this.latchPage(child);
         this.releaseLatchUpdate(parent);
         parent = child;
      }
   }

   public boolean removeKey(byte[] searchKey) {
      this.session.checkUpdatable();
      return this.deleteFromTree(searchKey, false, 0L);
   }

   public void insertLogged(long pageid, byte[] searchKey, long prevLSN) {
      // If the flag does not change on the given page, the entry is looked up again from the root,
      // since splits move entries between pages.
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPageForUpdate(pageid);
      byte[] data = pageImpl.getData();
      boolean result = setKeyFlag(data, searchKey, true);
      if (result) {
         long prevPageLSN = getPrevLsn(data);
         long lsn = this.session.logUndoDelete(pageid, this.rootPage, searchKey, prevLSN, prevPageLSN);
         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
      }

      pageImpl.release();
      this.releaseLatchUpdate(pageid);
      if (!result) {
         result = this.deleteFromTree(searchKey, true, prevLSN);
      }

   }

   public void redoDeleteKey(long pageid, byte[] searchKey, long lsn) {
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPage(pageid);
      if (lsn > pageImpl.getLsn()) {
         pageImpl = this.fetchPageAtLsn(pageid, lsn);
         byte[] data = pageImpl.getData();
         boolean result = setKeyFlag(data, searchKey, false);
         if (!$assertionsDisabled && !result) {
            throw new AssertionError();
         }

         setDeletionLsn(data, lsn);
         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
         pageImpl.release();
      }

      this.releaseLatchUpdate(pageid);
   }

   public void undoDeleteKey(long pageid, byte[] searchKey, long lsn) {
      this.unlatchPageExclusive(pageid);
      Page pageImpl = this.fetchPage(pageid);
      if (lsn > pageImpl.getLsn()) {
         pageImpl = this.fetchPageAtLsn(pageid, lsn);
         byte[] data = pageImpl.getData();
         boolean result = setKeyFlag(data, searchKey, true);
         if (!$assertionsDisabled && !result) {
            throw new AssertionError();
         }

         setPrevLsn(data, lsn);
         pageImpl.setLsn(lsn);
         pageImpl.release();
      }

      this.releaseLatchUpdate(pageid);
   }

   /**
    * Removes child keynum together with one separator: the one on its left, or for child 0 the one
    * on its right (34 up to the 7-byte reference before key 1). There are nkeys + 1 children, so
    * keynum may equal nkeys.
    */
   private void removeKeySlot(byte[] data, int keynum) {
      int nkeys = getNkeys(data);
      int start;
      int end;
      if (!$assertionsDisabled && nkeys <= 0) {
         throw new AssertionError();
      } else if (!$assertionsDisabled && keynum > nkeys) {
         throw new AssertionError();
      } else {
         if (keynum == 0) {
            start = 34;
            end = getKeyOffset(data, 1) - 7;
         } else {
            start = getKeyOffset(data, keynum - 1);
            end = getKeyOffset(data, keynum);
         }

         int freespace = getKeyOffset(data, nkeys);
         System.arraycopy(data, end, data, start, freespace - end);
         // Later slots move down one index and shift by the removed length (start - end is
         // negative).
         shiftSlots(data, keynum, nkeys - 1, data, 1, start - end);
         setNkeys(data, nkeys - 1);
      }
   }

   private void unlatchInternals(ArrayList<Long> internals) {
      if (internals != null) {
         Iterator itr = internals.iterator();

         while(itr.hasNext()) {
            long pageid = (Long)itr.next();
            this.releaseLatchUpdate(pageid);
         }

      }
   }

   private boolean tryMergeWithSibling(long ancestor, byte[] parentdata, byte[] key, ArrayList<Long> internals) {
      long child = findChildPage(parentdata, key);
      this.latchPage(child);
      byte[] childdata = this.readPageData(child);
      if (!isEmptyLinkedPage(childdata)) {
         this.releaseLatchUpdate(ancestor);
         this.unlatchInternals(internals);
         this.releaseLatchUpdate(child);
         return true;
      } else {
         long back = getBackPage(childdata);
         Page backImpl = null;
         byte[] backdata = null;
         if (back != 0L) {
            // A split latches the old leaf before its forward neighbour, so leaves are latched
            // left to right. Latching the back page while holding the child would reverse that
            // order, so it is only tried. On failure every latch is dropped, the thread waits on
            // the back page with waitWhileLocked, and false makes rebalanceFor start over.
            if (!this.tryLatchPageExclusive(back)) {
               this.releaseLatchUpdate(ancestor);
               this.unlatchInternals(internals);
               this.releaseLatchUpdate(child);
               this.latchPageExclusive(back);
               return false;
            }

            backImpl = this.fetchPageForUpdate(back);
            backdata = backImpl.getData();
         }

         long forw = getForwardPage(childdata);
         Page forwImpl = null;
         byte[] forwdata = null;
         if (forw != 0L) {
            this.unlatchPageExclusive(forw);
            forwImpl = this.fetchPageForUpdate(forw);
            forwdata = forwImpl.getData();
         }

         // Links are checked again once latched, since a neighbour may have changed after the
         // first look. If they changed, nothing is merged and true is still returned.
         if ((backdata == null || getForwardPage(backdata) == child) && (forwdata == null || getBackPage(forwdata) == child)) {
            long prevLSN = this.session.getLastLSN();
            if (internals != null) {
               Iterator itr = internals.iterator();

               while(itr.hasNext()) {
                  long id = (Long)itr.next();
                  this.releasePage(id);
               }
            }

            this.releasePage(child);
            Page ancestorImpl = this.fetchPageForUpdate(ancestor);
            byte[] ancestordata = ancestorImpl.getData();
            int keynum = searchKeyIndex(ancestordata, key);
            this.removeKeySlot(ancestordata, keynum);
            if (backdata != null) {
               setForwardPage(backdata, forw);
            }

            if (forwdata != null) {
               setBackPage(forwdata, back);
            }

            long lsn = this.session.logMerge(this.rootPage, ancestor, keynum, back, forw, prevLSN);
            ancestorImpl.setLsn(lsn);
            if (backImpl != null) {
               backImpl.setLsn(lsn);
            }

            if (forwImpl != null) {
               forwImpl.setLsn(lsn);
            }

            ancestorImpl.release();
         }

         if (backImpl != null) {
            backImpl.release();
         }

         if (forwImpl != null) {
            forwImpl.release();
         }

         this.releaseLatchUpdate(ancestor);
         this.unlatchInternals(internals);
         if (back != 0L) {
            this.releaseLatchUpdate(back);
         }

         if (forw != 0L) {
            this.releaseLatchUpdate(forw);
         }

         this.releaseLatchUpdate(child);
         return true;
      }
   }

   private void rebalanceFor(byte[] key) {
      while(true) {
         this.latchPage(this.rootPage);
         byte[] rootdata = this.getPageData(this.rootPage);
         int rootlevel = getLevel(rootdata);
         if (rootlevel == 1) {
            if (this.tryLatchPageShared(this.rootPage)) {
               if (this.tryMergeWithSibling(this.rootPage, rootdata, key, (ArrayList)null)) {
                  return;
               }
               continue;
            }

            this.releaseLatchUpdate(this.rootPage);
            this.unlatchPageExclusive(this.rootPage);
            rootdata = this.getPageData(this.rootPage);
            rootlevel = getLevel(rootdata);
            if (rootlevel != 1) {
               this.unlatchPageShared(this.rootPage);
            } else {
               if (this.tryMergeWithSibling(this.rootPage, rootdata, key, (ArrayList)null)) {
                  return;
               }
               continue;
            }
         }

         // An internal page with no keys has a single child, and removing that child would empty
         // it too. Such pages are collected and freed, and the slot is removed from the lowest
         // ancestor that still has keys.
         long ancestor = this.rootPage;
         ArrayList internals = null;
         byte[] data = rootdata;

         do {
            long child = findChildPage(data, key);
            this.latchPage(child);
            data = this.getPageData(child);
            if (getNkeys(data) == 0) {
               if (internals == null) {
                  internals = new ArrayList();
               }

               internals.add(child);
            } else {
               this.releaseLatchUpdate(ancestor);
               this.unlatchInternals(internals);
               internals = null;
               ancestor = child;
            }
         } while(getLevel(data) > 1);

         // Removing the slot needs the ancestor exclusive. If tryUpgrade fails, everything is
         // released, the thread waits with waitWhileLocked and the descent restarts.
         if (this.tryLatchPageShared(ancestor)) {
            if (this.tryMergeWithSibling(ancestor, data, key, internals)) {
               return;
            }
         } else {
            this.releaseLatchUpdate(ancestor);
            this.unlatchInternals(internals);
            this.latchPageExclusive(ancestor);
         }
      }
   }

   /**
    * Builds a search key from the entry at 66 with its flag byte zeroed; rebalanceFor uses it to
    * descend back to this page.
    */
   private static byte[] extractKey(byte[] data) {
      int keylen = PageHandle.getShort(data, 66);
      int valuesize = getValueSize(data);
      int len = keylen + valuesize;
      byte[] key = new byte[len];
      System.arraycopy(data, 66, key, 0, len);
      key[keylen] = 0;
      return key;
   }

   /**
    * Empty linked leaves are unlinked through rebalanceFor. Reclaimable ones are compacted under
    * lockExclusive and rebalanced if that empties them. The owner field names the root, which
    * identifies the index.
    */
   public static void cleanupPage(TransactionSession session, long pageid) {
      ServerCore server = session.getEngine();
      LockTable latchManager = server.getLatchTable();
      BufferManager bufferPool = server.getPageCache();
      latchManager.lockShared(pageid);
      Page pageImpl = bufferPool.getPage(server, pageid);
      byte[] data = pageImpl.getData();
      if (isEmptyLinkedPage(data)) {
         long rootpage = PageHandle.getOwnerPage(data);
         byte[] key = extractKey(data);
         latchManager.unlockShared(pageid);
         (new PageBTree(session, rootpage)).rebalanceFor(key);
      } else if (!isReclaimable(session, data)) {
         latchManager.unlockShared(pageid);
      } else {
         long rootpage = PageHandle.getOwnerPage(data);
         latchManager.unlockShared(pageid);
         PageBTree index = new PageBTree(session, rootpage);
         latchManager.lockExclusive(pageid);
         pageImpl = bufferPool.fetchPage(server, pageid);
         index.cleanPage(pageImpl);
         data = pageImpl.getData();
         boolean empty = isEmptyLinkedPage(data);
         pageImpl.release();
         byte[] key = extractKey(data);
         latchManager.unlockShared(pageid);
         if (empty) {
            index.rebalanceFor(key);
         }

      }
   }

   public void redoMergeNode(long ancestor, int keynum, long back, long forw, long lsn) {
      this.unlatchPageExclusive(ancestor);
      Page ancestorImpl = this.fetchPage(ancestor);
      if (lsn > ancestorImpl.getLsn()) {
         ancestorImpl = this.fetchPageAtLsn(ancestor, lsn);
         byte[] ancestordata = ancestorImpl.getData();
         this.removeKeySlot(ancestordata, keynum);
         ancestorImpl.release();
      }

      if (back != 0L) {
         this.unlatchPageExclusive(back);
         Page backImpl = this.fetchPage(back);
         if (lsn > backImpl.getLsn()) {
            backImpl = this.fetchPageAtLsn(back, lsn);
            byte[] backdata = backImpl.getData();
            setForwardPage(backdata, forw);
            backImpl.release();
         }
      }

      if (forw != 0L) {
         this.unlatchPageExclusive(forw);
         Page forwImpl = this.fetchPage(forw);
         if (lsn > forwImpl.getLsn()) {
            forwImpl = this.fetchPageAtLsn(forw, lsn);
            byte[] forwdata = forwImpl.getData();
            setBackPage(forwdata, back);
            forwImpl.release();
         }
      }

      this.releaseLatchUpdate(ancestor);
      if (back != 0L) {
         this.releaseLatchUpdate(back);
      }

      if (forw != 0L) {
         this.releaseLatchUpdate(forw);
      }

   }

   private void positionAtEnd(KeyIterator iterator, boolean reversed) {
      restart:
      while(true) {
         this.latchPage(this.rootPage);
         long page = this.rootPage;

         while(true) {
            byte[] data = this.getPageData(page);
            int level = getLevel(data);
            if (level == 0) {
               int nkeys;
               while((nkeys = getNkeys(data)) == 0) {
                  long back;
                  if (reversed) {
                     back = getBackPage(data);
                     if (back == 0L) {
                        this.releaseLatchUpdate(page);
                        return;
                     }

                     // Stepping to a back page reverses the left-to-right latch order, so the
                     // latch is only tried. On failure the scan waits with waitWhileWriteLocked
                     // and restarts from the root.
                     if (!this.tryLatchPage(back)) {
                        this.releaseLatchUpdate(page);
                        this.unlatchPage(back);
                        continue restart;
                     }

                     this.releaseLatchUpdate(page);
                     page = back;
                     data = this.readPageData(back);
                  } else {
                     back = getForwardPage(data);
                     if (back == 0L) {
                        this.releaseLatchUpdate(page);
                        return;
                     }

                     this.latchPage(back);
                     this.releaseLatchUpdate(page);
                     page = back;
                     data = this.readPageData(back);
                  }
               }

               int keynum = reversed ? nkeys - 1 : 0;
               iterator.currentKey = getKeyAt(data, keynum);
               iterator.pageLsn = Page.readLsn(data);
               iterator.pageId = page;
               iterator.keyIndex = keynum;
               this.releaseLatchUpdate(page);
               iterator.inRange();
               return;
            }

            // Internal pages have nkeys + 1 children, so index nkeys is the rightmost.
            long child = getChildPage(data, reversed ? getNkeys(data) : 0);
            this.latchPage(child);
            this.releaseLatchUpdate(page);
            page = child;
         }
      }
   }

   private void positionAtKey(KeyIterator iterator, byte[] start, boolean startPrefix, boolean startExclusive, boolean descending) {
      // With limit -1, a stored key that start is a proper prefix of (compare gives -1) counts as
      // not greater, so the search passes every key beginning with start. Example: start "ab"
      // against "abc" gives -1; limit 0 stops before "abc", limit -1 moves past it. Used for an
      // exclusive prefix start when ascending and an inclusive one when descending.
      int limit = startPrefix && startExclusive != descending ? -1 : 0;

      restart:
      while(true) {
         this.latchPage(this.rootPage);
         long page = this.rootPage;

         while(true) {
            byte[] data = this.getPageData(page);
            int level = getLevel(data);
            int nkeys;
            if (level == 0) {
               // Descending starts on the last part of a key split over leaves, which may begin the
               // next leaf.
               long forw;
               while(descending && (forw = getForwardPage(data)) != 0L) {
                  this.latchPage(forw);
                  byte[] fdata = this.getPageData(forw);
                  if (getNkeys(fdata) > 0 && compareKeyAt(start, fdata, 68, PageHandle.getShort(fdata, 66)) < limit) {
                     this.releaseLatchUpdate(forw);
                     break;
                  }

                  this.releaseLatchUpdate(page);
                  page = forw;
                  data = fdata;
               }

               while((nkeys = getNkeys(data)) == 0) {
                  long back;
                  if (descending) {
                     back = getBackPage(data);
                     if (back == 0L) {
                        this.releaseLatchUpdate(page);
                        return;
                     }

                     if (!this.tryLatchPage(back)) {
                        this.releaseLatchUpdate(page);
                        this.unlatchPage(back);
                        continue restart;
                     }

                     this.releaseLatchUpdate(page);
                     page = back;
                     data = this.readPageData(back);
                  } else {
                     back = getForwardPage(data);
                     if (back == 0L) {
                        this.releaseLatchUpdate(page);
                        return;
                     }

                     this.latchPage(back);
                     this.releaseLatchUpdate(page);
                     page = back;
                     data = this.readPageData(back);
                  }
               }

               int keynum = 0;
               int low = 0;
               int high = nkeys - 1;
               boolean useNext = false;

               int mid;
               while(true) {
                  mid = (low + high) / 2;
                  int offset = getKeyOffset(data, mid);
                  int keylen = PageHandle.getShort(data, offset);
                  int cmp = compareKeyAt(start, data, offset + 2, keylen);
                  if (cmp == 0 && !startPrefix) {
                     keynum = mid;
                     useNext = startExclusive;
                     break;
                  }

                  if (cmp >= limit) {
                     low = mid + 1;
                  } else {
                     high = mid - 1;
                  }

                  if (high < low) {
                     // After the search, low is the first key above start and high the last at or
                     // below it, by the limit rule. Descending takes high; if no key here
                     // qualifies, it sits on key 0 and steps back once. Ascending takes low; if
                     // every key is below start, it sits on the last key and steps forward onto
                     // the next page.
                     if (descending) {
                        if (high == -1) {
                           keynum = low;
                           useNext = true;
                        } else {
                           keynum = high;
                        }
                     } else if (low == nkeys) {
                        keynum = high;
                        useNext = true;
                     } else {
                        keynum = low;
                     }
                     break;
                  }
               }

               iterator.currentKey = getKeyAt(data, keynum);
               iterator.pageLsn = Page.readLsn(data);
               iterator.pageId = page;
               iterator.keyIndex = keynum;
               this.releaseLatchUpdate(page);
               if (iterator.inRange() && useNext) {
                  iterator.next();
               }

               return;
            }

            long child = searchChildPage(data, start, limit);
            this.latchPage(child);
            this.releaseLatchUpdate(page);
            page = child;
         }
      }
   }

   public KeyIterator openScan(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
      KeyIterator iterator = new KeyIterator(this.session, this.rootPage, end, endPrefix, endExclusive, descending);
      if (start == null) {
         this.positionAtEnd(iterator, descending);
      } else {
         this.positionAtKey(iterator, start, startPrefix, startExclusive, descending);
      }

      return iterator;
   }

   public void seekNextKey(KeyIterator iterator) {
      restart:
      while(true) {
         if (!$assertionsDisabled && iterator.currentKey != null) {
            throw new AssertionError();
         }

         if (iterator.lastKey == null) {
            return;
         }

         KeyIterator itr;
         do {
            this.latchPage(iterator.pageId);
            byte[] data = this.getPageData(iterator.pageId);
            long lsn = Page.readLsn(data);
            if (lsn == iterator.pageLsn) {
               byte[] key;
               long back;
               do {
                  if (iterator.descending) {
                     if (iterator.keyIndex == 0) {
                        do {
                           back = getBackPage(data);
                           if (back == 0L) {
                              this.releaseLatchUpdate(iterator.pageId);
                              return;
                           }

                           // Same try-then-restart rule when stepping to a back page.
                           if (!this.tryLatchPage(back)) {
                              this.releaseLatchUpdate(iterator.pageId);
                              this.unlatchPage(back);
                              continue restart;
                           }

                           this.releaseLatchUpdate(iterator.pageId);
                           iterator.pageId = back;
                           data = this.getPageData(iterator.pageId);
                           iterator.pageLsn = Page.readLsn(data);
                           iterator.keyIndex = getNkeys(data) - 1;
                        } while(iterator.keyIndex == -1);
                     } else {
                        --iterator.keyIndex;
                     }
                  } else if (iterator.keyIndex == getNkeys(data) - 1) {
                     do {
                        back = getForwardPage(data);
                        if (back == 0L) {
                           this.releaseLatchUpdate(iterator.pageId);
                           return;
                        }

                        this.latchPage(back);
                        this.releaseLatchUpdate(iterator.pageId);
                        iterator.pageId = back;
                        data = this.getPageData(iterator.pageId);
                        iterator.pageLsn = Page.readLsn(data);
                        iterator.keyIndex = 0;
                     } while(getNkeys(data) == 0);
                  } else {
                     ++iterator.keyIndex;
                  }

                  key = getKeyAt(data, iterator.keyIndex);
               } while(compareKeys(key, iterator.lastKey) == 0);

               this.releaseLatchUpdate(iterator.pageId);
               iterator.currentKey = key;
               iterator.inRange();
               return;
            }

            // The page changed since the last call: search again from the last returned key. If
            // that key is gone, the search may stop on the key before it, and the walk steps on.
            this.releaseLatchUpdate(iterator.pageId);
            itr = this.openScan(iterator.lastKey, (byte[])null, false, false, false, false, iterator.descending);
            if (itr.currentKey == null && itr.lastKey == null) {
               return;
            }

            iterator.pageLsn = itr.pageLsn;
            iterator.pageId = itr.pageId;
            iterator.keyIndex = itr.keyIndex;
         } while(itr.currentKey == null || compareKeys(itr.currentKey, iterator.lastKey) == 0);

         iterator.currentKey = itr.currentKey;
         iterator.inRange();
         return;
      }
   }

   /**
    * The first 8 bytes of a value are an oid. The lock goes to the owner registered for its page
    * in getPageOwners, or, when none is registered (0), to the owner page recorded in that page's
    * header.
    */
   private long getOwnerTransaction(byte[] value) {
      long oid = PageHandle.getLong(value, 0);
      long pageid = PageNode.pageNumber(oid);
      long owner = this.getServer().getPageOwners().get(pageid);
      if (owner == 0L) {
         byte[] data = this.getPageData(pageid);
         owner = PageHandle.getOwnerPage(data);
      }

      return owner;
   }

   private boolean tryLockValue(byte[] value, int lockType) {
      long owner = this.getOwnerTransaction(value);

      try {
         this.getServer().getLockManager().lock(this.session, owner, lockType, 0);
         return true;
      } catch (MinetraLockNotGrantedException e) {
         return false;
      }
   }

   private void lockValue(byte[] value, int lockType) {
      long owner = this.getOwnerTransaction(value);
      this.session.addLock(owner, lockType);
   }

   // Finds the cursor's last value again after the page changed, following forward links if needed.
   private byte[] findNextLockedKey(KeyValueCursor iterator, byte[] data) {
      while(true) {
         int nkeys = getNkeys(data);
         searchPage:
         {
            if (nkeys > 0) {
               int offset = getKeyOffset(data, nkeys - 1);
               int keylen = PageHandle.getShort(data, offset);
               int cmp = compareKeyAt(iterator.key, data, offset + 2, keylen);
               int keynum;
               if (cmp < 0) {
                  int low = 0;
                  int high = nkeys - 2;

                  while(true) {
                     if (high < low) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Key disappeared from concurrent index");
                     }

                     int mid = (low + high) / 2;
                     offset = getKeyOffset(data, mid);
                     keylen = PageHandle.getShort(data, offset);
                     int cmp1 = compareKeyAt(iterator.key, data, offset + 2, keylen);
                     if (cmp1 == 0) {
                        keynum = mid;
                        break;
                     }

                     if (cmp1 > 0) {
                        low = mid + 1;
                     } else {
                        high = mid - 1;
                     }
                  }
               } else {
                  if (cmp != 0) {
                     break searchPage;
                  }

                  int valuesize = getValueSize(data);
                  // The page's last value is checked first. A key and value beyond it mean the
                  // position has moved to a forward page.
                  int nodeoffset = getKeyOffset(data, nkeys) - valuesize;
                  cmp = compareKeyAt(iterator.lastValue, data, nodeoffset + 1, valuesize - 1);
                  if (cmp > 0) {
                     break searchPage;
                  }

                  keynum = nkeys - 1;
               }

               int valuesize = getValueSize(data);
               int nodeoffset = offset + 2 + keylen;
               int end = getKeyOffset(data, keynum + 1);
               int l = 0;
               int h = (end - nodeoffset) / valuesize - 1;

               do {
                  int m = (l + h) / 2;
                  int mo = nodeoffset + valuesize * m;
                  int cmp2 = compareKeyAt(iterator.lastValue, data, mo + 1, valuesize - 1);
                  if (cmp2 == 0) {
                     iterator.pageLsn = Page.readLsn(data);
                     iterator.keyIndex = keynum;
                     iterator.valueOffset = mo;
                     return data;
                  }

                  if (cmp2 > 0) {
                     l = m + 1;
                  } else {
                     h = m - 1;
                  }
               } while(h >= l);

               throw new MinetraException(MinetraException.INTERNAL_ERROR, "Value disappeared from concurrent index");
            }
         }

         long forw = getForwardPage(data);
         if (forw == 0L) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Key disappeared from concurrent index");
         }

         this.latchPage(forw);
         this.releaseLatchUpdate(iterator.pageId);
         iterator.pageId = forw;
         data = this.readPageData(forw);
      }
   }

   private byte[] nextValueInPage(KeyValueCursor iterator, byte[] data) {
      int valuesize = getValueSize(data);
      int endoffset = getKeyOffset(data, iterator.keyIndex + 1);

      while(true) {
         iterator.valueOffset += valuesize;
         if (iterator.valueOffset >= endoffset) {
            // A key's values continue on the forward page only when the key is the last one here.
            // A single-key split moves the tail of one key's values to the next page; otherwise
            // the key is finished.
            if (iterator.keyIndex < getNkeys(data) - 1) {
               return null;
            }

            do {
               long forw = getForwardPage(data);
               if (forw == 0L) {
                  return null;
               }

               this.latchPage(forw);
               this.releaseLatchUpdate(iterator.pageId);
               iterator.pageId = forw;
               data = this.readPageData(forw);
            } while(getNkeys(data) == 0);

            // The next page continues this key only if its first key matches.
            int keylen = PageHandle.getShort(data, 66);
            if (compareKeyAt(iterator.key, data, 68, keylen) != 0) {
               return null;
            }

            iterator.pageLsn = Page.readLsn(data);
            iterator.keyIndex = 0;
            iterator.valueOffset = 68 + keylen;
            endoffset = getKeyOffset(data, 1);
         }

         // Flag byte 0 means present; deleted values are skipped.
         if (data[iterator.valueOffset] == 0) {
            return getValueAt(data, iterator.valueOffset);
         }
      }
   }

   private byte[] lockAndRecheck(KeyValueCursor iterator, byte[] value, int lockType) {
      if (this.session.getReadOnlyMode()) {
         return value;
      } else {
         // The value's owner is first locked without waiting. If that fails, the page latch is
         // dropped before the blocking lockValue, so no latch is held while waiting. Afterwards an
         // unchanged page LSN means the position still holds. Otherwise the value is found again,
         // and if it was deleted meanwhile the next present value is tried.
         while(value != null && !this.tryLockValue(value, lockType)) {
            this.releaseLatchUpdate(iterator.pageId);
            this.lockValue(value, lockType);
            this.latchPage(iterator.pageId);
            byte[] data = this.getPageData(iterator.pageId);
            if (Page.readLsn(data) == iterator.pageLsn) {
               break;
            }

            iterator.lastValue = value;
            data = this.findNextLockedKey(iterator, data);
            if (data[iterator.valueOffset] == 0) {
               break;
            }

            value = this.nextValueInPage(iterator, data);
         }

         return value;
      }
   }

   public KeyValueCursor openValueCursor(byte[] searchKey, int lockType) {
      this.latchPage(this.rootPage);
      long page = this.rootPage;

      int level;
      do {
         byte[] data = this.getPageData(page);
         level = getLevel(data);
         long child = findChildPage(data, searchKey);
         this.latchPage(child);
         this.releaseLatchUpdate(page);
         page = child;
      } while(level > 1);

      byte[] data = this.readPageData(page);
      KeyValueCursor iterator = new KeyValueCursor(this.session, this.rootPage, searchKey);

      int nkeys;
      // Empty leaves are skipped forward, and so is a leaf whose keys are all below searchKey (the
      // key's first values were compacted away, its rest begins the next leaf); running off the
      // last leaf returns the cursor unpositioned.
      for(; (nkeys = getNkeys(data)) == 0 || compareKeyAt(searchKey, data, getKeyOffset(data, nkeys - 1) + 2, PageHandle.getShort(data, getKeyOffset(data, nkeys - 1))) > 0; data = this.readPageData(page)) {
         long forw = getForwardPage(data);
         if (forw == 0L) {
            this.releaseLatchUpdate(page);
            return iterator;
         }

         this.latchPage(forw);
         this.releaseLatchUpdate(page);
         page = forw;
      }

      int low = 0;
      int high = nkeys - 1;

      do {
         int mid = (low + high) / 2;
         int offset = getKeyOffset(data, mid);
         int keylen = PageHandle.getShort(data, offset);
         int cmp = compareKeyAt(searchKey, data, offset + 2, keylen);
         if (cmp == 0) {
            int keynum = mid;
            int pageoffset = offset + 2 + keylen;
            iterator.pageLsn = Page.readLsn(data);
            iterator.pageId = page;
            iterator.keyIndex = keynum;
            iterator.valueOffset = pageoffset;
            byte[] value;
            if (data[pageoffset] == 0) {
               value = getValueAt(data, iterator.valueOffset);
            } else {
               value = this.nextValueInPage(iterator, data);
            }

            value = this.lockAndRecheck(iterator, value, lockType);
            this.releaseLatchUpdate(iterator.pageId);
            iterator.currentValue = value;
            return iterator;
         }

         if (cmp > 0) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      } while(high >= low);

      this.releaseLatchUpdate(page);
      return iterator;
   }

   public void loadNextValue(KeyValueCursor iterator, int lockType) {
      if (!$assertionsDisabled && iterator.currentValue != null) {
         throw new AssertionError();
      } else if (iterator.lastValue == null) {
         return;
      } else {
         this.latchPage(iterator.pageId);
         byte[] data = this.readPageData(iterator.pageId);
         // The page changed since the last value. In read-only mode a fresh copy is loaded, then
         // the last value is found again.
         if (Page.readLsn(data) != iterator.pageLsn) {
            if (this.session.getReadOnlyMode()) {
               data = this.session.getPage(iterator.pageId).reloadData(this.session);
            }

            data = this.findNextLockedKey(iterator, data);
         }

         byte[] value = this.nextValueInPage(iterator, data);
         value = this.lockAndRecheck(iterator, value, lockType);
         this.releaseLatchUpdate(iterator.pageId);
         iterator.currentValue = value;
      }
   }

   private void releasePage(long page) {
      this.session.freePage(page);
   }

   private void freeSubtree(long page) {
      this.latchPage(page);
      byte[] data = this.getPageData(page);
      int level = getLevel(data);
      int nkeys = getNkeys(data);

      for(int i = 0; i <= nkeys; ++i) {
         long child = getChildPage(data, i);
         if (level > 1) {
            this.freeSubtree(child);
         } else {
            // Leaves are taken off the cleaner's schedule before being freed, so no cleanup runs
            // on a freed page.
            IndexCleaner.unscheduleCleanup(this.session, child);
         }

         this.releasePage(child);
      }

      this.releaseLatchUpdate(page);
   }

   public void flush() {
      this.session.checkUpdatable();
      IndexCleaner cleaner = this.session.getEngine().getIndexCleaner();
      if (cleaner != null) {
         // The cleaner is paused while every page, the root included, is freed, and resumed
         // afterwards.
         cleaner.pause();
      }

      this.freeSubtree(this.rootPage);
      this.releasePage(this.rootPage);
      if (cleaner != null) {
         cleaner.resume();
      }

   }
}
