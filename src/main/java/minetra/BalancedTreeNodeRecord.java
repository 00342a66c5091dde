/*
 * Reads and rewrites the fields of a balanced-tree node record kept in a slot of a page byte
 * array. Each record starts with a header byte whose 0x40, 0x20 and 0x10 bits mark the parent,
 * next and previous links as absent. Each present link follows as a zigzag varlong of the target
 * object id minus this object id, in that order, and a varint count comes last. Every accessor
 * first resolves the slot, following a forwarding marker to the record's real location, then skips
 * the present fields before the one it wants. Setters resize the record in place and locate it
 * again if it moved.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class BalancedTreeNodeRecord
	extends PageNode {
	/**
	 * Holds the class's desired assertion status, inverted; when assertions are off, every
	 * AssertionError check below is skipped, so bad forwarded slots and empty forwarded records
	 * are not checked.
	 */
	public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/BalancedTreeNodeRecord").desiredAssertionStatus();

	public BalancedTreeNodeRecord(final PageHandle page, final int slot) {
		super(page, slot);
	}

	/**
	 * Wraps the page and slot in a node view without reading or checking the record; a dead slot
	 * is only detected by the first accessor that reads it.
	 */
	public static BalancedTreeNode of(final PageHandle page, final int slot) {
		return new BalancedTreeNode(page, slot);
	}

	/**
	 * Creates a new record on the owner's page with all three links absent and returns a view of
	 * it. With no link present, the byte after the header is where getCount reads the count.
	 */
	public static BalancedTreeNode allocate(final AbstractLibraryNode owner) {
		final AbstractSession session = owner.getSession();
		int len = 1;
		int offsetParent = len;
		int offsetNext = len;
		int offsetPrevious = len;
		int offsetRefCount = len;
		// len ends at 2: one header byte plus one byte for the count, the smallest record with no
		// links.
		len++;
		// The returned value identifies the new record; loadPage turns it into the page and slotOf
		// into the slot within that page.
		final long ps = allocate(session, owner.getPageId(), len);
		final PageHandle page = loadPage(session, ps);
		final int slot = slotOf(ps);
		final byte[] array = page.getDataForUpdate();
		// slotOffset locates the slot's entry in the page's slot table; the short there is the
		// record's start, and the short two bytes before it, as the accessors read it, is its end.
		final int offset = slotOffset(array, slot);
		final int start = PageHandle.readShort(array, offset);
		// header byte: parent, next and previous links all start out absent
		array[start] = 15;
		// After the three ORs the header is 15 | 0x40 | 0x20 | 0x10 = 127, a positive byte, so the
		// forwarding test array[start] <= -127 in the accessors does not fire for a fresh record.
		array[start] |= 0x40;
		array[start] |= 0x20;
		array[start] |= 0x10;
		return new BalancedTreeNode(page, slot);
	}

	public AbstractLibraryNode getOwnerLibraryNode() {
		final long id = this.getOwnerId();
		final PageHandle page = this.getSession().getPage(id);
		// The owner id names a page; the library node is always read from slot 0 of that page.
		final int slot = 0;
		return AbstractLibraryNode.ofPage(page, slot);
	}

	/**
	 * Returns the parent link, or null when the 0x40 bit is set. The same resolve-then-skip steps
	 * are repeated in each accessor, so a layout change must be made in all of them.
	 */
	public BalancedTreeNode getParent() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		// An end at or before the start marks a removed record; any access to it throws
		// OBJECT_DEAD naming the class, page id and slot.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		// the slot may be forwarded to another location
		if (array[start] <= -127) {
			// A header of -128 means a zigzag varlong after the header gives the real location
			// relative to this object id; the only other value that passes the test, -127, takes
			// the location from getRefPageId.
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.readData();
			slot = slotOf(refps);
			// The slot at the forwarded location must be below the short stored at offset 27 of
			// that page.
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		// The parent varlong, when present, starts right after the header byte because it is the
		// first optional field.
		if ((array[start] & 0x40) != 0) return null;
		int fs = start;
		fs++;
		long d = readVarLong(array, fs);
		long diff = zigzagDecode(d);
		// Example: a stored varlong of 10 zigzag-decodes to 5, so from object id 1000 the parent
		// is object 1005; a stored 5 decodes to -3, giving 997.
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		return BalancedTreeNode.of(idpage, idslot);
	}

	/**
	 * Sets or clears the parent link. Null sets the 0x40 bit and removes the old varlong bytes;
	 * otherwise the record is shrunk or grown to the new varlong size and the difference is
	 * written at start + 1.
	 */
	public void setParent(final BalancedTreeNode obj) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		int oldlen = 0;
		int fo = 0;
		// If the parent was absent, its bit is cleared now and oldlen and fo stay 0 until the
		// insert position is computed below; a present parent gives fo = start + 1 and its current
		// encoded size.
		if ((array[start] & 0x40) != 0) {
			array[start] &= ~0x40;
		}
		else {
			int fs = start;
			fs++;
			fo = fs;
			oldlen = varLongSizeAt(array, fo);
		}
		// For null the bit is set again; when the parent was already absent this leaves the header
		// as it was and removes nothing.
		if (obj == null) {
			int fs = start;
			array[fs] |= 0x40;
			if (oldlen != 0) {
				removeRange(array, slot, fo, oldlen);
			}
			return;
		}
		final long diff = obj.getObjectId() - this.getObjectId();
		// A node may not point to itself: a zero difference fails the assertion when assertions
		// are enabled.
		if (!BalancedTreeNodeRecord.assertionsDisabled && diff == 0L) throw new AssertionError(diff);
		final long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs++;
			fo = fs;
		}
		// Only the size change is applied: a 3-byte old value replaced by a 1-byte value removes 2
		// bytes at fo, and an absent field growing to 2 bytes inserts 2. Equal sizes skip both and
		// overwrite in place.
		final int len = varLongSize(d);
		if (len < oldlen) {
			removeRange(array, slot, fo, oldlen - len);
		}
		else if (len > oldlen && insertGap(array, slot, fo, len - oldlen)) {
			// the record moved, so locate it again
			final int relative = fo - start;
			slotpage = this.getPage();
			array = slotpage.getDataForUpdate();
			slot = this.getSlot();
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
			}
			if (array[start] <= -127) {
				long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
				slotpage = this.pageAt(refps);
				array = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
				offset = slotOffset(array, slot);
				start = PageHandle.readShort(array, offset);
				end = PageHandle.readShort(array, offset - 2);
				if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
			}
			// Example: fo was start + 1, so if the record now starts at 400 the varlong is written
			// at 401.
			fo = start + relative;
		}
		writeVarLong(array, fo, d);
	}

	/**
	 * Returns the next link, or null when the 0x20 bit is set. The next varlong follows the parent
	 * varlong, so the parent's size is skipped only when the parent is present.
	 */
	public BalancedTreeNode getNext() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.readData();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		if ((array[start] & 0x20) != 0) return null;
		int fs = start;
		fs++;
		// Example: with a parent present whose varlong is two bytes long, the next varlong is read
		// at start + 3.
		if ((array[start] & 0x40) == 0) fs += varLongSizeAt(array, fs);
		long d = readVarLong(array, fs);
		long diff = zigzagDecode(d);
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		return BalancedTreeNode.of(idpage, idslot);
	}

	/**
	 * Follows the same steps as setParent for the 0x20 bit, except that the field sits after any
	 * parent varlong.
	 */
	public void setNext(final BalancedTreeNode obj) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		int oldlen = 0;
		int fo = 0;
		if ((array[start] & 0x20) != 0) {
			array[start] &= ~0x20;
		}
		else {
			int fs = start;
			fs++;
			if ((array[start] & 0x40) == 0) fs += varLongSizeAt(array, fs);
			fo = fs;
			oldlen = varLongSizeAt(array, fo);
		}
		// For null the 0x20 bit is set and any old next bytes are removed.
		if (obj == null) {
			int fs = start;
			array[fs] |= 0x20;
			if (oldlen != 0) {
				removeRange(array, slot, fo, oldlen);
			}
			return;
		}
		final long diff = obj.getObjectId() - this.getObjectId();
		if (!BalancedTreeNodeRecord.assertionsDisabled && diff == 0L) throw new AssertionError(diff);
		final long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs++;
			// Recomputed because fo is 0 when next was absent; clearing the 0x20 bit above does
			// not move this position, since only the parent bit decides it.
			if ((array[start] & 0x40) == 0) fs += varLongSizeAt(array, fs);
			fo = fs;
		}
		final int len = varLongSize(d);
		// Grows or shrinks by the size difference only; a move reported by insertGap relocates the
		// record and rebuilds fo from its offset.
		if (len < oldlen) {
			removeRange(array, slot, fo, oldlen - len);
		}
		else if (len > oldlen && insertGap(array, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = this.getPage();
			array = slotpage.getDataForUpdate();
			slot = this.getSlot();
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
			}
			if (array[start] <= -127) {
				long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
				slotpage = this.pageAt(refps);
				array = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
				offset = slotOffset(array, slot);
				start = PageHandle.readShort(array, offset);
				end = PageHandle.readShort(array, offset - 2);
				if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
			}
			fo = start + relative;
		}
		writeVarLong(array, fo, d);
	}

	/**
	 * Returns the previous link, or null when the 0x10 bit is set; it is read after skipping any
	 * present parent and next varlongs.
	 */
	public BalancedTreeNode getPrevious() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.readData();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		if ((array[start] & 0x10) != 0) return null;
		int fs = start;
		fs++;
		// Example: parent absent and next present with a one-byte varlong moves fs from start + 1
		// to start + 2, where previous is read.
		if ((array[start] & 0x40) == 0) {
			fs += varLongSizeAt(array, fs);
		}
		if ((array[start] & 0x20) == 0) {
			fs += varLongSizeAt(array, fs);
		}
		long d = readVarLong(array, fs);
		long diff = zigzagDecode(d);
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		return BalancedTreeNode.of(idpage, idslot);
	}

	/**
	 * Follows the same steps as setParent and setNext for the 0x10 bit; its position skips any
	 * present parent and next varlongs, whose bits this method never changes.
	 */
	public void setPrevious(final BalancedTreeNode obj) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldlen = 0;
		int fo = 0;
		if ((array[start] & 0x10) != 0) {
			array[start] &= ~0x10;
		}
		else {
			int fs = start;
			fs++;
			if ((array[start] & 0x40) == 0) {
				fs += varLongSizeAt(array, fs);
			}
			if ((array[start] & 0x20) == 0) {
				fs += varLongSizeAt(array, fs);
			}
			fo = fs;
			oldlen = varLongSizeAt(array, fo);
		}
		// For null the 0x10 bit is set and any old previous bytes are removed, so the count
		// follows the last present link.
		if (obj == null) {
			int fs = start;
			array[fs] |= 0x10;
			if (oldlen != 0) {
				removeRange(array, slot, fo, oldlen);
			}
			return;
		}
		final long diff = obj.getObjectId() - this.getObjectId();
		if (!BalancedTreeNodeRecord.assertionsDisabled && diff == 0L) {
			throw new AssertionError(diff);
		}
		final long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs++;
			if ((array[start] & 0x40) == 0) {
				fs += varLongSizeAt(array, fs);
			}
			if ((array[start] & 0x20) == 0) {
				fs += varLongSizeAt(array, fs);
			}
			fo = fs;
		}
		// Resizes by the size difference; if insertGap reports a move, the lookup below is
		// repeated and fo restored from its offset in the record.
		final int len = varLongSize(d);
		if (len < oldlen) {
			removeRange(array, slot, fo, oldlen - len);
		}
		else if (len > oldlen && insertGap(array, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = this.getPage();
			array = slotpage.getDataForUpdate();
			slot = this.getSlot();
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
			}
			if (array[start] <= -127) {
				long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
				slotpage = this.pageAt(refps);
				array = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) {
					throw new AssertionError(slot);
				}
				offset = slotOffset(array, slot);
				start = PageHandle.readShort(array, offset);
				end = PageHandle.readShort(array, offset - 2);
				if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) {
					throw new AssertionError();
				}
			}
			fo = start + relative;
		}
		writeVarLong(array, fo, d);
	}

	/**
	 * Returns the count varint, which has no absent bit and sits after all present links.
	 */
	public int getCount() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.readData();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		int fs = start;
		fs++;
		// Example: all three links present with sizes 1, 2 and 1 byte puts the count at start + 5;
		// with none present it is at start + 1, as in a fresh record.
		if ((array[start] & 0x40) == 0) fs += varLongSizeAt(array, fs);
		if ((array[start] & 0x20) == 0) fs += varLongSizeAt(array, fs);
		if ((array[start] & 0x10) == 0) fs += varLongSizeAt(array, fs);
		return readVarInt(array, fs);
	}

	/**
	 * Stores count as the varint count after the links. The record is resized when the encoded
	 * length changes.
	 */
	public void setCount(final int count) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte[] array = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(array, slot);
		int start = PageHandle.readShort(array, offset);
		int end = PageHandle.readShort(array, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (array[start] <= -127) {
			long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
			slotpage = this.pageAt(refps);
			array = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		// The count is always present, so unlike the link setters there is no flag to clear and fo
		// is found directly from the three link bits.
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs++;
		if ((array[start] & 0x40) == 0) fs += varLongSizeAt(array, fs);
		if ((array[start] & 0x20) == 0) fs += varLongSizeAt(array, fs);
		if ((array[start] & 0x10) == 0) fs += varLongSizeAt(array, fs);
		fo = fs;
		oldlen = varIntSizeAt(array, fo);
		// Example: if the old count took 1 byte and the new one needs 2, one byte is inserted at
		// fo before writing; the reverse case removes one.
		final int len = varIntSize(count);
		if (len < oldlen) {
			removeRange(array, slot, fo, oldlen - len);
		}
		else if (len > oldlen && insertGap(array, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = this.getPage();
			array = slotpage.getDataForUpdate();
			slot = this.getSlot();
			offset = slotOffset(array, slot);
			start = PageHandle.readShort(array, offset);
			end = PageHandle.readShort(array, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
			}
			if (array[start] <= -127) {
				long refps = array[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(array, start + 1)) : this.getRefPageId();
				slotpage = this.pageAt(refps);
				array = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(array, 27)) throw new AssertionError(slot);
				offset = slotOffset(array, slot);
				start = PageHandle.readShort(array, offset);
				end = PageHandle.readShort(array, offset - 2);
				if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
			}
			fo = start + relative;
		}
		writeVarInt(array, fo, count);
	}

	/**
	 * Writes the header byte, then each present link as a node, then the count, then whatever
	 * writeExtra adds, so the header bits tell which nodes follow.
	 */
	public void writeContent(final BinaryWriter binarywriter) throws IOException {
		PageHandle page = this.getPage();
		byte[] data = page.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + '(' + this.getPageId() + ", " + this.getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getRefPageId();
			page = this.pageAt(refps);
			data = page.readData();
			slot = slotOf(refps);
			if (!BalancedTreeNodeRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!BalancedTreeNodeRecord.assertionsDisabled && end <= start) throw new AssertionError();
		}
		int fs = start;
		int value = data[fs];
		binarywriter.writeByte((byte) value);
		fs++;
		if ((data[start] & 0x40) == 0) {
			// Each link is fetched through its getter, which resolves the slot again, rather than
			// being decoded from data here.
			final BalancedTreeNode parent = this.getParent();
			binarywriter.writeNode(parent);
		}
		if ((data[start] & 0x20) == 0) {
			final BalancedTreeNode next = this.getNext();
			binarywriter.writeNode(next);
		}
		if ((data[start] & 0x10) == 0) {
			final BalancedTreeNode previous = this.getPrevious();
			binarywriter.writeNode(previous);
		}
		final int count = this.getCount();
		binarywriter.writeInt(count);
		// writeExtra runs last, so any extra content follows the count.
		this.writeExtra(binarywriter);
	}

	// Callers open these records under this name too.

	public static BalancedTreeNode forSlot(final PageHandle page, final int slot) {
		// Delegates to of, so both names give the same unchecked view.
		return of(page, slot);
	}
}
