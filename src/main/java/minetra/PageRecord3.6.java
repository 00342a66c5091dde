package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record accessor for a slotted page record that starts with three flag bytes, followed by fixed
 * and optional fields and a trailing string field. A set flag bit marks its field as absent. Every
 * method here walks the same field order, and they must be changed together.
 */
public abstract class PageRecord3 extends AbstractNodeDocument {

    /**
     * Stores value in the trailing string field, or marks the field absent when value is null. A
     * string longer than getMaxInlineLength() / 7 is stored out of line, and only its 8-byte
     * reference stays in the record. The record can be resized or relocated on the way.
     */
    public void setStringValue2(String value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // The slot table holds the record's end two bytes below its start. An empty or inverted
        // range means the slot does not hold a live record.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record has moved; follow the reference to its current location
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            // The short at offset 27 bounds the valid slot numbers on the target page.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // Bit 0x80 of the third flag byte means the trailing string is absent, so there are no old
        // bytes to measure. The bit is cleared now and set again below if value is null.
        if ((data[start + 2] & 0x80) != 0) {
            data[start + 2] &= ~0x80;
        } else {
            // Skip every field ahead of the trailing string. Varints and varlongs add their
            // encoded size. A string field adds its varint length prefix plus that many bytes, but
            // only when its flag bit is clear. This order must match the other walks in this class
            // and the size count in deserialize.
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
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fo = fs;
            // The trailing string has no length prefix and runs up to the record end.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            // A nonempty field whose first byte is 0 holds the reference to an out-of-line string
            // rather than inline text.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 0x80;
            // An oldlen of 0 means the field was absent or empty, so no bytes need removing.
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // A fo of 0 means the field was absent and its offset was never computed. A real
            // offset is at least start + 3, so 0 cannot be mistaken for one.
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
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // strings too long to inline are stored apart and referenced by an 8-byte id
            if (len > getMaxInlineLength() / 7) {
                // Reserve 8 bytes for the reference. For example, if getMaxInlineLength() returned
                // 700, any string over 100 bytes would take 8 bytes in the record whatever its
                // length.
                bigString = true;
                len = 8;
            }
            // Resize the field in place at fo. Equal lengths leave the record untouched.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // the record may have been relocated; find it again
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = loadPage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                // Relocation keeps the record's bytes, so the field's distance from the record
                // start still holds.
                fo = start + relative;
            }
            if (bigString) {
                // A previous reference always had length 8, and len is 8 here, so no resize
                // happened. The reference bytes stay as they are and only the stored string is
                // replaced.
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // Take the array from slotpage, which was re-resolved if the record moved.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // The out-of-line string is released before its reference bytes are
                    // overwritten by inline text. The array is fetched again before writing.
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Same steps as setStringValue2, without the checkWritable call. deserializeFields uses it to
     * fill a record it has just created.
     */
    private void storeStringValue(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 2] & 0x80) != 0) {
            data[start + 2] &= ~0x80;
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
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 0x80;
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
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getMaxInlineLength() / 7) {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = loadPage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Releases the out-of-line storage of every present string field that holds a reference: the
     * five length-prefixed fields and the trailing one. Page data is only read, so the reference
     * bytes remain in the record afterwards.
     */
    public void releaseLargeStrings() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start + 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            // Each field is inspected before fs moves past it. The content starts after the varint
            // length prefix.
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                // A reference always occupies exactly 8 bytes.
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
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
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x80) == 0) {
            // The trailing string has no prefix, so its length comes from the record end.
            int stringstart = fs;
            int stringlength = end - stringstart;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the segment id and the three flag bytes, then each field whose flag bit is clear,
     * then the extra and tail data. deserializeFields reads in exactly this order, so both must
     * change together.
     */
    public void serialize2(BinaryWriter serializer) throws IOException {
        serializer.writeString(getSegment().getId());
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // the three flag bytes at the start of the record
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        serializer.writeByte((byte) value1);
        fs++;
        int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // The id and options come from the getters, not from the raw record bytes.
        long value3 = getNumericId();
        serializer.writeLong(value3);
        int value4 = getOptions();
        serializer.writeInt(value4);
        if ((data[start + 1] & 0x40) == 0) {
            String value5 = readStringValue();
            serializer.writeString(value5);
        }
        if ((data[start + 1] & 0x20) == 0) {
            String value5 = getDescription();
            serializer.writeString(value5);
        }
        if ((data[start + 2] & 0x40) == 0) {
            HashedStringMap value5 = getVersionSpace();
            serializer.writeValue(value5);
        }
        if ((data[start + 2] & 0x20) == 0) {
            ShortMapEntry value5 = getNextEntry();
            serializer.writeValue(value5);
        }
        NodeHandle value5 = getContainerInfo();
        serializer.writeValue(value5);
        if ((data[start + 1] & 0x80) == 0) {
            String value6 = getEncoding();
            serializer.writeString(value6);
        }
        int value6 = getInt();
        serializer.writeInt(value6);
        if ((data[start + 1] & 0x10) == 0) {
            String value7 = getText();
            serializer.writeString(value7);
        }
        if ((data[start + 1] & 8) == 0) {
            String value7 = getStringValue();
            serializer.writeString(value7);
        }
        if ((data[start + 2] & 0x80) == 0) {
            String value7 = getStringValue2();
            serializer.writeString(value7);
        }
        writeExtra(serializer);
        writeTail(serializer);
    }

    /**
     * Rebuilds a document from the stream produced by serialize2. It creates a record on a new
     * page of the named segment with every present field empty, then fills the fields through the
     * setters.
     */
    public MinetraDocument deserialize(BinaryInput deserializer) throws IOException {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.lookupById(segmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        // size of the empty record: one byte per present field
        int len = 3;
        len++;
        len++;
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[2] & 0x40) == 0) {
            len++;
        }
        if ((flags[2] & 0x20) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        len++;
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }
        len++;
        // With every optional bit clear the count is 21, and with all seven optional bits set it
        // is 14. The trailing string needs no byte when empty, because it has no length prefix.
        int pagetype = 3;
        PageHandle page = session.openSegmentPage(segment, pagetype);
        int slot = 0;
        byte[] data = initPage(page, len, 4);
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags go into the record before any field is set, so the setters see which fields
        // exist and skip the absent ones.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        MinetraDocument object = new MinetraDocument(page, slot);
        PageRecord3 store = object;
        store.deserializeFields(deserializer, flags);
        return object;
    }

    /**
     * Reads fields in the order serialize2 wrote them and applies each through its setter. Every
     * branch tests the same flag bit that serialize2 tested, or the stream falls out of step.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
        deserializer.pushOwner(this);
        long value = deserializer.readLong();
        setCachedId(value);
        int value1 = deserializer.readInt();
        setSizedIntValue(value1);
        if ((flags[1] & 0x40) == 0) {
            String value2 = deserializer.readString();
            checkName(value2);
        }
        if ((flags[1] & 0x20) == 0) {
            String value2 = deserializer.readString();
            storeDescription(value2);
        }
        if ((flags[2] & 0x40) == 0) {
            int type = deserializer.readByte();
            HashedStringMap value2;
            // A type byte of -128 stands for a null value, and no further bytes follow for it.
            if (type == -128) {
                value2 = null;
            } else {
                // open an empty entry of the given type and let it decode the rest
                HashedStringMap dummy = HashedStringMap.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            updateNextRef(value2);
        }
        if ((flags[2] & 0x20) == 0) {
            int type = deserializer.readByte();
            ShortMapEntry value2;
            if (type == -128) {
                value2 = null;
            } else {
                ShortMapEntry dummy = ShortMapEntry.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            setRef(value2);
        }
        int type = deserializer.readByte();
        NodeHandle value2;
        if (type == -128) {
            value2 = null;
        } else {
            NodeHandle dummy = NodeHandle.openTyped((PageHandle) null, 0, type);
            value2 = dummy.deserialize(deserializer);
        }
        setContainerInfo(value2);
        if ((flags[1] & 0x80) == 0) {
            String value3 = deserializer.readString();
            setEncoding(value3);
        }
        int value3 = deserializer.readInt();
        rewriteInt(value3);
        if ((flags[1] & 0x10) == 0) {
            String value4 = deserializer.readString();
            writeText(value4);
        }
        if ((flags[1] & 8) == 0) {
            String value4 = deserializer.readString();
            setStringValue(value4);
        }
        if ((flags[2] & 0x80) == 0) {
            String value4 = deserializer.readString();
            // The trailing string goes through storeStringValue, which skips the writability
            // check.
            storeStringValue(value4);
        }
        readExtra(deserializer);
        readTail(deserializer);
        deserializer.popOwner();
    }

    /**
     * Both entry points build a complete document through deserialize.
     */
    public StoredNode readNode(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }

    public StoredRecord readRecord(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }
}
