/*
 * Keeps one library node as a variable-length record in a page slot and gives typed get and set
 * access to each of its fields. The field accessors first resolve the slot, throwing OBJECT_DEAD
 * when the slot's end is not past its start, and follow a forwarding record when the first byte is
 * -128 or -127. They then walk the fields in a fixed order from start + 3, skipping a name,
 * description, metadata, permissions or child segment id only when its null flag in byte start + 1
 * is clear. Setters resize a field with shrinkSlot or growSlot, and when growSlot reports a move
 * they locate the record again and reapply the field's offset relative to its start. References
 * are stored as encoded distances from this node's id, with 0 for null where the field has no
 * flag, and strings over a quarter page are kept out of line with only their id in the slot.
 * create builds a fresh record, serialize writes the fields out, and deserializeLibrary with
 * readFields builds a new record and fills it in the same order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Slot-stored node record. The slot starts with a three byte header: type bits, a byte of
 * null flags (0x80 name, 0x40 description, 0x20 child segment id, 0x10 metadata,
 * 0x08 permissions) and a marker byte. A flagged field takes no bytes while its flag is set.
 */
public abstract class PersistentNode
extends AbstractNodeDocument {
    /**
     * Guards every assertion in this class: the slot-bound and live-record checks after following
     * a forward, the self-reference checks in the reference setters and the length checks on
     * out-of-line strings all run only when assertions are enabled for PersistentNode, and
     * otherwise go unchecked. Being static final, it is computed once when the class initialises.
     */
    public static final boolean $assertionsDisabled = !PersistentNode.class.desiredAssertionStatus();

    /**
     * Binds the record to a page and slot. The accessors read the slot directory through this pair
     * again on every call instead of keeping offsets, because a setter can shrink, grow or move
     * the record between two calls.
     */
    public PersistentNode(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Builds a new record on a fresh page from the segment's session, with every optional field
     * null and every reference field one byte long. The length is 3 header bytes, plus the encoded
     * sizes of the id and options, plus one byte each for owner, parent, child context, name base,
     * first child, last child, index list, database, last id, catalog and version list. Name,
     * description, metadata, permissions and child segment id start with their flags set and take
     * no bytes, which is why their offsets equal the following field's.
     */
    public static LibraryImpl create(AbstractSegment segment, boolean temporary, int type, int nodeType, long idInternal, int options) {
        AbstractSession session = segment.getSession();
        // len is the running byte count; each offset variable records where its field begins,
        // relative to the record start.
        int len = 3;
        int offsetIdInternal = len;
        len += longSize(idInternal);
        int offsetOptions = len;
        len += intSize(options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        // The byte counted here is the owner reference; name and description are absent at
        // creation, so all three share this offset.
        len++;
        int offsetParentNodeRef = len;
        len++;
        int offsetLibraryChildContext = len;
        len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetNameBaseInternal = len;
        // The byte counted here is the name base; metadata and permissions are absent at creation
        // and share its offset.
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
        // The last byte is the version list head; the child segment id is absent at creation and
        // takes none, hence the shared offset.
        len++;
        // Temporary records go on a page of type 1, others on type 3; deserializeLibrary always
        // asks for type 3.
        int pagetype = temporary ? 1 : 3;
        PageHandle page = session.newPage(segment, pagetype);
        int slot = 0;
        // initPage gives slot 0 exactly len bytes; the record's start position is then read back
        // from the directory entry that slotOffset locates.
        byte[] slotData = initPage(page, len, 2);
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        // First header byte: the two low bits of type in bits 7 to 6 and the six low bits of
        // nodeType in bits 5 to 0, so type 1 with nodeType 5 gives 0x45. The accessors read a
        // first byte of -128 or -127 (0x80 or 0x81, that is type 2 with nodeType 0 or 1) as a
        // forwarding record, so a live record must not be created with those values.
        slotData[start] = 0;
        slotData[start] |= (type & 3) << 6;
        slotData[start] |= (nodeType & 0x3f) << 0;
        // The flag byte starts at 7 and the ORs below add the five field flags, so it ends with
        // all eight bits set.
        slotData[start + 1] = 7;
        // Third header byte. The field walks step over it; serialize copies it out and
        // deserializeLibrary copies it back unchanged.
        slotData[start + 2] = -1;
        // Only the id and options are written; the one-byte reference fields after them are not
        // written here and keep whatever initPage left in the slot.
        writeLong(slotData, start + offsetIdInternal, idInternal);
        writeInt(slotData, start + offsetOptions, options);
        // These flags mark each optional field as having no bytes, which is what lets the length
        // above leave them out; a flag may only be cleared by a setter that also inserts the
        // field's bytes at the same time.
        slotData[start + 1] |= 0x80;
        slotData[start + 1] |= 0x40;
        slotData[start + 1] |= 0x10;
        slotData[start + 1] |= 8;
        slotData[start + 1] |= 0x20;
        // The caller gets a LibraryImpl for slot 0 of the new page whatever nodeType was packed
        // into the header.
        return new LibraryImpl(page, slot);
    }

    /**
     * Reads the internal id, the first field after the 3-byte header, after taking the read lock
     * and preparing the read. serialize uses it; getNumericId reads the same bytes without the
     * lock step.
     */
    private long readIdInternal() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        // slotOffset gives this slot's directory entry: the short at offset is the record's start
        // and the short two bytes before it is its end.
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        // An end that is not after the start means the slot holds no record any more; the
        // exception names the class, page and slot of the home slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // a forwarding record points to the slot that actually holds the data
        if (slotData[start] <= -127) {
            // refps is a node id; pageOf and slotOf turn it into the page and slot that hold the
            // moved record, and from here on slot, start and end describe that record rather than
            // the home slot.
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            // The short at page offset 27 bounds the slot numbers on the target page; a forward
            // pointing past it is caught only with assertions enabled.
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            // A forward must lead to a live record; unlike the home slot this is only asserted,
            // not thrown.
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The id is the first field, so no earlier widths need to be skipped.
        int fs = start;
        fs += 3;
        return readLong(slotData, fs);
    }

    /**
     * Replaces the internal id under prepareUpdate. The id is variable-length, so a value that
     * needs fewer bytes shrinks the slot at the field and one that needs more grows it, shifting
     * every later field; setCachedId does the same without prepareUpdate.
     */
    public void setNumericId(long value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // The write goes to the record that holds the data, so a forward is followed as in the
        // readers, but with update buffers on the target page.
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        // oldlen is the byte count of the value stored now and len the count the new value needs;
        // going from 1 to 3 bytes grows the slot by 2 at fo, going from 3 to 1 shrinks it by 2,
        // and equal counts overwrite in place.
        oldlen = longSizeAt(slotData, fo);
        int len = longSize(value);
        if (len < oldlen) {
            // shrinkSlot removes the surplus bytes at fo, so the writeLong below fills exactly len
            // bytes and the next field follows immediately.
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            // the slot was moved while growing: locate it again
            int relative = fo - start;
            // The search restarts from the node's own slot because growSlot may have turned it
            // into a forward or changed where the existing forward points.
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            // The relocated home slot may itself now be a forward, so the forward test runs again
            // before fo is rebuilt.
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // growSlot is only called when more bytes are needed; when it returns false the room was
        // made without a move and fo is still valid.
        writeLong(slotData, fo, value);
    }

    /**
     * Returns the internal id with only prepareRead, without the read lock readIdInternal takes;
     * the walk and decoding are otherwise the same.
     */
    public long getNumericId() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        return readLong(slotData, fs);
    }

    /**
     * Writes the internal id without prepareUpdate; readFields uses it to store the id read from
     * the stream into the record deserializeLibrary has just built. The resize and relocation
     * steps match setNumericId.
     */
    public void setCachedId(long value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        int len = longSize(value);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            // relative must be computed from the start that was valid before growSlot; the lookups
            // below overwrite start with the moved record's position.
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // The value is written last, after any resize, so the bytes at fo have exactly the width
        // the new value needs.
        writeLong(slotData, fo, value);
    }

    /**
     * Returns the options int, the second field, under the read lock. The cursor skips the 3-byte
     * header and then as many bytes as longSizeAt reports for the id, since the id's width depends
     * on its value.
     */
    public int getOptions() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        // If longSizeAt reports 4 bytes for the id, the options start at start + 7.
        fs += longSizeAt(slotData, fs);
        return readInt(slotData, fs);
    }

    /**
     * Same read as getOptions but without checkAccess, so only prepareRead runs before the slot is
     * read.
     */
    public int getOptionsRaw() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        return readInt(slotData, fs);
    }

    /**
     * Rewrites the options field without prepareUpdate. The field follows the variable-width id,
     * so fo is found afresh each time, and a change in the options' encoded width resizes the slot
     * and moves every later field by the difference.
     */
    public void setOptions(int value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        // The options follow the id, so fs is moved past the id's stored width rather than a fixed
        // size.
        fs += longSizeAt(slotData, fs);
        fo = fs;
        // intSizeAt measures the encoding now in the slot, intSize the one the new value needs;
        // only their difference is inserted or removed.
        oldlen = intSizeAt(slotData, fo);
        int len = intSize(value);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            // Example: start 500 and fo 505 give relative 5, so after a move to start 40 the
            // options are written at 45.
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // When len equals oldlen no resize happens and the new encoding simply replaces the old
        // bytes.
        writeInt(slotData, fo, value);
    }

    /**
     * Returns the name under the read lock, or null when flag 0x80 is set. The name follows the id
     * and options and is stored as a length prefix followed either by the string bytes or, for
     * out-of-line strings, by 8 bytes whose first byte is zero.
     */
    private String readName() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // With the flag set the name has no bytes, so reading on would land on the description.
        if ((slotData[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        // The length prefix is itself variable-width; intSize of the decoded length tells how many
        // bytes it took, so fs then points at the string data.
        int stringlength = readInt(slotData, fs);
        fs += intSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks the id of a string stored out of line
        if (slotData[fs] == 0 && stringend > fs) {
            // An out-of-line entry always has length 8, the value the setters store as len for it.
            if (!$assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(slotData, fs);
            // loadBigString fetches the full text from the string segment by the id kept in the
            // slot.
            return loadBigString(getStringSegment(), stringId);
        }
        // readString decodes the bytes from fs up to stringend.
        return PageHandle.readString(slotData, fs, stringend);
    }

    /**
     * Sets or clears the name under prepareUpdate and keeps the out-of-line store in step: null
     * removes the field and deletes its stored string, a long value reuses or creates an
     * out-of-line entry, and a short value replaces an out-of-line entry by inline bytes.
     * writeName does the same without prepareUpdate and without the delete on null.
     */
    public void setRawName(String value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // wasBigString holds the id of an out-of-line string the field refers to now, and stays 0
        // when the field is inline or absent.
        long wasBigString = 0L;
        // If the name was absent the flag is cleared first and fo and oldlen stay 0, so the full
        // encoding is inserted below; if the value turns out to be null the flag is set again and
        // the record is left as it was.
        if ((slotData[start + 1] & 0x80) != 0) {
            slotData[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            // fo is the start of the length prefix and oldlen covers prefix plus data, so a 1-byte
            // prefix holding 12 gives 13.
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // The same zero-first-byte test the readers use decides whether the old value is an
            // out-of-line id.
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        if (value == null) {
            // Removing the name: the flag is set and all its bytes at fo are dropped.
            slotData[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            // The out-of-line text is deleted only after the slot no longer carries the field.
            if (wasBigString != 0L) {
                deleteBigString(getStringSegment(), getStringContext(), wasBigString);
            }
        } else {
            // fo of 0 means the field had no bytes; real offsets are at least start + 3, so 0
            // cannot clash with one. The name comes right after id and options, so only those two
            // are skipped.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                fo = fs;
            }
            // getStringSize gives the encoded byte count of the value, the measure compared with
            // the quarter-page limit.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // strings longer than a quarter page are stored out of line, the slot keeps their 8 byte id
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            // len now counts prefix plus data, the same measure as oldlen, so their difference is
            // exactly the bytes to add or remove.
            len += stringlengthlength;
            if (len < oldlen) {
                // An inline 20-byte name with a 1-byte prefix (oldlen 21) replaced by an
                // out-of-line one (8 plus its prefix) shrinks the field; the reverse grows it.
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // The prefix is written first, then fo moves past it to the data bytes.
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // An existing out-of-line entry is updated under its old id, so the 8 id bytes
                // already in the slot stay correct and are not rewritten.
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    // A new entry's id is written into the page's update buffer fetched again
                    // after storeBigString, instead of into slotData.
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Switching from out-of-line to inline: the old entry is deleted and the update
                // buffer fetched again before the inline bytes are written.
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                // The data bytes go right after the prefix, into the room made ready above.
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Same decoding as readName but without checkAccess; only prepareRead runs.
     */
    public String getRawName() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((slotData[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        int stringlength = readInt(slotData, fs);
        fs += intSize(stringlength);
        int stringend = fs + stringlength;
        if (slotData[fs] == 0 && stringend > fs) {
            if (!$assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(slotData, fs);
            return loadBigString(getStringSegment(), stringId);
        }
        return PageHandle.readString(slotData, fs, stringend);
    }

    /**
     * Variant of setRawName that readFields uses while filling a newly built record: there is no
     * prepareUpdate, and a null value only sets the flag and drops the slot bytes, leaving any
     * out-of-line entry in the string segment as it is.
     */
    private void writeName(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // In a record from deserializeLibrary the flag is clear and one placeholder byte was
        // reserved, so that byte is decoded here as the old length prefix and counted into oldlen.
        if ((slotData[start + 1] & 0x80) != 0) {
            slotData[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        // Unlike setRawName, nothing is deleted from the string segment on null, even when
        // wasBigString is set.
        if (value == null) {
            slotData[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Returns the description under the read lock, or null when flag 0x40 is set. It follows the
     * name, which is skipped only when present.
     */
    public String getDescription() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((slotData[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        // A present name is skipped by its prefix width plus its stored length, so a 1-byte prefix
        // holding 12 moves fs by 13; an absent name takes no bytes.
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        int stringlength = readInt(slotData, fs);
        fs += intSize(stringlength);
        int stringend = fs + stringlength;
        // Same out-of-line test as for the name: a zero first byte and a non-empty length.
        if (slotData[fs] == 0 && stringend > fs) {
            if (!$assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(slotData, fs);
            return loadBigString(getStringSegment(), stringId);
        }
        return PageHandle.readString(slotData, fs, stringend);
    }

    /**
     * Sets or clears the description under prepareUpdate with the same rules as setRawName. Its
     * position depends on whether a name is stored, so both the existing-field walk and the
     * fresh-insert walk test flag 0x80.
     */
    public void setDescription(String value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // Clearing 0x40 first does not move anything: the description's own flag is not consulted
        // when finding where it starts.
        if ((slotData[start + 1] & 0x40) != 0) {
            slotData[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            // fo points at the description's prefix; oldlen is its prefix plus its data.
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        // Null: the flag goes back on, the bytes at fo are removed and any out-of-line text is
        // deleted afterwards.
        if (value == null) {
            slotData[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            if (wasBigString != 0L) {
                deleteBigString(getStringSegment(), getStringContext(), wasBigString);
            }
        } else {
            // A description that was absent is inserted directly after the name, or after the
            // options when no name is stored.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                // Name presence is read from the same header byte as above; changing the
                // description never changes the name flag.
                if ((slotData[start + 1] & 0x80) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Same quarter-page limit as for names; a description of exactly getPageSize() / 4
            // bytes stays inline.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Going from out-of-line to inline, the old entry is removed before the inline
                // text is written into a freshly fetched buffer.
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Used by readFields; like writeName it skips prepareUpdate and, on null, leaves any
     * out-of-line entry in place.
     */
    private void writeDescription(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // For a record built by deserializeLibrary the flag is clear here and the reserved
        // placeholder byte is treated as the current prefix.
        if ((slotData[start + 1] & 0x40) != 0) {
            slotData[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        // A null value sets 0x40 and removes the placeholder, so the record ends with no
        // description even though its copied flag said present.
        if (value == null) {
            slotData[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                if ((slotData[start + 1] & 0x80) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Follows the owner reference, the first field after the two strings, under the read lock. A
     * stored 0 means no owner and gives null; otherwise the target id is this node's id plus the
     * decoded distance, and the record there is loaded as a LibraryImpl.
     */
    public LibraryImpl getOwnerDomLibrary() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        // Each string is skipped only when its flag is clear, by prefix width plus length.
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // references are stored as encoded distances from this node's id, 0 meaning none
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        // This node at id 5000 with a stored value decoding to -40 loads the owner at id 4960.
        long id = getNodeId() + diff;
        // pageOf and slotOf split the id into the page handle and slot number that
        // LibraryImpl.load needs.
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return LibraryImpl.load(idpage, idslot);
    }

    /**
     * Stores the owner as an encoded distance under prepareUpdate. The field has no null flag:
     * null is written as the value 0, which still takes its encoded width.
     */
    public void setOwnerDomLibrary(LibraryImpl value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        // 0 is the value every reader of this field turns back into null.
        if (value == null) {
            val = 0L;
        } else {
            // Readers add the distance back to getNodeId(), so both sides use this node's id as
            // the base, whichever page the record currently sits on.
            long diff = value.getNodeId() - getNodeId();
            // A node referring to itself would give a distance of 0; the assertion rejects it.
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        // The encoded value's width decides whether the field shrinks, grows or is overwritten in
        // place.
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            // Example: start 300 and fo 317 give relative 17, so after a move to start 64 the
            // owner is written at 81.
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // The owner is written only after its room is sized, so the following parent field starts
        // right after it.
        writeLong(slotData, fo, val);
    }

    /**
     * Owner lookup without checkAccess; otherwise the same walk and decoding as
     * getOwnerDomLibrary.
     */
    public LibraryImpl getOwnerDomLibraryRaw() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return LibraryImpl.load(idpage, idslot);
    }

    /**
     * Owner write without prepareUpdate; otherwise the same as setOwnerDomLibrary.
     */
    public void writeOwnerDomLibrary(LibraryImpl value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Stores the parent reference, the field right after the owner, under prepareUpdate; null is
     * stored as 0. Only this node's own link changes here; nothing is written on the parent.
     */
    public void attachParent(DomNode value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // Skipping the owner by its stored width puts fs on the parent field.
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // A move during growSlot has already been handled, so fo points at the parent field of the
        // live record.
        writeLong(slotData, fo, val);
    }

    /**
     * Reads the parent reference after prepareRead, without checkAccess, and loads it as a
     * DomNode; a stored 0 gives null.
     */
    public DomNode getParentLink() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // The owner is the only field between the strings and the parent.
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        // The parent is loaded as a DomNode, not a LibraryImpl, from the page and slot the id maps
        // to.
        return DomNode.load(idpage, idslot);
    }

    /**
     * Stores the child context reference, the field after owner and parent, under prepareUpdate;
     * null is stored as 0.
     */
    public void setLibraryChildContext(LibraryChildContext value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // Owner and parent are skipped by their stored widths; neither has a null flag, so both
        // are always present.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Reads the child context reference and returns null for a stored 0; otherwise it opens the
     * LibraryChildContext at the id this node's id plus the decoded distance gives.
     */
    public LibraryChildContext getLibraryChildContext() {
        // flushSession runs in place of the checkAccess and prepareRead pair the other readers
        // use, before the slot is read.
        flushSession();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // Owner and parent lie between the strings and the child context.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return LibraryChildContext.forSlot(idpage, idslot);
    }

    /**
     * Returns the metadata map under the read lock, or null when flag 0x10 is set. Absence is
     * carried by the flag, so the stored distance is decoded without a zero check.
     */
    public HashedStringMap getMetadataMap() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // A set flag means the field has no bytes; the reference fields after it start where it
        // would have been.
        if ((slotData[start + 1] & 0x10) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // Owner, parent and child context are always present, so three reference widths are
        // skipped.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        // Node 300 with a distance decoding to 12 opens the map at id 312.
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return HashedStringMap.forSlot(idpage, idslot);
    }

    /**
     * Sets or clears the metadata reference under prepareUpdate. Unlike the plain references, null
     * removes the field and sets flag 0x10, and a non-null value on an absent field clears the
     * flag and inserts its bytes.
     */
    public void setMetadataMap(HashedStringMap value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // An absent field leaves fo at 0 and oldlen at 0, so a later grow inserts the whole
        // encoding.
        if ((slotData[start + 1] & 0x10) != 0) {
            slotData[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            // fo is the metadata field's position; oldlen its current encoded width.
            fo = fs;
            oldlen = longSizeAt(slotData, fo);
        }
        if (value == null) {
            // Null: the flag goes back on at start + 1 and the old bytes, if any, are removed; for
            // an absent field this only restores the flag cleared above.
            int fs = start;
            fs++;
            slotData[fs] |= 0x10;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            // Returning here skips the distance encoding, which would otherwise be written into a
            // field that no longer exists.
            return;
        }
        // The distance is only computed for a non-null value, since null is expressed by the flag
        // and not by a 0.
        long diff = value.getNodeId() - getNodeId();
        if (!$assertionsDisabled && diff == 0L) {
            throw new AssertionError(diff);
        }
        long val = encodeDelta(diff);
        // The insert point does not depend on 0x10, so clearing the flag first does not move it:
        // the field goes right after the child context.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fo = fs;
        }
        // For a newly inserted field oldlen is 0, so growSlot adds all len bytes at fo.
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Used by readFields: the same logic as setMetadataMap without prepareUpdate.
     */
    private void writeMetadata(HashedStringMap value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // In a record built by deserializeLibrary the flag is clear here, so the placeholder byte
        // is measured as the current value.
        if ((slotData[start + 1] & 0x10) != 0) {
            slotData[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fo = fs;
            oldlen = longSizeAt(slotData, fo);
        }
        // A null read from the stream sets 0x10 again and removes the placeholder.
        if (value == null) {
            int fs = start;
            fs++;
            slotData[fs] |= 0x10;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getNodeId() - getNodeId();
        if (!$assertionsDisabled && diff == 0L) {
            throw new AssertionError(diff);
        }
        long val = encodeDelta(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fo = fs;
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Returns the permissions head under the read lock, or null when flag 8 is set; serialize uses
     * it. The field follows the metadata, which is skipped only when flag 0x10 is clear.
     */
    private ShortMapEntry readPermissions() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Flag 8 set means the field has no bytes and there is nothing to decode.
        if ((slotData[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // Metadata, when present, lies between the child context and the permissions.
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // No zero check: presence is already settled by flag 8.
        long val = readLong(slotData, fs);
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return ShortMapEntry.forSlot(idpage, idslot);
    }

    /**
     * The permissions field holds the head of the additional permissions.
     */
    public ShortMapEntry firstEntry() {
        // Reads through getPermissions, so only prepareRead runs and no read lock is taken.
        return getPermissions();
    }

    /**
     * Delegates to writePermissions, so no prepareUpdate runs and a null head sets flag 8 and
     * removes the field.
     */
    public void writeEntry(ShortMapEntry firstEntry) {
        writePermissions(firstEntry);
    }

    /**
     * Same read as readPermissions without checkAccess.
     */
    public ShortMapEntry getPermissions() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((slotData[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        long val = readLong(slotData, fs);
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return ShortMapEntry.forSlot(idpage, idslot);
    }

    /**
     * Sets or clears the permissions reference without prepareUpdate, using flag 8 the way
     * setMetadataMap uses 0x10. Its position depends on whether metadata is stored, so both walks
     * test 0x10.
     */
    public void writePermissions(ShortMapEntry value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing flag 8 first leaves fo at 0 and oldlen at 0 for an absent field, so the
        // encoding is inserted whole.
        if ((slotData[start + 1] & 8) != 0) {
            slotData[start + 1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            // A present metadata reference sits just before the permissions and is skipped by its
            // width.
            if ((slotData[start + 1] & 0x10) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            fo = fs;
            oldlen = longSizeAt(slotData, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            // Null puts flag 8 back at start + 1 and removes whatever bytes the field held.
            slotData[fs] |= 8;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getNodeId() - getNodeId();
        if (!$assertionsDisabled && diff == 0L) {
            throw new AssertionError(diff);
        }
        long val = encodeDelta(diff);
        // An absent field is inserted after the child context, or after the metadata when one is
        // stored.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            // This is the same metadata test as in the walk above, so both walks agree on the
            // insert point.
            if ((slotData[start + 1] & 0x10) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            fo = fs;
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Stores the name base reference under prepareUpdate; null is stored as 0. It sits after
     * metadata and permissions, each skipped only when its flag is clear.
     */
    public void setNameBase(NameTable value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // Metadata and permissions are skipped only when present; a wrong flag in start + 1 would
        // put fo on the wrong field.
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // fo is now the name base field, which create reserved as one byte.
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        // Null becomes the value 0 here; the name base has no null flag of its own.
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Reads the name base reference after prepareRead, without checkAccess; a stored 0 gives null,
     * otherwise the NameTable at this node's id plus the decoded distance.
     */
    public NameTable getNameBase() {
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Reached after skipping the three fixed references and up to two optional ones.
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return NameTable.forSlot(idpage, idslot);
    }

    /**
     * Follows the first child reference, one past the name base, under the read lock and loads it
     * as a DomNode; a stored 0 gives null.
     */
    public DomNode getFirstChildLink() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Skipping the name base by its width lands on the first child.
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        // The first child id is this node's id plus the decoded distance; node 800 with a distance
        // of -3 loads node 797.
        return DomNode.load(idpage, idslot);
    }

    /**
     * Stores the first child reference under prepareUpdate; null is stored as 0. Only this link is
     * written, not the child's own sibling or parent links.
     */
    public void attachFirstChild(DomNode value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // The name base is the one field between the optional references and the first child.
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        // A null first child is stored as 0, which getFirstChildLink turns back into null.
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Follows the last child reference, two past the name base, under the read lock; a stored 0
     * gives null.
     */
    public DomNode getLastChildLink() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Name base and first child lie before the last child.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return DomNode.load(idpage, idslot);
    }

    /**
     * Stores the last child reference under prepareUpdate, after name base and first child; null
     * is stored as 0.
     */
    public void attachLastChild(DomNode value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Two fixed-order references are skipped by their stored widths to reach the last child.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Reads the field three past the name base, the same field writeIndexList fills during
     * deserialization, and opens it as a NodeHandle; a stored 0 gives null. serialize writes this
     * field through this getter.
     */
    public NodeHandle getContainerInfo() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Name base, first child and last child lie before this field.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        // NodeHandle.forSlot wraps the page and slot the decoded id maps to.
        return NodeHandle.forSlot(idpage, idslot);
    }

    /**
     * Stores the field getContainerInfo reads under prepareUpdate; null is stored as 0.
     */
    public void setContainerInfo(NodeHandle value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Three references after the optional ones are skipped to reach the field.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Writes the field getContainerInfo reads, without prepareUpdate; readFields uses it for the
     * value serialize took from getContainerInfo.
     */
    private void writeIndexList(NodeHandle value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // fo is the same position setContainerInfo finds; the two writers differ only in
        // prepareUpdate.
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Reads the database reference, four past the name base, under the read lock and opens it as a
     * DatabaseNode; a stored 0 gives null.
     */
    public DatabaseNode getDatabase() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Name base, first child, last child and the index list field lie before the database.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return DatabaseNode.forSlot(idpage, idslot);
    }

    /**
     * Stores the database reference under prepareUpdate; null is stored as 0.
     */
    public void setDatabase(DatabaseNode value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Four references follow the optional ones before the database field.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Database write without prepareUpdate; otherwise the same as setDatabase.
     */
    public void writeDatabase(DatabaseNode value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Returns the long stored five past the name base, under the read lock. It is a plain value,
     * not a distance, so no decodeDelta is applied and 0 is returned as 0.
     */
    public long getLastId() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // Name base, first child, last child, index list and database lie before the last id.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        return readLong(slotData, fs);
    }

    /**
     * Stores the last id as a plain long without prepareUpdate; readFields uses it for the value
     * serialize took from getLastId. A value whose encoding is wider than the stored one grows the
     * slot.
     */
    public void writeLastId(long value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // fo is the last id field; oldlen its current encoded width.
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        // The plain value's own encoded width is compared, since no distance encoding applies.
        int len = longSize(value);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, value);
    }

    /**
     * Reads the catalog reference, six past the name base, under the read lock and returns the
     * MinetraCatalog newCatalog gives for that page and slot; a stored 0 gives null.
     */
    public MinetraCatalog getLocalCatalog() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // The last id is skipped by its width like a reference, since it uses the same long
        // encoding.
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return MinetraCatalog.newCatalog(idpage, idslot);
    }

    /**
     * Stores the catalog reference under prepareUpdate; null is stored as 0.
     */
    public void setLocalCatalog(MinetraCatalog value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // The catalog follows the last id; six fixed fields after the optional references are
        // skipped.
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Catalog write without prepareUpdate; otherwise the same as setLocalCatalog.
     */
    public void writeLocalCatalog(MinetraCatalog value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Returns the child segment id string under the read lock, or null when flag 0x20 is set. It
     * follows the seven fixed fields from name base to catalog and uses the same prefix and
     * out-of-line encoding as the name.
     */
    public String getChildSegmentId() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // With the flag set the field has no bytes and the version list head follows the catalog
        // directly.
        if ((slotData[start + 1] & 0x20) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // These seven widths are name base, first child, last child, index list, database, last id
        // and catalog.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // The prefix gives the data length; intSize of it gives the prefix's own width.
        int stringlength = readInt(slotData, fs);
        fs += intSize(stringlength);
        int stringend = fs + stringlength;
        // A zero first byte with a non-empty length marks an out-of-line id, fetched from the
        // string segment.
        if (slotData[fs] == 0 && stringend > fs) {
            if (!$assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(slotData, fs);
            return loadBigString(getStringSegment(), stringId);
        }
        return PageHandle.readString(slotData, fs, stringend);
    }

    /**
     * Sets or clears the child segment id under prepareUpdate, with the null flag 0x20,
     * quarter-page limit and out-of-line bookkeeping of setRawName. Its offset depends on the four
     * earlier flags and on every reference width before it, so both walks repeat the full skip.
     */
    public void setChildSegmentId(String value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // Clearing 0x20 does not affect the walks, which never test it.
        if ((slotData[start + 1] & 0x20) != 0) {
            slotData[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x10) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            if ((slotData[start + 1] & 8) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            // fo points at the prefix; oldlen covers prefix plus data.
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // The old value's out-of-line id is remembered so it can be updated, kept or deleted
            // below.
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        // Null: the flag goes on, the bytes are dropped and any out-of-line text is deleted after
        // the slot change.
        if (value == null) {
            slotData[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
            if (wasBigString != 0L) {
                deleteBigString(getStringSegment(), getStringContext(), wasBigString);
            }
        } else {
            // An absent field is inserted right after the catalog reference.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                if ((slotData[start + 1] & 0x80) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                if ((slotData[start + 1] & 0x40) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                if ((slotData[start + 1] & 0x10) == 0) {
                    fs += longSizeAt(slotData, fs);
                }
                if ((slotData[start + 1] & 8) == 0) {
                    fs += longSizeAt(slotData, fs);
                }
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // A child segment id longer than a quarter page is stored out of line like a long
            // name.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // The prefix is written before the data or id bytes.
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Existing out-of-line entries keep their id, so the slot bytes stay as they are.
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Moving back to inline deletes the old entry and refetches the buffer before
                // writing.
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Used by readFields: the same as setChildSegmentId without prepareUpdate, and without
     * deleting an out-of-line entry when the value is null.
     */
    private void writeChildSegmentId(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // In a record from deserializeLibrary the flag is clear, so the placeholder byte is read
        // as the current prefix.
        if ((slotData[start + 1] & 0x20) != 0) {
            slotData[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += longSizeAt(slotData, fs);
            fs += intSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x80) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            if ((slotData[start + 1] & 0x40) == 0) {
                fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            if ((slotData[start + 1] & 0x10) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            if ((slotData[start + 1] & 8) == 0) {
                fs += longSizeAt(slotData, fs);
            }
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fs += longSizeAt(slotData, fs);
            fo = fs;
            int stringlength = readInt(slotData, fo);
            int stringlengthlength = intSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (slotData[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(slotData, stringstart);
            }
        }
        // A null read from the stream sets 0x20 again and removes the placeholder.
        if (value == null) {
            slotData[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkSlot(slotData, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += longSizeAt(slotData, fs);
                fs += intSizeAt(slotData, fs);
                if ((slotData[start + 1] & 0x80) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                if ((slotData[start + 1] & 0x40) == 0) {
                    fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
                }
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                if ((slotData[start + 1] & 0x10) == 0) {
                    fs += longSizeAt(slotData, fs);
                }
                if ((slotData[start + 1] & 8) == 0) {
                    fs += longSizeAt(slotData, fs);
                }
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fs += longSizeAt(slotData, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkSlot(slotData, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                slotData = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (slotData[start] <= -127) {
                    long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                    slotpage = pageOf(refps);
                    slotData = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(slotData, slot);
                    start = PageHandle.readShort(slotData, offset);
                    end = PageHandle.readShort(slotData, offset - 2);
                    if (!$assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeInt(slotData, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    updateBigString(getStringSegment(), getStringContext(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getStringSegment(), getStringContext(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteBigString(getStringSegment(), getStringContext(), wasBigString);
                    slotData = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(slotData, fo, value);
            }
        }
    }

    /**
     * Returns the version list head, the last field of the record, under the read lock; a stored 0
     * gives null. The child segment id before it is skipped only when flag 0x20 is clear.
     */
    public LibraryVersionNode getVersionSpaceList() {
        checkAccess();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        // The seven fixed fields from name base to catalog lie between the optional references and
        // the child segment id.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // An out-of-line child segment id has a stored length of 8, so its id bytes are passed
        // over like inline data.
        if ((slotData[start + 1] & 0x20) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // This is the record's final field; LibraryVersionNode.of opens the node at this node's id
        // plus the decoded distance.
        long val = readLong(slotData, fs);
        if (val == 0L) {
            return null;
        }
        long diff = decodeDelta(val);
        long id = getNodeId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return LibraryVersionNode.of(idpage, idslot);
    }

    /**
     * Stores the version list head under prepareUpdate; null is stored as 0. It is the last field,
     * so resizing it shifts no later field.
     */
    public void setVersionSpaceList(LibraryVersionNode value) {
        prepareUpdate();
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // The child segment id, when present, is skipped by prefix width plus length.
        if ((slotData[start + 1] & 0x20) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // fo is the last field in the record; oldlen its current encoded width.
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Used by readFields; the same as setVersionSpaceList without prepareUpdate.
     */
    private void writeVersionSpaceList(LibraryVersionNode value) {
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x20) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        fo = fs;
        oldlen = longSizeAt(slotData, fo);
        long val;
        if (value == null) {
            val = 0L;
        } else {
            long diff = value.getNodeId() - getNodeId();
            if (!$assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            val = encodeDelta(diff);
        }
        int len = longSize(val);
        if (len < oldlen) {
            shrinkSlot(slotData, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(slotData, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            slotData = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (slotData[start] <= -127) {
                long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
                slotpage = pageOf(refps);
                slotData = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(slotData, slot);
                start = PageHandle.readShort(slotData, offset);
                end = PageHandle.readShort(slotData, offset - 2);
                if (!$assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeLong(slotData, fo, val);
    }

    /**
     * Deletes the out-of-line storage of every string field that holds a big string id.
     */
    public void releaseBigStrings() {
        // Reads the slot without the read lock or prepareRead and only calls deleteBigString. The
        // slot itself is not changed: the length prefixes and 8-byte ids stay in the record after
        // their out-of-line entries are deleted.
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The walk starts after the header, id and options, at the name's prefix.
        int fs = start + 3;
        fs += longSizeAt(slotData, fs);
        fs += intSizeAt(slotData, fs);
        // The name is checked in place and skipped in a separate step below, so fs stays at the
        // name's prefix until both are done.
        if ((slotData[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readInt(slotData, fs);
            stringstart += intSize(stringlength);
            if (slotData[stringstart] == 0 && stringlength > 0) {
                // An out-of-line entry must have length 8; any other length with a zero first byte
                // trips the assertion.
                if (!$assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                // The id is read from just past the prefix and handed to deleteBigString with the
                // string context.
                long stringId = PageHandle.readLong56(slotData, stringstart);
                deleteBigString(getStringSegment(), getStringContext(), stringId);
            }
        }
        // The name is skipped only now, after its possible out-of-line entry has been released.
        if ((slotData[start + 1] & 0x80) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // The description is handled the same way, starting where the name ended.
        if ((slotData[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            int stringlength = readInt(slotData, fs);
            stringstart += intSize(stringlength);
            if (slotData[stringstart] == 0 && stringlength > 0) {
                if (!$assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(slotData, stringstart);
                deleteBigString(getStringSegment(), getStringContext(), stringId);
            }
        }
        // Skipping the description brings fs to the owner reference.
        if ((slotData[start + 1] & 0x40) == 0) {
            fs += intSizeAt(slotData, fs) + readInt(slotData, fs);
        }
        // Owner, parent and child context, then metadata and permissions if present, then the
        // seven fixed fields up to the catalog bring fs to the child segment id.
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        if ((slotData[start + 1] & 0x10) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        if ((slotData[start + 1] & 8) == 0) {
            fs += longSizeAt(slotData, fs);
        }
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        fs += longSizeAt(slotData, fs);
        // The version list after the child segment id holds no string, so the walk ends here.
        if ((slotData[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            int stringlength = readInt(slotData, fs);
            stringstart += intSize(stringlength);
            if (slotData[stringstart] == 0 && stringlength > 0) {
                if (!$assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(slotData, stringstart);
                deleteBigString(getStringSegment(), getStringContext(), stringId);
            }
        }
    }

    /**
     * Writes the segment id, the three header bytes, then id, options, the present optional
     * strings and references, the index list field, last id, the child segment id if present and
     * the version list, followed by writeExtra and serializeRoot. Owner, parent, child context,
     * name base, first and last child, database and catalog are not written. Order and flag tests
     * must match readFields, which decides what to read from the same flag byte.
     */
    public void serialize(BinaryWriter serializer) throws IOException {
        // The segment id comes first so deserializeLibrary can find the segment before it builds
        // the new page.
        serializer.write(getSegment().getId());
        PageHandle slotpage = getSlotPage();
        byte[] slotData = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        int end = PageHandle.readShort(slotData, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (slotData[start] <= -127) {
            long refps = slotData[start] == -128 ? getNodeId() + decodeDelta(readLong(slotData, start + 1)) : getOverflowRef();
            slotpage = pageOf(refps);
            slotData = slotpage.readData();
            slot = slotOf(refps);
            if (!$assertionsDisabled && slot >= PageHandle.readShort(slotData, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(slotData, slot);
            start = PageHandle.readShort(slotData, offset);
            end = PageHandle.readShort(slotData, offset - 2);
            if (!$assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The header bytes are written raw from the record that holds the data, so
        // deserializeLibrary can copy them unchanged into the new record.
        int fs = start;
        int value = slotData[fs];
        serializer.write((byte) value);
        fs++;
        int value1 = slotData[fs];
        serializer.write((byte) value1);
        fs++;
        int value2 = slotData[fs];
        serializer.write((byte) value2);
        fs++;
        // Each value is fetched through its own accessor, which resolves the slot again; slotData
        // here only serves for the flag tests.
        long value3 = readIdInternal();
        serializer.write(value3);
        // getOptions takes the read lock, unlike getOptionsRaw.
        int value4 = getOptions();
        serializer.write(value4);
        // A field whose flag is set is not written at all, and readFields reads it only when the
        // same flag is clear.
        if ((slotData[start + 1] & 0x80) == 0) {
            String value5 = readName();
            serializer.write(value5);
        }
        if ((slotData[start + 1] & 0x40) == 0) {
            String value5 = getDescription();
            serializer.write(value5);
        }
        // Metadata and permissions are written only when present; readFields then expects a type
        // byte for each.
        if ((slotData[start + 1] & 0x10) == 0) {
            HashedStringMap value5 = getMetadataMap();
            serializer.write(value5);
        }
        if ((slotData[start + 1] & 8) == 0) {
            ShortMapEntry value5 = readPermissions();
            serializer.write(value5);
        }
        // The index list field has no null flag, so something is always written here; readFields
        // reads a type byte of -128 as null.
        NodeHandle value5 = getContainerInfo();
        serializer.write(value5);
        // The last id is written as a plain long, matching the readLong in readFields.
        long value6 = getLastId();
        serializer.write(value6);
        // The child segment id is written only when flag 0x20 is clear in the record being
        // serialized.
        if ((slotData[start + 1] & 0x20) == 0) {
            String value7 = getChildSegmentId();
            serializer.write(value7);
        }
        // The version list head is always written, after the optional child segment id.
        LibraryVersionNode value7 = getVersionSpaceList();
        serializer.write(value7);
        // writeExtra and serializeRoot come last, matching readExtra and deserializeRoot at the
        // end of readFields.
        writeExtra(serializer);
        serializeRoot(serializer);
    }

    /**
     * Builds a new record on a new page of type 3 in the segment named by the stream, copies the
     * three header bytes into it and lets readFields fill the fields. The result is a new node
     * with its own id; the record this is called on is not touched.
     */
    public LibraryImpl deserializeLibrary(BinaryInput deserializer) throws IOException {
        String segmentId = deserializer.readString();
        // The segment is looked up by the id serialize wrote first.
        AbstractSegment segment = deserializer.lookupById(segmentId);
        // The three header bytes are type, null flags and the third byte, copied as serialize
        // wrote them.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        // flags[1] is the null-flag byte; the length sum below and readFields both test it.
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // one byte per field that is present according to the flags
        int len = 3;
        // With all five optional flags clear the total is 3 + 18 = 21 bytes; with all set it is 3
        // + 13 = 16.
        len++;
        len++;
        // Each optional field gets a placeholder byte only when its flag is clear.
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        len++;
        // Always a non-temporary page, the type create uses when temporary is false.
        int pagetype = 3;
        PageHandle page = session.newPage(segment, pagetype);
        int slot = 0;
        // Slot 0 of the new page gets exactly len bytes, the placeholders the writers in
        // readFields resize to fit each value.
        byte[] slotData = initPage(page, len, 2);
        int offset = slotOffset(slotData, slot);
        int start = PageHandle.readShort(slotData, offset);
        // Copying the flags before readFields matters: its writers find each field's position by
        // these flags, and a clear flag makes them treat the reserved byte as the field's current
        // value.
        for (int i = 0; i < numflags; i++) {
            slotData[start + i] = flags[i];
        }
        // The object wraps slot 0 of the new page.
        LibraryImpl object = new LibraryImpl(page, slot);
        // readFields is private to PersistentNode, and private members are not accessible through
        // the subclass type, so it is called through a PersistentNode-typed variable.
        PersistentNode store = object;
        // readFields runs on the new record, not on this, so every write lands in the slot just
        // built.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads the fields in serialize's order and stores each with writers that skip prepareUpdate,
     * resizing the placeholder bytes deserializeLibrary reserved. The optional fields are read
     * only when their flag in flags[1] is clear, the test serialize applied.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // pushOwner and popOwner bracket every read, including readExtra and deserializeRoot;
        // popOwner runs only when all of them finish without throwing.
        deserializer.pushOwner(this);
        long value = deserializer.readLong();
        // setCachedId, not setNumericId, so no prepareUpdate runs on the record being built.
        setCachedId(value);
        int value1 = deserializer.readInt();
        // setOptions also writes without prepareUpdate, like every other writer used here.
        setOptions(value1);
        // A name is read only when serialize wrote one, which it does when flag 0x80 is clear in
        // the source record.
        if ((flags[1] & 0x80) == 0) {
            String value2 = deserializer.readString();
            writeName(value2);
        }
        if ((flags[1] & 0x40) == 0) {
            String value2 = deserializer.readString();
            writeDescription(value2);
        }
        // a type byte of -128 marks a null reference
        if ((flags[1] & 0x10) == 0) {
            // The type byte comes before the map's own data; -128 stands for a null map.
            int type = deserializer.readByte();
            HashedStringMap value2;
            if (type == -128) {
                value2 = null;
            } else {
                // The placeholder made with a null page and slot 0 only carries the type so
                // deserialize can be called for it; the value stored is the object deserialize
                // returns.
                HashedStringMap dummy = HashedStringMap.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            // A null value sets flag 0x10 again and removes the placeholder byte, so the new
            // record ends with the field absent even though the copied flag said present.
            writeMetadata(value2);
        }
        // Permissions follow the same pattern, with flag 8.
        if ((flags[1] & 8) == 0) {
            int type = deserializer.readByte();
            ShortMapEntry value2;
            if (type == -128) {
                value2 = null;
            } else {
                // As for metadata, the typed placeholder only exists to call
                // deserializeShortMapEntry for that type.
                ShortMapEntry dummy = ShortMapEntry.forSlotTyped((PageHandle) null, 0, type);
                value2 = dummy.deserializeShortMapEntry(deserializer);
            }
            writePermissions(value2);
        }
        // The index list field has no null flag, so its type byte is always in the stream.
        int type = deserializer.readByte();
        NodeHandle value2;
        if (type == -128) {
            value2 = null;
        } else {
            // Same placeholder pattern: the typed NodeHandle with a null page only serves to call
            // deserializeNodeHandle.
            NodeHandle dummy = NodeHandle.newTypedReference((PageHandle) null, 0, type);
            value2 = dummy.deserializeNodeHandle(deserializer);
        }
        // writeIndexList fills the field getContainerInfo reads, the one serialize wrote.
        writeIndexList(value2);
        long value3 = deserializer.readLong();
        // writeLastId stores the plain value; no distance encoding applies.
        writeLastId(value3);
        // The child segment id is read only when serialize wrote it under a clear 0x20.
        if ((flags[1] & 0x20) == 0) {
            String value4 = deserializer.readString();
            writeChildSegmentId(value4);
        }
        // The version list head is always in the stream, after the optional child segment id.
        int type1 = deserializer.readByte();
        LibraryVersionNode value4;
        if (type1 == -128) {
            value4 = null;
        } else {
            // The typed placeholder only serves to call read for that type.
            LibraryVersionNode dummy = LibraryVersionNode.ofTyped((PageHandle) null, 0, type1);
            value4 = dummy.read(deserializer);
        }
        writeVersionSpaceList(value4);
        // readExtra and deserializeRoot mirror writeExtra and serializeRoot and must stay last.
        readExtra(deserializer);
        deserializeRoot(deserializer);
        // Ends the owner scope opened by pushOwner.
        deserializer.popOwner();
    }

    /**
     * Entry point typed as AbstractLibraryNode; the result is the LibraryImpl deserializeLibrary
     * builds.
     */
    public AbstractLibraryNode deserializeObject(BinaryInput deserializer) throws IOException {
        return deserializeLibrary(deserializer);
    }

    /**
     * The same call typed as DomNode.
     */
    public DomNode deserializeNode(BinaryInput deserializer) throws IOException {
        return deserializeLibrary(deserializer);
    }

    // The fields of this record are read and written under these names; all are var-length.

    private static int readInt(byte[] data, int pos) {
        // Field walks move the cursor by intSizeAt and longSizeAt, so those sizes must equal the
        // bytes these readers consume, or every later field would be misread.
        return readVarInt(data, pos);
    }

    /**
     * The decoded long is an encoded distance for reference fields and a plain value for the id
     * and the last id.
     */
    private static long readLong(byte[] data, int pos) {
        return readVarLong(data, pos);
    }

    /**
     * Callers make room first: the setters resize the slot so that exactly intSize(value) bytes
     * start at pos.
     */
    private static void writeInt(byte[] data, int pos, int value) {
        writeVarInt(data, pos, value);
    }

    /**
     * Same rule with longSize(value): the slot is resized to that width at pos before the call.
     */
    private static void writeLong(byte[] data, int pos, long value) {
        writeVarLong(data, pos, value);
    }

    /**
     * Only the readers that call this take the read lock; getNumericId, getOptionsRaw, getRawName,
     * getOwnerDomLibraryRaw, getParentLink, getNameBase, getPermissions and getLibraryChildContext
     * do not.
     */
    private void checkAccess() {
        ensureReadLock();
    }


    /** The library that holds this library, null for the root library. */
    public LibraryImpl getLibrary() {
        // Reads the owner reference under the read lock through getOwnerDomLibrary; a stored 0 is
        // what yields null.
        return getOwnerDomLibrary();
    }

    /**
     * Stores the owner through setOwnerDomLibrary, so prepareUpdate runs and null is stored as 0.
     */
    public void setLibrary(LibraryImpl library) {
        setOwnerDomLibrary(library);
    }
}
