/*
 * Stores sorted key/value pairs in a B-tree on session pages. One key can carry many fixed-size
 * values, and those values can continue onto the next leaf. storeEntry, deleteEntry and removeKeys
 * bump a shared modification counter, encode the request and walk down from the root with
 * childIndexFor. Splits or emptied pages are handed back up the recursion, so parents add or drop
 * separators and the root grows or is released. Leaves are chained both ways, which lets
 * openIterator, search and the two inner iterators scan across leaves and step past a key that
 * spans a page boundary. BtreeCreator fills an empty tree from sorted input by always appending to
 * the rightmost page of each level.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Disk B-tree kept in session pages. Leaves hold the entry count as a short at 27, the previous
 * and next leaf page numbers as 7-byte values at 29 and 36, and entries from 43 on. Each leaf
 * entry is a 2-byte key length, the key bytes, then one or more values of getValueSize() bytes in
 * ascending order. Branches hold the child count at 27, child 0 at 29, then separators, each
 * followed by a 7-byte child page number. Both page kinds end with a directory of shorts that
 * grows down from the page end. In leaves, slot i (at length - 2*(i+1)) is where entry i starts,
 * and slot nkeys is where free space starts. In branches, slot i is where separator i starts, just
 * after child i's page number, and slot nchildren-1 is where free space starts.
 */
public final class BTree extends PageSlotEntry {
   // Returned by insertLeaf when the key/value pair is already present.
   private static final SplitInfo duplicateMarker = new SplitInfo(null);
   /**
    * True when assertions are off for this class; openCursor then skips its empty-tree check.
    */
   public static final boolean assertionsDisabled2 = !ClassLiteral.getClass("minetra/BTree").desiredAssertionStatus();

   public BTree(PageHandle page, int slot) {
      super(page, slot);
   }

   public static BTree create(AbstractSegment segment, int keytype, int valuetype) {
      // Uses 8-byte values.
      return create(segment, keytype, valuetype, 8);
   }

   public static BTree create(AbstractSegment segment, int keytype, int valuetype, int valuesize) {
      // Passes false and 0 for the two extra parameters of the six-argument create.
      return create(segment, false, 0, keytype, valuetype, valuesize);
   }

   public CompositeKeyPart createKeyPart(int keytype) {
      return BTreeKeyPart.allocate(this, keytype);
   }

   public void setRootNode(CompositeKeyPart node) {
      // The node is cast to BTreeKeyPart, so any other CompositeKeyPart fails with a
      // ClassCastException.
      this.setObjectRef((BTreeKeyPart)node);
   }

   // Bumps the modification counter checked by the iterators.
   private void bumpModCount() {
      // The counter is read through getFifthInt and written through setModCount; each iterator
      // compares getFifthInt with the value it saw when it was created.
      int h = this.getFifthInt();
      this.setModCount(h + 1);
   }

   private void initRootLeaf() {
      PageHandle root = this.getSession().createPage(this.getPageNumber(), 5);
      byte[] a = root.getDataForUpdate();
      // A fresh leaf has no entries and no neighbours, with 0 meaning none, and its free pointer
      // in slot 0 is set to 43, just past the header.
      PageHandle.writeShort(a, 27, 0);
      PageHandle.writeLong56(a, 29, 0L);
      PageHandle.writeLong56(a, 36, 0L);
      PageHandle.writeShort(a, a.length - 2, 43);
      // The root page id and a depth of 1 are stored in the tree's own fields, and storeEntry
      // reads both back right after this call.
      this.setLongValue(root.getPageId());
      this.setIntValue(1);
   }

   private void growRoot(SplitInfo splitInfo) {
      // Builds a two-child branch: the old root as child 0, the split separator, then the new
      // sibling as child 1.
      long oldroot = this.getRootPageId();
      PageHandle root = this.getSession().createPage(this.getPageNumber(), 6);
      byte[] a = root.getDataForUpdate();
      PageHandle.writeShort(a, 27, 2);
      PageHandle.writeLong56(a, 29, oldroot);
      System.arraycopy(splitInfo.data, splitInfo.offset, a, 36, splitInfo.length);
      PageHandle.writeLong56(a, 36 + splitInfo.length, splitInfo.page);
      PageHandle.writeShort(a, a.length - 2, 36);
      // Slot 0 marks separator 0 at 36, and slot 1 is the free pointer past the separator and its
      // 7-byte child number; a 3-byte separator puts free space at 46.
      PageHandle.writeShort(a, a.length - 4, 36 + splitInfo.length + 7);
      this.setLongValue(root.getPageId());
      this.setIntValue(this.getDepth() + 1);
   }

   private static long readChildPage(byte[] a, int i) {
      // Child i's number sits in the 7 bytes just before slot i's offset. For i = 0 that is 36 - 7
      // = 29, and for the last child it is just before the free pointer.
      int offset = PageHandle.readShort(a, a.length - 2 * (i + 1)) - 7;
      return PageHandle.readLong56(a, offset);
   }

   public byte[] encodeEntry(Object key, Object value, boolean checkSize) {
      // The result is the key bytes, one byte left at zero, then the value, so key and value can
      // be told apart by getValueSize alone.
      int keylen = this.getKeyLength(key);
      int valueSize = this.getValueSize();
      int total = keylen + valueSize + 1;
      if (checkSize) {
         int pagesize = this.getSession().getPageSize();
         // With 4096-byte pages the limit is (4096 - 27 - 29) / 2 = 2020 bytes.
         int maxLength = (pagesize - 27 - 29) / 2;
         if (total > maxLength) {
            throw new MinetraException(MinetraException.INDEX_KEY_TOO_LARGE, new Object[]{key, new Integer(maxLength)});
         }
      }

      // Position keylen stays zero from new byte[], matching the zero byte computeSplit leaves
      // between key and value in its separators.
      byte[] searchKey = new byte[total];
      this.writeKeyAt(searchKey, 0, key);
      this.writeValue(searchKey, keylen + 1, value);
      return searchKey;
   }

   // Allocates a new leaf page linked in right after the given one.
   private PageHandle allocateSiblingPage(PageHandle page) {
      // The old next pointer is read before relinking, so the new page sits between this page and
      // its former successor, whose back pointer is updated when it exists.
      long next = PageHandle.readLong56(page.readData(), 36);
      PageHandle newPage = this.getSession().createPage(this.getPageNumber(), 5);
      byte[] newa = newPage.getDataForUpdate();
      PageHandle.writeShort(newa, 27, 0);
      PageHandle.writeLong56(newa, 29, page.getPageId());
      PageHandle.writeLong56(newa, 36, next);
      PageHandle.writeShort(newa, newa.length - 2, 43);
      PageHandle.writeLong56(page.getDataForUpdate(), 36, newPage.getPageId());
      if (next != 0L) {
         PageHandle.writeLong56(this.getSession().getPage(next).getDataForUpdate(), 29, newPage.getPageId());
      }

      return newPage;
   }

   /**
    * Builds the shortest separator that sorts above the old page's last entry and no higher than
    * the new page's first entry. If the two keys differ within the new key's length, the separator
    * is the new key's first i+1 bytes. For example, "abc" against "abdef" gives "abd". If the keys
    * are equal, the separator is the full key, a zero byte, then the new first value up to and
    * including its first byte that differs from the old last value. This is the same layout
    * encodeEntry produces.
    */
   private BTree.SplitInfo computeSplit(PageHandle oldpage, PageHandle newpage) {
      BTree.SplitInfo splitInfo = new BTree.SplitInfo(null);
      splitInfo.page = newpage.getPageId();
      byte[] olda = oldpage.readData();
      byte[] newa = newpage.readData();
      int oldnkeys = PageHandle.readShort(olda, 27);
      // length - 2*oldnkeys is slot oldnkeys-1, the start of the old page's last entry.
      int oldkeystart = PageHandle.readShort(olda, olda.length - 2 * oldnkeys);
      int newkeystart = 43;
      int oldkeylength = PageHandle.readShort(olda, oldkeystart);
      int newkeylength = PageHandle.readShort(newa, newkeystart);
      oldkeystart += 2;
      newkeystart += 2;

      int i;
      for(i = 0; i < oldkeylength && olda[oldkeystart + i] == newa[newkeystart + i]; ++i) {
      }

      if (i < newkeylength) {
         // The separator points into the new page's bytes rather than a copy; insertBranch and
         // growRoot copy it into the parent.
         splitInfo.data = newa;
         splitInfo.offset = newkeystart;
         splitInfo.length = i + 1;
         return splitInfo;
      } else {
         int valueSize = this.getValueSize();
         // Slot oldnkeys is the free pointer, which is where the last entry's last value ends.
         int oldvaluestart = PageHandle.readShort(olda, olda.length - 2 * (oldnkeys + 1)) - valueSize;
         int newvaluestart = newkeystart + newkeylength;

         // Stops at the first differing byte, and the increment then counts that byte too. For
         // values 01 05 .. old and 01 07 .. new, i becomes 2 and a 2-byte key gives a 5-byte
         // separator.
         for(i = 0; olda[oldvaluestart + i] == newa[newvaluestart + i]; ++i) {
         }

         ++i;
         splitInfo.data = new byte[newkeylength + 1 + i];
         splitInfo.offset = 0;
         splitInfo.length = newkeylength + 1 + i;
         System.arraycopy(newa, newkeystart, splitInfo.data, 0, newkeylength);
         System.arraycopy(newa, newvaluestart, splitInfo.data, newkeylength + 1, i);
         return splitInfo;
      }
   }

   private void writeLeafEntry(byte[] key, byte[] dest, int offset) {
      int valueSize = this.getValueSize();
      // Turns the encodeEntry form (key, zero byte, value) into the leaf form (2-byte length, key,
      // value), so the leaf entry is key.length - 1 + 2 bytes. A 5-byte key with 8-byte values
      // gives 14 encoded bytes and a 15-byte entry.
      int keylen = key.length - valueSize - 1;
      PageHandle.writeShort(dest, offset, keylen);
      System.arraycopy(key, 0, dest, offset + 2, keylen);
      System.arraycopy(key, key.length - valueSize, dest, offset + 2 + keylen, valueSize);
   }

   private static void shiftSlots(byte[] src, int from, int to, byte[] dest, int shift, int movelen) {
      // Slot s lives at length - 2*(s+1), so step i writes dest slot i-1 from src slot i-1+shift
      // plus movelen; from 1 to 3 with shift 4 fills dest slots 0..2 from src slots 4..6. Callers
      // using one array pass shift 0 or more, so each read comes from a slot not yet written.
      for(int i = from; i <= to; ++i) {
         PageHandle.writeShort(dest, dest.length - 2 * i, PageHandle.readShort(src, src.length - 2 * (i + shift)) + movelen);
      }

   }

   private BTree.SplitInfo insertAndSplit(PageHandle page, int index, byte[] key) {
      // Splits the leaf at the insert point. Entries from index on move to a new right sibling,
      // and the new entry goes to whichever page has room.
      PageHandle newPage = this.allocateSiblingPage(page);
      byte[] olda = page.readData();
      int nkeys = PageHandle.readShort(olda, 27);
      int freespace = PageHandle.readShort(olda, olda.length - 2 * (nkeys + 1));
      int start = PageHandle.readShort(olda, olda.length - 2 * (index + 1));
      byte[] newa = newPage.getDataForUpdate();
      // The new entry fits in the old page if its end stays below where slot index+1, the old
      // page's new free pointer, is written.
      if (start + 2 + key.length - 1 <= olda.length - 2 * (index + 2)) {
         System.arraycopy(olda, start, newa, 43, freespace - start);
         // New slots 0..nkeys-index take old slots index..nkeys, free pointer included, rebased
         // from start to 43.
         shiftSlots(olda, 1, nkeys - index + 1, newa, index, 43 - start);
         PageHandle.writeShort(newa, 27, nkeys - index);
         olda = page.getDataForUpdate();
         this.writeLeafEntry(key, olda, start);
         PageHandle.writeShort(olda, olda.length - 2 * (index + 2), start + key.length - 1 + 2);
         PageHandle.writeShort(olda, 27, index + 1);
      } else {
         // Otherwise the new entry heads the new page, followed by the moved entries, and the old
         // page keeps only entries 0..index-1.
         this.writeLeafEntry(key, newa, 43);
         int newstart = 43 + key.length - 1 + 2;
         System.arraycopy(olda, start, newa, newstart, freespace - start);
         PageHandle.writeShort(newa, newa.length - 2, 43);
         // New slots 1..nkeys-index+1 take old slots index..nkeys shifted by newstart - start;
         // slot 0 was set to 43 just above.
         shiftSlots(olda, 2, nkeys - index + 2, newa, index - 1, newstart - start);
         PageHandle.writeShort(newa, 27, nkeys - index + 1);
         olda = page.getDataForUpdate();
         PageHandle.writeShort(olda, 27, index);
      }

      return this.computeSplit(page, newPage);
   }

   private BTree.SplitInfo insertValueAndSplit(PageHandle page, int index, int valueIndex, byte[] key) {
      PageHandle newPage = this.allocateSiblingPage(page);
      byte[] olda = page.readData();
      int nkeys = PageHandle.readShort(olda, 27);
      int freespace = PageHandle.readShort(olda, olda.length - 2 * (nkeys + 1));
      int start = PageHandle.readShort(olda, olda.length - 2 * (index + 1));
      // end is where entry index finishes, and splitoffset is where the new value belongs,
      // valueIndex values past the key.
      int end = PageHandle.readShort(olda, olda.length - 2 * (index + 2));
      int keylen = PageHandle.readShort(olda, start);
      int nodeoffset = start + 2 + keylen;
      int valueSize = this.getValueSize();
      int splitoffset = nodeoffset + valueSize * valueIndex;
      byte[] newa = newPage.getDataForUpdate();
      // With a single entry both pages carry the same key: its length and key bytes are copied to
      // the same offset in the new page.
      if (nkeys == 1) {
         System.arraycopy(olda, start, newa, start, keylen + 2);
         PageHandle.writeShort(newa, newa.length - 2, start);
         PageHandle.writeShort(newa, 27, 1);
         // The new value goes after every existing value, so the new page holds only that value.
         if (splitoffset == end) {
            System.arraycopy(key, key.length - valueSize, newa, nodeoffset, valueSize);
            PageHandle.writeShort(newa, newa.length - 4, nodeoffset + valueSize);
         } else {
            // Values from splitoffset on move to the new page, and the new value takes their place
            // as the old entry's last value.
            System.arraycopy(olda, splitoffset, newa, nodeoffset, end - splitoffset);
            PageHandle.writeShort(newa, newa.length - 4, nodeoffset + end - splitoffset);
            olda = page.getDataForUpdate();
            System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
            PageHandle.writeShort(olda, olda.length - 4, splitoffset + valueSize);
         }
      } else if (index == nkeys - 1) {
         // When the last entry splits, the whole entry with the new value put in moves to the new
         // page and the old page drops it. An entry at 200 with free pointer 260 and 8-byte values
         // gives a new free pointer of 43 + 60 + 8 = 111.
         System.arraycopy(olda, start, newa, 43, splitoffset - start);
         System.arraycopy(key, key.length - valueSize, newa, 43 + splitoffset - start, valueSize);
         System.arraycopy(olda, splitoffset, newa, 43 + splitoffset - start + valueSize, freespace - splitoffset);
         PageHandle.writeShort(newa, newa.length - 2, 43);
         PageHandle.writeShort(newa, newa.length - 4, 43 + freespace - start + valueSize);
         PageHandle.writeShort(newa, 27, 1);
         olda = page.getDataForUpdate();
         PageHandle.writeShort(olda, 27, index);
      } else {
         // Entries after index move to the new page; the new value then fits in the space they
         // leave, and the old page keeps entries 0..index.
         System.arraycopy(olda, end, newa, 43, freespace - end);
         // New slots 0..nkeys-index-1 take old slots index+1..nkeys, rebased from end to 43.
         shiftSlots(olda, 1, nkeys - index, newa, index + 1, 43 - end);
         PageHandle.writeShort(newa, 27, nkeys - index - 1);
         olda = page.getDataForUpdate();
         System.arraycopy(olda, splitoffset, olda, splitoffset + valueSize, end - splitoffset);
         System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
         PageHandle.writeShort(olda, olda.length - 2 * (index + 2), end + valueSize);
         PageHandle.writeShort(olda, 27, index + 1);
      }

      return this.computeSplit(page, newPage);
   }

   private BTree.SplitInfo insertLeaf(PageHandle page, byte[] key, boolean unique) {
      // Returns null when the pair was stored in place, duplicateMarker when it was already
      // present, and otherwise the separator from a split.
      int valueSize = this.getValueSize();
      byte[] a = page.getDataForUpdate();
      int nkeys = PageHandle.readShort(a, 27);
      // freeend is where the next directory slot would go; the bytes between freespace and freeend
      // are unused.
      int freeend = a.length - 2 * (nkeys + 1);
      int freespace = PageHandle.readShort(a, freeend);
      int low = 0;
      int high = nkeys - 1;

      while(high >= low) {
         int mid = (high + low) / 2;
         int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
         int keylen = PageHandle.readShort(a, offset);
         int cmp = compareBytes(key, 0, key.length - valueSize - 1, a, offset + 2, keylen);
         if (cmp == 0) {
            int nodeoffset = offset + 2 + keylen;
            int end = PageHandle.readShort(a, a.length - 2 * (mid + 2));
            int l = 0;
            // h is the last value index. An entry always holds at least one value, so the do loop
            // compares at least once.
            int h = (end - nodeoffset) / valueSize - 1;

            do {
               int m = (h + l) / 2;
               int mo = nodeoffset + valueSize * m;
               int cmp1 = compareBytes(key, key.length - valueSize, valueSize, a, mo, valueSize);
               if (cmp1 == 0) {
                  return duplicateMarker;
               }

               if (cmp1 > 0) {
                  l = m + 1;
               } else {
                  h = m - 1;
               }
            } while(h >= l);

            // Reached only when the key exists but with a different value.
            if (unique) {
               throw new MinetraException(MinetraException.DUPLICATE_KEY, this.readKeyAt(key, 0, key.length - valueSize - 1));
            }

            // Adding a value needs only valueSize bytes; no new directory slot.
            if (freeend - freespace < valueSize) {
               return this.insertValueAndSplit(page, mid, l, key);
            }

            // l is where the value belongs to keep the entry's values ascending.
            nodeoffset += valueSize * l;
            System.arraycopy(a, nodeoffset, a, nodeoffset + valueSize, freespace - nodeoffset);
            System.arraycopy(key, key.length - valueSize, a, nodeoffset, valueSize);
            // Slots mid+1..nkeys, the later entries and the free pointer, move up by one value.
            shiftSlots(a, mid + 2, nkeys + 1, a, 0, valueSize);
            return null;
         }

         if (cmp > 0) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      }

      // A new entry needs its leaf form, key.length - 1 + 2 bytes, plus a 2-byte slot.
      if (key.length - 1 + 2 + 2 > freeend - freespace) {
         return this.insertAndSplit(page, low, key);
      } else {
         // low is the insertion point; entry low and everything after it shift up by movelen.
         int start = PageHandle.readShort(a, a.length - 2 * (low + 1));
         int movelen = key.length - 1 + 2;
         System.arraycopy(a, start, a, start + movelen, freespace - start);
         this.writeLeafEntry(key, a, start);

         // Walks down from the new free-pointer slot nkeys+1 so each slot is read before it is
         // overwritten. Slot low keeps start, where the new entry now is.
         for(int i = nkeys + 1; i > low; --i) {
            PageHandle.writeShort(a, a.length - 2 * (i + 1), PageHandle.readShort(a, a.length - 2 * i) + movelen);
         }

         PageHandle.writeShort(a, 27, nkeys + 1);
         return null;
      }
   }

   private BTree.SplitInfo splitBranch(byte[] a, int index, BTree.SplitInfo splitInfo) {
      // The incoming separator is not stored here; it becomes the separator sent to the parent.
      // The old page keeps children 0..index, and the new page takes the new child as its child 0
      // followed by the separators and children after position index.
      int nchildren = PageHandle.readShort(a, 27);
      int freeend = a.length - 2 * nchildren;
      int freespace = PageHandle.readShort(a, freeend);
      int start = PageHandle.readShort(a, a.length - 2 * (index + 1));
      PageHandle.writeShort(a, 27, index + 1);
      PageHandle newpage = this.getSession().createPage(this.getPageNumber(), 6);
      byte[] newa = newpage.getDataForUpdate();
      PageHandle.writeShort(newa, 27, nchildren - index);
      PageHandle.writeLong56(newa, 29, splitInfo.page);
      System.arraycopy(a, start, newa, 36, freespace - start);
      // New slots take old slots from index on, rebased from start to 36.
      shiftSlots(a, 1, nchildren, newa, index, 36 - start);
      // The same separator bytes go up, now pointing at the new branch page.
      splitInfo.page = newpage.getPageId();
      return splitInfo;
   }

   private BTree.SplitInfo insertBranch(PageHandle page, int index, BTree.SplitInfo splitInfo) {
      // index is the child that split; the new child is placed right after it, with the separator
      // between them. A negative index counts from the end, so -1 appends after the last child.
      byte[] a = page.getDataForUpdate();
      int nchildren = PageHandle.readShort(a, 27);
      if (index < 0) {
         index += nchildren;
      }

      int freeend = a.length - 2 * nchildren;
      int freespace = PageHandle.readShort(a, freeend);
      // Needs the separator, its 7-byte page number and a 2-byte slot.
      if (splitInfo.length + 7 + 2 > freeend - freespace) {
         return this.splitBranch(a, index, splitInfo);
      } else {
         int start = PageHandle.readShort(a, a.length - 2 * (index + 1));
         int movelen = splitInfo.length + 7;
         int end = start + movelen;
         System.arraycopy(a, start, a, end, freespace - start);
         System.arraycopy(splitInfo.data, splitInfo.offset, a, start, splitInfo.length);
         PageHandle.writeLong56(a, end - 7, splitInfo.page);

         // Slots index+1..nchildren move up by movelen, walking down so each is read before it is
         // overwritten; slot index keeps start, which now begins the new separator.
         for(int i = nchildren; i > index; --i) {
            PageHandle.writeShort(a, a.length - 2 * (i + 1), PageHandle.readShort(a, a.length - 2 * i) + movelen);
         }

         PageHandle.writeShort(a, 27, nchildren + 1);
         return null;
      }
   }

   private BTree.SplitInfo insertRecursive(PageHandle page, int level, byte[] key, boolean unique) {
      // level counts down from the depth to 1 at the leaves. A split from below is either absorbed
      // here, and null goes up, or splits this page too, and a new separator goes up.
      // duplicateMarker passes up unchanged because its data is null.
      if (level == 1) {
         return this.insertLeaf(page, key, unique);
      } else {
         int index = childIndexFor(page, key, 0);
         long pageNumber = readChildPage(page.readData(), index);
         PageHandle child = this.getSession().getPage(pageNumber);
         BTree.SplitInfo splitInfo = this.insertRecursive(child, level - 1, key, unique);
         if (splitInfo != null && splitInfo.data != null) {
            splitInfo = this.insertBranch(page, index, splitInfo);
         }

         return splitInfo;
      }
   }

   public boolean storeEntry(Object key, Object value, boolean unique) {
      // The counter is bumped first, so open iterators fail even if encodeEntry then throws or the
      // pair is a duplicate.
      this.bumpModCount();
      byte[] searchKey = this.encodeEntry(key, value, true);
      if (this.getDepth() == 0) {
         this.initRootLeaf();
      }

      PageHandle root = this.getSession().getPage(this.getRootPageId());
      BTree.SplitInfo splitInfo = this.insertRecursive(root, this.getDepth(), searchKey, unique);
      // The root itself split, so a new root branch goes above it.
      if (splitInfo != null && splitInfo.data != null) {
         this.growRoot(splitInfo);
      }

      // False only when the exact key/value pair already existed.
      return splitInfo == null || splitInfo.data != null;
   }

   // Unlinks a leaf page from its neighbours in the sibling chain.
   private void unlinkLeafPage(byte[] a) {
      // 0 marks a missing neighbour. The page itself is not changed; its caller releases it.
      long backward = PageHandle.readLong56(a, 29);
      long forward = PageHandle.readLong56(a, 36);
      if (backward != 0L) {
         PageHandle.writeLong56(this.getSession().getPage(backward).getDataForUpdate(), 36, forward);
      }

      if (forward != 0L) {
         PageHandle.writeLong56(this.getSession().getPage(forward).getDataForUpdate(), 29, backward);
      }

   }

   // Returns 0 if nothing was removed, 1 if removed, 2 if the page became empty.
   private int removeFromLeaf(PageHandle page, byte[] key) {
      int valueSize = this.getValueSize();
      byte[] a = page.readData();
      int nkeys = PageHandle.readShort(a, 27);
      int low = 0;
      int high = nkeys - 1;

      do {
         int mid = (high + low) / 2;
         int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
         int keylen = PageHandle.readShort(a, offset);
         int cmp = compareBytes(key, 0, key.length - valueSize - 1, a, offset + 2, keylen);
         if (cmp == 0) {
            int nodeoffset = offset + 2 + keylen;
            int end = PageHandle.readShort(a, a.length - 2 * (mid + 2));
            int freespace = PageHandle.readShort(a, a.length - 2 * (nkeys + 1));
            // With more than one value only the matching value is removed and the entry stays.
            if (end - nodeoffset != valueSize) {
               int l = 0;
               int h = (end - nodeoffset) / valueSize - 1;

               int m;
               int mo;
               do {
                  m = (h + l) / 2;
                  mo = nodeoffset + valueSize * m;
                  int cmp1 = compareBytes(key, key.length - valueSize, valueSize, a, mo, valueSize);
                  if (cmp1 == 0) {
                     a = page.getDataForUpdate();
                     // Later bytes close the gap, and slots mid+1..nkeys drop by one value size.
                     System.arraycopy(a, mo + valueSize, a, mo, freespace - (mo + valueSize));
                     shiftSlots(a, mid + 2, nkeys + 1, a, 0, -valueSize);
                     return 1;
                  }

                  if (cmp1 > 0) {
                     l = m + 1;
                  } else {
                     h = m - 1;
                  }
               } while(h >= l);

               return 0;
            } else if (compareBytes(key, key.length - valueSize, valueSize, a, nodeoffset, valueSize) != 0) {
               return 0;
            } else if (nkeys == 1) {
               // Last entry on the page: the page is unlinked and left for the caller to release,
               // so its bytes are not touched.
               this.unlinkLeafPage(a);
               return 2;
            } else {
               a = page.getDataForUpdate();
               // The entry's bytes are closed up. Slot mid keeps offset, where the next entry now
               // begins, and later slots take their successors' values less the removed length.
               System.arraycopy(a, end, a, offset, freespace - end);
               shiftSlots(a, mid + 2, nkeys, a, 1, offset - end);
               PageHandle.writeShort(a, 27, nkeys - 1);
               return 1;
            }
         }

         if (cmp > 0) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      } while(high >= low);

      return 0;
   }

   private boolean removeBranchKey(PageHandle page, int index) {
      // Drops child index and one separator beside it. For child 0 that is the child number at 29
      // and separator 0, so child 1 becomes child 0; otherwise it is separator index-1 and child
      // index. Returns true without changing anything when index is the only child, so the caller
      // drops this whole page.
      byte[] a = page.readData();
      int nchildren = PageHandle.readShort(a, 27);
      if (nchildren == 1) {
         return true;
      } else {
         int start;
         int end;
         if (index == 0) {
            start = 29;
            // Child 1's number starts 7 bytes before slot 1.
            end = PageHandle.readShort(a, a.length - 4) - 7;
         } else {
            start = PageHandle.readShort(a, a.length - 2 * index);
            end = PageHandle.readShort(a, a.length - 2 * (index + 1));
         }

         int freespace = PageHandle.readShort(a, a.length - 2 * nchildren);
         a = page.getDataForUpdate();
         System.arraycopy(a, end, a, start, freespace - end);
         // Slots index..nchildren-2 take old slots index+1..nchildren-1 less the removed length;
         // for index 0 the new slot 0 comes out as 36.
         shiftSlots(a, index + 1, nchildren - 1, a, 1, start - end);
         PageHandle.writeShort(a, 27, nchildren - 1);
         return false;
      }
   }

   private int removeRecursive(PageHandle page, int level, byte[] key) {
      // Passes the removeFromLeaf codes up. A 2 from a child means that child is gone, so its
      // handle is released and its reference removed here, and this page reports 2 only if that
      // was its last child.
      if (level == 1) {
         return this.removeFromLeaf(page, key);
      } else {
         int index = childIndexFor(page, key, 0);
         long pageNumber = readChildPage(page.readData(), index);
         PageHandle child = this.getSession().getPage(pageNumber);
         int removed = this.removeRecursive(child, level - 1, key);
         if (removed == 2) {
            this.getSession().releaseHandle(child);
            return this.removeBranchKey(page, index) ? 2 : 1;
         } else {
            return removed;
         }
      }
   }

   private void clearTree() {
      // Runs when the root has emptied; depth 0 makes the next storeEntry build a new root leaf.
      this.getSession().releasePage(this.getRootPageId());
      this.setLongValue(0L);
      this.setIntValue(0);
   }

   public boolean deleteEntry(Object key, Object value) {
      this.bumpModCount();
      int depth = this.getDepth();
      if (depth == 0) {
         return false;
      } else {
         // The size check is skipped, so an oversized key is searched for rather than rejected.
         byte[] searchKey = this.encodeEntry(key, value, false);
         PageHandle root = this.getSession().getPage(this.getRootPageId());
         int removed = this.removeRecursive(root, depth, searchKey);
         if (removed == 2) {
            this.clearTree();
         }

         return removed != 0;
      }
   }

   private static int findKeyIndex(PageHandle page, byte[] key, boolean prefix, boolean upperBound) {
      // With upperBound false the limit is 1, so the search moves right only past entries whose
      // key is below the search key and returns low. With upperBound true it also moves right on
      // 0, or on -1 for prefixes, and returns high. Returns -1 unless some probed entry compared
      // equal.
      int limit = upperBound ? (prefix ? -1 : 0) : 1;
      byte[] a = page.readData();
      int nkeys = PageHandle.readShort(a, 27);
      int low = 0;
      int high = nkeys - 1;
      boolean found = false;

      while(high >= low) {
         int mid = (high + low) / 2;
         int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
         int keylen = PageHandle.readShort(a, offset);
         int cmp = compareKeyPrefix(key, a, offset + 2, keylen);
         if (cmp == 0) {
            found = true;
         }

         if (cmp >= limit) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      }

      return !found ? -1 : (upperBound ? high : low);
   }

   private boolean removeLeafKeys(PageHandle page, byte[] key, boolean prefix) {
      // Removes every entry in lower..upper with all its values. When that is the whole page it
      // returns true after unlinking, and leaves the page for the caller to release.
      int lower = findKeyIndex(page, key, prefix, false);
      if (lower == -1) {
         return false;
      } else {
         int upper = prefix ? findKeyIndex(page, key, prefix, true) : lower;
         byte[] a = page.readData();
         int nkeys = PageHandle.readShort(a, 27);
         if (lower == 0 && upper == nkeys - 1) {
            this.unlinkLeafPage(a);
            return true;
         } else {
            int start = PageHandle.readShort(a, a.length - 2 * (lower + 1));
            int end = PageHandle.readShort(a, a.length - 2 * (upper + 2));
            int freespace = PageHandle.readShort(a, a.length - 2 * (nkeys + 1));
            a = page.getDataForUpdate();
            System.arraycopy(a, end, a, start, freespace - end);
            int keysremoved = upper - lower + 1;
            int newnkeys = nkeys - keysremoved;
            // Slots lower+1..newnkeys take old slots lower+1+keysremoved..nkeys less the removed
            // length. With nkeys 5, lower 1 and upper 2, slots 2 and 3 take old slots 4 and 5.
            shiftSlots(a, lower + 2, newnkeys + 1, a, keysremoved, start - end);
            PageHandle.writeShort(a, 27, newnkeys);
            return false;
         }
      }
   }

   private boolean removeKeysRecursive(PageHandle page, int level, byte[] key, boolean prefix) {
      if (level == 1) {
         return this.removeLeafKeys(page, key, prefix);
      } else {
         // lower and upper, found with limits 0 and -1, bound the children that may hold matching
         // keys.
         int lower = childIndexFor(page, key, 0);
         int upper = childIndexFor(page, key, -1);

         // Children are visited from upper down, so removing child index leaves the indices of
         // those still to visit unchanged.
         for(int index = upper; index >= lower; --index) {
            long pageNumber = readChildPage(page.readData(), index);
            PageHandle child = this.getSession().getPage(pageNumber);
            boolean release = this.removeKeysRecursive(child, level - 1, key, prefix);
            if (release) {
               this.getSession().releaseHandle(child);
               boolean empty = this.removeBranchKey(page, index);
               // nchildren was 1, so the parent must drop this page too and no children remain to
               // visit.
               if (empty) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   private void removeKeys(Object key, boolean prefix) {
      this.bumpModCount();
      int depth = this.getDepth();
      if (depth != 0) {
         // toKeyBytes encodes the key without a value, so every value of each matching key is
         // removed.
         byte[] searchKey = this.toKeyBytes(key);
         PageHandle root = this.getSession().getPage(this.getRootPageId());
         boolean release = this.removeKeysRecursive(root, depth, searchKey, prefix);
         if (release) {
            this.clearTree();
         }
      }

   }

   public void removeValuesOf(Object key) {
      this.removeKeys(key, false);
   }

   public void removeValuesUnderPrefix(Object key) {
      this.removeKeys(key, true);
   }

   private static int childIndexFor(PageHandle page, byte[] key, int limit) {
      // Binary search over separators, each spanning from its slot to 7 bytes before the next
      // slot. A key comparing at least limit against separator mid goes right of it, so with limit
      // 0 a key equal to a separator goes right. high starts at nchildren-1 and the loop stops
      // when low meets high, giving a child index from 0 to nchildren-1.
      byte[] a = page.readData();
      int nchildren = PageHandle.readShort(a, 27);
      int low = 0;
      int high = nchildren - 1;

      while(high > low) {
         int mid = (high + low) / 2;
         int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
         int end = PageHandle.readShort(a, a.length - 2 * (mid + 2)) - 7;
         int cmp = compareKeyPrefix(key, a, offset, end - offset);
         if (cmp >= limit) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      return low;
   }

   private PageHandle childPageFor(PageHandle page, byte[] key, int limit) {
      int index = childIndexFor(page, key, limit);
      long pageNumber = readChildPage(page.readData(), index);
      return this.getSession().getPage(pageNumber);
   }

   private PageHandle descend(byte[] key, int depth, int limit) {
      // Takes depth-1 steps, ending at a leaf.
      long root = this.getRootPageId();
      PageHandle page = this.getSession().getPage(root);

      for(int i = 1; i < depth; ++i) {
         page = this.childPageFor(page, key, limit);
      }

      return page;
   }

   public BaseNodeIterator openIterator(Object key, int lockType) {
      // Returns an iterator over the values of an exactly matching key, or an empty one when the
      // key is null, the tree is empty or nothing matches.
      if (key == null) {
         return new BTree.BtreeNodeIterator();
      } else {
         int depth = this.getDepth();
         if (depth == 0) {
            return new BTree.BtreeNodeIterator();
         } else {
            byte[] searchKey = this.toKeyBytes(key);
            PageHandle page = this.descend(searchKey, depth, 0);
            byte[] a = page.readData();
            int nkeys = PageHandle.readShort(a, 27);
            int low = 0;
            int high = nkeys - 1;

            while(high >= low) {
               int mid = (high + low) / 2;
               int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
               int keylen = PageHandle.readShort(a, offset);
               offset += 2;
               int cmp = compareKeyPrefix(searchKey, a, offset, keylen);
               if (cmp == 0) {
                  // offset is past the key bytes; the value run ends at the next slot.
                  return new BTree.BtreeNodeIterator(page, offset + keylen, PageHandle.readShort(a, a.length - 2 * (mid + 2)), lockType);
               }

               if (cmp > 0) {
                  low = mid + 1;
               } else {
                  high = mid - 1;
               }
            }

            // The search ran off the end of this leaf, so the next leaf's first entry is checked
            // as well; its run ends at slot 1.
            if (low == nkeys) {
               long nextpagenumber = PageHandle.readLong56(a, 36);
               if (nextpagenumber != 0L) {
                  PageHandle nextpage = this.getSession().getPage(nextpagenumber);
                  byte[] nexta = nextpage.readData();
                  int nextkeyoffset = 43;
                  int nextkeylength = PageHandle.readShort(nexta, nextkeyoffset);
                  if (compareKeyPrefix(searchKey, nexta, nextkeyoffset + 2, nextkeylength) == 0) {
                     return new BTree.BtreeNodeIterator(nextpage, nextkeyoffset + 2 + nextkeylength, PageHandle.readShort(nexta, nexta.length - 4), lockType);
                  }
               }
            }

            return new BTree.BtreeNodeIterator();
         }
      }
   }

   public IndexKeyIteratorBase search(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
      // The result is positioned either by setNext, the entry to return first, or by setLast, the
      // entry to step away from, and is bounded by end. With no start, the walk takes the first or
      // last child of each branch down to the outermost leaf.
      byte[] endSearchKey = this.toKeyBytes(end);
      BTree.BtreeKeysIterator result = new BTree.BtreeKeysIterator(endSearchKey, endPrefix, endExclusive, descending);
      int depth = this.getDepth();
      if (depth == 0) {
         return result;
      }

      if (start == null) {
         AbstractSession session = this.getSession();
         PageHandle page = session.getPage(this.getRootPageId());

         for(int i = 1; i < depth; ++i) {
            byte[] a = page.readData();
            int childNum = descending ? PageHandle.readShort(a, 27) - 1 : 0;
            long childPage = readChildPage(a, childNum);
            page = session.getPage(childPage);
         }

         if (descending) {
            int nkeys = PageHandle.readShort(page.readData(), 27);
            // Position nkeys is one past the last entry, so the first backward step lands on entry
            // nkeys-1.
            result.setLast(page, nkeys);
         } else {
            result.setNext(page, 0);
         }
      } else {
         // When start and end are the same object, their encoded bytes are shared.
         byte[] searchKey = start == end ? endSearchKey : this.toKeyBytes(start);
         // limit -1 applies only to prefix starts that are exclusive going forward or inclusive
         // going backward.
         int limit = startPrefix && startExclusive != descending ? -1 : 0;
         PageHandle page = this.descend(searchKey, depth, limit);
         byte[] a = page.readData();
         int nkeys = PageHandle.readShort(a, 27);
         int low = 0;
         int high = nkeys - 1;

         while(high >= low) {
            int mid = (high + low) / 2;
            int offset = PageHandle.readShort(a, a.length - 2 * (mid + 1));
            int keylen = PageHandle.readShort(a, offset);
            int cmp = compareKeyPrefix(searchKey, a, offset + 2, keylen);
            // An exact non-prefix match is returned first, or, when exclusive, used as the point
            // to step away from.
            if (cmp == 0 && !startPrefix) {
               if (startExclusive) {
                  result.setLast(page, mid);
               } else {
                  result.setNext(page, mid);
               }

               return result;
            }

            if (cmp >= limit) {
               low = mid + 1;
            } else {
               high = mid - 1;
            }
         }

         // Descending begins one entry before low.
         if (descending) {
            result.setLast(page, low);
         } else if (low == nkeys) {
            result.setLast(page, high);
         } else {
            result.setNext(page, low);
         }
      }

      return result;
   }

   // Releases the given page and, for branch pages, all pages below it.
   private void releaseSubtree(long pageNumber, int level) {
      AbstractSession context = this.getSession();
      PageHandle page = context.getPage(pageNumber);
      // Children are released before the page that points to them.
      if (level > 1) {
         byte[] a = page.readData();
         int nchildren = PageHandle.readShort(a, 27);

         for(int i = 0; i < nchildren; ++i) {
            long childpage = readChildPage(a, i);
            this.releaseSubtree(childpage, level - 1);
         }
      }

      context.releaseHandle(page);
   }

   public void delete() {
      // Frees every tree page before the tree's own record.
      int depth = this.getDepth();
      if (depth > 0) {
         this.releaseSubtree(this.getRootPageId(), depth);
      }

      super.delete();
   }

   public PairCallback openCursor(boolean unique) {
      // Bulk loading needs an empty tree; with assertions on, a non-empty tree fails here.
      if (!assertionsDisabled2 && this.getDepth() != 0) {
         throw new AssertionError();
      } else {
         return new BTree.BtreeCreator(unique);
      }
   }

   public static long pageNumberOf(BTree tree) {
      // These static accessors let BtreeCreator reach the tree's private page operations.
      return tree.getPageNumber();
   }

   public static PageHandle allocateSiblingOf(BTree tree, PageHandle page) {
      return tree.allocateSiblingPage(page);
   }

   public static BTree.SplitInfo computeSplitOf(BTree tree, PageHandle oldPage, PageHandle newPage) {
      return tree.computeSplit(oldPage, newPage);
   }

   public static void initRootOf(BTree tree) {
      tree.initRootLeaf();
   }

   public static void growRootOf(BTree tree, BTree.SplitInfo splitInfo) {
      tree.growRoot(splitInfo);
   }

   public static BTree.SplitInfo insertBranchOf(BTree tree, PageHandle page, int index, BTree.SplitInfo splitInfo) {
      return tree.insertBranch(page, index, splitInfo);
   }

   /**
    * Walks the fixed-size values of one key from offset up to end, then into the next leaf while
    * that leaf starts with the same key. A null page gives an empty iterator.
    */
   private class BtreeNodeIterator extends BaseNodeIterator {
      private PageHandle page;
      private int offset;
      private int end;
      /**
       * Values returned so far, used by size.
       */
      private int count;
      private final int expectedModCount;
      private final int valueSize;

      public BtreeNodeIterator(PageHandle page, int offset, int end, int lockType) {
         super(lockType);
         this.page = page;
         this.offset = offset;
         this.end = end;
         this.count = 0;
         this.expectedModCount = BTree.this.getFifthInt();
         this.valueSize = BTree.this.getValueSize();
      }

      public BtreeNodeIterator() {
         this((PageHandle)null, 0, 0, 0);
      }

      private void checkModCount() {
         if (BTree.this.getFifthInt() != this.expectedModCount) {
            throw new ConcurrentModificationException();
         }
      }

      public boolean hasNext() {
         this.checkModCount();
         if (this.offset < this.end) {
            return true;
         } else if (this.page == null) {
            return false;
         } else {
            byte[] a = this.page.readData();
            int nkeys = PageHandle.readShort(a, 27);
            int freespace = PageHandle.readShort(a, a.length - 2 * (nkeys + 1));
            // end short of the free pointer means this key's run is not the page's last entry, so
            // it cannot continue on the next leaf.
            if (this.end < freespace) {
               return false;
            } else {
               long nextpagenumber = PageHandle.readLong56(a, 36);
               if (nextpagenumber == 0L) {
                  return false;
               } else {
                  PageHandle nextpage = BTree.this.getSession().getPage(nextpagenumber);
                  byte[] nexta = nextpage.readData();
                  // Slot nkeys-1 is the start of the page's last entry.
                  int lastkeyoffset = PageHandle.readShort(a, a.length - 2 * nkeys);
                  int nextkeyoffset = 43;
                  int lastkeylength = PageHandle.readShort(a, lastkeyoffset);
                  int nextkeylength = PageHandle.readShort(nexta, nextkeyoffset);
                  if (lastkeylength != nextkeylength) {
                     return false;
                  } else if (Index.compareBytes(a, lastkeyoffset + 2, lastkeylength, nexta, nextkeyoffset + 2, nextkeylength) != 0) {
                     return false;
                  } else {
                     this.page = nextpage;
                     this.offset = nextkeyoffset + 2 + nextkeylength;
                     this.end = PageHandle.readShort(nexta, nexta.length - 4);
                     return true;
                  }
               }
            }
         }
      }

      public Object nextRaw() {
         if (!this.hasNext()) {
            throw new NoSuchElementException();
         } else {
            byte[] a = this.page.readData();
            Object object = BTree.this.readValue(a, this.offset, this.getLockType());
            // Each call moves on by one value.
            this.offset += this.valueSize;
            ++this.count;
            return object;
         }
      }

      public int size() {
         // Counts values already returned plus all still ahead, following continuation leaves
         // without moving the iterator: after 3 next calls with 5 values left it returns 8.
         this.checkModCount();
         int total = this.count;
         if (this.page != null) {
            byte[] a = this.page.readData();
            int pos = this.offset;
            int pageEnd = this.end;

            while(true) {
               total += (pageEnd - pos) / this.valueSize;
               int nkeys = PageHandle.readShort(a, 27);
               int freespace = PageHandle.readShort(a, a.length - 2 * (nkeys + 1));
               if (pageEnd < freespace) {
                  return total;
               }

               long nextpagenumber = PageHandle.readLong56(a, 36);
               if (nextpagenumber == 0L) {
                  return total;
               }

               PageHandle nextpage = BTree.this.getSession().getPage(nextpagenumber);
               byte[] nexta = nextpage.readData();
               int lastkeyoffset = PageHandle.readShort(a, a.length - 2 * nkeys);
               int nextkeyoffset = 43;
               int lastkeylength = PageHandle.readShort(a, lastkeyoffset);
               int nextkeylength = PageHandle.readShort(nexta, nextkeyoffset);
               if (lastkeylength != nextkeylength || Index.compareBytes(a, lastkeyoffset + 2, lastkeylength, nexta, nextkeyoffset + 2, nextkeylength) != 0) {
                  return total;
               }

               a = nexta;
               pos = nextkeyoffset + 2 + nextkeylength;
               pageEnd = PageHandle.readShort(a, a.length - 4);
            }
         }

         return total;
      }
   }

   /**
    * Returns distinct keys in order. lastPage/lastKey is the entry last returned or the place to
    * step from, and nextPage/nextKey is an entry found but not yet returned. hasNext steps only
    * when nothing is pending.
    */
   private class BtreeKeysIterator extends IndexKeyIteratorBase {
      private PageHandle lastPage;
      private int lastKey;
      private PageHandle nextPage;
      private int nextKey;
      private final int expectedModCount;
      private final byte[] endKey;
      private final int endLimit;
      private final boolean descending;

      public BtreeKeysIterator(byte[] endSearchKey, boolean endPrefix, boolean endExclusive, boolean descending) {
         super();
         this.expectedModCount = BTree.this.getFifthInt();
         this.endKey = endSearchKey;
         // Ascending inclusive gives 0, so isInRange needs cmp >= 0, the end key at or above the
         // entry. Ascending exclusive gives 1 and needs cmp >= 1, and descending inclusive gives 1
         // and needs cmp < 1. endPrefix lowers 0 to -1.
         this.endLimit = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
         this.descending = descending;
      }

      public void setLast(PageHandle lastpage, int lastkey) {
         this.lastPage = lastpage;
         this.lastKey = lastkey;
      }

      public void setNext(PageHandle nextpage, int nextkey) {
         this.nextPage = nextpage;
         this.nextKey = nextkey;
         // The result is not used here; an out-of-range entry is cleared, so hasNext then reports
         // false.
         this.isInRange();
      }

      private void checkModCount() {
         if (BTree.this.getFifthInt() != this.expectedModCount) {
            throw new ConcurrentModificationException();
         }
      }

      private boolean isInRange() {
         if (this.endKey == null) {
            return true;
         } else {
            byte[] nexta = this.nextPage.readData();
            int nextoffset = PageHandle.readShort(nexta, nexta.length - 2 * (this.nextKey + 1));
            int nextkeylen = PageHandle.readShort(nexta, nextoffset);
            int cmp = Index.compareKeyPrefix(this.endKey, nexta, nextoffset + 2, nextkeylen);
            // Ascending needs cmp at or above endLimit, and descending needs it below.
            if (cmp < this.endLimit == this.descending) {
               return true;
            } else {
               // Clearing both positions ends the iteration.
               this.lastPage = this.nextPage = null;
               this.lastKey = this.nextKey = 0;
               return false;
            }
         }
      }

      private boolean advanceForward() {
         // Steps to the entry after lastKey, moving along the leaf chain as needed. A next leaf
         // whose first key equals the last returned key only continues that key's values, so the
         // loop update starts that leaf at index 1.
         PageHandle curpage = this.lastPage;
         int curkey = this.lastKey + 1;

         for(byte[] a = curpage.readData(); curkey >= PageHandle.readShort(a, 27); curkey = 1) {
            long nextpagenumber = PageHandle.readLong56(a, 36);
            if (nextpagenumber == 0L) {
               return false;
            }

            curpage = BTree.this.getSession().getPage(nextpagenumber);
            a = curpage.readData();
            byte[] lasta = this.lastPage.readData();
            int lastkeyoffset = PageHandle.readShort(lasta, lasta.length - 2 * (this.lastKey + 1));
            int nextkeyoffset = 43;
            int lastkeylength = PageHandle.readShort(lasta, lastkeyoffset);
            int nextkeylength = PageHandle.readShort(a, nextkeyoffset);
            if (lastkeylength != nextkeylength || Index.compareBytes(lasta, lastkeyoffset + 2, lastkeylength, a, nextkeyoffset + 2, nextkeylength) != 0) {
               curkey = 0;
               break;
            }
         }

         this.nextPage = curpage;
         this.nextKey = curkey;
         return this.isInRange();
      }

      private boolean advanceBackward() {
         // Steps to the entry before lastKey, crossing to the previous leaf from index 0. If the
         // entry reached is first on its leaf and the previous leaf ends with the same key, it
         // moves back there, so a key split over pages is returned once, from its first part,
         // where getNodesAt can read all its values going forward.
         if (this.lastKey == 0) {
            byte[] a = this.lastPage.readData();
            long nextpagenumber = PageHandle.readLong56(a, 29);
            if (nextpagenumber == 0L) {
               return false;
            }

            this.nextPage = BTree.this.getSession().getPage(nextpagenumber);
            a = this.nextPage.readData();
            this.nextKey = PageHandle.readShort(a, 27) - 1;
         } else {
            this.nextPage = this.lastPage;
            this.nextKey = this.lastKey - 1;
         }

         PageHandle prevpage;
         while(this.nextKey == 0) {
            byte[] nexta = this.nextPage.readData();
            long prevpagenumber = PageHandle.readLong56(nexta, 29);
            if (prevpagenumber == 0L) {
               break;
            }

            prevpage = BTree.this.getSession().getPage(prevpagenumber);
            byte[] preva = prevpage.readData();
            int prevkey = PageHandle.readShort(preva, 27) - 1;
            int prevkeyoffset = PageHandle.readShort(preva, preva.length - 2 * (prevkey + 1));
            int nextkeyoffset = 43;
            int prevkeylength = PageHandle.readShort(preva, prevkeyoffset);
            int nextkeylength = PageHandle.readShort(nexta, nextkeyoffset);
            if (prevkeylength != nextkeylength || Index.compareBytes(preva, prevkeyoffset + 2, prevkeylength, nexta, nextkeyoffset + 2, nextkeylength) != 0) {
               break;
            }

            this.nextPage = prevpage;
            this.nextKey = prevkey;
         }

         return this.isInRange();
      }

      public boolean hasNext() {
         this.checkModCount();
         if (this.nextPage != null) {
            return true;
         } else {
            // With nothing pending and no position, the iteration is over.
            return this.lastPage == null ? false : (this.descending ? this.advanceBackward() : this.advanceForward());
         }
      }

      public Object next() {
         if (!this.hasNext()) {
            throw new NoSuchElementException();
         } else {
            // The pending entry becomes the last one, and its key is decoded with readKeyAt.
            this.lastPage = this.nextPage;
            this.lastKey = this.nextKey;
            this.nextPage = null;
            this.nextKey = 0;
            byte[] a = this.lastPage.readData();
            int offset = PageHandle.readShort(a, a.length - 2 * (this.lastKey + 1));
            int keylen = PageHandle.readShort(a, offset);
            offset += 2;
            return BTree.this.readKeyAt(a, offset, keylen);
         }
      }

      public BaseNodeIterator getNodesAt(int lockType) {
         // Gives the values of the key last returned by next. Fails before any next, after the
         // range has ended, or while last points past the page's entries, as after a descending
         // search with no start.
         this.checkModCount();
         if (this.lastPage == null) {
            throw new IllegalStateException();
         } else {
            byte[] a = this.lastPage.readData();
            int nkeys = PageHandle.readShort(a, 27);
            if (this.lastKey >= nkeys) {
               throw new IllegalStateException();
            } else {
               int offset = PageHandle.readShort(a, a.length - 2 * (this.lastKey + 1));
               int end = PageHandle.readShort(a, a.length - 2 * (this.lastKey + 2));
               int keylen = PageHandle.readShort(a, offset);
               return BTree.this.new BtreeNodeIterator(this.lastPage, offset + 2 + keylen, end, lockType);
            }
         }
      }
   }

   /**
    * Holds a separator as data[offset, offset+length) and the page number of the new right
    * sibling; a null data marks duplicateMarker.
    */
   private static final class SplitInfo {
      public byte[] data;
      public int offset;
      public int length;
      public long page;

      private SplitInfo() {
      }

      public SplitInfo(BTree$1 marker) {
         this();
      }
   }

   /**
    * Bulk loader fed by ExternalKeySorter's heap of sorted encoded entries. Each entry goes onto
    * the rightmost leaf, and a full leaf gets a new sibling whose separator is appended to the
    * rightmost branch above, repeating upward and growing the root as needed.
    */
   private final class BtreeCreator extends ExternalKeySorter {
      private final int valueSize;
      private final boolean unique;

      public BtreeCreator(boolean unique) {
         super(BTree.this);
         this.valueSize = BTree.this.getValueSize();
         this.unique = unique;
      }

      public long allocateRootPage() {
         return BTree.pageNumberOf(BTree.this);
      }

      private BTree.SplitInfo appendKey(PageHandle page, byte[] data, int offset, int keylen) {
         // keylen covers the encoded entry (key, zero byte, value), so kl is the key alone. Only
         // the page's last entry is compared, so input has to arrive sorted.
         int kl = keylen - this.valueSize - 1;
         byte[] a = page.getDataForUpdate();
         int nkeys = PageHandle.readShort(a, 27);
         int freeend = a.length - 2 * (nkeys + 1);
         int freespace = PageHandle.readShort(a, freeend);
         boolean equalkey;
         if (nkeys == 0) {
            equalkey = false;
         } else {
            int lastkeyoffset = PageHandle.readShort(a, a.length - 2 * nkeys);
            int lastkeylen = PageHandle.readShort(a, lastkeyoffset);
            int cmp = Index.compareBytes(a, lastkeyoffset + 2, lastkeylen, data, offset, kl);
            equalkey = cmp == 0;
         }

         if (equalkey) {
            if (this.unique) {
               throw new MinetraException(MinetraException.DUPLICATE_KEY, BTree.this.readKeyAt(data, offset, kl));
            }

            // A repeated key's value goes at the free pointer, where the last entry ends, so it
            // becomes that entry's last value without a new slot.
            if (this.valueSize <= freeend - freespace) {
               System.arraycopy(data, offset + keylen - this.valueSize, a, freespace, this.valueSize);
               PageHandle.writeShort(a, freeend, freespace + this.valueSize);
               return null;
            }
         } else if (keylen - 1 + 2 + 2 <= freeend - freespace) {
            PageHandle.writeShort(a, freespace, kl);
            freespace += 2;
            System.arraycopy(data, offset, a, freespace, kl);
            freespace += kl;
            System.arraycopy(data, offset + kl + 1, a, freespace, this.valueSize);
            freespace += this.valueSize;
            // freeend - 2 is slot nkeys+1, the new free pointer; slot nkeys, the old free pointer,
            // already marks where this entry starts.
            PageHandle.writeShort(a, freeend - 2, freespace);
            PageHandle.writeShort(a, 27, nkeys + 1);
            return null;
         }

         // A full page sends the whole entry, key included, to a new sibling, whether the key was
         // new or repeated; computeSplit then yields the separator.
         PageHandle newpage = BTree.allocateSiblingOf(BTree.this, page);
         a = newpage.getDataForUpdate();
         int o = 43;
         PageHandle.writeShort(a, a.length - 2, o);
         PageHandle.writeShort(a, o, kl);
         o += 2;
         System.arraycopy(data, offset, a, o, kl);
         o += kl;
         System.arraycopy(data, offset + kl + 1, a, o, this.valueSize);
         o += this.valueSize;
         PageHandle.writeShort(a, a.length - 4, o);
         PageHandle.writeShort(a, 27, 1);
         return BTree.computeSplitOf(BTree.this, page, newpage);
      }

      public void populateHeap(byte[][] dataheap, int[] offsetheap) {
         // last[l] is the rightmost page l levels above the leaves, and the array gains a slot
         // whenever the root grows. The heap top, dataheap[0] at offsetheap[0], is a 2-byte length
         // followed by an encoded entry, and the loop ends when dataheap[0] is null after
         // advanceHeap.
         BTree.initRootOf(BTree.this);
         PageHandle[] last = new PageHandle[]{BTree.this.getSession().getPage(BTree.this.getRootPageId())};

         do {
            int l = 0;
            BTree.SplitInfo splitInfo = this.appendKey(last[l], dataheap[0], offsetheap[0] + 2, PageHandle.readShort(dataheap[0], offsetheap[0]));

            while(splitInfo != null) {
               // The split's new page becomes the rightmost page at that level.
               last[l++] = BTree.this.getSession().getPage(splitInfo.page);
               // No level above: a new root takes the separator, and last gets a slot for it.
               if (l == BTree.this.getDepth()) {
                  BTree.growRootOf(BTree.this, splitInfo);
                  splitInfo = null;
                  PageHandle[] newlast = new PageHandle[BTree.this.getDepth()];
                  System.arraycopy(last, 0, newlast, 0, l);
                  last = newlast;
                  last[l] = BTree.this.getSession().getPage(BTree.this.getRootPageId());
               } else {
                  // -1 appends after the last child; a split there sends a separator on up, with
                  // page set to the new branch.
                  splitInfo = BTree.insertBranchOf(BTree.this, last[l], -1, splitInfo);
               }
            }

            this.advanceHeap(dataheap, offsetheap, 0);
         } while(dataheap[0] != null);

      }
   }
}
