/*
 * Reads and writes one map-entry record kept in a slot of a page buffer. The record is laid out as
 * a flag byte, then a varlong link to the next entry only when flag bit 0x40 is clear, then a
 * varint Id and a varint Access. The link is stored as a zigzag-coded difference of object ids.
 * Every accessor first resolves the slot: it reads the record's start and end shorts from the slot
 * table, throws OBJECT_DEAD when the record is empty, and follows a forward marker to the page and
 * slot that hold the data. Setters resize their field in place with removeRange or insertGap
 * before writing, so each field's offset depends on the fields ahead of it. writeContent streams
 * the flag byte, the next entry, Id and Access, and deserializeShortMapEntry rebuilds a record
 * from that stream by allocating placeholder bytes and filling the fields in layout order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Every factory and link getter here builds a ShortMapEntry, and deserializeShortMapEntry assigns
 * one to this type, so ShortMapEntry is the concrete subtype these records are used through.
 */
public abstract class ShortMapEntryRecord extends PageNode {


    /**
     * Passes page and slot to PageNode; the liveness and forwarding checks are left to each
     * accessor below.
     */
    public ShortMapEntryRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * The type argument does not affect the result; this builds the same entry as forSlot.
     */
    public static ShortMapEntry forSlotTyped(PageHandle page, int slot, int type) {
        return new ShortMapEntry(page, slot);
    }


    /**
     * Like every factory here, it only wraps page and slot; a dead or forwarded slot is detected
     * later, when an accessor resolves it.
     */
    public static ShortMapEntry forSlot(PageHandle page, int slot) {
        return new ShortMapEntry(page, slot);
    }

    public static ShortMapEntry forPageSlot(PageHandle page, int slot) {
        return new ShortMapEntry(page, slot);
    }

    /**
     * The type argument is ignored, as in create(page, slot, type) and openTyped below; all three
     * build the same entry as forSlot.
     */
    public static ShortMapEntry forType(PageHandle page, int slot, int type) {
        return new ShortMapEntry(page, slot);
    }

    public static ShortMapEntry create(PageHandle page, int slot, int type) {
        return new ShortMapEntry(page, slot);
    }

    public static ShortMapEntry openTyped(PageHandle page, int slot, int type) {
        return new ShortMapEntry(page, slot);
    }

    /**
     * Allocates and initialises a new entry with no next link. The length is the flag byte plus
     * the varint sizes of id and access. For example, id 5 and access 300 taking one and two
     * varint bytes give len 4, with Id at offset 1 and Access at offset 2.
     */
    public static ShortMapEntry create(PageNode owner, boolean isUser, int id, int access) {
        AbstractSession session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetId, offsetAccess;
        offsetId = len;
        len += varIntSize(id);
        offsetAccess = len;
        len += varIntSize(access);
        // allocate receives the owner's page id and returns one value that loadPage and slotOf
        // both read, the first for the page and the second for the slot.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] buf = page.getDataForUpdate();
        int offset = slotOffset(buf, slot);
        // The slot table entry at offset holds the record's start; the accessors read the end from
        // the two bytes before it.
        int start = PageHandle.readShort(buf, offset);
        // The flag byte is built in three steps: the base value 31, bit 0x20 when isUser is true,
        // and bit 0x40 marking that no link field follows, which matches the length computed
        // above.
        buf[start] = 31;
        buf[start] |= (isUser == true ? 1 : 0) << 5;
        buf[start] |= 0x40;
        // Id and Access go at their precomputed offsets from start; the link field is absent, so
        // nothing sits between the flag byte and Id.
        writeVarInt(buf, start + offsetId, id);
        writeVarInt(buf, start + offsetAccess, access);
        return new ShortMapEntry(page, slot);
    }


    /**
     * Resolves the slot and reports flag bit 0x20, the bit create sets for isUser. Unlike getNext,
     * getId and getAccess, it does not flush the session first.
     */
    public boolean isUser() {
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        // Start and end come from adjacent shorts in the slot table; a record whose end is not
        // beyond its start has no bytes and is treated as dead.
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // A first byte of -128 or -127 marks a forward. -128 is followed by a zigzag varlong
        // giving the target id relative to this object's id, while -127 takes the target from
        // getForwardRef. Start and end are then re-read on the target page.
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            // The slot must be below the short stored at offset 27 of the target page; this check
            // runs only when assertions are enabled.
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        // start has been replaced by the forward target's start when a forward exists, so this
        // flag belongs to the record that actually holds the data.
        return (buf[fs] & 0x20) != 0;
    }


    /**
     * Same as getNext, but pins the page first; writeContent uses it.
     */
    private ShortMapEntry readNext() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 0x40 set means the record has no link field, so there is no next entry and null is
        // returned.
        if ((buf[start] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs++;
        // The link sits right after the flag byte and holds the next entry's id minus this one's.
        // With object id 1000 and a decoded diff of -3, the next entry is 997, which pageAt and
        // slotOf turn into a page and slot.
        long d = readVarLong(buf, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return ShortMapEntry.forSlot(idpage, idslot);
    }


    /**
     * Public form of the link read: it flushes the session, resolves the slot, following any
     * forward, and decodes the relative link. It returns null when bit 0x40 is set.
     */
    public ShortMapEntry getNext() {
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((buf[start] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs++;
        long d = readVarLong(buf, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return ShortMapEntry.forSlot(idpage, idslot);
    }


    /**
     * Rewrites the link field in place. The field exists only while bit 0x40 is clear, so the
     * method first notes the old field's offset and size, then either removes the field for null
     * or resizes it to the new encoding.
     */
    public void setNext(ShortMapEntry value) {
        PageHandle slotpage = getPage();
        // getDataForUpdate is used here and on the forward target because the bytes are changed
        // below.
        byte[] buf = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // When no link exists, bit 0x40 is cleared up front and oldlen stays 0, so a field of full
        // length will be inserted. If value is null, the bit is set again below and nothing is
        // removed.
        if ((buf[start] & 0x40) != 0) {
            buf[start] &= ~0x40;
        }
        else {
            int fs = start;
            fs++;
            fo = fs;
            oldlen = varLongSizeAt(buf, fo);
        }
        // Null drops the link: bit 0x40 is set and the old field's bytes, if any, are removed, so
        // readers skip straight to Id.
        if (value == null) {
            int fs = start;
            buf[fs] |= 0x40;
            if (oldlen != 0) {
                removeRange(buf, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // A zero difference would make the entry link to itself; it is rejected only when
        // assertions are enabled.
        if (!assertionsDisabled && diff == 0L) {
            throw new AssertionError(diff);
        }
        long d = zigzagEncode(diff);
        // With no previous field, the link goes immediately after the flag byte, where the readers
        // expect it.
        if (fo == 0) {
            int fs = start;
            fs++;
            fo = fs;
        }
        // Only the difference in size is removed or inserted at fo. For example, an old 3-byte
        // link replaced by a 1-byte one removes 2 bytes, and writeVarLong then overwrites the 1
        // byte left.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(buf, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(buf, slot, fo, len - oldlen)) {
            // relative is captured before the re-lookup. With start 40 and fo 41 it is 1, so fo
            // becomes the new start plus 1.
            int relative = fo - start;
            slotpage = getPage();
            buf = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (buf[start] <= -127) {
                long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
                slotpage = pageAt(refps);
                buf = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(buf, slot);
                start = PageHandle.readShort(buf, offset);
                end = PageHandle.readShort(buf, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(buf, fo, d);
    }


    /**
     * Pinning variant of getId, used by writeContent.
     */
    private int readId() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs++;
        // Id follows the flag byte and, only when bit 0x40 is clear, the link field, whose size is
        // read from the buffer in order to skip it.
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        return readVarInt(buf, fs);
    }


    /**
     * Flushes, resolves the slot and returns the varint that follows the flag byte and the
     * optional link.
     */
    public int getId() {
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs++;
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        return readVarInt(buf, fs);
    }


    /**
     * Only deserializeFields calls this, after setNext has settled the link field, because Id's
     * offset depends on that field.
     */
    private void setId(int value) {
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        fo = fs;
        // oldlen is the current encoded size at fo; comparing it with the new size decides whether
        // bytes are removed, a gap is inserted, or the value is written over the same bytes.
        oldlen = varIntSizeAt(buf, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(buf, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(buf, slot, fo, len - oldlen)) {
            // Same re-lookup as in setNext: after a true insertGap the record is resolved afresh
            // and fo is restored from its offset relative to start.
            int relative = fo - start;
            slotpage = getPage();
            buf = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (buf[start] <= -127) {
                long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
                slotpage = pageAt(refps);
                buf = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(buf, slot);
                start = PageHandle.readShort(buf, offset);
                end = PageHandle.readShort(buf, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(buf, fo, value);
    }


    /**
     * Pinning variant of getAccess, used by writeContent.
     */
    private int readAccess() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs++;
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        // Access follows Id, so Id's current varint size is added to reach it; a change in Id's
        // encoded length moves Access.
        fs += varIntSizeAt(buf, fs);
        return readVarInt(buf, fs);
    }


    public int getAccess() {
        flushSession();
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs++;
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        fs += varIntSizeAt(buf, fs);
        return readVarInt(buf, fs);
    }


    /**
     * Finds Access by skipping the flag byte, the link when bit 0x40 is clear, and Id, then
     * resizes and writes it the way setId does.
     */
    public void setAccess(int value) {
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        if ((buf[start] & 0x40) == 0) {
            fs += varLongSizeAt(buf, fs);
        }
        fs += varIntSizeAt(buf, fs);
        fo = fs;
        oldlen = varIntSizeAt(buf, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(buf, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(buf, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            buf = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (buf[start] <= -127) {
                long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
                slotpage = pageAt(refps);
                buf = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(buf, slot);
                start = PageHandle.readShort(buf, offset);
                end = PageHandle.readShort(buf, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(buf, fo, value);
    }


    /**
     * Serializes in the order deserializeShortMapEntry reads it: flag byte, the next entry when a
     * link exists, Id and Access as ints, then writeExtra.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] buf = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        int end = PageHandle.readShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (buf[start] <= -127) {
            long refps = buf[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : getForwardRef();
            slotpage = pageAt(refps);
            buf = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(buf, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(buf, slot);
            start = PageHandle.readShort(buf, offset);
            end = PageHandle.readShort(buf, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        // The raw flag byte is written with bits 0x20 and 0x40 included, so the reader can tell
        // from it whether a link value follows.
        int value = buf[fs];
        serializer.writeByte((byte) value);
        fs++;
        if ((buf[start] & 0x40) == 0) {
            // readNext resolves the slot again on its own and pins the page, instead of reusing
            // buf.
            ShortMapEntry value1 = readNext();
            serializer.writeValue(value1);
        }
        // Id and Access are written as fixed ints, not as the varints stored in the page;
        // deserializeFields reads them back with readInt.
        int value1 = readId();
        serializer.writeInt(value1);
        int value2 = readAccess();
        serializer.writeInt(value2);
        // writeExtra runs last, so any extra data follows Access in the stream; readExtra mirrors
        // it at the end of deserializeFields.
        writeExtra(serializer);
    }


    /**
     * Allocates one placeholder byte per field present (flag, optional link, Id, Access). setNext,
     * setId and setAccess then resize each field to its real length. The flags are copied in
     * before the fields so setNext can see whether a link field exists.
     */
    public ShortMapEntry readFrom(BinaryInput deserializer) throws IOException {
        // readFrom and deserialize below both delegate to the same rebuild.
        return deserializeShortMapEntry(deserializer);
    }

    public ShortMapEntry deserialize(BinaryInput deserializer) throws IOException {
        return deserializeShortMapEntry(deserializer);
    }

    /**
     * numflags is 1, so a single flag byte is read before anything is allocated, because its bit
     * 0x40 decides whether the record needs a link placeholder.
     */
    public ShortMapEntry deserializeShortMapEntry(BinaryInput deserializer) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        int len = 1;
        // Worked length: with bit 0x40 clear, len is 1 + 1 + 1 + 1 = 4; with it set, len is 3.
        if ((flags[0] & 0x40) == 0) {
            len++;
        }
        len++;
        len++;
        // The new record is allocated against the deserializer's current owner page, as create
        // does with its owner argument.
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] buf = page.getDataForUpdate();
        int offset = slotOffset(buf, slot);
        int start = PageHandle.readShort(buf, offset);
        for (int i = 0; i < numflags; i++) {
            buf[start + i] = flags[i];
        }
        ShortMapEntry object = new ShortMapEntry(page, slot);
        // Holding the entry as ShortMapEntryRecord lets this code call the private
        // deserializeFields, which Java does not allow through a ShortMapEntry-typed reference.
        ShortMapEntryRecord store = object;
        store.deserializeFields(deserializer, flags);
        return object;
    }


    /**
     * Fills the placeholders in layout order, link then Id then Access, because each setter finds
     * its field by skipping the ones before it.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
        if ((flags[0] & 0x40) == 0) {
            // A type byte precedes the linked value; -128 stands for a null link.
            int type = deserializer.readByte();
            ShortMapEntry value;
            if (type == -128) {
                value = null;
            }
            else {
                // forSlotTyped ignores the type, so here the byte only chooses between null and a
                // nested entry.
                ShortMapEntry dummy = ShortMapEntry.forSlotTyped(null, 0, type);
                // The nested entry is read recursively; deserializeShortMapEntry allocates its own record and
                // never reads the placeholder's page or slot.
                value = dummy.deserializeShortMapEntry(deserializer);
            }
            // For a null link, the one-byte placeholder still exists because bit 0x40 was clear,
            // so setNext sets the bit and removes that byte. Otherwise the byte is resized to the
            // encoded difference.
            setNext(value);
        }
        // Each readInt result replaces a one-byte placeholder, which setId and setAccess grow as
        // needed for its varint.
        int value = deserializer.readInt();
        setId(value);
        int value1 = deserializer.readInt();
        setAccess(value1);
        // Any extra content follows Access in the stream, matching writeExtra in writeContent.
        readExtra(deserializer);
    }

    /**
     * Assertion checks in this class follow the assertion status of class minetra/bo.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/ShortMapEntryRecord").desiredAssertionStatus();
}
