/*
 * Reads and writes one variable-length record kept in a slot of a page. The record holds a
 * three-byte header, an optional name, an optional description, an index reference, a context
 * reference and an options integer. The field getters and setters each find the slot's bytes
 * through the slot table and follow a forwarding marker once if the record has moved. They then
 * walk the fields in order, skipping absent strings by the header flag bits, so no field position
 * is ever cached between calls. Setters resize a field in place with shrink or grow and, when grow
 * may have relocated the record, find it again before writing. writeContent and
 * deserializeLibraryIdIndex carry a record through a stream in one shared field order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class LibraryIdIndexRecord extends LibraryIndex {
    /**
     * Hands the page and slot straight to LibraryIndex; the record bytes are read only when an
     * accessor runs.
     */
    public LibraryIdIndexRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    // Record layout: a type byte, a flag byte (0x40 = no name, 0x80 = no description), a 0xff byte,
    // then the optional name, the optional description, the index reference, the context reference and the options.
    // Strings longer than a third of the page are stored separately and referenced by an 8-byte id.
    public static LibraryIdIndex createRecord(AbstractNodeDocument owner, int type, String name, int options) {
        // Works in two passes: first len and each field offset are summed from the inputs, then a
        // slot of exactly len bytes is allocated on the owner's page and filled.
        AbstractSession session = owner.getSession();
        // len starts at 3 for the header bytes, and every offset below is relative to the record
        // start, not to the page.
        int len = 3;
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        int offsetLengthName = len;
        if (name != null) {
            lengthName = PageHandle.getStringSize(name);
            // Integer division sets the limit: with a 4096-byte page, 4096 / 3 = 1365, so a name
            // of 1366 encoded bytes is stored apart and only its 8-byte id is kept inline.
            if (lengthName > session.getPageSize() / 3) {
                bigName = true;
                lengthName = 8;
            }
            // The name field is a varint length followed by the bytes; for a 10-byte name where
            // intSize(10) is 1, len goes from 3 to 4, offsetName becomes 4, and len ends at 14.
            len += intSize(lengthName);
            offsetName = len;
            len += lengthName;
        }

        int offsetDescription = len;
        int offsetIndexImpl = len;
        // One byte each is reserved for the index reference and then the context reference;
        // setIndex and attachTo resize these fields later when they store real values.
        len++;
        int offsetDomContext = len;
        len++;
        int offsetOptions = len;
        // The options value goes into the last field, which getOptionBits reads and setOptionBits
        // rewrites.
        len += intSize(options);
        // allocate returns a combined page-and-slot value; loadPage and slotOf split it so the
        // record start can be read from the slot table.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        // The slot table entry at offset holds the record's start position inside the page data.
        int start = PageHandle.readShort(data, offset);
        data[start] = 0;
        // Masking the type to 7 bits keeps the first byte between 0 and 127, so it can never be
        // read as the -128 or -127 forwarding marker that the accessors test for.
        data[start] |= (type & 0x7f) << 0;
        // 0x3f leaves bits 0x40 and 0x80 clear, so the presence of each string can be recorded on
        // its own below.
        data[start + 1] = 0x3f;
        data[start + 2] = -1;
        if (name == null) {
            data[start + 1] |= 0x40;
        } else {
            // For a separately stored name the length written is 8, matching the 8 bytes reserved
            // for its id.
            writeVarInt(data, start + offsetLengthName, lengthName);
            if (bigName) {
                long ownerId = owner.getPageId();
                long stringId = storeBigString(session, ownerId, name);
                // The update buffer is fetched from the page again after storeBigString has run,
                // and the id goes where the inline text would have gone.
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetName, stringId);
            } else {
                PageHandle.writeString(data, start + offsetName, name);
            }
        }

        // A new record never has a description; setDescription clears this bit and inserts the
        // field later.
        data[start + 1] |= 0x80;
        writeVarInt(data, start + offsetOptions, options);
        return new LibraryIdIndex(page, slot);
    }

    public AbstractNodeDocument getOwningDocument() {
        // getOwnerId names the owning document's page, and the document is always taken from slot
        // 0 of that page.
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }

    /**
     * Returns null when the name flag is set. A separately stored name is loaded through
     * loadBigString, so the caller gets the full text. An empty slot raises MinetraException 104.
     */
    public String readName() {
        checkValid();
        checkReadAccess();
        // Each slot table entry holds two shorts: the record start at offset and the record end
        // two bytes before it; an end not past the start means the slot holds no record.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            // The error text is the runtime class name followed by the page id and slot in
            // parentheses.
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            // A first byte of -128 or -127 marks a record that has been moved elsewhere.
            if (a[start] <= -127) {
                // With -128 the target id is stored in the record itself as a varlong decoded by
                // decodeDiff and added to this object's id; with -127 it comes from
                // getForwardAddress. Only one hop is followed.
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                // Asserts the target slot is below the short stored at page offset 27; like every
                // check guarded by assertionsDisabled, it is skipped when assertions are off.
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            // Bit 0x40 of the second header byte marks the name as absent.
            if ((a[start + 1] & 0x40) != 0)
                return null;
            // The name, when present, always starts right after the three header bytes.
            int fs = start;
            fs += 3;
            int stringlength = readVarInt(a, fs);
            fs += intSize(stringlength);
            int stringend = fs + stringlength;
            // A zero first byte with a non-zero length is read as the 8-byte id of a separately
            // stored string rather than inline text; an empty name has length 0 and is read
            // inline.
            if (a[fs] == 0 && stringend > fs) {
                if (!assertionsDisabled && stringend - fs != 8)
                    throw new AssertionError();
                long stringId = PageHandle.readLong56(a, fs);
                return loadBigString(getSession(), stringId);
            } else {
                // readString decodes exactly the bytes between fs and stringend.
                return PageHandle.readString(a, fs, stringend);
            }
        }
    }

    public void writeName(String value) {
        // Replaces or removes the name in place: the old field size is measured, the record is
        // shrunk or grown by the difference at the same offset, then the new length and bytes are
        // written, and any separately stored old value is updated or deleted.
        checkWriteAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            // A moved record is followed once so the write lands in the record's current location.
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            long wasBigString = 0L;
            // If the name was absent, clearing 0x40 marks it present and oldlen and fo stay 0 so
            // the field is inserted fresh; otherwise oldlen covers the length varint plus the
            // data, so a 20-byte name with a 1-byte length gives 21.
            if ((a[start + 1] & 0x40) != 0) a[start + 1] &= ~0x40;
            else {
                int fs = start;
                fs += 3;
                fo = fs;
                int stringlength = readVarInt(a, fo);
                int stringlengthlength = intSize(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                // A non-zero wasBigString is the id of the old separately stored value, kept so it
                // can be updated or deleted below.
                if (a[stringstart] == 0 && stringlength > 0)
                    wasBigString = PageHandle.readLong56(a, stringstart);
            }
            // On null the flag is set again and every old byte, length included, is removed; the
            // separate string is deleted only after the record has shrunk.
            if (value == null) {
                a[start + 1] |= 0x40;
                if (oldlen != 0)
                    shrink(a, slot, fo, oldlen);
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                }
            } else {
                // fo of 0 means the name had been absent; its place is still start + 3 because the
                // name is the first field.
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    fo = fs;
                }
                // The one-third rule from createRecord decides again whether the new value is
                // stored apart; a big value takes 8 bytes plus its length varint.
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (len > getSession().getPageSize() / 3) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = intSize(stringlength);
                len += stringlengthlength;
                // Only the size difference is inserted or removed at fo, so replacing a 21-byte
                // field with a 6-byte one shrinks the record by 15.
                if (len < oldlen) {
                    shrink(a, slot, fo, oldlen - len);
                } else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                    int i = fo - start;
                    slotpage = getSlotPage();
                    a = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (a[start] <= -127) {
                        long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                        slotpage = pageOf(refps);
                        a = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(a, slot);
                        start = PageHandle.readShort(a, offset);
                        end = PageHandle.readShort(a, offset - 2);
                        if (!assertionsDisabled && end <= start)
                            throw new AssertionError();
                    }
                    fo = start + i;
                }
                // The length varint is written first; for a big value it is 8.
                writeVarInt(a, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
                    // An existing separate string is rewritten under its id, so the id bytes
                    // already in the record stay valid and are not written again.
                    if (wasBigString != 0L)
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    // Going from a separately stored value to inline text deletes the old separate
                    // string, and the buffer is fetched again before the text is written.
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        a = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(a, fo, value);
                }
            }
        }
    }

    private void setRawName(String value) {
        // Writes the name like writeName but skips the write-access check, and on null it does not
        // delete a separately stored old value; readFields uses it to fill a newly allocated
        // record while reading a stream.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            long wasBigString = 0L;
            // As in writeName, an absent name is marked present here before its field is inserted
            // at start + 3.
            if ((a[start + 1] & 0x40) != 0) a[start + 1] &= ~0x40;
            else {
                int fs = start;
                fs += 3;
                fo = fs;
                int stringlength = readVarInt(a, fo);
                int stringlengthlength = intSize(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                if (a[stringstart] == 0 && stringlength > 0)
                    wasBigString = PageHandle.readLong56(a, stringstart);
            }
            if (value == null) {
                a[start + 1] |= 0x40;
                if (oldlen != 0)
                    shrink(a, slot, fo, oldlen);
            } else {
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    fo = fs;
                }
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                // Same one-third rule as createRecord and writeName, so a name read from a stream
                // ends up stored the way a direct write would store it.
                if (len > getSession().getPageSize() / 3) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = intSize(stringlength);
                len += stringlengthlength;
                if (len < oldlen) {
                    shrink(a, slot, fo, oldlen - len);
                } else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                    int i = fo - start;
                    slotpage = getSlotPage();
                    a = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (a[start] <= -127) {
                        long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                        slotpage = pageOf(refps);
                        a = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(a, slot);
                        start = PageHandle.readShort(a, offset);
                        end = PageHandle.readShort(a, offset - 2);
                        if (!assertionsDisabled && end <= start)
                            throw new AssertionError();
                    }
                    fo = start + i;
                }
                writeVarInt(a, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
                    if (wasBigString != 0L)
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        a = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(a, fo, value);
                }
            }
        }
    }

    public String getDescription() {
        // Reads the description the same way readName reads the name, except that the name field
        // is skipped first when present.
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            // A moved record is followed once before the fields are walked.
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            // Bit 0x80 marks the description as absent, the state createRecord leaves every new
            // record in.
            if ((a[start + 1] & 0x80) != 0)
                return null;
            int fs = start;
            fs += 3;
            // Skipping a present name moves past its length varint plus its byte count: a 1-byte
            // length holding 12 moves fs 13 bytes beyond start + 3.
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            int stringlength = readVarInt(a, fs);
            fs += intSize(stringlength);
            int stringend = fs + stringlength;
            // Same test as for the name: a zero first byte with a non-zero length means an 8-byte
            // id of a separately stored string.
            if (a[fs] == 0 && stringend > fs) {
                if (!assertionsDisabled && stringend - fs != 8)
                    throw new AssertionError();
                long stringId = PageHandle.readLong56(a, fs);
                return loadBigString(getSession(), stringId);
            } else {
                return PageHandle.readString(a, fs, stringend);
            }
        }
    }

    public void setDescription(String value) {
        // The description's offset depends on the name field, so it is worked out from the flag
        // bits on every call rather than stored.
        checkWriteAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            long wasBigString = 0L;
            // An absent description is made present by clearing 0x80; the name field is left
            // untouched.
            if ((a[start + 1] & 0x80) != 0) a[start + 1] &= ~0x80;
            else {
                int fs = start;
                fs += 3;
                if ((a[start + 1] & 0x40) == 0)
                    fs += intSizeAt(a, fs) + readVarInt(a, fs);
                fo = fs;
                int stringlength = readVarInt(a, fo);
                int stringlengthlength = intSize(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                if (a[stringstart] == 0 && stringlength > 0)
                    wasBigString = PageHandle.readLong56(a, stringstart);
            }
            if (value == null) {
                // Setting null restores 0x80, removes the whole field, then frees any separately
                // stored old value.
                a[start + 1] |= 0x80;
                if (oldlen != 0)
                    shrink(a, slot, fo, oldlen);
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                }
            } else {
                // fo of 0 means the description was absent; it goes right after the name field, or
                // at start + 3 when the name is absent too.
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    if ((a[start + 1] & 0x40) == 0)
                        fs += intSizeAt(a, fs) + readVarInt(a, fs);
                    fo = fs;
                }
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (len > getSession().getPageSize() / 3) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = intSize(stringlength);
                len += stringlengthlength;
                if (len < oldlen) {
                    shrink(a, slot, fo, oldlen - len);
                } else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                    int i = fo - start;
                    slotpage = getSlotPage();
                    a = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (a[start] <= -127) {
                        long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                        slotpage = pageOf(refps);
                        a = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(a, slot);
                        start = PageHandle.readShort(a, offset);
                        end = PageHandle.readShort(a, offset - 2);
                        if (!assertionsDisabled && end <= start)
                            throw new AssertionError();
                    }
                    fo = start + i;
                }
                writeVarInt(a, fo, stringlength);
                fo += stringlengthlength;
                // A big value updates the existing separate string when there is one, otherwise
                // stores a new one and writes the fresh id at fo.
                if (bigString) {
                    if (wasBigString != 0L)
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        a = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(a, fo, value);
                }
            }
        }
    }

    private void storeDescription(String value) {
        // Same write path as setDescription, but without the write-access check and without
        // deleting an old separately stored value on null; readFields uses it while reading a
        // stream, after setRawName has fixed the name field.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            long wasBigString = 0L;
            // An absent description is made present here so the field can be inserted after the
            // name.
            if ((a[start + 1] & 0x80) != 0) a[start + 1] &= ~0x80;
            else {
                int fs = start;
                fs += 3;
                if ((a[start + 1] & 0x40) == 0)
                    fs += intSizeAt(a, fs) + readVarInt(a, fs);
                fo = fs;
                int stringlength = readVarInt(a, fo);
                int stringlengthlength = intSize(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                if (a[stringstart] == 0 && stringlength > 0)
                    wasBigString = PageHandle.readLong56(a, stringstart);
            }
            if (value == null) {
                a[start + 1] |= 0x80;
                if (oldlen != 0)
                    shrink(a, slot, fo, oldlen);
            } else {
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    if ((a[start + 1] & 0x40) == 0)
                        fs += intSizeAt(a, fs) + readVarInt(a, fs);
                    fo = fs;
                }
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (len > getSession().getPageSize() / 3) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = intSize(stringlength);
                len += stringlengthlength;
                // The record grows or shrinks only by the difference between the new and old field
                // sizes.
                if (len < oldlen) {
                    shrink(a, slot, fo, oldlen - len);
                } else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                    int i = fo - start;
                    slotpage = getSlotPage();
                    a = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (a[start] <= -127) {
                        long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                        slotpage = pageOf(refps);
                        a = slotpage.getDataForUpdate();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(a, slot);
                        start = PageHandle.readShort(a, offset);
                        end = PageHandle.readShort(a, offset - 2);
                        if (!assertionsDisabled && end <= start)
                            throw new AssertionError();
                    }
                    fo = start + i;
                }
                writeVarInt(a, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
                    if (wasBigString != 0L)
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        a = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(a, fo, value);
                }
            }
        }
    }

    public Index getDelegate() {
        // Returns the object named by the index-reference field, which follows both optional
        // strings.
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int fs = start;
            fs += 3;
            // Each present string is skipped by its length varint plus its byte count to reach the
            // reference.
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            // The reference is a varlong relative to this object's id; 0 stands for no reference,
            // which is why setIndex asserts against a zero diff.
            long encoded = readVarLong(a, fs);
            if (encoded == 0L)
                return null;
            long diff = decodeDiff(encoded);
            // The target id is this object's id plus the decoded diff, then split into page and
            // slot for Index.forSlot.
            long id = getObjectId() + diff;
            PageHandle idpage = pageOf(id);
            int idslot = slotOf(id);
            return Index.forSlot(idpage, idslot);
        }
    }

    public void setIndex(Index value) {
        // Stores a reference to value as the difference between its id and this object's id, so
        // nearby objects need only a short varlong.
        checkWriteAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            fo = fs;
            // oldlen is the current varlong size of the field, so only the change in encoded size
            // is inserted or removed.
            oldlen = longSizeAt(a, fo);
            long encoded;
            if (value == null) {
                encoded = 0L;
            } else {
                long diff = value.getObjectId() - getObjectId();
                // A zero diff would encode to 0, which the readers take as null, so a reference to
                // the object itself is asserted against.
                if (!assertionsDisabled && diff == 0L)
                    throw new AssertionError(diff);
                // zigzagEncode folds signed diffs into small non-negative values: 0 stays 0, -1
                // becomes 1 and 1 becomes 2.
                encoded = zigzagEncode(diff);
            }
            // longSize gives the encoded byte count; moving from a 1-byte to a 2-byte encoding
            // grows the record by 1 at fo.
            int len = longSize(encoded);
            if (len < oldlen)
                shrink(a, slot, fo, oldlen - len);
            else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                int i = fo - start;
                slotpage = getSlotPage();
                a = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                    slotpage = pageOf(refps);
                    a = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (!assertionsDisabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + i;
            }
            // The new varlong is written at fo after any resize, on the relocated record if grow
            // moved it.
            writeVarLong(a, fo, encoded);
        }
    }

    public Index getBtree() {
        // Reads the same index-reference field as getDelegate and resolves it the same way, and
        // calls writeData on the target page before wrapping it.
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            // An encoded 0 returns null without touching any other page.
            long encoded = readVarLong(a, fs);
            if (encoded == 0L)
                return null;
            long diff = decodeDiff(encoded);
            long id = getObjectId() + diff;
            PageHandle idpage = pageOf(id);
            int idslot = slotOf(id);
            idpage.writeData();
            return Index.forSlot(idpage, idslot);
        }
    }

    public AbstractNodeDocument getParentNode() {
        // Returns the document named by the context reference, the field after the index
        // reference, or null when its encoded value is 0.
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            // The index reference is skipped by its varlong size alone, since only its length
            // matters here.
            fs += longSizeAt(a, fs);
            long encoded = readVarLong(a, fs);
            if (encoded == 0L)
                return null;
            long diff = decodeDiff(encoded);
            // As with the index reference, the stored value is a diff from this object's id.
            long id = getObjectId() + diff;
            PageHandle idpage = pageOf(id);
            int idslot = slotOf(id);
            return AbstractNodeDocument.fromPage(idpage, idslot);
        }
    }

    public void attachTo(AbstractNodeDocument value) {
        // Sets the context reference with the same relative encoding and resize steps as setIndex;
        // null writes 0.
        checkWriteAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            // The context reference begins after the name, the description and the index-reference
            // varlong.
            fs += longSizeAt(a, fs);
            fo = fs;
            oldlen = longSizeAt(a, fo);
            long encoded;
            if (value == null) {
                encoded = 0L;
            } else {
                long diff = value.getObjectId() - getObjectId();
                // As in setIndex, a zero diff is ruled out because 0 encodes no reference.
                if (!assertionsDisabled && diff == 0L)
                    throw new AssertionError(diff);
                encoded = zigzagEncode(diff);
            }
            int len = longSize(encoded);
            if (len < oldlen)
                shrink(a, slot, fo, oldlen - len);
            else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                int i = fo - start;
                slotpage = getSlotPage();
                a = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                    slotpage = pageOf(refps);
                    a = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (!assertionsDisabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + i;
            }
            writeVarLong(a, fo, encoded);
        }
    }

    /**
     * The options value is the last field, after both references; createRecord stores it here.
     */
    public int getOptionBits() {
        checkValid();
        checkReadAccess();
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            // Both reference varlongs are skipped by size alone to reach the options varint at the
            // end of the record.
            fs += longSizeAt(a, fs);
            fs += longSizeAt(a, fs);
            return readVarInt(a, fs);
        }
    }

    private void setOptionBits(int value) {
        // Rewrites the options varint at the end of the record, resizing it by the change in size;
        // readFields is its only caller in this class, and no access check is made here.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 3;
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            fs += longSizeAt(a, fs);
            fs += longSizeAt(a, fs);
            fo = fs;
            // intSizeAt measures the stored varint, so going from a value that needs 1 byte to one
            // that needs 2 grows the record by 1.
            oldlen = intSizeAt(a, fo);
            int len = intSize(value);
            if (len < oldlen)
                shrink(a, slot, fo, oldlen - len);
            else if (len > oldlen && grow(a, slot, fo, len - oldlen)) {
                int i = fo - start;
                slotpage = getSlotPage();
                a = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                    slotpage = pageOf(refps);
                    a = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(a, slot);
                    start = PageHandle.readShort(a, offset);
                    end = PageHandle.readShort(a, offset - 2);
                    if (!assertionsDisabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + i;
            }
            writeVarInt(a, fo, value);
        }
    }

    public void onBeforeDelete() {
        // Frees the separately stored name and description, if any, before the record is removed;
        // the references and options are not examined.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            // A moved record is followed once so the ids are read from its current place.
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            // fs is left at the name field while the name is checked, and advanced past it only
            // afterward, so the description check starts at the right field.
            int fs = start + 3;
            if ((a[start + 1] & 0x40) == 0) {
                int stringstart = fs;
                int stringlength = readVarInt(a, fs);
                stringstart += intSize(stringlength);
                if (a[stringstart] == 0 && stringlength > 0) {
                    // A separately stored string always occupies an 8-byte inline id, which this
                    // assertion checks.
                    if (!assertionsDisabled && stringlength != 8)
                        throw new AssertionError(stringlength);
                    long stringId = PageHandle.readLong56(a, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
            // The name is skipped by its full size whether it was inline or an id.
            if ((a[start + 1] & 0x40) == 0)
                fs += intSizeAt(a, fs) + readVarInt(a, fs);
            if ((a[start + 1] & 0x80) == 0) {
                int stringstart = fs;
                int stringlength = readVarInt(a, fs);
                stringstart += intSize(stringlength);
                if (a[stringstart] == 0 && stringlength > 0) {
                    if (!assertionsDisabled && stringlength != 8)
                        throw new AssertionError(stringlength);
                    long stringId = PageHandle.readLong56(a, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
    }

    public void writeContent(BinaryWriter serializer) throws IOException {
        // Writes the three header bytes, each present string as full text, the options and then
        // whatever writeExtra adds; deserializeLibraryIdIndex reads them back in this same order.
        PageHandle slotpage = getSlotPage();
        byte[] a = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = PageHandle.readShort(a, offset);
        int end = PageHandle.readShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + decodeDiff(readVarLong(a, start + 1)) : getForwardAddress();
                slotpage = pageOf(refps);
                a = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(a, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(a, slot);
                start = PageHandle.readShort(a, offset);
                end = PageHandle.readShort(a, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            // The header bytes are copied as stored, flags included, so the reader learns which
            // strings follow.
            int fs = start;
            int flag0 = a[fs];
            serializer.writeByte((byte)flag0);
            fs++;
            int flag1 = a[fs];
            serializer.writeByte((byte)flag1);
            fs++;
            int flag2 = a[fs];
            serializer.writeByte((byte)flag2);
            fs++;
            // readName and getDescription resolve the record again and load any separately stored
            // text, so the stream holds the text itself rather than a page-local id.
            if ((a[start + 1] & 0x40) == 0) {
                String name = readName();
                serializer.writeString(name);

            }
            if ((a[start + 1] & 0x80) == 0) {
                String description = getDescription();
                serializer.writeString(description);
            }
            // getOptionBits repeats the validity and read-access checks that the raw header reads
            // above skip.
            int options = getOptionBits();
            serializer.writeInt(options);
            writeExtra(serializer);
        }
    }

    public LibraryIdIndex deserializeLibraryIdIndex(BinaryInput deserializer) throws IOException {
        // Rebuilds a record from a stream written by writeContent: it allocates a minimal slot on
        // the current owner's page, copies the header and lets readFields grow each field to its
        // real size.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        // len reserves one byte per present string, one per reference and one for the options, so
        // each field has a length byte before the setters resize it; with both strings present len
        // is 3 + 2 + 3 = 8.
        int len = 3;
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flag bytes are copied before readFields runs because setRawName and storeDescription
        // place fields by bits 0x40 and 0x80.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        LibraryIdIndex object = new LibraryIdIndex(page, slot);
        // readFields is private to this class, and private members are not inherited, so it can
        // only be called through a variable of this class's type.
        LibraryIdIndexRecord store = object;
        store.readFields(deserializer, flags);
        return object;
    }

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // The name must be set before the description, because the description's offset is found
        // by skipping the name field.
        if ((flags[1] & 0x40) == 0) {
            String name = deserializer.readString();
            setRawName(name);
        }
        if ((flags[1] & 0x80) == 0) {
            String description = deserializer.readString();
            storeDescription(description);
        }
        // The options follow both strings in the stream, in writeContent's order.
        int options = deserializer.readInt();
        setOptionBits(options);
        // readExtra reads back whatever writeExtra appended after the options.
        readExtra(deserializer);
    }

    public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
        // Delegates to deserializeLibraryIdIndex and returns the rebuilt record as a BaseIndex.
        return deserializeLibraryIdIndex(deserializer);
    }

    /**
     * Computed once when the class loads; each assertion above runs only when this is false, that
     * is, when assertions are enabled for this class.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/LibraryIdIndexRecord").desiredAssertionStatus();

}
