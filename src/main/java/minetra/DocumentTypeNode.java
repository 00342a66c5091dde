/*
 * Reads and writes one stored document type record inside a page slot, and each accessor finds its
 * field by walking the record's variable-length layout from the start. The layout is three header
 * bytes, a reference at offset 3 read by getStoredFirstChild, optional next and previous sibling
 * references, the name, optional system and public ids, a subset reference, two counts, and two
 * growable trees (children first, then attributes), each stored as a capacity and a root.
 * References are zigzag-encoded differences from this node's base id, and a string longer than a
 * quarter of the page size is kept out of line with only an 8-byte id stored inline. The field
 * accessors first follow a forward reference if the record was moved, and setters whose insertGap
 * call returns true look the record up again before writing. writeContent and
 * createFrom/readFields form a matching pair that write and read the fields in one fixed order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Stored document type record. The second header byte carries presence flags:
 * 0x80 no system id, 0x40 no public id, 0x20 no next sibling reference,
 * 0x10 no previous sibling reference, 0x08 a boolean node flag.
 * A first header byte of -128 or -127 marks a record that was moved and holds a
 * forward reference to its new place.
 */
public abstract class DocumentTypeNode extends DomNode {

    /**
     * Binds the handle to an existing page and slot; nothing is read from storage here.
     */
    public DocumentTypeNode(final PageHandle page, final int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot as a DocumentTypeImpl without reading or writing it. The slot must
     * already hold a live record, because the field accessors throw OBJECT_DEAD when the slot's
     * byte range is empty.
     */
    public static DocumentTypeImpl create(final PageHandle page, final int slot) {
        return new DocumentTypeImpl(page, slot);
    }

    /**
     * Allocates a new record in the owner's page space and fills in its header and strings. It
     * first adds up the byte size of each field and notes their offsets: one byte for the offset-3
     * reference, no sibling bytes, a varint length plus payload for each non-null string, and one
     * byte for each trailing field. It then writes at those offsets. Null system or public ids
     * take no space and are marked by flags instead. The offset-3 byte and the trailing subset,
     * count and tree bytes are reserved but not written here.
     */
    public static DocumentTypeImpl createDocumentType(final MinetraDocument owner, final int type, final int nodeType,
            final String nameInternal, final String systemIdInternal, final String publicIdInternal) {
        final AbstractSession session = owner.getSession();
        // len starts at 3 to cover the three header bytes, and every later offset is counted from
        // the record start.
        int len = 3;
        // Offset 3 reserves one byte for the reference that getStoredFirstChild reads at start +
        // 3.
        int offsetParentRef = len;
        len++;
        // The sibling offsets equal len but add no bytes, because the header written below sets
        // both sibling-absent flags.
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetLengthNameInternal = len;
        // A string whose encoded size exceeds a quarter of the session page size is stored out of
        // line and keeps only an 8-byte id in the record. For example, with a 4096-byte page the
        // limit is 1024, so a 1500-byte name reserves varIntSize(8) + 8 bytes here instead of
        // varIntSize(1500) + 1500.
        lengthNameInternal = PageHandle.getStringSize(nameInternal);
        if (lengthNameInternal > session.getPageSize() / 4) {
            bigNameInternal = true;
            lengthNameInternal = 8;
        }
        // The field is a varint length followed by the payload, so the payload offset is known
        // only after the size of the length varint is added.
        len += varIntSize(lengthNameInternal);
        offsetNameInternal = len;
        len += lengthNameInternal;
        int offsetSystemIdInternal = len;
        int lengthSystemIdInternal = 0;
        boolean bigSystemIdInternal = false;
        int offsetLengthSystemIdInternal = len;
        // A null system id reserves nothing. Flag 0x80, set further down, tells readers to skip
        // this field.
        if (systemIdInternal != null) {
            lengthSystemIdInternal = PageHandle.getStringSize(systemIdInternal);
            if (lengthSystemIdInternal > session.getPageSize() / 4) {
                bigSystemIdInternal = true;
                lengthSystemIdInternal = 8;
            }
            len += varIntSize(lengthSystemIdInternal);
            offsetSystemIdInternal = len;
            len += lengthSystemIdInternal;
        }
        int offsetPublicIdInternal = len;
        int lengthPublicIdInternal = 0;
        boolean bigPublicIdInternal = false;
        int offsetLengthPublicIdInternal = len;
        // The public id follows the same rule as the system id, with flag 0x40 marking it absent.
        if (publicIdInternal != null) {
            lengthPublicIdInternal = PageHandle.getStringSize(publicIdInternal);
            if (lengthPublicIdInternal > session.getPageSize() / 4) {
                bigPublicIdInternal = true;
                lengthPublicIdInternal = 8;
            }
            len += varIntSize(lengthPublicIdInternal);
            offsetPublicIdInternal = len;
            len += lengthPublicIdInternal;
        }
        // From here each trailing field gets one byte: subset reference, entity count and notation
        // count. The two len += 2 steps then cover the child tree's capacity and root, and the
        // attribute tree's capacity and root. This method writes none of them.
        int offsetIntSubsetSchemaDoc = len;
        len++;
        int offsetNumEntities = len;
        len++;
        int offsetNumNotations = len;
        len++;
        len += 2;
        len += 2;
        // allocate returns a combined id for the new slot in the owner's page space, which
        // loadPage and slotOf split back into a page handle and a slot number.
        final long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        // The slot directory entry gives the record's start offset in the page, and all the
        // offsets computed above are added to it.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        data[start] = 0;
        // Header byte 0 holds type in bits 6–7 and nodeType in bits 0–5. For example, type 1 and
        // nodeType 10 give (1 << 6) | 10 = 74. The masks drop higher bits, so type 5 is stored as
        // 1.
        data[start] |= (type & 3) << 6;
        data[start] |= (nodeType & 0x3f) << 0;
        // Byte 1 starts at 7 and then gains 0x20 and 0x10, giving 0x37. The new record therefore
        // reports no next and no previous sibling, which matches the zero sibling bytes reserved
        // above. Byte 2 is set to -1.
        data[start + 1] = 7;
        data[start + 2] = -1;
        data[start + 1] |= 0x20;
        data[start + 1] |= 0x10;
        // The length varint is written even for an out-of-line string; in that case it holds 8,
        // the size of the inline id.
        writeVarInt(data, start + offsetLengthNameInternal, lengthNameInternal);
        if (bigNameInternal) {
            final long ownerId = owner.getPageId();
            // writeString stores the text outside this record. The update buffer is then fetched
            // from the page again, so the id is written into the current array and not into one
            // obtained before that call.
            final long stringId = writeString(session, ownerId, nameInternal);
            data = page.getDataForUpdate();
            PageHandle.writeLong56(data, start + offsetNameInternal, stringId);
        } else {
            PageHandle.writeString(data, start + offsetNameInternal, nameInternal);
        }

        // Flag 0x80 is the only marker of a missing system id, and no length byte was reserved for
        // it.
        if (systemIdInternal == null) {
            data[start + 1] |= 0x80;
        } else {
            writeVarInt(data, start + offsetLengthSystemIdInternal, lengthSystemIdInternal);
            if (bigSystemIdInternal) {
                final long ownerId = owner.getPageId();
                final long stringId = writeString(session, ownerId, systemIdInternal);
                data = page.getDataForUpdate();
                PageHandle.writeLong56(data, start + offsetSystemIdInternal, stringId);
            } else {
                PageHandle.writeString(data, start + offsetSystemIdInternal, systemIdInternal);
            }
        }

        // Sets the public-id-absent flag; the public id gets no bytes at all in this case.
        if (publicIdInternal == null) {
            data[start + 1] |= 0x40;
        } else {
            writeVarInt(data, start + offsetLengthPublicIdInternal, lengthPublicIdInternal);
            if (bigPublicIdInternal) {
                final long ownerId = owner.getPageId();
                final long stringId = writeString(session, ownerId, publicIdInternal);
                // Here the id is written straight into a newly fetched update buffer, because the
                // local array is not used again after this point.
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetPublicIdInternal, stringId);
            } else {
                PageHandle.writeString(data, start + offsetPublicIdInternal, publicIdInternal);
            }
        }

        // The returned handle points at the slot just filled. This method has not written the
        // offset-3 reference or any of the trailing fields.
        return new DocumentTypeImpl(page, slot);
    }

    /**
     * Returns the owner document by loading the page named by getOwnerId and reading the record at
     * slot 0 of that page. Unlike the field accessors, it takes no lock and does not check whether
     * this record is still live.
     */
    public MinetraDocument getOwnerDoc() {
        final long id = this.getOwnerId();
        final PageHandle page = this.getSession().getPage(id);
        final int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Reads bit 0x08 of header byte 1 of the live record, following the forward reference first if
     * the record was moved. Unlike the other getters, it takes no read lock and skips
     * checkReadable.
     */
    public boolean getIgnorableFlag() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // The slot directory keeps the record's start at offset and its end two bytes before that.
        // If end is not past start, the slot has been freed, and the accessor throws OBJECT_DEAD
        // naming the class, page id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        // A first header byte of -128 or -127 (the only byte values at or below -127) marks a
        // moved record. With -128, the new location is a zigzag varlong difference from the base
        // id stored right after the marker; with -127, it comes from getStoredRef. From here on
        // the method reads the target page and slot instead of the original ones.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // Checks that the target slot number is below the short at offset 27 of the target
            // page, and that the target record's byte range is live.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        // Only the 0x08 bit of byte 1 is read; the other flag bits in that byte control which
        // optional fields are stored.
        return (data[fs] & 8) != 0;
    }

    /**
     * Sets or clears bit 0x08 of header byte 1 in place. The record never changes size, so no gap
     * handling or second lookup is needed. Both the home page and any forward target are opened
     * with getDataForUpdate, so the change lands on the page that holds the live bytes. No write
     * lock is taken here.
     */
    public void setIgnorableFlag(final boolean v) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        // The ~8 mask leaves the other flag bits, such as the sibling and id presence flags,
        // exactly as they were.
        if (v) {
            data[fs] |= 8;
        } else {
            data[fs] &= ~8;
        }
    }

    /**
     * Reads the varlong at offset 3 of the live record, the field right after the three header
     * bytes, and returns the node it refers to, or null when it holds 0. The read lock and
     * readability check run before any page access.
     */
    public DomNode getStoredFirstChild() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        long d = readVarLong(data, fs);
        // Zero means no node here, which works because setFirstChild asserts it never stores a
        // zero difference.
        if (d == 0L) {
            return null;
        }
        // Zigzag decoding turns the stored value back into a signed difference: 1 becomes -1, 2
        // becomes 1, 3 becomes -2. With base id 1000 and a stored value of 3, the target id is
        // 998.
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return DomNode.fromPage(idpage, idslot);
    }

    /**
     * Rewrites the offset-3 reference with the zigzag difference from this node's base id, or 0
     * for null. The field is resized when the new varlong needs a different number of bytes. Takes
     * the write lock first.
     */
    public void setFirstChild(final DomNode value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // fo is the field's position in the page and oldlen its current byte count. Both are
        // measured before any resize, so the amount to cut or insert is the difference between
        // oldlen and the new size.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            // A zero difference would be stored as 0 and read back as null, so the assertion rules
            // out a node that refers to itself.
            final long diff = value.getBaseId() - this.getBaseId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // If the new varlong is shorter, the extra bytes are removed at fo. If it is longer,
        // insertGap opens the missing bytes there; for example, a 1-byte field replaced by a
        // 3-byte one asks for 2 bytes.
        int len = varLongSize(d);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            // When insertGap returns true, the record may have moved. The field's distance from
            // start is saved, the record is looked up again from this node's page and slot
            // (following any forward reference), and fo is rebuilt from the new start.
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        // When the sizes are equal, no resize happens and the code comes straight to this write.
        // In every case the varlong is written at the final fo.
        writeVarLong(data, fo, d);
    }

    /**
     * Returns null right away when flag 0x20 says the record has no next-sibling field. Otherwise
     * the field is the varlong after the offset-3 reference, decoded relative to the base id.
     * Unlike the offset-3 field, a stored 0 is not treated as empty here.
     */
    public DomNode getStoredNextSibling() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        // varLongSizeAt measures the stored varlong, so the skip is correct whatever size the
        // offset-3 reference currently has.
        fs += varLongSizeAt(data, fs);
        long d = readVarLong(data, fs);
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return DomNode.fromPage(idpage, idslot);
    }

    /**
     * Writes, replaces or removes the optional next-sibling field, using flag 0x20 to track
     * whether it is present. A null value sets the flag and deletes the field's bytes. A non-null
     * value clears the flag and inserts or resizes the varlong right after the offset-3 reference.
     * Takes the write lock.
     */
    public void setNextSibling(final DomNode value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // If the field is absent, the flag is cleared now and fo and oldlen stay 0 to show that no
        // bytes exist yet. If the value turns out to be null, the flag is simply set again and
        // there is nothing to remove.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // With a null value the record ends up with no next-sibling bytes: the flag is set and any
        // existing field bytes are removed, which moves every later field left by oldlen.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x20;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        final long diff = value.getBaseId() - this.getBaseId();
        assert diff != 0L : diff;
        final long d = zigzagEncode(diff);
        // fo can be 0 only when the field was absent, because a real field lies at least three
        // bytes past start. The insertion point is computed here, right after the offset-3
        // reference.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        // With oldlen 0 for an absent field, len is the whole varlong size, so insertGap opens
        // exactly that many bytes. When a field already existed, only the difference is added or
        // removed.
        int len = varLongSize(d);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        writeVarLong(data, fo, d);
    }

    /**
     * Returns null when flag 0x10 marks no previous-sibling field. Otherwise the field comes after
     * the offset-3 reference, and also after the next-sibling field when flag 0x20 says that one
     * is stored.
     */
    public DomNode getStoredPreviousSibling() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        // The next-sibling field is skipped only if it is present. A record with 0x20 set has its
        // previous-sibling varlong directly after the offset-3 reference.
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        long d = readVarLong(data, fs);
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return DomNode.fromPage(idpage, idslot);
    }

    /**
     * Works like setNextSibling but uses flag 0x10, and places the field after the next-sibling
     * field when one exists. Clearing 0x10 does not change where this field starts, so the offset
     * computed after the flag change is still correct for inserting it.
     */
    public void setPreviousSibling(final DomNode value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // A null value marks the field absent again and removes its bytes, moving the name and
        // every later field left by oldlen.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x10;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        final long diff = value.getBaseId() - this.getBaseId();
        assert diff != 0L : diff;
        final long d = zigzagEncode(diff);
        // The insertion point depends on flag 0x20 at this moment. A next-sibling field added
        // later is inserted in front of this one, so the stored order stays the same.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        writeVarLong(data, fo, d);
    }

    /**
     * Skips the offset-3 reference and whichever sibling fields the flags say are stored, then
     * reads the name's varint length and its bytes. The name has no presence flag and is read as
     * present in every record. Takes the read lock.
     */
    public String getName() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // The length counts only the bytes after the varint; for an out-of-line name it is 8.
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        // a leading zero byte marks a reference to a separately stored long string
        if (data[fs] == 0 && stringend > fs) {
            // An out-of-line name is expected to take exactly the 8 id bytes, and the assertion
            // checks that.
            assert stringend - fs == 8;
            final long stringId = PageHandle.readLong56(data, fs);
            return readString(this.getSession(), stringId);
        }
        // Otherwise the bytes from fs to stringend are decoded inline. An empty name has length 0
        // and skips the out-of-line test, because stringend equals fs.
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Replaces the stored name without taking the write lock; readFields uses it while building a
     * record from a stream. It first records the old field's size and any out-of-line id, then
     * resizes the length-plus-payload field in place and writes either inline bytes or an 8-byte
     * id.
     */
    private void setNameValue(final String value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // wasBigString holds the old out-of-line id, or 0 when the old name was inline, so that id
        // can be reused or released after the resize.
        long wasBigString = 0L;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        final int stringlength = readVarInt(data, fo);
        final int stringlengthlength = varIntSize(stringlength);
        final int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        // A leading zero payload byte together with a non-zero length identifies an out-of-line
        // id; the getters use the same test.
        if (data[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong56(data, stringstart);
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // For example, with a 4096-byte page a value that encodes to 2000 bytes exceeds 1024 and
        // is reduced to the 8-byte id, while one that encodes to 1000 bytes stays inline.
        if (len > this.getSession().getPageSize() / 4) {
            bigString = true;
            len = 8;
        }
        final int stringlength1 = len;
        final int stringlengthlength1 = varIntSize(stringlength1);
        // len now includes the new length varint as well, so it can be compared directly with
        // oldlen, which covers both parts.
        len += stringlengthlength1;
        // The whole field is resized as one unit at fo. For example, an old value with a 1-byte
        // length and 3 payload bytes (oldlen 4) replaced by a new one needing len 11 makes
        // insertGap add 7 bytes.
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        // The new length is written first and fo is moved past it, so the payload write starts
        // just after the length varint.
        writeVarInt(data, fo, stringlength1);
        fo += stringlengthlength1;
        if (bigString) {
            // When both the old and the new value are out of line, the field size does not change
            // and the existing id stays in place. overwriteString replaces the stored text, and
            // nothing more is written into the record.
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                // A value that has just become out of line gets a new id from writeString. The id
                // is written through a newly fetched update buffer.
                final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        } else {
            // When an inline value replaces an out-of-line one, the old string is released first
            // and the update buffer is fetched again before the inline write.
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Returns null when flag 0x80 says no system id is stored. Otherwise it skips the references
     * and the whole name field, then decodes the system id the same way as the name, following an
     * out-of-line id when there is one. Takes the read lock.
     */
    public String getSystemId() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // The name is skipped as the size of its length varint plus the length it holds. For
        // example, a 1-byte length holding 5 skips 6 bytes, and an out-of-line name skips the
        // length varint plus 8.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = PageHandle.readLong56(data, fs);
            return readString(this.getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Sets or removes the system id under the write lock, using flag 0x80 to track presence. A
     * null value sets the flag and removes the whole field. A non-null value clears the flag and
     * writes a varint length plus inline text or an 8-byte out-of-line id, inserting, resizing or
     * reusing the field as needed.
     */
    public void setSystemId(final String value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // For an absent field, fo and oldlen stay 0 and the flag is cleared now, before the
        // insertion point is computed below.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // The old out-of-line id is kept so it can be overwritten or released once the form of
            // the new value is known.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        // Setting the flag and removing oldlen bytes takes out the length varint and payload
        // together, so the public id and later fields move left.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
        } else {
            // The new field goes right after the name field, its fixed place in the layout.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fo = fs;
            }
            // The same quarter-page limit as for the name decides between inline text and an
            // 8-byte id, and len then gains the size of the length varint.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > this.getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                    slotpage = this.pageAt(refps);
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
            // The length is written before the payload in every branch, so readers can always size
            // the field from its first bytes.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Performs the same steps as setSystemId without taking the write lock. readFields calls it
     * only when the stream's header byte 1 had 0x80 clear. The field is then treated as present,
     * and the single byte reserved by createFrom is read as its current length.
     */
    private void setSystemIdValue(final String value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // The presence flag decides whether fo and oldlen are measured from existing bytes or stay
        // 0 so that a new field is inserted.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        // A null value restores the absent flag and removes any bytes the field had.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fo = fs;
            }
            // For example, with a 4096-byte page a 3000-byte value becomes an 8-byte id, so the
            // field is the varint holding 8 followed by the id.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > this.getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                    slotpage = this.pageAt(refps);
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
            // The new length is stored at fo and the payload follows it at fo plus the varint
            // size.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Returns null when flag 0x40 is set. Otherwise the public id comes after the name and, when
     * flag 0x80 is clear, after the system id; it is decoded like the other strings. Takes the
     * read lock.
     */
    public String getPublicId() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // Each string field in front is skipped as its length-varint size plus its stored length;
        // the system id is skipped only when its flag says it is stored.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = PageHandle.readLong56(data, fs);
            return readString(this.getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Sets or removes the public id under the write lock, using flag 0x40 the same way setSystemId
     * uses 0x80. Its position depends on whether a system id is currently stored, so it is
     * recomputed from the live flags on each call.
     */
    public void setPublicId(final String value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // An absent public id clears its flag now and leaves fo at 0, so the insertion point is
        // computed later.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        // Removing the public id moves the subset reference and everything after it left by
        // oldlen.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
        } else {
            // The insertion point comes after the name and, if present, the system id, which is
            // the spot the getters look at.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            // The out-of-line decision uses the same quarter-page limit as the other strings.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > this.getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                    slotpage = this.pageAt(refps);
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
            // The length varint goes first, and the inline bytes or out-of-line id follow right
            // after it.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Performs the same steps as setPublicId without the write lock, for use by readFields. It is
     * called only when the stream's flags mark the public id present.
     */
    private void setPublicIdValue(final String value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        // When the copied header says the field is absent, it is inserted fresh. Otherwise the
        // byte reserved by createFrom is read as the existing length.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        // A null value sets 0x40 and removes any existing field bytes.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            // The new size is computed the same way as for the other strings, including the switch
            // to an 8-byte id above a quarter page.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > this.getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                    slotpage = this.pageAt(refps);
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
            // The length is written, then fo is moved to the payload start.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    final long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Reads the subset reference that follows the last stored string field. A value of 0 means no
     * subset and returns null. Otherwise the zigzag difference is added to the base id and the
     * slot is wrapped with SchemaDocument.forSlot. Takes the read lock.
     */
    public SchemaDocument getSubset() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The public id is skipped only when flag 0x40 is clear; after that fs points at the
        // subset varlong.
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // As with the offset-3 reference, 0 is reserved for none, and a stored difference is never
        // 0 because the setters assert it is not.
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return SchemaDocument.forSlot(idpage, idslot);
    }

    /**
     * Stores the subset reference as a zigzag difference from the base id, or 0 for null, resizing
     * the varlong in place. The field's position is computed from the current sibling, system id
     * and public id flags. Takes the write lock.
     */
    public void setSubset(final SchemaDocument value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // oldlen is the size of the stored varlong, measured before the new value is encoded.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        // Null is stored as 0, the value getSubset turns back into null.
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getBaseId() - this.getBaseId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        // The varlong is written at the final offset, which is rebuilt above if the record moved
        // during insertGap.
        writeVarLong(data, fo, d);
    }

    /**
     * Reads the same field as getSubset but only checks readability; it takes no read lock.
     */
    public SchemaDocument getSubsetNode() {
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return SchemaDocument.forSlot(idpage, idslot);
    }

    /**
     * Performs the same field update as setSubset without the write lock. readFields calls it with
     * the node decoded from the stream, or null when the stream's type byte was -128.
     */
    private void setSubsetNode(final SchemaDocument value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // fo is the subset field's offset, found by walking past the references, the name and the
        // stored ids.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getBaseId() - this.getBaseId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        writeVarLong(data, fo, d);
    }

    /**
     * Returns the varint that directly follows the subset reference. Takes the read lock.
     */
    public int getEntityCount() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The subset reference is skipped by its stored size, whether it holds 0 or a difference.
        fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Rewrites the entity count varint under the write lock, growing or shrinking it when the new
     * value needs a different varint size than the stored one.
     */
    public void setEntityCount(final int value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fo = fs;
        // oldlen is the size of the stored varint and len the size of the new one; when they are
        // equal the value is overwritten in place.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        // The new count is written at fo, which was rebuilt above if insertGap reported that the
        // record moved.
        writeVarInt(data, fo, value);
    }

    /**
     * Performs the same update as setEntityCount without the write lock. readFields stores the int
     * it reads from the stream through this method.
     */
    private void setEntityCountValue(final int value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The entity count sits right after the subset reference, so skipping that varlong reaches
        // it.
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        writeVarInt(data, fo, value);
    }

    /**
     * Returns the varint after the entity count. Takes the read lock.
     */
    public int getNotationCount() {
        this.ensureReadLock();
        this.checkReadable();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // These two skips pass the subset varlong and the entity count varint.
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Rewrites the notation count varint under the write lock, resizing it to fit the new value.
     */
    public void setNotationCount(final int value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The entity count varint is skipped by its stored size to reach the notation count.
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fo = fs;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        // Equal sizes fall through to this write without any resize.
        writeVarInt(data, fo, value);
    }

    /**
     * Performs the same update as setNotationCount without the write lock, for use by readFields.
     */
    private void setNotationCountValue(final int value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // fo is the notation count field, after the subset reference and the entity count.
        fs += varIntSizeAt(data, fs);
        fo = fs;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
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
        writeVarInt(data, fo, value);
    }

    /**
     * Returns the first varint of the child tree pair, which growChildren raises in steps of 32.
     * This is the number of index positions the tree provides, not the number of children stored
     * there. Takes no lock.
     */
    public int getChildCount() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // These three skips pass the subset reference and the two count varints, leaving fs on the
        // child tree's capacity.
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Adds 32 positions to the child tree. growTree builds the larger tree from the current
     * capacity and root and returns the new root. The record is then found again, and the capacity
     * varint and root varlong are resized and rewritten together as one pair.
     */
    private void growChildren() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        final int capacitylen = varIntSizeAt(data, fs);
        // A stored root of 0 means no tree exists yet and is passed to growTree as 0. Any other
        // value is a zigzag difference from the base id.
        final long rootdiff = readVarLong(data, fs + capacitylen);
        final long root = rootdiff == 0L ? 0L : this.getBaseId() + zigzagDecode(rootdiff);
        // Each call adds exactly 32 positions, so capacities run 0, 32, 64 and so on.
        final int newcapacity = capacity + 32;
        // rel saves the pair's distance from the record start, so its offset can be rebuilt after
        // growTree.
        final int rel = fs - start;
        final long newroot = growTree(capacity, root);
        // growing the tree may move this record, so locate it again
        slotpage = this.getPage();
        data = slotpage.getDataForUpdate();
        slot = this.getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        fs = start + rel;
        // The new root is stored relative to the base id. oldlen and len both cover the whole
        // capacity-plus-root pair, so a single resize makes room for both new values.
        final long newrootdiff = zigzagEncode(newroot - this.getBaseId());
        final int oldlen = capacitylen + varLongSize(rootdiff);
        final int newcapacitylen = varLongSize((long) newcapacity);
        final int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen) {
            this.removeRange(data, slot, fs, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fs, len - oldlen)) {
            int relative = fs - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            fs = start + relative;
        }
        // The capacity is written first, and the root goes right after it at fs plus the new
        // capacity's size.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Grows the child tree until its capacity reaches the requested value. Each step adds 32, so
     * asking for 40 on an empty tree grows twice to 64, while a request that is already met does
     * nothing.
     */
    public void ensureChildCapacity(final int capacity) {
        while (this.getChildCount() < capacity) {
            this.growChildren();
        }
    }

    /**
     * Reads the child tree's capacity and root from the record and asks elementAt for the id at
     * index. A result of 0 means an empty position and returns null; otherwise the id's page and
     * slot are wrapped as an EntityNode. Takes no lock.
     */
    public EntityNode getChild(final int index) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        // Only a non-zero root is decoded; 0 stays 0 so that elementAt sees an empty tree.
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // Tree entries hold absolute ids, so the result is used directly without adding the base
        // id.
        final long id = this.elementAt(capacity, root, index);
        if (id == 0L) {
            return null;
        }
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return EntityNode.create(idpage, idslot);
    }

    /**
     * Stores the child's base id, or 0 for null, at index in the child tree through setElement.
     * The record itself is only read, so readData is enough. Callers grow the capacity to cover
     * index first, as readFields does with ensureChildCapacity.
     */
    public void setChild(final int index, final EntityNode value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // The tree stores absolute base ids, not differences from this node's id as the record's
        // own references do.
        final long id = value == null ? 0L : value.getBaseId();
        this.setElement(capacity, root, index, id);
    }

    /**
     * Deletes each child found in positions 0 to capacity − 1, then frees the child tree's pages
     * with freeTree, using the capacity and root read here. getChild reads the tree location from
     * the record again for each index.
     */
    public void clearChildren() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // Empty positions return null and are skipped, so a sparse tree deletes only the children
        // it actually holds.
        for (int i = 0; i < capacity; i++) {
            final EntityNode object = this.getChild(i);
            if (object != null) {
                object.delete();
            }
        }
        // The tree is freed after the loop, because getChild still needs it to find each child.
        this.freeTree(capacity, root);
    }

    /**
     * Returns the attribute tree's capacity, the varint that follows the child tree's capacity and
     * root. Takes no lock.
     */
    public int getAttributeCount() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // These two skips pass the child tree's capacity varint and root varlong, landing on the
        // attribute tree pair.
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Applies the same 32-position growth as growChildren to the attribute tree pair, which sits
     * right after the child tree pair. The record is found again after growTree and after any
     * insertGap call that returns true.
     */
    private void growAttributes() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // The child tree's root is the last field skipped before the attribute capacity.
        fs += varLongSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        final int capacitylen = varIntSizeAt(data, fs);
        final long rootdiff = readVarLong(data, fs + capacitylen);
        final long root = rootdiff == 0L ? 0L : this.getBaseId() + zigzagDecode(rootdiff);
        // As for children, each growth step adds 32 positions.
        final int newcapacity = capacity + 32;
        final int rel = fs - start;
        final long newroot = growTree(capacity, root);
        // growing the tree may move this record, so locate it again
        slotpage = this.getPage();
        data = slotpage.getDataForUpdate();
        slot = this.getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        fs = start + rel;
        final long newrootdiff = zigzagEncode(newroot - this.getBaseId());
        final int oldlen = capacitylen + varLongSize(rootdiff);
        final int newcapacitylen = varLongSize((long) newcapacity);
        final int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen) {
            this.removeRange(data, slot, fs, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fs, len - oldlen)) {
            int relative = fs - start;
            slotpage = this.getPage();
            data = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
                slotpage = this.pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            fs = start + relative;
        }
        // The attribute capacity and root are written back to back, like the child tree pair.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Grows the attribute tree in steps of 32 until its capacity is at least the requested value;
     * readFields calls it with i + 1 before each store.
     */
    public void ensureAttributeCapacity(final int capacity) {
        while (this.getAttributeCount() < capacity) {
            this.growAttributes();
        }
    }

    /**
     * Looks up index in the attribute tree and wraps a non-zero id as a NotationNode, returning
     * null for an empty position. Takes no lock.
     */
    public NotationNode getAttribute(final int index) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // elementAt receives the absolute root, or 0 when the tree has never been grown.
        final long id = this.elementAt(capacity, root, index);
        if (id == 0L) {
            return null;
        }
        final PageHandle idpage = this.pageAt(id);
        final int idslot = slotOf(id);
        return NotationNode.create(idpage, idslot);
    }

    /**
     * Stores the attribute's base id, or 0 for null, at index in the attribute tree through
     * setElement. The record bytes are only read, and readFields grows the capacity before each
     * call.
     */
    public void setAttribute(final int index, final NotationNode value) {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // As in the child tree, the entry is an absolute base id.
        final long id = value == null ? 0L : value.getBaseId();
        this.setElement(capacity, root, index, id);
    }

    /**
     * Deletes each attribute in positions 0 to capacity − 1 and then frees the attribute tree's
     * pages, in the same order as clearChildren.
     */
    public void clearAttributes() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        final int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L) {
            root = this.getBaseId() + zigzagDecode(root);
        }
        // Null positions are skipped, so only stored attributes are deleted.
        for (int i = 0; i < capacity; i++) {
            final NotationNode object = this.getAttribute(i);
            if (object != null) {
                object.delete();
            }
        }
        this.freeTree(capacity, root);
    }

    /**
     * Releases any out-of-line strings held by the name, system id and public id fields, reading
     * the record without changing it. It walks the string fields in stored order and checks each
     * one that is present for the leading zero byte that marks an id.
     */
    public void releaseLargeStrings() {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Skips the offset-3 reference and any stored sibling references to reach the name.
        int fs = start + 3;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        int stringstart = fs;
        final int stringlength = readVarInt(data, fs);
        stringstart += varIntSize(stringlength);
        // The name is present in every record, so it is checked without a flag; the assertion
        // expects the 8 id bytes.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            final long stringId = PageHandle.readLong56(data, stringstart);
            releaseString(this.getSession(), this.getOwnerId(), stringId);
        }
        // fs moves past the whole name field before the system id is examined.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        // The system id is checked only when flag 0x80 says it is stored.
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart1 = fs;
            final int stringlength1 = readVarInt(data, fs);
            stringstart1 += varIntSize(stringlength1);
            if (data[stringstart1] == 0 && stringlength1 > 0) {
                assert stringlength1 == 8 : stringlength1;
                final long stringId = PageHandle.readLong56(data, stringstart1);
                releaseString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
        // The system id is skipped in a separate step after its check, so fs ends up on the public
        // id.
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The public id is checked last, and only when flag 0x40 is clear.
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart1 = fs;
            final int stringlength1 = readVarInt(data, fs);
            stringstart1 += varIntSize(stringlength1);
            if (data[stringstart1] == 0 && stringlength1 > 0) {
                assert stringlength1 == 8 : stringlength1;
                final long stringId = PageHandle.readLong56(data, stringstart1);
                releaseString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
    }

    /**
     * Serializes the record field by field. The order is: three header bytes, the name, each
     * stored id, the subset, both counts, then each tree as its capacity followed by one value per
     * position, and finally writeExtra. No sibling or offset-3 reference is written. The strings
     * and the subset come from the getters, so out-of-line strings are written as their text.
     */
    public void writeContent(final BinaryWriter serializer) throws IOException {
        PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // Header byte 0 is copied unchanged from the live record, because any forward reference
        // was already followed above.
        final int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        // sibling references are not serialized
        value1 |= 0x20;
        value1 |= 0x10;
        serializer.writeByte((byte) value1);
        fs++;
        // Byte 2 is copied as stored.
        final int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // getName finds the record again and follows any out-of-line id, so the serializer gets
        // the full text.
        final String value3 = this.getName();
        serializer.writeString(value3);
        // The id flags are tested on the live header, so only ids the record holds are written,
        // which matches what readFields expects from the copied flags.
        if ((data[start + 1] & 0x80) == 0) {
            final String value4 = this.getSystemId();
            serializer.writeString(value4);
        }
        if ((data[start + 1] & 0x40) == 0) {
            final String value4 = this.getPublicId();
            serializer.writeString(value4);
        }
        // The subset is passed to writeValue even when it is null. readFields reads a type byte
        // before it and treats -128 as none.
        final SchemaDocument value4 = this.getSubset();
        serializer.writeValue(value4);
        // The counts are written as plain ints, even though they are stored as varints.
        final int value5 = this.getEntityCount();
        serializer.writeInt(value5);
        final int value6 = this.getNotationCount();
        serializer.writeInt(value6);
        // Every position up to the capacity is written, empty ones included, so the reader can
        // restore the same indexes.
        final int capacity = this.getChildCount();
        serializer.writeInt(capacity);
        for (int i = 0; i < capacity; i++) {
            final EntityNode object = this.getChild(i);
            serializer.writeValue(object);
        }
        // The attribute tree is written after the child tree, with the same capacity-then-values
        // layout.
        final int capacity1 = this.getAttributeCount();
        serializer.writeInt(capacity1);
        for (int i = 0; i < capacity1; i++) {
            final NotationNode object = this.getAttribute(i);
            serializer.writeValue(object);
        }
        // writeExtra is called last, and readFields reads its part last as well.
        this.writeExtra(serializer);
    }

    /**
     * Allocates a new record in the page space of deserializer.currentOwner, sized with one byte
     * for each field the stream's flags mark present. It copies the three header bytes into the
     * record, then lets readFields fill in the fields through the private setters, which grow each
     * field as needed. It does not use this instance's own record.
     */
    public DocumentTypeImpl createFrom(final BinaryInput deserializer) throws IOException {
        // The three header bytes are read first, because their flags decide how much space to
        // reserve and which fields follow in the stream.
        final int numflags = 3;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final AbstractSession session = deserializer.getCatalog();
        // Three header bytes plus one byte for the offset-3 reference. Sibling bytes are reserved
        // only when their flags are clear, and writeContent's output always has both set.
        int len = 3;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        // One byte for the name length, one for each id the flags mark present, one each for the
        // subset and the two counts, then two for each tree pair.
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        len += 2;
        len += 2;
        // The new record goes into the page space of the current owner, the same place
        // createDocumentType uses for its owner document.
        final PageNode owner = deserializer.currentOwner();
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        final int start = PageHandle.readShort(data, offset);
        // The header is copied before readFields runs, because the setters find fields and test
        // presence from these flag bits.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The new record is wrapped directly as a DocumentTypeImpl, whatever the copied header
        // byte 0 says.
        final DocumentTypeImpl object = new DocumentTypeImpl(page, slot);
        final DocumentTypeNode store = object;
        // readFields runs on the new record, not on this instance.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads the fields in exactly the order writeContent wrote them and stores each through the
     * lock-free private setters or the tree setters. Optional ids are read only when the stream's
     * flags mark them present, so the flags and the field data must come from the same writer.
     */
    private void readFields(final BinaryInput deserializer, final byte[] flags) throws IOException {
        // The name comes first, and setNameValue grows the single reserved length byte to the real
        // field size.
        final String value = deserializer.readString();
        this.setNameValue(value);
        // The header flags copied into the record decide this read, so the stream and the record
        // agree on whether a system id follows.
        if ((flags[1] & 0x80) == 0) {
            final String value1 = deserializer.readString();
            this.setSystemIdValue(value1);
        }
        if ((flags[1] & 0x40) == 0) {
            final String value1 = deserializer.readString();
            this.setPublicIdValue(value1);
        }
        // Each nested node is preceded by a type byte saying which kind to decode.
        final int type = deserializer.readByte();
        SchemaDocument value1;
        // -128 marks an absent node
        if (type == -128) {
            value1 = null;
        } else {
            // A typed placeholder is created only to call its record's own reader (deserialize18),
            // which returns the node read from the stream.
            final SchemaDocument dummy = SchemaDocument.forSlotWithType(null, 0, type);
            value1 = (SchemaDocument) dummy.deserialize18(deserializer);
        }
        this.setSubsetNode(value1);
        // The counts arrive as fixed-size ints and are stored as varints, so their size in the
        // record depends on their values.
        final int value2 = deserializer.readInt();
        this.setEntityCountValue(value2);
        final int value3 = deserializer.readInt();
        this.setNotationCountValue(value3);
        // Each child entry starts with a type byte. A type of -128 leaves that position empty but
        // still grows the tree to include it. For 40 entries the tree grows at positions 0 and 32
        // and ends at 64.
        final int capacity = deserializer.readInt();
        for (int i = 0; i < capacity; i++) {
            final int type1 = deserializer.readByte();
            this.ensureChildCapacity(i + 1);
            if (type1 != -128) {
                final EntityNode dummy = EntityNode.createTyped(null, 0, type1);
                // createFromDeserializer returns the entity read from the stream, and setChild
                // then stores its base id.
                final EntityNode object = dummy.createFromDeserializer(deserializer);
                this.setChild(i, object);
            }
        }
        // Attribute entries use the same layout, decoded as NotationNode values through their own
        // deserialize call.
        final int capacity1 = deserializer.readInt();
        for (int i = 0; i < capacity1; i++) {
            final int type1 = deserializer.readByte();
            this.ensureAttributeCapacity(i + 1);
            if (type1 != -128) {
                final NotationNode dummy = NotationNode.createTyped(null, 0, type1);
                final NotationNode object = dummy.deserialize(deserializer);
                this.setAttribute(i, object);
            }
        }
        // readExtra reads whatever writeExtra appended, so it runs last, in the same order as
        // writeContent.
        this.readExtra(deserializer);
    }

    /**
     * Delegates to createFrom. The handle it is called on serves only as the entry point, and the
     * node returned is a new record built from the input.
     */
    public DomNode deserializeNode(final BinaryInput input) throws IOException {
        return this.createFrom(input);
    }
}
