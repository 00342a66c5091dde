package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Accessors for fields of a record held in a slotted page. Each one finds the record through its
 * slot, follows at most one forward and walks the variable-length fields in a fixed order. It then
 * reads or rewrites one field. Link fields hold a target id as a varlong of its difference from
 * baseId().
 */
public abstract class PageRecord3 extends AbstractNodeDocument {

    /**
     * Evaluated once when the class loads. When true, every AssertionError check below is skipped.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr").desiredAssertionStatus();

    // section: referencing

    public ShortMapEntry getRef() {
        // Returns the reference field of this record, or null when header flag 0x20 is set.
        ensureReadable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        // The slot entry holds the record start and the two bytes below it hold the end. The end
        // must be greater than the start.
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        // An empty or inverted range raises error 104, with the class name, object id and slot in
        // the message.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        // a first byte of -128 or -127 means the record lives in another slot
        if (at[start] <= -127) {
            long movedId;
            // -128 stores the target as a varlong difference from baseId() at start + 1. With
            // baseId() 1000 and a decoded delta of -3 the target id is 997. -127 takes the target
            // from selfRef() instead.
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            // After one forward hop the target is used as it is, and its first byte is not checked
            // for a further forward. The slot must be below the 16-bit value at byte 27 of the
            // target page. This check and the range check below run only with assertions on,
            // unlike the exception thrown for the home slot.
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        // flag 0x20 in the third header byte: no reference stored
        if ((at[start + 2] & 0x20) != 0)
            return null;
        // skip the fields stored before the reference
        int pos = start;
        // The first three bytes are the header. Its bytes at start + 1 and start + 2 carry flags
        // that decide which later fields exist.
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        // A set bit 0x40 in header byte 1 means this varint and varlong pair is absent. Bit 0x20
        // does the same for the next pair.
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        // A set bit 0x40 in header byte 2 means this byte field is absent.
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        // This walk is repeated in every accessor below, and all copies must skip the same fields
        // in the same order. A change to the layout has to be made in each of them.
        int refPos = pos;
        // Presence comes from flag 0x20 alone, so the stored value is not tested for 0 here. The
        // fields read by the later accessors are tested for 0.
        long stored = readVarLong(at, refPos);
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return ShortMapEntry.forSlot(targetPage, targetSlot);
    }

    /**
     * Stores or clears the reference field, growing or shrinking the record by the change in
     * encoded length.
     */
    public void setRef(ShortMapEntry dompointer) {
        PageHandle pagehandle = currentPage();
        // Writers take the page for update, and a forward target below is taken for update too.
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            // The bytes being changed belong to the target record, so its page is also taken for
            // update.
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        // When the no-reference flag is set it is cleared here. 0xdf clears only bit 0x20, so 0x64
        // becomes 0x44. oldLen and fieldPos then stay 0, and fieldPos 0 tells the code below that
        // the field position still has to be found.
        if ((at[start + 2] & 0x20) != 0)
            at[start + 2] &= 0xdf;
        else {
            int pos = start;
            pos += 3;
            pos += byteFieldSize(at, pos);
            pos += varIntFieldSize(at, pos);
            if ((at[start + 1] & 0x40) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            if ((at[start + 1] & 0x20) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            if ((at[start + 2] & 0x40) == 0)
                pos += byteFieldSize(at, pos);
            fieldPos = pos;
            oldLen = byteFieldSize(at, fieldPos);
        }
        // A null pointer sets the flag again, so a record that had no reference ends as it began.
        // Only a field that existed, with oldLen not 0, gives its bytes back.
        if (dompointer == null) {
            int flagPos = start;
            flagPos += 2;
            at[flagPos] |= 0x20;
            if (oldLen != 0)
                removeRange(at, slot, fieldPos, oldLen);
            return;
        }
        // Stored as the difference between base ids. The assertion rules out a target that shares
        // this record's base id.
        long diff = dompointer.baseId() - baseId();
        if (!assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        long encodedRef = zigzag(diff);
        // Reached with fieldPos 0 only when the flag was set and no field bytes exist. This walk
        // finds where the new field is inserted.
        if (fieldPos == 0) {
            int pos = start;
            pos += 3;
            pos += byteFieldSize(at, pos);
            pos += varIntFieldSize(at, pos);
            if ((at[start + 1] & 0x40) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            if ((at[start + 1] & 0x20) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            if ((at[start + 2] & 0x40) == 0)
                pos += byteFieldSize(at, pos);
            fieldPos = pos;
        }
        int newLen = varLongSize(encodedRef);
        // The field is resized to the length of the new value before anything is written.
        // Shrinking goes through removeRange in place, while growing may relocate the record.
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                // the record may have moved while growing; locate it again
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    // The field offset is taken relative to the old start before start is re-read.
                    // With start 120 and fieldPos 140 the offset is 20, so if the record now
                    // starts at 300 the value is written at 320.
                    int relative = fieldPos - start;
                    // insertGap returned true, so the record has been relocated. It is found again
                    // from its home slot, and that slot may now forward elsewhere, so the full
                    // lookup including the forward hop is repeated.
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        // Written only after the resize, so exactly newLen bytes are reserved at fieldPos for the
        // value.
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Stores the name-base field. Null is written as 0, which the reader returns as null.
     */
    public void setNamebase(NameBase namebase) {
        ensureWritable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        // The reference field lies before this one only when flag 0x20 is clear, so skipping it
        // depends on that flag.
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        fieldPos = pos;
        // The walk always lands on this field, so unlike the reference it is resized but never
        // inserted or dropped.
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (namebase == null)
            encodedRef = 0L;
        else {
            // Readers return null for a stored 0, so a target with this record's own base id is
            // asserted against.
            long diff = namebase.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                // Same relocation handling as in setRef, with the offset relative to start carried
                // across the move.
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the name-base field and returns null when the stored value is 0.
     */
    public NameBase newNamebase() {
        ensureReadable();
        PageHandle pagehandle = currentPage();
        // Readers use the plain page bytes, including for a forward target.
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return NameBase.forSlot(targetPage, targetSlot);
    }

    /**
     * Reads the DOM link, the field after the name-base field, and returns null when the stored
     * value is 0.
     */
    public DomNode getDomLink() {
        // Loads the whole object before the read check. The other link readers follow the same
        // order.
        ensureFullyLoaded();
        ensureReadable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skips the name-base field.
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return DomNode.forSlot(targetPage, targetSlot);
    }

    /**
     * Stores the DOM link, with the same null and resize rules as setNamebase.
     */
    public void setDomLink(DomNode domLink) {
        ensureWritable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skips the name-base field.
        pos += byteFieldSize(at, pos);
        fieldPos = pos;
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (domLink == null)
            encodedRef = 0L;
        else {
            long diff = domLink.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the deep link, the field after the DOM link, and returns null when the stored value is
     * 0.
     */
    public DomNode getDomDeepLink() {
        ensureFullyLoaded();
        ensureReadable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skips the name-base and DOM link fields.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return DomNode.forSlot(targetPage, targetSlot);
    }

    /**
     * Stores the deep link, with the same null and resize rules as setDomLink.
     */
    public void setDomDeepLink(DomNode domDeepLink) {
        ensureWritable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skips the name-base and DOM link fields.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        fieldPos = pos;
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (domDeepLink == null)
            encodedRef = 0L;
        else {
            long diff = domDeepLink.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the container info, the field after the deep link, and returns null when the stored
     * value is 0.
     */
    public HashedStringMap getContainerInfo() {
        ensureFullyLoaded();
        ensureReadable();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skips the name-base, DOM link and deep link fields.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return HashedStringMap.forSlot(targetPage, targetSlot);
    }
}
