package minetra;

import com.minetra.error.MinetraException;

/*
 * Node record stored in a slotted page. The accessors below walk the
 * variable-length fields of the record up to the one they read or write;
 * flag bits in the second and third byte of the record tell which optional
 * fields are present or null.
 */
public abstract class AbstractNode extends MinetraDocument {

    public static final boolean assertionsDisabled = !AbstractNode.class.desiredAssertionStatus();

    /**
     * Writes the string field that lies just before the version reference. Its null flag is bit 2
     * of the second byte. Layout changes and the store-or-inline choice mirror setStringValue2.
     */
    private void writeStringValue2(String value) {
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        // The slot entry holds the record start at p and its end two bytes before. An empty or
        // inverted range raises error 104 naming class, page id and slot.
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarding stub rather than the record itself. -128
        // holds a zigzag varlong delta from this node's base id; -127 is resolved through
        // readRefId. Every later offset is taken from the target record.
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.getDataForUpdate();
            slot = slotOf(rId);
            // The short at page offset 27 bounds the slot numbers of that page.
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }
        int oldLength = 0;
        int stringStart = 0;
        long refId = 0;
        // Clearing the null flag first is harmless because the walk below never consults bit 2.
        if ((data[start + 1] & 2) != 0)
            data[start + 1] &= ~2; // field was null
        else {
            // Field walk that every accessor repeats. Flag bits 16, 8, 32 and 4 of the second byte
            // mark length-prefixed fields as absent. Bits 32 and 16 of the third byte mark two
            // varlongs as absent. The order of skips must stay identical in every method, or
            // offsets land mid-field.
            int x = start;
            x += 3;
            x += varLongSizeAt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 16) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            if ((data[start + 1] & 8) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 2] & 32) == 0)
                x += varLongSizeAt(data, x);
            if ((data[start + 2] & 16) == 0)
                x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 1] & 32) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 4) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);

            stringStart = x;
            int oldStringLength = readVarInt(data, x);
            int s = varIntSize(oldStringLength);
            x += s;
            oldLength = s + oldStringLength;
            // A stored-string reference is recognised by a zero first payload byte with a non-zero
            // length. Such payloads are always written with length 8 and a 56-bit reference id.
            if (data[x] == 0 && oldStringLength > 0) { // string kept in the string store
                refId = PageHandle.readLong56(data, x);
            }
        }
        if (value == null) {
            data[start + 1] |= 2; // set null flag
            // The whole encoded field is removed, length prefix and payload. A field that was
            // already null has oldLength 0 and nothing to remove.
            if (oldLength != 0) removeRange(data, slot, stringStart, oldLength); // field was not null
        } else {
            // stringStart stays 0 only when the field was null, since any real offset is at least
            // start + 3. The walk is repeated because the null path never computed it.
            if (stringStart == 0) { // field was null - advance to string
                int x = start;
                x += 3;
                x += varLongSizeAt(data, x);
                x += varIntSizeAt(data, x);
                if ((data[start + 1] & 16) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                if ((data[start + 1] & 8) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                if ((data[start + 2] & 32) == 0)
                    x += varLongSizeAt(data, x);
                if ((data[start + 2] & 16) == 0)
                    x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                if ((data[start + 1] & 32) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                x += varIntSizeAt(data, x);
                if ((data[start + 1] & 4) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                stringStart = x;
            }
            int newStringLength = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Strings longer than a ninth of the page go to the string store and only an 8-byte
            // reference stays in the record. For example, a capacity of 8192 gives a limit of 910,
            // so 911 bytes and more are stored outside.
            if (newStringLength > getPageCapacity() / 9) { // too long to keep in the page
                bigString = true;
                newStringLength = 8;
            }
            int s = varIntSize(newStringLength);
            int newLength = newStringLength + s;

            // Shrinking removes bytes at the field start. The new length and payload are then
            // written over what remains, so it does not matter which old bytes were removed.
            if (newLength < oldLength) {
                removeRange(data, slot, stringStart, oldLength - newLength);
            } else if (newLength > oldLength) { // need more space
                // insertGap returning true means the record may now live elsewhere, so page, slot
                // and start are resolved again and stringStart is rebuilt from its offset within
                // the record. relative must be taken before start is reloaded.
                if (insertGap(data, slot, stringStart, newLength - oldLength)) {
                    int relative = stringStart - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    p = slotOffset(data, slot);
                    start = PageHandle.readShort(data, p);
                    end = PageHandle.readShort(data, p - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
                        page = pageAt(rId);
                        data = page.getDataForUpdate();
                        slot = slotOf(rId);
                        assert slot < PageHandle.readShort(data, 27) : slot;
                        p = slotOffset(data, slot);
                        start = PageHandle.readShort(data, p);
                        end = PageHandle.readShort(data, p - 2);
                        assert end > start;
                    }
                    stringStart = start + relative;
                }
            }

            // The length varint goes first; the payload, inline bytes or 8-byte reference, follows
            // it.
            writeVarInt(data, stringStart, newStringLength);
            stringStart += s;
            if (bigString) { // very long string
                // An existing store entry is overwritten in place, so the reference bytes in the
                // record stay valid and are not rewritten.
                if (refId != 0) { // do overwrite
                    overwriteString(getStringStore(), getStringKey(), refId, value);
                } else { // do insert
                    refId = writeString(getStringStore(), getStringKey(), value);
                    // The buffer is fetched again after the string-store call so the reference
                    // lands in the page's current data.
                    PageHandle.writeLong56(page.getDataForUpdate(), stringStart, refId);
                }
            } else {
                // The new value fits in the page, so a previous store entry is released before the
                // inline bytes replace its reference.
                if (refId != 0) {
                    releaseString(getStringStore(), getStringKey(), refId);
                    // Fetched again after the string-store call before writing inline bytes.
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, stringStart, value);
            }
        }
    }

    /**
     * Returns the version record of this node.
     *
     * @return	the version record, or <code>null</code> if none is set.
     */
    public Record getVersion() {
        ensureReadAccess();
        flushSession();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.readData();
            slot = slotOf(rId);
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }

        int x = start;
        x += 3;
        x += varLongSizeAt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 16) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        if ((data[start + 1] & 8) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 2] & 32) == 0) x += varLongSizeAt(data, x);
        if ((data[start + 2] & 16) == 0) x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 1] & 32) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 4) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        // When bit 2 of the second byte is clear, the string field written by writeStringValue2 is
        // present and lies before the version reference.
        if ((data[start + 1] & 2) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x); // skip value

        long rid = readVarLong(data, x);
        // A stored 0 means no version. setVersion writes 0 for null and asserts a non-zero delta,
        // so a real version never reads back as 0.
        if (rid == 0) return null;
        long value = zigzagDecode(rid);
        // The version is kept as a delta from this node's base id. For example, a version at id
        // 1000 seen from a node at 1003 holds delta -3 before encoding.
        long id = getBaseId() + value;
        PageHandle verPage = pageAt(id);
        int verSlot = slotOf(id);
        return Record.fromPage(verPage, verSlot);
    }

    /**
     * Sets the version record of this node.
     *
     * @param 	version	the version record of the node, or <code>null</code> to clear it.
     */
    public void setVersion(Record version) {
        ensureWriteAccess();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.getDataForUpdate();
            slot = slotOf(rId);
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }
        int oldLength = 0;
        int x = start;
        x += 3;
        x += varLongSizeAt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 16) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        if ((data[start + 1] & 8) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 2] & 32) == 0) x += varLongSizeAt(data, x);
        if ((data[start + 2] & 16) == 0) x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 1] & 32) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 4) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        if ((data[start + 1] & 2) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x); // skip value
        // The current varlong always occupies at least one byte, even when it holds 0 for no
        // version, so oldLength is never 0 here.
        oldLength = varLongSizeAt(data, x);
        long newValue;
        if (version == null) newValue = 0L; 
        else {
            // A version with this node's own base id would encode as 0 and read back as none,
            // which the assert rules out.
            newValue = version.getBaseId() - getBaseId();
            assert newValue != 0 : newValue;
            newValue = zigzagEncode(newValue);
        }
        int newLength = varLongSize(newValue);
        if (newLength < oldLength) {
            removeRange(data, slot, x, oldLength - newLength);
        } else if (newLength > oldLength) { // need more space
            // Same relocation handling as in the string setters: when insertGap returns true, the
            // version field is found again at the same offset from the new record start.
            if (insertGap(data, slot, x, newLength - oldLength)) {
                int relative = x - start;
                page = getPage();
                data = page.getDataForUpdate();
                slot = getSlot();
                p = slotOffset(data, slot);
                start = PageHandle.readShort(data, p);
                end = PageHandle.readShort(data, p - 2);
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
                    page = pageAt(rId);
                    data = page.getDataForUpdate();
                    slot = slotOf(rId);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    p = slotOffset(data, slot);
                    start = PageHandle.readShort(data, p);
                    end = PageHandle.readShort(data, p - 2);
                    assert end > start;
                }
                x = start + relative;
            }
        }

        // x points at the field after any removal or gap, so the new varlong exactly fills the
        // resized space.
        writeVarLong(data, x, newValue);
    }

    /**
     * Stores the version record of this node like {@link #setVersion(Record)},
     * but without checking for write access.
     *
     * @param version	the version record, or <code>null</code> to clear it.
     */
    public void attachVersion(Record version) {
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.getDataForUpdate();
            slot = slotOf(rId);
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }

        int oldLength = 0;
        int x = start;
        x += 3;
        x += varLongSizeAt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 16) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        if ((data[start + 1] & 8) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 2] & 32) == 0) x += varLongSizeAt(data, x);
        if ((data[start + 2] & 16) == 0) x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        x += varLongSizeAt(data, x);
        if ((data[start + 1] & 32) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        x += varIntSizeAt(data, x);
        if ((data[start + 1] & 4) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
        if ((data[start + 1] & 2) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x); // skip value
        oldLength = varLongSizeAt(data, x);
        long newValue;
        if (version == null) newValue = 0L; 
        else {
            newValue = version.getBaseId() - getBaseId();
            assert newValue != 0 : newValue;
            newValue = zigzagEncode(newValue);
        }
        int newLength = varLongSize(newValue);
        if (newLength < oldLength) {
            removeRange(data, slot, x, oldLength - newLength);
        } else if (newLength > oldLength) { // need more space
            if (insertGap(data, slot, x, newLength - oldLength)) {
                int relative = x - start;
                page = getPage();
                data = page.getDataForUpdate();
                slot = getSlot();
                p = slotOffset(data, slot);
                start = PageHandle.readShort(data, p);
                end = PageHandle.readShort(data, p - 2);
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
                    page = pageAt(rId);
                    data = page.getDataForUpdate();
                    slot = slotOf(rId);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    p = slotOffset(data, slot);
                    start = PageHandle.readShort(data, p);
                    end = PageHandle.readShort(data, p - 2);
                    assert end > start;
                }
                x = start + relative;
            }
        }

        writeVarLong(data, x, newValue);
    }

    /**
     * Reads the string field that follows the version reference. It returns null when bit 64 of
     * the third byte is set and fetches from the string store when the payload is a reference.
     */
    public String getStringValue2() {
        ensureReadAccess();
        flushSession();

        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.readData();
            slot = slotOf(rId);
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }
        // Bit 64 of the third byte is the null flag of this string field.
        if ((data[start + 2] & 64) != 0) return null; // check if field is null
        else {
            int x = start;
            x += 3;
            x += varLongSizeAt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 16) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
            if ((data[start + 1] & 8) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 2] & 32) == 0) x += varLongSizeAt(data, x);
            if ((data[start + 2] & 16) == 0) x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 1] & 32) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 4) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x);
            if ((data[start + 1] & 2) == 0) x += varIntSizeAt(data, x) + readVarInt(data, x); // skip value
            // This varlong is the version reference read by getVersion; the string field follows
            // it.
            x += varLongSizeAt(data, x); // skip RID
            int stringLength = readVarInt(data, x);
            int s = varIntSize(stringLength);
            x += s;
            int stringEnd = x + stringLength;
            // stringEnd > x is the same test as a non-zero length. An empty string reads inline
            // and is never taken as a reference.
            if (data[x] == 0 && stringEnd > x) { // string kept in the string store
                assert stringEnd - x == 8;
                long xRid = PageHandle.readLong56(data, x);
                return readString(getStringStore(), xRid);
            }
            return PageHandle.readString(data, x, stringEnd);
        }
    }

    /**
     * Sets the string field after the version reference. null sets the flag and drops the field
     * bytes. Long values go to the string store; shorter ones are stored inline and release any
     * previous store entry.
     */
    public void setStringValue2(String value) {
        ensureWriteAccess();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
            page = pageAt(rId);
            data = page.getDataForUpdate();
            slot = slotOf(rId);
            assert slot < PageHandle.readShort(data, 27) : slot;
            p = slotOffset(data, slot);
            start = PageHandle.readShort(data, p);
            end = PageHandle.readShort(data, p - 2);
            assert end > start;
        }
        int oldLength = 0;
        int stringStart = 0;
        long refId = 0;
        // Clearing the null flag before the walk is harmless. Bit 64 of the third byte governs
        // only this string field, and the walk to it reads other bits.
        if ((data[start + 2] & 64) != 0)
            data[start + 2] &= ~64; // field was null
        else {
            int x = start;
            x += 3;
            x += varLongSizeAt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 16) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            if ((data[start + 1] & 8) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 2] & 32) == 0)
                x += varLongSizeAt(data, x);
            if ((data[start + 2] & 16) == 0)
                x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            x += varLongSizeAt(data, x);
            if ((data[start + 1] & 32) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            x += varIntSizeAt(data, x);
            if ((data[start + 1] & 4) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x);
            if ((data[start + 1] & 2) == 0)
                x += varIntSizeAt(data, x) + readVarInt(data, x); // skip value
            x += varLongSizeAt(data, x); // skip RID

            stringStart = x;
            int oldStringLength = readVarInt(data, x);
            int s = varIntSize(oldStringLength);
            x += s;
            oldLength = s + oldStringLength;
            if (data[x] == 0 && oldStringLength > 0) { // string kept in the string store
                refId = PageHandle.readLong56(data, x);
            }
        }
        if (value == null) {
            // Setting null removes the encoded length and payload. When the field was already
            // null, oldLength is 0 and the record is left as it is.
            data[start + 2] |= 64; // set null flag
            if (oldLength != 0) {
                removeRange(data, slot, stringStart, oldLength); // field was not null
            }
        } else {
            // stringStart is 0 only after a null field, because real offsets are at least start +
            // 3. The walk then locates the insertion point after the version reference.
            if (stringStart == 0) { // field was null - advance to string
                int x = start;
                x += 3;
                x += varLongSizeAt(data, x);
                x += varIntSizeAt(data, x);
                if ((data[start + 1] & 16) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                if ((data[start + 1] & 8) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                if ((data[start + 2] & 32) == 0)
                    x += varLongSizeAt(data, x);
                if ((data[start + 2] & 16) == 0)
                    x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                x += varLongSizeAt(data, x);
                if ((data[start + 1] & 32) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                x += varIntSizeAt(data, x);
                if ((data[start + 1] & 4) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                if ((data[start + 1] & 2) == 0)
                    x += varIntSizeAt(data, x) + readVarInt(data, x);
                x += varLongSizeAt(data, x); // skip RID
                stringStart = x;
            }
            int newStringLength = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Strings over a ninth of page capacity are kept in the string store; the record holds
            // an 8-byte reference. A capacity of 8192 gives a limit of 910 bytes.
            if (newStringLength > getPageCapacity() / 9) { // too long to keep in the page
                bigString = true;
                newStringLength = 8;
            }
            int s = varIntSize(newStringLength);
            int newLength = newStringLength + s;

            // Shrinking trims bytes at the field start, and the rewrite below overwrites whatever
            // remains.
            if (newLength < oldLength) {
                removeRange(data, slot, stringStart, oldLength - newLength);
            } else if (newLength > oldLength) { // need more space
                // insertGap returning true means the record may have moved, so page, slot and
                // start are resolved again and the string position is rebuilt from its offset
                // within the record, taken before start is reloaded.
                if (insertGap(data, slot, stringStart, newLength - oldLength)) {
                    int relative = stringStart - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    p = slotOffset(data, slot);
                    start = PageHandle.readShort(data, p);
                    end = PageHandle.readShort(data, p - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long rId = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, (start + 1))) : readRefId();
                        page = pageAt(rId);
                        data = page.getDataForUpdate();
                        slot = slotOf(rId);
                        assert slot < PageHandle.readShort(data, 27) : slot;
                        p = slotOffset(data, slot);
                        start = PageHandle.readShort(data, p);
                        end = PageHandle.readShort(data, p - 2);
                        assert end > start;
                    }
                    stringStart = start + relative;
                }
            }

            // The length varint is written first and the payload directly after it.
            writeVarInt(data, stringStart, newStringLength);
            stringStart += s;
            if (bigString) { // very long string
                // An existing store entry is overwritten in place, so the reference already in the
                // record stays valid.
                if (refId != 0) { // do overwrite
                    overwriteString(getStringStore(), getStringKey(), refId, value);
                } else { // do insert
                    refId = writeString(getStringStore(), getStringKey(), value);
                    // The buffer is fetched again after the store call so the new reference is
                    // written into the page's current data.
                    PageHandle.writeLong56(page.getDataForUpdate(), stringStart, refId);
                }
            } else {
                // The value now fits inline, so the previous store entry is released before its
                // reference is overwritten.
                if (refId != 0) {
                    releaseString(getStringStore(), getStringKey(), refId);
                    // Fetched again after the string-store call before the inline bytes are
                    // written.
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, stringStart, value);
            }
        }
    }
}
