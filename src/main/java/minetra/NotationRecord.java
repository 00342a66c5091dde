/*
 * Reads and writes a document type record kept in one slot of a storage page. The record holds two
 * flag bytes, a length-prefixed name, an optional length-prefixed system identifier and an
 * optional public identifier that runs to the slot's end with no length field. Bit 7 of the second
 * flag byte marks the system identifier absent and bit 6 marks the public identifier absent. Every
 * accessor first locates the slot's bytes, follows a forwarding reference when the first byte is
 * -128 or -127, and fails with OBJECT_DEAD when the slot's end does not lie past its start.
 * Strings whose encoded length exceeds a quarter page are stored elsewhere and replaced by an
 * 8-byte id, which readers recognise by a leading zero byte in a non-empty field.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Document type node stored in a page slot: two flag bytes, the name and an
 * optional system identifier and public identifier.
 */

public abstract class NotationRecord extends DomNode {

    /**
     * Read once when the class loads. When it is true, every AssertionError check below is
     * skipped, while the OBJECT_DEAD checks run either way.
     */
    public final static boolean assertionsDisabled = !ClassLiteral.getClass("minetra/NotationRecord").desiredAssertionStatus();

    public NotationRecord(PageHandle slotpage, int slot) {
        super(slotpage, slot);
    }

    /**
     * Wraps an existing page slot in a NotationNode; nothing is read from or written to the slot
     * here.
     */
    public static NotationNode createNode(PageHandle handle, int slot) {
        return new NotationNode(handle, slot);
    }

    /**
     * Builds the same wrapper as createNode for the given page and slot.
     */
    public static NotationNode createNodeWithType(PageHandle handle, int slot, int type) {
        return new NotationNode(handle, slot);
    }

    /**
     * Allocates and fills a new slot for a document type node.
     * Strings longer than a quarter page are stored separately; the slot then keeps their 8-byte id.
     */
    public static NotationNode createDoctype(MinetraDocument owner, int type, int nodeType, String name, String systemId, String publicId) {
        AbstractSession session = owner.getSession();
        // Running byte offset, and at the end the total slot size. The two flag bytes come first,
        // so the name's length field always starts at offset 2.
        int len = 2;// flags
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        int offsetlengthName = len;
        lengthName = PageHandle.encodedLength(name);
        // The limit is a quarter of the page: with a 4096-byte page it is 1024. A name encoding to
        // 1500 bytes is then stored separately, and the slot keeps only a length field holding 8
        // followed by the 8-byte id.
        if (lengthName > session.getPageSize() / 4) {
            bigName = true;
            lengthName = 8;
        }
        // Example: if the name encodes to 4 bytes and lengthSizeFor(4) returns 1, the length field
        // sits at offset 2, the name at offsets 3 to 6, and the next field begins at 7.
        len += lengthSizeFor(lengthName);
        offsetName = len;
        len += lengthName;
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        int offsetlengthSystemId = len;
        // A null system identifier adds no bytes at all; its absence is recorded only by flag bit
        // 7 further down.
        if (systemId != null) {
            lengthSystemId = PageHandle.encodedLength(systemId);
            if (lengthSystemId > session.getPageSize() / 4) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += lengthSizeFor(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }
        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        // The public identifier gets no length field, because readers take everything from its
        // offset to the slot end. Only its bytes, or the 8-byte id, are counted here.
        if (publicId != null) {
            lengthPublicId = PageHandle.encodedLength(publicId);
            if (lengthPublicId > session.getPageSize() / 4) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += lengthPublicId;
        }
        // The slot is allocated on the owner's page with exactly len bytes. The offsets computed
        // above are relative to the slot start read from the slot table below.
        long ps = allocateSlot(session, owner.getPageId(), len);
        PageHandle page = openPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        // The slot table entry gives the slot's start; the short two bytes before it gives the
        // slot's end, which the readers use as the limit.
        int start = PageHandle.readShort(data, offset);
        data[start] = 0;
        // First flag byte: the low two bits of type go into bits 6-7 and the low six bits of
        // nodeType into bits 0-5. Any higher bits of either argument are dropped.
        data[start] |= ((type & 3) << 6);
        data[start] |= ((nodeType & 63) << 0);
        // Bits 6 and 7 start clear, meaning both identifiers are present. The null checks below
        // set the matching bit when an identifier is missing.
        data[start + 1] = 0x3F;
        // For a big name the length written is 8, the size of the id that follows it.
        writeLength(data, start + offsetlengthName, lengthName);
        if (bigName) {
            long ps2 = owner.getPageId();
            // The string must be stored before its id is known. The id is then written through a
            // freshly requested update buffer of the slot page, not through the earlier array.
            long stringId = storeBigString(session, ps2, name);
            PageHandle.writeLong(page.getDataForUpdate(), start + offsetName, stringId);
        } else {
            PageHandle.writeString(data, start + offsetName, name);
        }
        if (systemId == null) {
            // Bit 7 set means no system identifier. The public identifier's offset was computed
            // without a system identifier field, so it matches what getPublicId skips.
            data[start + 1] |= (1 << 7);
        } else {
            writeLength(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                long ps2 = owner.getPageId();
                long stringId = storeBigString(session, ps2, systemId);
                PageHandle.writeLong(page.getDataForUpdate(), start + offsetSystemId, stringId);
            } else {
                PageHandle.writeString(data, start + offsetSystemId, systemId);
            }
        }
        if (publicId == null) {
            data[start + 1] |= (1 << 6);
        } else if (bigPublicId) {
            long ps2 = owner.getPageId();
            long stringId = storeBigString(session, ps2, publicId);
            PageHandle.writeLong(page.getDataForUpdate(), start + offsetPublicId, stringId);
        } else {
            PageHandle.writeString(data, start + offsetPublicId, publicId);
        }
        return new NotationNode(page, slot);
    }

    /**
     * get the owner node
     */
    public MinetraDocument getOwnerNode() {
        // The owner id serves as a page id, and the document is always read from slot 0 of that
        // page.
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Returns the name of the node.
     */

    public String readNodeName() {
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // A slot whose end is not past its start no longer holds a live object. The exception text
        // names the class, the page id and the slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // First bytes -128 and -127 mark a forwarding slot. For -128 a delta read from the
        // following bytes is expanded and added to the page base; for -127 the node's overflow
        // reference is used. The record is then read from the slot that the resulting pointer
        // names.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // Asserts that the target slot index is below the short stored at offset 27 of the
            // target page, and that the target slot is live.
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        int stringlength = 0;
        int stringend = 0;
        // Skips the two flag bytes, because the name is always the first field.
        fs += 2;
        int stringstart;
        stringlength = readLength(data, fs);
        stringstart = fs + lengthSizeFor(stringlength);
        stringend = stringstart + stringlength;
        // A zero first byte in a non-empty field means the field holds the 8-byte id of a
        // separately stored string. An empty name (length 0) falls through to readString.
        if (data[stringstart] == 0 && stringend > stringstart) {
            if (!assertionsDisabled && stringend - stringstart != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong(data, stringstart);
            return loadBigString(getSession(), stringId);
        }
        // An inline name is decoded from the bytes between its start and its end.
        return PageHandle.readString(data, stringstart, stringend);
    }

    /**
     * Stores the name of the node.
     */

    private void setName(String value) {
        // Works on the update buffer; the record is located exactly as in readNodeName, including
        // following a forwarding reference.
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int stringlength = 0;
        int stringstart = 0;
        int stringlengthlength = 0;
        int fs = start;
        fs += 2;
        fo = fs;
        stringlength = readLength(data, fo);
        stringlengthlength = lengthSizeFor(stringlength);
        stringstart = fo + stringlengthlength;
        // oldlen covers both the length field and the string bytes, since either may change size.
        // Example: an old name of 4 bytes with a 1-byte length field gives oldlen 5.
        oldlen = stringlengthlength + stringlength;
        // Remembers the old external id so that it can be updated, or deleted, below.
        if (data[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong(data, stringstart);
        }
        int len = PageHandle.encodedLength(value);
        boolean bigString = false;
        // Uses the same quarter-page limit as createDoctype, so a name set here is laid out the
        // same way as one written at creation.
        if (len > pageSize() / 4) {
            bigString = true;
            len = 8;
        }
        stringlength = len;
        stringlengthlength = lengthSizeFor(stringlength);
        len += stringlengthlength;
        // Example: replacing a 5-byte field with a 3-byte one shrinks the slot by 2 at fo, while
        // going from 5 to 9 asks growSlot for 4 more bytes. Equal sizes touch neither.
        if (len < oldlen) {
            shrinkSlot(data, slot, fo, oldlen - len);
        } else if (len > oldlen && growSlot(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
                slotpage = resolvePage(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // The new length field is written first; for a big string it holds 8.
        writeLength(data, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            // An old id is updated in place. The slot still holds that id, because an 8-byte field
            // replaced by another 8-byte field needs no shrink or grow, so only the length field
            // was rewritten.
            if (wasBigString != 0) {
                updateBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A new external string is stored first, and its id then fills the 8 bytes after
                // the length field.
                long stringId = storeBigString(getSession(), getOwnerId(), value);
                PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // Switching from an external name to an inline one deletes the old stored string.
                // The buffer is fetched again before the inline bytes overwrite where the id was.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Returns the system identifier, or null when none is stored.
     */

    public String getSystemId() {
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 7 of the second flag byte set means the system identifier is absent.
        if ((data[start + 1] & (1 << 7)) != 0) {
            return null;
        }
        int fs = start;
        int stringlength = 0;
        int stringend = 0;
        fs += 2;
        // Skips the name field: the size of its length field plus the length that field holds.
        fs += lengthFieldSize(data, fs) + readLength(data, fs);
        int stringstart;
        stringlength = readLength(data, fs);
        stringstart = fs + lengthSizeFor(stringlength);
        stringend = stringstart + stringlength;
        // Same external-string test as for the name, with the 8-byte size asserted.
        if (data[stringstart] == 0 && stringend > stringstart) {
            if (!assertionsDisabled && stringend - stringstart != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong(data, stringstart);
            return loadBigString(getSession(), stringId);
        }
        return PageHandle.readString(data, stringstart, stringend);
    }

    /**
     * Stores the system identifier; null removes it.
     */

    private void setSystemId(String value) {
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If the field was absent, clearing bit 7 is provisional. oldlen and fo stay 0, so nothing
        // is shrunk, and a null value sets the bit again, leaving the record as it was.
        if ((data[start + 1] & (1 << 7)) != 0) {
            data[start + 1] &= ~(1 << 7);
        } else {
            int stringlength = 0;
            int stringlengthlength = 0;
            int stringstart = 0;
            int fs = start;
            fs += 2;
            fs += lengthFieldSize(data, fs) + readLength(data, fs);
            fo = fs;
            stringlength = readLength(data, fo);
            stringlengthlength = lengthSizeFor(stringlength);
            stringstart = fo + stringlengthlength;
            // oldlen includes the length field, so removing or resizing moves the whole field.
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong(data, stringstart);
            }
        }
        // Removing sets the absent bit and shrinks away the whole old field, length field
        // included. When the field was already absent, oldlen is 0 and the slot is left alone.
        if (value == null) {
            data[start + 1] |= (1 << 7);
            if (oldlen != 0) {
                shrinkSlot(data, slot, fo, oldlen);
            }
        } else {
            // fo of 0 marks that the field was absent, so its position, directly after the name,
            // is computed now. Because oldlen is 0, the whole new field, length field included, is
            // grown in.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += lengthFieldSize(data, fs) + readLength(data, fs);
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if (len > pageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = lengthSizeFor(stringlength);
            len += stringlengthlength;
            // Same resize and relocation steps as setName. Example: adding a 20-byte identifier
            // with a 1-byte length field to an absent one grows the slot by 21.
            if (len < oldlen) {
                shrinkSlot(data, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
                    slotpage = resolvePage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeLength(data, fo, stringlength);
            fo += stringlengthlength;
            // External-string handling matches setName: an existing id is updated, a new one is
            // stored, or an old one is deleted before inline text is written.
            if (bigString) {
                if (wasBigString != 0) {
                    updateBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Returns the public identifier, or null when none is stored.
     */

    public String getPublicId() {
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 6 of the second flag byte set means the public identifier is absent.
        if ((data[start + 1] & (1 << 6)) != 0) {
            return null;
        }
        int fs = start;
        int stringstart;
        int stringend;
        fs += 2;
        fs += lengthFieldSize(data, fs) + readLength(data, fs);
        // The system identifier is skipped only when present, since an absent one takes no bytes.
        if ((data[start + 1] & (1 << 7)) == 0) {
            fs += lengthFieldSize(data, fs) + readLength(data, fs);
        }
        stringstart = fs;
        // With no length field, the public identifier ends where the slot ends.
        stringend = end;
        // A zero first byte means an 8-byte external id, which the assertion checks against the
        // remaining slot size.
        if (data[stringstart] == 0 && stringend > stringstart) {
            if (!assertionsDisabled && stringend - stringstart != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong(data, stringstart);
            return loadBigString(getSession(), stringId);
        }
        return PageHandle.readString(data, stringstart, stringend);
    }

    /**
     * Stores the public identifier, which runs to the end of the slot; null removes it.
     */

    private void setPublicId(String value) {
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & (1 << 6)) != 0) {
            // 0xBF clears bit 6 only. As in setSystemId, a null value sets the bit again and
            // nothing else changes.
            data[start + 1] &= 0xBF;
        } else {
            int stringstart;
            int fs = start;
            fs += 2;
            fs += lengthFieldSize(data, fs) + readLength(data, fs);
            if ((data[start + 1] & (1 << 7)) == 0) {
                fs += lengthFieldSize(data, fs) + readLength(data, fs);
            }
            fo = fs;
            // The old length is everything from fo to the slot end, since the field has no length
            // field of its own.
            int stringlength = end - fo;
            stringstart = fo;
            oldlen = stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= (1 << 6);
            if (oldlen != 0) {
                shrinkSlot(data, slot, fo, oldlen);
            }
        } else {
            // The field was absent, so its position is computed after the name and after the
            // system identifier when bit 7 says it is present.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += lengthFieldSize(data, fs) + readLength(data, fs);
                if ((data[start + 1] & (1 << 7)) == 0) {
                    fs += lengthFieldSize(data, fs) + readLength(data, fs);
                }
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if (len > pageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // len here is the raw string or id size with no length field, compared with an oldlen
            // measured the same way. Example: going from 10 to 12 bytes grows the slot by 2.
            if (len < oldlen) {
                shrinkSlot(data, slot, fo, oldlen - len);
            } else if (len > oldlen && growSlot(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
                    slotpage = resolvePage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // No length field is written here; the slot size alone delimits the value.
            if (bigString) {
                if (wasBigString != 0) {
                    updateBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeBigString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Deletes the separately stored strings of this node.
     */
    public void freeStrings() {
        // Reads the slot rather than updating it. The external strings are deleted, but the ids
        // and flags inside the slot are not changed.
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start + 2;
        int stringstart = fs;
        int stringlength = readLength(data, fs);
        stringstart += lengthSizeFor(stringlength);
        // The name is always present, so its field is checked unconditionally for an external id.
        if (data[stringstart] == 0 && stringlength > 0) {
            if (!assertionsDisabled && stringlength != 8) {
                throw new AssertionError(stringlength);
            }
            long stringId = PageHandle.readLong(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // Moves fs past the name so that it points at the system identifier's length field.
        fs += lengthFieldSize(data, fs) + readLength(data, fs);
        // The system identifier is examined only when bit 7 says it is present.
        if ((data[start + 1] & (1 << 7)) == 0) {
            int stringstart1 = fs;
            int stringlength1 = readLength(data, fs);
            stringstart1 += lengthSizeFor(stringlength1);
            if (data[stringstart1] == 0 && stringlength1 > 0) {
                if (!assertionsDisabled && stringlength1 != 8) {
                    throw new AssertionError(stringlength1);
                }
                long stringId = PageHandle.readLong(data, stringstart1);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // A second test of the same bit moves fs past the system identifier, so fs lands on the
        // public identifier.
        if ((data[start + 1] & (1 << 7)) == 0) {
            fs += lengthFieldSize(data, fs) + readLength(data, fs);
        }
        if ((data[start + 1] & (1 << 6)) == 0) {
            stringstart = fs;
            // The public identifier's size is measured to the slot end, because it has no length
            // field.
            stringlength = end - stringstart;
            if (data[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the two flag bytes unchanged, then the name, the system identifier when bit 7 is
     * clear, the public identifier when bit 6 is clear, and finally the base extras. The flags
     * tell deserialize which strings follow.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getSlotPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageBase() + expandDelta(readDelta(data, start + 1))) : getOverflowRef();
            slotpage = resolvePage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        // The getters locate the slot again themselves and return external strings as full text,
        // so the stream carries text rather than storage ids.
        String value1 = readNodeName();
        serializer.writeString(value1);
        if ((data[start + 1] & (1 << 7)) == 0) {
            String value2 = getSystemId();
            serializer.writeString(value2);
        }
        if ((data[start + 1] & (1 << 6)) == 0) {
            String value2 = getPublicId();
            serializer.writeString(value2);
        }
        serializeBase(serializer);
    }

    /**
     * Rebuilds a node in a new slot on the current owner's page from a stream written by
     * writeContent. The steps are: read the flags, allocate a small slot, copy the flags in, then
     * let the setters fill and grow it.
     */
    public NotationNode deserialize(BinaryInput deserializer) throws IOException {
        int numflags = 2;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        // Initial size is two flag bytes, one byte for the name's length field, and one more for
        // the system identifier's when bit 7 says it is present. The public identifier has no
        // length field, so it gets no byte.
        int len = 2; // flags
        len++;
        if ((flags[1] & (1 << 7)) == 0) {
            len++;
        }
        PageNode owner = deserializer.currentOwner();
        long ps = allocateSlot(session, owner.getPageId(), len);
        PageHandle page = openPage(session, ps);
        int slot = slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags are copied before any setter runs, because the setters read bits 6 and 7 to
        // find which fields exist and where they lie.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        NotationNode object = new NotationNode(page, slot);
        NotationRecord store = object;
        // readFields is private, so it is called through a NotationRecord-typed reference; a
        // private member cannot be reached through the subclass type.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads the strings in the order writeContent wrote them. Because bit 7 is clear for a present
     * system identifier, setSystemId measures the placeholder byte as the existing field and grows
     * from there.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        String name = deserializer.readString();
        setName(name);
        if ((flags[1] & (1 << 7)) == 0) {
            String systemId = deserializer.readString();
            setSystemId(systemId);
        }
        if ((flags[1] & (1 << 6)) == 0) {
            String publicId = deserializer.readString();
            setPublicId(publicId);
        }
        deserializeBase(deserializer);
    }

    /**
     * Thin wrapper that loads the page holding the given slot pointer.
     */
    private static PageHandle openPage(AbstractSession session, long pointer) {
        return loadPage(session, pointer);
    }

    /**
     * Runs last in writeContent, so the extras follow the strings in the stream.
     */
    private void serializeBase(BinaryWriter serializer) throws IOException {
        writeExtra(serializer);
    }

    /**
     * Runs last in readFields, matching the position of the extras written by serializeBase.
     */
    private void deserializeBase(BinaryInput deserializer) throws IOException {
        readExtra(deserializer);
    }
}
