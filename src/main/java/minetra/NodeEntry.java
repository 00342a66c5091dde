/*
 * Stores and edits one kind of text node as a variable-length record in a slotted page. Each
 * record is a header byte of type and flag bits, then up to three optional varint references
 * (parent, next sibling, previous sibling), each relative to this node's object id, then the
 * content up to the record end. Every accessor looks up the slot and fails if the record is dead.
 * It follows one forwarding hop, then skips the reference fields the header marks as present.
 * Writers resize a field in place with removeRange or insertGap and look the record up again if it
 * moved. Content over half a page lives in separate string storage, and the record keeps only an
 * 8-byte id.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * The page and slot live in TextNode, and each accessor below reads the slot table again rather
 * than keeping offsets, because growing a field can move the record.
 */
public abstract class NodeEntry extends TextNode {

    public NodeEntry(PageHandle page, int slot) {
        super(page, slot);
    }

    // allocation

    public static CDataSectionNode create(MinetraDocument owner, int type, String content) {
        AbstractSession session = owner.getSession();
	int len = 1;
	int offsetParentRef = len; len++;
	int offsetNextSiblingRef = len;
	int offsetPrevSiblingRef = len;
	int offsetContent = len;
        int vclen = 0;
	boolean bigContent = false;
	vclen = PageHandle.getStringSize(content);
	if (vclen > session.getPageSize() / 2) {
	    // content over half a page is stored separately
	    bigContent = true;
	    // Eight bytes are reserved because readValue expects a separately stored string's id to
	    // fill exactly eight bytes of content.
	    vclen = 8;
	}
	len += vclen;
        // The record is allocated with the owner's page number, and the returned reference splits
        // into a page and a slot; the slot-table entry then gives the record's start offset.
        long ref = allocate(session, owner.getPageNumber(), len);
        PageHandle page = loadPage(session, ref);
        int slot = slotOf(ref);
        byte[] wdata = page.getDataForUpdate();
        int offset = slotOffset(wdata, slot);
        int start = PageHandle.readShort(wdata, offset);
        int pos = start;
	// The header is zeroed first, so the specified bit starts clear. Then the type goes into the
	// top three bits, with bit 8 (no next) and bit 2 (no previous). Example: type 3 gives 96 | 8 |
	// 2 = 106. Bit 1 stays clear, so the byte at offset 1 is read as the parent field.
	wdata[pos] = 0;
	wdata[pos] |= (type & 7) << 5;
	wdata[pos] |= 8;
	wdata[pos] |= 2;
        if (bigContent) {
	    // the Content field holds the id of the separately stored string
	    long ownerId = owner.getPageNumber();
	    // The string is stored before its id is written, and the page buffer is fetched again for
	    // that write.
	    long stringId = storeBigString(session, ownerId, content);
            PageHandle.writeLong56(page.getDataForUpdate(), pos + offsetContent, stringId);
	} else {
	    // Inline content ends exactly at the record end, which is where readValue stops reading.
	    PageHandle.writeString(wdata, pos + offsetContent, content);
	}
        return new CDataSectionNode(page, slot);
    }

    public MinetraDocument getOwnerDoc() {
        // The owning document is read from slot 0 of this node's owner page.
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    // Specified flags

    public boolean isSpecified() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        // Each slot-table entry holds the record start at offset and the record end two bytes
        // before it. An end that is not past the start means the record is gone, so the call fails
        // with OBJECT_DEAD.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Header values -128 and -127 are forwarding markers, not node headers. After -128 comes a
        // relative id of the real record, while -127 takes its target from getRedirectTarget. The
        // real record is then located on its page the same way, and only one hop is followed.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The assertions bound the target slot by a short stored in the target page and
            // require the target record to be non-empty.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        return (data[pos] & 16) != 0;
    }

    public void setSpecified(boolean value) {
        // checkWritable runs first, so a node that may not be changed fails before any page is
        // opened for update.
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        pos = start;

        // Only bit 16 changes; the type, null and adjacency bits in the same byte are kept.
        if (value) {
            data[pos] = (byte)(data[pos] | 0x10);
        } else {
            data[pos] = (byte)(data[pos] & ~0x10);
        }
    }

    // parent reference

    public DomNode readParent() {
        checkValid();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos;
        long id;
        if ((data[start] & 1) != 0) {
            id = -1;
        } else {
            pos = start;
            id = readVarLong(data, ++pos);
            // Zero is checked before decoding because linkParent writes a null parent as a stored
            // zero.
            if (id == 0) {
                return null;
            }
            id = zigzagDecode(id);
        }
        // Example: object 500 with bit 1 set resolves to parent 499, and a decoded delta of 12
        // resolves to 512.
        id += getObjectId();
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Rewrites the parent field in place, growing or shrinking the record by the change in the
     * varint's length.
     */
    public void linkParent(DomNode value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        long id;
        int oldlen = 0;
        int offset2 = 0;
        // When bit 1 is set, the field has no bytes yet: the bit is cleared and offset2 stays 0 to
        // mark the field as absent. Otherwise the existing varint's start and length are noted.
        if ((data[start] & 1) != 0) {
            data[start] = (byte)(data[start] & ~1);
        } else {
            pos = start;
            ++pos;
            offset2 = pos;
            oldlen = varLongSizeAt(data, offset2);
        }
        // Unlike next and previous, a null parent is kept as an explicit zero varint, not as a
        // flag.
        if (value == null) {
            id = 0;
        } else {
            id = value.getObjectId() - getObjectId();
            assert id != 0 : id;
            // A delta of -1 needs no bytes: bit 1 is set and any old varint is deleted. Example:
            // this object is 500 and its parent is 499.
            if (id == -1) {
                pos = start;
                data[pos] = (byte)(data[pos] | 1);
                if (oldlen != 0) {
                    removeRange(data, slot, offset2, oldlen);
                }
                return;
            }
            id = zigzagEncode(id);
        }
        // An absent parent field is placed directly after the header.
        if (offset2 == 0) {
            pos = start;
            ++pos;
            offset2 = pos;
        }
        // Example: if the old varint took 1 byte and the new one takes 2, insertGap opens 1 byte
        // at offset2. A shorter new varint trims the surplus instead, and equal lengths overwrite
        // in place.
        int len = varLongSize(id);
        if (len < oldlen) {
            removeRange(data, slot, offset2, oldlen - len);
        } else if (len > oldlen) {
            // insertGap returning true means the record no longer sits where data and start point.
            // The field position is therefore kept as a distance from the record start, and the
            // record is located again, including any forwarding marker. The absolute position is
            // rebuilt before the write.
            if (insertGap(data, slot, offset2, len - oldlen)) {
                offset2 = offset2 - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                offset2 = start + offset2;
            }
        }
        writeVarLong(data, offset2, id);
    }

    // next reference

    public DomNode readNext() {
        checkValid();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos;
        long id;
        if ((data[start] & 8) != 0) {
            return null;
        } else if ((data[start] & 4) != 0) {
            id = 1;
        } else {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            // There is no zero check here, because a null next is carried only by bit 8.
            id = readVarLong(data, pos);
            id = zigzagDecode(id);
        }
        id += getObjectId();
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Both shorthand bits are cleared before the new value is chosen, so at most one of them ends
     * up set.
     */
    public void linkNext(DomNode value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        long id;
        int oldlen = 0;
        int offset2 = 0;
        // When either bit was set, the next field has no bytes and offset2 stays 0.
        if ((data[start] & 8) != 0) {
            data[start] = (byte)(data[start] & ~8);
        } else if ((data[start] & 4) != 0) {
            data[start] = (byte)(data[start] & ~4);
        } else {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            offset2 = pos;
            oldlen = varLongSizeAt(data, offset2);
        }
        // A null value sets bit 8 and deletes any stored varint, so the field then takes no bytes.
        if (value == null) {
            pos = start;
            data[pos] = (byte)(data[pos] | 8);
            if (oldlen != 0) {
                removeRange(data, slot, offset2, oldlen);
            }
            return;
        } else {
            id = value.getObjectId() - getObjectId();
            assert id != 0 : id;
            // Example: this object is 500 and the next is 501, so the delta is 1; it is kept as
            // bit 4 with no bytes.
            if (id == 1) {
                pos = start;
                data[pos] = (byte)(data[pos] | 4);
                if (oldlen != 0) {
                    removeRange(data, slot, offset2, oldlen);
                }
                return;
            }
            id = zigzagEncode(id);
        }
        // An absent next field goes after the header, and after the parent varint too when bit 1
        // is clear.
        if (offset2 == 0) {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            offset2 = pos;
        }
        int len = varLongSize(id);
        if (len < oldlen) {
            removeRange(data, slot, offset2, oldlen - len);
        } else if (len > oldlen) {
            // The move is handled as in linkParent: the field offset is carried relative to the
            // record start across the move.
            if (insertGap(data, slot, offset2, len - oldlen)) {
                offset2 = offset2 - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                offset2 = start + offset2;
            }
        }
        writeVarLong(data, offset2, id);
    }

    // previous reference

    public DomNode readPrevious() {
        checkValid();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos;
        long id;
        if ((data[start] & 2) != 0) {
            return null;
        } else {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            id = readVarLong(data, pos);
            id = zigzagDecode(id);
        }
        id += getObjectId();
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * The fields lie in order: parent, then next, then previous. The previous field is therefore
     * found by skipping the other two as the header bits dictate.
     */
    public void linkPrevious(DomNode value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        long id;
        int oldlen = 0;
        int offset2 = 0;
        if ((data[start] & 2) != 0) {
            data[start] = (byte)(data[start] & ~2);
        } else {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            offset2 = pos;
            oldlen = varLongSizeAt(data, offset2);
        }
        // A null value sets bit 2 and drops any stored varint.
        if (value == null) {
            pos = start;
            data[pos] = (byte)(data[pos] | 2);
            if (oldlen != 0) {
                removeRange(data, slot, offset2, oldlen);
            }
            return;
        } else {
            // Every non-null previous sibling is written as an encoded delta, even when that delta
            // is -1.
            id = value.getObjectId() - getObjectId();
            assert id != 0 : id;
            id = zigzagEncode(id);
        }
        if (offset2 == 0) {
            pos = start;
            ++pos;
            if ((data[start] & 1) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            offset2 = pos;
        }
        int len = varLongSize(id);
        if (len < oldlen) {
            removeRange(data, slot, offset2, oldlen - len);
        } else if (len > oldlen) {
            // When the record moves, the offset is rebased on the new record start, as in
            // linkParent.
            if (insertGap(data, slot, offset2, len - oldlen)) {
                offset2 = offset2 - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                offset2 = start + offset2;
            }
        }
        writeVarLong(data, offset2, id);
    }

    // Content field

    public String readValue() {
        checkValid();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        ++pos;
        // Each present reference field is skipped by its own varint length: bit 1 decides the
        // parent, bits 8 and 4 the next, and bit 2 the previous.
        if ((data[start] & 1) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        int stringstart = pos;
        int stringend = end;
        // A leading zero byte in non-empty content marks a separately stored string, whose 8
        // content bytes hold its id. Any other content is decoded inline from stringstart to end,
        // and empty content also takes the inline path.
        if ((data[stringstart] == 0L) && (stringend > stringstart)) {
            assert (stringend - stringstart) == 8;
            long stringId = PageHandle.readLong56(data, stringstart);
            return readBigString(getSession(), stringId);
        } else {
            return PageHandle.readString(data, stringstart, stringend);
        }
    }


    /**
     * Replaces the content, switching between the inline form and the separately stored form as
     * needed. The old content is inspected first, so an existing separate string can be reused or
     * released.
     */
    public void setRawValue(String value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset2 = 0;
        long wasBigString = 0L;
        pos = start;
        ++pos;
        if ((data[start] & 1) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        offset2 = pos;
	// The old content length is the record end minus the content start, which is 8 when the
	// content is a separate-string id.
	int stringlength = end - offset2;
        int stringstart = offset2;
        oldlen = stringlength;
        // wasBigString stays 0 for inline content, so the later branches read 0 as meaning there
        // is no separate string.
        if ((data[stringstart] == 0L) && (stringlength > 0)) {
            wasBigString = PageHandle.readLong56(data, stringstart);
        }
	int len = PageHandle.getStringSize(value);
	boolean bigString = false;
	if (len > pageSize() / 2) {
	    // a value over half a page is stored separately
	    bigString = true;
	    len = 8;
	}
        // Example: old inline content of 20 bytes replaced by 5 bytes removes 15 bytes at offset2.
        // Replacing one separate string with another keeps 8 bytes and skips resizing.
        if (len < oldlen) {
            removeRange(data, slot, offset2, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, offset2, len - oldlen)) {
                offset2 = offset2 - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                offset2 = start + offset2;
            }
        }
	// There are four cases. Big to big overwrites the stored string under the same id, so the 8
	// record bytes stay. Inline to big stores a new string and writes its id. Big to inline
	// releases the old string, then writes the text. Inline to inline just writes.
	if (bigString) {
	    if (wasBigString != 0L) {
		overwriteBigString(getSession(), getPageId(), wasBigString, value);
	    } else {
		long stringId = storeBigString(getSession(), getPageId(), value);
		// The buffer is taken from slotpage again after storeBigString, rather than reusing data.
		PageHandle.writeLong56(slotpage.getDataForUpdate(), offset2, stringId);
	    }
	} else {
	    if (wasBigString != 0L) {
		// data is fetched again after the release and before the inline text is written.
		releaseBigString(getSession(), getPageId(), wasBigString);
                data = slotpage.getDataForUpdate();
	    }
	    PageHandle.writeString(data, offset2, value);
	}
    }

    /**
     * Performs the same content rewrite as setRawValue, but without calling checkWritable.
     * readBody uses it to fill a record just allocated during deserialization.
     */
    private void writeString(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset2 = 0;
        long wasBigString = 0L;
        pos = start;
        ++pos;
        if ((data[start] & 1) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        offset2 = pos;
	int stringlength = end - offset2;
        int stringstart = offset2;
        oldlen = stringlength;
        if ((data[stringstart] == 0L) && (stringlength > 0)) {
            wasBigString = PageHandle.readLong56(data, stringstart);
        }
	int len = PageHandle.getStringSize(value);
	boolean bigString = false;
	if (len > pageSize() / 2) {
	    // a value over half a page is stored separately
	    bigString = true;
	    len = 8;
	}
        if (len < oldlen) {
            removeRange(data, slot, offset2, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, offset2, len - oldlen)) {
                offset2 = offset2 - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                offset2 = start + offset2;
            }
        }
	// The branches match setRawValue's four cases of inline and separately stored content.
	if (bigString) {
	    if (wasBigString != 0L) {
		overwriteBigString(getSession(), getPageId(), wasBigString, value);
	    } else {
		long stringId = storeBigString(getSession(), getPageId(), value);
		PageHandle.writeLong56(slotpage.getDataForUpdate(), offset2, stringId);
	    }
	} else {
	    if (wasBigString != 0L) {
		releaseBigString(getSession(), getPageId(), wasBigString);
                data = slotpage.getDataForUpdate();
	    }
	    PageHandle.writeString(data, offset2, value);
	}
    }

    /**
     * Releases the separately stored string this record refers to, if there is one. The record
     * bytes are only read, so the 8-byte id stays in the content field.
     */
    public void freeBigString() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos;
	pos = start;
        ++pos;
        if ((data[start] & 1) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varLongSizeAt(data, pos);
        }

	int stringstart = pos;
	int stringlength = end - stringstart;
	// Inline or empty content releases nothing.
	if ((data[stringstart] == 0L) && (stringlength > 0)) {
	    assert stringlength == 8 : stringlength;
	    long stringId = PageHandle.readLong56(data, stringstart);
	    releaseBigString(getSession(), getPageId(), stringId);
	}
    }

    // serialization

    public void writeContent(BinaryWriter serializer) throws java.io.IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRedirectTarget();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

	// Masking with 0xff turns the signed header byte into 0..255 before its bits change. The type
	// and specified bits are copied as stored.
	int flags = (data[pos] & 0xff);
	
	// the written flags mark both sibling references as null
	// and the parent reference as a stored field
	flags |= 8;
	flags &= ~4;
	flags |= 2;
	flags &= ~1;

	// Example: a stored header of 0x65 (type 3 with bits 4 and 1 set) is written as 0x6A.
	serializer.writeByte((byte)flags);
	++pos;

	// readValue locates the record again and fetches any separately stored string, so the stream
	// carries the full text.
	String value = readValue();
	serializer.writeString(value);
	// The tail goes after the value, and deserialize reads it back in the same order through
	// readBody.
	serializeTail(serializer);
    }

    /**
     * Builds a new record from the stream; the record of the instance this is called on is not
     * read. Only one header byte is read, since numflags is 1.
     */
    public CDataSectionNode deserialize(BinaryInput deserializer) throws java.io.IOException {
	int numflags = 1;
	byte[] flags = new byte[numflags];
	for (int i = 0; i < numflags; i++) {
	    flags[i] = deserializer.readByte();
	}
        AbstractSession session = deserializer.getCatalog();
	// Reserves one byte for the header and one for each reference field the flags mark as present;
	// content is added later. Example: a header from writeContent has the parent present and next
	// and previous null, so len = 2.
	int len = 1;
	if ((flags[0] & 1) == 0) { len++; }
	if (((flags[0] & 8) == 0) && ((flags[0] & 4) == 0)) { len++; }
	if ((flags[0] & 2) == 0) { len++; }
        
        PageNode owner = deserializer.getOwner();
        long ref = allocate(session, owner.getPageNumber(), len);
        PageHandle page = loadPage(session, ref);
        int slot = slotOf(ref);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
	// The header is copied in first, because writeString skips fields by these bits to find where
	// the content starts.
	for (int i = 0; i < numflags; i++) {
	    data[start + i] = flags[i];
	}
	CDataSectionNode object = new CDataSectionNode(page, slot);
        NodeEntry store = (NodeEntry)object;
	// readBody must run only after the header is in place.
	store.readBody(deserializer, flags);
	return object;
    }

    /**
     * Reads the value before the tail, matching the write order in writeContent.
     */
    private void readBody(BinaryInput deserializer, byte[] flags) throws java.io.IOException  {
	String value = deserializer.readString();
	writeString(value);
	deserializeTail(deserializer);
    }

    /**
     * Delegates to deserialize, so the entry-level and node-level entry points build the same
     * record.
     */
    public TextNode deserializeEntry(BinaryInput deserializer) throws java.io.IOException {
        return deserialize(deserializer);
    }

    /**
     * Same delegation as deserializeEntry, returned under the DomNode type.
     */
    public DomNode deserializeNode(BinaryInput deserializer) throws java.io.IOException {
        return deserialize(deserializer);
    }

    /**
     * A separate string is fetched by passing the session and the stored id to readString.
     */
    private static String readBigString(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    /**
     * Writes any extra data after the content through writeExtra.
     */
    private void serializeTail(BinaryWriter serializer) throws java.io.IOException {
        writeExtra(serializer);
    }

    /**
     * Reads the extra data through readExtra, in the same position writeContent wrote it.
     */
    private void deserializeTail(BinaryInput deserializer) throws java.io.IOException {
        readExtra(deserializer);
    }
}
