package minetra;

import com.minetra.error.MinetraException;

/**
 * Base for records kept in a page slot: three header bytes, then the internal id as a var-length
 * long, the options as a var-length int, then further fields. Every accessor first resolves the
 * slot to its bytes, following a forwarding reference at most once.
 */
public abstract class AbstractNode extends MinetraDocument {

    public AbstractNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static SchemaDocument forSlot(PageHandle page, int slot) {
        return new SchemaDocument(page, slot);
    }

    public static SchemaDocument forSlotWithType(PageHandle page, int slot, int type) {
        return new SchemaDocument(page, slot);
    }

    /**
     * Creates a new record: three header bytes followed by the internal id, the options and the content type.
     */
    public static SchemaDocument createNode(AbstractSegment segment, boolean temporary, int type, int nodeType,
            long idInternal, int options, int contentType, boolean isVersion10) {
        AbstractSession session = segment.getSession();
        // The record length starts at the 3 header bytes. Then come the var-length id and options,
        // ten single bytes, and the var-length content type. For example, if id and options each
        // encode in 2 bytes and the content type in 1, len = 3 + 2 + 2 + 10 + 1 = 18.
        int len = 3;
        final int offsetIdInternal = len;
        len += varLongSize(idInternal);
        final int offsetOptions = len;
        len += varIntSize(options);
        // Each group of offsets taken at the same len names one shared byte, so these three fields
        // occupy a single position.
        final int offsetNameInternal = len;
        final int offsetDescription = len;
        final int offsetOwnerDomLibrary = len;
        len++;
        final int offsetParentNodeRef = len;
        len++;
        final int offsetLibraryChildContext = len;
        len++;
        final int offsetMetadataInternal = len;
        final int offsetPermissionsInternal = len;
        final int offsetNameBaseInternal = len;
        len++;
        final int offsetFirstChildRef = len;
        len++;
        final int offsetLastChildRef = len;
        len++;
        final int offsetIndexListHead = len;
        len++;
        final int offsetEncoding = len;
        final int offsetConfigurationSettings = len;
        len++;
        final int offsetSchemaLocationInternal = len;
        final int offsetSchemaIdInternal = len;
        final int offsetVersionInternal = len;
        len++;
        final int offsetInputEncodingInternal = len;
        final int offsetSystemIdInternal = len;
        final int offsetDocumentTypeParent = len;
        len++;
        // The content type is the only field after the options that createNode writes a value
        // into.
        final int offsetContentType = len;
        len += varIntSize(contentType);
        final int offsetCachedDtdString = len;
        // Temporary records go to a page of type 1, and all others to type 3.
        int pageType = temporary ? 1 : 3;
        PageHandle page = session.openPage(segment, pageType);
        // The new record always occupies slot 0 of the page opened here.
        int slot = 0;
        byte[] data = initPage(page, len, 5);
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Byte 0 packs the type into bits 6-7 and the node type into bits 0-5.
        data[start] = 0;
        // Only the low 2 bits of type and the low 6 bits of nodeType are kept. Larger values are
        // silently truncated; for example, type 5 is stored as 1 and nodeType 70 as 6.
        data[start] |= (type & 3) << 6;
        data[start] |= (nodeType & 63) << 0;
        data[start + 1] = 0;
        // Byte 2 starts with its three low bits set.
        data[start + 2] = 7;
        // Bit 0x80 of byte 2 is the bit isHidden reads, so a record created with isVersion10 true
        // reads as hidden.
        data[start + 2] |= (isVersion10 ? 1 : 0) << 7;
        writeVarLong(data, start + offsetIdInternal, idInternal);
        writeVarInt(data, start + offsetOptions, options);
        // Byte 1 ends as 0xBE. Bits 0x01 and 0x40 stay clear, so isReadOnly and isReadOnly2 start
        // false. Bit 0x10 is set, so readStringValue returns null for a fresh record.
        data[start + 1] |= 16;
        data[start + 1] |= 8;
        // Byte 2 gains 0x78 on top of its initial 7, so it ends as 0x7F, or 0xFF when isVersion10
        // is true.
        data[start + 2] |= 32;
        data[start + 2] |= 16;
        data[start + 1] |= 32;
        data[start + 1] |= 4;
        data[start + 1] |= 2;
        data[start + 2] |= 64;
        data[start + 1] |= 128;
        writeVarInt(data, start + offsetContentType, contentType);
        data[start + 2] |= 8;
        return new SchemaDocument(page, slot);
    }

    /**
     * Reads bit 0x40 of the second header byte.
     */
    public boolean isReadOnly2() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // The slot table holds the record start at slotOffset and its end two bytes before it, so
        // the record spans [start, end). An empty or inverted range means the slot holds no record
        // and raises error 104.
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // The record has moved: follow the forwarding reference.
        if (data[start] <= -127) {
            long refPos;
            // With 0x80 the target position is stored inline as a var-length long after the marker
            // byte and is relative to getBaseOffset(). With 0x81 it comes from getRefPosition()
            // instead.
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            // The short at page offset 27 bounds the valid slot numbers on the target page; this
            // is checked only when assertions are enabled.
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        return (data[start + 1] & 0x40) != 0;
    }

    public void setReadOnly2(boolean v) {
        PageHandle slotPage = getPage();
        // Setters take update data for the home page even when the record has moved, and take it
        // again for the forwarded page below, because the write lands there.
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // The first byte of a moved record is 0x80 or 0x81 (signed -128 or -127). Only one hop is
        // followed; the target slot is read as a direct record and is not checked for a second
        // forward.
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        // Only bit 0x40 of byte 1 changes; every other flag bit is preserved.
        if (v) {
            data[start + 1] |= (1 << 6);
        } else {
            data[start + 1] &= ~(1 << 6);
        }
    }

    /**
     * Reads bit 0x01 of the second header byte.
     */
    public boolean isReadOnly() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        return (data[start + 1] & 1) != 0;
    }

    public void setReadOnly(boolean v) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        // Only bit 0x01 of byte 1 changes.
        if (v) {
            data[start + 1] |= (1 << 0);
        } else {
            data[start + 1] &= ~(1 << 0);
        }
    }

    /**
     * Reads bit 0x80 of the third header byte.
     */
    public boolean isHidden() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        return (data[start + 2] & 0x80) != 0;
    }

    public void setHidden(boolean v) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        // Only bit 0x80 of byte 2 changes, which is the same bit createNode sets from isVersion10.
        if (v) {
            data[start + 2] |= (1 << 7);
        } else {
            data[start + 2] &= ~(1 << 7);
        }
    }

    /**
     * @return the internal id stored after the header bytes
     */
    private long readId() {
        ensureReadLock();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        // The id always starts right after the fixed 3-byte header.
        final int offsetInternalId = start + 3;
        return readVarLong(data, offsetInternalId);
    }

    /**
     * Sets the internal id.
     * @param value the new value
     */
    public void setNumericId(long value) {
        // This setter takes the read-write lock first; setCachedId performs the same edit without
        // it.
        ensureReadWriteLock();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        fieldOffset = start + 3;
        oldLen = varLongSizeAt(data, fieldOffset);
        final int len = varLongSize(value);
        // A shorter encoding removes the surplus bytes in place, and a longer one opens a gap
        // first. With equal sizes the new value overwrites the old bytes with no shift.
        if (len < oldLen) {
            // removeRange and insertGap act on data and slot after forwarding, so the edit happens
            // on the page that actually holds the record.
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen) {
            // The record may have been relocated to make room; look it up again.
            if (insertGap(data, slot, fieldOffset, len - oldLen)) {
                // This distance is taken from the old start before start is reassigned. For
                // example, a field 3 bytes past the old start lands at newStart + 3.
                final int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset2);
                end = PageHandle.readShort(data, offset2 - 2);
                if (end <= start) throw new MinetraException(104,
                        getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == (byte) 0x80) {
                        refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
                    } else {
                        refPos = getRefPosition();
                    }
                    slotPage = pageAt(refPos);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refPos);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset3);
                    end = PageHandle.readShort(data, offset3 - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        // fieldOffset now points at exactly varLongSize(value) bytes reserved for the value.
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Gets the internal id.
     * @return the value
     */
    public long getNumericId() {
        // Unlike readId, this reader does not call ensureReadLock before reading.
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        final int offsetInternalId = start + 3;
        return readVarLong(data, offsetInternalId);
    }

    /**
     * Sets the internal id without the write lock check.
     * @param value the new value
     */
    public void setCachedId(long value) {
        // This setter takes no lock; the caller must already hold whatever protects this record.
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        fieldOffset = start + 3;
        oldLen = varLongSizeAt(data, fieldOffset);
        final int len = varLongSize(value);
        if (len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen) {
            if (insertGap(data, slot, fieldOffset, len - oldLen)) {
                final int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset2);
                end = PageHandle.readShort(data, offset2 - 2);
                if (end <= start) throw new MinetraException(104,
                        getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == (byte) 0x80) {
                        refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
                    } else {
                        refPos = getRefPosition();
                    }
                    slotPage = pageAt(refPos);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refPos);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset3);
                    end = PageHandle.readShort(data, offset3 - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Provides access to the options.
     * @return the value
     */
    public int getOptions() {
        // Unlike getIntValue, this reader calls ensureReadLock before flushing and reading.
        ensureReadLock();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        // The options field follows the id, whose width varies, so its size must be read before
        // the options can be located.
        int fieldOffset = start + 3;
        // skip the internal id
        fieldOffset += varLongSizeAt(data, fieldOffset);
        return readVarInt(data, fieldOffset);
    }

    /**
     * Sets the options.
     * @param value The new value
     */
    public void setIntValue(int value) {
        // This setter has the same layout and resize handling as setSizedIntValue, but takes the
        // read-write lock first.
        ensureReadWriteLock();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int fieldOffset = 0;
        int oldLen = 0;
        fieldOffset = start + 3;
        fieldOffset += varLongSizeAt(data, fieldOffset);
        // Only the options field is resized; the id before it keeps its width, so fieldOffset is
        // valid until insertGap relocates the record.
        oldLen = varIntSizeAt(data, fieldOffset);
        final int len = varIntSize(value);
        if (len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen) {
            if (insertGap(data, slot, fieldOffset, len - oldLen)) {
                final int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset2);
                end = PageHandle.readShort(data, offset2 - 2);
                if (end <= start) throw new MinetraException(104,
                        getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == (byte) 0x80) {
                        refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
                    } else {
                        refPos = getRefPosition();
                    }
                    slotPage = pageAt(refPos);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refPos);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset3);
                    end = PageHandle.readShort(data, offset3 - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        writeVarInt(data, fieldOffset, value);
    }

    /**
     * Provides access to the options.
     * @return the value
     */
    public int getIntValue() {
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int fieldOffset = start + 3;
        fieldOffset += varLongSizeAt(data, fieldOffset);
        return readVarInt(data, fieldOffset);
    }

    /**
     * Sets the options without the write lock check.
     * @param value the new value
     */
    public void setSizedIntValue(int value) {
        // This setter takes no lock; otherwise it matches setIntValue.
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int fieldOffset = 0;
        int oldLen = 0;
        fieldOffset = start + 3;
        fieldOffset += varLongSizeAt(data, fieldOffset);
        oldLen = varIntSizeAt(data, fieldOffset);
        final int len = varIntSize(value);
        if (len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen) {
            if (insertGap(data, slot, fieldOffset, len - oldLen)) {
                final int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset2);
                end = PageHandle.readShort(data, offset2 - 2);
                if (end <= start) throw new MinetraException(104,
                        getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == (byte) 0x80) {
                        refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
                    } else {
                        refPos = getRefPosition();
                    }
                    slotPage = pageAt(refPos);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refPos);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset3);
                    end = PageHandle.readShort(data, offset3 - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        writeVarInt(data, fieldOffset, value);
    }

    /**
     * Provides access to the stringValue.
     *
     * @return the value, or <code>null</code> when bit 0x10 of the second header byte is set
     */
    private String readStringValue() {
        ensureReadLock();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104,
                getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == (byte) 0x80) {
                refPos = getBaseOffset() + decodePosition(readVarLong(data, start + 1));
            } else {
                refPos = getRefPosition();
            }
            slotPage = pageAt(refPos);
            data = slotPage.readData();
            slot = slotOf(refPos);
            assert slot < PageHandle.readShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset2);
            end = PageHandle.readShort(data, offset2 - 2);
            assert end > start;
        }
        int fieldOffset = 0;
        // Bit 0x10 of byte 1 means no value is stored. It is tested before any field is located.
        if ((data[start + 1] & 0x10) != 0) return null;
        fieldOffset = start + 3;
        // skip the internal id and the options
        fieldOffset += varLongSizeAt(data, fieldOffset);
        fieldOffset += varIntSizeAt(data, fieldOffset);
        // The string is stored as a var-length int length followed by that many bytes.
        final int stringLength = readVarInt(data, fieldOffset);
        fieldOffset += varIntSize(stringLength);
        final int stringEnd = fieldOffset + stringLength;
        // A leading zero byte marks a reference to a separately stored string.
        if (data[fieldOffset] == 0 && stringEnd > fieldOffset) {
            // A referenced string occupies exactly 8 bytes, starting with the zero marker, and is
            // decoded with readLong56 into the id passed to readStringById. An empty string never
            // takes this branch and reads as an empty range.
            assert stringEnd - fieldOffset == 8;
            final long stringId = PageHandle.readLong56(data, fieldOffset);
            return readStringById(getSession(), stringId);
        }
        return PageHandle.readString(data, fieldOffset, stringEnd);
    }

}
