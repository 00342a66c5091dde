package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A stored sibling link holding a previous sibling, a next sibling and a library tree node reference.
 */
public abstract class SiblingLink  extends PageNode {
/**
 * @param page minetra.PageHandle
 * @param slot int
 */
public SiblingLink(PageHandle page, int slot) {
	super(page, slot);
}
public static LibraryChildContext forSlot(PageHandle page, int slot) {
	return new LibraryChildContext(page, slot);
}
/**
 * Allocates a new sibling link slot without previous and next sibling references and with a null
 * library tree node.
 */
public static LibraryChildContext create(LibraryImpl paged) {
	// The record is one tag-and-flags byte, then the previous sibling reference if 0x40 is clear,
	// then the next sibling reference if 0x20 is clear, then the tree node reference. The tree
	// node field is always present and holds 0 for none. A new record sets both flags, so it holds
	// only the tag byte and the tree node field.
	AbstractSession session = paged.getSession();
	int size = 1 /* link tag and flags */ ;
	int offsetNextSibling = size;
	int offsetPreviousSibling = size;
	int offsetLibraryTreeNode = size;
	size += 1 /* tree node (null) */;
	long ps = allocate(session, paged.getPageId(), size);
	PageHandle page = loadPage(session, ps);
	int slot = slotOf(ps);
	byte[] bytes = page.getDataForUpdate();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	// The tag byte is written whole before the flag bits are or-ed in, so whatever that byte held
	// before is discarded.
	bytes[start] = 31;
	/* write flags: no previous sibling, no next sibling */ 
	bytes[start] |= 0x40;
	bytes[start] |= 0x20;
	return new LibraryChildContext(page, slot);
}
/**
 * Returns the previous sibling, or null if there is none.
 * @return minetra.DomNode
 */
public DomNode getPreviousSibling() {
	pinPage();
	flushSession();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	// A slot whose end is not past its start holds no record; reading it fails with error 104,
	// naming the class, page and slot.
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	// A first byte of -128 or -127 marks a forwarded record. With -128, a zigzag-coded offset from
	// this object's id follows; with -127 the target is getPageAt(). All further reads use the
	// target slot, and its first byte is taken as the flags.
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.readData();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	int flags = bytes[start];
	if ((flags & 0x40) != 0) { // no previous sibling reference
		return null;
	}
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int fs = start;
	fs += 1; // flags
	// References are stored as the zigzag-coded difference from this object's id. The previous
	// reference always sits directly after the flags byte.
	long d = readVarLong(bytes, fs);
	long diff = zigzagDecode(d);
	long id = getObjectId() + diff;
	PageHandle idpage = pageAt(id);
	int idslot = slotOf(id);
	return DomNode.forSlot(idpage, idslot);
}
/**
 * Sets the previous sibling of the link.
 * @param value minetra.DomNode
 */
public void setPreviousSibling(DomNode value) {
	unpinPage();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.getDataForUpdate();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	// Same forwarding rule as in getPreviousSibling; the target page is fetched for update because the write
	// lands there.
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.getDataForUpdate();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	// fo stays 0 until the reference position is known. A real position is at least start + 1, so
	// 0 cannot clash with it.
	int oldlen = 0;
	int fo = 0;
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int flags = bytes[start];
	if ((flags & 0x40) != 0) { // no previous sibling reference
		/* clear the no-previous-sibling bit */
		flags &= ~0x40;
		bytes[start] = (byte)flags;
	} else {
		// the old length is the size of the existing offset
		int fs = start;
		fs += 1; // flags
		fo = fs;
		oldlen = varLongSizeAt(bytes, fo);
	}
	// Clearing the reference sets the flag and deletes its bytes, so the next sibling and tree
	// node references shift left and stay contiguous. If there was no reference, the bit cleared
	// above is set again and nothing is removed.
	if (value == null) {
		// set the no-previous-sibling flag
		int fs = start;
		bytes[fs] |= 0x40;
		// now try to remove empty space.
		if (oldlen != 0) {
			removeRange(bytes, slot, fo, oldlen);
		}
		return;
	}
	long id = value.getObjectId();
	long diff = id - getObjectId();
	// A zero difference would make the link refer to itself.
	assert diff != 0 : diff;
	long d = zigzagEncode(diff);
	if (fo == 0) {
		/* no existing reference - it goes right after the flags. */
		int fs = start;
		fs += 1; // flags
		fo = fs;
	}
	// Only the size difference is inserted or removed at fo, then the new value is written in
	// place. For example, an old 3-byte reference replaced by a 1-byte one loses 2 bytes at fo,
	// and the remaining byte is overwritten.
	int len = varLongSize(d);
	if (len < oldlen) {
		// the new length is smaller than the old one - release the bytes that are not needed
		removeRange(bytes, slot, fo, oldlen - len);
	} else if (len > oldlen) {
		// need to add space
		if (insertGap(bytes, slot, fo, len - oldlen)) {
			/* the slot has moved; locate it again and keep the same relative position. */
			int relative = fo - start;
			// insertGap returning true means the record was relocated, so page, bytes and start
			// are read again. The gap keeps its distance from the record start: with start 100 and
			// fo 103, a record now starting at 40 gets fo 43.
			slotpage = getPage();
			bytes = slotpage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
				slotpage = pageAt(refps);
				bytes = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				assert slot < PageHandle.readShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
	}
	writeVarLong(bytes, fo, d);
}
/**
 * Returns the next sibling, or null if there is none.
 * @return minetra.DomNode
 */
public DomNode getNextSibling() {
	pinPage();
	flushSession();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.readData();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	int flags = bytes[start];
	if ((flags & 0x20) != 0) { // no next sibling reference
		return null;
	}
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int fs = start;
	fs += 1; // flags
	// The next reference follows the previous one, so its position depends on the 0x40 flag and on
	// the stored size of the previous reference.
	if ((flags & 0x40) == 0) {
		/* there is a previous sibling reference - step over it */
		fs += varLongSizeAt(bytes, fs);
	}
	long d = readVarLong(bytes, fs);
	long diff = zigzagDecode(d);
	long id = getObjectId() + diff;
	PageHandle idpage = pageAt(id);
	int idslot = slotOf(id);
	return DomNode.forSlot(idpage, idslot);
}
/**
 * Sets the next sibling of the link.
 * @param value minetra.DomNode
 */
public void setNextSibling(DomNode value) {
	unpinPage();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.getDataForUpdate();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	// Same forwarding rule as in getPreviousSibling; the target page is fetched for update.
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.getDataForUpdate();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	int oldlen = 0;
	int fo = 0;
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int flags = bytes[start];
	if ((flags & 0x20) != 0) { // no next sibling reference
		/* clear the no-next-sibling bit */
		flags &= ~0x20;
		bytes[start] = (byte)flags;
	} else {
		int fs = start;
		fs += 1; // flags
		if ((flags & 0x40) == 0) {
			/* there is a previous sibling reference - step over it */
			fs += varLongSizeAt(bytes, fs);
		}
		// the old length is the size of the existing sibling offset
		fo = fs;
		oldlen = varLongSizeAt(bytes, fo);
	}
	// Removing the next reference shifts only the tree node reference that follows it.
	if (value == null) {
		// set the no-next-sibling flag
		int fs = start;
		bytes[fs] |= 0x20;
		// now try to remove empty space.
		if (oldlen != 0) {
			removeRange(bytes, slot, fo, oldlen);
		}
		return;
	}
	long id = value.getObjectId();
	long diff = id - getObjectId();
	assert diff != 0 : diff;
	long d = zigzagEncode(diff);
	// A new next reference goes between the previous reference and the tree node field, so the gap
	// is opened there and the tree node bytes move right.
	if (fo == 0) {
		/* no existing reference - it goes after the flags and the previous sibling reference. */
		int fs = start;
		fs += 1; // flags
		if ((flags & 0x40) == 0) {
			/* there is a previous sibling reference - step over it */
			fs += varLongSizeAt(bytes, fs);
		}
		fo = fs;
	}
	int len = varLongSize(d);
	if (len < oldlen) {
		// the new length is smaller than the old one - release the bytes that are not needed
		removeRange(bytes, slot, fo, oldlen - len);
	} else if (len > oldlen) {
		// need to add space
		if (insertGap(bytes, slot, fo, len - oldlen)) {
			/* the slot has moved; locate it again and keep the same relative position. */
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
				slotpage = pageAt(refps);
				bytes = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				assert slot < PageHandle.readShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
	}
	writeVarLong(bytes, fo, d);
}
/**
 * Returns the library tree node, or null if there is none.
 * @return minetra.BalancedTreeNode
 */
public BalancedTreeNode getLibraryTreeNode() {
	pinPage();
	flushSession();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.readData();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int fs = start;
	fs += 1; // flags
	if ((bytes[start] & 0x40) == 0) {
		/* there is a previous sibling reference - step over it */
		fs += varLongSizeAt(bytes, fs);
	}
	if ((bytes[start] & 0x20) == 0) {
		/* there is a next sibling reference - step over it */
		fs += varLongSizeAt(bytes, fs);
	}
	long d = readVarLong(bytes, fs);
	// A stored 0 means no tree node. setLibraryTreeNode writes 0 for null and asserts a nonzero
	// difference for real nodes.
	if (d == 0) {
		return null;
	}
	long diff = zigzagDecode(d);
	long id = getObjectId() + diff;
	PageHandle idpage = pageAt(id);
	int idslot = slotOf(id);
	return BalancedTreeNode.forSlot(idpage, idslot);
}
/**
 * Sets the libraryTreeNode of the node.
 * @param value minetra.BalancedTreeNode
 */
public void setLibraryTreeNode(BalancedTreeNode value) {
	unpinPage();
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.getDataForUpdate();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes, offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.getDataForUpdate();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	int oldlen = 0;
	int fo = 0;
	/* flags for sibling links
	 * 0x40 no previous sibling reference
	 * 0x20 no next sibling reference
	 */
	int fs = start;
	fs += 1; // flags
	if ((bytes[start] & 0x40) == 0) {
		/* there is a previous sibling reference - step over it */
		fs += varLongSizeAt(bytes, fs);
	}
	if ((bytes[start] & 0x20) == 0) {
		/* there is a next sibling reference - step over it */
		fs += varLongSizeAt(bytes, fs);
	}
	// the old length is the size of the existing tree node offset
	fo = fs;
	// Unlike the sibling references, the tree node field always exists. It is never removed, only
	// resized and rewritten, with null written as 0.
	oldlen = varLongSizeAt(bytes, fo);
	long d;
	if (value == null) {
		d = 0;
	} else {
		long id = value.getObjectId();
		long diff = id - getObjectId();
		assert diff != 0 : diff;
		d = zigzagEncode(diff);
	}
	int len = varLongSize(d);
	if (len < oldlen) {
		// the new length is smaller than the old one - release the bytes that are not needed
		removeRange(bytes, slot, fo, oldlen - len);
	} else if (len > oldlen) {
		// need to add space
		if (insertGap(bytes, slot, fo, len - oldlen)) {
			/* the slot has moved; locate it again and keep the same relative position. */
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
				slotpage = pageAt(refps);
				bytes = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				assert slot < PageHandle.readShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
	}
	writeVarLong(bytes, fo, d);
}
@Override
public void writeContent(BinaryWriter serializer) throws IOException {
	PageHandle slotpage = getPage();
	byte[] bytes = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(bytes, slot);
	int start = PageHandle.readShort(bytes, offset);
	int end = PageHandle.readShort(bytes,offset - 2);
	if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, ("" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")"));
	}
	if (bytes[start] <= -127) {
		long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getPageAt();
		slotpage = pageAt(refps);
		bytes = slotpage.readData();
		slot = slotOf(refps);
		assert slot < PageHandle.readShort(bytes, 27) : slot;
		offset = slotOffset(bytes, slot);
		start = PageHandle.readShort(bytes, offset);
		end = PageHandle.readShort(bytes, offset - 2);
		assert end > start;
	}
	/* write the tag and flags byte */
	int fs = start;
	// The flags byte is written as stored. The references then follow in storage order: previous,
	// next, tree node, and finally writeExtra.
	int code = bytes[fs];
	serializer.writeByte((byte)code);
	fs += 1; // flags
	if ((bytes[start] & 0x40) == 0) {
		/* there is a previous sibling reference - write it */
		DomNode value = getPreviousSibling();
		serializer.writeNode(value);
	}
	if ((bytes[start] & 0x20) == 0) {
		/* there is a next sibling reference - write it */
		DomNode value = getNextSibling();
		serializer.writeNode(value);
	}
	BalancedTreeNode value = getLibraryTreeNode();
	serializer.writeTreeNode(value);
	writeExtra(serializer);
}
}
