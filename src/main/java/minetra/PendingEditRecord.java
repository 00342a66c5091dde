/*
 * Stores one pending key/value edit as a variable-length record in a slot of a paged store, and
 * reads or rewrites its fields in place. A record is a flag byte, then an optional zigzag varlong
 * delta to the next record's id, then a varint-prefixed key, then a value that runs to the slot's
 * end. Strings larger than a third of a page (or of getSessionLevel() in the setters) live outside
 * the slot, and only their id is kept. Each accessor first locates the slot, throws OBJECT_DEAD if
 * it is empty and follows one forward reference. writeContent and deserialize/readFields handle
 * the fields in the same order: flag, next, key, value, extra.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PendingEditRecord extends PageNode {
    /**
     * Taken from the class's desired assertion status. When it is true, every assertion check in
     * this class is skipped, so those checks cost nothing in normal runs and only fire when
     * assertions are enabled.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/PendingEditRecord").desiredAssertionStatus();

    /**
     * Passes the page and slot straight to PageNode; no record bytes are read or checked here, so
     * a dead slot is only detected by the first accessor call.
     */
    public PendingEditRecord(final PageHandle p, final int s) {
        super(p, s);
    }
    
    /**
     * Wraps an existing slot without reading it, so this works even for a slot whose record has
     * not been filled yet, as in deserialize.
     */
    public static PendingEdit forSlot(final PageHandle p, final int s) {
        return new PendingEdit(p, s);
    }
    
    /**
     * The type argument t is not used; the result is the same as forSlot(p, s). readFields calls
     * it with a null page purely to get an instance on which to call deserialize.
     */
    public static PendingEdit forSlotTyped(final PageHandle p, final int s, final int t) {
        return new PendingEdit(p, s);
    }
    
    /**
     * Builds a new record: sizes the fields, allocates a slot of that size under the owner's page,
     * then writes the flag byte, key and value. The record always starts without a next reference
     * (0x40 set); setNext adds one later by growing the slot.
     */
    public static PendingEdit create(final AbstractLibraryNode owner, final String keyString, final String valueString, final boolean isDelete) {
        final AbstractSession session = owner.getSession();
        // len counts bytes from the record start; 1 covers the flag byte. The key length varint
        // sits directly after it because no next delta is stored yet.
        int len = 1;
        int offsetNext = len;
        int offsetKeyString = len;
        int lengthKeyString = 0;
        boolean bigKeyString = false;
        final int offsetlengthKeyString = len;
        // For a big key the stored length becomes 8, the size of the id slot. With a page size of
        // 4096 the limit is 4096/3 = 1365, so a key whose size is 2000 is stored externally.
        lengthKeyString = PageHandle.getStringSize(keyString);
        // strings larger than a third of a page are stored separately and referenced by an 8-byte id
        if (lengthKeyString > session.getPageSize() / 3) {
            bigKeyString = true;
            lengthKeyString = 8;
        }
        // Example: a key of size 10 and a value of size 20 give len = 1 + varIntSize(10) + 10 +
        // 20. The value gets no length prefix of its own.
        len += varIntSize(lengthKeyString);
        offsetKeyString = len;
        len += lengthKeyString;
        int offsetValueString = len;
        int lengthValueString = 0;
        boolean bigValueString = false;
        // A null value adds no bytes; the 0x20 flag set below records its absence, and getValue
        // then returns null.
        if (valueString != null) {
            lengthValueString = PageHandle.getStringSize(valueString);
            if (lengthValueString > session.getPageSize() / 3) {
                bigValueString = true;
                lengthValueString = 8;
            }
            len += lengthValueString;
        }
        // The returned position yields both the page (via loadPage) and the slot (via slotOf). The
        // slot directory entry at slotOffset holds the record's start as a short.
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        final int start = PageHandle.readShort(data, offset);
        // flag byte: 0x10 = delete, 0x20 = no value, 0x40 = no next reference
        data[start] = 15;
        data[start] |= (isDelete ? 1 : 0) << 4;
        data[start] |= 0x40;
        // Writes the stored length: the real string size when the key is inline, or 8 when it is
        // stored externally.
        writeVarInt(data, start + offsetlengthKeyString, lengthKeyString);
        // The buffer is fetched again after writeString because that call allocates through the
        // session, and the id must land in the page's current update buffer.
        if (bigKeyString) {
            final long ownerId = owner.getPageId();
            final long stringId = writeString(session, ownerId, keyString);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetKeyString, stringId);
        }
        else {
            PageHandle.writeString(data, start + offsetKeyString, keyString);
        }
        // A null value only sets the flag; no value bytes were reserved for it above.
        if (valueString == null) {
            data[start] |= 0x20;
        }
        else if (bigValueString) {
            final long ownerId = owner.getPageId();
            final long stringId = writeString(session, ownerId, valueString);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetValueString, stringId);
        }
        else {
            PageHandle.writeString(data, start + offsetValueString, valueString);
        }
        return new PendingEdit(page, slot);
    }
    
    /**
     * Reads the delete bit (0x10) of the flag byte, after following a forward reference if the
     * slot holds one.
     */
    public boolean getIsDelete() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // A slot whose end is not past its start holds no record; any access then fails with
        // OBJECT_DEAD and a message naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        // the slot holds a forward reference to the record's actual location
        if (data[start] <= -127) {
            // Flag -128 means the forward target is stored here as a zigzag delta from this
            // object's id; -127 means getForwardPosition() supplies it. In both cases the record
            // is reread from the target page and slot.
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The target slot must be below the short stored at offset 27 of the target page, and
            // the target slot must not be empty.
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        final int fs = start;
        return (data[fs] & 0x10) != 0x0;
    }
    
    /**
     * Returns the next edit in the chain, or null when flag 0x40 says none is stored. The page is
     * pinned and the session flushed before reading.
     */
    public PendingEdit getNextEdit() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start] & 0x40) != 0x0) {
            return null;
        }
        int pos = start;
        pos++;
        // The delta is relative to this record's id. Example: this id is 1000 and the decoded diff
        // is -4, so the next record is at id 996 and its page and slot come from that id.
        final long encoded = readVarLong(data, pos);
        final long diff = zigzagDecode(encoded);
        final long id = this.getObjectId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return PendingEdit.forSlot(idpage, idslot);
    }
    
    /**
     * Points this record at value, or clears the link when value is null. The varlong field is
     * resized in place so that the key and value after it shift with it. The write lock is taken
     * first; assignNext does the same work without it.
     */
    public void setNext(final PendingEdit value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // A missing field is marked by 0x40. The bit is cleared now, and the null branch sets it
        // again, so the flag ends up matching whether a field is stored.
        if ((data[start] & 0x40) != 0x0) {
            final int n = start;
            data[n] &= 0xFFFFFFBF;
        }
        else {
            int pos = start;
            pos++;
            fieldOffset = pos;
            oldlen = varLongSizeAt(data, fieldOffset);
        }
        // Clearing drops exactly the old varlong bytes; when no field existed, oldlen is 0 and
        // nothing is removed.
        if (value == null) {
            final int n2 = start;
            data[n2] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fieldOffset, oldlen);
            }
        }
        else {
            // A zero delta would make the record point to itself, which the assertion rejects.
            final long diff = value.getObjectId() - this.getObjectId();
            if (!PendingEditRecord.assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            final long encoded = zigzagEncode(diff);
            // fieldOffset is still 0 only when no field existed; the new field always goes right
            // after the flag byte.
            if (fieldOffset == 0) {
                int pos2 = start;
                pos2++;
                fieldOffset = pos2;
            }
            // The field grows or shrinks only by the difference in encoded size, so an equal-sized
            // update rewrites in place with no data movement.
            final int len = varLongSize(encoded);
            if (len < oldlen) {
                removeRange(data, slot, fieldOffset, oldlen - len);
            }
            else if (len > oldlen && insertGap(data, slot, fieldOffset, len - oldlen)) {
                // the record was moved while growing; locate it again
                final int relative = fieldOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    final long forwardId = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
                    slotpage = this.pageAt(forwardId);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(forwardId);
                    if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!PendingEditRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            // Writes into the space that was just sized to exactly len bytes.
            writeVarLong(data, fieldOffset, encoded);
        }
    }
    
    /**
     * Same field update as setNext but without taking the write lock; readFields calls it while it
     * fills a record that deserialize has just allocated.
     */
    private void assignNext(final PendingEdit value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fieldOffset = 0;
        if ((data[start] & 0x40) != 0x0) {
            final int n = start;
            data[n] &= 0xFFFFFFBF;
        }
        else {
            int pos = start;
            pos++;
            fieldOffset = pos;
            oldlen = varLongSizeAt(data, fieldOffset);
        }
        if (value == null) {
            final int n2 = start;
            data[n2] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fieldOffset, oldlen);
            }
        }
        else {
            final long diff = value.getObjectId() - this.getObjectId();
            if (!PendingEditRecord.assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            final long encoded = zigzagEncode(diff);
            if (fieldOffset == 0) {
                int pos2 = start;
                pos2++;
                fieldOffset = pos2;
            }
            final int len = varLongSize(encoded);
            if (len < oldlen) {
                removeRange(data, slot, fieldOffset, oldlen - len);
            }
            else if (len > oldlen && insertGap(data, slot, fieldOffset, len - oldlen)) {
                final int relative = fieldOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    final long forwardId = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
                    slotpage = this.pageAt(forwardId);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(forwardId);
                    if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!PendingEditRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarLong(data, fieldOffset, encoded);
        }
    }
    
    /**
     * Skips the flag and any next delta, then reads the key length varint. The key is either
     * inline or an external id, told apart by its first byte.
     */
    public String getKey() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        pos++;
        if ((data[start] & 0x40) == 0x0) {
            pos += varLongSizeAt(data, pos);
        }
        final int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        final int stringend = pos + stringlength;
        // A zero first byte with a non-empty field marks an external string id; the assertion
        // requires such a field to be exactly 8 bytes. An empty key is read inline as an empty
        // range.
        if (data[pos] == 0 && stringend > pos) {
            if (!PendingEditRecord.assertionsDisabled && stringend - pos != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(data, pos);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(data, pos, stringend);
        }
    }
    
    /**
     * Rewrites the key field (length varint plus bytes) in place. The old and new field sizes both
     * include the varint, so removeRange or insertGap shifts the value behind it by the exact
     * difference.
     */
    private void setKey(final String value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // Holds the old external id, or 0 when the old key was inline, so it can be reused or
        // released below.
        long wasBigString = 0L;
        int pos = start;
        pos++;
        if ((data[start] & 0x40) == 0x0) {
            pos += varLongSizeAt(data, pos);
        }
        // Example: an inline old key of length 10 gives oldlen = varIntSize(10) + 10, the full
        // span that will be replaced.
        fieldOffset = pos;
        final int oldLength = readVarInt(data, fieldOffset);
        final int oldLengthSize = varIntSize(oldLength);
        final int oldStart = fieldOffset + oldLengthSize;
        oldlen = oldLengthSize + oldLength;
        if (data[oldStart] == 0 && oldLength > 0) {
            wasBigString = PageHandle.readLong56(data, oldStart);
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // The size limit here is getSessionLevel()/3, not the page size that create uses.
        if (len > this.getSessionLevel() / 3) {
            bigString = true;
            len = 8;
        }
        final int valueLength = len;
        final int valueLengthSize = varIntSize(valueLength);
        // len now covers the varint plus the content, matching how oldlen was measured.
        len += valueLengthSize;
        if (len < oldlen) {
            removeRange(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen && insertGap(data, slot, fieldOffset, len - oldlen)) {
            final int relative = fieldOffset - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
                final long forwardId = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
                slotpage = this.pageAt(forwardId);
                data = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!PendingEditRecord.assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fieldOffset = start + relative;
        }
        // The new length is written first, and the content goes directly after the varint bytes.
        writeVarInt(data, fieldOffset, valueLength);
        fieldOffset += valueLengthSize;
        if (bigString) {
            // An old external string is overwritten under its existing id, so the 8 id bytes
            // already in the slot stay valid and are not rewritten.
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
            }
        }
        else {
            // Going from external to inline frees the old string first. The buffer is then fetched
            // again so that the inline write lands in the page's current update buffer.
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fieldOffset, value);
        }
    }
    
    /**
     * Returns null when flag 0x20 marks no value. Otherwise it skips the flag, any next delta and
     * the key, and reads the value from there up to the record's end.
     */
    public String getValue() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start] & 0x20) != 0x0) {
            return null;
        }
        int pos = start;
        pos++;
        if ((data[start] & 0x40) == 0x0) {
            pos += varLongSizeAt(data, pos);
        }
        // Skips the key field: its varint size plus the length it holds.
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        final int stringend = end;
        // An empty value (pos equal to end) is read inline as an empty range instead of being
        // treated as an external id.
        if (data[pos] == 0 && stringend > pos) {
            if (!PendingEditRecord.assertionsDisabled && stringend - pos != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(data, pos);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(data, pos, stringend);
        }
    }
    
    /**
     * Sets or clears the value, the last field of the record. Its old size is end minus its
     * offset, since it has no length prefix. External strings are reused, created or released to
     * match the new size.
     */
    private void setValue(final String value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0L;
        // No stored value means oldlen stays 0 and fieldOffset is computed later. Clearing 0x20
        // here is undone by the null branch.
        if ((data[start] & 0x20) != 0x0) {
            final int n = start;
            data[n] &= 0xFFFFFFDF;
        }
        else {
            int pos = start;
            pos++;
            if ((data[start] & 0x40) == 0x0) {
                pos += varLongSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            fieldOffset = pos;
            final int oldLength = end - fieldOffset;
            final int oldStart = fieldOffset;
            oldlen = oldLength;
            if (data[oldStart] == 0 && oldLength > 0) {
                wasBigString = PageHandle.readLong56(data, oldStart);
            }
        }
        // Clearing removes the value bytes and then releases any external string, so that string
        // does not outlive the record.
        if (value == null) {
            final int n2 = start;
            data[n2] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fieldOffset, oldlen);
            }
            if (wasBigString != 0) releaseString(this.getSession(), this.getOwnerId(), wasBigString);
        }
        else {
            // Reached when there was no value before; the offset is found the same way, just past
            // the key field.
            if (fieldOffset == 0) {
                int pos2 = start;
                pos2++;
                if ((data[start] & 0x40) == 0x0) {
                    pos2 += varLongSizeAt(data, pos2);
                }
                pos2 += varIntSizeAt(data, pos2) + readVarInt(data, pos2);
                fieldOffset = pos2;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > this.getSessionLevel() / 3) {
                bigString = true;
                len = 8;
            }
            // No varint is involved for the value, so len and oldlen compare only the content
            // bytes (8 for an external id).
            if (len < oldlen) {
                removeRange(data, slot, fieldOffset, oldlen - len);
            }
            else if (len > oldlen && insertGap(data, slot, fieldOffset, len - oldlen)) {
                final int relative = fieldOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    final long forwardId = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
                    slotpage = this.pageAt(forwardId);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(forwardId);
                    if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!PendingEditRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                }
                else {
                    final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if (wasBigString != 0L) {
                    releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }
    }
    
    /**
     * Releases the external key and value strings owned by this record, if any. The slot itself is
     * left unchanged, so this must run before the record is removed while its bytes are still
     * readable.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start + 1;
        if ((data[start] & 0x40) == 0x0) {
            pos += varLongSizeAt(data, pos);
        }
        int keyStart = pos;
        final int keyLength = readVarInt(data, pos);
        keyStart += varIntSize(keyLength);
        // The same zero-first-byte test as getKey marks an external key, which must be 8 bytes
        // long.
        if (data[keyStart] == 0 && keyLength > 0) {
            if (!PendingEditRecord.assertionsDisabled && keyLength != 8) {
                throw new AssertionError(keyLength);
            }
            final long stringId = PageHandle.readLong56(data, keyStart);
            releaseString(this.getSession(), this.getOwnerId(), stringId);
        }
        // Moves past the key field to where the value starts, if one is present.
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start] & 0x20) == 0x0) {
            final int valueStart = pos;
            final int valueLength = end - valueStart;
            if (data[valueStart] == 0 && valueLength > 0) {
                if (!PendingEditRecord.assertionsDisabled && valueLength != 8) {
                    throw new AssertionError(valueLength);
                }
                final long stringId = PageHandle.readLong56(data, valueStart);
                releaseString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
    }
    
    /**
     * Writes the flag byte, then the next edit if flag 0x40 is clear, the key, the value if flag
     * 0x20 is clear, and finally writeExtra. readFields reads them back in this order.
     */
    public void writeContent(final BinaryWriter serializer) throws IOException {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardPosition();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!PendingEditRecord.assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!PendingEditRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        // The flag byte is sent as stored, so the reader can tell from it which optional fields
        // follow.
        int value = data[pos];
        serializer.writeByte((byte)value);
        ++pos;
        if ((data[start] & 0x40) == 0x0) {
            // getNextEdit resolves any forward reference again on its own.
            final PendingEdit value2 = this.getNextEdit();
            serializer.writeValue(value2);
        }
        // getKey and getValue resolve the slot again themselves; data is only used here to test
        // the flags.
        final String value3 = this.getKey();
        serializer.writeString(value3);
        if ((data[start] & 0x20) == 0x0) {
            final String value4 = this.getValue();
            serializer.writeString(value4);
        }
        this.writeExtra(serializer);
    }
    
    /**
     * Reads the flag byte and allocates a small record for it under the deserializer's current
     * owner. It writes the flags into that record and lets readFields fill and grow the remaining
     * fields.
     */
    public PendingEdit deserialize(final BinaryInput deserializer) throws IOException {
        final byte[] flags = new byte[1];
        for (int i = 0; i < 1; ++i) {
            flags[i] = deserializer.readByte();
        }
        final AbstractSession session = deserializer.getCatalog();
        // Reserves 1 byte for the flags, 1 for the next delta only if 0x40 is clear, and 1 for the
        // key length. Later setters grow the slot with insertGap as each field is written.
        int len = 1;
        if ((flags[0] & 0x40) == 0x0) {
            ++len;
        }
        ++len;
        final PageNode owner = deserializer.currentOwner();
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        final int start = PageHandle.readShort(data, offset);
        // The flags must be in place before readFields, because every setter reads flag bits to
        // locate fields.
        for (int j = 0; j < 1; ++j) {
            data[start + j] = flags[j];
        }
        final PendingEdit object = new PendingEdit(page, slot);
        final PendingEditRecord store = object;
        store.readFields(deserializer, flags);
        return object;
    }
    
    /**
     * Fields are filled in slot order: next, key, value. setKey finds the key after the next
     * field, and setValue finds the value after the key, so changing this order would read wrong
     * offsets.
     */
    private void readFields(final BinaryInput deserializer, final byte[] flags) throws IOException {
        if ((flags[0] & 0x40) == 0x0) {
            // A type byte of -128 means the writer stored no next edit. Any other value starts a
            // nested record, which is deserialized and allocated in turn.
            final int type = deserializer.readByte();
            PendingEdit value;
            if (type == -128) {
                value = null;
            }
            else {
                // A placeholder with a null page is made only so deserialize can be called on it;
                // the returned object is the newly allocated record.
                final PendingEdit dummy = PendingEdit.forSlotTyped((PageHandle) null, 0, type);
                value = dummy.deserialize(deserializer);
            }
            this.assignNext(value);
        }
        final String value2 = deserializer.readString();
        this.setKey(value2);
        // The value is read only if flag 0x20 is clear; otherwise the record keeps no value bytes.
        if ((flags[0] & 0x20) == 0x0) {
            final String value3 = deserializer.readString();
            this.setValue(value3);
        }
        this.readExtra(deserializer);
    }

    // Callers open these records under these names too.

    public static PendingEdit open(final PageHandle p, final int s) {
        // Same result as forSlot(p, s).
        return forSlot(p, s);
    }

    /**
     * Same result as forSlotTyped, which does not use t.
     */
    public static PendingEdit openTyped(final PageHandle p, final int s, final int t) {
        return forSlotTyped(p, s, t);
    }

    /**
     * Same result as deserialize on this instance.
     */
    public PendingEdit readRecord(final BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }
}
