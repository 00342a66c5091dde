/*
 * Stores a processing-instruction node as a variable-length record in one slot of a paged store,
 * and reads and rewrites its fields in place. Each accessor finds the record through the page's
 * slot table and follows a forwarding reference if the record has moved. It then walks past
 * optional varlong links (parent, next sibling, previous sibling), whose presence is set by flag
 * bits in the record's second byte, to reach the length-prefixed target and the value, which runs
 * to the slot's end. Setters resize a field with removeRange or insertGap and find the record
 * again when insertGap moves it. Strings over a third of a page are stored separately, and the
 * record keeps an 8-byte id for them instead.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Base for processing-instruction records addressed by page and slot. The factory methods here
 * build and return ProcessingInstructionNode instances on top of the same slot data.
 */
public abstract class ProcessingInstructionRecord extends minetra.DomNode {
	public ProcessingInstructionRecord(PageHandle page, int slot) {
		super(page, slot);
	}

	/**
	 * Sums the record size before allocating: two header bytes, one parent byte, the target's
	 * length prefix, the target bytes (or 8 for an id) and the value bytes (or 8). For example, a
	 * 3-byte target and a 10-byte value with a one-byte prefix give l = 2 + 1 + 1 + 3 + 10 = 17.
	 * No room is reserved for sibling links, because the flags written below mark both siblings as
	 * absent.
	 */
	public static minetra.ProcessingInstructionNode createNode(MinetraDocument owner, int type, int nodeType, String target, String value) {
		minetra.AbstractSession session = owner.getSession();
		int l = 2;
		int offsetParentRef = l;
		// Reserves one byte for the parent varlong. Flag 0x8 stays clear in the header, so readers
		// expect a parent field at start + 2.
		l++;
		int offsetNextSiblingRef = l;
		int offsetPrevSiblingRef = l;
		int offsetTarget = l;
		int lengthTarget = 0;
		boolean bigTarget = false;
		int offsetlengthTarget = l;
		lengthTarget = PageHandle.getStringSize(target);
		// strings longer than a third of a page are stored separately and referenced by id
		if (lengthTarget > session.getPageSize() / 3) {
			bigTarget = true;
			lengthTarget = 8;
		}
		// The prefix is sized from the length actually stored, so a big target gets a prefix for
		// 8, not for its real size.
		l += varIntSize(lengthTarget);
		offsetTarget = l;
		l += lengthTarget;
		int offsetValue = l;
		int lengthValue = 0;
		boolean bigValue = false;
		lengthValue = PageHandle.getStringSize(value);
		if (lengthValue > session.getPageSize() / 3) {
			bigValue = true;
			lengthValue = 8;
		}
		// The value has no length prefix; readers find its end from the slot's end offset.
		l += lengthValue;
		// allocate returns one combined page-and-slot id; loadPage and slotOf split it into the
		// page and the slot index.
		long ps = allocate(session, owner.getPageId(), l);
		PageHandle page = loadPage(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForUpdate();
		int offset = slotOffset(data, slot);
		// The slot-table entry at offset holds the record's start; the short two bytes before it
		// holds the end.
		int start = PageHandle.readShort(data, offset);
		// byte 0: type and node type; byte 1: parent present, no next and no previous sibling
		data[start] = 0;
		// type keeps 2 bits and nodeType keeps 6. For example, type 1 and nodeType 7 give 0x40 |
		// 0x07 = 0x47.
		data[start] |= (type & 3) << 6;
		data[start] |= (nodeType & 63) << 0;
		data[start + 1] = 7;
		data[start + 1] |= 0x40;
		data[start + 1] |= 0x10;
		// The target prefix goes at offset 3, right after the reserved parent byte.
		writeVarInt(data, start + offsetlengthTarget, lengthTarget);
		// The big string is written first to get its id. The id is then stored through a fresh
		// getDataForUpdate array rather than the data array fetched above.
		if (bigTarget) {
			long ownerId = owner.getPageId();
			long stringId = writeString(session, ownerId, target);
			PageHandle.writeLong56(page.getDataForUpdate(), start + offsetTarget, stringId);
		} else
			PageHandle.writeString(data, start + offsetTarget, target);
		if (bigValue) {
			long ownerId = owner.getPageId();
			long stringId = writeString(session, ownerId, value);
			PageHandle.writeLong56(page.getDataForUpdate(), start + offsetValue, stringId);
		} else
			PageHandle.writeString(data, start + offsetValue, value);
		return new minetra.ProcessingInstructionNode(page, slot);
	}

	/**
	 * The owner id names a page whose slot 0 holds the document record.
	 */
	public MinetraDocument getOwnerNode() {
		long id = getOwnerId();
		PageHandle page = getSession().getPage(id);
		int slot = 0;
		return MinetraDocument.documentFromPage(page, slot);
	}

	/**
	 * The mark is bit 0x80 of the flag byte at start + 1. This read-only path uses readData and
	 * follows at most one forwarding hop.
	 */
	public boolean isMarked() {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		// An end offset that is not past the start means the slot no longer holds a record. The
		// error names the class, page id and slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		// the record has been moved: follow the forwarding reference
		if (data[start] <= -127) {
			// A -128 marker stores the new location as a zigzag varlong delta from this object's
			// id, in the bytes after the marker. A -127 marker uses getForwardAddress instead. For
			// example, id 500 moved to 520 gives delta 20, stored as zigzag 40.
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		int flags1 = data[++fs];
		return (flags1 & 0x80) != 0;
	}

	/**
	 * Same lookup as isMarked, but it takes the array from getDataForUpdate, as every setter here
	 * does, because it writes.
	 */
	public void setMarked(boolean marked) {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs++;
		// Only bit 0x80 changes. The layout bits and field lengths are untouched, so no resize is
		// needed.
		if (marked)
			data[fs] |= 0x80;
		else
			data[fs] &= ~0x80;
	}

	/**
	 * Like every public reader here, it calls pinPage and flushSession before reading. Flag 0x8
	 * means the parent is id - 1 and no bytes are stored for it. Otherwise the parent is a zigzag
	 * varlong at start + 2, relative to this id.
	 */
	public DomNode getParent() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		long diff;
		if ((data[start + 1] & 0x8) != 0)
			diff = -1L;
		else {
			int fs = start;
			fs += 2;
			long d = readVarLong(data, fs);
			// A stored 0 means no parent. setParent writes 0 only for null, because a real parent
			// never has a zero delta.
			if (d == 0L)
				return null;
			// For example, object id 1000 with stored value 7 decodes to -4, giving parent id 996.
			diff = zigzagDecode(d);
		}
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		// pageAt resolves the page of the combined id, and fromSlot builds the node object for
		// that slot.
		return minetra.DomNode.fromSlot(idpage, idslot);
	}

	/**
	 * Keeps the parent field in one of two forms: the 0x8 flag alone for id - 1, or a zigzag
	 * varlong at start + 2. The field is resized in place when its width changes.
	 */
	public void setParent(DomNode value) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		// oldlen and fo stay 0 when the parent was held by the flag alone, meaning there are no
		// stored bytes to reuse.
		int oldlen = 0, fo = 0;
		// The flag is cleared first; it is set again below if the new parent is again id - 1.
		if ((data[start + 1] & 0x8) != 0)
			data[start + 1] &= ~0x8;
		else {
			int fs = start;
			fo = fs += 2;
			oldlen = varLongSizeAt(data, fo);
		}
		long d;
		// Null is written as varlong 0, which getParent reads as no parent. The field must exist
		// because flag 0x8 is clear.
		if (value == null)
			d = 0L;
		else {
			long diff = value.getObjectId() - this.getObjectId();
			assert diff != 0L : diff;
			// A parent at id - 1 is held by the flag alone. Any old varlong bytes are removed so
			// the following fields shift down.
			if (diff == -1L) {
				int fs1 = start;
				data[++fs1] |= 8;
				if (oldlen != 0)
					removeRange(data, slot, fo, oldlen);
				return;
			} else
				d = zigzagEncode(diff);
		}
		// fo is still 0 only when no parent bytes existed. The new field goes right after the two
		// header bytes.
		if (fo == 0) {
			int fs = start;
			fs += 2;
			fo = fs;
		}
		// The field is resized by the width difference. If varLongSize gives 1 byte for the old
		// value and 2 for the new one, one byte is inserted at fo.
		int len = varLongSize(d);
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		// The varlong is written only after the field has exactly len bytes, so the bytes after it
		// are not overwritten.
		writeVarLong(data, fo, d);
	}

	/**
	 * Flag 0x40 means there is no next sibling and 0x20 means the next sibling is id + 1.
	 * Otherwise a zigzag varlong follows the parent field.
	 */
	public DomNode readNextSibling() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & 0x40) != 0)
			return null;
		long diff;
		if ((data[start + 1] & 0x20) != 0)
			diff = 1L;
		else {
			int fs = start;
			fs += 2;
			// Skips the parent field, which exists only while flag 0x8 is clear.
			if ((data[start + 1] & 0x8) == 0)
				fs += varLongSizeAt(data, fs);
			long d = readVarLong(data, fs);
			diff = zigzagDecode(d);
		}
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		return DomNode.fromSlot(idpage, idslot);
	}

	/**
	 * The next-sibling link has three forms: flag 0x40 for none, flag 0x20 for id + 1, or a stored
	 * varlong placed after the parent field and before the previous-sibling field.
	 */
	public void setNextSibling(DomNode value) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0;
		// Clearing either flag leaves no stored bytes, so oldlen stays 0 and the field is created
		// further down if needed.
		if ((data[start + 1] & 0x40) != 0)
			data[start + 1] &= ~0x40;
		else if ((data[start + 1] & 0x20) != 0)
			data[start + 1] &= ~0x20;
		else {
			int fs = start;
			fs += 2;
			if ((data[start + 1] & 0x8) == 0)
				fs += varLongSizeAt(data, fs);
			fo = fs;
			oldlen = varLongSizeAt(data, fo);
		}
		// Null sets the 0x40 flag and drops any stored bytes, which shifts the previous-sibling
		// and string fields down.
		if (value == null) {
			int fs1 = start;
			data[++fs1] |= 0x40;
			if (oldlen != 0)
				removeRange(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getObjectId() - this.getObjectId();
		assert diff != 0L : diff;
		// A sibling at id + 1 is held by the 0x20 flag alone, with no stored bytes.
		if (diff == 1L) {
			int fs1 = start;
			data[++fs1] |= 0x20;
			if (oldlen != 0)
				removeRange(data, slot, fo, oldlen);
			return;
		}
		long d = zigzagEncode(diff);
		// The field position is computed only when none existed. It goes after the parent field,
		// if that field is present.
		if (fo == 0) {
			int fs = start;
			fs += 2;
			if ((data[start + 1] & 0x8) == 0)
				fs += varLongSizeAt(data, fs);
			fo = fs;
		}
		// For example, this at id 1000 with next sibling 1003 gives delta 3, stored as zigzag 6.
		int len = varLongSize(d);
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		writeVarLong(data, fo, d);
	}

	/**
	 * Flag 0x10 means there is no previous sibling. Unlike parent and next sibling, there is no
	 * adjacent-id shortcut, so any previous sibling is a stored varlong.
	 */
	public DomNode getPrevSibling() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & 0x10) != 0)
			return null;
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		// The next-sibling field exists only when neither 0x40 nor 0x20 is set.
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		long d = readVarLong(data, fs);
		long diff = zigzagDecode(d);
		long id = this.getObjectId() + diff;
		PageHandle idpage = this.pageAt(id);
		int idslot = slotOf(id);
		return minetra.DomNode.fromSlot(idpage, idslot);
	}

	/**
	 * Any non-null previous sibling is stored as a varlong, even at id - 1. For example, delta -1
	 * is stored as zigzag 1, and delta -10 as 19.
	 */
	public void setPrevSibling(DomNode value) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0;
		if ((data[start + 1] & 0x10) != 0)
			data[start + 1] &= ~0x10;
		else {
			int fs = start;
			fs += 2;
			if ((data[start + 1] & 0x8) == 0)
				fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
				fs += varLongSizeAt(data, fs);
			// fo is assigned inside the call, so it points at the old field that oldlen measures.
			oldlen = varLongSizeAt(data, fo = fs);
		}
		// Null sets the 0x10 flag and removes the old bytes, so the target prefix moves up.
		if (value == null) {
			int fs1 = start;
			data[++fs1] |= 0x10;
			if (oldlen != 0)
				removeRange(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getObjectId() - this.getObjectId();
		assert diff != 0L : diff;
		long d = zigzagEncode(diff);
		// The field position is computed only when none existed. It goes after the parent and
		// next-sibling fields that are present.
		if (fo == 0) {
			int fs = start;
			fs += 2;
			if ((data[start + 1] & 0x8) == 0)
				fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
				fs += varLongSizeAt(data, fs);
			fo = fs;
		}
		int len = varLongSize(d);
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		writeVarLong(data, fo, d);
	}

	/**
	 * Skips each of the three optional link fields whose flag says it is stored, then reads the
	 * target's varint length prefix.
	 */
	public String getTarget() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		int stringlength = readVarInt(data, fs);
		// fs moves past the prefix, and stringend is that position plus the length. For example, a
		// prefix of 5 gives the 5 bytes after it.
		int stringend = (fs += varIntSize(stringlength)) + stringlength;
		// a leading zero byte marks the id of a separately stored string
		if (data[fs] == 0 && stringend > fs) {
			// A separately stored string always takes exactly 8 bytes in the record.
			assert stringend - fs == 8;
			long stringId = PageHandle.readLong56(data, fs);
			return readString(this.getSession(), stringId);
		}
		return PageHandle.readString(data, fs, stringend);
	}

	/**
	 * Calls unpinPage, then rewrites the whole target field (prefix and bytes) in place. The value
	 * after it shifts with any resize.
	 */
	public void setTarget(String value) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0;
		long wasBigString = 0L;
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		fo = fs;
		int stringlength = readVarInt(data, fo);
		int stringlengthlength = varIntSize(stringlength);
		int stringstart = fo + stringlengthlength;
		// oldlen covers both the prefix and the bytes, so the field is resized as one unit.
		oldlen = stringlengthlength + stringlength;
		// Remembers an id of a separately stored string, so that the id can be reused or released
		// below.
		if (data[stringstart] == 0 && stringlength > 0)
			wasBigString = PageHandle.readLong56(data, stringstart);
		int len = PageHandle.getStringSize(value);
		boolean bigString = false;
		// Same threshold as in createNode, applied to this record's page size.
		if (len > this.getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		int stringlength1 = len;
		int stringlengthlength1 = varIntSize(stringlength1);
		// For example, an old field of 1 + 14 = 15 bytes replaced by a 3-byte string with a
		// one-byte prefix needs 4 bytes, so 11 bytes are removed at fo.
		len += stringlengthlength1;
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		// The prefix is written after the resize, at the possibly relocated fo.
		writeVarInt(data, fo, stringlength1);
		fo += stringlengthlength1;
		// Big to big: overwriteString keeps the old id, so the 8 record bytes stay as they are.
		// Small to big: a new id is stored. Big to small: the old string is released first, and
		// data is fetched again before the inline write.
		if (bigString)
			if (wasBigString != 0L)
				overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
			else {
				long stringId = writeString(this.getSession(), this.getOwnerId(), value);
				PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
			}
		else {
			if (wasBigString != 0L) {
				releaseString(this.getSession(), this.getOwnerId(), wasBigString);
				data = slotpage.getDataForUpdate();
			}
			PageHandle.writeString(data, fo, value);
		}
	}

	/**
	 * Same steps as setTarget but without unpinPage. readFields uses it to fill a freshly
	 * allocated record.
	 */
	private void writeTarget(String value) {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0;
		long wasBigString = 0L;
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		fo = fs;
		int stringlength = readVarInt(data, fo);
		int stringlengthlength = varIntSize(stringlength);
		int stringstart = fo + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		if (data[stringstart] == 0 && stringlength > 0)
			wasBigString = PageHandle.readLong56(data, stringstart);
		int len = PageHandle.getStringSize(value);
		boolean bigString = false;
		if (len > this.getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		int stringlength1 = len;
		int stringlengthlength1 = varIntSize(stringlength1);
		len += stringlengthlength1;
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		writeVarInt(data, fo, stringlength1);
		fo += stringlengthlength1;
		if (bigString)
			if (wasBigString != 0L)
				overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
			else {
				long stringId = writeString(this.getSession(), this.getOwnerId(), value);
				PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
			}
		else {
			if (wasBigString != 0L) {
				releaseString(this.getSession(), this.getOwnerId(), wasBigString);
				data = slotpage.getDataForUpdate();
			}
			PageHandle.writeString(data, fo, value);
		}
	}

	/**
	 * The value starts after the target field and ends at the record's end offset. Unlike the
	 * target, it has no length prefix.
	 */
	public String getValue() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		// skip the target: its length prefix and its bytes
		fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		// The value's length is taken from the slot bounds, so any change to the record end
		// changes the value.
		int stringend = end;
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = PageHandle.readLong56(data, fs);
			return readString(this.getSession(), stringId);
		}
		return PageHandle.readString(data, fs, stringend);
	}

	/**
	 * Calls unpinPage, then replaces the value bytes between the end of the target and the end of
	 * the record.
	 */
	public void setValue(String value) {
		this.unpinPage();
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, stringstart = 0;
		long wasBigString = 0L;
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		int stringstart1 = stringstart = fo = fs;
		// oldlen is the whole remaining span of the record. The new len below has no prefix to
		// add.
		int stringlength = oldlen = end - stringstart1;
		if (data[stringstart = fo] == 0 && stringlength > 0)
			wasBigString = PageHandle.readLong56(data, stringstart);
		int len = PageHandle.getStringSize(value);
		boolean bigString = false;
		if (len > this.getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		// Resizing at fo also moves the record's end offset, which is what later reads use as the
		// value's end.
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		if (bigString)
			if (wasBigString != 0L)
				overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
			else {
				long stringId = writeString(this.getSession(), this.getOwnerId(), value);
				PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
			}
		else {
			if (wasBigString != 0L) {
				releaseString(this.getSession(), this.getOwnerId(), wasBigString);
				data = slotpage.getDataForUpdate();
			}
			PageHandle.writeString(data, fo, value);
		}
	}

	/**
	 * Same steps as setValue but without unpinPage. It finds the value by skipping the target, so
	 * the target must be written first.
	 */
	private void writeValue(String value) {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, stringstart = 0;
		long wasBigString = 0L;
		int fs = start;
		fs += 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		int stringstart1 = stringstart = fo = fs;
		int stringlength = oldlen = end - stringstart1;
		if (data[stringstart = fo] == 0 && stringlength > 0)
			wasBigString = PageHandle.readLong56(data, stringstart);
		int len = PageHandle.getStringSize(value);
		boolean bigString = false;
		if (len > this.getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
		else if (len > oldlen)
			if (insertGap(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
					slotpage = this.pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		if (bigString)
			if (wasBigString != 0L)
				overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
			else {
				long stringId = writeString(this.getSession(), this.getOwnerId(), value);
				PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
			}
		else {
			if (wasBigString != 0L) {
				releaseString(this.getSession(), this.getOwnerId(), wasBigString);
				data = slotpage.getDataForUpdate();
			}
			PageHandle.writeString(data, fo, value);
		}
	}

	/**
	 * Releases the separately stored target and value, if either exists. The record's bytes are
	 * left unchanged, so it uses readData.
	 */
	public void freeBigStrings() {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + 2;
		if ((data[start + 1] & 0x8) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & 0x10) == 0)
			fs += varLongSizeAt(data, fs);
		int stringstart = fs;
		int stringlength = readVarInt(data, fs);
		stringstart += varIntSize(stringlength);
		// The target's first byte being 0 with a non-zero length is the same test getTarget uses
		// for an id.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			long stringId = PageHandle.readLong56(data, stringstart);
			releaseString(this.getSession(), this.getOwnerId(), stringId);
		}
		// Skips the target prefix and bytes to reach the value, which runs to end.
		fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		int stringstart2 = stringstart = fs, stringlength2 = end - stringstart2;
		if (data[stringstart] == 0 && stringlength2 > 0) {
			assert stringlength2 == 8 : stringlength2;
			long stringId = PageHandle.readLong56(data, stringstart);
			releaseString(this.getSession(), this.getOwnerId(), stringId);
		}
	}

	/**
	 * Writes byte 0 unchanged, then byte 1 with the link bits rewritten so that the mark bit and
	 * low bits are kept. Then the target and value are written as full strings; getTarget and
	 * getValue resolve any stored ids. writeExtra runs last.
	 */
	public void writeContent(BinaryWriter serializer) throws IOException {
		PageHandle slotpage = this.getPage();
		byte data[] = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset), end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.getForwardAddress();
			slotpage = this.pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		}
		int fs = start, b0 = data[fs];
		serializer.writeByte((byte) b0);
		int fs1 = start + 1, b1 = data[fs1];
		// references are not serialized: mark parent, next and previous sibling as absent
		b1 |= 0x40;
		// Clearing 0x20 and 0x8 stops a reader from assuming a next sibling at id + 1 or a parent
		// at id - 1. With 0x8 clear, a parent field is expected instead.
		b1 &= ~0x20;
		b1 |= 0x10;
		b1 &= ~0x8;
		serializer.writeByte((byte) b1);
		String value = this.getTarget();
		serializer.writeString(value);
		value = this.getValue();
		serializer.writeString(value);
		this.writeExtra(serializer);
	}

	/**
	 * Reads the two flag bytes, sizes a minimal record from them, allocates it in the
	 * deserializer's current owner page, copies the flags in, and lets readFields fill the
	 * strings.
	 */
	public ProcessingInstructionNode deserialize(BinaryInput deserializer) throws IOException {
		int i = 0, numflags = 2;
		byte flags[] = new byte[numflags];
		for (; i < numflags; ++i)
			flags[i] = deserializer.readByte();
		AbstractSession session = deserializer.getCatalog();
		int l = numflags;
		// Each link field that the flags say is stored gets one byte for now. For flags written by
		// writeContent (0x40 and 0x10 set, 0x20 and 0x8 clear), only the parent byte counts, so l
		// = 2 + 1 + 1 = 4.
		if ((flags[1] & 0x8) == 0)
			++l;
		if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0)
			++l;
		if ((flags[1] & 0x10) == 0)
			++l;
		// One byte for the target's length prefix. writeTarget and writeValue then grow the record
		// with insertGap as needed.
		++l;
		PageNode owner = deserializer.currentOwner();
		long ps = allocate(session, owner.getPageId(), l);
		PageHandle page = loadPage(session, ps);
		int slot = slotOf(ps);
		byte data[] = page.getDataForUpdate();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		for (i = 0; i < numflags; ++i)
			data[start + i] = flags[i];
		ProcessingInstructionNode object = new ProcessingInstructionNode(page, slot);
		// readFields is private to ProcessingInstructionRecord, so it is called through a ProcessingInstructionRecord reference. A
		// private method is not a member of the subclass and could not be called on the
		// ProcessingInstructionNode variable.
		ProcessingInstructionRecord store = object;
		store.readFields(deserializer, flags);
		return object;
	}

	/**
	 * The fields must be read in the order writeContent wrote them. The target comes before the
	 * value because writeValue finds the value's start by skipping the target, and readExtra
	 * mirrors writeExtra at the end.
	 */
	private void readFields(BinaryInput deserializer, byte flags[]) throws IOException {
		String value = deserializer.readString();
		this.writeTarget(value);
		value = deserializer.readString();
		this.writeValue(value);
		this.readExtra(deserializer);
	}
}
