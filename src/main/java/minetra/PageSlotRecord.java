/*
 * Reads and writes a record kept in one slot of a page. The record holds a header byte, then an
 * optional reference to another record stored as a variable-length difference of object ids, then
 * a name. The name is stored inline or, when too large, as the 8-byte id of a separately stored
 * string. Every accessor first finds the record bytes through the slot table, rejects a dead slot
 * and follows a forwarding marker to the record's current place. Writers resize a field in place
 * with removeRange or insertGap, and locate the record again whenever insertGap reports a
 * relocation. writeContent and deserialize handle header, reference, name and extra data in the
 * same order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PageSlotRecord extends PageNode {
    public PageSlotRecord(PageHandle page, int slot) {
        super(page, slot);
    }
    /**
     * Wraps an existing slot; no record bytes are read or written.
     */
    public static PageSlot of(PageHandle page, int slot) {
        return new PageSlot(page, slot);
    }
    public static PageSlot ofTyped(PageHandle page, int slot, int type) {
        return new PageSlot(page, slot);
    }
    /**
     * Allocates a new record under the owner's page and fills it with a header marked as having no
     * reference, followed by the name. The length is one header byte plus the name's encoded size,
     * or plus 8 when the name goes to separate storage. With a page size of 4096, a name whose
     * encoded size is 3000 exceeds 2048, so the record is 9 bytes and holds only the string id.
     */
    public static PageSlot createEntry(AbstractNodeDocument owner, String name) {
        AbstractSession session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        lengthName = PageHandle.getStringSize(name);
        // names longer than half a page are stored separately and referenced by id
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len +=  lengthName;
        // The returned value is used both to load the page and to derive the slot of the new
        // record.
        long pageNo = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, pageNo);
        int slot = slotOf(pageNo);
        byte[] bytes = page.getDataForUpdate();
        int offset = slotOffset(bytes, slot);
        // The slot table entry holds the record's start offset; the short two bytes before it
        // holds the end offset.
        int start = PageHandle.readShort(bytes, offset);
        // The header starts from a fixed value before the no-reference flag is added, so no
        // reference bytes are reserved and the name begins right after the header.
        bytes[start] = 63;
        // flag 64: no reference stored
        bytes[start] |= 64;
        if (bigName) {
            long ownerId = owner.getPageId();
            long stringId = writeString(session, ownerId, name);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetName, stringId);
        } else {
            PageHandle.writeString(bytes, start + offsetName, name);
        }
        return new PageSlot(page, slot);
    }
    /**
     * Pins the page and flushes the session before reading, then resolves the record's location.
     * Returns null when flag 64 is set. Otherwise the field after the header holds a
     * zigzag-encoded difference that is added to this record's own object id. For example, own id
     * 1000 with a decoded difference of 5 gives target 1005, and -3 gives 997.
     */
    public PageSlot getRef() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // A slot whose end offset is not past its start holds no live record, so access fails with
        // OBJECT_DEAD naming the class, page and slot.
        int end = PageHandle.readShort(bytes, offset -2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // the record was moved; follow the forward reference to its current slot
        if (bytes[start] <= -127) {
            // A header of -128 keeps the new position as an id difference right after the header;
            // -127 takes it from getForwardedPosition instead.
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.readData();
            slot = slotOf(refPos);
            // The short at offset 27 of the target page must exceed the slot index taken from the
            // forwarded position.
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        // Flag 64 set means the record carries no reference bytes at all.
        if ((bytes[start] & 64) != 0) return null;
        int pos = start;
        ++pos;
        long delta = readVarLong(bytes, pos);
        long diff = zigzagDecode(delta);
        long targetId = getObjectId() + diff;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return PageSlot.of(targetPage, targetSlot);
    }
    /**
     * Stores value as this record's reference, resizing the difference field in place. Unlike
     * getRef, it unpins the page first. A null value sets flag 64 and removes any old field bytes.
     * Otherwise the field sits directly after the header byte.
     */
    public void setRef(PageSlot value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // No field exists yet, so clearing the flag makes the header announce a reference; oldlen
        // stays 0 and fieldPos is set further down.
        if ((bytes[start] & 64) != 0) {
            bytes[start] &= ~64;
        } else {
            int pos = start;
            ++pos;
            fieldPos = pos;
            oldlen = varLongSizeAt(bytes, fieldPos);
        }
        if (value == null) {
            int pos = start;
            bytes[pos] |= 64;
            // oldlen is 0 when no field existed, so nothing is removed in that case.
            if (oldlen != 0) removeRange(bytes, slot, fieldPos, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // A record never refers to itself, so the difference must be nonzero.
        assert diff != 0L : diff;
        long delta = zigzagEncode(diff);
        if (fieldPos == 0) {
            int pos = start;
            ++pos;
            fieldPos = pos;
        }
        int len = varLongSize(delta);
        // Only the size difference is removed or inserted at fieldPos, and writeVarLong then
        // overwrites the remaining bytes. Going from 3 stored bytes to 1 removes 2; going from 1
        // to 2 inserts 1.
        if (len < oldlen) {
            removeRange(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fieldPos, len - oldlen)) {
            // the record was relocated while growing; locate it again
            int relative = fieldPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
                slotpage = pageAt(refPos);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refPos);
                assert slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, (offset - 2));
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong(bytes, fieldPos, delta);
    }
    /**
     * Makes the same layout change as setRef but without unpinning the page. deserializeBody uses
     * it to set the reference of a freshly allocated record.
     */
    private void assignRef(PageSlot value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        if ((bytes[start] & 64) != 0) {
            bytes[start] &= ~64;
        } else {
            int pos = start;
            ++pos;
            fieldPos = pos;
            oldlen = varLongSizeAt(bytes, fieldPos);
        }
        if (value == null) {
            int pos = start;
            bytes[pos] |= 64;
            if (oldlen != 0) removeRange(bytes, slot, fieldPos, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long delta = zigzagEncode(diff);
        if (fieldPos == 0) {
            int pos = start;
            ++pos;
            fieldPos = pos;
        }
        int len = varLongSize(delta);
        if (len < oldlen) {
            removeRange(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
                slotpage = pageAt(refPos);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refPos);
                assert slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, (offset - 2));
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong(bytes, fieldPos, delta);
    }
    /**
     * Pins and flushes like getRef, then skips the header and, if present, the reference field.
     * The name occupies the rest of the record up to its end offset.
     */
    public String getName() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int pos = start;
        ++pos;
        if ((bytes[start] & 64) == 0) pos += varLongSizeAt(bytes, pos);
        int stringEnd = end;
        // a leading zero byte marks the id of a separately stored string
        if (bytes[pos] == 0 && stringEnd > pos) {
            // A separately stored name is expected to occupy exactly 8 bytes in the record.
            assert stringEnd - pos == 8;
            long stringId = PageHandle.readLong56(bytes, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(bytes, pos, stringEnd);
    }
    /**
     * Replaces the name field, which runs from after the reference to the record's end. A value
     * whose encoded size exceeds half of getSessionLevel() is kept as an 8-byte string id. Old and
     * new layouts are reconciled after resizing. For example, a large value replacing a 10-byte
     * inline name shrinks the field by 2 bytes and receives a new string id.
     */
    private void writeString(String value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        int pos = start;
        ++pos;
        if ((bytes[start] & 64) == 0) pos += varLongSizeAt(bytes, pos);
        int stringlength = end - (fieldPos = pos);
        int stringstart = fieldPos;
        oldlen = stringlength;
        // A leading zero byte in a nonempty field marks a stored string id, which must then be
        // reused or released.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        boolean bigString = false;
        int len = PageHandle.getStringSize(value);
        if (len > getSessionLevel() / 2) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen) {
            removeRange(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
                slotpage = pageAt(refPos);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refPos);
                assert slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, (offset - 2));
                assert end > start;
            }
            fieldPos = start + relative;
        }
        if (bigString) {
            if (wasBigString != 0L) {
                // Old and new fields are both 8-byte ids, so no resize happened and the existing
                // id is overwritten in place rather than allocated anew.
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                // The old separate string is released because the new value fits inline; the
                // update array is requested again before writing it.
                releaseString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fieldPos, value);
        }
    }
    /**
     * Releases the separately stored name, if there is one, so that it goes away together with
     * this record; inline names need no cleanup.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int pos = start;
        ++pos;
        if ((bytes[start] & 64) == 0) pos += varLongSizeAt(bytes, pos);
        int stringstart = pos;
        int stringlength = end - stringstart;
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = PageHandle.readLong56(bytes, stringstart);
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }
    /**
     * Emits the header byte, then the reference when flag 64 is clear, then the name, and finally
     * writeExtra's data; deserialize reads them back in that order. getRef and getName each locate
     * the record again, including pinning and a session flush.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refPos = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, (start + 1))) : getForwardedPosition();
            slotpage = pageAt(refPos);
            bytes = slotpage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, (offset - 2));
            assert end > start;
        }
        int pos = start;
        // The header is taken after any forwarding is followed, so the flags written are those of
        // the record's current location.
        int typeByte = bytes[pos];
        serializer.writeByte((byte)typeByte);
        ++pos;
        if ((bytes[start] & 64) == 0) {
            PageSlot refSlot = getRef();
            serializer.writeValue(refSlot);
        }
        String text = getName();
        serializer.writeString(text);
        writeExtra(serializer);
    }
    /**
     * Reads the header byte, allocates a new record under the deserializer's current owner, and
     * copies the header into the record before filling the body. The initial length is one byte,
     * plus one when a reference follows. assignRef and writeString then grow the record to the
     * sizes actually needed.
     */
    public PageSlot deserialize(BinaryInput deserializer) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        int i = 0;
        while (i < numflags) {
            flags[i] = deserializer.readByte();
            ++i;
        }
        AbstractSession session = deserializer.getCatalog();
        int len = 1;
        if ((flags[0] & 64) == 0) ++len;
        PageNode owner = deserializer.currentOwner();
        long pageNo = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, pageNo);
        int slot = slotOf(pageNo);
        byte[] bytes = page.getDataForUpdate();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        i = 0;
        while (i < numflags) {
            bytes[start + i] = flags[i];
            ++i;
        }
        PageSlot object = new PageSlot(page, slot);
        PageSlotRecord store = object;
        store.deserializeBody(deserializer, flags);
        return object;
    }
    /**
     * Reads the reference, then the name, then extra data, matching writeContent. A type byte of
     * -128 gives a null reference. Any other type builds a PageSlot with no page only to call
     * deserialize, which returns the referenced record. That record therefore exists, and has an
     * object id, before assignRef computes the difference.
     */
    private void deserializeBody(BinaryInput deserializer, byte[] flags) throws IOException {
        PageSlot ref;
        PageSlot dummy;
        if ((flags[0] & 64) == 0) {
            int type = deserializer.readByte();
            if (type == -128) {
                ref = null;
            } else {
                dummy = PageSlot.ofTyped(null, 0, type);
                ref = dummy.deserialize(deserializer);
            }
            assignRef(ref);
        }
        String text = deserializer.readString();
        // Going through writeString lets a long name be moved to separate storage exactly as when
        // it is set directly.
        writeString(text);
        readExtra(deserializer);
    }
}
