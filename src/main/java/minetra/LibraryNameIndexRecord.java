/*
 * Reads and writes one variable-length record held in a page slot: three header bytes, an optional
 * name string, an optional description string, two zigzag-encoded references relative to this
 * object's id (an index and a parent document), and an options varint, in that order. Each
 * accessor that touches a field first resolves the slot to the record's bytes. It follows a
 * forwarding entry when the first byte is -128 or -127, and throws OBJECT_DEAD when the slot's end
 * is not past its start. Setters resize a field in place with removeRange or insertGap, then
 * resolve the record again when insertGap returns true. Strings above a third of the page size
 * (the session level, in setters) are stored separately and referenced by id. writeContent and
 * deserializeLibraryNameIndex share one stream order: header bytes, present strings, options, then
 * extra data.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * No field position is stored in the record; each method finds its field by starting after the
 * header and skipping every earlier field through its length prefix or its own varint width.
 */
public abstract class LibraryNameIndexRecord extends LibraryIndex {

    public LibraryNameIndexRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    // Header is three bytes: type, then flags (0x40 = no name, 0x80 = no description), then 0xFF.
    public static LibraryNameIndex createRecord(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal) {
        // The size is computed before anything is written, and then a slot of exactly that size is
        // allocated through LibraryIndex.allocate with the owner's page id. After the header come
        // the name's varint length and name bytes (only when a name is given), one byte for the
        // index reference, one byte for the parent reference, and the options varint. No
        // description bytes are reserved, so flag 0x80 is set further down.
        AbstractSession session = owner.getSession();
        // Worked size, assuming getStringSize returns 3 for the name and every varint fits in one
        // byte: 3 header bytes + 1 length byte + 3 name bytes + 1 index byte + 1 parent byte + 1
        // options byte = 10.
        int len = 3;
        int offsetNameInternal = len; int lengthNameInternal = 0; boolean bigNameInternal = false; int offsetlengthNameInternal = len;
        int offsetDescription; int offsetIndexImpl; int offsetDomContext; int offsetOptionsInternal;
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // A name larger than a third of the page size goes to separate string storage, and the
            // slot keeps only an 8-byte id. With a 4096-byte page the limit is 1365, so a
            // 2000-byte name costs 8 bytes plus its length prefix here.
            if (lengthNameInternal > (session.getPageSize() / 3)) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The length prefix holds 8 for a separately stored name, so readers see a length of 8
            // and then test the first data byte to tell the id form from inline text.
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // offsetDescription and offsetIndexImpl are equal because no description field is
        // reserved; offsetDomContext is one byte later, and the options follow that.
        offsetDescription = len;
        offsetIndexImpl = len;
        len += 1;
        offsetDomContext = len;
        len += 1;
        offsetOptionsInternal = len;
        len += varIntSize(optionsInternal);

        // The returned value is handed to loadPage for the page and to slotOf for the slot number
        // inside it.
        long ps = LibraryIndex.allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] bytes = page.getDataForUpdate();
        // The slot entry at offset holds the record's start; the short two bytes before it holds
        // the record's end, which the accessors compare against start.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        bytes[start] = 0;
        // Masking the type to 7 bits keeps the first byte between 0 and 127. It can therefore
        // never equal -128 or -127, the two values that the accessors treat as a forwarding entry.
        bytes[start] |= (type & 0x7F) << 0;
        // 63 sets the six low flag bits. Bits 0x40 (no name) and 0x80 (no description) are the
        // only flag bits this class reads or changes.
        bytes[start+1] = 63;
        // The third header byte is -1 (0xFF); writeContent copies it to the stream unchanged, and
        // deserialization copies it back.
        bytes[start+2] = -1;
        if (nameInternal == null) {
            bytes[start+1] |= 0x40;
        } else {
            // The length prefix always sits right after the header, at offset 3, whether it
            // describes inline text or the 8-byte id form.
            writeVarInt(bytes, start+offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, nameInternal);
                // The buffer is fetched again after writeString, so the id is written into the
                // page's current data array rather than the array obtained before the call.
                bytes = page.getDataForUpdate();
                PageHandle.writeLong56(bytes, start+offsetNameInternal, stringId);
            } else {
                PageHandle.writeString(bytes, start+offsetNameInternal, nameInternal);
            }
        }
        // A freshly created record never carries a description. setDescription clears this flag
        // later and inserts the field between the name and the references.
        bytes[start+1] |= 0x80;
        writeVarInt(bytes, start+offsetOptionsInternal, optionsInternal);

        // Returns the concrete LibraryNameIndex over the allocated slot, which may be on a page
        // other than the owner's.
        return new LibraryNameIndex(page, slot);
    }

    public AbstractNodeDocument getOwningDocument() {
        // The owning document is always taken from slot 0 of the page named by getOwnerId; no slot
        // number is stored for it.
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }

    public String readName() {
        // Getters call pinPage and flushSession before reading the page, while setters call
        // unpinPage before writing.
        pinPage();
        flushSession();
            // Locating the record: the slot entry gives start and the short before it gives end.
            // An end that is not past start marks a dead slot and throws OBJECT_DEAD naming the
            // class, page and slot.
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    // The record was moved; follow the forward reference.
    if (bytes[start] <= -127) {
        // With -128, the target is this object's id plus a zigzag varlong delta that starts at the
        // second byte; with -127, the target comes from getBaseRef. Example: object id 500 and a
        // stored varlong of 6 decode to delta 3, so the record lives at 503.
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        // From here on, slotpage, slot, start and end all describe the target record. The asserts
        // only bound the slot by the short at byte 27 of that page and check that the target is
        // live.
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        // Flag 0x40 means the name field does not exist, so null is returned without reading any
        // field bytes.
        if ((bytes[start+1] & 0x40) != 0) {
            return null;
        }
        // The name field, when present, begins right after the three header bytes.
        int fs = start;
        fs += 3;
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs+stringlength;
        // A nonempty field whose first byte is zero holds the id of a separately stored string;
        // anything else is inline text. An empty name has length 0, so it takes the inline path
        // and reads an empty range.
        if (bytes[fs] == (byte) 0 && stringend > fs) {
            assert (stringend-fs == 8);
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(bytes, fs, stringend);
        }
    }

    /**
     * Replaces the name field in place. First it records the old field's offset, its total size
     * including the prefix, and any separate string id. Then it resizes the field by the
     * difference, rewrites the prefix, and stores the text inline or by id. A null value removes
     * the field, sets 0x40 and frees any old separate string.
     */
    public void writeName(String value) {
        unpinPage();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    // Same forwarding rule as readName, but the target page is fetched for update because the
    // record is about to change.
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // A missing name is made present by clearing 0x40 before writing. fo and oldlen stay 0 in
        // that case, and both the null branch and the fo == 0 check below rely on that.
        if ((bytes[start+1] & 0x40) != 0) {
            bytes[start+1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo+stringlengthlength;
            // oldlen counts the prefix and the data together; for example, an inline 5-byte name
            // with a 1-byte prefix gives 6.
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0)
                wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        // If the name was already absent, the flag cleared above is set again here and oldlen is
        // 0, so the record ends up unchanged.
        if (value == null) {
            bytes[start+1] |= 0x40;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // fo is 0 only when no old field existed; the new field is then inserted at start+3,
            // directly after the header.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Same third-of-a-size rule as createRecord, but measured against getSessionLevel()
            // instead of the page size.
            if (len > (getSessionLevel() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Only the size difference is moved. A 10-byte old field replaced by a 7-byte one
            // removes 3 bytes at fo, while a larger new field inserts a gap of the shortfall at
            // fo.
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // When insertGap returns true, the cached buffer and offsets are discarded: the
                // page, slot and record start are resolved again, and fo is rebuilt from its
                // distance to the record start.
                if (insertGap(bytes, slot, fo, len-oldlen)) {
            // relative must be taken before the reload, because start takes its new value there.
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                    fo = start+relative;
                }
            }
            // The prefix is written first, and fo then advances past it so that fo points at the
            // first data byte.
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // A separate string that already exists keeps its id and only its content is
                // replaced. Old and new field sizes are then both 8 plus the prefix, so no bytes
                // moved and the id in the slot is still correct.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // The buffer is taken from slotpage at the moment of writing, so the new id
                    // goes into the array that is current after writeString.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Switching from a separate string to inline text frees the old id first, then
                // refetches the buffer before the text is written.
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Same steps as writeName, except that it does not call unpinPage and a null value does not
     * release an old separate string. readFields uses it to fill a freshly allocated record from a
     * stream.
     */
    private void storeName(String value) {
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((bytes[start+1] & 0x40) != 0) {
            bytes[start+1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo+stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0)
                wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        if (value == null) {
            bytes[start+1] |= 0x40;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > (getSessionLevel() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Resizing and the reload after insertGap follow writeName exactly; fo stays relative
            // to the record start across a move.
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                    fo = start+relative;
                }
            }
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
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

    /**
     * Reads the description, which sits after the name. When the name is present it is skipped as
     * its prefix width plus the length the prefix holds.
     */
    public String getDescription() {
        pinPage();
        flushSession();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        // Flag 0x80 marks a missing description; null is returned before any offset arithmetic.
        if ((bytes[start+1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            // Example: a name stored with a 1-byte prefix and 4 data bytes moves fs from start+3
            // to start+8.
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs+stringlength;
        // Same id-versus-inline test as readName: a zero first byte with a nonzero length means
        // the field holds an id.
        if (bytes[fs] == (byte) 0 && stringend > fs) {
            assert (stringend-fs == 8);
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(bytes, fs, stringend);
        }
    }

    /**
     * Mirrors writeName for the field that follows the name. Both the existing-field path and the
     * insertion path find the offset by skipping the name whenever flag 0x40 is clear.
     */
    public void setDescription(String value) {
        unpinPage();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((bytes[start+1] & 0x80) != 0) {
            // Clearing 0x80 makes the field present; because fo stays 0, the insertion offset is
            // computed in the non-null branch below.
            bytes[start+1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            if ((bytes[start+1] & 0x40) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo+stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0)
                wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        // A null value sets 0x80, removes the field so that the references and options move up,
        // and frees any old separate string.
        if (value == null) {
            bytes[start+1] |= 0x80;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((bytes[start+1] & 0x40) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                // Inserting at this offset places the new description between the name and the
                // index reference, the position that getDescription and the reference getters
                // expect.
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > (getSessionLevel() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                    fo = start+relative;
                }
            }
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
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

    /**
     * Like setDescription, but without unpinPage, and a null value leaves any old separate string
     * allocated. readFields calls it after storeName, so the name is already in place when this
     * offset is computed.
     */
    private void storeDescription(String value) {
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((bytes[start+1] & 0x80) != 0) {
            bytes[start+1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            if ((bytes[start+1] & 0x40) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo+stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0)
                wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        if (value == null) {
            bytes[start+1] |= 0x80;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((bytes[start+1] & 0x40) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > (getSessionLevel() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                    fo = start+relative;
                }
            }
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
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

    /**
     * Skips both strings and reads the first reference, a zigzag varlong of the target's id minus
     * this object's id. A stored 0 means no index and returns null.
     */
    public Index getDelegate() {
        pinPage();
        flushSession();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        long refValue = readVarLong(bytes, fs);
        if (refValue == 0) {
            return null;
        } else {
            // Example: with this object at id 1000 and a stored value of 9, the decoded diff is
            // -5, so the index is read from the page and slot of id 995.
            long diff = zigzagDecode(refValue);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return Index.forSlot(idpage, idslot);
        }
    }

    /**
     * Writes the reference that getDelegate and getBtree read. The field is resized first, because
     * a varlong's width depends on the value encoded.
     */
    public void setIndex(Index value) {
        unpinPage();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fo = fs;
        // oldlen is the width of the current reference, taken from its own encoding rather than
        // from a prefix.
        oldlen = varLongSizeAt(bytes, fo);
        long encoded;
        if (value == null) {
        encoded = 0;
    } else {
        // Storing the difference instead of the full id means nearby objects need fewer bytes.
        // Zigzag maps small negative and positive differences to small non-negative values: -1 to
        // 1, 1 to 2.
        long diff = value.getObjectId() - getObjectId();
        // A zero difference would encode to 0, which is the null marker, so a record may not
        // reference itself.
        assert (diff != 0) : diff;
        encoded = zigzagEncode(diff);
    }

        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                fo = start+relative;
            }
        }
        // The value is written only after resizing, so the field is exactly varLongSize(encoded)
        // bytes wide.
        writeVarLong(bytes, fo, encoded);
    }

    /**
     * Reads the same reference field as getDelegate and decodes it the same way. The only
     * difference is the writeData call on the target page before it is wrapped.
     */
    public Index getBtree() {
        pinPage();
        flushSession();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        long refValue = readVarLong(bytes, fs);
        if (refValue == 0) {
            return null;
        } else {
            long diff = zigzagDecode(refValue);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            idpage.writeData();
            return Index.forSlot(idpage, idslot);
        }
    }

    /**
     * Reads the second reference: it skips both strings and the first reference (by its encoded
     * width), then decodes the parent document's id relative to this object. A stored 0 returns
     * null.
     */
    public AbstractNodeDocument getParentNode() {
        pinPage();
        flushSession();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        long refValue = readVarLong(bytes, fs);
        if (refValue == 0) {
            return null;
        } else {
            long diff = zigzagDecode(refValue);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return AbstractNodeDocument.fromPage(idpage, idslot);
        }
    }

    /**
     * Sets the parent reference, the second varlong, with the same resize-and-reload steps as
     * setIndex; null stores 0.
     */
    public void attachTo(AbstractNodeDocument value) {
        unpinPage();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fo = fs;
        // The old width comes from the current encoding; for example, replacing a 1-byte value
        // with a 3-byte one inserts a 2-byte gap at fo.
        oldlen = varLongSizeAt(bytes, fo);
        long encoded;
        if (value == null) {
        encoded = 0;
    } else {
        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        encoded = zigzagEncode(diff);
    }

        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                fo = start+relative;
            }
        }
        writeVarLong(bytes, fo, encoded);
    }

    /**
     * The options come after both references, so the two varlongs are skipped by their encoded
     * widths before the varint is read.
     */
    public int getOptionBits() {
        pinPage();
        flushSession();
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);
        return readVarInt(bytes, fs);
    }

    /**
     * Only readFields in this class calls this private setter, while a record is rebuilt from a
     * stream.
     */
    private void setOptionBits(int value) {
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);

        fo = fs;
        // Example: if varIntSize gives 1 for the stored value and 2 for the new one, a single byte
        // is inserted at fo before the value is written.
        oldlen = varIntSizeAt(bytes, fo);

        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len-oldlen)) {
            int relative = fo-start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert (slot < PageHandle.readShort(bytes, 27)) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert (end > start);
            }

                fo = start+relative;
            }
        }
        writeVarInt(bytes, fo, value);
    }

    // Frees the separately stored strings of name and description.
    public void releaseStrings() {
            // Only reads the record: it neither clears the flags nor removes the fields, so the
            // ids remain in the slot after their strings are released.
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        int fs = start+3;
        if ((bytes[start+1] & 0x40) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(bytes, fs);
            stringstart += varIntSize(stringlength);
            // Only the id form is released; inline text lives inside the slot and needs no
            // separate freeing.
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        // The name is skipped only after it has been inspected, so fs pointed at the name during
        // the check above and now points at the description.
        if ((bytes[start+1] & 0x40) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(bytes, fs);
            stringstart += varIntSize(stringlength);
            if (bytes[stringstart] == (byte) 0  &&  stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the three header bytes verbatim, then each present string, the options and
     * writeExtra's data. The two references are not part of the stream.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
            PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset-2);
    if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageId()+", "+getSlot()+")");
    if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start+1)) : getBaseRef();
        slotpage = pageAt(refps);
        bytes = slotpage.readData();
        slot = slotOf(refps);
        assert (slot < PageHandle.readShort(bytes, 27)) : slot;
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset-2);
        assert (end > start);
    }

        // The flags byte is written before any string, so the reader can tell from the flags which
        // strings follow.
        int fs = start;
        int headerByte0 = bytes[fs];
        serializer.writeByte((byte) headerByte0);
        ++fs;
        int headerByte1 = bytes[fs];
        serializer.writeByte((byte) headerByte1);
        ++fs;
        int headerByte2 = bytes[fs];
        serializer.writeByte((byte) headerByte2);
        ++fs;
        if ((bytes[start+1] & 0x40) == 0) {
            // readName and getDescription resolve the record again and call pinPage and
            // flushSession. The flags read here alone decide which strings are written.
            String nameValue = readName();
            serializer.writeString(nameValue);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            String descriptionValue = getDescription();
            serializer.writeString(descriptionValue);
        }
        // Options are written with writeInt, whatever their varint width in the record.
        int options = getOptionBits();
        serializer.writeInt(options);
        writeExtra(serializer);
    }

    /**
     * Rebuilds a record from writeContent's stream. It reads the three header bytes, allocates a
     * minimal slot under the deserializer's current owner, copies the header in, and lets
     * readFields grow each field to its real size.
     */
    public LibraryNameIndex deserializeLibraryNameIndex(BinaryInput deserializer) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
    AbstractSession session = deserializer.getCatalog();
    // Minimum size: 3 header bytes, one length byte per present string, and one byte each for the
    // two references and the options. With both strings present that is 3 + 2 + 3 = 8 bytes.
    int len = 3;
    if ((flags[1] & 0x40) == 0) {
        ++len;
    }
    if ((flags[1] & 0x80) == 0) {
        ++len;
    }
    ++len;
    ++len;
    ++len;
    PageNode owner = deserializer.currentOwner();
    long ps = LibraryIndex.allocate(session, owner.getPageId(), len);
    PageHandle page = loadPage(session, ps);
    int slot = slotOf(ps);
    byte[] bytes = page.getDataForUpdate();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    // Copying the stream's flags makes the string fields present before storeName and
    // storeDescription run. Those methods therefore take their existing-field path and read the
    // reserved byte as the old prefix.
    for (int i = 0; i < numflags; ++i) {
        bytes[start+i] = flags[i];
    }
    LibraryNameIndex object = new LibraryNameIndex(page, slot);
    // The supertype reference is needed because readFields is private to LibraryNameIndexRecord
    // and so cannot be called through a LibraryNameIndex reference.
    LibraryNameIndexRecord store = object;
    store.readFields(deserializer, flags);
    return object;
    }

    /**
     * Reads the fields in the order writeContent wrote them. That order also follows the record
     * layout, which matters because each store method finds its offset by skipping the fields
     * already written before it.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        if ((flags[1] & 0x40) == 0) {
            String name = deserializer.readString();
            storeName(name);
        }
        if ((flags[1] & 0x80) == 0) {
            String description = deserializer.readString();
            storeDescription(description);
        }
        // The options come after both strings in the stream, matching writeContent.
        int options = deserializer.readInt();
        setOptionBits(options);
        // readExtra consumes whatever writeExtra produced, last in the stream.
        readExtra(deserializer);
    }

    /**
     * Uses the same stream format as deserializeLibraryNameIndex and returns the new record.
     */
    public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
        // The result is the newly allocated record, not this instance.
        return deserializeLibraryNameIndex(deserializer);
    }
};
