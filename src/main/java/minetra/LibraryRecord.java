/*
 * Reads and rewrites reference fields of one record held in a slotted page. Each reference is
 * stored as a zigzag-encoded variable-length difference between the target's object id and this
 * record's own id. Every accessor follows the same path: it finds the record's bytes through its
 * slot, fails if the slot is dead, follows one forward reference if the first byte marks a moved
 * record, and then walks the fixed field order to the field it wants. Two flag bits in the second
 * record byte say whether the version-space and library-child fields exist. The context and
 * namebase fields are always present and use 0 for null. Setters resize a field in place, and when
 * growing it relocates the record they resolve the record again before writing.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Every method here repeats the same field walk inline. The layout is: three header bytes, a
 * varlong, a varint, then up to two length-prefixed blocks, each present when bit 0x40 or 0x20 of
 * byte start+1 is clear. Then come two more varlongs, the context field, the optional version
 * space (present when bit 0x8 is clear), the optional library child (present when bit 0x4 is
 * clear) and the namebase. Any change to this order has to be repeated in every walk below, or
 * readers and writers will disagree about field offsets.
 */
public abstract class LibraryRecord
        extends DomNode {
    /**
     * Read once when the class is initialised. When it is true, every AssertionError check in this
     * class is skipped, so those checks cost nothing with assertions off.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/LibraryRecord").desiredAssertionStatus();

    /**
     * Only hands the page and slot to DomNode; each accessor later locates the record's bytes from
     * getPage and getSlot.
     */
    public LibraryRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Context is always present and writes 0 for null instead of using a flag bit, so only the
     * field's byte length can change here.
     */
    public void setContext(LibraryChildContext context) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        // The slot directory holds the record's start at offset and its end two bytes below. An
        // end that is not past start means the slot holds no live record, which is reported as
        // OBJECT_DEAD with the class name, page id and slot.
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // A record marked -128 or -127 has moved; follow its forward reference.
        if (data[start] <= -127) {
            // Marker -128 stores the target as a zigzag varlong right after the marker, relative
            // to this object's id; for example, own id 1000 with a decoded diff of -4 gives 996.
            // Marker -127 takes the target from readFallbackRef instead. Only one hop is followed.
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            // This assertion requires the target slot to be below the short read at byte 27 of the
            // target page. The next assertion requires that slot to be live.
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        // fs steps over every field before the context. The walk reads flags from data[start+1],
        // so it must run on the resolved record and not on a forwarding stub.
        int oldlen = 0, fo = 0, fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // A clear bit 0x40 means a length-prefixed block is present. fs skips the length varint
        // plus that many payload bytes; for example, a length of 5 stored in one byte advances fs
        // by 6.
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        // These two varlongs are always present, so after them fs, and then fo, points at the
        // context field.
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        // oldlen is the byte size of the current encoding. It decides below whether the field must
        // shrink, grow or be overwritten in place.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (context == null) {
            encoded = 0L;
        } else {
            long diff = context.getObjectId() - getObjectId();
            // A nonzero difference never zigzag-encodes to 0, so 0 stays free to mean null. This
            // also means a record cannot refer to itself here.
            if (!assertionsDisabled && diff == 0L) throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // The size change is applied before the write: a shorter encoding removes the surplus
        // bytes at fo, a longer one opens a gap, and an equal one overwrites directly. For
        // example, replacing a 1-byte value with a 3-byte one inserts 2 bytes at fo.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {

            // When insertGap returns true, the record may now sit on another page, in another slot
            // or at another start. The code therefore resolves it from scratch and rebuilds fo
            // from its distance to start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) throw new AssertionError();
                }
                // The field order is unchanged by the move, so fo keeps the same distance from
                // start in the relocated record.
                fo = start + relative;
            }
        }
        // writeVarLong fills the len bytes at fo that the resize above prepared.
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads under a read lock through readData without pinning the page. It uses the same resolve
     * and walk as setContext and returns null when the stored value is 0.
     */
    public LibraryChildContext getContext() {
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The context varlong sits right after the two fixed varlongs and has no presence flag.
        long encoded = readVarLong(data, fs);
        if (encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        // Decoding reverses the setter: id is own id plus zigzagDecode(encoded). For example, own
        // id 500 with a decoded diff of +12 gives object 512, which pageAt and slotOf split into a
        // page and a slot.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return LibraryChildContext.forSlot(idpage, idslot);
    }

    /**
     * Pins the page before taking the read lock. It returns null when bit 0x8 of byte start+1
     * marks the field absent; otherwise it decodes the relative id and returns the PageRecord at
     * that page and slot.
     */
    public LinkRef getVersionSpace() {
        pinPage();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        // This is checked before the walk because an absent field has no bytes, and reading at its
        // offset would decode whatever field follows.
        if ((data[start + 1] & 0x8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The third varlong skipped here is the context field, which always comes before the
        // version space.
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return PageRecord.forSlot(idpage, idslot);
    }

    /**
     * Adds, resizes or removes the optional version-space field, keeping bit 0x8 of byte start+1
     * in line with whether the field's bytes exist.
     */
    public void setVersionSpace(LinkRef versionSpace) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        int oldlen = 0, fo = 0;
        // fo and oldlen stay 0 when the field is absent. A zero fo then means the offset is not
        // yet located, which is unambiguous because a real field offset is at least start+3.
        if ((data[start + 1] & 0x8) != 0) {
            // The absence bit is cleared first so that the null branch below can simply set it
            // again. Passing null for a field that is already absent therefore leaves the record
            // unchanged.
            data[start + 1] &= 0xFFFFFFF7;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (versionSpace == null) {
            int fs = start;
            // ++fs addresses byte start+1, so this sets bit 0x8 again. The old bytes are then
            // dropped and the field takes no space.
            data[++fs] |= 8;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = versionSpace.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0L) throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);
        // This branch runs only when the field was absent. The insertion point is computed here,
        // and because oldlen is 0 the full encoded length is inserted as a gap.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        // For example, replacing a 2-byte value with a 1-byte one removes 1 byte at fo before the
        // write.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {

            // Growth is handled the same way as in setContext: the record is resolved again and fo
            // is restored from its offset relative to start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) throw new AssertionError();
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Callers must already hold write access, because this method makes no checkWritable call. It
     * uses bit 0x8 and the offset right after context, which is the same flag and location that
     * setVersionSpace and getVersionSpace use. A write here therefore replaces the version-space
     * field.
     */
    private void writeIndexList(LinkRef indexList) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        int oldlen = 0, fo = 0;
        if ((data[start + 1] & 0x8) != 0) {
            data[start + 1] &= 0xFFFFFFF7;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (indexList == null) {
            int fs = start;
            // ++fs addresses byte start+1, so bit 0x8 is set again and the field's old bytes, if
            // any, are removed.
            data[++fs] |= 8;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = indexList.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0L) throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);
        // A zero fo means the field was absent, so its insertion point is found now, after the two
        // fixed varlongs and the context.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {

            // On relocation the record is resolved again, and fo is rebuilt from its distance to
            // the new start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) throw new AssertionError();
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Pins the page and reads under a read lock, then decodes the same field that getLibraryChild
     * reads. It returns null when bit 0x4 is set; otherwise it returns the node at own id plus the
     * decoded difference.
     */
    private AbstractLibraryNode createGrammarPool() {
        pinPage();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        if ((data[start + 1] & 0x4) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The version-space varlong is skipped only when bit 0x8 says it is present. Skipping it
        // unconditionally would read the child from the wrong bytes.
        if ((data[start + 1] & 0x8) == 0) fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return AbstractLibraryNode.ofPage(idpage, idslot);
    }

    /**
     * Reads under a read lock without pinning the page, and returns null when bit 0x4 of byte
     * start+1 marks the child absent.
     */
    public AbstractLibraryNode getLibraryChild() {
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        if ((data[start + 1] & 0x4) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x8) == 0) fs += varLongSizeAt(data, fs);
        // The child's offset depends on both flags. With version space absent, the child starts
        // right after the context varlong.
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return AbstractLibraryNode.ofPage(idpage, idslot);
    }

    /**
     * Adds, resizes or removes the optional child field under bit 0x4, following the same steps as
     * setVersionSpace. Its offset also moves past the version-space field whenever bit 0x8 is
     * clear.
     */
    public void setLibraryChild(AbstractLibraryNode child) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        int oldlen = 0, fo = 0;
        if ((data[start + 1] & 0x4) != 0) {
            // Clearing bit 0x4 first lets a null argument set it again below, so clearing an
            // already absent child changes nothing.
            data[start + 1] &= 0xFFFFFFFB;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x8) == 0) fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (child == null) {
            int fs = start;
            // ++fs addresses byte start+1. Once bit 0x4 is set, later readers skip no child bytes
            // and return null.
            data[++fs] |= 4;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = child.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0L) throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            // The offset is computed fresh because the child was absent; the version-space test
            // reads the current bit 0x8.
            if ((data[start + 1] & 0x8) == 0) fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {

            // If the gap relocates the record, it is resolved again and fo is rebuilt from its
            // distance to start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) throw new AssertionError();
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Writes the last field in the walk, which, like context, is always present and uses 0 for
     * null. Its offset depends on both presence bits, so adding or removing version space or child
     * moves where namebase is found.
     */
    public void setNamebase(NameTable namebase) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) throw new AssertionError();
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x20) == 0) fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Each optional field is skipped only while its absence bit is clear. For example, with
        // 0x8 set and 0x4 clear, only the child varlong is skipped before namebase.
        if ((data[start + 1] & 0x8) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0) fs += varLongSizeAt(data, fs);
        fo = fs;
        // oldlen measures the existing namebase encoding, which is present even when it holds 0.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (namebase == null) {
            encoded = 0L;
        } else {
            long diff = namebase.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {

            // If growing the field relocates the record, it is resolved again and fo is rebuilt
            // from its distance to start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : readFallbackRef();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) throw new AssertionError();
                }
                fo = start + relative;
            }
        }
        // The encoded value, 0 for null, is written into the space sized above.
        writeVarLong(data, fo, encoded);
    }
}
