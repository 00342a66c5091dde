/*
 * Reads and rewrites the fields of a node record kept as a variable-length byte body in a page
 * slot, and each accessor finds its field by decoding every field in front of it. A slot entry
 * holds the body's start and end. An end not past the start fails with MinetraException 104, and a
 * body that begins with 0x80 or 0x81 forwards to another object's slot. Bits in the second body
 * byte mark optional fields absent, and strings over a size limit are kept out of line behind an
 * 8-byte id. Setters resize a field with removeRange or insertGap, and they locate the record
 * again when insertGap returns true. createRecord and readNode build records, while serialize5 and
 * readFields move their fields to and from a stream in one shared order.
 */
package minetra;
import java.io.IOException;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * MinetraCatalog is a subtype of this class, because readNode assigns one to a NodeRecord
 * variable, and every factory here returns a MinetraCatalog over a page and slot. No body field is
 * cached in the object. Each accessor reads the slot entry again on every call, so an offset found
 * by one call is never reused by the next, even after another call has resized the record.
 */
public abstract class NodeRecord extends LibraryImpl {

    /**
     * The checks below follow the class's assertion status as assert statements would; assert
     * itself cannot be used here because PersistentNode declares a field named $assertionsDisabled.
     */
    private static final boolean checkAssertions = NodeRecord.class.desiredAssertionStatus();
/** Base record stored in a page slot, holding a numeric id, options and a name field. */
    /**
     * True when assertions are disabled for the named class. In that case every AssertionError
     * check in this class is skipped, while the MinetraException 104 checks always run.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/LibraryRecord").desiredAssertionStatus();

    /**
     * The page and slot passed to the superclass are where every accessor starts. When that slot
     * holds a forward stub, each accessor follows it to the real body again on every call instead
     * of remembering the target.
     */
    public NodeRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * getCatalog2 and getLocalCatalog pass the page and slot decoded from a stored reference
     * through this method to get their result.
     */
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
    public static MinetraCatalog createRecord(AbstractSegment segment, boolean temporary, int type, int nodeType, long idInternal, int options) {
        // The body length is added up before any page exists: 3 header bytes, the id and options
        // at their encoded sizes, then one byte for each reference field. Each offset local
        // records where a field starts. A field that begins absent shares the offset of the field
        // after it, because it takes no bytes.
        AbstractSession session = segment.getSession();
        int len = 3;
        int offsetIdInternal = len;
        // Example: if varLongSize(idInternal) and varIntSize(options) both return 1, offsetOptions
        // is 4, offsetNameInternal is 5 and len ends at 16, which is 3 + 1 + 1 plus eleven
        // one-byte reference fields.
        len += varLongSize(idInternal);
        int offsetOptions = len;
        len += varIntSize(options);
        // Name and description get no bytes, because flags 0x40 and 0x20 are set below. Both
        // therefore share their offset with the owner library reference, which takes the next
        // byte.
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        len++;
        int offsetParentNodeRef = len;
        len++;
        int offsetLibraryChildContext = len;
        len++;
        // Metadata and permissions also take no bytes, since flags 0x08 and 0x04 mark them absent,
        // so they share their start with the name base reference.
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
        // The child segment id is absent too (flag 0x10), so it shares the version space list
        // head's offset. The default catalog item is marked absent by flag 0x80 and adds nothing
        // after the last byte.
        int offsetChildSegmentId = len;
        int offsetVersionSpacesListHead = len;
        len++;
        int offsetDefaultCatalogItem = len;
        // temporary selects page type 1, otherwise page type 3. The session allocates a new
        // segment page for this one record, which is always placed in slot 0.
        int pagetype = temporary ? 1 : 3;
        PageHandle page = session.newSegmentPage(segment, pagetype);
        int slot = 0;
        // After initPage, the body start is read back from slot 0's entry rather than assumed, and
        // every write below is made relative to it.
        byte[] bytes = initPage(page, len, 3);
        int s_offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, s_offset);
        // attributes byte: bits 6-7 hold the type, bits 0-5 the node type
        bytes[start] = 0;
        // Both inputs are masked before they are combined, so only 2 bits of type and 6 bits of
        // nodeType survive. Example: type 1 and nodeType 5 give (1 << 6) | 5 = 69. A type of 5
        // would be stored as 1, because 5 & 3 is 1.
        bytes[start] |= (type & 3) << 6;
        bytes[start] |= (nodeType & 0x3f) << 0;
        // The flag byte starts at 3, and the OR steps below add the six absence bits. Together
        // they leave the byte at 0xFF.
        bytes[start + 1] = 3;
        bytes[start + 2] = -1;
        // Only the id and the options are written at their offsets. The eleven one-byte reference
        // fields are not written by this method.
        writeVarLong(bytes, start + offsetIdInternal, idInternal);
        writeVarInt(bytes, start + offsetOptions, options);
        // Each bit set here marks one optional field absent: 0x40 name, 0x20 description, 0x08
        // metadata, 0x04 permissions, 0x10 child segment id and 0x80 the trailing default item.
        // This must agree with the length computed above, which reserved no bytes for any of them.
        // Otherwise the field walks in the accessors would step into bytes that were never laid
        // out for these fields.
        bytes[start + 1] |= 0x40;
        bytes[start + 1] |= 0x20;
        bytes[start + 1] |= 0x08;
        bytes[start + 1] |= 0x04;
        bytes[start + 1] |= 0x10;
        bytes[start + 1] |= 0x80;
        // The returned handle points at slot 0 of the new page. The type and nodeType arguments
        // survive only in the attributes byte.
        return new MinetraCatalog(page, slot);
    }

    /**
	 * Reads the numeric id of this record after taking the read lock.
	 *
	 * @return the numeric id stored in the record.
	 */
    private long readNumericId() {
        // The read lock is requested first and ensureLoaded, which calls flushSession, second. The
        // page bytes are read only after both.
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A first body byte of -128 or -127 (0x80 or 0x81 as unsigned bytes) marks a forward stub.
        // For -128, the varlong after it is decoded and added to getObjectId; for -127, the target
        // comes from getFallbackReference. Example: object id 500 and a decoded delta of 12 send
        // the read to the page and slot of object 512.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackReference());
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            // Only one hop is taken: the body found at the target is used without testing it for a
            // further stub. With assertions enabled, the target slot must be below the short
            // stored at byte 27 of the target page.
            if (!NodeRecord.assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            // A dead target slot is caught only by this assertion. A dead starting slot always
            // raises MinetraException 104, whatever the assertion status.
            if (!NodeRecord.assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The id is the first field, a varlong that starts right after the three header bytes.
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
        // Takes the write lock, then asks for update access to the page bytes. The id is a
        // varlong, so a new value can change the record's length.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A forwarded record is changed at its target: update access is requested on the target
        // page and the write goes there, not into the stub.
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
        // oldlen is the encoded length of the current id at fo, and len is the length the new
        // value needs. Their difference decides whether bytes are removed, inserted or neither.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        oldlen = varLongSizeAt(bytes, fo);
        int len = varLongSize(value);
        // Example: going from a 3-byte encoding to a 1-byte one removes 2 bytes at fo. When the
        // lengths are equal, neither branch runs and the value is overwritten in place.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // insertGap opens len - oldlen bytes at fo. A true result is handled as a possible
            // move of the record, so page, slot and start are all located again. On false, the
            // current array and offsets stay in use.
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                // relative is taken before start is replaced. Example: start 120 and fo 123 give
                // relative 3, so if the record now starts at 40, fo becomes 43.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                // The relocated record gets the same dead-slot check and stub follow as at the top
                // of the method, using update access on the target.
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // fo now has room for exactly len bytes, so the write fills the id field without touching
        // the options that follow it.
        writeVarLong(bytes, fo, value);
    }

    /**
     * Returns the numeric id stored in the record.
     *
     * @return the numeric id of this record.
     */
    public long getNumericId() {
        // This is the same read as readNumericId but without ensureReadLock.
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An end at or before the start marks a dead slot. This check runs whether or not
        // assertions are enabled, and the MinetraException text names the class, the page id and
        // the slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // The stub test compares a signed byte, so only -128 and -127, that is 0x80 and 0x81, pass
        // it. Every other first byte is read as the record's own attributes byte.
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
        // The id starts 3 bytes into the body whether or not the record was forwarded, because
        // start already points at the target's body when a stub was followed.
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
        // No lock is taken. readFields uses this method to store the deserialized id into a record
        // that readNode has just created.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // The resize follows setNumericId: removeRange for a shorter encoding, insertGap for a
        // longer one, and a full relocate when insertGap returns true.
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
                // Example: start 64 and fo 67 give relative 3, so a record that moved to start 300
                // has its id at 303.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // writeVarLong fills the len bytes that the steps above made room for at fo.
        writeVarLong(bytes, fo, value);
    }

    /**
     * Returns the 32 bit options field.
     */
    public int getOptions() {
        // Lock, flush and locate happen in the same order as in readNumericId before the options
        // are decoded.
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // Options come right after the id, so the cursor passes the header and then however many
        // bytes the id's varlong occupies. Example: body start 200 and a 2-byte id put the options
        // at 205. A longer id shifts them further along.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        // The value is a varint, so its stored size depends on the number, not on the 32 bits of
        // an int.
        return readVarInt(bytes, fs);
    }

    /**
     * Returns the 32 bit options field without taking the read lock.
     */
    public int getOptionsRaw() {
        // Same decoding as getOptions without ensureReadLock. The flushSession call through
        // ensureLoaded still runs first.
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // The options offset is found the same way here: 3 header bytes, then the id's varlong
        // length read from the bytes.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        return readVarInt(bytes, fs);
    }

    /**
     * Sets the 32 bit options field.
     */
    public void setOptions(int value) {
        // No lock or writable check is made. readFields calls this right after setCachedId while
        // it fills a new record.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // fo is the options field. The id's length is measured from the stored bytes, so the
        // offset is right even when the id has been rewritten at a different size.
        fs += varLongSizeAt(bytes, fs);
        fo = fs;
        oldlen = varIntSizeAt(bytes, fo);
        // Example: old options stored in 1 byte and a new value that needs 3 bytes open a 2-byte
        // gap at fo. The reverse case removes 2 bytes.
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                // relative keeps fo's distance from the body start so that fo can be restored once
                // the record has been found again.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // The new varint exactly fills the field sized above, so the name and the fields after it
        // keep their relative layout.
        writeVarInt(bytes, fo, value);
    }

    /**
     * Reads the name field after taking the read lock.
     * Big strings are stored elsewhere and referenced by an 8 byte id.
     *
     * @return the stored name, or null when the null flag is set.
     */
    private String readRawName() {
        // serialize5 calls this method, so the name it writes is read after the read lock has been
        // requested.
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // Flag 0x40 in the second body byte means no name is stored. That absence is read back as
        // null.
        if ((bytes[start + 1] & 0x40) != 0) {
            return null;
        }
        // The name follows the options and is stored as a varint length followed by that many
        // content bytes.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(bytes, fs);
        fs += varIntSizeAt(bytes, fs);
        // Example: with a 1-byte id, 1-byte options and a 1-byte prefix holding 10, fs is start +
        // 5 here, and the content runs from start + 6 up to start + 16.
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // Content that is non-empty and starts with a zero byte is the 8-byte id of a string kept
        // elsewhere. Anything else is the inline text. A length of 0 fails the stringend > fs test
        // and is read inline.
        if (bytes[fs] == 0 && stringend > fs) {
            if (!NodeRecord.assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            // readLong56 takes the id from those 8 bytes, and readString fetches the text through
            // the session.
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
        // Takes the write lock. readFields also stores the deserialized name through this method
        // rather than through writeRawName.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // oldlen and fo stay 0 when the name was absent. Later, fo == 0 means the field still has
        // to be located. This cannot be mistaken for a found offset, because any field lies at
        // least 3 bytes past start.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // The flag is cleared before value is checked. A null value sets it again below, so
        // writing null over null leaves the record as it was.
        if ((bytes[start + 1] & 0x40) != 0) {
            //was null already: just clear the null flag
            bytes[start + 1] &= ~0x40;
        } else {
            // For a present name, the walk passes the header, the id and the options to reach the
            // name's length prefix.
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts prefix and content together. Example: a 10-byte inline name with a
            // 1-byte prefix gives oldlen 11; an out-of-line name gives 8 plus its prefix.
            oldlen = stringlengthlength + stringlength;
            // The id of an out-of-line string is kept so that it can be released, overwritten or
            // dropped, depending on what the new value needs.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        // For null, the flag is set, the whole old field is removed including its prefix, and any
        // out-of-line string is released.
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // Reached only when the name was absent. The field is placed right after the options,
            // where the walk ends.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                fo = fs;
            }
            // Text whose encoded size exceeds getMaxInlineSize()/5 goes out of line, and the field
            // then holds an 8-byte id. Example: if getMaxInlineSize() were 4096, the limit would
            // be 819, so an 819-byte name stays inline and an 820-byte name does not.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > (getMaxInlineSize() / 5)) {
                bigString = true;
                len = 8;
            }
            // len grows from the content size to the full field size by adding the prefix. For an
            // out-of-line string, that is 8 plus varIntSize(8).
            final int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // The field is resized by the difference between the new and old field sizes, prefix
            // included. A name that was absent has oldlen 0, so all of len is inserted.
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // relative keeps fo's distance from the body start so that fo can be rebuilt
                    // after the relocate.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
            // The length prefix is written first, and fo then moves past it to where the content
            // or the 8-byte id belongs.
            writeVarInt(bytes, fo, stringlength);
            fo = fo + stringlengthlength;
            if (bigString) {
                // Reusing the old out-of-line entry through overwriteString leaves the id in the
                // record unchanged, so nothing more is written into the body.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // A new out-of-line string gets its id from writeString. The id is written
                    // into the array returned by a fresh getDataForUpdate call made after
                    // writeString.
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // When a name moves from out-of-line to inline, the old entry is released first,
                // and the page array is fetched again before the text is written.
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
        // Same decoding as readRawName without the read-lock request. The flush through
        // ensureLoaded still runs first.
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // A set 0x40 flag returns null before any field is walked, so an absent name costs no
        // decoding.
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
        // Same out-of-line rule as readRawName: a zero first content byte and a non-zero length
        // mean an 8-byte id rather than text.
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
    private void writeRawName(String value) {
        // Same steps as setRawName without ensureWriteLock. Update access to the page is still
        // requested before any byte is read.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
        // Clearing the flag first lets the fo == 0 branch below find the field's place when a name
        // is added to a record that had none.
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
        // For null, the flag is set and the old bytes are removed. This path makes no
        // releaseString call.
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
            // Same threshold as setRawName: more than getMaxInlineSize()/5 bytes are stored out of
            // line, with an 8-byte id in the record.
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
                // Growth and relocation are handled as in setRawName, rebuilding fo from its
                // distance to the body start.
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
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
                // An existing out-of-line entry is overwritten in place, so its id in the record
                // stays valid.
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

	public String getDescription()
	{
		// checkReadable and then ensureLoaded run before the slot page is read.
		checkReadable();
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		// The dead-slot message here is built from the class name, getNodeId and the slot.
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				// For -128, the varlong after the stub byte is decoded and added to getObjectId;
				// -127 uses getStoredId. Example: object id 2000 and a decoded delta of -8 lead to
				// object 1992.
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			// checkAssertions follows this class's own assertion status. The slot must be below
			// the short at byte 27 of the target page.
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
		if ((data[start+1] & 0x20)!=0) return null;//no description
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data,fs);
		// The name sits between the options and the description. When present, it is passed over
		// by its prefix size plus the length that prefix holds. Example: a 1-byte prefix holding
		// 10 moves fs by 11.
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		// The description has the same layout as the name: a varint length, then the content.
		int stringlength=readVarInt(data,fs);
		fs+=varIntSize(stringlength);//use length byte(s)
		int stringend=fs+stringlength;
		if (data[fs]==0&&stringend>fs)
		{//long string
			if (checkAssertions && !(stringend-fs==8)) throw new AssertionError();//string table id
			// The 8-byte id is read with readLong56 and turned into text by readString through the
			// session.
			long stringId=PageHandle.readLong56(data,fs);
			return readString(getSession(),stringId);
		}
		else
		{
			return PageHandle.readString(data,fs,stringend);
		}
	}

	public void setDescription(String value)
	{
		// checkWritable runs first. Update access to the page is taken before any byte is read,
		// because the field may be resized.
		checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
        int oldlen=0;
        int fo=0;
        long wasBigString=0;
		// Flag 0x20 marks the description absent. Clearing it first means that null written over
		// null ends with the flag set again and no bytes changed.
		if ((data[start+1] & 0x20)!=0)
        {
            data[start+1]&=~0x20;//turn off the null flag
        }
        else
        {
			// For a present description, the walk passes the header, the id, the options and, when
			// flag 0x40 is clear, the name.
			int fs=start;//scan fixed fields
			fs+=3;
			fs+=varLongSizeAt(data, fs);
			fs+=varIntSizeAt(data, fs);
			if ((data[start+1]&0x40)==0)
			{//skip optional length-prefixed field
				fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
			}
            fo=fs;
            int stringlength=readVarInt(data,fo);
            int stringlengthlength=varIntSize(stringlength);
            int stringstart=fo+stringlengthlength;
            // oldlen is the description's full stored size, prefix included, which is what a
            // shrink or a null value removes.
            oldlen=stringlengthlength+stringlength;
            if (data[stringstart]==0&&stringlength>0)
            {//remember existing long string
                wasBigString=PageHandle.readLong56(data,stringstart);
            }
        }
        // For null, the flag is set, the old bytes are removed, and any out-of-line string is
        // released.
        if (value==null)
        {
            data[start+1]|=0x20;//set the null flag
            if (oldlen!=0) removeRange(data, slot, fo, oldlen);//remove the old contents
            if (wasBigString != 0)
            {
                releaseString(getSession(),getOwnerId(),wasBigString);
            }
        }
        else
		{
			if (fo==0)
			{//not yet scanned the string value part offset
				int fs=start;//scan fixed fields
				fs+=3;
				fs+=varLongSizeAt(data, fs);
				fs+=varIntSizeAt(data, fs);
				if ((data[start+1]&0x40)==0)
				{//skip optional length-prefixed field
					fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
				}
				fo=fs;
			}
        	int len=PageHandle.getStringSize(value);
			boolean bigString=false;
			// The threshold here is getInlineLimit()/5. Text above it is stored out of line, with
			// an 8-byte id in the record. Example: if getInlineLimit() returned 2000, up to 400
			// bytes would stay inline.
			if (len>getInlineLimit()/5)
			{//if long store in string table
				bigString=true;
				len=8;//string table id is stored inline instead
			}
    		int stringlength=len;
        	int stringlengthlength=varIntSize(stringlength);
        	// len becomes the full field size, prefix plus content, so that it can be compared
        	// with oldlen.
        	len+=stringlengthlength;
            if (len<oldlen)
			{//shrink
				removeRange(data, slot, fo, oldlen-len);
			}
			else if (len>oldlen)
			{//grow
				if (insertGap(data, slot, fo, len-oldlen))
				{//record may have moved, locate it again
					// relative is fo's distance from start. After relocation, fo becomes the new
					// start plus that distance.
					int relative=fo-start;
					slotpage=getSlotPage();
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=getSlot();
					offset=slotOffset(data,slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
					if (data[start]<=-127)
					{
						long refPosition;
						if (data[start]==-128)
						{
							long statId=getObjectId();
							long refId=readVarLong(data,  start+1);
							refId=zigzagDecode(refId);
							refId+=statId;
							refPosition=refId;
						}
						else
						{
							refPosition=getStoredId();
						}
						slotpage=pageAt(refPosition);
						data=slotpage.getDataForUpdate();//slotpage changes!
						slot=slotOf(refPosition);
						if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
						offset=slotOffset(data, slot);
						start=PageHandle.readShort(data, offset);
						end=PageHandle.readShort(data, offset-2);
						if (checkAssertions && !(end>start)) throw new AssertionError();
					}
					fo=start+relative;
				}
			}
			// The length prefix goes first, and fo then steps past it to the content position.
			writeVarInt(data,fo,stringlength);
			fo+=stringlengthlength;
            if (bigString)
			{//write to string table instead of inline
                if (wasBigString!=0)
				{//reuse the existing string table entry
                    overwriteString(getSession(),getOwnerId(),wasBigString,value);
                }
                else
				{
                    // writeString returns the new id, and wasBigString is reused to hold it. The
                    // id is stored with writeLong56 into a freshly fetched update array.
                    wasBigString=writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(),fo,wasBigString);
                }
            }
            else
			{//store inline
                if (wasBigString!=0)
				{//drop the old string table entry
                    releaseString(getSession(),getOwnerId(),wasBigString);
					// The array is fetched again after releaseString, and the inline text is
					// written into that array.
					data=slotpage.getDataForUpdate();
                }
				PageHandle.writeString(data,fo,value);
            }
        }
	}

	//like setDescription, without the write check
	private void writeDescription(String value) {
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
        int oldlen=0;
        int fo=0;
        long wasBigString=0;
		if ((data[start+1] & 0x20)!=0)
        {
            data[start+1]&=~0x20;//turn off the null flag
        }
        else
        {
			int fs=start;//scan fixed fields
			fs+=3;
			fs+=varLongSizeAt(data, fs);
			fs+=varIntSizeAt(data, fs);
			if ((data[start+1]&0x40)==0)
			{//skip optional length-prefixed field
				fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
			}
            fo=fs;
            int stringlength=readVarInt(data,fo);
            int stringlengthlength=varIntSize(stringlength);
            int stringstart=fo+stringlengthlength;
            oldlen=stringlengthlength+stringlength;
            if (data[stringstart]==0&&stringlength>0)
            {//remember existing long string
                wasBigString=PageHandle.readLong56(data,stringstart);
            }
        }
        // For null, the flag is set and the old bytes are removed. This path has no releaseString
        // call.
        if (value==null)
        {
            data[start+1]|=0x20;//set the null flag
            if (oldlen!=0) removeRange(data, slot, fo, oldlen);//remove the old contents
        }
        else
		{
			if (fo==0)
			{//not yet scanned the string value part offset
				int fs=start;//scan fixed fields
				fs+=3;
				fs+=varLongSizeAt(data, fs);
				fs+=varIntSizeAt(data, fs);
				if ((data[start+1]&0x40)==0)
				{//skip optional length-prefixed field
					fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
				}
				fo=fs;
			}
        	int len=PageHandle.getStringSize(value);
			boolean bigString=false;
			// Same getInlineLimit()/5 threshold as setDescription for choosing out-of-line
			// storage.
			if (len>getInlineLimit()/5)
			{//if long store in string table
				bigString=true;
				len=8;//string table id is stored inline instead
			}
    		int stringlength=len;
        	int stringlengthlength=varIntSize(stringlength);
        	len+=stringlengthlength;
            if (len<oldlen)
			{//shrink
				removeRange(data, slot, fo, oldlen-len);
			}
			else if (len>oldlen)
			{//grow
				if (insertGap(data, slot, fo, len-oldlen))
				{//record may have moved, locate it again
					// relative lets fo follow the record if insertGap moved it. Example: start 80
					// and fo 92 give 12, so a new start of 10 puts fo at 22.
					int relative=fo-start;
					slotpage=getSlotPage();
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=getSlot();
					offset=slotOffset(data,slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
					if (data[start]<=-127)
					{
						long refPosition;
						if (data[start]==-128)
						{
							long statId=getObjectId();
							long refId=readVarLong(data,  start+1);
							refId=zigzagDecode(refId);
							refId+=statId;
							refPosition=refId;
						}
						else
						{
							refPosition=getStoredId();
						}
						slotpage=pageAt(refPosition);
						data=slotpage.getDataForUpdate();//slotpage changes!
						slot=slotOf(refPosition);
						if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
						offset=slotOffset(data, slot);
						start=PageHandle.readShort(data, offset);
						end=PageHandle.readShort(data, offset-2);
						if (checkAssertions && !(end>start)) throw new AssertionError();
					}
					fo=start+relative;
				}
			}
			writeVarInt(data,fo,stringlength);
			fo+=stringlengthlength;
            if (bigString)
			{//write to string table instead of inline
                if (wasBigString!=0)
				{//reuse the existing string table entry
                    overwriteString(getSession(),getOwnerId(),wasBigString,value);
                }
                else
				{
                    wasBigString=writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(),fo,wasBigString);
                }
            }
            else
			{//store inline
                if (wasBigString!=0)
				{//drop the old string table entry
                    releaseString(getSession(),getOwnerId(),wasBigString);
					data=slotpage.getDataForUpdate();
                }
				PageHandle.writeString(data,fo,value);
            }
        }
	}

	public LibraryImpl getParentNode()
	{
		// Reads the field that setLibrary and storeLibrary write and getLibrary reads, the first
		// varlong after the description. Only the checkReadable call distinguishes it from
		// getLibrary.
		checkReadable();
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		// Name and description are skipped only when their absence flags, 0x40 and 0x20, are
		// clear.
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		// The decoded delta is relative to this record's object id. Example: object id 1000 and a
		// decoded delta of -4 load object 996.
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		// pageAt and slotOf turn the target object id into the page and slot that LibraryImpl.load
		// receives.
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return LibraryImpl.load(idpage,idslot);
	}

	public void setLibrary(LibraryImpl value)
	{
		// checkWritable runs first, then update access is requested. The reference is a varlong
		// whose size depends on the delta, so the field may be resized.
		checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		// fo is the library field, and oldlen is its present encoded size.
		fo=fs;
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	// null is stored as 0, which getLibrary and getParentNode report as null.
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	// Example: this record at 1000 and value at 996 give diff -4. getLibrary adds the
        	// decoded -4 back to 1000.
        	long diff=value.getObjectId()-getObjectId();
			// A reference to the record itself would store a delta of 0. When assertions are on,
			// it is rejected here.
			if (checkAssertions && !(diff!=0)) throw new AssertionError(diff);
			encoding=zigzagEncode(diff);
        }
    	// Comparing the new encoded length with oldlen picks a shrink, a grow, or an overwrite in
    	// place.
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				// relative keeps the field's distance from start so that it can be restored if the
				// record moved.
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (checkAssertions && !(end>start)) throw new AssertionError();
				}
				fo=start+relative;
			}
		}
		// The encoded delta fills the field exactly, so the parent link after it is not disturbed.
		writeVarLong(data,fo,encoding);
	}
    
	public LibraryImpl getLibrary()
	{
		// Same field and decoding as getParentNode, without checkReadable. Only ensureLoaded runs
		// before the read.
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		// Example: object id 40 and a decoded delta of 25 give object 65, which LibraryImpl.load
		// wraps.
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return LibraryImpl.load(idpage,idslot);
	}

    public void storeLibrary(LibraryImpl value)
    {
		// Same as setLibrary without checkWritable: same field, same encoding and same resize
		// steps.
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fo=fs;
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	// Both ids come from getObjectId, so the stored delta does not depend on which page
        	// the body currently sits on.
        	long diff=value.getObjectId()-getObjectId();
			if (checkAssertions && !(diff!=0)) throw new AssertionError(diff);
			encoding=zigzagEncode(diff);
        }
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				// Example: start 50 and fo 58 give relative 8, so a body that moved to 200 has the
				// field at 208.
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (checkAssertions && !(end>start)) throw new AssertionError();
				}
				fo=start+relative;
			}
		}
		writeVarLong(data,fo,encoding);
    }

    public void attachParent(DomNode value)
    {
        // Writes the field right after the library reference, which is the one getParentLink
        // reads.
        checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fs+=varLongSizeAt(data, fs);//skip library
		fo=fs;
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	// Example: this record 300 and parent 120 give diff -180. getParentLink adds the
        	// decoded -180 back to 300.
        	long diff=value.getObjectId()-getObjectId();
			if (checkAssertions && !(diff!=0)) throw new AssertionError(diff);
			encoding=zigzagEncode(diff);
        }
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				// relative is taken from the pre-move start, so the field keeps its position
				// within the body after relocation.
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (checkAssertions && !(end>start)) throw new AssertionError();
				}
				fo=start+relative;
			}
		}
		writeVarLong(data,fo,encoding);
    }

    public DomNode getParentLink()
    {
		// Only ensureLoaded runs before the read; no readability check or lock request is made.
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			if (checkAssertions && !(slot<PageHandle.readShort(data, 27))) throw new AssertionError(slot);
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			if (checkAssertions && !(end>start)) throw new AssertionError();
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fs+=varLongSizeAt(data, fs);//skip library
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		// The decoded delta plus getObjectId names the object that DomNode.load builds. Example:
		// 300 and -180 give object 120.
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return DomNode.load(idpage,idslot);
    }
/**
 * Node record stored in a page slot. Each accessor here walks the slot body
 * past the fields that precede the wanted one, honouring the header flag bits
 * (second body byte) that mark omitted fields, and reads or writes a reference
 * stored as an encoded object-id delta relative to this record; a stored 0
 * means null.
 *
 * A body whose first byte is 0x80 or 0x81 is a forward stub: the real body
 * then lives in the slot of another object id.
 */

    /**
     * Returns the namebase referenced by this record, or null if none is set.
     */
    public NameTable getNameBase() {
        // flushCacheFields, a flushSession call, is the only step before reading; no lock is
        // requested.
        flushCacheFields();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            // (byte) 0x80 is -128 and (byte) 0x81 is -127, so these tests match the -128 and -127
            // checks in the other accessors. Here the -127 case takes its target from getTargetId.
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            // With checkAssertions on, the slot must be below the short at byte 27 of the target
            // page.
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        // The walk from the body start passes the header, the id varlong and the options varint.
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        // Name and description are each a varint length plus content, and each is skipped only
        // when present.
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        // Three varlongs are always present here: the library reference, the parent link and a
        // third reference.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // The two varlongs after them are present only when flags 0x08 and 0x04 are clear.
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);

        // This varlong is the name base reference, where 0 stands for none.
        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        // Example: object id 700 and a decoded delta of 3 give target 703, which NameTable.ofPage
        // wraps.
        long targetId = getObjectId() + delta;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return NameTable.ofPage(targetPage, targetSlot);
    }

    /**
     * Returns the first child, or null when the stored reference is 0. The page is pinned before
     * anything is read.
     */
    public DomNode getFirstChildLink() {
        // pinPage runs before ensureReadLock. attachFirstChild and attachLastChild call unpinPage
        // before they write.
        pinPage ();
        ensureReadLock();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                // The stub delta is added to this record's own object id, the same base used for
                // the child reference decoded below.
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // One varlong past the namebase field is the first-child field. getFirstChildLink and
        // attachFirstChild must skip exactly the same fields, or they will disagree about its
        // position.
        pos += varLongSizeAt(data, pos); 

        // Example: object 5000 with a decoded delta of 1 returns the DomNode at object 5001. A
        // stored 0 returns null.
        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return DomNode.ofPage(targetPage, targetSlot);
    }
    /**
     * Stores v as the first child, or 0 for null. Every later field is found only by walking from
     * the body start, so the field is resized in place whenever the new encoding needs a different
     * number of bytes.
     */
    public void attachFirstChild(DomNode v) {
        // unpinPage runs first, and no write lock or writable check is made. The page array comes
        // from dataForUpdate.
        unpinPage ();
        PageHandle page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        // oldLen and fieldOffset are filled once the walk reaches the first-child field.
        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // fieldOffset marks the start of the first-child field, and oldLen is its current encoded
        // size in bytes.
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        // null is stored as 0, which getFirstChildLink reports as null.
        if (v == null) {
            _v = 0L;
        } else {
            // Example: this record 900 and child 905 give delta 5. The getter adds the decoded 5
            // back to 900.
            long _delta = v.getObjectId() - getObjectId();
            if (checkAssertions && !((_delta != 0))) throw new AssertionError(_delta);
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        // A shorter encoding removes bytes at fieldOffset and a longer one inserts them; equal
        // lengths are overwritten in place.
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                // Example: bodyStart 60 and fieldOffset 75 give relative 15, so a new bodyStart of
                // 10 puts the field at 25.
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = PageHandle.readShort(data, slotEntry);
                bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);
                    slotEntry = slotOffset(data, slot);
                    bodyStart = PageHandle.readShort(data, slotEntry);
                    bodyEnd = PageHandle.readShort(data, slotEntry - 2);
                    if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();
                }
                fieldOffset = bodyStart + relative;
            }
        }
        // The encoded value fills the field sized above, so the last-child field after it keeps
        // its start.
        writeVarLong(data, fieldOffset, _v);    }

    /**
     * Returns the last child, or null when the stored reference is 0. The page is pinned
     * before anything is read.
     */
    public DomNode getLastChildLink() {
        // Pins the page and requests the read lock in the same order as getFirstChildLink.
        pinPage ();
        ensureReadLock();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // The last-child field lies two varlongs past the namebase field: first the namebase
        // field, then the first-child field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        // Example: object 42 with a decoded delta of -2 gives the DomNode at object 40. A stored 0
        // gives null.
        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return DomNode.ofPage(targetPage, targetSlot);
    }

    /**
     * Stores v as the last child, or 0 for null. The field is resized in place exactly as in
     * attachFirstChild.
     */
    public void attachLastChild(DomNode v) {
        // Same write steps as attachFirstChild, one varlong further along the body.
        unpinPage ();
        PageHandle page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // These two skips must match getLastChildLink so that the getter and setter use the
        // same field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            _v = 0L;
        } else {
            // The delta is taken from this record's id. A zero delta is rejected by the assertion
            // when assertions are enabled.
            long _delta = v.getObjectId() - getObjectId();
            if (checkAssertions && !((_delta != 0))) throw new AssertionError(_delta);
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                // relative is measured before relocation and added to the new bodyStart
                // afterwards.
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = PageHandle.readShort(data, slotEntry);
                bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);
                    slotEntry = slotOffset(data, slot);
                    bodyStart = PageHandle.readShort(data, slotEntry);
                    bodyEnd = PageHandle.readShort(data, slotEntry - 2);
                    if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    public NodeHandle getContainerInfo() {
        // Pins the page, requests the read lock, then locates the body in the same way as the
        // child getters.
        pinPage ();
        ensureReadLock();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // Three varlongs are passed here: name base, first child and last child. The next one is
        // the container info.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        // NodeHandle.ofPage wraps the page and slot of getObjectId() plus the decoded delta.
        return NodeHandle.ofPage(targetPage, targetSlot);
    }

    public void setContainerInfo(NodeHandle v) {
        // unpinPage runs first, then dataForUpdate is called; no write lock or writable check is
        // made.
        unpinPage ();
        PageHandle page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // fieldOffset is the container info field, found with the same three skips as in
        // getContainerInfo.
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            if (checkAssertions && !((_delta != 0))) throw new AssertionError(_delta);
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                // relative keeps fieldOffset's distance from bodyStart across the relocate.
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = PageHandle.readShort(data, slotEntry);
                bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);
                    slotEntry = slotOffset(data, slot);
                    bodyStart = PageHandle.readShort(data, slotEntry);
                    bodyEnd = PageHandle.readShort(data, slotEntry - 2);
                    if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    private void writeContainerInfo(NodeHandle v) {
        // Same as setContainerInfo without the unpinPage call. readFields stores the deserialized
        // container info through here.
        PageHandle page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        // null becomes 0, the value getContainerInfo returns as null.
        if (v == null) {
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            if (checkAssertions && !((_delta != 0))) throw new AssertionError(_delta);
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = PageHandle.readShort(data, slotEntry);
                bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);
                    slotEntry = slotOffset(data, slot);
                    bodyStart = PageHandle.readShort(data, slotEntry);
                    bodyEnd = PageHandle.readShort(data, slotEntry - 2);
                    if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    public MinetraCatalog getCatalog2() {
        // Pins the page and requests the read lock before the body is located.
        pinPage ();
        ensureReadLock();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = PageHandle.readShort(data, slotEntry);
        int bodyEnd   = PageHandle.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            if (checkAssertions && !((slot < PageHandle.readShort(data, 27)))) throw new AssertionError(slot);

            slotEntry = slotOffset(data, slot);
            bodyStart = PageHandle.readShort(data, slotEntry);
            bodyEnd = PageHandle.readShort(data, slotEntry - 2);
            if (checkAssertions && !((bodyEnd > bodyStart))) throw new AssertionError();

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // The catalog field lies four varlongs past the namebase field, after the first child,
        // last child and container info.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        // Example: object 100 and a decoded delta of 20 give catalog object 120, which newCatalog
        // wraps.
        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        PageHandle targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return newCatalog(targetPage, targetSlot);
    }

    public void setCatalog(DatabaseNode database)
    {
        // ensureWriteLock runs first, then getWritableData is called. The field written is the one
        // getCatalog2 reads.
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An end not past the start means the slot holds no record. This is reported as
        // MinetraException 104, naming the class, page id and slot.
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // the record was moved: follow the forwarding reference
        if(data[start] <= -127)
        {
            // For -127, the target comes from getAbsoluteId in this method; -128 adds the decoded
            // delta to getObjectId.
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            // These assertions follow assertionsDisabled, the assertion status of the class that
            // field names, not checkAssertions.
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // fo is the catalog field, which lies after the name base, first child, last child and
        // container info.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(database == null)
        {
            encoded = 0L;
        } else
        {
            // The delta is taken against the DatabaseNode's object id. Example: record 50 and
            // database 10 give diff -40.
            long diff = database.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // removeRange handles a shorter encoding. For a longer one, a false insertGap result
        // leaves fo and data as they were, and only true triggers the relocate.
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            // the page was reorganised: locate the record again
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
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
        // The encoded reference fills the resized field, and the last id after it keeps its start.
        writeVarLong(data, fo, encoded);
    }

    public void writeCatalog(DatabaseNode database)
    {
        // Same as setCatalog without ensureWriteLock.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(database == null)
        {
            encoded = 0L;
        } else
        {
            long diff = database.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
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
        writeVarLong(data, fo, encoded);
    }

    public long getLastId()
    {
        // ensureReadable, a read-lock request, and ensureSession, a flushSession call, run before
        // the page is read.
        ensureReadable();
        ensureSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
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
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // These five varlongs pass the name base, first child, last child, container info and
        // catalog.
        fs += varLongSizeAt(data, fs);
        // The last id is a plain varlong, not a delta. It is returned as stored, and 0 is an
        // ordinary value here rather than null.
        return readVarLong(data, fs);
    }

    public void setLastId(long value)
    {
        // No lock is taken. readFields stores the deserialized last id through this method.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        // len depends only on value, since this number is not made relative to the object id.
        // Example: a value that needs 2 bytes over a 1-byte field opens a 1-byte gap.
        int len = varLongSize(value);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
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
        writeVarLong(data, fo, value);
    }

    public MinetraCatalog getLocalCatalog()
    {
        ensureReadLock();
        ensureReadLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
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
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The sixth varlong past the optional fields: after the catalog and the last id comes the
        // local catalog reference.
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        if(encoded == 0L)
            return null;
        // Example: record 80 and a decoded delta of 6 give the catalog at object 86, which
        // newCatalog wraps.
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return newCatalog(idpage, idslot);
    }

    public void setLocalCatalog(MinetraCatalog xhivecatalog)
    {
        // Requests the write lock, then writable data. The field is the one getLocalCatalog reads.
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // fo is the local catalog field, one varlong past the last id.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(xhivecatalog == null)
        {
            encoded = 0L;
        } else
        {
            // Example: record 500 and catalog 520 give diff 20. The getter adds the decoded 20
            // back to 500.
            long diff = xhivecatalog.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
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
        writeVarLong(data, fo, encoded);
    }

    public void writeLocalCatalog(MinetraCatalog xhivecatalog)
    {
        // Same as setLocalCatalog without ensureWriteLock.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(xhivecatalog == null)
        {
            encoded = 0L;
        } else
        {
            long diff = xhivecatalog.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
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
        writeVarLong(data, fo, encoded);
    }

    public String getChildSegmentId()
    {
        // ensureReadable and ensureSession run before the read, as in getLastId.
        ensureReadable();
        ensureSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        // Flag 0x10 marks the child segment id absent, and it reads back as null before any walk.
        if((data[start + 1] & 0x10) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Seven varlongs are passed: name base, first child, last child, container info, catalog,
        // last id and local catalog.
        fs += varLongSizeAt(data, fs);
        // A varint length, then the content, the same layout as the name and description.
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks a string stored by id
        if(data[fs] == 0 && stringend > fs)
        {
            if(!assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            // The out-of-line id is read here with readLong over the 8 bytes that the assertion
            // checks.
            long stringId = PageHandle.readLong(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }



  public void setChildSegmentId(String value) {
    // checkWritable runs first, then update access to the page is requested.
    this.checkWritable();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    // The record has moved to another slot: follow the forwarding reference.
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    // Bit 16 (0x10) is the absence flag. Clearing it first lets a null value set it again without
    // changing the record.
    if ((bytes[start + 1] & 16) != 0) {
      bytes[start + 1] &= ~16;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varIntSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 64) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      if ((bytes[start + 1] & 32) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 8) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      if ((bytes[start + 1] & 4) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      // fieldOffset is the string's length prefix, and oldlen is prefix plus content.
      fieldOffset = cursor;
      int stringlength = readVarInt(bytes, fieldOffset);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      if (bytes[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(bytes, stringstart);
      }
    }
    // For null, the flag is set, the old bytes are removed, and any out-of-line string is
    // released.
    if (value == null) {
      bytes[start + 1] |= 16;
      if (oldlen != 0) {
        this.removeRange(bytes, slot, fieldOffset, oldlen);
      }
      if (wasBigString != 0) {
        this.releaseString(getSession(), getOwnerId(), wasBigString);
      }
    } else {
      // Reached when the field was absent. It is placed right after the local catalog reference.
      if (fieldOffset == 0) {
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 64) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if ((bytes[start + 1] & 32) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 8) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        if ((bytes[start + 1] & 4) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
      }
      // The inline limit here is getSessionLevel()/5. The name uses getMaxInlineSize()/5 and the
      // description uses getInlineLimit()/5.
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      // Long strings are stored out of line; the record keeps only their 8-byte id.
      if (len > getSessionLevel() / 5) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        this.removeRange(bytes, slot, fieldOffset, oldlen - len);
      } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset,
          len - oldlen)) {
        // relative is fieldOffset's distance from start, restored after the record is located
        // again.
        int relative = fieldOffset - start;
        slotpage = getPage();
        bytes = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
          throw new com.minetra.error.MinetraException(104, new StringBuffer(
              getClass().getName()).append("(").append(getPageId()).append(", ")
              .append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
          long refps = bytes[start] == -128 ? getObjectId()
              + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
          slotpage = pageAt(refps);
          bytes = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(bytes, slot);
          start = PageHandle.readShort(bytes, offset);
          end = PageHandle.readShort(bytes, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
      // The prefix is written first, and fieldOffset then steps to the content or 8-byte id.
      writeVarInt(bytes, fieldOffset, stringlength);
      fieldOffset += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          this.overwriteString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          // writeString returns the new id, which writeLong56 stores into a freshly fetched update
          // array.
          long stringId = writeString(getSession(), getOwnerId(), value);
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset,
              stringId);
        }
      } else {
        // The old out-of-line entry is released, and the array is fetched again before the inline
        // write.
        if (wasBigString != 0L) {
          this.releaseString(getSession(), getOwnerId(), wasBigString);
          bytes = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(bytes, fieldOffset, value);
      }
    }
  }

  private void writeChildSegmentId(String value) {
    // Same as setChildSegmentId without checkWritable. readFields stores the deserialized child
    // segment id through here.
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    if ((bytes[start + 1] & 16) != 0) {
      bytes[start + 1] &= ~16;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varIntSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 64) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      if ((bytes[start + 1] & 32) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 8) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      if ((bytes[start + 1] & 4) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      fieldOffset = cursor;
      int stringlength = readVarInt(bytes, fieldOffset);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      if (bytes[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(bytes, stringstart);
      }
    }
    // For null, the flag is set and the old bytes are removed; this path has no releaseString
    // call.
    if (value == null) {
      bytes[start + 1] |= 16;
      if (oldlen != 0) {
        this.removeRange(bytes, slot, fieldOffset, oldlen);
      }
    } else {
      if (fieldOffset == 0) {
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 64) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if ((bytes[start + 1] & 32) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 8) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        if ((bytes[start + 1] & 4) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      // Same getSessionLevel()/5 threshold as setChildSegmentId.
      if (len > getSessionLevel() / 5) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        this.removeRange(bytes, slot, fieldOffset, oldlen - len);
      } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset,
          len - oldlen)) {
        int relative = fieldOffset - start;
        slotpage = getPage();
        bytes = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
          throw new com.minetra.error.MinetraException(104, new StringBuffer(
              getClass().getName()).append("(").append(getPageId()).append(", ")
              .append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
          long refps = bytes[start] == -128 ? getObjectId()
              + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
          slotpage = pageAt(refps);
          bytes = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(bytes, slot);
          start = PageHandle.readShort(bytes, offset);
          end = PageHandle.readShort(bytes, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
      writeVarInt(bytes, fieldOffset, stringlength);
      fieldOffset += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          this.overwriteString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), value);
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset,
              stringId);
        }
      } else {
        if (wasBigString != 0L) {
          this.releaseString(getSession(), getOwnerId(), wasBigString);
          bytes = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(bytes, fieldOffset, value);
      }
    }
  }

  public LibraryVersionNode getVersionSpaceList() {
    // flushSession and pinPage run before reading; no lock is requested.
    flushSession();
    pinPage();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    // A present child segment id is passed by its prefix size plus its length. The varlong after
    // it is the version space list reference.
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    long ref = readVarLong(bytes, cursor);
    if (ref == 0L) {
      return null;
    }
    // Example: record 1000 and a decoded delta of 10 give object 1010, which lookupVersion builds
    // from its page and slot.
    long diff = zigzagDecode(ref);
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    return LibraryVersionNode.lookupVersion(idpage, idslot);
  }

  public void setVersionSpaceList(LibraryVersionNode value) {
    // checkWritable runs first, then update access is requested. The field is the one
    // getVersionSpaceList reads.
    this.checkWritable();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    // fieldOffset is the version space list field, and oldlen is its present encoded size.
    fieldOffset = cursor;
    oldlen = varLongSizeAt(bytes, fieldOffset);
    long ref;
    // The reference is stored relative to this record's own id.
    if (value == null) {
      ref = 0L;
    } else {
      // Example: record 1000 and list 1010 give diff 10, and the getter adds the decoded 10 back
      // to 1000.
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      ref = zigzagEncode(diff);
    }
    // The new encoded length against oldlen chooses a shrink, a grow, or an overwrite in place.
    int len = varLongSize(ref);
    if (len < oldlen) {
      this.removeRange(bytes, slot, fieldOffset, oldlen - len);
    } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset, len
        - oldlen)) {
      // relative is measured before relocation so that fieldOffset can be rebuilt from the new
      // start.
      int relative = fieldOffset - start;
      slotpage = getPage();
      bytes = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (end <= start) {
        throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
            .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
            .append(")").toString());
      }
      if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId()
            + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (!assertionsDisabled && end <= start) {
          throw new AssertionError();
        }
      }
      fieldOffset = start + relative;
    }
    writeVarLong(bytes, fieldOffset, ref);
  }

  /**
   * Same as setVersionSpaceList but without the checkWritable call.
   */
  private void storeVersionSpaceList(LibraryVersionNode value) {
    // The same field walk and encoding as setVersionSpaceList are used. readFields stores the
    // deserialized list through here.
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    fieldOffset = cursor;
    oldlen = varLongSizeAt(bytes, fieldOffset);
    long ref;
    if (value == null) {
      ref = 0L;
    } else {
      // A self reference would give diff 0, which the assertion rejects when assertions are on.
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      ref = zigzagEncode(diff);
    }
    int len = varLongSize(ref);
    if (len < oldlen) {
      this.removeRange(bytes, slot, fieldOffset, oldlen - len);
    } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset, len
        - oldlen)) {
      int relative = fieldOffset - start;
      slotpage = getPage();
      bytes = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (end <= start) {
        throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
            .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
            .append(")").toString());
      }
      if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId()
            + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (!assertionsDisabled && end <= start) {
          throw new AssertionError();
        }
      }
      fieldOffset = start + relative;
    }
    writeVarLong(bytes, fieldOffset, ref);
  }

  public String readDefaultItem() {
    // flushSession and pinPage run before reading, as in getVersionSpaceList.
    flushSession();
    pinPage();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 128 (0x80) marks the trailing item absent, and it reads back as null.
    if ((bytes[start + 1] & 128) != 0) {
      return null;
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    // Passing the version space list leaves the cursor at the trailing item, the last field in the
    // body.
    cursor += varLongSizeAt(bytes, cursor);
    // The item has no length prefix: it runs from the cursor to the body end taken from the slot
    // entry. Example: cursor 150 and end 158 with a zero first byte give an 8-byte out-of-line id.
    int stringend = end;
    // A leading zero byte marks an out-of-line string referenced by its id.
    if (bytes[cursor] == 0 && stringend > cursor) {
      if (!assertionsDisabled && stringend - cursor != 8) {
        throw new AssertionError();
      }
      long stringId = PageHandle.readLong56(bytes, cursor);
      return readString(getSession(), stringId);
    }
    // Otherwise the bytes from the cursor to the body end are the inline text.
    return PageHandle.readString(bytes, cursor, stringend);
  }

    public void setTrailer(String s) {
        // checkWritable runs first, then the writable body is fetched. bodylen is end minus start,
        // so a length of zero or less marks a dead slot.
        checkWritable();
        PageHandle page = getPage();
        byte[] body = page.getWritableBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        // Example: start 100 and end 140 give bodylen 40.
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            // -128 adds the decoded delta to getBaseLocation, which is getObjectId; -127 uses
            // getLocalReference, which is getForwardId.
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getWritableBody();
            slot = slotOf(ref);
            if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
        }
        int fo = 0;
        int oldlen = 0;
        long laststr = 0L;
        // Bit 128 marks the trailer absent. It is cleared up front, as in the other
        // optional-string setters, and set again below if s is null.
        if ((body[start + 1] & 128) != 0)
            body[start + 1] &= 127;
        else
        {
            // skip the preceding fields to reach the trailing string
            int f = start;
            f += 3;
            f += varLongSizeAt(body, f);
            f += varIntSizeAt(body, f);
            if ((body[start + 1] & 64) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            if ((body[start + 1] & 32) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 8) == 0)
                f += varLongSizeAt(body, f);
            if ((body[start + 1] & 4) == 0)
                f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 16) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            // After the version space list the walk is at the trailer.
            f += varLongSizeAt(body, f);
            fo = f;
            int off = fo;
            // The trailer reaches the body end, so its old size is the end minus its offset.
            // Example: start 100, bodylen 40 and fo 130 give oldlen 10.
            int l = oldlen = start + bodylen - off;
            if (body[off] == 0 && l > 0)
                laststr = PageHandle.readLong56(body, off);
        }
        if (s == null)
        {
            // With bit 128 set, releaseLargeStrings and serialize5 no longer look past the last fixed
            // field, so the old trailer bytes can go.
            body[start + 1] |= 128;
            if (oldlen != 0)
                removeRange(body, slot, fo, oldlen);
        } else
        {
            // fo is still 0 only when the trailer was absent. Its place is then found with the
            // same walk.
            if (fo == 0)
            {
                int f = start;
                f += 3;
                f += varLongSizeAt(body, f);
                f += varIntSizeAt(body, f);
                if ((body[start + 1] & 64) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                if ((body[start + 1] & 32) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 8) == 0)
                    f += varLongSizeAt(body, f);
                if ((body[start + 1] & 4) == 0)
                    f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 16) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                fo = f;
            }
            // With no length prefix, the field size is just the content size, or 8 when the text
            // is stored out of line.
            int len = PageHandle.getStringSize(s);
            boolean usestr = false;
            // long strings are stored out of line and referenced by an 8-byte id
            if (len > getInlineLimit() / 5)
            {
                usestr = true;
                len = 8;
            }
            if (len < oldlen)
                removeRange(body, slot, fo, oldlen - len);
            else
            if (len > oldlen)
            {
                if (insertGap(body, slot, fo, len - oldlen))
                {
                    // the record was relocated; look it up again
                    int realoffset = fo - start;
                    // realoffset keeps fo's distance from start. Example: start 100 and fo 130
                    // give 30, so a body now at 400 puts the trailer at 430.
                    page = getPage();
                    body = page.getWritableBody();
                    slot = getSlot();
                    bodyofs = slotOffset(body, slot);
                    start = PageHandle.readShort(body, bodyofs);
                    bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                    if (bodylen <= 0)
                        throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
                    if (body[start] <= -127)
                    {
                        long ref;
                        if (body[start] == -128)
                            ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
                        else
                            ref = getLocalReference();
                        page = pageAt(ref);
                        body = page.getWritableBody();
                        slot = slotOf(ref);
                        if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
                        bodyofs = slotOffset(body, slot);
                        start = PageHandle.readShort(body, bodyofs);
                        bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                        if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
                    }
                    fo = start + realoffset;
                }
            }
            // For out-of-line text, an existing entry is reused with overwriteString. Otherwise a
            // new string is written and its id stored with writeLong56 into a freshly fetched
            // body.
            if (usestr)
                if (laststr != 0L)
                {
                    overwriteString(getSession(), getOwnerId(), laststr, s);
                } else
                {
                    long bsn = writeString(getSession(), getOwnerId(), s);
                    PageHandle.writeLong56(page.getWritableBody(), fo, bsn);
                }
            else
            {
                // Moving to inline releases a previous out-of-line entry and fetches the body
                // again before the text is written.
                if (laststr != 0L)
                {
                    releaseString(getSession(), getOwnerId(), laststr);
                    body = page.getWritableBody();
                }
                PageHandle.writeString(body, fo, s);
            }
        }
    }

    private void storeTrailer(String s) {
        // Same as setTrailer without checkWritable. readFields stores the deserialized trailing
        // item through here.
        PageHandle page = getPage();
        byte[] body = page.getWritableBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getWritableBody();
            slot = slotOf(ref);
            if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
        }
        int fo = 0;
        int oldlen = 0;
        long laststr = 0L;
        if ((body[start + 1] & 128) != 0)
            body[start + 1] &= 127;
        else
        {
            // skip the preceding fields to reach the trailing string
            int f = start;
            f += 3;
            f += varLongSizeAt(body, f);
            f += varIntSizeAt(body, f);
            if ((body[start + 1] & 64) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            if ((body[start + 1] & 32) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 8) == 0)
                f += varLongSizeAt(body, f);
            if ((body[start + 1] & 4) == 0)
                f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 16) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            fo = f;
            int off = fo;
            int l = oldlen = start + bodylen - off;
            if (body[off] == 0 && l > 0)
                laststr = PageHandle.readLong56(body, off);
        }
        if (s == null)
        {
            // For null, bit 128 is set and the old bytes are removed; this path has no
            // releaseString call.
            body[start + 1] |= 128;
            if (oldlen != 0)
                removeRange(body, slot, fo, oldlen);
        } else
        {
            if (fo == 0)
            {
                int f = start;
                f += 3;
                f += varLongSizeAt(body, f);
                f += varIntSizeAt(body, f);
                if ((body[start + 1] & 64) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                if ((body[start + 1] & 32) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 8) == 0)
                    f += varLongSizeAt(body, f);
                if ((body[start + 1] & 4) == 0)
                    f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 16) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                fo = f;
            }
            int len = PageHandle.getStringSize(s);
            boolean usestr = false;
            // long strings are stored out of line and referenced by an 8-byte id
            if (len > getInlineLimit() / 5)
            {
                usestr = true;
                len = 8;
            }
            if (len < oldlen)
                removeRange(body, slot, fo, oldlen - len);
            else
            if (len > oldlen)
            {
                if (insertGap(body, slot, fo, len - oldlen))
                {
                    // the record was relocated; look it up again
                    int realoffset = fo - start;
                    page = getPage();
                    body = page.getWritableBody();
                    slot = getSlot();
                    bodyofs = slotOffset(body, slot);
                    start = PageHandle.readShort(body, bodyofs);
                    bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                    if (bodylen <= 0)
                        throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
                    if (body[start] <= -127)
                    {
                        long ref;
                        if (body[start] == -128)
                            ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
                        else
                            ref = getLocalReference();
                        page = pageAt(ref);
                        body = page.getWritableBody();
                        slot = slotOf(ref);
                        if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
                        bodyofs = slotOffset(body, slot);
                        start = PageHandle.readShort(body, bodyofs);
                        bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                        if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
                    }
                    fo = start + realoffset;
                }
            }
            if (usestr)
                if (laststr != 0L)
                {
                    overwriteString(getSession(), getOwnerId(), laststr, s);
                } else
                {
                    long bsn = writeString(getSession(), getOwnerId(), s);
                    PageHandle.writeLong56(page.getWritableBody(), fo, bsn);
                }
            else
            {
                if (laststr != 0L)
                {
                    releaseString(getSession(), getOwnerId(), laststr);
                    body = page.getWritableBody();
                }
                PageHandle.writeString(body, fo, s);
            }
        }
    }

    public void releaseLargeStrings() {
        // Reads the body with getBody and frees the out-of-line storage of each present string
        // field. This method writes nothing into the body itself.
        PageHandle page = getPage();
        byte[] body = page.getBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getBody();
            slot = slotOf(ref);
            if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
        }
        // release the out-of-line storage of every long string field
        int f = start;
        f += 3;
        f += varLongSizeAt(body, f);
        f += varIntSizeAt(body, f);
        // The name is released only when it is present and its content starts with a zero byte.
        if ((body[start + 1] & 64) == 0)
        {
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                // An out-of-line field must hold exactly 8 bytes; this is checked only when
                // checkAssertions is on.
                if (checkAssertions && !(l == 8)) throw new AssertionError(l);
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        // The walk then passes the name, testing the same flag a second time.
        if ((body[start + 1] & 64) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        // The description gets the same test and release as the name.
        if ((body[start + 1] & 32) == 0)
        {
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                if (checkAssertions && !(l == 8)) throw new AssertionError(l);
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        if ((body[start + 1] & 32) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        // The varlongs between the description and the child segment id are passed as in
        // getChildSegmentId.
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        if ((body[start + 1] & 8) == 0)
            f += varLongSizeAt(body, f);
        if ((body[start + 1] & 4) == 0)
            f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        // The child segment id is released under the same rule when flag 16 is clear.
        if ((body[start + 1] & 16) == 0)
        {
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                if (checkAssertions && !(l == 8)) throw new AssertionError(l);
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        if ((body[start + 1] & 16) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        // The version space list is passed to reach the trailer.
        f += varLongSizeAt(body, f);
        // The trailer runs to the body end with no prefix, so its size is start + bodylen - off.
        // Example: start 100, bodylen 40 and off 132 give 8 bytes, an out-of-line id when the
        // first byte is zero.
        if ((body[start + 1] & 128) == 0)
        {
            int off = f;
            int l = start + bodylen - off;
            if (body[off] == 0 && l > 0)
            {
                if (checkAssertions && !(l == 8)) throw new AssertionError(l);
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
    }

    public void serialize5(BinaryWriter _bwr) throws IOException {
        // The segment id goes first. readNode reads it first to find the segment that receives the
        // new page.
        _bwr.writeString(findSegment().getId());
        PageHandle page = getPage();
        // The body located here supplies only the three header bytes and the flag tests. Each
        // field value comes from its own accessor, which locates the record again.
        byte[] body = page.getBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getBody();
            slot = slotOf(ref);
            if (checkAssertions && !(slot < PageHandle.readShort(body, 27))) throw new AssertionError(slot);
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            if (checkAssertions && !(bodylen > 0)) throw new AssertionError();
        }
        int f = start;
        // The three header bytes are written raw, flag byte included, so the reader learns which
        // optional fields follow.
        int value1 = body[f];
        _bwr.writeByte((byte)value1);
        f++;
        int value2 = body[f];
        _bwr.writeByte((byte)value2);
        f++;
        int value3 = body[f];
        _bwr.writeByte((byte)value3);
        f++;
        // Field values follow in record order, and readFields reads them back in the same order,
        // so the two lists must change together. The library, parent, third, name base, child,
        // catalog and local catalog references are not among the written fields.
        long value4 = readNumericId();
        // The id is written as a fixed long even though it is stored as a varlong; readFields
        // reads it with readLong.
        _bwr.writeLong(value4);
        int value5 = getOptions();
        _bwr.writeInt(value5);
        // Optional fields are written only when their absence flags are clear, the same bits
        // readFields tests in the copied header.
        if ((body[start + 1] & 64) == 0)
        {
            String value6 = readRawName();
            _bwr.writeString(value6);
        }
        if ((body[start + 1] & 32) == 0)
        {
            String value7 = getDescription();
            _bwr.writeString(value7);
        }
        if ((body[start + 1] & 8) == 0)
        {
            HashedStringMap value8 = getMetadataMap();
            _bwr.writeNode(value8);
        }
        if ((body[start + 1] & 4) == 0)
        {
            ShortMapEntry value9 = readPermissionEntry();
            _bwr.writeNode(value9);
        }
        // Container info is written whether or not it is null, because readFields always reads its
        // type byte.
        NodeHandle value10 = getContainerInfo();
        _bwr.writeNode(value10);
        // The last id is written as a plain long, matching readLong followed by setLastId.
        long value11 = getLastId();
        _bwr.writeLong(value11);
        if ((body[start + 1] & 16) == 0)
        {
            String value12 = getChildSegmentId();
            _bwr.writeString(value12);
        }
        // The version space list is written unconditionally, and readFields always reads its type
        // byte.
        LibraryVersionNode value13 = getVersionSpaceList();
        _bwr.writeNode(value13);
        if ((body[start + 1] & 128) == 0)
        {
            String value14 = readDefaultItem();
            _bwr.writeString(value14);
        }
        // Extra data and root metadata close the stream. readExtra and readRootMetadata read them
        // at the end of readFields.
        writeExtra(_bwr);
        serializeRoot(_bwr);
    }

    public MinetraCatalog readNode(BinaryInput deserializer) throws IOException {
        // Mirrors serialize5: the segment id first, then the three header bytes.
        String segid = deserializer.readString();
        // lookupById turns the written segment id back into the segment that receives the new
        // page.
        AbstractSegment seg = deserializer.lookupById(segid);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        // The deserializer's getCatalog supplies the session that allocates the page.
        AbstractSession db = deserializer.getCatalog();
        // one byte per field present, as a first estimate of the record size
        int len = 3;
        len++;
        len++;
        // Optional fields count only when the copied flags mark them present. Example: with every
        // optional flag set, len is 3 + 2 + 3 + 7 + 1 = 16, the same body size createRecord builds
        // for a one-byte id and options.
        if ((flags[1] & 64) == 0)
            len++;
        if ((flags[1] & 32) == 0)
            len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 8) == 0)
            len++;
        if ((flags[1] & 4) == 0)
            len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 16) == 0)
            len++;
        len++;
        // Always page type 3, unlike createRecord, which picks 1 for temporary pages.
        int pagetype = 3;
        PageHandle page = db.allocatePage(seg, pagetype);
        int slotnum = 0;
        // The record goes into slot 0, and createBody forwards to initPage.
        byte body[] = createBody(page, len, 3);
        int offset = slotOffset(body, slotnum);
        int start = PageHandle.readShort(body, offset);
        // Copying the flags before any field is written makes every setter in readFields walk the
        // same present and absent fields that the stream carries.
        for (int i = 0; i < numflags; i++)
            body[start + i] = flags[i];

        MinetraCatalog ir = new MinetraCatalog(page, slotnum);
        // readFields is private to NodeRecord, so it is called through a NodeRecord-typed
        // variable. Private methods are not members of subclasses and cannot be called through the
        // MinetraCatalog variable.
        NodeRecord pages = ir;
        pages.readFields(deserializer, flags);
        return ir;
    }

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // pushOwner and popOwner bracket the whole read, and popOwner runs after readExtra and
        // readRootMetadata.
        deserializer.pushOwner(this);
        // Values are stored in record order with the lock-free setters, except the name, which
        // goes through setRawName and its write lock. Each setter walks the fields before its own,
        // so those must already decode.
        long value1 = deserializer.readLong();
        setCachedId(value1);
        int value2 = deserializer.readInt();
        setOptions(value2);
        // flags[1] is the copied flag byte. Each optional value is read only when its absence bit
        // is clear, matching serialize5.
        if ((flags[1] & 64) == 0)
        {
            String value3 = deserializer.readString();
            setRawName(value3);
        }
        if ((flags[1] & 32) == 0)
        {
            String value4 = deserializer.readString();
            writeDescription(value4);
        }
        if ((flags[1] & 8) == 0)
        {
            // A type byte of -128 means null. Any other value is the kind passed to
            // HashedStringMap.create, whose readFrom then reads the value.
            int type = deserializer.readByte();
            HashedStringMap value5;
            if (type == -128)
            {
                value5 = null;
            } else
            {
                HashedStringMap delegee = HashedStringMap.create((PageHandle) null, 0, type);
                value5 = delegee.readFrom(deserializer);
            }
            writeMetadataMap(value5);
        }
        if ((flags[1] & 4) == 0)
        {
            // Permissions use the same type-byte rule, with ShortMapEntry as the factory.
            int type = deserializer.readByte();
            ShortMapEntry value6;
            if (type == -128)
            {
                value6 = null;
            } else
            {
                ShortMapEntry delegee = ShortMapEntry.create((PageHandle) null, 0, type);
                value6 = delegee.readFrom(deserializer);
            }
            writePermissionEntry(value6);
        }
        // Container info has no flag, so its type byte is always read.
        int type = deserializer.readByte();
        NodeHandle value7;
        if (type == -128)
        {
            value7 = null;
        } else
        {
            NodeHandle delegee = NodeHandle.create((PageHandle) null, 0, type);
            value7 = delegee.readFrom(deserializer);
        }
        writeContainerInfo(value7);
        // The last id is read as a fixed long and stored as a varlong by setLastId.
        long value8 = deserializer.readLong();
        setLastId(value8);
        if ((flags[1] & 16) == 0)
        {
            String value9 = deserializer.readString();
            writeChildSegmentId(value9);
        }
        // The version space list also has no flag, and its type byte is always read.
        int type2 = deserializer.readByte();
        LibraryVersionNode value10;
        if (type2 == -128)
        {
            value10 = null;
        } else
        {
            LibraryVersionNode delegee = LibraryVersionNode.create((PageHandle) null, 0, type2);
            value10 = delegee.readFrom(deserializer);
        }
        storeVersionSpaceList(value10);
        if ((flags[1] & 128) == 0)
        {
            String value11 = deserializer.readString();
            storeTrailer(value11);
        }
        // readExtra and readRootMetadata consume what writeExtra and serializeRoot produced, in
        // the same order.
        readExtra(deserializer);
        readRootMetadata(deserializer);
        deserializer.popOwner();
    }

    /**
     * All three entry points build the same MinetraCatalog record through readNode.
     */
    public LibraryImpl readLibrary(BinaryInput deserializer) throws IOException {
        // MinetraCatalog can be returned as LibraryImpl only because it is a subtype of
        // LibraryImpl.
        return readNode(deserializer);
    }

    public PageNode readPageNode(BinaryInput deserializer) throws IOException {
        // The same readNode result is returned here as a PageNode.
        return readNode(deserializer);
    }

    public AbstractLibraryNode readStoredObject(BinaryInput deserializer) throws IOException {
        // The same readNode result is returned here as an AbstractLibraryNode.
        return readNode(deserializer);
    }

    // The accessors above reach the record helpers under these names.

    private long getFallbackReference() {
        // This supplies the -127 stub target for the id, options and name accessors.
        return getForwardId();
    }

    private long getStoredId() {
        // This supplies the -127 stub target from getDescription through getParentLink.
        return getForwardId();
    }

    private long getTargetId() {
        // This supplies the -127 stub target from getNameBase through getCatalog2.
        return getForwardId();
    }

    private long getFallbackRef() {
        // This supplies the -127 stub target for the child segment id, version space list and
        // readDefaultItem.
        return getForwardId();
    }

    private long getLocalReference() {
        // This supplies the -127 stub target for the trailer setters, releaseLargeStrings and
        // serialize5.
        return getForwardId();
    }

    private long getBaseLocation() {
        // So the -128 stub delta in the trailer methods, releaseLargeStrings and serialize5 is
        // added to getObjectId, the same base the other accessors use.
        return getObjectId();
    }

    private void ensureLoaded() {
        // ensureLoaded is therefore a flushSession call in the id, options, name, description,
        // library and parent getters.
        flushSession();
    }

    private void flushCacheFields() {
        // Used by getNameBase, where it is the only step before reading.
        flushSession();
    }

    private void ensureSession() {
        // Used with ensureReadable in getLastId and getChildSegmentId.
        flushSession();
    }

    private void ensureReadable() {
        // A read-lock request, used by getLastId and getChildSegmentId.
        ensureReadLock();
    }

    private void ensureWritable() {
        ensureWriteLock();
    }

    private int getMaxInlineSize() {
        // The name threshold is therefore a fifth of getPageSize(). Example: a page size of 4096
        // would give 819.
        return getPageSize();
    }

    private void readRootMetadata(BinaryInput deserializer) throws IOException {
        // Reads back what serializeRoot wrote at the end of serialize5.
        deserializeRoot(deserializer);
    }

    private void writeMetadataMap(HashedStringMap value) {
        // readFields stores the deserialized metadata map through setMetadataMap.
        setMetadataMap(value);
    }

    private ShortMapEntry readPermissionEntry() {
        // serialize5 reads the permission entry through getPermissions when flag 0x04 is clear.
        return getPermissions();
    }

    private void writePermissionEntry(ShortMapEntry value) {
        // readFields stores the deserialized permission entry through writePermissions.
        writePermissions(value);
    }

    private static byte[] createBody(PageHandle page, int len, int ownertype) {
        // readNode builds the body of its new slot 0 through initPage by way of this method.
        return initPage(page, len, ownertype);
    }

    public MinetraCatalog readFrom(BinaryInput deserializer) throws IOException {
        // Delegates to readNode like the other read entry points, returning the MinetraCatalog
        // without widening it.
        return readNode(deserializer);
    }
}
