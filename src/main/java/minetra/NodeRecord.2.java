package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/** Base record stored in a page slot, holding a numeric id, options and a name field. */
public abstract class NodeRecord extends LibraryImpl {
    /**
     * True when assertions are disabled for the named class. In that case every AssertionError
     * check in this class is skipped, while the MinetraException 104 checks always run.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/arm").desiredAssertionStatus();

    public NodeRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    public static MinetraCatalog newCatalog(PageHandle page, int slot) {
        return new MinetraCatalog(page, slot);
    }

    public static MinetraCatalog newCatalogOfType(PageHandle page, int slot, int type) {
        return new MinetraCatalog(page, slot);
    }

    /**
     * Creates a new record on a fresh segment page.
     *
     * @param segment Target segment.
     * @param temporary whether the page is created with the temporary page type.
     * @param Type the record type.
     * @param NodeType the document node type.
     * @param IdInternal the numerical persistent id of this record in the catalog.
     * @param Options the options at creation time.
     * @return the newly created record.
     */
    public static MinetraCatalog createRecord(AbstractSegment segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) {
        AbstractSession session = segment.getSession();
        // The three header bytes come before the first field, which is why the id offset starts at
        // 3.
        int len = 3;
        int offsetIdInternal = len;
        len += varLongSize(IdInternal);
        int offsetOptions = len;
        len += varIntSize(Options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        len++;
        int offsetParentNodeRef = len;
        len++;
        int offsetLibraryChildContext = len;
        len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetNameBaseInternal = len;
        len++;
        int offsetFirstChildRef = len;
        len++;
        int offsetLastChildRef = len;
        len++;
        int offsetIndexListHead = len;
        len++;
        int offsetDatabaseRef = len;
        len++;
        int offsetLastId = len;
        len++;
        int offsetCatalogRef = len;
        len++;
        int offsetChildSegmentId = len;
        int offsetVersionSpacesListHead = len;
        len++;
        // The final len is 3 + width of IdInternal + width of Options + 11 one-byte steps. With
        // one-byte encodings for both, initPage reserves 16 bytes.
        int offsetDefaultCatalogItem = len;
        // Temporary records are placed on page type 1, all others on page type 3.
        int pagetype = temporary ? 1 : 3;
        PageHandle page = session.newSegmentPage(segment, pagetype);
        // The new record is written into slot 0 of the fresh page.
        int slot = 0;
        byte[] bytes = initPage(page, len, 3);
        int s_offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, s_offset);
        // attributes byte: bits 6-7 hold the type, bits 0-5 the node type
        bytes[start] = 0;
        // Type keeps only 2 bits and NodeType only 6, so higher bits are dropped. For example,
        // Type 5 is stored as 1 and NodeType 65 as 1.
        bytes[start] |= (Type & 3) << 6;
        bytes[start] |= (NodeType & 0x3f) << 0;
        // start + 1 is the flags byte and start + 2 is set to -1. Every accessor reads the id
        // right after these three header bytes.
        bytes[start + 1] = 3;
        bytes[start + 2] = -1;
        writeVarLong(bytes, start + offsetIdInternal, IdInternal);
        writeVarInt(bytes, start + offsetOptions, Options);
        // On top of the initial 3, these ORs leave all eight flag bits set, so the byte reads -1.
        // 0x40 is the bit the name accessors treat as null, so a new record starts with a null
        // name.
        bytes[start + 1] |= 0x40;
        bytes[start + 1] |= 0x20;
        bytes[start + 1] |= 0x08;
        bytes[start + 1] |= 0x04;
        bytes[start + 1] |= 0x10;
        bytes[start + 1] |= 0x80;
        return new MinetraCatalog(page, slot);
    }

    /**
	 * Reads the numeric id of this record after taking the read lock.
	 *
	 * @return the numeric id stored in the record.
	 */
    private long readName() {
        // The read lock is taken before the record is loaded and its bytes are read.
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // A slot entry is two shorts: the record start at the slot offset and the end two bytes
        // before it. If end is not past start, MinetraException 104 is thrown with the class name,
        // page id and slot.
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding stub, and from here on every field
        // access works on the slot it points to. With -128 the target is this object's id plus the
        // zigzag-decoded varlong delta stored right after the marker. With -127 the target comes
        // from getFallbackReference().
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            // Checked only when assertions are on: the slot must be below the short read at byte
            // 27 of the target page, and the target's range must be non-empty.
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The id varlong always begins at the fourth byte of the resolved record.
        int fs = start;
        fs += 3;
        return readVarLong(bytes, fs);
    }

    /**
	 * Changes the numeric id of this node.
	 *
	 * @param value the new numeric id to be used.
	 */
    public void setNumericId(long value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            // This resolves the forwarding stub the same way as the readers, but fetches update
            // buffers.
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        // oldlen is the width of the stored id encoding, which is compared with the width the new
        // value needs.
        oldlen = varLongSizeAt(bytes, fo);
        int len = varLongSize(value);
        // The varlong width depends on the value, so the field is first shrunk or widened in place
        // and then written. For example, going from a 1-byte to a 3-byte encoding inserts a 2-byte
        // gap at fo. An equal width is simply overwritten.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When insertGap returns true, the page buffer, slot and start read earlier can no
            // longer be used. So the slot lookup and stub resolution are redone, and fo is rebuilt
            // from its distance to the record start, which the gap does not change.
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!NodeRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        writeVarLong(bytes, fo, value);
    }

    /**
     * Returns the numeric id stored in the record.
     *
     * @return the numeric id of this record.
     */
    public long getNumericId() {
        // This is the same read as readName but without ensureReadLock.
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        return readVarLong(bytes, fs);
    }

    /**
     * Sets the numeric id without taking the write lock.
     *
     * @param value the new numeric id.
     */
    public void setCachedId(long value) {
        // This is identical to setNumericId except that ensureWriteLock is not called.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        oldlen = varLongSizeAt(bytes, fo);
        int len = varLongSize(value);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!NodeRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        writeVarLong(bytes, fo, value);
    }

    /**
     * Returns the 32 bit options field.
     */
    public int getOptions() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        // The id varlong is skipped by its encoded width, which varies with the value, to reach
        // the options varint.
        fs += varLongSizeAt(bytes, fs);
        return readVarInt(bytes, fs);
    }

    /**
     * Returns the 32 bit options field without taking the read lock.
     */
    public int getOptionsRaw() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        return readVarInt(bytes, fs);
    }

    /**
     * Sets the 32 bit options field.
     */
    public void setOptions(int value) {
        // Unlike getOptions, this setter takes no lock. The resize and relocation steps are the
        // same as for the id.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        // The options varint starts right after the id varlong, whose width is read from the
        // record.
        fs += varLongSizeAt(bytes, fs);
        fo = fs;
        oldlen = varIntSizeAt(bytes, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!NodeRecord.assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        writeVarInt(bytes, fo, value);
    }

    /**
     * Reads the name field after taking the read lock.
     * Big strings are stored elsewhere and referenced by an 8 byte id.
     *
     * @return the stored name, or null when the null flag is set.
     */
    private String readLibraryChild() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Flag 0x40 in the flags byte means the name is null and has no bytes in the record.
        if ((bytes[start + 1] & 0x40) != 0) {
            return null;
        }
        // The name field comes after the id varlong and the options varint. It is a varint byte
        // length followed by the payload.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        fs += varIntSizeAt(bytes, fs);
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // A non-empty payload whose first byte is 0 is the reference form: exactly 8 bytes holding
        // the id of a string stored outside the record, read with readLong56. A zero-length
        // payload is always read inline, even when the byte after it is 0. An inline payload
        // starting with a 0 byte would be taken for a reference.
        if (bytes[fs] == 0 && stringend > fs) {
            if (!NodeRecord.assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(bytes, fs, stringend);
        }
    }

    /**
	 * Sets the name field of this node.
	 * The value may be null. A previous big string value is released or overwritten.
	 *
	 * @param value The new name of this node, or null.
	 */
    public void setRawName(String value) {
        // The write lock is taken before the update buffer is fetched.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // wasBigString stays 0 when the old value was null, inline or empty. Only a nonzero id
        // triggers overwriteString or releaseString below.
        long wasBigString = 0;
        // A null name occupies no bytes, so oldlen and fo stay 0 on this path. Below, fo == 0
        // means the field must be located and inserted fresh.
        if ((bytes[start + 1] & 0x40) != 0) {
            //was null already: just clear the null flag
            bytes[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen is the whole old extent, prefix plus payload, and is the amount to remove or
            // resize.
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        // Setting null raises the flag and removes the old extent. For a null-to-null call, the
        // flag cleared above is set again, so the record ends up unchanged.
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
        } else {
            // fo is 0 only when the old value was null, because a present field always starts at
            // least three bytes past start.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Values longer than a fifth of getMaxInlineSize() go out of line. For example, with a
            // maximum of 1000, a 201-byte value is stored externally and a 200-byte value inline.
            if (len > (getMaxInlineSize() / 5)) {
                bigString = true;
                // In the record, an external value takes only its 8-byte id as payload.
                len = 8;
            }
            final int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now covers the length prefix plus the payload, which is the same extent oldlen
            // measures, so the two can be compared for the resize.
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
                        slotpage = pageAt(refps);
                        bytes = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!NodeRecord.assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            // The length prefix is written after the resize, so it goes into the buffer that is
            // current after any relocation.
            writeVarInt(bytes, fo, stringlength);
            fo = fo + stringlengthlength;
            if (bigString) {
                // If both the old and the new value are external, oldlen and len are both the
                // prefix width of 8 plus 8, so no resize happened. The id bytes already in the
                // record stay as they are and only the external content is replaced.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // The new external id is written into an update buffer fetched after
                    // writeString has run, not into the earlier bytes array.
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // When going from an external to an inline value, the old external string is
                // released first. The update buffer is then fetched again before the inline bytes
                // are written.
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
	 * Reads the name field of this node.
	 *
	 * @return the stored name, or null when the null flag is set.
	 */
    public String getRawName() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        fs += varIntSizeAt(bytes, fs);
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        if (bytes[fs] == 0 && stringend > fs) {
            if (!NodeRecord.assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(bytes, fs, stringend);
        }
    }

    /**
	 * Sets the name field of this node without taking the write lock.
	 *
	 * @param value the new name, or null.
	 */
    private void checkName(String value) {
        // This repeats the steps of setRawName without ensureWriteLock. Both methods must encode
        // the name field the same way, so a change to one has to be made in the other.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((bytes[start + 1] & 0x40) != 0) {
            //was null already: just clear the null flag
            bytes[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > (getMaxInlineSize() / 5)) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
                        slotpage = pageAt(refps);
                        bytes = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!NodeRecord.assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            writeVarInt(bytes, fo, stringlength);
            fo = fo + stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }
}
