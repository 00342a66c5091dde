package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Accessors for a node's name, description and library, kept as fields of the node's record in a
 * slotted page. Each record starts with a marker byte, a flag byte (16 set means no name, 8 set
 * means no description) and a third header byte. Then come a varlong, a varint, the optional name,
 * the optional description and the library delta, always in that order.
 */
public abstract class anh extends MinetraDocument {

    /**
     * Computed once when the class loads; when true, the explicit assertion checks below are
     * skipped.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();

    /**
     * Sets the name of the node, as <code>String</code>.
     * @param <code>string</code> - the name that is to be given to the node, or <code>null</code> to clear it.
     * @see #getRawName
     */
    public void setRawName(String string) {
        // Finds the record, resizes the name field in place and writes the new value inline or as
        // a reference into the string store. checkName repeats these steps, so keep the two in
        // step.
        checkWritable();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        // Each slot entry holds the record's start at slotOffset and its end two bytes before it.
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        // A slot whose end does not lie past its start holds no record; error 104 reports the
        // class, page id and slot.
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        // the slot may only refer to the record's actual location
        if (data[start] <= (byte) -127) {
            long id;
            // Marker -128 is followed by a varlong delta from the base id; -127 means the target
            // is the node's current reference. Everything below uses the resolved page, buffer and
            // slot, not the ones first read.
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.getDataForUpdate();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int stringLength;
        int stringLengthStart;
        int stringStart;
        int fo;
        int oldSize = 0;
        fo = 0;
        long rootId = 0;
        // The flag is cleared first because every non-null branch writes a name; the null branch
        // sets it again. oldSize stays 0, so the whole new field is inserted rather than resized.
        if ((data[start+1] & 16) != 0) {
            data[start+1] &= ~16;
        } else {
            // Skip the three header bytes, a varlong and a varint to reach the name field: a
            // varint length followed by that many bytes.
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            stringLength = readVarInt(data, fo);
            stringLengthStart = varIntSize(stringLength);
            stringStart = fs + stringLengthStart;
            oldSize = stringLengthStart + stringLength;
            // A non-empty value whose first byte is zero is an 8-byte reference into the string
            // store, not inline text. The reference is kept so the stored string can be
            // overwritten or released. An empty value is always read as inline.
            if (data[stringStart] == 0 && stringLength > 0) {
                rootId = PageHandle.readLong56(data, stringStart);
            }
        }
        // Clearing sets the flag and removes the length prefix and bytes, so the later fields move
        // down.
        if (string == null) {
            data[start+1] |= 16;
            if (oldSize != 0) {
                removeRange(data, slot, fo, oldSize);
            }
        } else {
            // fo is still 0 only when no name was stored. The offset is the same one computed
            // above, since the flag does not affect the fields before the name.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                fo = fs;
            }
            int size = PageHandle.getStringSize(string);
            boolean largeString = false;
            // Values larger than a ninth of the page go to the string store, and only an 8-byte
            // reference stays in the record. With a 4096-byte page the limit is 455, so a name of
            // encoded size 456 takes 8 bytes plus its length prefix here.
            if (size > getPageSize()/9) {
                largeString = true;
                size = 8;
            }
            stringLength = size;
            stringLengthStart = varIntSize(stringLength);
            size += stringLengthStart;
            // The field is resized to the new prefix-plus-data size; equal sizes need no shift.
            if (size < oldSize) {
                removeRange(data, slot, fo, oldSize - size);
            } else if (size > oldSize) {
                // When insertGap returns true, the code treats the record's location as changed.
                // Page, buffer, slot and start are read again, and fo is rebuilt from its offset
                // inside the record.
                if (insertGap(data, slot, fo, size - oldSize)) {
                    // The offset within the record is what stays valid. For example, fo 40 with
                    // start 30 gives 10; if the record now starts at 200, fo becomes 210.
                    int offset = fo - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    slotOffset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, slotOffset);
                    end = PageHandle.readShort(data, slotOffset-2);
                    if (end <= start) {
                        throw new MinetraException(
                            104, 
                            getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= (byte) -127) {
                        long id;
                        if (data[start] == (byte) -128) {
                            id = getBaseId() + decodeDelta(readVarLong(data, start+1));
                        } else {
                            id = getCurrentRef();
                        }
                        page = pageAt(id);
                        data = page.getDataForUpdate();
                        slot = slotOf(id);
                        if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }
                        slotOffset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, slotOffset);
                        end = PageHandle.readShort(data, slotOffset-2);
                        if (! assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + offset;
                }
            }
            // The length goes before the bytes; for an external value it is 8.
            writeVarInt(data, fo, stringLength);
            fo += stringLengthStart;
            if (largeString) {
                // An existing reference is reused, so the 8 inline bytes stay as they are.
                // Otherwise a new string is stored and its reference is written after the length.
                if (rootId != 0) {
                    overwriteString(getStringStore(), getStringRootId(), rootId, string);
                } else {
                    rootId = writeString(getStringStore(), getStringRootId(), string);
                    // The reference goes into the buffer fetched from the page after writeString,
                    // not the one held before it.
                    PageHandle.writeLong56(page.getDataForUpdate(), fo, rootId);
                }
            } else {
                // A value that was external but now fits inline releases the stored string first.
                // The buffer is then fetched again before the inline write.
                if (rootId != 0) {
                    releaseString(getStringStore(), getStringRootId(), rootId);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, string);
            }
        }
    }

    /**
     * Gets the name of the node.
     * <br> This method returns <code>null</code> if the name is not set.
     *
     * @return <code>String</code> - the name of the node, or <code>null</code>.
     * @see #setRawName
     */
    public String getRawName() {
        // Locates the name field exactly as setRawName does and returns null when flag 16 is set.
        checkReadable();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.readData();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start+1] & 16) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        int stringLength = readVarInt(data, fs);
        fs += varIntSize(stringLength);
        int stringEnd = fs + stringLength;
        // a leading zero byte marks a reference to a string stored outside the page
        if (data[fs] == 0 && stringEnd > fs) {
            // An external value always occupies exactly the 8 reference bytes.
            assert assertionsDisabled || stringEnd - fs == 8;
            long rootId = PageHandle.readLong56(data, fs);
            return readString(getStringStore(), rootId);
        } else {
            return PageHandle.readString(data, fs, stringEnd);
        }
    }
    
    // Stores the name without checking write access.
    private void checkName(String string) {
        // Same layout and steps as setRawName, only without checkWritable; a change to the name
        // field must be made in both.
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.getDataForUpdate();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int stringLength;
        int stringLengthStart;
        int stringStart;
        int fo;
        int oldSize = 0;
        fo = 0;
        long rootId = 0;
        if ((data[start+1] & 16) != 0) {
            data[start+1] &= ~16;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            stringLength = readVarInt(data, fo);
            stringLengthStart = varIntSize(stringLength);
            stringStart = fs + stringLengthStart;
            oldSize = stringLengthStart + stringLength;
            if (data[stringStart] == 0 && stringLength > 0) {
                rootId = PageHandle.readLong56(data, stringStart);
            }
        }
        if (string == null) {
            data[start+1] |= 16;
            if (oldSize != 0) {
                removeRange(data, slot, fo, oldSize);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                fo = fs;
            }
            int size = PageHandle.getStringSize(string);
            boolean largeString = false;
            if (size > getPageSize()/9) {
                largeString = true;
                size = 8;
            }
            stringLength = size;
            stringLengthStart = varIntSize(stringLength);
            size += stringLengthStart;
            if (size < oldSize) {
                removeRange(data, slot, fo, oldSize - size);
            } else if (size > oldSize) {
                if (insertGap(data, slot, fo, size - oldSize)) {
                    int offset = fo - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    slotOffset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, slotOffset);
                    end = PageHandle.readShort(data, slotOffset-2);
                    if (end <= start) {
                        throw new MinetraException(
                            104, 
                            getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= (byte) -127) {
                        long id;
                        if (data[start] == (byte) -128) {
                            id = getBaseId() + decodeDelta(readVarLong(data, start+1));
                        } else {
                            id = getCurrentRef();
                        }
                        page = pageAt(id);
                        data = page.getDataForUpdate();
                        slot = slotOf(id);
                        if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }
                        slotOffset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, slotOffset);
                        end = PageHandle.readShort(data, slotOffset-2);
                        if (! assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + offset;
                }
            }
            writeVarInt(data, fo, stringLength);
            fo += stringLengthStart;
            if (largeString) {
                if (rootId != 0) {
                    overwriteString(getStringStore(), getStringRootId(), rootId, string);
                } else {
                    rootId = writeString(getStringStore(), getStringRootId(), string);
                    PageHandle.writeLong56(page.getDataForUpdate(), fo, rootId);
                }
            } else {
                if (rootId != 0) {
                    releaseString(getStringStore(), getStringRootId(), rootId);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, string);
            }
        }
    }

    /**
     * Gets the description of the document node.
     * @return <code>String</code> - the description, or <code>null</code> if none is set. 
     * @see #setDescription
     */
    public String getDescription() {
        // Checks access as well as readability. The description follows the name field, which is
        // skipped only when flag 16 is clear; flag 8 set means no description.
        checkAccess();
        checkReadable();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.readData();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start+1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start+1] & 16) == 0) {
            // Skip the name's length prefix and its bytes. For example, a name of length 5 with a
            // one-byte prefix moves fs by 6.
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        int stringLength = readVarInt(data, fs);
        fs += varIntSize(stringLength);
        int stringEnd = fs + stringLength;
        // As with the name, a non-empty value starting with a zero byte is a string-store
        // reference.
        if (data[fs] == 0 && stringEnd > fs) {
            assert assertionsDisabled || stringEnd - fs == 8;
            long rootId = PageHandle.readLong56(data, fs);
            return readString(getStringStore(), rootId);
        } else {
            return PageHandle.readString(data, fs, stringEnd);
        }
    }

    /**
     * Sets the description of the node.
     * @param <code>string</code> - the description, or <code>null</code> to clear it. 
     * @see #getDescription
     */
    public void setDescription(String string) {
        // Same steps as setRawName, but using flag 8 and the description field. Its position
        // depends on whether a name is present, so the name is skipped first whenever flag 16 is
        // clear.
        checkWritable();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.getDataForUpdate();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int stringLength;
        int stringLengthStart;
        int stringStart;
        int fo;
        int oldSize = 0;
        fo = 0;
        long rootId = 0;
        // Flag set means no description: it is cleared here, and the null branch sets it again.
        if ((data[start+1] & 8) != 0) {
            data[start+1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            // The name field sits in front of the description only when it is present.
            if ((data[start+1] & 16) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            stringLength = readVarInt(data, fo);
            stringLengthStart = varIntSize(stringLength);
            stringStart = fs + stringLengthStart;
            oldSize = stringLengthStart + stringLength;
            if (data[stringStart] == 0 && stringLength > 0) {
                rootId = PageHandle.readLong56(data, stringStart);
            }
        }
        if (string == null) {
            // Removing the description shifts the library field down.
            data[start+1] |= 8;
            if (oldSize != 0) {
                removeRange(data, slot, fo, oldSize);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                // Computed after flag 8 was cleared, which does not affect this position; only the
                // name flag does.
                if ((data[start+1] & 16) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int size = PageHandle.getStringSize(string);
            boolean largeString = false;
            // Same threshold as for names: more than a ninth of the page goes to the string store.
            if (size > getPageSize()/9) {
                largeString = true;
                size = 8;
            }
            stringLength = size;
            stringLengthStart = varIntSize(stringLength);
            size += stringLengthStart;
            if (size < oldSize) {
                removeRange(data, slot, fo, oldSize - size);
            } else if (size > oldSize) {
                // On relocation the record is found again and fo is rebuilt from its offset, as in
                // setRawName.
                if (insertGap(data, slot, fo, size - oldSize)) {
                    int offset = fo - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    slotOffset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, slotOffset);
                    end = PageHandle.readShort(data, slotOffset-2);
                    if (end <= start) {
                        throw new MinetraException(
                            104, 
                            getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= (byte) -127) {
                        long id;
                        if (data[start] == (byte) -128) {
                            id = getBaseId() + decodeDelta(readVarLong(data, start+1));
                        } else {
                            id = getCurrentRef();
                        }
                        page = pageAt(id);
                        data = page.getDataForUpdate();
                        slot = slotOf(id);
                        if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }
                        slotOffset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, slotOffset);
                        end = PageHandle.readShort(data, slotOffset-2);
                        if (! assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + offset;
                }
            }
            writeVarInt(data, fo, stringLength);
            fo += stringLengthStart;
            // Length 8 was already written, so only the reference bytes or the store contents
            // change.
            if (largeString) {
                if (rootId != 0) {
                    overwriteString(getStringStore(), getStringRootId(), rootId, string);
                } else {
                    rootId = writeString(getStringStore(), getStringRootId(), string);
                    PageHandle.writeLong56(page.getDataForUpdate(), fo, rootId);
                }
            } else {
                if (rootId != 0) {
                    releaseString(getStringStore(), getStringRootId(), rootId);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, string);
            }
        }
    }
    
    // Stores the description without checking write access.
    private void updateDescription(String string) {
        // Same layout and steps as setDescription, only without checkWritable; a change to the
        // description field must be made in both.
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.getDataForUpdate();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int stringLength;
        int stringLengthStart;
        int stringStart;
        int fo;
        int oldSize = 0;
        fo = 0;
        long rootId = 0;
        if ((data[start+1] & 8) != 0) {
            data[start+1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start+1] & 16) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            stringLength = readVarInt(data, fo);
            stringLengthStart = varIntSize(stringLength);
            stringStart = fs + stringLengthStart;
            oldSize = stringLengthStart + stringLength;
            if (data[stringStart] == 0 && stringLength > 0) {
                rootId = PageHandle.readLong56(data, stringStart);
            }
        }
        if (string == null) {
            data[start+1] |= 8;
            if (oldSize != 0) {
                removeRange(data, slot, fo, oldSize);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start+1] & 16) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int size = PageHandle.getStringSize(string);
            boolean largeString = false;
            if (size > getPageSize()/9) {
                largeString = true;
                size = 8;
            }
            stringLength = size;
            stringLengthStart = varIntSize(stringLength);
            size += stringLengthStart;
            if (size < oldSize) {
                removeRange(data, slot, fo, oldSize - size);
            } else if (size > oldSize) {
                if (insertGap(data, slot, fo, size - oldSize)) {
                    int offset = fo - start;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    slotOffset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, slotOffset);
                    end = PageHandle.readShort(data, slotOffset-2);
                    if (end <= start) {
                        throw new MinetraException(
                            104, 
                            getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= (byte) -127) {
                        long id;
                        if (data[start] == (byte) -128) {
                            id = getBaseId() + decodeDelta(readVarLong(data, start+1));
                        } else {
                            id = getCurrentRef();
                        }
                        page = pageAt(id);
                        data = page.getDataForUpdate();
                        slot = slotOf(id);
                        if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }
                        slotOffset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, slotOffset);
                        end = PageHandle.readShort(data, slotOffset-2);
                        if (! assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + offset;
                }
            }
            writeVarInt(data, fo, stringLength);
            fo += stringLengthStart;
            if (largeString) {
                if (rootId != 0) {
                    overwriteString(getStringStore(), getStringRootId(), rootId, string);
                } else {
                    rootId = writeString(getStringStore(), getStringRootId(), string);
                    PageHandle.writeLong56(page.getDataForUpdate(), fo, rootId);
                }
            } else {
                if (rootId != 0) {
                    releaseString(getStringStore(), getStringRootId(), rootId);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, string);
            }
            
        }
    }
    
    /**
     * Sets the library that is assigned to the document node.
     * @param <code>doctype</code> - the library, or <code>null</code> to clear it.
     * @see #getLibrary
     */
    public void setLibrary(LibraryImpl doctype) {
        // The library field is last and always present, with no flag. Its position depends on both
        // the name and description flags. It holds a varlong that getLibrary reads as "no library"
        // when 0.
        checkWritable();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.getDataForUpdate();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldSize = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // Skip the name when present.
        if ((data[start+1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Skip the description when present.
        if ((data[start+1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        // oldSize is the width of the varlong currently stored, so the field can grow or shrink to
        // the new encoding.
        oldSize = varLongSizeAt(data, fo);
        long b = 0;
        // Null is stored as 0, which getLibrary returns as null.
        if (doctype == null) {
            b = 0;
        } else {
            // the library is stored as an offset from this node's base id
            long delta = doctype.getBaseId() - getBaseId();
            // When assertions are enabled, a library with this node's own base id is rejected.
            assert assertionsDisabled || delta != 0 : delta;
            b = encodeDelta(delta);
        }
        // The encoded width depends on the value, so the field is resized before writing.
        int size = varLongSize(b);
        if (size < oldSize) {
            removeRange(data, slot, fo, oldSize - size);
        } else if (size > oldSize) {
            // On relocation the record is found again and fo is rebuilt from its offset within the
            // record.
            if (insertGap(data, slot, fo, size - oldSize)) {
                int offset = fo - start;
                page = getPage();
                data = page.getDataForUpdate();
                slot = getSlot();
                slotOffset = slotOffset(data, slot);
                start = PageHandle.readShort(data, slotOffset);
                end = PageHandle.readShort(data, slotOffset-2);
                if (end <= start) {
                    throw new MinetraException(
                        104, 
                        getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
                }
                if (data[start] <= (byte) -127) {
                    long id;
                    if (data[start] == (byte) -128) {
                        id = getBaseId() + decodeDelta(readVarLong(data, start+1));
                    } else {
                        id = getCurrentRef();
                    }
                    page = pageAt(id);
                    data = page.getDataForUpdate();
                    slot = slotOf(id);
                    if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    slotOffset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, slotOffset);
                    end = PageHandle.readShort(data, slotOffset-2);
                    if (! assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + offset;
            }
        }
        writeVarLong(data, fo, b);
    }


    /**
     * Gets the library that is assigned to the document node.
     * @return <code>DocumentLibrary</code> - the library, or <code>null</code> if none is set.
     * @see #setLibrary
     */
    public LibraryImpl getLibrary() {
        // Reads the library delta that follows the optional name and description fields.
        checkReadable();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotOffset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, slotOffset);
        int end = PageHandle.readShort(data, slotOffset-2);
        if (end <= start) {
            throw new MinetraException(
                104, 
                getClass().getName()+'('+ getPageId() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) -127) {
            long id;
            if (data[start] == (byte) -128) {
                id = getBaseId() + decodeDelta(readVarLong(data, start+1));
            } else {
                id = getCurrentRef();
            }
            page = pageAt(id);
            data = page.readData();
            slot = slotOf(id);
            if (! assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            slotOffset = slotOffset(data, slot);
            start = PageHandle.readShort(data, slotOffset);
            end = PageHandle.readShort(data, slotOffset-2);
            if (! assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start+1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start+1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Zero means no library. Otherwise the decoded delta is added to this node's base id; base
        // id 1000 with a decoded delta of 24 loads the library at id 1024.
        long doctypeId = readVarLong(data, fs);
        if (doctypeId == 0) {
            return null;
        } else {
            long delta = decodeDelta(doctypeId);
            long id = getBaseId() + delta;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return LibraryImpl.load(idpage, idslot);
        }
    }

}
