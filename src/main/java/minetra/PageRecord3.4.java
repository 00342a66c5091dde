package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Accessors for fields packed into a slotted-page record. Each one finds the slot, follows a
 * forwarding entry if there is one, and then walks the variable-length fields from the record
 * start to reach its own field.
 */
public abstract class PageRecord3 extends AbstractNodeDocument {
    /**
     * This is evaluated once at class load. When it is true, every assertion branch below is
     * skipped, including the checks on forwarded slots.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr").desiredAssertionStatus();

    public void setNodeHandle(NodeHandle value) {
        checkWritable();
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        // A slot whose end does not exceed its start holds no record bytes, and parsing it would
        // read unrelated data. It fails with error 104, naming the class, record id and slot.
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        // record has been moved: follow the forwarding reference
        if (data[start] <= -127) {
            // A first byte of -128 means the target is a relative offset from this object's id. A
            // first byte of -127 means it comes from readParentReference. Any other value at or
            // below -127 cannot occur in a byte, so these are the only two forwarding forms.
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            // The forwarded slot must be below the value stored at page offset 27, and the target
            // slot must not be empty. Both checks only run with assertions enabled.
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // skip the preceding fields of the record
        int fs = start;
        // The record begins with three header bytes. Bits in bytes 1 and 2 mark optional fields,
        // so every skip below must follow the same order as the writer.
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // A clear 0x40 or 0x20 bit in header byte 1 means a length-prefixed field is present, and
        // the whole field is skipped (prefix size plus length). A set bit means the field is
        // absent and takes no bytes.
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Header byte 2 uses the same bit convention, but here it governs single varlong fields.
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // fo now points at the node handle, the fourth varlong of the trailing group. The string
        // accessors skip this same varlong to reach the encoding, so a change in its width shifts
        // every later field.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        // Null is stored as 0. A handle is stored as the zigzag-encoded difference between its
        // object id and this object's id, so nearby nodes encode in few bytes.
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would mean a node referring to itself. Excluding it keeps 0 free
            // to mean null.
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // The record is resized in place to the new varlong width. For example, if the old value
        // took 3 bytes and the new one takes 1, removeRange drops 2 bytes at fo before the write.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                        new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                        .append(")").toString());
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            // The write must use the re-resolved data array and offset. The earlier ones may refer
            // to the record's old location.
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Same field write as setNodeHandle but without checkWritable, so the caller must already have
     * established write access.
     */
    private void writeNodeHandle(NodeHandle value) {
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                        new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                        .append(")").toString());
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Returns null when header flag 0x80 is set. Otherwise it returns the inline string or loads
     * the separately stored one by id.
     */
    public String getEncoding() {
        ensureReadLock();
        flushSession();
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // flag 0x80 marks a missing encoding
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The encoding is stored as a varint byte length followed by that many bytes. The length
        // prefix is skipped before the bytes are decoded.
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte means the string is stored elsewhere and only its id is kept here
        if (data[fs] == 0 && stringend > fs) {
            // An out-of-line string always occupies exactly 8 bytes holding its id. The stringend
            // > fs guard keeps an empty string from reading the next field's first byte.
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = SlotPage.readLong(data, fs);
            return readString(getSession(), stringId);
        }
        return SlotPage.decodeString(data, fs, stringend);
    }

    /**
     * Three cases are handled. A null value sets flag 0x80 and removes the stored bytes. A short
     * value is stored inline. A long value is stored separately, and only its 8-byte id is kept in
     * the record.
     */
    public void setEncoding(String value) {
        checkWritable();
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // fo == 0 means the field has not been located yet. A real field offset is always at least
        // start + 3, so 0 cannot be a valid position.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // With no encoding stored, the flag is cleared first and oldlen stays 0. If value is null
        // the flag is set again below, and nothing is removed.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // The stringlength > 0 guard keeps an empty inline string from reading the next
            // field's byte as a marker. wasBigString keeps the old id so that it can be reused or
            // released.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = SlotPage.readLong(data, stringstart);
            }
        }
        // For null, the field's bytes are removed entirely. getEncoding and getCount then rely on
        // flag 0x80 to skip nothing.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // This recomputes the field position when there was no prior encoding. The walk
            // matches the one in the else branch above.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            // Inline strings longer than a seventh of the maximum slot size go out of line. For
            // example, with a maximum slot size of 4096 the limit is 585, so a 586-byte encoding
            // is stored as an 8-byte id.
            int len = SlotPage.encodedLength(value);
            boolean bigString = false;
            // long strings are stored separately and referenced by an 8-byte id
            if (len > getMaxSlotSize() / 7) {
                bigString = true;
                len = 8;
            }
            // The new field size is the payload plus its length prefix. For example, a 20-byte
            // string with a 1-byte prefix gives 21. Against an oldlen of 25, removeRange drops 4
            // bytes.
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ")
                            .append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = SlotPage.readShort(data, offset);
                    end = SlotPage.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // The length prefix is written first, then fo moves past it to the payload. Inline and
            // id payloads share the same prefix format.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // When an out-of-line string already exists, its id is reused and overwritten. Old
                // and new field sizes are both prefix plus 8, so the stored id bytes stay valid.
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // The page bytes are fetched again after writeString rather than reusing data,
                    // since storing the string goes through the session first.
                    SlotPage.writeLong(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                // Switching from out-of-line to inline releases the old separate string. The page
                // bytes are then fetched again before encoding.
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                SlotPage.encodeString(data, fo, value);
            }
        }
    }

    /**
     * Same logic as setEncoding but without checkWritable. Callers must already hold write access.
     */
    private void replaceString(String value) {
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = SlotPage.readLong(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = SlotPage.encodedLength(value);
            boolean bigString = false;
            if (len > getMaxSlotSize() / 7) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ")
                            .append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = SlotPage.readShort(data, offset);
                    end = SlotPage.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    SlotPage.writeLong(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                SlotPage.encodeString(data, fo, value);
            }
        }
    }

    /**
     * The count is the varint that follows the encoding field. Its position therefore depends on
     * both the node handle width and whether an encoding is present.
     */
    public int getCount() {
        ensureReadLock();
        flushSession();
        SlotPage slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + decodeOffset(readRelativeOffset(data, start + 1)) : readParentReference();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // skip the encoding string when present
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // When flag 0x80 is set, the count sits right after the last varlong, because a null
        // encoding leaves no bytes.
        return readVarInt(data, fs);
    }
}
