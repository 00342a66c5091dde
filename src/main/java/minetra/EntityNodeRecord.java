package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
* @exclude
*/
public abstract class EntityNodeRecord extends DomNode {

    /**
    * @exclude
    */
    public EntityNodeRecord(final PageHandle page, final int slot) {
	super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or checking its contents.
     */
    public static EntityNode create(final PageHandle page, final int slot) {
	return new EntityNode(page, slot);
    }

    public static EntityNode createTyped(final PageHandle page, final int slot, int type) {
	return new EntityNode(page, slot);
    }

    /**
     * Builds a new entity slot in the owner's page space. Every accessor in this class relies on
     * the same layout: a type byte, a flags byte, an optional next-sibling delta, an optional
     * previous-sibling delta, the name with a length prefix, an optional system id and an optional
     * public id with length prefixes, and an optional notation that runs to the end of the slot
     * with no prefix. Name is always written; the other three strings may be null and are then
     * marked absent in the flags byte.
     */
    public static EntityNode createEntityNode(final MinetraDocument owner, final int type, final int nodeType, final String name, final String systemId, final String publicId, final String notation) {
	final AbstractSession session = owner.getSession();
	// calculate the amount of space needed:
	int len;
	len = 2; // type and flags bytes
	int offsetName = len;
	int lengthName = 0;
	boolean bigName = false;
	int offsetlengthName = len;
	lengthName = PageHandle.getStringSize(name);
	// Strings larger than a fifth of the page capacity are kept outside the slot, and only an
	// 8-byte reference is stored. With a capacity of 4000 the limit is 800, so an 801-byte name
	// takes 8 bytes plus its length prefix.
	if (lengthName > (session.getPageSize() / 5)) {
	    bigName = true;
	    lengthName = 8;
	}
	// Only sizes are summed here. The offsets are relative to the slot start and are added to
	// start once the slot is allocated. No sibling fields are counted because the new node is
	// written with both "no sibling" flags set.
	len += getLengthSize(lengthName);
	offsetName = len;
	len += lengthName;
	int offsetSystemId = len;
	int lengthSystemId = 0;
	boolean bigSystemId = false;
	int offsetlengthSystemId = len;
	if (systemId != null) {
	    lengthSystemId = PageHandle.getStringSize(systemId);
	    if (lengthSystemId > (session.getPageSize() / 5)) {
		bigSystemId = true;
		lengthSystemId = 8;
	    }
	    len += getLengthSize(lengthSystemId);
	    offsetSystemId = len;
	    len += lengthSystemId;
	}
	int offsetPublicId = len;
	int lengthPublicId = 0;
	boolean bigPublicId = false;
	int offsetlengthPublicId = len;
	if (publicId != null) {
	    lengthPublicId = PageHandle.getStringSize(publicId);
	    if (lengthPublicId > (session.getPageSize() / 5)) {
		bigPublicId = true;
		lengthPublicId = 8;
	    }
	    len += getLengthSize(lengthPublicId);
	    offsetPublicId = len;
	    len += lengthPublicId;
	}
	int offsetNotation = len;
	int lengthNotation = 0;
	boolean bigNotation = false;
	if (notation != null) {
	    lengthNotation = PageHandle.getStringSize(notation);
	    if (lengthNotation > (session.getPageSize() / 5)) {
		bigNotation = true;
		lengthNotation = 8;
	    }
	    // The notation adds no length prefix because its size is taken from the slot end. With a
	    // 5-byte name, no system id, a 3-byte public id, a 4-byte notation and one-byte length
	    // prefixes, len is 2 + (1+5) + (1+3) + 4 = 16.
	    len += lengthNotation;
	}
	// get free space:
	final long pageNum = allocateSlot(session, owner.getPageId(), len);
	final PageHandle page = loadPage(session, pageNum);
	final int slot = getSlotIndex(pageNum);
	final byte[] data = page.getWritableData();
	// calculate offset:
	final int offset = getSlotOffset(data, slot);
	// The slot directory entry gives the slot start. The short two bytes before it is the slot
	// end, which the accessors below read.
	final int start = PageHandle.readShort(data, offset);
	// now create the node data:
	int pos = start;
	data[pos] = 0;
	// The top two bits of the type byte hold Type and the low six hold NodeType; higher bits of
	// either argument are dropped.
	data[pos] |= (type & 3) << 6;
	data[pos] |= (nodeType & 63) << 0;
	pos++;
	// flags byte: no next sibling, no previous sibling
	data[pos] = 1;
	// 0x40 and 0x10 mark no next and no previous sibling, so no delta fields follow the flags
	// byte, which matches the offsets computed above.
	data[pos] |= 0x40;
	data[pos] |= 0x10;
	// set name
	writeLength(data, start + offsetlengthName, lengthName);
	if (bigName) {
	    long ownerId = owner.getPageId();
	    // The reference is written through a fresh getWritableData() call rather than through
	    // data, so it lands in whatever array the page holds after storeBigString runs.
	    long stringId = storeBigString(session, ownerId, name);
	    PageHandle.writeLong(page.getWritableData(), start + offsetName, stringId);
	} else {
	    PageHandle.writeString(data, start + offsetName, name);
	}
	if (systemId == null) {
	    // The absence bits go into the flags byte, which pos still points at.
	    data[pos] |= 8;
	} else {
	    writeLength(data, start + offsetlengthSystemId, lengthSystemId);
	    if (bigSystemId) {
		long ownerId = owner.getPageId();
		long stringId = storeBigString(session, ownerId, systemId);
		PageHandle.writeLong(page.getWritableData(), start + offsetSystemId, stringId);
	    } else {
		PageHandle.writeString(data, start + offsetSystemId, systemId);
	    }
	}
	if (publicId == null) {
	    data[pos] |= 4;
	} else {
	    writeLength(data, start + offsetlengthPublicId, lengthPublicId);
	    if (bigPublicId) {
		long ownerId = owner.getPageId();
		long stringId = storeBigString(session, ownerId, publicId);
		PageHandle.writeLong(page.getWritableData(), start + offsetPublicId, stringId);
	    } else {
		PageHandle.writeString(data, start + offsetPublicId, publicId);
	    }
	}
	if (notation == null) {
	    data[pos] |= 2;
	} else {
	    // the notation runs to the end of the slot, so no length is stored
	    if (bigNotation) {
		long ownerId = owner.getPageId();
		long stringId = storeBigString(session, ownerId, notation);
		PageHandle.writeLong(page.getWritableData(), start + offsetNotation, stringId);
	    } else {
		PageHandle.writeString(data, start + offsetNotation, notation);
	    }
	}
	return new EntityNode(page, slot);
    }

    /**
    * @return the document that owns this node.
    */
    public MinetraDocument getOwnerDoc() {
	// The owner document is read from slot 0 of the page named by the owner id.
	final long id = getOwnerId();
	final PageHandle page = getSession().getPage(id);
	final int slot = 0;
	return MinetraDocument.documentFromPage(page, slot);
    }

    // Methods for persistence:
    /**
    * @return true if this node is to be handled as ReadOnly
    *
    * @exclude
    */
    public boolean isReadOnly() {
	// Reads bit 0x80 of the flags byte. For a big node the flag lives in the slot that the node's
	// first byte points to, not in the slot on this page.
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	// A slot whose end is not past its start counts as damaged and raises an MinetraException naming
	// the class, page and slot.
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    // A first byte of -128 or -127 (0x80 or 0x81) marks a big node whose fields live in
	    // another slot. With -128 the target id is this node's id plus the delta stored right
	    // after that byte; with -127 it comes from getBigNodeId(). Every accessor below repeats
	    // this redirect before touching any field, so a new accessor has to do the same.
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    // The slot index must be below the short stored at byte 27 of the target page.
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++; // skip the nodetype byte
	return (data[pos] & 0x80) != 0;
    }

    /**
    * Sets or clears the read-only flag of this node.
    *
    * @exclude
    */
    public void setReadOnly(boolean readOnly) {
	// Both the local slot and the redirected slot are fetched writable, so the flag changes where
	// isReadOnly reads it.
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++; // skip the nodetype byte
	if (readOnly) {
	    data[pos] |= 0x80;
	} else {
	    data[pos] &= ~0x80;
	}
    }

    // internal accessors to page data

    public DomNode getNextSibling() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// get flags byte: 0x40 = no next sibling
	if ((data[start + 1] & 0x40) != 0) {
	    return null;
	}
	final long diff;
	// 0x20 = next sibling is the adjacent node
	if ((data[start + 1] & 0x20) != 0) {
	    // An adjacent sibling costs no bytes: for node id 1000 with 0x20 set, the next sibling is
	    // 1001.
	    diff = 1;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by Delta encoded next sibling
	    final long raw = readDelta(data, pos);
	    diff = decodeDelta(raw);
	}
	// Sibling ids are stored relative to this node's id, so the delta may be negative.
	final long id = getNodeId() + diff;
	final PageHandle idpage = pageAt(id);
	final int idslot = getSlotIndex(id);
	return DomNode.fromPage(idpage, idslot);
    }

    /**
     * Sets the next-sibling link in its smallest form: flag 0x40 for none, flag 0x20 for the
     * adjacent id, otherwise a delta field right after the flags byte. Any previous-sibling field
     * sits after this one and shifts when this field grows or shrinks.
     */
    public void setNextSibling(final DomNode value) {
	checkWritable();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// calculate old sibling length
	int oldLength = 0;
	int fieldOffset = 0;
	// Both next-sibling flag bits are cleared first so that only the form chosen below ends up
	// set. oldLength stays 0 when no delta field was stored.
	if ((data[start + 1] & 0x40) != 0) {
	    data[start + 1] &= ~0x40;
	} else if ((data[start + 1] & 0x20) != 0) {
	    data[start + 1] &= ~0x20;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by Delta encoded sibling
	    fieldOffset = pos;
	    oldLength = readDeltaSize(data, fieldOffset);
	}
	// Now, set new next sibling
	if (value == null) {
	    int pos = start;
	    // flags byte
	    pos++;
	    data[pos] |= 0x40;
	    // free the old field, if any
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	    return;
	}
	long diff = value.getNumericId() - getNodeId();
	// A node cannot be its own sibling.
	assert diff != 0 : diff;
	if (diff == 1) {
	    int pos = start;
	    // flags byte
	    pos++;
	    data[pos] |= 0x20;
	    // free the old field, if any
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	    return;
	}
	// set as delta
	final long encoded = encodeDelta(diff);
	// When no field existed, the new one is inserted at start+2, ahead of any previous-sibling
	// field, which keeps the order the readers expect.
	if (fieldOffset == 0) {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by Delta encoded sibling
	    fieldOffset = pos;
	}
	int len = varLongSize(encoded);
	// Only the difference between the old and new sizes is freed or allocated, so the bytes after
	// the field shift instead of being rewritten.
	if (len < oldLength) {
	    freeSpace(data, slot, fieldOffset, oldLength - len);
	} else if (len > oldLength) {
	    // the node may have been moved to make room, so locate it again
	    if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		int relative = fieldOffset - start;
		slotPage = getSlotPage();
		data = slotPage.getWritableData();
		slot = getSlot();
		offset = getSlotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		}
		/*
		 *  If this is a big node,
		 *  now get the first page,
		 *  and slot of that first page and try again:
		 */
		if (data[start] <= -127) {
		    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
		    slotPage = pageAt(refPageId);
		    data = slotPage.getWritableData();
		    slot = getSlotIndex(refPageId);
		    assert slot < PageHandle.readShort(data, 27) : slot;
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    assert end > start;
		}
		fieldOffset = start + relative;
	    }
	}
	writeVarLong(data, fieldOffset, encoded);
    }

    public DomNode getPreviousSibling() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// get flags byte: 0x10 = no previous sibling
	if ((data[start + 1] & 0x10) != 0) {
	    return null;
	}
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by Delta encoded previous sibling
	final long encoded = readDelta(data, pos);
	final long diff = decodeDelta(encoded);
	final long id = getNodeId() + diff;
	final PageHandle idpage = pageAt(id);
	final int idslot = getSlotIndex(id);
	return DomNode.fromPage(idpage, idslot);
    }

    /**
     * Unlike the next sibling, the previous sibling has no adjacent-id shortcut. It is always
     * stored as a delta unless flag 0x10 marks it absent.
     */
    public void setPreviousSibling(final DomNode value) {
	checkWritable();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// get length of previous field
	int oldLength = 0;
	int fieldOffset = 0;
	if ((data[start + 1] & 0x10) != 0) {
	    data[start + 1] &= ~0x10;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by 'different' next sibling
	    if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // followed by Delta encoded previous sibling
	    fieldOffset = pos;
	    oldLength = readDeltaSize(data, fieldOffset);
	}
	// Now, set new previous sibling
	if (value == null) {
	    int pos = start;
	    // flags byte
	    pos++;
	    data[pos] |= 0x10;
	    // free the old field, if any
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	    return;
	}
	long diff = value.getNumericId() - getNodeId();
	assert diff != 0 : diff;
	// set as delta
	final long encoded = encodeDelta(diff);
	if (fieldOffset == 0) {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by 'different' next sibling
	    if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // followed by Delta encoded previous sibling
	    fieldOffset = pos;
	}
	int len = varLongSize(encoded);
	if (len < oldLength) {
	    freeSpace(data, slot, fieldOffset, oldLength - len);
	} else if (len > oldLength) {
	    // the node may have been moved to make room, so locate it again
	    if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		int relative = fieldOffset - start;
		slotPage = getSlotPage();
		data = slotPage.getWritableData();
		slot = getSlot();
		offset = getSlotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		}
		/*
		 *  If this is a big node,
		 *  now get the first page,
		 *  and slot of that first page and try again:
		 */
		if (data[start] <= -127) {
		    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
		    slotPage = pageAt(refPageId);
		    data = slotPage.getWritableData();
		    slot = getSlotIndex(refPageId);
		    assert slot < PageHandle.readShort(data, 27) : slot;
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    assert end > start;
		}
		fieldOffset = start + relative;
	    }
	}
	writeVarLong(data, fieldOffset, encoded);
    }

    public String readNodeName() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	int stringlength = readLength(data, pos);
	pos += getLengthSize(stringlength);
	int stringend = pos + stringlength;
	// a leading zero byte marks a reference to a big string
	if ((data[pos] == 0) && (stringend > pos)) {
	    assert stringend - pos == 8;
	    long stringId = PageHandle.readLong(data, pos);
	    return loadBigString(getSession(), stringId);
	}
	return PageHandle.readString(data, pos, stringend);
    }

    private void setName(final String value) {
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int oldLength = 0;
	int fieldOffset = 0;
	long wasBigString = 0;
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	fieldOffset = pos;
	// get length of current field
	int stringlength = readLength(data, fieldOffset);
	int stringlengthlength = getLengthSize(stringlength);
	int stringstart = fieldOffset + stringlengthlength;
	oldLength = stringlengthlength + stringlength;
	// An existing big-string id is remembered so that it can be updated in place or freed,
	// depending on the size of the new value.
	if ((data[stringstart] == 0) && (stringlength > 0)) {
	    wasBigString = PageHandle.readLong(data, stringstart);
	}
	boolean bigString = false;
	int len = PageHandle.getStringSize(value);
	// This applies the same one-fifth rule as createEntityNode, taking the limit from
	// getSession().getPageSize().
	if (len > (getSession().getPageSize() / 5)) {
	    bigString = true;
	    len = 8;
	}
	stringlength = len;
	stringlengthlength = getLengthSize(stringlength);
	// For example, a 20-byte inline value with a one-byte prefix needs 21 bytes, while a big value
	// needs 8 bytes plus the prefix for 8.
	len += stringlengthlength; // stringlength encoding
	if (len < oldLength) {
	    freeSpace(data, slot, fieldOffset, oldLength - len);
	} else if (len > oldLength) {
	    // the node may have been moved to make room, so locate it again
	    if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		int relative = fieldOffset - start;
		slotPage = getSlotPage();
		data = slotPage.getWritableData();
		slot = getSlot();
		offset = getSlotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		}
		/*
		 *  If this is a big node,
		 *  now get the first page,
		 *  and slot of that first page and try again:
		 */
		if (data[start] <= -127) {
		    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
		    slotPage = pageAt(refPageId);
		    data = slotPage.getWritableData();
		    slot = getSlotIndex(refPageId);
		    assert slot < PageHandle.readShort(data, 27) : slot;
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    assert end > start;
		}
		fieldOffset = start + relative;
	    }
	}
	// The length prefix is rewritten in every case, before the string bytes.
	writeLength(data, fieldOffset, stringlength);
	fieldOffset += stringlengthlength;
	if (bigString) {
	    // updateBigString keeps the existing id, so the 8 bytes already in the slot are left as
	    // they are.
	    if (wasBigString != 0) {
		updateBigString(getSession(), getOwnerId(), wasBigString, value);
	    } else {
		long stringId = storeBigString(getSession(), getOwnerId(), value);
		PageHandle.writeLong(slotPage.getWritableData(), fieldOffset, stringId);
	    }
	} else {
	    // When a big value is replaced by an inline one, the old external string is freed first.
	    // data is then fetched again so the inline bytes go to the page's current array.
	    if (wasBigString != 0) {
		releaseString(getSession(), getOwnerId(), wasBigString);
		data = slotPage.getWritableData();
	    }
	    PageHandle.writeString(data, fieldOffset, value);
	}
    }

    public String getSystemId() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// 0x08 = no system id stored
	if ((data[start + 1] & 8) != 0) {
	    return null;
	}
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// Name
	pos += readLengthSize(data, pos) + readLength(data, pos);
	int stringlength = readLength(data, pos);
	pos += getLengthSize(stringlength);
	int stringend = pos + stringlength;
	if ((data[pos] == 0) && (stringend > pos)) {
	    assert stringend - pos == 8;
	    long stringId = PageHandle.readLong(data, pos);
	    return loadBigString(getSession(), stringId);
	}
	return PageHandle.readString(data, pos, stringend);
    }

    /**
     * Setting null raises 0x08 and frees the whole field. Setting a value where none was stored
     * inserts a new field right after the name.
     */
    private void setSystemId(final String value) {
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int oldLength = 0;
	int fieldOffset = 0;
	long wasBigString = 0;
	// 0x08 = no system id stored
	if ((data[start + 1] & 8) != 0) {
	    // Clearing 0x08 here leaves oldLength at 0, so the field is inserted below rather than
	    // resized.
	    data[start + 1] &= ~8;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by 'different' next sibling
	    if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // followed by 'different' previous sibling
	    if ((data[start + 1] & 0x10) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // then name
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	    fieldOffset = pos;
	    // get length of current field
	    int stringlength = readLength(data, fieldOffset);
	    int stringlengthlength = getLengthSize(stringlength);
	    int stringstart = fieldOffset + stringlengthlength;
	    oldLength = stringlengthlength + stringlength;
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		wasBigString = PageHandle.readLong(data, stringstart);
	    }
	}
	if (value == null) {
	    data[start + 1] |= 8;
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	} else {
	    if (fieldOffset == 0) {
		int pos = start;
		// skip flags
		pos += 2;
		// followed by 'different' next sibling
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// followed by 'different' previous sibling
		if ((data[start + 1] & 0x10) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// then name
		pos += readLengthSize(data, pos) + readLength(data, pos);
		fieldOffset = pos;
	    }
	    boolean bigString = false;
	    int len = PageHandle.getStringSize(value);
	    if (len > (getSession().getPageSize() / 5)) {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = getLengthSize(stringlength);
	    len += stringlengthlength; // stringlength encoding
	    if (len < oldLength) {
		freeSpace(data, slot, fieldOffset, oldLength - len);
	    } else if (len > oldLength) {
		// the node may have been moved to make room, so locate it again
		if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		    int relative = fieldOffset - start;
		    slotPage = getSlotPage();
		    data = slotPage.getWritableData();
		    slot = getSlot();
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		    }
		    /*
		     *  If this is a big node,
		     *  now get the first page,
		     *  and slot of that first page and try again:
		     */
		    if (data[start] <= -127) {
			long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
			slotPage = pageAt(refPageId);
			data = slotPage.getWritableData();
			slot = getSlotIndex(refPageId);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = getSlotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		    }
		    fieldOffset = start + relative;
		}
	    }
	    writeLength(data, fieldOffset, stringlength);
	    fieldOffset += stringlengthlength;
	    if (bigString) {
		if (wasBigString != 0) {
		    updateBigString(getSession(), getOwnerId(), wasBigString, value);
		} else {
		    long stringId = storeBigString(getSession(), getOwnerId(), value);
		    PageHandle.writeLong(slotPage.getWritableData(), fieldOffset, stringId);
		}
	    } else {
		if (wasBigString != 0) {
		    releaseString(getSession(), getOwnerId(), wasBigString);
		    data = slotPage.getWritableData();
		}
		PageHandle.writeString(data, fieldOffset, value);
	    }
	}
    }

    public String getPublicId() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// 0x04 = no public id stored
	if ((data[start + 1] & 4) != 0) {
	    return null;
	}
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// name
	pos += readLengthSize(data, pos) + readLength(data, pos);
	// possibly, a system id:
	if ((data[start + 1] & 8) == 0) {
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	}
	int stringlength = readLength(data, pos);
	pos += getLengthSize(stringlength);
	int stringend = pos + stringlength;
	if ((data[pos] == 0) && (stringend > pos)) {
	    assert stringend - pos == 8;
	    long stringId = PageHandle.readLong(data, pos);
	    return loadBigString(getSession(), stringId);
	}
	return PageHandle.readString(data, pos, stringend);
    }

    private void setPublicId(final String value) {
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int oldLength = 0;
	int fieldOffset = 0;
	long wasBigString = 0;
	// 0x04 = no public id stored
	if ((data[start + 1] & 4) != 0) {
	    data[start + 1] &= ~4;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by 'different' next sibling
	    if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // followed by 'different' previous sibling
	    if ((data[start + 1] & 0x10) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // then name
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	    // then system id
	    if ((data[start + 1] & 8) == 0) {
		pos += readLengthSize(data, pos) + readLength(data, pos);
	    }
	    fieldOffset = pos;
	    // get length of current field
	    int stringlength = readLength(data, fieldOffset);
	    int stringlengthlength = getLengthSize(stringlength);
	    int stringstart = fieldOffset + stringlengthlength;
	    oldLength = stringlengthlength + stringlength;
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		wasBigString = PageHandle.readLong(data, stringstart);
	    }
	}
	if (value == null) {
	    data[start + 1] |= 4;
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	} else {
	    if (fieldOffset == 0) {
		int pos = start;
		// skip flags
		pos += 2;
		// followed by 'different' next sibling
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// followed by 'different' previous sibling
		if ((data[start + 1] & 0x10) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// then name
		pos += readLengthSize(data, pos) + readLength(data, pos);
		// then system id
		if ((data[start + 1] & 8) == 0) {
		    pos += readLengthSize(data, pos) + readLength(data, pos);
		}
		fieldOffset = pos;
	    }
	    boolean bigString = false;
	    int len = PageHandle.getStringSize(value);
	    if (len > (getSession().getPageSize() / 5)) {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = getLengthSize(stringlength);
	    len += stringlengthlength; // stringlength encoding
	    if (len < oldLength) {
		freeSpace(data, slot, fieldOffset, oldLength - len);
	    } else if (len > oldLength) {
		// the node may have been moved to make room, so locate it again
		if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		    int relative = fieldOffset - start;
		    slotPage = getSlotPage();
		    data = slotPage.getWritableData();
		    slot = getSlot();
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		    }
		    /*
		     *  If this is a big node,
		     *  now get the first page,
		     *  and slot of that first page and try again:
		     */
		    if (data[start] <= -127) {
			long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
			slotPage = pageAt(refPageId);
			data = slotPage.getWritableData();
			slot = getSlotIndex(refPageId);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = getSlotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		    }
		    fieldOffset = start + relative;
		}
	    }
	    writeLength(data, fieldOffset, stringlength);
	    fieldOffset += stringlengthlength;
	    if (bigString) {
		if (wasBigString != 0) {
		    updateBigString(getSession(), getOwnerId(), wasBigString, value);
		} else {
		    long stringId = storeBigString(getSession(), getOwnerId(), value);
		    PageHandle.writeLong(slotPage.getWritableData(), fieldOffset, stringId);
		}
	    } else {
		if (wasBigString != 0) {
		    releaseString(getSession(), getOwnerId(), wasBigString);
		    data = slotPage.getWritableData();
		}
		PageHandle.writeString(data, fieldOffset, value);
	    }
	}
    }

    public String getNotation() {
	checkReadable();
	ensureReadLock();
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// 0x02 = no notation stored
	if ((data[start + 1] & 2) != 0) {
	    return null;
	}
	int pos = start;
	// skip flags
	pos += 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// name
	pos += readLengthSize(data, pos) + readLength(data, pos);
	// possibly, a system id:
	if ((data[start + 1] & 8) == 0) {
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	}
	// possibly, a public id:
	if ((data[start + 1] & 4) == 0) {
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	}
	// the notation runs to the end of the slot
	int stringend = end;
	if ((data[pos] == 0) && (stringend > pos)) {
	    assert stringend - pos == 8;
	    long stringId = PageHandle.readLong(data, pos);
	    return loadBigString(getSession(), stringId);
	}
	return PageHandle.readString(data, pos, stringend);
    }

    private void setNotation(final String value) {
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.getWritableData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.getWritableData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int oldLength = 0;
	int fieldOffset = 0;
	long wasBigString = 0;
	// 0x02 = no notation stored
	if ((data[start + 1] & 2) != 0) {
	    data[start + 1] &= ~2;
	} else {
	    int pos = start;
	    // skip flags
	    pos += 2;
	    // followed by 'different' next sibling
	    if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // followed by 'different' previous sibling
	    if ((data[start + 1] & 0x10) == 0) {
		pos += readDeltaSize(data, pos);
	    }
	    // then name
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	    // possibly, a system id:
	    if ((data[start + 1] & 8) == 0) {
		pos += readLengthSize(data, pos) + readLength(data, pos);
	    }
	    // possibly, a public id:
	    if ((data[start + 1] & 4) == 0) {
		pos += readLengthSize(data, pos) + readLength(data, pos);
	    }
	    fieldOffset = pos;
	    // get length of current field
	    int stringlength = end - fieldOffset;
	    int stringstart = fieldOffset;
	    oldLength = stringlength;
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		wasBigString = PageHandle.readLong(data, stringstart);
	    }
	}
	if (value == null) {
	    data[start + 1] |= 2;
	    if (oldLength != 0) {
		freeSpace(data, slot, fieldOffset, oldLength);
	    }
	} else {
	    if (fieldOffset == 0) {
		int pos = start;
		// skip flags
		pos += 2;
		// followed by 'different' next sibling
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// followed by 'different' previous sibling
		if ((data[start + 1] & 0x10) == 0) {
		    pos += readDeltaSize(data, pos);
		}
		// then name
		pos += readLengthSize(data, pos) + readLength(data, pos);
		// then system id
		if ((data[start + 1] & 8) == 0) {
		    pos += readLengthSize(data, pos) + readLength(data, pos);
		}
		// then public id
		if ((data[start + 1] & 4) == 0) {
		    pos += readLengthSize(data, pos) + readLength(data, pos);
		}
		fieldOffset = pos;
	    }
	    boolean bigString = false;
	    int len = PageHandle.getStringSize(value);
	    if (len > (getSession().getPageSize() / 5)) {
		bigString = true;
		len = 8;
	    }
	    // the notation has no length prefix
	    if (len < oldLength) {
		freeSpace(data, slot, fieldOffset, oldLength - len);
	    } else if (len > oldLength) {
		// the node may have been moved to make room, so locate it again
		if (insertGap(data, slot, fieldOffset, len - oldLength)) {
		    int relative = fieldOffset - start;
		    slotPage = getSlotPage();
		    data = slotPage.getWritableData();
		    slot = getSlot();
		    offset = getSlotOffset(data, slot);
		    start = PageHandle.readShort(data, offset);
		    end = PageHandle.readShort(data, offset - 2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		    }
		    /*
		     *  If this is a big node,
		     *  now get the first page,
		     *  and slot of that first page and try again:
		     */
		    if (data[start] <= -127) {
			long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
			slotPage = pageAt(refPageId);
			data = slotPage.getWritableData();
			slot = getSlotIndex(refPageId);
			assert slot < PageHandle.readShort(data, 27) : slot;
			offset = getSlotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert end > start;
		    }
		    fieldOffset = start + relative;
		}
	    }
	    if (bigString) {
		if (wasBigString != 0) {
		    updateBigString(getSession(), getOwnerId(), wasBigString, value);
		} else {
		    long stringId = storeBigString(getSession(), getOwnerId(), value);
		    PageHandle.writeLong(slotPage.getWritableData(), fieldOffset, stringId);
		}
	    } else {
		if (wasBigString != 0) {
		    releaseString(getSession(), getOwnerId(), wasBigString);
		    data = slotPage.getWritableData();
		}
		PageHandle.writeString(data, fieldOffset, value);
	    }
	}
    }

    /**
    * Frees the big strings referenced by this node.
    *
    * @exclude
    */
    public void freeBigStrings() {
	// Frees every external string this node references: the name, the system id and public id when
	// present, and the notation. The ids are read from the slot, so this has to run while the slot
	// is still intact.
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int pos = start + 2;
	// followed by 'different' next sibling
	if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// followed by 'different' previous sibling
	if ((data[start + 1] & 0x10) == 0) {
	    pos += readDeltaSize(data, pos);
	}
	// name
	int stringstart = pos;
	int stringlength = readLength(data, pos);
	stringstart += getLengthSize(stringlength);
	if ((data[stringstart] == 0) && (stringlength > 0)) {
	    assert stringlength == 8 : stringlength;
	    long stringId = PageHandle.readLong(data, stringstart);
	    releaseString(getSession(), getOwnerId(), stringId);
	}
	pos += readLengthSize(data, pos) + readLength(data, pos);
	// possibly, a system id:
	if ((data[start + 1] & 8) == 0) {
	    stringstart = pos;
	    stringlength = readLength(data, pos);
	    stringstart += getLengthSize(stringlength);
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		assert stringlength == 8 : stringlength;
		long stringId = PageHandle.readLong(data, stringstart);
		releaseString(getSession(), getOwnerId(), stringId);
	    }
	}
	// Moving past the system id is done separately from the freeing above, so pos advances even
	// when the system id was stored inline.
	if ((data[start + 1] & 8) == 0) {
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	}
	// possibly, a public id:
	if ((data[start + 1] & 4) == 0) {
	    stringstart = pos;
	    stringlength = readLength(data, pos);
	    stringstart += getLengthSize(stringlength);
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		assert stringlength == 8 : stringlength;
		long stringId = PageHandle.readLong(data, stringstart);
		releaseString(getSession(), getOwnerId(), stringId);
	    }
	}
	if ((data[start + 1] & 4) == 0) {
	    pos += readLengthSize(data, pos) + readLength(data, pos);
	}
	// notation
	if ((data[start + 1] & 2) == 0) {
	    stringstart = pos;
	    int stringend = end;
	    stringlength = stringend - stringstart;
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
		assert stringlength == 8 : stringlength;
		long stringId = PageHandle.readLong(data, stringstart);
		releaseString(getSession(), getOwnerId(), stringId);
	    }
	}
    }

    // for persistence:
    public void writeContent(final BinaryWriter serializer) throws IOException {
	// Writes the type byte, then the flags byte with the sibling bits forced to "none", then each
	// present string in full, then the trailer. The strings come through the getters, so big
	// strings are written as text. The order must match deserializeFields.
	PageHandle slotPage = getSlotPage();
	byte[] data = slotPage.readData();
	int slot = getSlot();
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
	}
	/*
	 *  If this is a big node,
	 *  now get the first page,
	 *  and slot of that first page and try again:
	 */
	if (data[start] <= -127) {
	    long refPageId = (data[start] == -128) ? (getNodeId() + decodeDelta(readDelta(data, start + 1))) : getBigNodeId();
	    slotPage = pageAt(refPageId);
	    data = slotPage.readData();
	    slot = getSlotIndex(refPageId);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = getSlotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	int pos = start;
	// write nodetype byte
	int value;
	value = data[pos];
	serializer.writeByte((byte) value);
	pos++;
	// write flags byte; sibling references are not written
	value = data[pos];
	// Setting 0x40 and 0x10 and clearing 0x20 makes the written flags claim no siblings, so a
	// restored node starts with no delta fields.
	value |= 0x40;
	value &= ~0x20;
	value |= 0x10;
	serializer.writeByte((byte) value);
	pos++;
	String value2;
	// The getters repeat the slot lookup and call checkReadable and checkAttached, so serialize
	// needs a readable, attached node.
	value2 = this.readNodeName();
	serializer.writeString(value2);
	if ((data[start + 1] & 8) == 0) {
	    String value3;
	    value3 = this.getSystemId();
	    serializer.writeString(value3);
	}
	if ((data[start + 1] & 4) == 0) {
	    String value3;
	    value3 = this.getPublicId();
	    serializer.writeString(value3);
	}
	if ((data[start + 1] & 2) == 0) {
	    String value3;
	    value3 = this.getNotation();
	    serializer.writeString(value3);
	}
	writeExtra(serializer);
    }

    /**
     * Reads the two header bytes, allocates a small slot, copies the header in, and then fills the
     * strings through the private setters, which grow the slot as needed.
     */
    public EntityNode createFromDeserializer(final BinaryInput deserializer) throws IOException {
	byte[] flags = new byte[2];
	for (int i = 0; i < flags.length; i++) {
	    flags[i] = deserializer.readByte();
	}
	final AbstractSession session = deserializer.getCatalog();
	int len = 2; // type and flags
	// The first allocation reserves one byte for each field the flags announce. The notation is
	// not counted here; setNotation allocates its space.
	if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
	    len += 1;
	}
	if ((flags[1] & 0x10) == 0) {
	    len += 1;
	}
	len += 1; // name
	if ((flags[1] & 8) == 0) {
	    len += 1;
	}
	if ((flags[1] & 4) == 0) {
	    len += 1;
	}
	// get free space:
	final PageNode owner = deserializer.currentOwner();
	long pageNum = allocateSlot(session, owner.getPageId(), len);
	PageHandle page = loadPage(session, pageNum);
	int slot = getSlotIndex(pageNum);
	byte[] data = page.getWritableData();
	// calculate offset:
	int offset = getSlotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	// now create the node data:
	for (int i = 0; i < flags.length; i++) {
	    data[start + i] = flags[i];
	}
	EntityNode object = new EntityNode(page, slot);
	EntityNodeRecord store = object;
	// Fields are filled only after the flags are in place, because each setter finds its field
	// from the flags byte.
	store.deserializeFields(deserializer, flags);
	return object;
    }

    /**
     * Must read in the same order serialize writes: name, system id, public id, notation, trailer.
     * Each optional string is read only when its absence bit is clear.
     */
    private void deserializeFields(final BinaryInput deserializer, final byte[] flags) throws IOException {
	final String value = deserializer.readString();
	setName(value);
	if ((flags[1] & 8) == 0) {
	    final String value1 = deserializer.readString();
	    setSystemId(value1);
	}
	if ((flags[1] & 4) == 0) {
	    final String value1 = deserializer.readString();
	    setPublicId(value1);
	}
	if ((flags[1] & 2) == 0) {
	    final String value1 = deserializer.readString();
	    setNotation(value1);
	}
	readExtra(deserializer);
    }

    /**
    * Reads a new entity node from the given input.
    *
    * @param deserializer the BinaryInput to deserialize from.
    * @throws IOException if an error occurs while reading
    *
    * @exclude
    */
    public DomNode deserialize(final BinaryInput deserializer) throws IOException {
	// The new node is built entirely from the stream; this instance only supplies the method.
	return this.createFromDeserializer(deserializer);
    }
}
