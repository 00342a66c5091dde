package minetra;
import com.rc.retroweaver.runtime.ClassLiteral;
import java.io.IOException;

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
        // Bit 0x80 of byte 2 is the bit isXml10 reads, so a record created with isVersion10 true
        // reads as XML 1.0.
        data[start + 2] |= (isVersion10 ? 1 : 0) << 7;
        writeVarLong(data, start + offsetIdInternal, idInternal);
        writeVarInt(data, start + offsetOptions, options);
        // Byte 1 ends as 0xBE. Bits 0x01 and 0x40 stay clear, so isReadOnly and isInternalSubset start
        // false. Bit 0x10 is set, so readRawName returns null for a fresh record.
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
    public boolean isInternalSubset() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // The slot table holds the record start at slotOffset and its end two bytes before it, so
        // the record spans [start, end). An empty or inverted range means the slot holds no record
        // and raises error 104.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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

    public void setInternalSubset(boolean v) {
        PageHandle slotPage = getPage();
        // Setters take update data for the home page even when the record has moved, and take it
        // again for the forwarded page below, because the write lands there.
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
    public boolean isXml10() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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

    public void setXml10(boolean v) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
    private String readRawName() {
        ensureReadLock();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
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
// Accessors that read and write the node's reference fields, by decoding and re-encoding
// variable-length values in the node's slot on its page. A slot whose first byte is -128 or
// -127 has been moved and forwards to the slot that holds the node's data. Each reference is
// stored as the zigzag-encoded difference from this node's own id.
    public static final boolean assertionsEnabled = !ClassLiteral.getClass("minetra/AbstractNode").desiredAssertionStatus();

    /**
     * This rewrites the first reference field after the header blocks and stores null as 0.
     */
    public void setLink(LibraryImpl value) {
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        // The slot entry holds the record start at offset and its end two bytes before that. An
        // end not past the start means the slot has no record.
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        // A marker byte of -128 or -127 forwards the record. After -128 comes the target id as a
        // zigzag delta from this node's base number, while -127 takes getDefaultRef(). The target
        // slot is used as found, so forwarding is followed one level only.
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            // The target page is also fetched for update, since the field written below lives
            // there.
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            // The short at offset 27 of the target page bounds the slot index. This is only
            // checked when assertions are on.
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        // The record begins with a marker byte, then two flag bytes at start+1 and start+2. A
        // varlong and a varint follow before the optional blocks.
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        // When bit 16 of the byte at start+1 is clear, a block prefixed by a varint length
        // follows. For example, a one-byte length of 12 advances the cursor by 13.
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // Bit 8 of the same byte governs a second block with the same encoding.
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // After the two optional blocks, the reference fields come in fixed order: link, parent,
        // context, then the metadata map (absent while bit 32 of start+2 is set) and the ref
        // (absent while bit 16 of start+2 is set). Changing any field's width shifts every field
        // after it.
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            // For example, a node with base number 1000 that refers to 995 stores the encoding of
            // -5. A zero difference is excluded because an encoded 0 is the null marker.
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        // The field is resized to the new varlong width. Shrinking removes the surplus bytes at
        // the field start, growing inserts a gap there, and an equal width is overwritten
        // directly.
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            // The field keeps its distance from the record start. For example, start 100 and field
            // 140 give relative 40, so if the record now starts at 300, the value is written at
            // 340.
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        // This is written last, once the field is exactly the encoded width.
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This follows the same steps as setLink for the second reference field, after checkWritable.
     */
    public void setParent(DomNode value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips the link field.
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This returns null for a stored 0. Otherwise it adds the decoded delta to this node's base
     * number and builds the node from that id's page and slot. It only reads the page, so nothing
     * is marked for update.
     */
    public DomNode getParent()
    {
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        if(encoded == 0L)
        {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return DomNode.forSlot(idPage, idSlot);
    }

    /**
     * This follows the same steps as setLink for the third reference field.
     */
    public void setLibraryChildContext(LibraryChildContext value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips the link and parent fields.
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This reads the third reference field, with 0 meaning null, as in getParent.
     */
    public LibraryChildContext getLibraryChildContext()
    {
        flushSession();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        if(encoded == 0L)
        {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return LibraryChildContext.forSlot(idPage, idSlot);
    }

    /**
     * When bit 32 of start+2 is set, no bytes are stored for the metadata map and null is
     * returned. When the bit is clear, the stored value is decoded without a zero check.
     */
    public HashedStringMap getMetadataMap()
    {
        checkAccessible();
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        if((bytes[start + 2] & 32) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips link, parent and context to reach the version-space field.
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return HashedStringMap.forSlot(idPage, idSlot);
    }

    /**
     * The version-space field exists only while bit 32 of start+2 is clear, so setting it may add
     * or drop the whole field instead of just resizing it.
     */
    public void setMetadataMap(HashedStringMap value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        // Clearing the absence bit first lets the layout walk below treat the field as present.
        // Here oldLength and fieldOffset stay 0, which marks that no bytes are stored yet.
        if((bytes[start + 2] & 32) != 0)
        {
            bytes[start + 2] = (byte)(bytes[start + 2] & -33);
        }
        else
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
            oldLength = varLongSizeAt(bytes, fieldOffset);
        }
        // Null sets the absence bit again and removes whatever bytes the field held. The bytes
        // must go because readers skip this field only while the bit is clear. If the field was
        // already absent, this only restores the bit.
        if(value == null)
        {
            int cursor = start;
            cursor += 2;
            bytes[cursor] = (byte)(bytes[cursor] | 32);
            if(oldLength != 0)
            {
                removeRange(bytes, slot, fieldOffset, oldLength);
            }
            return;
        }
        long diff = value.getBaseNumber() - getBaseNumber();
        assert
            diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        // The field was absent, so its position is computed now, after the context field and ahead
        // of any ref field, which the insertion shifts. With oldLength 0, the gap inserted below
        // is the full encoded width.
        if(fieldOffset == 0)
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This edits the same field and flag bit as setMetadataMap, with the same steps, but calls no
     * check method first.
     */
    private void writeMetadataMap(HashedStringMap value)
    {
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        if((bytes[start + 2] & 32) != 0)
        {
            bytes[start + 2] = (byte)(bytes[start + 2] & -33);
        }
        else
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
            oldLength = varLongSizeAt(bytes, fieldOffset);
        }
        if(value == null)
        {
            int cursor = start;
            cursor += 2;
            bytes[cursor] = (byte)(bytes[cursor] | 32);
            if(oldLength != 0)
            {
                removeRange(bytes, slot, fieldOffset, oldLength);
            }
            return;
        }
        long diff = value.getBaseNumber() - getBaseNumber();
        assert
            diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if(fieldOffset == 0)
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This reads the same field as getRef, with an extra checkAccessible call first.
     */
    private ShortMapEntry getCheckedRef()
    {
        checkAccessible();
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        // Bit 16 of start+2 set means no ref is stored.
        if((bytes[start + 2] & 16) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        // The version-space field is skipped only if stored, so the ref's position depends on bit
        // 32 of start+2.
        if((bytes[start + 2] & 32) == 0)
        {
            cursor += varLongSizeAt(bytes, cursor);
        }
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return ShortMapEntry.forSlot(idPage, idSlot);
    }

    /**
     * The ref is the last reference field, so its offset depends on both flag bits of start+2.
     */
    public ShortMapEntry getRef()
    {
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        // Bit 16 of start+2 set means no ref is stored.
        if((bytes[start + 2] & 16) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        // The version-space field is skipped only if stored, so the ref's position depends on bit
        // 32 of start+2.
        if((bytes[start + 2] & 32) == 0)
        {
            cursor += varLongSizeAt(bytes, cursor);
        }
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return ShortMapEntry.forSlot(idPage, idSlot);
    }
/**
 * Reads and writes a node's text and string value inside its slotted page record, locating each
 * field by walking the header flags and the variable-length fields in front of it.
 */

	/**
	 * Returns the text field, or null when flag 0x4 of start + 1 marks it absent. A forwarded
	 * record is read from its target slot.
	 */
	public String getText() {
		ensureReadLock();
		prepareRead();
		PageHandle p = getPage();
		byte[] data = p.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		// The slot directory keeps a record's start at offset and its end two bytes before. An
		// empty or inverted range means no record and is reported as error 104 with class, page
		// and slot.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.readData();
			slot = slotOf(refps);

			// The short at byte 27 of the target page bounds the slot index, so a ref must name an
			// existing slot there.
			assert (slot < PageHandle.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert (end > start);
		}

		// no text stored
		if ((data[start + 1] & 0x4) != 0) {
			return null;
		}

		// skip the fixed header and the fields in front of the text
		int vpos = start;
		vpos += 3;
		vpos += varLongSizeAt(data, vpos);
		vpos += varIntSizeAt(data, vpos);
		if ((data[start + 1] & 0x10) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		if ((data[start + 1] & 0x8) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 2] & 0x20) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		if ((data[start + 2] & 0x10) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 1] & 0x20) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varIntSizeAt(data, vpos);
		// get string length
		int stringlength = readVarInt(data, vpos);
		vpos += varIntSize(stringlength);
		int stringend = vpos + stringlength;
		// A zero first byte with a non-zero length marks an 8-byte page id for separately stored
		// text, not inline characters; a zero length reads as an empty inline string.
		if (data[vpos] == 0 && stringend > vpos) {
			// big string
			assert (stringend - vpos == 8);
			long stringPageId = PageHandle.readLong(data, vpos);
			return readBigString(getSession(), stringPageId);
		} else {
			// string is inlined
			return PageHandle.readString(data, vpos, stringend);
		}
	}

	public void setText(String val) {
		ensureWriteLock();

		PageHandle p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < PageHandle.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		// An absent text occupies no bytes, so clearing the flag leaves oldStringSize and
		// stringValueOffset at 0, and the full field is inserted below. When val is null the flag
		// is set again at once, so the record ends unchanged.
		boolean wasEmpty = ((data[start + 1] & 0x4) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x4);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);
			stringValueOffset = vpos;

			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = PageHandle.readLong(data, stringstart);
			}
		}

		// A null value sets the absent flag and removes the whole field, length prefix included,
		// so readers rely on the flag alone to skip it.
		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x4);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			// 0 can mean "not located yet" because any field offset lies past the 3-byte header.
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = PageHandle.encodedLength(val);
			// Strings whose encoding exceeds a ninth of maxInlineLength() go to separate storage,
			// and the record keeps only an 8-byte page id; e.g. a limit of 900 inlines at most 100
			// encoded bytes.
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			// strLen now counts length prefix plus content, the same measure as oldStringSize, so
			// the difference is exactly the number of bytes to remove or insert; e.g. a 3-byte
			// string with a 1-byte prefix needs 4 bytes, and an old size of 10 frees 6.
			strLen += stringlengthlength;
			if (strLen < oldStringSize) {
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					// insertGap returning true means the record may have moved, possibly behind a
					// forward ref, so page, buffer, slot and start are all looked up again. Only
					// the field's distance from start carries over; e.g. start 40 with the field
					// at 71 becomes start 12 with the field at 43.
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < PageHandle.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			// Content starts right after the prefix just written; for separate storage the prefix
			// holds 8, the size of the page id.
			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				// An existing page id is reused by overwriting its content, so the 8 bytes already
				// in the record stay valid and are not rewritten.
				if (bigPageId != 0) {
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					// The buffer is taken from the page again after writeString instead of reusing
					// data, so the id lands in the page's current array.
					PageHandle.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					releaseString(getSession(), getOwnerId(), bigPageId);
					// The buffer is fetched again after releaseString, before the inline text is
					// written into it.
					data = p.getDataForUpdate();
				}
				PageHandle.putString(data, stringValueOffset, val);
			}
		}
	}

	/**
	 * Same steps as setText but takes no lock, so the caller must already hold the write lock.
	 */
	private void setTextUnlocked(String val) {
		PageHandle p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < PageHandle.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		boolean wasEmpty = ((data[start + 1] & 0x4) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x4);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);
			stringValueOffset = vpos;

			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = PageHandle.readLong(data, stringstart);
			}
		}

		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x4);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = PageHandle.encodedLength(val);
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			strLen += stringlengthlength;
			if (strLen < oldStringSize) {
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < PageHandle.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				if (bigPageId != 0) {
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					PageHandle.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					releaseString(getSession(), getOwnerId(), bigPageId);
					data = p.getDataForUpdate();
				}
				PageHandle.putString(data, stringValueOffset, val);
			}
		}
	}

	/**
	 * The string value field follows the text field, so the text is skipped when present. Flag 0x2
	 * of start + 1 marks the string value absent and yields null.
	 */
	public String getStringValue() {
		ensureReadLock();
		prepareRead();

		PageHandle p = getPage();
		byte[] data = p.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.readData();
			slot = slotOf(refps);

			assert (slot < PageHandle.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert (end > start);
		}

		// no string value stored
		if ((data[start + 1] & 0x2) != 0) {
			return null;
		}

		// skip the fixed header and the fields in front of the text
		int vpos = start;
		vpos += 3;
		vpos += varLongSizeAt(data, vpos);
		vpos += varIntSizeAt(data, vpos);
		if ((data[start + 1] & 0x10) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		if ((data[start + 1] & 0x8) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 2] & 0x20) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		if ((data[start + 2] & 0x10) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 1] & 0x20) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varIntSizeAt(data, vpos);

		// skip text (if any)
		if ((data[start + 1] & 0x4) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		// get string length
		int stringlength = readVarInt(data, vpos);
		vpos += varIntSize(stringlength);
		int stringend = vpos + stringlength;
		if (data[vpos] == 0 && stringend > vpos) {
			// big string
			assert (stringend - vpos == 8);
			long stringPageId = PageHandle.readLong(data, vpos);
			return readBigString(getSession(), stringPageId);
		} else {
			// string is inlined
			return PageHandle.readString(data, vpos, stringend);
		}
	}

	/**
	 * Works like setText but on the string value field, whose absence flag is 0x2. Because this
	 * field sits after the text, its offset depends on the text's current size and presence.
	 */
	public void setStringValue(String val) {
		ensureWriteLock();
		PageHandle p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < PageHandle.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		// An absent string value occupies no bytes, so only the flag changes here, and the full
		// field is inserted below when val is not null.
		boolean wasEmpty = ((data[start + 1] & 0x2) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x2);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);

			// skip text (if any)
			if ((data[start + 1] & 0x4) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			stringValueOffset = vpos;
			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = PageHandle.readLong(data, stringstart);
			}
		}

		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x2);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			// value was not serialized yet, get offset
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				// skip text (if any)
				if ((data[start + 1] & 0x4) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = PageHandle.encodedLength(val);
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			strLen += stringlengthlength;
			// Shrinking removes bytes at the field start. The remaining prefix and content are
			// rewritten below, so which bytes are dropped does not matter.
			if (strLen < oldStringSize) {
				// need less space than allocated, do some cleaning
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				// insert gap or relocate
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < PageHandle.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				if (bigPageId != 0) {
					// reuse existing storage
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					// new storage
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					PageHandle.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					// free existing storage
					releaseString(getSession(), getOwnerId(), bigPageId);
					data = p.getDataForUpdate();
				}
				PageHandle.putString(data, stringValueOffset, val);
			}
		}
	}
/*
 * Node record stored in a slotted page. The accessors below walk the
 * variable-length fields of the record up to the one they read or write;
 * flag bits in the second and third byte of the record tell which optional
 * fields are present or null.
 */

    public static final boolean assertionsDisabled = !AbstractNode.class.desiredAssertionStatus();

    /**
     * Writes the string field that lies just before the version reference. Its null flag is bit 2
     * of the second byte. Layout changes and the store-or-inline choice mirror setStoredInputEncoding.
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
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
    public LibraryVersion getVersion() {
        ensureReadAccess();
        flushSession();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        return LibraryVersion.forSlot(verPage, verSlot);
    }

    /**
     * Sets the version record of this node.
     *
     * @param 	version	the version record of the node, or <code>null</code> to clear it.
     */
    public void setVersion(LibraryVersion version) {
        ensureWriteAccess();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
     * Stores the version record of this node like {@link #setVersion(LibraryVersion)},
     * but without checking for write access.
     *
     * @param version	the version record, or <code>null</code> to clear it.
     */
    public void attachVersion(LibraryVersion version) {
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
    public String getStoredInputEncoding() {
        ensureReadAccess();
        flushSession();

        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
    public void setStoredInputEncoding(String value) {
        ensureWriteAccess();
        PageHandle page = getPage();
        byte[] data = page.getDataForUpdate();
        int slot = getSlot();
        int p = slotOffset(data, slot);
        int start = PageHandle.readShort(data, p);
        int end = PageHandle.readShort(data, p - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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


    /**
     * Sets or removes the optional string flagged by bit 64 of data[start + 2], which is stored
     * just before the description. This method takes no lock itself. Any change in this field's
     * size shifts the description and every later field.
     */
    private void putInputEncoding(String value) {
        PageHandle page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = PageHandle.readShort(data, so);
        int end = PageHandle.readShort(data, so - 2);
        // An empty or inverted slot range means there is no record. Error 104 carries the class
        // name, record id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            // A moved record leaves a forwarding reference in its old slot
            if (data[start] <= -127) {
                // A mark of -128 gives the target as a zigzag difference to this object's id. A
                // mark of -127 takes the target from readRefBase instead.
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                // The forwarded slot must be below the value at offset 27 of the target page. Only
                // one hop is followed, and the target is not tested for a further forwarding mark.
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = PageHandle.readShort(data, so);
                end = PageHandle.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // When bit 64 is set, the string is absent and takes no bytes. The flag is cleared
            // here even for a null value, and the null branch sets it again.
            if ((data[start + 2] & 64) != 0) {
                data[start + 2] &= -65;
            } else {
                // Skip the fields stored before this string
                int pos = start;
                // This skip sequence is repeated in every accessor of this class. A change to the
                // record layout must be made in all copies, in the same order. A set bit in
                // data[start + 1] (16, 8, 32, 4, 2) or in data[start + 2] (32, 16) marks a field
                // that is absent and takes no bytes.
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                // The old id is read before any resize, because removeRange or insertGap would
                // shift these bytes. A stored length of 0 is never taken as an id, since the byte
                // after its prefix belongs to the next field.
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = PageHandle.readLong56(data, stringStart);
                }
            }

            // Null sets the absence flag and removes the whole old field, prefix included. If the
            // field was already absent, oldLength is 0 and nothing is removed.
            if (value == null) {
                data[start + 2] |= 64;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // fieldOffset is still 0 only when the field was absent, so the record is walked
                // again to find where the field goes. 0 works as the "not yet located" mark
                // because any located offset is at least start + 3.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    fieldOffset = pos;
                }

                int length = PageHandle.getStringSize(value);
                boolean bigString = false;
                // Long strings are stored apart; the record keeps only their id
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    // Example: with a page capacity of 4096 the limit is 455. A 500-byte encoding
                    // is then stored apart and takes only its prefix plus 8 bytes here.
                    length = 8;
                }

                // stringLength is the number of bytes kept in the record, not the size of the
                // value. For a value stored apart it is 8.
                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                // With equal sizes both branches are skipped and the field is overwritten in
                // place. When insertGap returns false, the code writes at the unchanged
                // fieldOffset in the same buffer. Only a true return makes it look the record up
                // again.
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // The record was relocated; look it up again
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = PageHandle.readShort(data, so);
                    end = PageHandle.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    // After the move the slot may itself hold a forwarding mark, so it is checked
                    // again exactly as on entry.
                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = PageHandle.readShort(data, so);
                        end = PageHandle.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // The old value was also stored apart, so the old and new sizes match and no
                    // resize took place. The 8 id bytes after the length prefix stay as they were,
                    // and only the separate copy is rewritten.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        // The id is written into the page buffer taken after storeLargeString
                        // returns, so this write must stay after that call.
                        PageHandle.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    if (oldStringId != 0L) {
                        // Going from a value stored apart to an inline one releases the separate
                        // copy first. The buffer is then taken again before the inline bytes are
                        // written.
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    PageHandle.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Returns the description, or null when bit 128 of data[start + 1] is set. The read lock and
     * the session flush both happen before the page is read. A value stored apart is loaded by its
     * id.
     */
    public java.lang.String readSystemId() {
        this.ensureReadLock();
        this.flushSession();
        PageHandle page = this.currentPage();
        byte[] data = page.readData();
        int slot = this.currentSlot();
        int so = slotOffset(data, slot);
        int start = PageHandle.readShort(data, so);
        int end = PageHandle.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.readData();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = PageHandle.readShort(data, so);
                end = PageHandle.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            if ((data[start + 1] & 128) != 0) {
                return null;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                // The string written by setStringValue lies in front of the description and is
                // skipped only when present.
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                int stringLength = readVarInt(data, pos);
                pos += varIntSize(stringLength);
                int stringEnd = pos + stringLength;
                // A leading zero byte marks the id of a separately stored long string
                if (data[pos] == 0 && stringEnd > pos) {
                    // An id entry is always exactly 8 bytes. A stored length of 0 reads as an
                    // empty inline string, never as an id.
                    if (!assertionsDisabled && stringEnd - pos != 8) {
                        throw new AssertionError();
                    } else {
                        long stringId = PageHandle.readLong56(data, pos);
                        return loadLargeString(this.getNamebase(), stringId);
                    }
                } else {
                    // Inline text must not begin with a zero byte, or it would be taken for the id
                    // mark above.
                    return PageHandle.readString(data, pos, stringEnd);
                }
            }
        }
    }

    /**
     * Sets or clears the description under the write lock. The steps match setStringValue, but
     * this field is flagged by bit 128 of data[start + 1] and lies after the bit-64 string.
     */
    public void storeSystemId(java.lang.String value) {
        this.ensureWriteLock();
        PageHandle page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = PageHandle.readShort(data, so);
        int end = PageHandle.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = PageHandle.readShort(data, so);
                end = PageHandle.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // When bit 128 is set, no description is stored. The flag is cleared here and set
            // again below if value is null.
            if ((data[start + 1] & 128) != 0) {
                data[start + 1] &= -129;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                // The bit-64 string lies before the description, so its presence moves
                // fieldOffset.
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                // This is read before any resize moves bytes. A length of 0 is never an id.
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = PageHandle.readLong56(data, stringStart);
                }
            }

            if (value == null) {
                data[start + 1] |= 128;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // The description was absent, so the record is walked again to find its insertion
                // point.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 64) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int length = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    length = 8;
                }

                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // This offset is kept relative to start so it stays valid after the record
                    // moves.
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = PageHandle.readShort(data, so);
                    end = PageHandle.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    // The looked-up slot may now hold a forwarding mark, so it is followed again.
                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = PageHandle.readShort(data, so);
                        end = PageHandle.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // The size is unchanged, so the stored id stays and only the separate copy
                    // changes.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        PageHandle.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    // The separate copy is released before the inline text replaces its id.
                    if (oldStringId != 0L) {
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    PageHandle.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Writes the same field, under the same flag, as storeSystemId. Unlike that method, it
     * takes no lock itself.
     */
    private void setFlaggedStringAlt(java.lang.String value) {
        PageHandle page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = PageHandle.readShort(data, so);
        int end = PageHandle.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = PageHandle.readShort(data, so);
                end = PageHandle.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // Bit 128 set means the field is absent. It is cleared here and set again below for
            // null.
            if ((data[start + 1] & 128) != 0) {
                data[start + 1] &= -129;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = PageHandle.readLong56(data, stringStart);
                }
            }

            if (value == null) {
                data[start + 1] |= 128;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // The field was absent, so its position is computed again from the record start.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 64) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int length = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    length = 8;
                }

                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // This offset stays relative to start so it survives the record moving.
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = PageHandle.readShort(data, so);
                    end = PageHandle.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = PageHandle.readShort(data, so);
                        end = PageHandle.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // Both the old and new values are stored apart, so the id bytes in the record
                    // are kept as they are.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        PageHandle.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    if (oldStringId != 0L) {
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    PageHandle.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Returns the record referenced by the field that follows the description, or null when that
     * field holds 0. Because a stored 0 means null, a record cannot reference its own id through
     * this field.
     */
    public DocumentTypeImpl getReference() {
        this.ensureReadLock();
        this.flushSession();
        PageHandle page = currentPage();
        byte[] data = page.readData();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = PageHandle.readShort(data, so);
        int end = PageHandle.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.readData();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = PageHandle.readShort(data, so);
                end = PageHandle.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int pos = start;
            pos += 3;
            pos += this.varLongSizeAt(data, pos);
            pos += this.varIntSizeAt(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 8) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += this.varLongSizeAt(data, pos);
            }

            if ((data[start + 2] & 16) == 0) {
                pos += this.varLongSizeAt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varIntSizeAt(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 2) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            // Each string field is skipped only when present, so the offset of the reference
            // depends on both string flags.
            if ((data[start + 2] & 64) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 128) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            // The reference is stored as a zigzag-encoded difference to this object's id
            long encoded = readVarLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                // Example: with object id 1000, encoded 5 decodes to -3, giving target 997.
                // Encoded 6 decodes to +3, giving 1003.
                long diff = zigzagDecode(encoded);
                long id = this.getObjectId() + diff;
                PageHandle idPage = pageAt(id);
                int idSlot = slotOf(id);
                // The page and slot both come from the absolute id computed above, not from the
                // difference.
                return (DocumentTypeImpl) DocumentTypeImpl.forSlot(idPage, idSlot);
            }
        }
    }
/**
 * Node records on a slotted page. Every accessor first finds the record, follows a forwarding
 * entry if there is one, and then walks the fields in the same fixed order, so a layout change
 * must be made in every method at once.
 */

    /**
     * Stores the reference to the given node as a zigzag-encoded delta, or 0 for null.
     */
    public void setReference(DocumentTypeImpl docType) {
        checkWritable();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        // An end offset at or before the start offset means the slot holds no record, which is
        // reported as error 104 with the class, page and slot.
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        // the record was moved: follow its forwarding reference
        if (data[start] <= -127) {
            // A first byte of -128 stores the new location as a zigzag delta from this node's own
            // ref id, read right after that byte. A first byte of -127 takes the location from
            // readRefPosition instead.
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            // The slot index must be below the short stored at offset 27 of the target page; this
            // is checked only when assertions are on.
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        end2 = start;
        // Skip the three header bytes. Bytes start+1 and start+2 hold flag bits, and a clear bit
        // means the matching optional field is present.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        // A length-prefixed field is skipped by its prefix size plus the length it holds. For
        // example, a prefix of one byte holding 5 advances the cursor by 6.
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        // Optional fixed fields flagged in byte start+2 are single varlongs with no length prefix.
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // The cursor now stands on the reference field, and oldLen is its current encoded size.
        end = end2;
        oldLen = varLongSizeAt(data, end);
        long newValue = 0;
        if (docType != null) {
            // The target is stored relative to this node. For example, a target ref id of 100 from
            // node 103 gives a delta of -3, which is then zigzag encoded.
            newValue = docType.getRefId() - getRefId();
            // A stored 0 means null, so a node may not reference itself; a delta of 0 would read
            // back as null.
            if (assertionsDisabled || newValue != 0) {
                newValue = zigzagEncode(newValue);
            } else {
                throw new AssertionError(newValue);
            }
        }
        int newLen = varLongSize(newValue);
        // The record shrinks in place when the new encoding is shorter. When both encodings have
        // the same size, the value is simply overwritten.
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // the record was relocated while growing: look it up again
            int relative = end - start;
            // After relocation, the lookup starts again from this node's own slot, which may now
            // hold a forwarding entry to the moved record.
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            // The relocated record must still be non-empty; otherwise the same error 104 is raised
            // as at entry.
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        // This writes at the field position inside the current, possibly relocated, record. The
        // gap of newLen - oldLen bytes has already been made, so neighbouring fields are kept.
        writeVarLong(data, end, newValue);
    }

    /**
     * Same as {@link #setReference(DocType)} without the writable check.
     */
    public void setLink(DocumentTypeImpl docType) {
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        // The record may have moved; the forwarding entry is handled the same way as in
        // setReference.
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        end2 = start;
        // This is the same field walk as in setReference and must follow the same field order.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end = end2;
        oldLen = varLongSizeAt(data, end);
        long newValue = 0;
        if (docType != null) {
            newValue = docType.getRefId() - getRefId();
            if (assertionsDisabled || newValue != 0) {
                newValue = zigzagEncode(newValue);
            } else {
                throw new AssertionError(newValue);
            }
        }
        int newLen = varLongSize(newValue);
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // The field offset relative to the record start survives relocation; see setReference.
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                // The slot may now forward to the moved record, so it is followed again.
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarLong(data, end, newValue);
    }

    /**
     * Reads the integer field that follows the reference field of the record.
     */
    public int getSchemaTypeFlag() {
        // LibraryVersion lookup begins only after the read bracket has been opened and closed.
        beginRead();
        endRead();
        PageHandle pageHandle = currentPage();
        // Reading uses readData, while the write paths use getDataForUpdate, so a read never marks
        // the page for update.
        byte[] data = pageHandle.readData();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.readData();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field that setReference writes; the integer follows it directly.
        end2 += varLongSizeAt(data, end2);
        return readVarInt(data, end2);
    }

    /**
     * Writes the integer field read by {@link #getSchemaTypeFlag()}.
     */
    public void setSchemaTypeFlag(int value) {
        checkWritable();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        end = 0;
        // This is the same field walk as in setReference, up to and including the reference field.
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field. The varint written here comes directly after it, at the
        // position read by getSchemaTypeFlag.
        end2 += varLongSizeAt(data, end2);
        end = end2;
        // The old and new varint sizes decide whether the record shrinks, grows or is rewritten in
        // place.
        int oldLen = varIntSizeAt(data, end);
        int newLen = varIntSize(value);
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // The offset inside the record is kept across a relocating insertGap and applied to
            // the new record start.
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarInt(data, end, value);
    }

    /**
     * Same as {@link #setSchemaTypeFlag(int)} without the writable check.
     */
    private void writeSchemaTypeFlag(int value) {
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        // This is the same field walk as in setSchemaTypeFlag.
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end = end2;
        oldLen = varIntSizeAt(data, end);
        // end2 is reused to hold the new encoded size of count.
        end2 = varIntSize(value);
        if (end2 < oldLen) {
            removeRange(data, entry, end, oldLen - end2);
        } else if (end2 > oldLen && insertGap(data, entry, end, end2 - oldLen)) {
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarInt(data, end, value);
    }

    /**
     * Reads the trailing string of the record; long strings are stored elsewhere and referenced by id.
     */
    public String readStoredDtd() {
        // LibraryVersion lookup begins only after the read bracket has been opened and closed.
        beginRead();
        endRead();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.readData();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.readData();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        // end2 still holds the record end offset here; it is saved before end2 is reused as the
        // field cursor.
        end = end2;
        // With this flag bit set in byte start+2, no string is stored and the result is null.
        if ((data[start + 2] & 8) != 0) {
            return null;
        }
        end2 = start;
        // This is the same field walk as in getSchemaTypeFlag.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field and then the integer field to reach the string.
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        int stringend = end;
        // A nonzero first byte, or no bytes left before the record end, means the string is stored
        // inline up to the record end.
        if (data[end2] != 0 || stringend <= end2) {
            return PageHandle.readString(data, end2, stringend);
        }
        // A leading zero byte marks an out-of-record string. Exactly 8 bytes must remain, and
        // readLong56 reads its id from them for lookupStringById.
        if (assertionsDisabled || stringend - end2 == 8) {
            return lookupStringById(getTreeContext(), PageHandle.readLong56(data, end2));
        }
        // This is reached only with assertions on, when a zero-led remainder is not 8 bytes long.
        throw new AssertionError();
    }
// Page-backed node storage: setting and releasing the string values kept in a node's record,
// and the serialization and deserialization of the node's fields.

    public void setValue(String value)
    {
        // The write check comes first, before any page data is taken for update.
        checkWritable(); 
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An empty or inverted byte range for the slot is reported as an MinetraException rather
        // than parsed.
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        // the record has moved to another slot; follow the forward reference
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0x0L;
        // Flag bit 8 of the third flag byte marks the trailing value as absent. In that case it is
        // cleared here and fo and oldlen stay 0, so fo == 0 means no offset has been computed yet.
        // A real offset is always at least start + 3.
        if((data[start + 2] & 8) != 0)
            data[start + 2] &= 0xfffffff7;
        else
        {
            // This walk must skip the fields in exactly the order used by releaseLargeStrings,
            // serializeFields, deserializeSchemaDocument and deserializeFields. A clear flag bit means the field is
            // present, and optional strings are skipped as a length varint plus that many bytes.
            // Changing the record layout means changing all of these together.
            int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if((data[start + 1] & 0x10) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if((data[start + 1] & 8) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x20) == 0)
                fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x10) == 0)
                fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 1] & 0x20) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 4) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if((data[start + 1] & 2) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x40) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			if((data[start + 1] & 0x80) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            // The trailing value has no length prefix. It runs from fo to the record end, so its
            // length is end minus fo.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            // A non-empty value whose first byte is zero is taken as the id of a string stored
            // outside the record, and that id is kept so it can be reused or released below.
            if(data[stringstart] == 0 && stringlength > 0)
                wasBigString = PageHandle.readLong56(data, stringstart);
        }
        if(value == null)
        {
            // Null is stored by setting the absent flag alone, and any bytes the previous value
            // held are removed from the record.
            data[start + 2] |= 8;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            if(wasBigString != 0)
            {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else
        {
            if(fo == 0)
            {
		        int fs = start;
				fs += 3;
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if((data[start + 1] & 0x10) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if((data[start + 1] & 8) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x20) == 0)
                    fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x10) == 0)
                    fs += varLongSizeAt(data, fs);
				fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if((data[start + 1] & 0x20) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fs += varIntSizeAt(data, fs);
                if((data[start + 1] & 4) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if((data[start + 1] & 2) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x40) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				if((data[start + 1] & 0x80) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // large strings are stored apart and referenced by an 8-byte id
            if(len > getBlockSize() / 9)
            {
                bigString = true;
                len = 8;
            }
            // Shrinking removes the surplus bytes at fo. For example, an old length of 20 and a
            // new length of 8 removes 12 bytes. Growing opens a gap of len - oldlen bytes instead.
            if(len < oldlen)
                removeRange(data, slot, fo, oldlen - len);
            else
            if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
            {
                // A true result from insertGap is handled by re-reading the node's page and slot
                // from scratch, because the record may no longer sit in the data array or at the
                // start offset held so far. Only the distance of the value from the record start
                // is kept. For example, fo 40 with start 30 gives 10, and a new start of 200 puts
                // fo at 210.
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
                if(data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
                    slotpage = loadPage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            if(bigString)
            {
                // An existing out-of-record string is overwritten under its old id, so the 8 id
                // bytes already at fo stay valid. Otherwise a new string is written and its id is
                // stored at fo.
                if(wasBigString != 0x0L)
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else
            {
                // The value moves back into the record, so the old outside string is released
                // first. The data array is then fetched again before the write.
                if(wasBigString != 0x0L)
                {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Walks the same layout as setValue and releases every optional string stored outside the
     * record, including the trailing value. It only reads page data and does not change the record
     * bytes.
     */
    public void releaseLargeStrings() {
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
			long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if((data[start + 1] & 0x10) == 0)
        {
			// Each string field is inspected before fs moves past it. An out-of-record entry must
			// hold exactly 8 bytes.
			int stringstart = fs;
            int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
			if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x10) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 8) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 8) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x20) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x10) == 0)
            fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 0x20) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 4) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 2) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 2) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x40) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 2] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		if((data[start + 1] & 0x80) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x80) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // The trailing value has no length prefix, so its length is taken from the record end.
        if((data[start + 2] & 8) == 0)
        {
	        int stringstart = fs;
	        int stringlength = end - stringstart;
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the segment id, the three flag bytes, and then the present fields in record order.
     * deserializeFields reads them back in this same order, so the two must change together.
     */
    public void serializeFields(BinaryWriter serializer)
        throws IOException
    {
        serializer.writeString(getSegment().getId());
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
			long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        int flags0 = data[fs];
        serializer.writeByte((byte) flags0);
        fs++;
        int flags1 = data[fs];
        serializer.writeByte((byte) flags1);
        fs++;
        int flags2 = data[fs];
		// The trailing value is never written to the stream, so the copied flags mark it absent
		// and the rebuilt record is sized without it.
		flags2 |= 8;
		serializer.writeByte((byte) flags2);
        fs++;
        long nodeId = this.getNodeId();
		serializer.writeLong(nodeId);
		int options = this.getOptions();
		serializer.writeInt(options);
		if((data[start + 1] & 0x10) == 0)
        {
	        String name = this.readRawName();
			serializer.writeString(name);
		}
		if((data[start + 1] & 8) == 0)
        {
	        String description = this.getDescription();
			serializer.writeString(description);
		}
		if((data[start + 2] & 0x20) == 0)
        {
	        HashedStringMap metadataMap = this.getMetadataMap();
			serializer.writeValue(metadataMap);
		}
		if((data[start + 2] & 0x10) == 0)
        {
	        ShortMapEntry ref = this.getShortMapEntry();
			serializer.writeValue(ref);
		}
		NodeHandle handle = this.getContainerInfo();
		serializer.writeValue(handle);
		if((data[start + 1] & 0x20) == 0)
        {
	        String encoding = this.getEncoding();
			serializer.writeString(encoding);
		}
		int configSettings = this.getConfigSettings();
		serializer.writeInt(configSettings);
		if((data[start + 1] & 4) == 0)
        {
	        String text = this.getText();
			serializer.writeString(text);
		}
		if((data[start + 1] & 2) == 0)
        {
	        String stringValue = this.getStringValue();
			serializer.writeString(stringValue);
		}
		if((data[start + 2] & 0x40) == 0)
        {
	        String inputEncoding = this.getStoredInputEncoding();
			serializer.writeString(inputEncoding);
		}
		if((data[start + 1] & 0x80) == 0)
        {
	        String systemId = this.readSystemId();
			serializer.writeString(systemId);
		}	    
        int schemaTypeFlag = this.getSchemaTypeFlag();
        serializer.writeInt(schemaTypeFlag);
        writeExtra(serializer);
        writeTail(serializer);
    }

    /**
     * Rebuilds the node as a SchemaDocument in slot 0 of a new page in the segment named by the
     * stream. The record is sized from the flags before any field is read.
     */
    public SchemaDocument deserializeSchemaDocument(BinaryInput deserializer)
        throws IOException
    {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.lookupById(segmentId);
        int flagCount = 3;
        byte[] flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++)
		{
			flags[i] = deserializer.readByte();
		}
		AbstractSession session = deserializer.getCatalog();
        // number of fields present in the record, as given by the flags
        int len = 3;
		len++;
		len++;
		if((flags[1] & 0x10) == 0)
			len++;
		if((flags[1] & 8) == 0)
            len++;
		len++;
		len++;
        len++;
        if((flags[2] & 0x20) == 0)
			len++;
		if((flags[2] & 0x10) == 0)
			len++;
        len++;
        len++;
        len++;
        len++;
        if((flags[1] & 0x20) == 0)
            len++;
        len++;
        if((flags[1] & 4) == 0)
            len++;
        if((flags[1] & 2) == 0)
            len++;
        len++;
		if((flags[2] & 0x40) == 0)
            len++;
        if((flags[1] & 0x80) == 0)
            len++;
        len++;
        len++;
		int pageType = 3;
		PageHandle page = session.openPage(segment, pageType);
		int slot = 0;
		byte[] data = initPage(page, len, 5);
		int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
		// The flags are copied into the new record before deserializeFields runs, so the record
		// carries the same optional-field layout the stream was written with.
		for (int i = 0; i < flagCount; i++)
		{
                data[start + i] = flags[i];
		}
		SchemaDocument object = new SchemaDocument(page, slot);
		AbstractNode node = object;
        node.deserializeFields(deserializer, flags);
		return object;
    }

    /**
     * Reads fields in the order serializeFields writes them. A type byte of -128 stands for a null
     * object value.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags)
        throws IOException
    {
        // Each beginNode call is paired with the popOwner call at the end of this method.
        deserializer.beginNode(this);
        long cachedId = deserializer.readLong();
		this.setCachedId(cachedId);
		int sizedInt = deserializer.readInt();
		this.setSizedIntValue(sizedInt);
        if ((flags[1] & 0x10) == 0)
		{
			String name = deserializer.readString();
			this.writeRawName(name);
		}
		if ((flags[1] & 8) == 0)
		{
			String description = deserializer.readString();
			this.updateDescription(description);
		}
		if ((flags[2] & 0x20) == 0)
		{
			int type = deserializer.readByte();
			HashedStringMap metadataMap;
			if(type == -128)
				metadataMap = null;
			else {
				HashedStringMap dummy = HashedStringMap.openTyped((PageHandle)null, 0, type);
				metadataMap = dummy.readFrom(deserializer);
			}
			this.writeMetadataMap(metadataMap);
		}
		if ((flags[2] & 0x10) == 0)
		{
			int type = deserializer.readByte();
			ShortMapEntry ref;
			if(type == -128)
				ref = null;
			else {
				ShortMapEntry dummy = ShortMapEntry.forType((PageHandle)null, 0, type);
				ref = dummy.readFrom(deserializer);
			}
			this.setRef(ref);
		}
		int type = deserializer.readByte();
		NodeHandle handle;
		if(type == -128)
			handle = null;
		else {
			NodeHandle dummy = NodeHandle.newTypedReference((PageHandle)null, 0, type);
			handle = dummy.readFrom(deserializer);
		}
		this.writeContainerInfo(handle);
		if ((flags[1] & 0x20) == 0)
		{
			String encoding = deserializer.readString();
			this.writeEncoding(encoding);
		}
		int count = deserializer.readInt();
		this.writeConfigSettings(count);
		if ((flags[1] & 4) == 0)
		{
			String text = deserializer.readString();
			this.writeText2(text);
		}
		if ((flags[1] & 2) == 0)
		{
			String stringValue = deserializer.readString();
			this.writeStringValue2(stringValue);
		}
		if ((flags[2] & 0x40) == 0)
		{
			String inputEncoding = deserializer.readString();
			this.setStringValue3(inputEncoding);
		}
		if ((flags[1] & 0x80) == 0)
		{
			String systemId = deserializer.readString();
			this.setFlaggedStringAlt(systemId);
		}
		int schemaTypeFlag = deserializer.readInt();
		this.writeSchemaTypeFlag(schemaTypeFlag);
        readExtra(deserializer);
        readTail(deserializer);
        deserializer.popOwner();
    }

    /**
     * All three deserialization entry points produce the same SchemaDocument.
     */
    public MinetraDocument deserializeDocument(BinaryInput deserializer)
        throws IOException
    {
        return deserializeSchemaDocument(deserializer);
    }

    public AbstractLibraryNode deserializeObject(BinaryInput deserializer)
        throws IOException
    {
        return deserializeSchemaDocument(deserializer);
    }

    public DomNode deserializeValue(BinaryInput deserializer)
        throws IOException
    {
        return deserializeSchemaDocument(deserializer);
    }

    // Large strings are kept in the string pages of the session.

    private void overwriteLargeString(NameTable namebase, long ownerId, long stringId, String value) {
        updateBigString(getSession(), ownerId, stringId, value);
    }

    private long storeLargeString(NameTable namebase, long ownerId, String value) {
        return storeBigString(getSession(), ownerId, value);
    }

    private void releaseLargeString(NameTable namebase, long ownerId, long stringId) {
        deleteBigString(getSession(), ownerId, stringId);
    }

    private String loadLargeString(NameTable namebase, long stringId) {
        return loadBigString(getSession(), stringId);
    }

    private void ensureReadWriteLock() {
        ensureWriteLock();
    }

    private void ensureWriteAccess() {
        ensureWriteLock();
    }

    private void checkAccessible() {
        ensureReadLock();
    }

    private void ensureReadAccess() {
        ensureReadLock();
    }

    private void beginRead() {
        ensureReadLock();
    }

    /** Pages stay locked until the transaction ends, so ending a read releases nothing. */
    private void endRead() {
    }

    private static String readStringById(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    private static String readBigString(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }
/**
 * Accessors for a node's name, description and library, kept as fields of the node's record in a
 * slotted page. Each record starts with a marker byte, a flag byte (16 set means no name, 8 set
 * means no description) and a third header byte. Then come a varlong, a varint, the optional name,
 * the optional description and the library delta, always in that order.
 */

    /**
     * Sets the name of the node, as <code>String</code>.
     * @param <code>string</code> - the name that is to be given to the node, or <code>null</code> to clear it.
     * @see #getRawName
     */
    public void setRawName(String string) {
        // Finds the record, resizes the name field in place and writes the new value inline or as
        // a reference into the string store. writeRawName repeats these steps, so keep the two in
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
                MinetraException.OBJECT_DEAD, 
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
                            MinetraException.OBJECT_DEAD, 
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
                MinetraException.OBJECT_DEAD, 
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
    private void writeRawName(String string) {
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
                MinetraException.OBJECT_DEAD, 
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
                            MinetraException.OBJECT_DEAD, 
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
                MinetraException.OBJECT_DEAD, 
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
                MinetraException.OBJECT_DEAD, 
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
                            MinetraException.OBJECT_DEAD, 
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
                MinetraException.OBJECT_DEAD, 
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
                            MinetraException.OBJECT_DEAD, 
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
     * @param <code>library</code> - the library, or <code>null</code> to clear it.
     * @see #getLibrary
     */
    public void setLibrary(LibraryImpl library) {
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
                MinetraException.OBJECT_DEAD, 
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
        if (library == null) {
            b = 0;
        } else {
            // the library is stored as an offset from this node's base id
            long delta = library.getBaseId() - getBaseId();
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
                        MinetraException.OBJECT_DEAD, 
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
                MinetraException.OBJECT_DEAD, 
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
/**
 * Accessors for the fields of a node record stored in a page slot. The fields are variable-length
 * and have no offset table, so each getter and setter finds its field by walking all the fields
 * before it in one fixed order. A change to that order has to be made in every method at once.
 */
    
    /**
     * Stores the reference to the given entry, relative to this node; null clears it.
     */
    public void setRef(ShortMapEntry value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        // The slot table holds the record's start at offset and its end two bytes below it.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An empty or inverted byte range means the slot holds no record. It is reported with the
        // class name and the (page id, slot) pair.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(
                    ", ").append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 marks a forwarded record. With -128, the target position is
        // stored inline as a zigzag varlong relative to this node's object id. With -127 it comes
        // from readReferencePosition(). All later reads and writes go to the target page and slot,
        // not to this one.
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
            slotpage = pageAt(refps);
            // The target page is also fetched for update, because the field edit happens there and
            // not on the forwarding page.
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsEnabled && end <= start)
                throw new AssertionError();
        }
        // When the ref field is absent, oldlen and fo both stay 0. fo == 0 is later the cue to
        // compute the insertion point.
        int oldlen = 0;
        int fo = 0;
        // Bit 16 of the third header byte marks the ref field as absent. It is cleared before
        // anything else, so that after the insert below the layout walk, and every reader, treat
        // the field as present. On the null path the bit is set again, so a null on an absent
        // field leaves the record unchanged.
        if ((bytes[start + 2] & 16) != 0)
            bytes[start + 2] &= -17;
        else {
            // Walk past the fields before the ref. These are three header bytes, a varlong, a
            // varint, and two optional length-prefixed blocks, each present when bit 16 or bit 8
            // of the second header byte is clear. Then come three varlongs, and one more varlong
            // that is present when bit 32 of the third header byte is clear.
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            if ((bytes[start + 1] & 16) == 0)
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0)
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            if ((bytes[start + 2] & 32) == 0)
                fs += varLongSizeAt(bytes, fs);
            fo = fs;
            // The ref field starts at fo. Its current encoded width is needed to grow or shrink
            // the field in place.
            oldlen = varLongSizeAt(bytes, fo);
        }
        // Clearing sets the absence bit and cuts the old bytes out. Readers then step from the
        // preceding field straight to the name base.
        if (value == null) {
            int fs = start;
            fs += 2;
            bytes[fs] |= 16;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
        } else {
            // The target is stored as a difference of object ids, so nearby nodes take few bytes.
            // For a node with id 1000 pointing at id 1003, diff is 3, and a reader gets 1000 + 3 =
            // 1003 back.
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would point the node at itself, and 0 is also the stored form of
            // "none" in the other link fields.
            if (!assertionsEnabled && diff == 0L)
                throw new AssertionError(diff);
            long encoded = zigzagEncode(diff);
            // The field was absent, so its insertion point comes from the same walk. The absence
            // bit was already cleared above.
            if (fo == 0) {
                {
                    int fs = start;
                    fs += 3;
                    fs += varLongSizeAt(bytes, fs);
                    fs += varIntSizeAt(bytes, fs);
                    if ((bytes[start + 1] & 16) == 0)
                        fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                    if ((bytes[start + 1] & 8) == 0)
                        fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    if ((bytes[start + 2] & 32) == 0)
                        fs += varLongSizeAt(bytes, fs);
                    fo = fs;
                }
            }
            // The field is brought to the new width before writing. A narrower value is shrunk
            // with removeRange, a wider one is grown with insertGap, and equal widths are
            // overwritten in place. For example, going from 2 bytes to 1 byte removes 1 byte at
            // fo, then writes 1 byte there.
            int len = varLongSize(encoded);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else if (len > oldlen
                    && insertGap(bytes, slot, fo, len - oldlen)) {
                // If insertGap returns true, the record may have been moved, so bytes, start and
                // fo are stale. The field offset is therefore kept relative to the record start.
                // The record is then resolved again, with the same empty-slot and forwarding
                // checks, and fo is rebuilt from the new start.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(
                            getClass().getName()).append("(").append(getPageId()).append(
                            ", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(bytes,
                                    start + 1))
                            : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled
                            && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, encoded);
        }
    }
    
    
    
    /**
     * Stores the name base of the node; null clears it.
     */
    public void setNamebase(NameTable value) {
        {
            // Writability is checked before any page is fetched for update.
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Here the ref field is skipped only when its absence bit is clear. The name base
                // directly follows it.
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            // The name base field is never removed. Null is stored as 0, which readNamebase reads
            // back as null.
            long d;
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            // Same resize rule as in setRef: shrink, grow, or overwrite in place.
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // insertGap may have moved the record. Re-resolve it and restore fo from the
                // offset relative to the start.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    /**
     * Returns the stored name base of the node, or null if none is set.
     */
    public NameTable readNamebase() {
        {
            checkReadable();
            PageHandle slotpage = getPage();
            // Read paths use readData, both for this page and for any forward target.
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // The ref field is skipped only when it is present.
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // 0 is the stored form of null. This is why every setter rejects a zero
                // difference.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                // The target id is rebuilt from this node's own id, and its page and slot are
                // derived from that id.
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return NameTable.forSlot(idpage, idslot);
            }
        }
    }
    
    public DomNode getDomLink() {
        // Both access checks run before any page is read.
        ensureReadLock();
        checkReadable();
        {
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base. The qx link follows it.
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // A stored 0 means no link is set.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return DomNode.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setDomLink(DomNode value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base. fo then points at the qx link.
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            // Null is stored as 0 and the field stays in the record, so the fields after it keep
            // their position in the walk.
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // The record may have moved during insertGap. Resolve it again and rebuild fo from
                // the relative offset.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    public DomNode getDomDeepLink() {
        ensureReadLock();
        checkReadable();
        {
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base and the qx link. The deep link follows them.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return DomNode.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setDomDeepLink(DomNode value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base and the qx link. fo then points at the deep link.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // Same relocation handling as in setDomLink.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    public NodeHandle getContainerInfo() {
        {
            ensureReadLock();
            checkReadable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base, the qx link and the deep link. The container info is the
                // last field these methods walk to.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // A stored 0 means no container info is set.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return NodeHandle.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setContainerInfo(NodeHandle value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base, the qx link and the deep link. fo then points at the
                // container info.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            // Null is stored as 0 rather than removing the field.
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // insertGap may have moved the record. Resolve it again and rebuild fo from the
                // relative offset.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
/**
 * Abstract base whose accessors read and write fields directly in the record bytes of a slotted
 * page. A record begins with a marker byte, then two flag bytes, then its fields from start + 3.
 * Every accessor walks the fields in the same order, so the skip sequence must stay identical in
 * all methods.
 */



   /**
    * Stores a reference as a varlong holding the delta to this object's id, with 0 meaning null.
    * The field may change size, so the record is shrunk or widened before writing.
    */
   private void writeContainerInfo(NodeHandle value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      // A slot entry holds the record start, and the record end sits two bytes before it. An end
      // not past the start means the slot holds no record, which raises error 104.
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         // the record was moved: follow the forwarding reference
         if(data[start] <= -127) {
            // A marker of -128 carries the target as a delta from this object's id right after the
            // marker; -127 takes it from getStoredRef. The target is read as the record itself,
            // with no further hop followed.
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            // The slot number must be below the short read at offset 27 of the target page.
            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         // skip the fields that precede the reference
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         // In the first flag byte, bits 16 and 8 each mark a length-prefixed field as absent, and
         // bit 32 marks the encoding as absent. A present field is skipped as its varint length
         // plus that many bytes.
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         // In the second flag byte, bits 32 and 16 each mark an optional varlong as absent.
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fo = fs;
         // The reference is the varlong that ends the fixed fields, right before the encoding.
         // oldlen is its current byte size.
         oldlen = varLongSizeAt(data, fo);

         // the reference is stored as a delta to this object's id
         long encodedDelta;
         if(value == null) {
            encodedDelta = 0L;
         } else {
            long diff = value.getObjectId() - this.getObjectId();

            // A zero delta would encode like null, so an object must not refer to itself.
            assert diff != 0L : diff;

            // Zigzag encoding keeps small negative deltas small, e.g. -1 becomes 1 and 1 becomes
            // 2, so nearby ids need few varlong bytes.
            encodedDelta = zigzagEncode(diff);
         }

         int len = varLongSize(encodedDelta);
         // Shrinking removes the surplus bytes in place, and fo stays valid. Equal sizes are
         // overwritten directly.
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            // Only the distance from the record start carries over; absolute offsets from before
            // the gap are stale.
            fo = start + relative;
         }

         // At this point fo must hold exactly varLongSize(encodedDelta) bytes.
         writeVarLong(data, fo, encodedDelta);
      }
   }

   /**
    * Returns null when the absent flag is set. Otherwise it reads the string inline, or loads it
    * by id when it is stored apart.
    */
   public String getEncoding() {
      this.checkReadable();
      this.ensureLoaded();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytes();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         // Bit 32 of the first flag byte means the encoding is null, and no field is present for
         // it.
         if((data[start + 1] & 32) != 0) {
            return null;
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            // The encoding is a varint byte count followed by that many bytes.
            int stringlength = readVarInt(data, fs);
            fs += varIntSize(stringlength);
            int stringend = fs + stringlength;
            // a leading zero byte marks an id of a separately stored string
            if(data[fs] == 0 && stringend > fs) {

               // An externally stored string is always an 8 byte id, so its length prefix is 8.
               assert stringend - fs == 8;

               long stringId = PageHandle.readLong(data, fs);
               return readStoredString(this.getSession(), stringId);
            }

            return PageHandle.readString(data, fs, stringend);
         }
      }
   }

   /**
    * Replaces the encoding and keeps any external string storage consistent. Null sets the absent
    * flag and removes the field. A long value is stored apart, reusing the old external id when
    * there is one. A short value releases any old external string.
    */
   public void setEncoding(String value) {
      this.checkWritable();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         // Holds the id of the external string being replaced; 0 means the old value was inline or
         // absent.
         long wasBigString = 0L;
         if((data[start + 1] & 32) != 0) {
            // Clearing the flag first does not disturb the walk below, since it stops before the
            // encoding. oldlen stays 0, so the whole field is inserted as new.
            data[start + 1] = (byte)(data[start + 1] & -33);
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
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
            // An empty string has no first byte to test, hence the length check.
            if(data[stringstart] == 0 && stringlength > 0) {
               wasBigString = PageHandle.readLong(data, stringstart);
            }
         }

         if(value == null) {
            // oldlen is 0 when the encoding was already absent, so nothing is removed then. An old
            // external string is released on this path as well.
            data[start + 1] = (byte)(data[start + 1] | 32);
            if(oldlen != 0) {
               removeRange(data, slot, fo, oldlen);
            }
            if(wasBigString != 0L) {
               releaseString(this.getSession(), this.getOwnerId(), wasBigString);
            }
         } else {
            int len;
            // fo is still 0 only when the encoding was absent, so its position must be found now.
            if(fo == 0) {
               int fs = start + 3;
               fs += varLongSizeAt(data, fs);
               fs += varIntSizeAt(data, fs);
               if((data[start + 1] & 16) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               if((data[start + 1] & 8) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               if((data[start + 2] & 32) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               if((data[start + 2] & 16) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fo = fs;
            }

            len = PageHandle.encodedLength(value);
            // long strings are stored apart and referenced by an 8 byte id
            boolean bigString = false;
            // With a 4096-byte page, 4096 / 9 = 455, so an encoded length of 456 or more is stored
            // apart as an 8 byte id.
            if(len > this.getPageSize() / 9) {
               bigString = true;
               len = 8;
            }

            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // The stored size includes the varint length prefix. oldlen is measured the same way,
            // so the two can be compared.
            len += stringlengthlength;
            if(len < oldlen) {
               removeRange(data, slot, fo, oldlen - len);
            } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
               int relative = fo - start;
               slotpage = this.getPage();
               data = slotpage.getBytesForUpdate();
               slot = this.getSlot();
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
                  slotpage = this.pageAt(refps);
                  data = slotpage.getBytesForUpdate();
                  slot = slotOf(refps);

                  assert slot < PageHandle.readShort(data, 27) : slot;

                  offset = slotOffset(data, slot);
                  start = PageHandle.readShort(data, offset);
                  end = PageHandle.readShort(data, offset - 2);

                  assert end > start;
               }

               fo = start + relative;
            }

            // fo points at the length prefix, and the string or id follows it.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if(bigString) {
               // The existing external id stays in the record, so only the stored text changes.
               if(wasBigString != 0L) {
                  overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
               } else {
                  long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                  // writeString may change the page bytes, so the array is fetched again rather
                  // than using data.
                  PageHandle.writeLong(slotpage.getBytesForUpdate(), fo, stringId);
               }
            } else {
               if(wasBigString != 0L) {
                  // releaseString may change the page bytes, so data is fetched again before the
                  // inline write.
                  releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                  data = slotpage.getBytesForUpdate();
               }

               PageHandle.writeString(data, fo, value);
            }
         }

      }
   }

   /**
    * Does the same work as setEncoding without the checkWritable call.
    */
   private void writeEncoding(String value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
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
         if((data[start + 1] & 32) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -33);
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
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
            if(data[stringstart] == 0 && stringlength > 0) {
               wasBigString = PageHandle.readLong(data, stringstart);
            }
         }

         if(value == null) {
            data[start + 1] = (byte)(data[start + 1] | 32);
            if(oldlen != 0) {
               removeRange(data, slot, fo, oldlen);
            }
         } else {
            int len;
            if(fo == 0) {
               int fs = start + 3;
               fs += varLongSizeAt(data, fs);
               fs += varIntSizeAt(data, fs);
               if((data[start + 1] & 16) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               if((data[start + 1] & 8) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               if((data[start + 2] & 32) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               if((data[start + 2] & 16) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fo = fs;
            }

            len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if(len > this.getPageSize() / 9) {
               bigString = true;
               len = 8;
            }

            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if(len < oldlen) {
               removeRange(data, slot, fo, oldlen - len);
            } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
               int relative = fo - start;
               slotpage = this.getPage();
               data = slotpage.getBytesForUpdate();
               slot = this.getSlot();
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
                  slotpage = this.pageAt(refps);
                  data = slotpage.getBytesForUpdate();
                  slot = slotOf(refps);

                  assert slot < PageHandle.readShort(data, 27) : slot;

                  offset = slotOffset(data, slot);
                  start = PageHandle.readShort(data, offset);
                  end = PageHandle.readShort(data, offset - 2);

                  assert end > start;
               }

               fo = start + relative;
            }

            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if(bigString) {
               if(wasBigString != 0L) {
                  overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
               } else {
                  long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                  PageHandle.writeLong(slotpage.getBytesForUpdate(), fo, stringId);
               }
            } else {
               if(wasBigString != 0L) {
                  releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                  data = slotpage.getBytesForUpdate();
               }

               PageHandle.writeString(data, fo, value);
            }
         }

      }
   }

   /**
    * Reads the varint settings field that follows the encoding field, or follows the fixed fields when the
    * encoding is absent.
    */
   public int getConfigSettings() {
      this.checkReadable();
      this.ensureLoaded();
      int countvalue = 0;
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytes();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytes();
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
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         // skip the encoding when present
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         // The count is read without bounds checks, so the record must already hold the field.
         countvalue = readVarInt(data, fs);
         return countvalue;
      }
   }

   /**
    * Writes the varint settings field that getConfigSettings reads, resizing the record when the varint length
    * changes.
    */
   public void setConfigSettings(int value) {
      this.checkWritable();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fo = fs;
         // oldlen is the byte size of the current varint, and the new value may need more or fewer
         // bytes.
         oldlen = varIntSizeAt(data, fo);
         int len = varIntSize(value);
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            fo = start + relative;
         }

         writeVarInt(data, fo, value);
      }
   }

   /**
    * Does the same work as setConfigSettings without the checkWritable call.
    */
   private void writeConfigSettings(int value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fo = fs;
         oldlen = varIntSizeAt(data, fo);
         int len = varIntSize(value);
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            fo = start + relative;
         }

         writeVarInt(data, fo, value);
      }
   }

    // The accessors above reach the record helpers under these names.

    private void ensureLoaded() {
        ensureReadLock();
    }

    private static String readStoredString(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    private ShortMapEntry getShortMapEntry() {
        return getRef();
    }

    private AbstractSession getTreeContext() {
        return getSession();
    }

    private static String lookupStringById(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    private void writeTail(BinaryWriter serializer) throws IOException {
        serializeRoot(serializer);
    }

    private void readTail(BinaryInput deserializer) throws IOException {
        deserializeRoot(deserializer);
    }

    private void checkAccess() {
        ensureReadLock();
    }

    private void writeText2(String text) {
        setTextUnlocked(text);
    }

    private void setStringValue3(String value) {
        putInputEncoding(value);
    }


    public void writeContent(BinaryWriter serializer) throws IOException {
        serializeFields(serializer);
    }

    /**
     * The base of the references this record stores as differences: its object id (page and
     * slot), not the record's own numeric id.
     */
    public long getBaseId() {
        return getObjectId();
    }
}
