/*
 * Stores one comment-like DOM node in a page slot as a flags byte, up to three variable-length
 * relative references (parent, next sibling, previous sibling) and then the text. The text is held
 * either inline or as an 8-byte reference to text written separately. Each method that reads this
 * object's slot data first finds it through the page's slot directory and throws OBJECT_DEAD when
 * the record's end is not past its start. It then follows one forwarding hop when the flags byte
 * is 0x80 or 0x81. Link and text setters resize one field in place with removeRange or insertGap,
 * and find the slot again whenever insertGap reports that the data moved. create and deserialize
 * allocate new slots in the owner's page and return CommentNode objects, and writeContent produces
 * the flags, text and extra data that deserialize reads back.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record layout used by every accessor below: a flags byte; a parent varlong unless bit 1 is set;
 * a next varlong unless bit 8 or bit 4 is set; a previous varlong unless bit 2 is set; then the
 * content up to the record end. Bit 0x10 is a boolean and bits 5 to 7 hold the type.
 */
public abstract class SlotValue extends SlotBase {
    /**
     * Binds the page and slot index without reading or checking the record.
     */
    public SlotValue(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates and initialises a new slot holding the given content.
     */
    public static CommentNode create(
            MinetraDocument owner,
            int type,
            String content) {
        AbstractSession session = owner.getSession();

        // Offset 0 is the flags byte and offset 1 holds a one-byte parent reference. Both sibling
        // flags are set below, so no sibling bytes are stored, and next, previous and content all
        // share offset 2.
        final int offsetExtra = 1;
        int len = offsetExtra;
        // len++ yields 1 for the parent offset and leaves len at 2 for the fields that follow it.
        final int offsetParentRef = len++;
        final int offsetNextSiblingRef = len;
        final int offsetPrevSiblingRef = len;
        final int offsetContent = len;

        boolean bigContent = false;
        int lengthContent = 0;

        // Content over half the page size is stored outside the slot, and only 8 bytes are
        // reserved for its id. For example, with a page size of 4096 the threshold is 2048, so a
        // string of encoded size 3000 takes 8 bytes and one of size 300 takes 300.
        lengthContent = PageHandle.getStringSize(content);
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8;
        }

        // Total slot size is 2 plus the content bytes, e.g. 2 + 300 = 302 inline, or 2 + 8 = 10
        // for a big string.
        len += lengthContent;

        // allocate takes the owner's page id and the size and returns one long from which loadPage
        // and slotOf recover the page and the slot index.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        // The directory entry found by slotOffset holds the record start as a short; the other
        // accessors read the record end from the short two bytes below it.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);

        // Store the type information
        data[start] = 0;
        // Only the low three bits of type are kept, shifted into bits 5 to 7. Bit 1 stays clear,
        // so the parent counts as an explicit reference in the byte at start+1, which this method
        // does not write. Bit 4 and the boolean bit 0x10 also stay clear.
        data[start] |= ((type & 7) << 5);
        // Bits 8 and 2 make readNext and readPrevious return null and mean the layout stores no
        // sibling references, which is why those offsets equal the content offset.
        data[start] |= 8; // no next sibling
        data[start] |= 2; // no previous sibling
        // Store the content
        if (bigContent) {
            long ownerId = owner.getPageId();
            // The text is written under the owner's page id, and only the returned id goes into
            // the 8 reserved bytes; readValue recognises this form by a zero first byte.
            long stringId = writeString(session, ownerId, content);
            PageHandle.writeLong56(page.getDataForUpdate(), start
                    + offsetContent, stringId);
        } else {
            // Inline text fills the bytes from offset 2 to the end of the slot.
            PageHandle.writeString(data, start + offsetContent, content);
        }
        // The new slot is always wrapped as a CommentNode, whatever type was stored in the flags.
        return new CommentNode(page, slot);
    }

    /**
     * Finds the owning document by loading the page named by getOwnerId and wrapping slot 0 of
     * that page; it takes no lock and does not read this object's record.
     */
    public MinetraDocument getOwnerDoc() {
        // get the owner id
        long id = getOwnerId();
        // get the owner page
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Returns flag bit 0x10 of the resolved record. create leaves this bit clear, so a new node
     * reports false until setBoolean is called.
     */
    public boolean getBoolean() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The record end is the short two bytes below the start entry; together they bound the
        // record, and a non-positive span marks a deleted object.
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        // As a signed byte, (byte) 0x81 is -127, so only flag bytes 0x80 and 0x81 match; these
        // mark a forwarding stub instead of a record. With 0x80 the target id is this object's id
        // plus the zigzag-decoded varlong after the marker, e.g. id 500 plus a decoded delta of 12
        // gives 512. With 0x81 the target comes from getForwardId.
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The target slot index must be below the short stored at byte 27 of the target page.
            // Only one hop is taken, so the target must hold the real record and not another stub.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        // The boolean lives in the flags byte itself, so no reference fields need to be skipped.
        int fs = start;
        return (data[fs] & 0x10) != 0;
    }

    /**
     * Sets or clears bit 0x10 in place. No bytes move, so this never resizes the record, and it
     * does not call ensureWriteLock itself.
     */
    public void setBoolean(boolean v) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            // Setters fetch the forwarding target for update, because the change lands in the
            // target record and not in the stub.
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int fs = start;
        if (v) {
            data[fs] |= 0x10;
        } else {
            // The compound assignment narrows ~0x10 back to a byte, so only that bit is cleared
            // and the type and link bits are kept.
            data[fs] &= ~0x10;
        }
    }

    /**
     * Returns the parent node, or null when an explicit parent reference of zero is stored.
     */
    public DomNode readParent() {
        ensureReadLock();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        long diff;
        int fs;
        // Bit 1 means the parent is the object one id below this one, and no reference bytes are
        // stored for it.
        if ((data[start] & 1) != 0) {
            diff = -1;
        } else {
            fs = start;
            fs += 1;
            // The explicit reference is the varlong right after the flags byte. A raw value of 0
            // means no parent, which cannot be confused with a real parent because linkParent
            // asserts the difference is never 0.
            long d = readVarLong(data, fs);
            if (d == 0) {
                return null;
            }
            diff = zigzagDecode(d);
        }
        // Example: object id 1000 with a decoded difference of -40 gives parent id 960, which
        // pageAt and slotOf then split into page and slot.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the parent reference in place under a write lock. The bit-1 shortcut is used for an
     * adjacent parent, and an explicit varlong otherwise, including zero for null. The record is
     * shrunk or grown by exactly the change in the reference's length.
     */
    public void linkParent(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        long diff;
        int oldlen = 0;
        int fs;
        int fo = 0;
        if ((data[start] & 1) != 0) {
            // Coming from the implicit form, fo and oldlen stay 0, meaning no reference bytes
            // exist yet and the whole new varlong must be inserted.
            data[start] &= ~1;
        } else {
            fs = start;
            fs += 1;
            fo = fs;
            // Otherwise the existing reference starts right after the flags byte, and its current
            // length is measured so it can be resized in place.
            oldlen = varLongSizeAt(data, fo);
        }

        long d;
        if (value == null) {
            // A null parent becomes a stored zero varlong instead of a flag, which is the form
            // readParent maps back to null.
            d = 0L;
        } else {
            // The difference is taken between object ids; the assertion rules out a node being its
            // own parent.
            diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            // A parent exactly one id below needs no bytes, e.g. object 1000 linked to 999. The
            // bit is set and any old reference is cut out, so later fields shift left by oldlen.
            if (diff == -1) {
                fs = start;
                data[fs] |= 1;
                if (oldlen != 0) {
                    removeRange(data, slot, fo, oldlen);
                }
                return;
            }
            d = zigzagEncode(diff);
        }
        // After leaving the implicit form, the insertion point is the byte right after the flags.
        if (fo == 0) {
            fs = start;
            fs += 1;
            fo = fs;
        }
        // Only the length difference is removed or inserted at fo, so the later fields shift as a
        // block. For example, a 1-byte reference growing to 3 bytes inserts 2 bytes at fo.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) { // slot data moved, locate it again
                // The offset of fo within the record is kept because insertGap moves the record
                // but not its internal layout. It is reapplied to the new start once the slot,
                // including any forwarding stub, has been resolved again.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, (offset - 2));
                // Sanity check
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer()
                                    .append(getClass().getName())
                                    .append("(")
                                    .append(getPageId())
                                    .append(", ")
                                    .append(getSlot())
                                    .append(")").toString());
                if ((data[start] <= (byte) 0x81)) {
                    long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                            data, start + 1)))
                            : getForwardId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    assert end > start;
                }

                fo = start + relative;
            }
        }
        // The varlong is written last, once exactly len bytes are free at fo.
        writeVarLong(data, fo, d);
    }

    /**
     * Returns the next sibling, or null when bit 8 is set.
     */
    public DomNode readNext() {
        ensureReadLock();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int fs;
        if ((data[start] & 8) != 0) {
            return null;
        }
        long diff;
        // Bit 4 means the next sibling is the following id, and no bytes are stored for it.
        if ((data[start] & 4) != 0) {
            diff = 1;
        } else {
            fs = start;
            fs += 1;
            // The next reference comes after the parent reference whenever that one is stored, so
            // the parent's length is skipped first.
            if ((data[start] & 1) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            long d = readVarLong(data, fs);
            diff = zigzagDecode(d);
        }
        // Example: object 1000 with bit 4 set yields 1001; with a stored difference of 25 it
        // yields 1025.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the next-sibling link under a write lock, using bit 8 for none, bit 4 for an
     * adjacent sibling, or an explicit zigzag varlong otherwise.
     */
    public void linkNext(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        long diff;
        int oldlen = 0;
        int fs;
        int fo = 0;
        // When the link was absent or adjacent, clearing that flag leaves fo at 0 because no
        // next-reference bytes exist yet.
        if ((data[start] & 8) != 0) {
            data[start] &= ~8;
        } else if ((data[start] & 4) != 0) {
            data[start] &= ~4;
        } else {
            // Otherwise this finds the stored next reference past the optional parent reference
            // and measures it.
            fs = start;
            fs += 1;
            if ((data[start] & 1) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        long d;
        // Unlike linkParent, null is stored as the absent flag with no bytes, and any old
        // reference is deleted so the previous reference and the content shift left.
        if (value == null) {
            fs = start;
            data[fs] |= 8;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        // An adjacent sibling, e.g. 1000 linked to 1001, is recorded by bit 4 alone, and any
        // stored reference is removed.
        if (diff == 1) {
            fs = start;
            data[fs] |= 4;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        d = zigzagEncode(diff);
        // When no reference was stored, the insertion point is after the flags byte and after the
        // parent reference if bit 1 is clear. A stored previous reference and the content then
        // move right with the inserted gap.
        if (fo == 0) {
            fs = start;
            fs += 1;
            if ((data[start] & 1) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        // Only the change in encoded length is applied, so an equal-length reference is
        // overwritten without moving any bytes.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) { // slot data moved, locate it again
                // Same relocation as in linkParent: fo is carried over as an offset from start.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, (offset - 2));
                // Sanity check
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer()
                                    .append(getClass().getName())
                                    .append("(")
                                    .append(getPageId())
                                    .append(", ")
                                    .append(getSlot())
                                    .append(")").toString());
                if ((data[start] <= (byte) 0x81)) {
                    long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                            data, start + 1)))
                            : getForwardId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    assert end > start;
                }

                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Returns the previous sibling, or null when bit 2 is set. There is no adjacency shortcut
     * here, so every previous sibling is stored as an explicit varlong.
     */
    public DomNode readPrevious() {
        ensureReadLock();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int fs;
        if ((data[start] & 2) != 0) {
            return null;
        }
        // The previous reference comes third: this skips the flags byte, the parent reference when
        // bit 1 is clear, and the next reference when neither bit 8 nor bit 4 is set.
        fs = start;
        fs += 1;
        if ((data[start] & 1) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        long d = readVarLong(data, fs);
        // Example: object 1000 with a decoded difference of -1 gives 999, which is still read from
        // a stored varlong.
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);
    }

    /**
     * Rewrites the previous-sibling link under a write lock, using bit 2 for none and an explicit
     * varlong for any real sibling.
     */
    public void linkPrevious(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        long diff;
        int oldlen = 0;
        int fs;
        int fo = 0;
        if ((data[start] & 2) != 0) {
            // Clearing bit 2 leaves fo at 0, because no previous-reference bytes exist yet.
            data[start] &= ~2;
        } else {
            // The stored previous reference sits after the optional parent and next references, in
            // the same order that readPrevious skips.
            fs = start;
            fs += 1;
            if ((data[start] & 1) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        long d;
        // null sets bit 2 and deletes any stored reference, so the content shifts left by oldlen.
        if (value == null) {
            fs = start;
            data[fs] |= 2;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        // A sibling at difference -1 is also encoded as a varlong, since no flag exists for it.
        d = zigzagEncode(diff);
        // With no previous reference stored, the new one is inserted just before the content,
        // after whichever parent and next references exist.
        if (fo == 0) {
            fs = start;
            fs += 1;
            if ((data[start] & 1) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        // The content moves by exactly the change in length; if insertGap relocates the record, fo
        // is recomputed from its offset within the record.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) { // slot data moved, locate it again
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, (offset - 2));
                // Sanity check
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer()
                                    .append(getClass().getName())
                                    .append("(")
                                    .append(getPageId())
                                    .append(", ")
                                    .append(getSlot())
                                    .append(")").toString());
                if ((data[start] <= (byte) 0x81)) {
                    long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                            data, start + 1)))
                            : getForwardId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    assert end > start;
                }

                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Returns the node's text under a read lock, either decoded inline or fetched by id from
     * separately stored text.
     */
    public String readValue() {
        ensureReadLock();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int fs;

        // Content begins after every stored reference, found by skipping the same three optional
        // varlongs in layout order.
        fs = start;
        fs += 1;
        if ((data[start] & 1) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // Content runs to the record end, so its length is never stored.
        int stringend = end;

        // Non-empty content whose first byte is zero is a big-string reference, and its 8 bytes
        // give the id passed to readString. Empty content, where fs equals end, takes the inline
        // branch.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        } else {
            // Inline text is decoded from the bytes between fs and the record end.
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * Replaces the text under a write lock. The content region is first resized to its new form,
     * then filled inline, or with a reference to separately stored text when the encoded size is
     * more than half of getInlineLimit().
     */
    public void setRawValue(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int oldlen = 0;
        int fs;
        int fo = 0;

        long wasBigString = 0;

        fs = start;
        fs += 1;
        if ((data[start] & 1) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // oldlen covers the whole content region from fo to the record end. An existing big string
        // is recognised by its zero first byte, and its id is kept in wasBigString, where 0 means
        // there is none.
        fo = fs;
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        if (data[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong56(data, stringstart);
        }

        boolean bigString = false;
        // Example: with an inline limit of 1000, a string of encoded size 600 exceeds 500 and
        // takes the 8-byte form, while a string of size 400 is stored inline in 400 bytes.
        int len = PageHandle.getStringSize(value);
        if (len > getInlineLimit() / 2) {
            bigString = true;
            len = 8;
        }

        // Resizing happens before any write; when the form stays big (8 bytes to 8 bytes) nothing
        // moves.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) { // slot data moved, locate it again
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, (offset - 2));
                // Sanity check
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer()
                                    .append(getClass().getName())
                                    .append("(")
                                    .append(getPageId())
                                    .append(", ")
                                    .append(getSlot())
                                    .append(")").toString());
                if ((data[start] <= (byte) 0x81)) {
                    long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                            data, start + 1)))
                            : getForwardId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    assert end > start;
                }

                fo = start + relative;
            }
        }

        if (bigString) {
            // Overwriting keeps the same id, so the 8 reference bytes already in the slot stay
            // valid and are not rewritten.
            if (wasBigString != 0) { // overwrite existing big string
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // The new string's id goes into the 8 bytes just reserved at fo.
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo,
                        stringId); // fresh string
            }
        } else {
            // Going from big to inline, the stored text is released first. The page array is then
            // fetched again, and the inline bytes are written at fo over what held the reference.
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Performs the same text replacement as setRawValue but takes no write lock. deserializeFields
     * uses it on a slot that deserialize has just allocated with no content bytes, so insertGap
     * provides the space.
     */
    private void setStringInternal(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        // Sanity check
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int oldlen = 0;
        int fs;
        int fo = 0;

        long wasBigString = 0;

        fs = start;
        fs += 1;
        if ((data[start] & 1) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        if (data[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong56(data, stringstart);
        }

        boolean bigString = false;
        int len = PageHandle.getStringSize(value);
        if (len > getInlineLimit() / 2) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) { // slot data moved, locate it again
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, (offset - 2));
                // Sanity check
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer()
                                    .append(getClass().getName())
                                    .append("(")
                                    .append(getPageId())
                                    .append(", ")
                                    .append(getSlot())
                                    .append(")").toString());
                if ((data[start] <= (byte) 0x81)) {
                    long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                            data, start + 1)))
                            : getForwardId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    assert end > start;
                }

                fo = start + relative;
            }
        }

        if (bigString) {
            if (wasBigString != 0) { // overwrite existing big string
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo,
                        stringId); // fresh string
            }
        } else {
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Frees separately stored text that this record refers to, if there is any, through
     * releaseString. The page is only read, and the reference bytes in the slot are left
     * unchanged.
     */
    public void releaseBigString() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        int fs = start;
        fs += 1; // skip flags
        if ((data[start] & 1) == 0)
            fs += varLongSizeAt(data, fs); // skip parent reference
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs); // skip next sibling reference
        }
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs); // skip previous sibling reference
        }
        int stringstart = fs;
        int stringlength = end - stringstart;
        // Inline or empty content has nothing to release; a reference must be exactly 8 bytes, as
        // the assertion checks.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = PageHandle.readLong56(data, stringstart);
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Serializes the node as an adjusted flags byte, its text, then whatever writeExtra emits. The
     * stored reference values are not written.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    new StringBuffer()
                            .append(getClass().getName())
                            .append("(")
                            .append(getPageId())
                            .append(", ")
                            .append(getSlot())
                            .append(")").toString());
        if ((data[start] <= (byte) 0x81)) {
            long refps = data[start] == (byte) 0x80 ? (getObjectId() + zigzagDecode(readVarLong(
                    data, start + 1)))
                    : getForwardId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        }

        {
            int fs = start;
            // The flags are rewritten so next and previous read as absent (8 and 2 set, 4 cleared)
            // and the parent as explicit (1 cleared), while the type and boolean bits pass
            // through. For example, 0x45 becomes 0x4A.
            int value = data[fs];
            value |= 8;
            value &= ~4;
            value |= 2;
            value &= ~1;
            // The byte was widened to an int for the bit operations, and the cast restores the
            // same eight bits.
            serializer.writeByte((byte) value);
            fs++;
        }
        {
            // readValue resolves the slot again, takes the read lock and follows any big-string
            // reference, so the full text is written in either storage form.
            String value = readValue();
            serializer.writeString(value);
        }
        writeExtra(serializer);
    }

    /**
     * Rebuilds a node from the writeContent format. It reads the flags byte, allocates a fresh
     * slot in the current owner's page, copies the flags in, then fills in the text and extra
     * data. This instance's own record is not read.
     */
    public CommentNode deserialize(BinaryInput deserializer) throws IOException {
        byte[] flags = new byte[1];
        for (int i = 0, s = flags.length; i < s; i++) {
            flags[i] = deserializer.readByte();
        }

        // create a new slot

        AbstractSession session = deserializer.getCatalog();
        // The size counts the flags byte plus one byte for each reference the flags say is stored.
        // For flags from writeContent that is 2: the flags and a parent reference, with no sibling
        // or content bytes.
        int len = 1;
        if ((flags[0] & 1) == 0)
            ++len; // parent ref
        if ((flags[0] & 8) == 0 && (flags[0] & 4) == 0)
            ++len; // next sibling ref
        if ((flags[0] & 2) == 0)
            ++len; // prev sibling ref
        PageNode owner = deserializer.currentOwner();
        long ps = SlotValue.allocate(session, owner.getPageId(), len);
        PageHandle page = SlotValue.loadPage(session, ps);
        int slot = SlotValue.slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = SlotValue.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Only the flags are copied here; the reference bytes after them are not written by this
        // method.
        for (int i = 0, s = flags.length; i < s; i++) {
            data[start + i] = flags[i];
        }

        CommentNode object = new CommentNode(page, slot);
        SlotValue store = object;
        // deserializeFields runs on the new node, so setStringInternal resolves and grows that
        // node's slot and not this one's.
        store.deserializeFields(deserializer, flags);
        return object;
    }

    /**
     * Reads the text that writeContent wrote and stores it without a lock, then passes the rest of
     * the input to readExtra, matching the order flags, text, extra.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags)
            throws IOException {
        {
            String value = deserializer.readString();
            setStringInternal(value);
        }
        readExtra(deserializer);
    }

    /**
     * Delegates to deserialize and returns the new CommentNode as a DomNode.
     */
    public DomNode deserializeValue(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }
}
