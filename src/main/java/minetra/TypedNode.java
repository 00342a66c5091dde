/*
 * Keeps one variable-length node record in a page slot, laid out as the class comment describes,
 * and reads and edits its fields in place. Each accessor first finds the record through the slot
 * table, treats an empty range as a dead object and follows a forward marker to where the record
 * moved. Fields are found by walking from the header over the varlong links and the
 * length-prefixed strings, in order, using the presence bits in byte 1, so any change to the
 * layout has to be repeated in every walk. Setters resize a field with removeRange or insertGap
 * and find the record again if growing moved it. A string longer than a quarter of the page size
 * is kept outside the slot behind an 8-byte id. writeContent and deserializeNode are a matching
 * pair: the three header bytes come first, then the strings that are present, in a fixed order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record layout in a slot. Byte 0 holds the type in its low 7 bits, or a forward marker (-128 or
 * -127). Byte 1 holds the flags: 0x80 is read by getSortKeys, 0x20 means no name and 0x40 means no
 * description. Byte 2 follows. Next come three zig-zag varlong links, the node filter class name,
 * the optional name, the optional description and finally the parent link.
 */
public abstract class TypedNode extends BaseIndex {

    public TypedNode(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Builds a new record in a slot allocated near the owner's page and returns it wrapped as a
     * NodeKeyIndex. The size is worked out first, then the bytes are written. Each link starts
     * with one byte, and the setters widen it later. The description starts absent, so it gets no
     * bytes.
     */
    public static NodeKeyIndex createNode(AbstractNodeDocument owner, int type, String nameInternal, String nodeFilterClassName, boolean sortKeys) {
        final AbstractSession session = owner.getSession();
        // The three header bytes come first: type, flags and one more byte. The running total len
        // doubles as the offset of the next field.
        int len = 3;
        // Each of the three links takes one byte at offsets 3, 4 and 5, so the length prefix of
        // the filter class name sits at offset 6.
        int offsetKeyNodeMap = len++;
        int offsetDocumentTimeMap = len++;
        int offsetDocumentKeyMap = len++;
        int offsetNodeFilterClassName = len;
        int lengthNodeFilterClassName = 0;
        boolean bigNodeFilterClassName = false;
        int offsetlengthNodeFilterClassName = len;
        // The filter class name has no null branch. It is always sized and written, unlike the
        // name, which has a presence flag.
        lengthNodeFilterClassName = PageHandle.getStringSize(nodeFilterClassName);
        // long strings are kept outside the slot and referenced by an 8 byte id
        if (lengthNodeFilterClassName > session.getPageSize() / 4) {
            // Here the slot holds an 8-byte id in place of the text, and the length prefix records
            // 8. With a 4096-byte page the limit is 1024, so a 1500-byte value takes a 1-varint
            // prefix plus 8 bytes and not 1500.
            bigNodeFilterClassName = true;
            lengthNodeFilterClassName = 8;
        }
        // The length prefix comes before the bytes, so the string's own offset is known only after
        // the prefix has been sized.
        len += varIntSize(lengthNodeFilterClassName);
        offsetNodeFilterClassName = len;
        len += lengthNodeFilterClassName;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal = len;
        // A null name adds no bytes at all. Its absence is recorded only by flag 0x20, set below,
        // and every reader checks that flag before it skips or reads the name.
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            if (lengthNameInternal > session.getPageSize() / 4) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // Both offsets equal the current end because no description bytes are reserved. The
        // description starts absent through flag 0x40. The one byte added after this is the parent
        // link.
        int offsetDescription = len;
        int offsetDomContext = len;
        len += 1;
        // The owner's page id is passed to allocate along with the total size. The returned
        // position is split by loadPage and slotOf into the page and the slot within it.
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte data[] = page.getBytesForUpdate();
        final int offset = slotOffset(data, slot);
        // The slot table entry gives the byte offset where the record begins inside the page
        // buffer.
        final int start = PageHandle.getShort(data, offset);
        // Byte 0 is cleared before the type is ORed in. Masking with 0x7F keeps the stored type
        // between 0 and 127, so it can never equal the forward markers -128 or -127 that readers
        // test with data[start] <= -127.
        data[start] = 0;
        { data[start] |= (type & 0x7F) << 0; }
        // Byte 1 starts at 0x1F. Bit 0x80 then carries sortKeys, which getSortKeys reads back, and
        // bits 0x20 and 0x40 are ORed in below for an absent name and description.
        data[start + 1] = (byte) 0x1F;
        { data[start + 1] |= (sortKeys ? 1 : 0) << 7; }
        data[start + 2] = (byte) 0xFF;
        // The prefix goes at its precomputed position. For a large value it holds 8, the size of
        // the id written next.
        writeVarInt(data, start + offsetlengthNodeFilterClassName, lengthNodeFilterClassName);
        if (bigNodeFilterClassName) {
            final long ownerId = owner.getPageId();
            // The text is stored outside the slot under the owner's page id. The page buffer is
            // fetched again from the handle before the id is put in place.
            final long stringId = writeString(session, ownerId, nodeFilterClassName);
            PageHandle.putLong(page.getBytesForUpdate(), start + offsetNodeFilterClassName, stringId);
        } else {
            PageHandle.putString(data, start + offsetNodeFilterClassName, nodeFilterClassName);
        }
        // flag 0x20: no name stored
        if (nameInternal == null) {
            data[start + 1] |= 0x20;
        } else {
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                final long ownerId = owner.getPageId();
                final long stringId = writeString(session, ownerId, nameInternal);
                PageHandle.putLong(page.getBytesForUpdate(), start + offsetNameInternal, stringId);
            } else {
                // An inline string is written straight after its length prefix, filling exactly
                // the byte count reserved from getStringSize.
                PageHandle.putString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // flag 0x40: no description stored
        data[start + 1] |= 0x40;
        // The wrapper is always a NodeKeyIndex, whichever type value was stored in byte 0.
        return new NodeKeyIndex(page, slot);
    }

    /**
     * Finds the owning document by loading the page named by the owner id and reading its record
     * at slot 0. It takes no lock and does not check the record for a forward marker.
     */
    public AbstractNodeDocument getOwningDocument() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }

    /**
     * Reads the 0x80 bit of the flags byte, which createNode sets from sortKeys. Unlike the other
     * getters it takes no read lock and does not call checkValid, though it still follows a
     * forward marker and rejects a dead slot.
     */
    public boolean getSortKeys() {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        // The slot table holds the record's start at offset and its end two bytes before. The
        // record spans start up to end.
        int end = PageHandle.getShort(data, offset - 2);
        // A range with end <= start means the slot holds no live record, so the call fails with
        // OBJECT_DEAD and names the class, page and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // the slot has moved; follow the forward reference
        if (data[start] <= -127) {
            // A first byte of -128 means a zig-zag varlong after it gives the new position as a
            // delta from this object's id. A first byte of -127 means relocatedPosition() supplies
            // it. Either way the rest of the method reads from the target page and slot.
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            // With assertions enabled, the target slot must be below the short stored at page
            // offset 27, and the target range must be non-empty.
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        return (data[fs] & 0x80) != 0;
    }

    /**
     * Returns the record linked from the first varlong after the header, or null when none is
     * stored. It takes the read lock and checks validity before it reads.
     */
    public Index getFirstLink() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // The first link begins right after the three header bytes.
        fs += 3;
        final long d = readVarLong(data, fs);
        // A stored 0 means no link. The setters write exactly 0 for null and assert that a real
        // delta is never 0, so the two cases cannot be confused.
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        // Links are stored relative to this record. For example, if this record's id is 1000 and
        // the decoded delta is -5, the target is 995, which pageAt and slotOf split into page and
        // slot.
        final long id = getObjectId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        // Index.forSlot picks the wrapper for whatever record is found at the target slot. The
        // link itself carries no type.
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the first link as a zig-zag delta from this record's id, or as 0 for null. The
     * field is resized when the new varlong has a different width. Only the write lock is taken
     * here. checkValid is not called.
     */
    public void setFirstLink(Index value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        // oldlen is the width of the varlong already stored, which decides whether the field must
        // shrink, grow or stay as it is.
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            // The delta is taken between object ids, so the link stays right if this record is
            // moved through a forward marker, because getObjectId is used in both directions.
            final long diff = value.getObjectId() - getObjectId();
            // A delta of 0 would be written as the null marker, so a record may not link to
            // itself.
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        // Shrinking removes bytes starting at fo, and fo still points at the field afterwards.
        // When the widths are equal, nothing is resized and the old bytes are simply overwritten.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            // the slot was moved to make room; locate it again
            final int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getBytesForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                slotpage = pageAt(refps);
                data = slotpage.getBytesForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.getShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                assert end > start;
            }
            // The slot lookup and the forward check are repeated from getPage(), because data,
            // slot and start from before the move are no longer valid.
            fo = start + relative;
        }
        // When insertGap returns false, the gap was opened in place and fo already points at the
        // widened field.
        writeVarLong(data, fo, d);
    }

    /**
     * Same as getFirstLink, except that one varlong is skipped first, because the second link
     * follows the first directly.
     */
    public Index getSecondLink() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        // varLongSizeAt measures the first link in place, so the second link is found however many
        // bytes the first one takes.
        fs += varLongSizeAt(data, fs);
        final long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = getObjectId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the second link just as setFirstLink rewrites the first. The field is located after
     * skipping the first varlong, and any resize moves only the bytes after it.
     */
    public void setSecondLink(Index value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        // The first link's current width is measured, not assumed, since setFirstLink can make it
        // grow or shrink.
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getBytesForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                slotpage = pageAt(refps);
                data = slotpage.getBytesForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.getShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Reads the third link after skipping the first two varlongs. A stored 0 gives null, and
     * anything else is decoded as a delta from this record's id.
     */
    public Index getThirdLink() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        final long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = getObjectId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the third link. Its offset depends on the current widths of both earlier links,
     * which are measured on each call.
     */
    public void setThirdLink(Index value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getBytesForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                slotpage = pageAt(refps);
                data = slotpage.getBytesForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.getShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Returns the node filter class name. The three links are skipped, then the length prefix is
     * read. The bytes are decoded inline, or fetched by id when they are stored outside the slot.
     */
    public String getNodeFilterClassName() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The prefix gives the size of the stored form: the encoded text for an inline value, or 8
        // for an id.
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        // a leading 0 byte marks a reference to a separately stored string
        if (data[fs] == 0 && stringend > fs) {
            // A stored id is always the full 8 bytes, matching the length that createNode and the
            // restore methods write for a large value.
            assert stringend - fs == 8;
            final long stringId = PageHandle.getLong(data, fs);
            return readString(getSession(), stringId);
        }
        // getString decodes the bytes between fs and stringend, so the prefix alone sets where the
        // value ends.
        return PageHandle.getString(data, fs, stringend);
    }

    /**
     * Replaces the filter class name during deserialization. It takes no lock and is called only
     * from readFields. It works out the old field size, resizes to the new size, and then either
     * keeps the old out-of-slot id, makes a new one or frees it.
     */
    private void restoreNodeFilterClassName(String value) {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        {
            // oldlen covers the prefix and the stored bytes together, because the whole field is
            // what gets resized.
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // A leading zero with a non-zero length is read as an out-of-slot id. Its value is
            // kept so the id can be reused or released once the new value is written.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        boolean bigString = false;
        int len = PageHandle.getStringSize(value);
        // The new value uses the same quarter-page limit as createNode. Past it, only an 8-byte id
        // is stored in the slot.
        if (len > getSession().getPageSize() / 4) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        // For example, replacing a 10-byte inline value with a 4-byte one removes the difference
        // between varIntSize(10)+10 and varIntSize(4)+4 at the field's start, and then the new
        // prefix and text are written there.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getBytesForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                slotpage = pageAt(refps);
                data = slotpage.getBytesForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.getShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        // The new length prefix goes first, and fo then moves past it to where the text or the id
        // belongs.
        writeVarInt(data, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            // When the old and new values are both large, the sizes match and no resize took
            // place, so the old id bytes are still in the slot and overwriteString replaces the
            // text under that same id.
            if (wasBigString != 0L) {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A large value that replaces an inline one gets a new id. It is written through a
                // buffer fetched again from slotpage, after writeString has run.
                final long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.putLong(slotpage.getBytesForUpdate(), fo, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                // The old out-of-slot string is released, and the buffer is fetched again before
                // the inline text is written into it.
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getBytesForUpdate();
            }
            PageHandle.putString(data, fo, value);
        }
    }

    /**
     * Returns the name, or null when flag 0x20 says no name is stored. Otherwise it skips the
     * links and the filter class name and decodes the name inline or through its id.
     */
    public String readName() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        // The flag is checked before any offsets are walked. When the name is absent, the bytes at
        // its position belong to the description or to the parent link.
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // skip the node filter class name
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        // The name's length prefix directly follows the filter class name's bytes.
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = PageHandle.getLong(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.getString(data, fs, stringend);
    }

    /**
     * Sets the name or, for null, removes it. The absence flag, the field bytes and any
     * out-of-slot string are kept in agreement. Setting a name on a record that had none inserts
     * the whole field after the filter class name.
     */
    public void writeName(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // If the name was absent, the flag is cleared and fo stays 0. oldlen stays 0 as well, so
        // nothing is removed and the later resize inserts the full field.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // The old value's id is kept so it can be overwritten, or released if the new value is
            // inline or null.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        // Setting null restores the flag and removes the whole old field. If the name was already
        // absent, the flag was cleared above and is set again here, and nothing else changes.
        if (value == null) {
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            // After its bytes are gone from the slot, the out-of-slot string the old value
            // referred to is released.
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // fo is 0 only when no name was stored, since a real field offset is at least start+3.
            // The insert point is then the end of the filter class name, which is where readName
            // looks.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fo = fs;
            }
            boolean bigString = false;
            int len = PageHandle.getStringSize(value);
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // When the name was absent, oldlen is 0, so insertGap opens room for the whole prefix
            // and text.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getBytesForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getBytesForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.getShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // As in restoreNodeFilterClassName, a large value either reuses the old id or gets a
            // new one, and an inline value releases any old id before its text is written.
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.putLong(slotpage.getBytesForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getBytesForUpdate();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Follows the same steps as writeName but is private and takes no lock, because readFields
     * calls it while it fills a record that was just allocated. When value is null, it sets the
     * flag and removes the bytes without calling releaseString.
     */
    private void restoreName(String value) {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // deserializeNode has already copied the flags, so the name flag shows whether a name
        // placeholder sits at this position.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // When no name was stored, the insert point is the end of the filter class name.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fo = fs;
            }
            boolean bigString = false;
            int len = PageHandle.getStringSize(value);
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // The field grows or shrinks from its current size to the new prefix plus text. If
            // growing moves the record, the relative offset is applied to the new start.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getBytesForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getBytesForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.getShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.putLong(slotpage.getBytesForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getBytesForUpdate();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Returns the description, or null when flag 0x40 says none is stored. Its offset depends on
     * whether a name is present, because the name field comes first.
     */
    public String getDescription() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        // A new record from createNode always has this flag set, so it returns null until
        // setDescription stores a value.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        // The name is skipped only when present. For example, with 0x20 set in byte 1 the
        // description begins right after the filter class name.
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = PageHandle.getLong(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.getString(data, fs, stringend);
    }

    /**
     * Sets or clears the description, keeping flag 0x40, the field bytes and any out-of-slot
     * string in agreement, in the same way that writeName handles the name.
     */
    public void setDescription(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // If no description was stored, the flag is cleared now and fo is left at 0, so the field
        // is inserted whole below.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            // The name is skipped only when flag 0x20 says it is present, so the description's
            // offset follows the record's current shape.
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        // Clearing puts flag 0x40 back, removes the field bytes and releases any out-of-slot
        // string the old value referred to.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // No description existed, so it is inserted after the name if there is one, or after
            // the filter class name if not.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            boolean bigString = false;
            int len = PageHandle.getStringSize(value);
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // The resize depends only on the old and new field sizes. If growing moves the record,
            // fo is rebuilt from its offset relative to the start.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getBytesForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getBytesForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.getShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // A large value reuses the old id through overwriteString or gets a new one, and an
            // inline value frees any old id first.
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.putLong(slotpage.getBytesForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getBytesForUpdate();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * The lock-free form of setDescription used by readFields. The same walk and resize are used,
     * but when value is null the bytes are removed without calling releaseString.
     */
    private void restoreDescription(String value) {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // The description flag was already copied from the stream, so it shows whether a
        // placeholder is present at the description position.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // When no description exists, the insert point comes after the name if flag 0x20 is
            // clear, or else directly after the filter class name.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            boolean bigString = false;
            int len = PageHandle.getStringSize(value);
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // The field is resized from oldlen to the prefix plus the new stored size. After a
            // move the offset is found again from the new start.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getBytesForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getBytesForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.getShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.putLong(slotpage.getBytesForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getBytesForUpdate();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Returns the parent document linked from the last field, or null. Every string before it is
     * skipped, using the presence flags for the name and the description.
     */
    public AbstractNodeDocument getParentNode() {
        ensureReadLock();
        checkValid();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The filter class name is always present, so its prefix and bytes are skipped without
        // testing a flag.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The parent link is the last field. Its 0 value means no parent, as with the other links.
        final long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = getObjectId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        // The decoded target is wrapped with AbstractNodeDocument.fromPage, so a parent link must
        // name a document record.
        return AbstractNodeDocument.fromPage(idpage, idslot);
    }

    /**
     * Sets or clears the parent link, encoded like the other links. The field's offset is measured
     * past all the earlier fields on each call, because any of them may have changed size.
     */
    public void attachTo(AbstractNodeDocument value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytesForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            // As with the other links, null is stored as 0, and a real parent is a non-zero
            // zig-zag delta from this record's id.
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            // The parent link is the final field, so a resize moves at most the bytes after it in
            // the record.
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getBytesForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
                slotpage = pageAt(refps);
                data = slotpage.getBytesForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.getShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Frees the out-of-slot strings that this record refers to, before the record is removed. It
     * checks the filter class name, then the name if present, then the description if present.
     * Links are not changed, and no lock is taken.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            slotpage = pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        // The walk starts past the header and the three links, because the strings follow them.
        int fs = start + 3;
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);

        // release separately stored strings
        {
            int stringstart = fs;
            final int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            // Only a leading zero with a non-zero length refers to an out-of-slot string. Inline
            // text is freed along with the slot.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                final long stringId = PageHandle.getLong(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        // The filter class name is skipped whether or not an id was released, so fs points at the
        // next field.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);

        // The name is examined and then skipped only when flag 0x20 is clear, because an absent
        // name has no bytes to step over.
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            final int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                final long stringId = PageHandle.getLong(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }

        // The description is the last string. Nothing after it needs releasing, since the parent
        // link is only a number.
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            final int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                final long stringId = PageHandle.getLong(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the record in a form that deserializeNode can read back: the three raw header bytes,
     * then the filter class name, then the name and description when their flags are clear, and
     * finally whatever writeExtra adds.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        // Flags
        PageHandle page = getPage();
        byte data[] = page.getBytes();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : relocatedPosition();
            page = pageAt(refps);
            data = page.getBytes();
            slot = slotOf(refps);
            assert slot < PageHandle.getShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;

        // Byte 0, holding the type, is copied from the resolved record, so a forward marker is
        // never written. The reader copies all three bytes straight into the new header.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;

        // The flags byte is written as stored. The reader uses bits 0x20 and 0x40 to decide
        // whether a name and a description follow in the stream.
        value = data[fs];
        serializer.writeByte((byte) value);
        fs++;

        value = data[fs];
        serializer.writeByte((byte) value);
        fs++;

        // The values come through the public getters, which take the read lock and expand
        // out-of-slot strings. The stream therefore carries full text and no ids that only make
        // sense in this session.
        String value1 = getNodeFilterClassName();
        serializer.writeString(value1);

        // The flag from the resolved record decides whether the name is written, matching the test
        // that readFields applies to the copied flags.
        if ((data[start + 1] & 0x20) == 0) {
            String value2 = readName();
            serializer.writeString(value2);
        }

        if ((data[start + 1] & 0x40) == 0) {
            String value2 = getDescription();
            serializer.writeString(value2);
        }

        // writeExtra comes after every string, just as readExtra is called last in readFields.
        writeExtra(serializer);
    }

    /**
     * Builds a new record from a stream written by writeContent. It allocates a skeleton with
     * one-byte placeholders for each field, copies the header, and then has readFields grow each
     * string to its real size. The new record is placed under the deserializer's current owner.
     */
    public NodeKeyIndex deserializeNode(BinaryInput deserializer) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];

        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        final AbstractSession session = deserializer.getSession();

        // The size starts with the 3 header bytes, adds one byte each for the three links and the
        // filter class name's prefix, then one for each present string and one for the parent
        // link. With a name and a description this is 10. With neither it is 8.
        int len = 3;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) len++;
        if ((flags[1] & 0x40) == 0) len++;
        len++;

        PageNode owner = deserializer.currentOwner();
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte data[] = page.getBytesForUpdate();
        final int offset = slotOffset(data, slot);
        final int start = PageHandle.getShort(data, offset);
        // All three header bytes are copied before any field is restored, so the restore methods
        // see the right flags and walk to the right placeholder offsets.
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];

        NodeKeyIndex object = new NodeKeyIndex(page, slot);
        // readFields is private to TypedNode, so the call is made through a TypedNode reference.
        // In Java a private member cannot be accessed through a subclass type.
        TypedNode store = object;
        store.readFields(deserializer, flags);

        return object;
    }

    /**
     * Reads the strings in the same order that writeContent wrote them, and stores each one with a
     * restore method that takes no lock. readExtra comes last. Each restore walks from the
     * record's start again, so a field that grew earlier does not leave a later offset out of
     * date.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        {
            final String value = deserializer.readString();
            restoreNodeFilterClassName(value);
        }

        // The same flag bits that were copied into the header decide whether a name or description
        // string is read, keeping the stream and the record aligned.
        if ((flags[1] & 0x20) == 0) {
            final String value = deserializer.readString();
            restoreName(value);
        }

        if ((flags[1] & 0x40) == 0) {
            final String value = deserializer.readString();
            restoreDescription(value);
        }

        readExtra(deserializer);
    }

    /**
     * Reading an index from input is done entirely by deserializeNode, which returns the new
     * record.
     */
    public BaseIndex readIndex(BinaryInput input) throws IOException {
        return deserializeNode(input);
    }
}
