/*
 * Stores one value-index description as a variable-length record inside a slotted page, and reads
 * or rewrites each of its fields in place. insert sizes and writes a new record in one pass. Each
 * getter locates the record (following a forwarding marker when the record has moved), walks past
 * the fields before the one it wants, and decodes it. Each setter or store method resizes its
 * field with removeBytes or insertBytes and finds the record again if growing moved it. Strings
 * over a seventh of the page size are kept outside the record and referenced by id. writeContent
 * and deserialize carry a record through a byte stream and must visit the fields in the same
 * order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record bytes from the slot's start offset are a type byte, a byte of absence flags and a third
 * header byte. Then come the name and the description, each an int length plus its bytes, two
 * variable-length reference fields, and the option int. After those are the element name,
 * attribute name and element URI, each length-prefixed, and last the attribute URI, which has no
 * prefix and runs to the record end. An absent field takes no bytes, so every accessor finds its
 * offset by walking the fields before it.
 */
public abstract class ValueIndexRecord extends PageSlotItem {
    
    /**
     * Binds the object to a page and slot only; every accessor below looks the record bytes up
     * again from the slot directory rather than keeping offsets between calls.
     */
    public ValueIndexRecord(PageHandle page, int slot) {
        super(page, slot);
    }
    
    /**
     * Makes a new record in two passes: it first adds up the byte count and each field's offset,
     * then allocates exactly that many bytes near the owner's page and fills them. len starts at 3
     * for the header bytes. Each non-null string adds its length prefix and its bytes. The
     * description gets no bytes here because it is always created absent. With every string null,
     * len goes 3, then 4 and 5 for the two one-byte reference fields, then grows by
     * sizeOfInt(optionsInternal), giving 6 when that size is 1.
     */
    public static ValueIndex insert(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal, String elementName, String attributeName, String elementURI, String attributeURI) {
        // The session supplies the page size that sets the out-of-line threshold used for every
        // string below.
        AbstractSession session = owner.getSession();
        int len = 3;
        // Offsets here are relative to the record start. offsetlength* marks where a field's
        // length prefix goes and offset* where its bytes begin. The two are equal while the field
        // is null and differ by the prefix size once it is present.
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // A string whose encoded size exceeds a seventh of the page is stored separately, and
            // only an 8-byte reference slot is reserved in the record. With a 4096-byte page the
            // limit is 4096 / 7 = 585, so an encoded size of 586 goes out of line while 585 stays
            // inline.
            if (lengthNameInternal > session.getPageSize() / 7) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix is sized for the length actually stored in the record, not for the text.
            // For an out-of-line string it holds 8, so its size does not grow with the string.
            len += sizeOfInt(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // The description and the first reference share this offset because the description takes
        // no bytes at creation. The two single-byte increments reserve room for the two reference
        // fields that getDelegate and getParentNode later read, and offsetDomContext marks the
        // second of them.
        int offsetDescription = len;
        int offsetIndexImpl = len;
        len++;
        int offsetDomContext = len;
        len++;
        // OptionsInternal fills the int field that getOptionBits and storeOptionBits read and write.
        int offsetOptionsInternal = len;
        len += sizeOfInt(optionsInternal);
        int offsetElementName = len;
        int lengthElementName = 0;
        boolean bigElementName = false;
        int offsetlengthElementName = len;
        if (elementName != null) {
            lengthElementName = PageHandle.getStringSize(elementName);
            if (lengthElementName > session.getPageSize() / 7) {
                bigElementName = true;
                lengthElementName = 8;
            }
            len += sizeOfInt(lengthElementName);
            offsetElementName = len;
            len += lengthElementName;
        }
        int offsetAttributeName = len;
        int lengthAttributeName = 0;
        boolean bigAttributeName = false;
        int offsetlengthAttributeName = len;
        if (attributeName != null) {
            lengthAttributeName = PageHandle.getStringSize(attributeName);
            if (lengthAttributeName > session.getPageSize() / 7) {
                bigAttributeName = true;
                lengthAttributeName = 8;
            }
            len += sizeOfInt(lengthAttributeName);
            offsetAttributeName = len;
            len += lengthAttributeName;
        }
        int offsetElementURI = len;
        int lengthElementURI = 0;
        boolean bigElementURI = false;
        int offsetlengthElementURI = len;
        if (elementURI != null) {
            lengthElementURI = PageHandle.getStringSize(elementURI);
            if (lengthElementURI > session.getPageSize() / 7) {
                bigElementURI = true;
                lengthElementURI = 8;
            }
            len += sizeOfInt(lengthElementURI);
            offsetElementURI = len;
            len += lengthElementURI;
        }
        // The attribute URI is the last field and gets no length prefix, so only its bytes are
        // counted. Readers take its end from the slot's end offset instead.
        int offsetAttributeURI = len;
        int lengthAttributeURI = 0;
        boolean bigAttributeURI = false;
        if (attributeURI != null) {
            lengthAttributeURI = PageHandle.getStringSize(attributeURI);
            if (lengthAttributeURI > session.getPageSize() / 7) {
                bigAttributeURI = true;
                lengthAttributeURI = 8;
            }
            len += lengthAttributeURI;
        }
        // allocate returns one combined page-and-slot position. The page is loaded from it and
        // slotOf extracts the slot, whose directory entry gives the start offset of the newly
        // reserved bytes.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The type is masked to seven bits, so the first byte is never negative. That keeps a new
        // record from matching the -128 or -127 forwarding markers that every reader checks with
        // data[start] <= -127.
        data[start] = 0;
        data[start] |= ((type & 0x7F) << 0);
        // bits in the second header byte mark fields that are absent (null)
        data[start + 1] = 3;
        // The third header byte is set to -1 here. In this class it is otherwise only copied as
        // raw data by writeContent and deserialize.
        data[start + 2] = -1;
        // Bit meanings in the second byte: 0x40 name, 0x80 description, 0x20 element name, 0x10
        // attribute name, 8 element URI, 4 attribute URI. A set bit means the field occupies no
        // bytes and its getter returns null.
        if (nameInternal == null) {
            data[start + 1] |= 0x40;
        } else {
            // The prefix records the reserved size, which is 8 for an out-of-line string, so
            // readers can skip the field by prefix plus length without knowing how it is stored.
            writeIntField(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageId();
                // storeBigString writes the text outside the record under the owner's page and
                // returns the id that fills the 8 bytes reserved after the prefix.
                long stringId = storeBigString(session, ownerId, nameInternal);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetNameInternal, stringId);
            } else {
                PageHandle.writeString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // The description is always marked absent at creation; setDescription later clears the bit
        // and inserts its bytes right after the name.
        data[start + 1] |= 0x80;
        // The option int has no absence bit and is written on every record, so getOptionBits reads
        // it without any flag check.
        writeIntField(data, start + offsetOptionsInternal, optionsInternal);
        if (elementName == null) {
            data[start + 1] |= 0x20;
        } else {
            writeIntField(data, start + offsetlengthElementName, lengthElementName);
            if (bigElementName) {
                long ownerId = owner.getPageId();
                long stringId = storeBigString(session, ownerId, elementName);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetElementName, stringId);
            } else {
                PageHandle.writeString(data, start + offsetElementName, elementName);
            }
        }
        if (attributeName == null) {
            data[start + 1] |= 0x10;
        } else {
            writeIntField(data, start + offsetlengthAttributeName, lengthAttributeName);
            if (bigAttributeName) {
                long ownerId = owner.getPageId();
                long stringId = storeBigString(session, ownerId, attributeName);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAttributeName, stringId);
            } else {
                PageHandle.writeString(data, start + offsetAttributeName, attributeName);
            }
        }
        if (elementURI == null) {
            data[start + 1] |= 8;
        } else {
            writeIntField(data, start + offsetlengthElementURI, lengthElementURI);
            if (bigElementURI) {
                long ownerId = owner.getPageId();
                long stringId = storeBigString(session, ownerId, elementURI);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetElementURI, stringId);
            } else {
                PageHandle.writeString(data, start + offsetElementURI, elementURI);
            }
        }
        if (attributeURI == null) {
            data[start + 1] |= 4;
        } else if (bigAttributeURI) {
            long ownerId = owner.getPageId();
            long stringId = storeBigString(session, ownerId, attributeURI);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAttributeURI, stringId);
        } else {
            PageHandle.writeString(data, start + offsetAttributeURI, attributeURI);
        }
        // The returned object wraps the same page and slot; no field values are cached, so later
        // getters re-read the bytes written here.
        return new ValueIndex(page, slot);
    }
    
    /**
     * Loads the page named by getOwnerId through the session and always returns the document
     * stored at slot 0 of that page.
     */
    public AbstractNodeDocument getOwningDocument() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }
    
    /**
     * Reads the first field, which starts right after the three header bytes, so no other field
     * has to be skipped. Returns null when bit 0x40 is set. Otherwise it returns the inline text,
     * or the out-of-line string loaded by its id when the field begins with a zero byte.
     */
    public String readName() {
        // pinPage and prepareRead run before the page bytes are taken, and every public getter in
        // this class follows the same order.
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The slot directory holds the start at offset and the end two bytes before it. An end not
        // past the start means the slot no longer holds a record, so the object is reported dead
        // with its class, page and slot in the message.
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            // the record was moved; follow the reference to its current slot
            if (data[start] <= -127) {
                // A -128 marker stores the target as a varint difference from this object's id
                // right after the marker byte; -127 takes the position from getOverflowPosition.
                // For example, id 5000 with a decoded difference of 12 continues at position 5012.
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
                data = slotpage.readData();
                slot = slotOf(refps);
                // The assertion checks that the target slot is below the short stored at offset 27
                // of the target page.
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
            {
                // The prefix counts only the string bytes; its own size comes from sizeOfInt of
                // that length, so fs then moves to the first string byte.
                int stringlength = readIntField(data, fs);
                fs += sizeOfInt(stringlength);
                {
                    // An empty inline string has stringend equal to fs, so the zero-byte test
                    // below cannot mistake it for a reference.
                    int stringend = fs + stringlength;
                    // a leading zero byte marks a reference to a separately stored string
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = PageHandle.readLong56(data, fs);
                        return loadBigString(getSession(), stringId);
                    } else {
                        return PageHandle.readString(data, fs, stringend);
                    }
                }
            }
        }
    }
    
    /**
     * Takes the write lock, finds the record, and replaces the name in place. oldlen is the
     * current field size including its prefix, or 0 when the name is absent. The field is shrunk
     * or grown by the difference, its prefix is rewritten, and the text or reference is stored.
     * Setting null removes the whole field, sets bit 0x40 and deletes any out-of-line string.
     */
    public void writeName(String value) {
        ensureWriteLock();
        {
            PageHandle slotpage = getSlotPage();
            // getDataForUpdate rather than readData is used because the bytes are changed in place
            // below.
            byte[] data = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(data, slot);
            int start = PageHandle.readShort(data, offset);
            int end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            } else {
                if (data[start] <= -127) {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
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
                // wasBigString stays 0 unless the current name is stored out of line; 0 therefore
                // means there is no separate copy to update or delete.
                long wasBigString = 0L;
                // An absent name's bit is cleared first. If value is null it is set again below,
                // so clearing an already absent name changes no bytes.
                if ((data[start + 1] & 0x40) != 0) {
                    data[start + 1] &= ~0x40;
                } else {
                    {
                        int fs = start;
                        fs += 3;
                        fo = fs;
                        {
                            int stringlength = readIntField(data, fo);
                            int stringlengthlength = sizeOfInt(stringlength);
                            int stringstart = fo + stringlengthlength;
                            // oldlen covers prefix plus stored bytes. For example, a 5-byte inline
                            // name with a 1-byte prefix gives oldlen 6.
                            oldlen = stringlengthlength + stringlength;
                            // A zero first byte in a non-empty field marks an out-of-line string.
                            // Its id is kept so the separate copy can later be updated in place or
                            // deleted.
                            if (data[stringstart] == 0 && stringlength > 0) {
                                wasBigString = PageHandle.readLong56(data, stringstart);
                            }
                        }
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x40;
                    if (oldlen != 0) {
                        // removeBytes at fo closes the gap, so the following fields move down and
                        // their offsets stay consistent with the flags.
                        removeBytes(data, slot, fo, oldlen);
                    }
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                    }
                } else {
                    // fo is still 0 only when the name was absent. The name always begins right
                    // after the header, so its insertion point is start + 3.
                    if (fo == 0) {
                        {
                            int fs = start;
                            fs += 3;
                            fo = fs;
                        }
                    }
                    int len = PageHandle.getStringSize(value);
                    boolean bigString = false;
                    if (len > getSession().getPageSize() / 7) {
                        bigString = true;
                        len = 8;
                    }
                    // stringlength is what the prefix will hold: the encoded text size, or 8 for a
                    // reference. len then adds the prefix size to give the whole field size.
                    int stringlength = len;
                    int stringlengthlength = sizeOfInt(stringlength);
                    len += stringlengthlength;
                    // Only the size difference is inserted or removed at the field start, after
                    // which the field is rewritten. For example, oldlen 6 and a 3-byte name with a
                    // 1-byte prefix give len 4, so 2 bytes are removed.
                    if (len < oldlen) {
                        removeBytes(data, slot, fo, oldlen - len);
                    } else if (len > oldlen) {
                        // growing may relocate the record, so locate it again
                        if (insertBytes(data, slot, fo, len - oldlen)) {
                            // The field's distance from the record start is unchanged by a move,
                            // so it is saved before the lookup and added back to the new start.
                            int relative = fo - start;
                            slotpage = getSlotPage();
                            data = slotpage.getDataForUpdate();
                            slot = getSlot();
                            offset = slotOffset(data, slot);
                            start = PageHandle.readShort(data, offset);
                            end = PageHandle.readShort(data, offset - 2);
                            // The slot is checked for liveness again after the move, and a
                            // forwarding marker is followed, before fo is recomputed.
                            if (end <= start) {
                                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                            } else {
                                if (data[start] <= -127) {
                                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                    slotpage = pageFor(refps);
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
                        }
                    }
                    // The prefix is written only after resizing, so it lands in bytes that now
                    // belong to this field.
                    writeIntField(data, fo, stringlength);
                    fo += stringlengthlength;
                    if (bigString) {
                        // Both the old and the new value are out of line. updateBigString rewrites
                        // the stored text under the same id, so the 8 bytes already hold the right
                        // reference and are not touched.
                        if (wasBigString != 0L) {
                            updateBigString(getSession(), getOwnerId(), wasBigString, value);
                        } else {
                            long stringId = storeBigString(getSession(), getOwnerId(), value);
                            // A new out-of-line string gets a fresh id, written into the 8 bytes
                            // just after the prefix.
                            PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                        }
                    } else {
                        // Moving from out-of-line to inline deletes the separate copy first, then
                        // fetches the array again before writing the text.
                        if (wasBigString != 0L) {
                            deleteBigString(getSession(), getOwnerId(), wasBigString);
                            data = slotpage.getDataForUpdate();
                        }
                        PageHandle.writeString(data, fo, value);
                    }
                }
            }
        }
    }
    
    /**
     * Follows the same steps as writeName without ensureWriteLock; readFields calls it while
     * filling a record that deserialize has just allocated. When value is null it removes the
     * field and sets bit 0x40, but it does not call deleteBigString.
     */
    private void storeName(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            {
                int oldlen = 0;
                int fo = 0;
                long wasBigString = 0L;
                // If the bit was set the field has no bytes; it is cleared so later offset walks
                // treat the name as present once written.
                if ((data[start + 1] & 0x40) != 0) {
                    data[start + 1] &= ~0x40;
                } else {
                    int fs = start;
                    fs += 3;
                    fo = fs;
                    int stringlength = readIntField(data, fo);
                    int stringlengthlength = sizeOfInt(stringlength);
                    int stringstart = fo + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        wasBigString = PageHandle.readLong56(data, stringstart);
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x40;
                    if (oldlen != 0) {
                        removeBytes(data, slot, fo, oldlen);
                    }
                } else {
                    boolean bigString;
                    {
                        if (fo == 0) {
                            int fs = start;
                            fs += 3;
                            fo = fs;
                        }
                        int len = PageHandle.getStringSize(value);
                        bigString = false;
                        if (len > getSession().getPageSize() / 7) {
                            bigString = true;
                            len = 8;
                        }
                        int stringlength = len;
                        int stringlengthlength = sizeOfInt(stringlength);
                        len += stringlengthlength;
                        // Resizing happens before the prefix and text are written, so the writes
                        // never run past the field.
                        if (len < oldlen) {
                            removeBytes(data, slot, fo, oldlen - len);
                        } else if (len > oldlen) {
                            {
                                // A true result from insertBytes means the record moved, so the
                                // new location must be found before writing.
                                if (insertBytes(data, slot, fo, len - oldlen)) {
                                    int relative = fo - start;
                                    {
                                        slotpage = getSlotPage();
                                        data = slotpage.getDataForUpdate();
                                        slot = getSlot();
                                        offset = slotOffset(data, slot);
                                        start = PageHandle.readShort(data, offset);
                                        end = PageHandle.readShort(data, offset - 2);
                                        if (end <= start) {
                                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                                        } else {
                                            if (data[start] <= -127) {
                                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                                slotpage = pageFor(refps);
                                                data = slotpage.getDataForUpdate();
                                                slot = slotOf(refps);
                                                assert slot < PageHandle.readShort(data, 27) : slot;
                                                offset = slotOffset(data, slot);
                                                start = PageHandle.readShort(data, offset);
                                                end = PageHandle.readShort(data, offset - 2);
                                                assert end > start;
                                            }
                                        }
                                        fo = start + relative;
                                    }
                                }
                            }
                        }
                        writeIntField(data, fo, stringlength);
                        fo += stringlengthlength;
                        if (bigString) {
                            if (wasBigString != 0L) {
                                updateBigString(getSession(), getOwnerId(), wasBigString, value);
                            } else {
                                long stringId = storeBigString(getSession(), getOwnerId(), value);
                                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                            }
                        } else {
                            if (wasBigString != 0L) {
                                deleteBigString(getSession(), getOwnerId(), wasBigString);
                                data = slotpage.getDataForUpdate();
                            }
                            PageHandle.writeString(data, fo, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the second field, found by skipping the name when bit 0x40 is clear. Returns null when
     * bit 0x80 is set.
     */
    public String getDescription() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
                data = slotpage.readData();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            // The description's own absence bit is checked before any offset walk, so an absent
            // field is never decoded.
            if ((data[start + 1] & 0x80) != 0) {
                return null;
            }
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                // Skipping a length-prefixed field advances by the prefix size plus the stored
                // length. For example, a 1-byte prefix holding 8 (an out-of-line reference) moves
                // fs forward 9 bytes.
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            {
                int stringlength = readIntField(data, fs);
                fs += sizeOfInt(stringlength);
                {
                    // stringend is the first byte after the description, which is also where the
                    // first reference field begins.
                    int stringend = fs + stringlength;
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = PageHandle.readLong56(data, fs);
                        return loadBigString(getSession(), stringId);
                    } else {
                        return PageHandle.readString(data, fs, stringend);
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same resize-and-write sequence as writeName, but marks absence with bit 0x80 and
     * finds its offset by skipping the name when present. Setting null also deletes any
     * out-of-line copy.
     */
    public void setDescription(String value) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            // If the description was absent, its bit is cleared first and fo stays 0, which tells
            // the later branch to compute the insertion point.
            if ((data[start + 1] & 0x80) != 0) {
                data[start + 1] &= ~0x80;
            } else {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                fo = fs;
                int stringlength = readIntField(data, fo);
                int stringlengthlength = sizeOfInt(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                if (data[stringstart] == 0 && stringlength > 0) {
                    wasBigString = PageHandle.readLong56(data, stringstart);
                }
            }
            if (value == null) {
                data[start + 1] |= 0x80;
                if (oldlen != 0) {
                    removeBytes(data, slot, fo, oldlen);
                }
                // The out-of-line copy is deleted only after the field bytes are gone, using the
                // id read before removal.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                }
            } else {
                // An absent description has no bytes, so its insertion point is where it would
                // begin. That is after the name, or start + 3 when the name is absent too.
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fo = fs;
                }
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (len > getSession().getPageSize() / 7) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = sizeOfInt(stringlength);
                len += stringlengthlength;
                if (len < oldlen) {
                    removeBytes(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    // Growing may relocate the record, in which case page, slot, start and fo are
                    // all found again before the prefix is written.
                    if (insertBytes(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getSlotPage();
                        data = slotpage.getDataForUpdate();
                        slot = getSlot();
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                        } else {
                            if (data[start] <= -127) {
                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                slotpage = pageFor(refps);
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
                    }
                }
                // The prefix is written only after the resize, so it falls in the field's own
                // bytes.
                writeIntField(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
                    if (wasBigString != 0L) {
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    } else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(data, fo, value);
                }
            }
        }
    }
    
    /**
     * The lock-free variant used by readFields follows setDescription. When value is null it
     * removes the field and sets bit 0x80 without calling deleteBigString.
     */
    private void storeDescription(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            if ((data[start + 1] & 0x80) != 0) {
                data[start + 1] &= ~0x80;
            } else {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    // The name is skipped only when present; an absent name contributes no bytes
                    // to the walk.
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                fo = fs;
                int stringlength = readIntField(data, fo);
                int stringlengthlength = sizeOfInt(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                if (data[stringstart] == 0 && stringlength > 0) {
                    wasBigString = PageHandle.readLong56(data, stringstart);
                }
            }
            if (value == null) {
                data[start + 1] |= 0x80;
                if (oldlen != 0) {
                    removeBytes(data, slot, fo, oldlen);
                }
            } else {
                if (fo == 0) {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fo = fs;
                }
                int len = PageHandle.getStringSize(value);
                boolean bigString = false;
                if (len > getSession().getPageSize() / 7) {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = sizeOfInt(stringlength);
                len += stringlengthlength;
                if (len < oldlen) {
                    removeBytes(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (insertBytes(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getSlotPage();
                        data = slotpage.getDataForUpdate();
                        slot = getSlot();
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                        } else {
                            if (data[start] <= -127) {
                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                slotpage = pageFor(refps);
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
                    }
                }
                writeIntField(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
                    if (wasBigString != 0L) {
                        updateBigString(getSession(), getOwnerId(), wasBigString, value);
                    } else {
                        long stringId = storeBigString(getSession(), getOwnerId(), value);
                        PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataForUpdate();
                    }
                    PageHandle.writeString(data, fo, value);
                }
            }
        }
    }
    
    /**
     * Returns the index this record refers to, or null when the stored value is 0. The stored
     * value encodes the difference between the target's id and this record's id, so it resolves
     * only relative to getObjectId().
     */
    public Index getDelegate() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            // The two string fields before the reference are skipped only when their flags show
            // them present.
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // readLongField reads the first reference field. 0 means no index, and setIndex keeps
            // that value free by asserting a nonzero difference.
            long ref = readLongField(data, fs);
            if (ref == 0) {
                return null;
            } else {
                // The decoded difference is added to this object's id, and the sum is split into
                // the page and slot that hold the index.
                long diff = decodeDiff(ref);
                long id = getObjectId() + diff;
                PageHandle idpage = pageFor(id);
                int idslot = slotOf(id);
                return Index.forSlot(idpage, idslot);
            }
        }
    }
    
    /**
     * Stores value as an encoded id difference in the first reference field. For example, a record
     * id of 1000 and an index id of 1003 give a difference of 3, which getDelegate adds back to
     * 1000. null stores 0. The field is resized to varLongSize(encoded) before writing.
     */
    public void setIndex(Index value) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                if ((data[start + 1] & 0x80) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                fo = fs;
                // longFieldSize gives the byte count of the varint already stored, which is the
                // amount to keep, grow or shrink from.
                oldlen = longFieldSize(data, fo);
            }
            long encoded;
            if (value == null) {
                // 0 is the null marker that getDelegate and getBtree test for.
                encoded = 0L;
            } else {
                {
                    long diff = value.getObjectId() - getObjectId();
                    // The assertion rules out a zero difference, that is, a record referring to
                    // itself.
                    assert diff != 0L : diff;
                    encoded = zigzagEncode(diff);
                }
            }
            // If the new encoding is shorter than the old one the extra bytes are removed, if
            // longer the gap is inserted, and if equal it is written in place.
            int len = varLongSize(encoded);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // On a move the saved distance from start restores fo in the relocated record, as
                // in the string setters.
                if (insertBytes(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getSlotPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    } else {
                        if (data[start] <= -127) {
                            long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                            slotpage = pageFor(refps);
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
                }
            }
            // The value is written only after the resize, so it fills exactly varLongSize(encoded)
            // bytes.
            writeVarLong(data, fo, encoded);
        }
    }
    
    /**
     * Decodes the same first reference field as getDelegate and returns an Index for the same
     * target. Unlike getDelegate, it calls writeData on the target page before wrapping it.
     */
    public Index getBtree() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            long ref = readLongField(data, fs);
            if (ref == 0) {
                return null;
            } else {
                long diff = decodeDiff(ref);
                long id = getObjectId() + diff;
                PageHandle idpage = pageFor(id);
                int idslot = slotOf(id);
                // This writeData call on the target page is the only difference from getDelegate.
                idpage.writeData();
                return Index.forSlot(idpage, idslot);
            }
        }
    }
    
    /**
     * Reads the second reference field, reached by skipping the present strings and the first
     * varint; 0 means no parent. The decoded difference is added to this object's id, and the node
     * at that page and slot is returned as a document.
     */
    public AbstractNodeDocument getParentNode() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // The first reference is always present, even when it holds 0, so its varint length is
            // always skipped.
            fs += longFieldSize(data, fs);
            long ref = readLongField(data, fs);
            if (ref == 0) {
                return null;
            } else {
                long diff = decodeDiff(ref);
                long id = getObjectId() + diff;
                PageHandle idpage = pageFor(id);
                int idslot = slotOf(id);
                return AbstractNodeDocument.fromPage(idpage, idslot);
            }
        }
    }
    
    /**
     * Writes value into the second reference field by the same rules as setIndex. null stores 0;
     * otherwise the field holds the encoded difference between the value's id and this object's
     * id, resized to fit before writing.
     */
    public void attachTo(AbstractNodeDocument value) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                if ((data[start + 1] & 0x80) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                // The first reference is skipped, and the second one's current varint size becomes
                // oldlen for the resize.
                fs += longFieldSize(data, fs);
                fo = fs;
                oldlen = longFieldSize(data, fo);
            }
            long encoded;
            if (value == null) {
                encoded = 0L;
            } else {
                {
                    long diff = value.getObjectId() - getObjectId();
                    assert diff != 0L : diff;
                    encoded = zigzagEncode(diff);
                }
            }
            int len = varLongSize(encoded);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getSlotPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    } else {
                        if (data[start] <= -127) {
                            long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                            slotpage = pageFor(refps);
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
                }
            }
            writeVarLong(data, fo, encoded);
        }
    }
    
    /**
     * Returns the option int that follows both references. It has no flag and is read as is from
     * every record.
     */
    public int getOptionBits() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.readData();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // Both reference fields are skipped by their varint sizes, whatever values they hold.
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            return readIntField(data, fs);
        }
    }
    
    /**
     * Resizes the option field to sizeOfInt(value) and rewrites it. In this class it is called
     * only from readFields, without the write lock.
     */
    private void storeOptionBits(int value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                if ((data[start + 1] & 0x80) == 0) {
                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                }
                fs += longFieldSize(data, fs);
                fs += longFieldSize(data, fs);
                fo = fs;
                // intFieldSize measures the int already stored, so growing, shrinking and
                // same-size updates take the same path.
                oldlen = intFieldSize(data, fo);
            }
            {
                // len is only the int's encoded size; unlike string fields there is no separate
                // prefix.
                int len = sizeOfInt(value);
                if (len < oldlen) {
                    removeBytes(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (insertBytes(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        {
                            slotpage = getSlotPage();
                            data = slotpage.getDataForUpdate();
                            slot = getSlot();
                            offset = slotOffset(data, slot);
                            start = PageHandle.readShort(data, offset);
                            end = PageHandle.readShort(data, offset - 2);
                            if (end <= start) {
                                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                            } else {
                                if (data[start] <= -127) {
                                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                    slotpage = pageFor(refps);
                                    data = slotpage.getDataForUpdate();
                                    slot = slotOf(refps);
                                    assert slot < PageHandle.readShort(data, 27) : slot;
                                    offset = slotOffset(data, slot);
                                    start = PageHandle.readShort(data, offset);
                                    end = PageHandle.readShort(data, offset - 2);
                                    assert end > start;
                                }
                            }
                            fo = start + relative;
                        }
                    }
                }
                // The value is written after the resize, so it fills exactly the bytes just sized
                // for it.
                writeIntField(data, fo, value);
            }
        }
    }
    
    /**
     * Skips name, description, both references and the option int, then decodes the element name.
     * Returns null when bit 0x20 is set.
     */
    public String getElementName() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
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
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            // The option int has no length prefix, so only its own encoded size is skipped.
            fs += intFieldSize(data, fs);
            {
                int stringlength = readIntField(data, fs);
                fs += sizeOfInt(stringlength);
                {
                    int stringend = fs + stringlength;
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = PageHandle.readLong56(data, fs);
                        return loadBigString(getSession(), stringId);
                    } else {
                        return PageHandle.readString(data, fs, stringend);
                    }
                }
            }
        }
    }
    
    /**
     * The lock-free store for the element name, called from readFields, uses bit 0x20. It removes,
     * shrinks or grows the field as the other string stores do, and leaves any out-of-line copy in
     * place when clearing.
     */
    private void storeElementName(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            {
                int oldlen = 0;
                int fo = 0;
                long wasBigString = 0L;
                // When the bit was set the field has no bytes, and fo stays 0 so the insertion
                // point is computed below.
                if ((data[start + 1] & 0x20) != 0) {
                    data[start + 1] &= ~0x20;
                } else {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x80) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fs += longFieldSize(data, fs);
                    fs += longFieldSize(data, fs);
                    fs += intFieldSize(data, fs);
                    fo = fs;
                    int stringlength = readIntField(data, fo);
                    int stringlengthlength = sizeOfInt(stringlength);
                    int stringstart = fo + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        wasBigString = PageHandle.readLong56(data, stringstart);
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x20;
                    if (oldlen != 0) {
                        removeBytes(data, slot, fo, oldlen);
                    }
                } else {
                    boolean bigString;
                    {
                        // The insertion point for an absent element name lies after the option
                        // int, found by the same walk a getter uses.
                        if (fo == 0) {
                            {
                                int fs = start;
                                fs += 3;
                                if ((data[start + 1] & 0x40) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                if ((data[start + 1] & 0x80) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                fs += longFieldSize(data, fs);
                                fs += longFieldSize(data, fs);
                                fs += intFieldSize(data, fs);
                                fo = fs;
                            }
                        }
                        int len = PageHandle.getStringSize(value);
                        bigString = false;
                        if (len > getSession().getPageSize() / 7) {
                            bigString = true;
                            len = 8;
                        }
                        int stringlength = len;
                        int stringlengthlength = sizeOfInt(stringlength);
                        len += stringlengthlength;
                        if (len < oldlen) {
                            removeBytes(data, slot, fo, oldlen - len);
                        } else if (len > oldlen) {
                            {
                                if (insertBytes(data, slot, fo, len - oldlen)) {
                                    int relative = fo - start;
                                    {
                                        slotpage = getSlotPage();
                                        data = slotpage.getDataForUpdate();
                                        slot = getSlot();
                                        offset = slotOffset(data, slot);
                                        start = PageHandle.readShort(data, offset);
                                        end = PageHandle.readShort(data, offset - 2);
                                        if (end <= start) {
                                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                                        } else {
                                            if (data[start] <= -127) {
                                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                                slotpage = pageFor(refps);
                                                data = slotpage.getDataForUpdate();
                                                slot = slotOf(refps);
                                                assert slot < PageHandle.readShort(data, 27) : slot;
                                                offset = slotOffset(data, slot);
                                                start = PageHandle.readShort(data, offset);
                                                end = PageHandle.readShort(data, offset - 2);
                                                assert end > start;
                                            }
                                        }
                                        fo = start + relative;
                                    }
                                }
                            }
                        }
                        writeIntField(data, fo, stringlength);
                        fo += stringlengthlength;
                        if (bigString) {
                            if (wasBigString != 0L) {
                                updateBigString(getSession(), getOwnerId(), wasBigString, value);
                            } else {
                                long stringId = storeBigString(getSession(), getOwnerId(), value);
                                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                            }
                        } else {
                            if (wasBigString != 0L) {
                                deleteBigString(getSession(), getOwnerId(), wasBigString);
                                data = slotpage.getDataForUpdate();
                            }
                            PageHandle.writeString(data, fo, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Decodes the attribute name, which follows the element name. Returns null when bit 0x10 is
     * set, and skips the element name only when bit 0x20 shows it present.
     */
    public String getAttributeName() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.readData();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            if ((data[start + 1] & 0x10) != 0) {
                return null;
            }
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            fs += intFieldSize(data, fs);
            // Every string before this one is skipped only when its flag is clear, so absent
            // fields shift nothing.
            if ((data[start + 1] & 0x20) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            {
                int stringlength = readIntField(data, fs);
                fs += sizeOfInt(stringlength);
                {
                    int stringend = fs + stringlength;
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = PageHandle.readLong56(data, fs);
                        return loadBigString(getSession(), stringId);
                    } else {
                        return PageHandle.readString(data, fs, stringend);
                    }
                }
            }
        }
    }
    
    /**
     * The lock-free store for the attribute name uses bit 0x10, with the element name skipped only
     * when present. It is called from readFields in the stream's field order.
     */
    private void storeAttributeName(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            {
                int oldlen = 0;
                int fo = 0;
                long wasBigString = 0L;
                // A set bit means there are no bytes to replace, so oldlen stays 0 and the whole
                // field is inserted.
                if ((data[start + 1] & 0x10) != 0) {
                    data[start + 1] &= ~0x10;
                } else {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x80) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fs += longFieldSize(data, fs);
                    fs += longFieldSize(data, fs);
                    fs += intFieldSize(data, fs);
                    if ((data[start + 1] & 0x20) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fo = fs;
                    int stringlength = readIntField(data, fo);
                    int stringlengthlength = sizeOfInt(stringlength);
                    int stringstart = fo + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        wasBigString = PageHandle.readLong56(data, stringstart);
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x10;
                    if (oldlen != 0) {
                        removeBytes(data, slot, fo, oldlen);
                    }
                } else {
                    boolean bigString;
                    {
                        if (fo == 0) {
                            {
                                int fs = start;
                                fs += 3;
                                if ((data[start + 1] & 0x40) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                if ((data[start + 1] & 0x80) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                fs += longFieldSize(data, fs);
                                fs += longFieldSize(data, fs);
                                fs += intFieldSize(data, fs);
                                // The element name sits before this field, so its presence decides
                                // whether it is skipped to reach the insertion point.
                                if ((data[start + 1] & 0x20) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                fo = fs;
                            }
                        }
                        int len = PageHandle.getStringSize(value);
                        bigString = false;
                        if (len > getSession().getPageSize() / 7) {
                            bigString = true;
                            len = 8;
                        }
                        int stringlength = len;
                        int stringlengthlength = sizeOfInt(stringlength);
                        len += stringlengthlength;
                        if (len < oldlen) {
                            removeBytes(data, slot, fo, oldlen - len);
                        } else if (len > oldlen) {
                            {
                                if (insertBytes(data, slot, fo, len - oldlen)) {
                                    int relative = fo - start;
                                    {
                                        slotpage = getSlotPage();
                                        data = slotpage.getDataForUpdate();
                                        slot = getSlot();
                                        offset = slotOffset(data, slot);
                                        start = PageHandle.readShort(data, offset);
                                        end = PageHandle.readShort(data, offset - 2);
                                        if (end <= start) {
                                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                                        } else {
                                            if (data[start] <= -127) {
                                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                                slotpage = pageFor(refps);
                                                data = slotpage.getDataForUpdate();
                                                slot = slotOf(refps);
                                                assert slot < PageHandle.readShort(data, 27) : slot;
                                                offset = slotOffset(data, slot);
                                                start = PageHandle.readShort(data, offset);
                                                end = PageHandle.readShort(data, offset - 2);
                                                assert end > start;
                                            }
                                        }
                                        fo = start + relative;
                                    }
                                }
                            }
                        }
                        writeIntField(data, fo, stringlength);
                        fo += stringlengthlength;
                        if (bigString) {
                            if (wasBigString != 0L) {
                                updateBigString(getSession(), getOwnerId(), wasBigString, value);
                            } else {
                                long stringId = storeBigString(getSession(), getOwnerId(), value);
                                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                            }
                        } else {
                            if (wasBigString != 0L) {
                                deleteBigString(getSession(), getOwnerId(), wasBigString);
                                data = slotpage.getDataForUpdate();
                            }
                            PageHandle.writeString(data, fo, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Decodes the element URI, which follows the attribute name. Returns null when bit 8 is set,
     * and skips each earlier string only when its bit is clear.
     */
    public String getElementUri() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
                data = slotpage.readData();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start + 1] & 0x8) != 0) {
                return null;
            }
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            fs += intFieldSize(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // The attribute name is the last field skipped before the element URI.
            if ((data[start + 1] & 0x10) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            {
                int stringlength = readIntField(data, fs);
                fs += sizeOfInt(stringlength);
                {
                    int stringend = fs + stringlength;
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = PageHandle.readLong56(data, fs);
                        return loadBigString(getSession(), stringId);
                    } else {
                        return PageHandle.readString(data, fs, stringend);
                    }
                }
            }
        }
    }
    
    /**
     * The lock-free store for the element URI uses bit 8; it walks past name, description,
     * references, option int, element name and attribute name to reach the field.
     */
    private void storeElementUri(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            {
                int oldlen = 0;
                int fo = 0;
                long wasBigString = 0L;
                // Clearing the bit first means that if value is null the bit is simply set again
                // after nothing is removed.
                if ((data[start + 1] & 0x8) != 0) {
                    data[start + 1] &= ~0x8;
                } else {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x80) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fs += longFieldSize(data, fs);
                    fs += longFieldSize(data, fs);
                    fs += intFieldSize(data, fs);
                    if ((data[start + 1] & 0x20) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fo = fs;
                    int stringlength = readIntField(data, fo);
                    int stringlengthlength = sizeOfInt(stringlength);
                    int stringstart = fo + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        wasBigString = PageHandle.readLong56(data, stringstart);
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x8;
                    if (oldlen != 0) {
                        removeBytes(data, slot, fo, oldlen);
                    }
                } else {
                    boolean bigString;
                    {
                        if (fo == 0) {
                            {
                                int fs = start;
                                fs += 3;
                                if ((data[start + 1] & 0x40) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                if ((data[start + 1] & 0x80) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                fs += longFieldSize(data, fs);
                                fs += longFieldSize(data, fs);
                                fs += intFieldSize(data, fs);
                                if ((data[start + 1] & 0x20) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                if ((data[start + 1] & 0x10) == 0) {
                                    fs += intFieldSize(data, fs) + readIntField(data, fs);
                                }
                                fo = fs;
                            }
                        }
                        int len = PageHandle.getStringSize(value);
                        bigString = false;
                        if (len > getSession().getPageSize() / 7) {
                            bigString = true;
                            len = 8;
                        }
                        int stringlength = len;
                        int stringlengthlength = sizeOfInt(stringlength);
                        len += stringlengthlength;
                        if (len < oldlen) {
                            removeBytes(data, slot, fo, oldlen - len);
                        } else if (len > oldlen) {
                            {
                                if (insertBytes(data, slot, fo, len - oldlen)) {
                                    int relative = fo - start;
                                    {
                                        slotpage = getSlotPage();
                                        data = slotpage.getDataForUpdate();
                                        slot = getSlot();
                                        offset = slotOffset(data, slot);
                                        start = PageHandle.readShort(data, offset);
                                        end = PageHandle.readShort(data, offset - 2);
                                        if (end <= start) {
                                            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                                        } else {
                                            if (data[start] <= -127) {
                                                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                                slotpage = pageFor(refps);
                                                data = slotpage.getDataForUpdate();
                                                slot = slotOf(refps);
                                                assert slot < PageHandle.readShort(data, 27) : slot;
                                                offset = slotOffset(data, slot);
                                                start = PageHandle.readShort(data, offset);
                                                end = PageHandle.readShort(data, offset - 2);
                                                assert end > start;
                                            }
                                        }
                                        fo = start + relative;
                                    }
                                }
                            }
                        }
                        writeIntField(data, fo, stringlength);
                        fo += stringlengthlength;
                        if (bigString) {
                            if (wasBigString != 0L) {
                                updateBigString(getSession(), getOwnerId(), wasBigString, value);
                            } else {
                                long stringId = storeBigString(getSession(), getOwnerId(), value);
                                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                            }
                        } else {
                            if (wasBigString != 0L) {
                                deleteBigString(getSession(), getOwnerId(), wasBigString);
                                data = slotpage.getDataForUpdate();
                            }
                            PageHandle.writeString(data, fo, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Decodes the last field, the attribute URI. Returns null when bit 4 is set. Its bytes run
     * from the current offset to the slot's end, with no prefix, and a zero first byte again marks
     * an out-of-line reference.
     */
    public String getAttributeUri() {
        pinPage();
        prepareRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.readData();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            if ((data[start + 1] & 0x4) != 0) {
                return null;
            }
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            fs += intFieldSize(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // The element URI is the last prefixed field, so after it fs points at the attribute
            // URI's first byte.
            if ((data[start + 1] & 0x8) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            {
                // the last field has no length prefix and runs to the end of the record
                int stringend = end;
                if (data[fs] == 0 && stringend > fs) {
                    assert stringend - fs == 8;
                    long stringId = PageHandle.readLong56(data, fs);
                    return loadBigString(getSession(), stringId);
                } else {
                    return PageHandle.readString(data, fs, stringend);
                }
            }
        }
    }
    
    /**
     * Stores the last field. The old length is end - fo and no prefix is written, so resizing only
     * moves the record's end. For example, end 60 and fo 52 give oldlen 8, the size of an
     * out-of-line reference. Bit 4 marks absence.
     */
    private void storeAttributeUri(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                {
                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                    slotpage = pageFor(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
            }
            {
                int oldlen = 0;
                int fo = 0;
                long wasBigString = 0L;
                if ((data[start + 1] & 0x4) != 0) {
                    data[start + 1] &= ~0x4;
                } else {
                    int fs = start;
                    fs += 3;
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x80) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fs += longFieldSize(data, fs);
                    fs += longFieldSize(data, fs);
                    fs += intFieldSize(data, fs);
                    if ((data[start + 1] & 0x20) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    if ((data[start + 1] & 0x8) == 0) {
                        fs += intFieldSize(data, fs) + readIntField(data, fs);
                    }
                    fo = fs;
                    // Without a prefix, the field's length comes only from the distance to the
                    // record end.
                    int stringlength = end - fo;
                    int stringstart = fo;
                    oldlen = stringlength;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        wasBigString = PageHandle.readLong56(data, stringstart);
                    }
                }
                if (value == null) {
                    data[start + 1] |= 0x4;
                    if (oldlen != 0) {
                        removeBytes(data, slot, fo, oldlen);
                    }
                } else {
                    // fo is 0 only when the field was absent; it is then placed after every
                    // earlier present field, at the record's end.
                    if (fo == 0) {
                        {
                            int fs = start;
                            fs += 3;
                            if ((data[start + 1] & 0x40) == 0) {
                                fs += intFieldSize(data, fs) + readIntField(data, fs);
                            }
                            if ((data[start + 1] & 0x80) == 0) {
                                fs += intFieldSize(data, fs) + readIntField(data, fs);
                            }
                            fs += longFieldSize(data, fs);
                            fs += longFieldSize(data, fs);
                            fs += intFieldSize(data, fs);
                            if ((data[start + 1] & 0x20) == 0) {
                                fs += intFieldSize(data, fs) + readIntField(data, fs);
                            }
                            if ((data[start + 1] & 0x10) == 0) {
                                fs += intFieldSize(data, fs) + readIntField(data, fs);
                            }
                            if ((data[start + 1] & 0x8) == 0) {
                                fs += intFieldSize(data, fs) + readIntField(data, fs);
                            }
                            fo = fs;
                        }
                    }
                    int len = PageHandle.getStringSize(value);
                    boolean bigString = false;
                    if (len > getSession().getPageSize() / 7) {
                        bigString = true;
                        len = 8;
                    }
                    // len is the bare text size, or 8 for a reference; there is no prefix to add
                    // for this field.
                    if (len < oldlen) {
                        removeBytes(data, slot, fo, oldlen - len);
                    } else if (len > oldlen) {
                        if (insertBytes(data, slot, fo, len - oldlen)) {
                            int relative = fo - start;
                            slotpage = getSlotPage();
                            data = slotpage.getDataForUpdate();
                            slot = getSlot();
                            offset = slotOffset(data, slot);
                            start = PageHandle.readShort(data, offset);
                            end = PageHandle.readShort(data, offset - 2);
                            if (end <= start) {
                                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                            } else {
                                if (data[start] <= -127) {
                                    long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                                    slotpage = pageFor(refps);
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
                        }
                    }
                    // As in the other stores, an existing out-of-line id is kept and its text
                    // updated, while a new one is written into the 8 bytes at fo.
                    if (bigString) {
                        if (wasBigString != 0L) {
                            updateBigString(getSession(), getOwnerId(), wasBigString, value);
                        } else {
                            long stringId = storeBigString(getSession(), getOwnerId(), value);
                            PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                        }
                    } else {
                        if (wasBigString != 0L) {
                            deleteBigString(getSession(), getOwnerId(), wasBigString);
                            data = slotpage.getDataForUpdate();
                        }
                        PageHandle.writeString(data, fo, value);
                    }
                }
            }
        }
    }
    
    /**
     * Walks every present string field in layout order and calls deleteBigString for each one that
     * holds an out-of-line reference, leaving the record bytes unchanged. It reads through
     * readData and calls neither pinPage nor ensureWriteLock. Each field is examined before fs is
     * advanced past it.
     */
    public void deleteBigStrings() {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
                data = slotpage.readData();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            // fs starts at the name, the first field after the three header bytes.
            int fs = start + 3;
            if ((data[start + 1] & 0x40) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = readIntField(data, fs);
                    stringstart += sizeOfInt(stringlength);
                    if (data[stringstart] == 0 && stringlength > 0) {
                        // A reference field always stores length 8, which the assertion checks
                        // before the id is read.
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
            // The name is skipped only after it has been checked; doing this in the other order
            // would examine the description's bytes twice and miss the name.
            if ((data[start + 1] & 0x40) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = readIntField(data, fs);
                    stringstart += sizeOfInt(stringlength);
                    if (data[stringstart] == 0 && stringlength > 0) {
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
            if ((data[start + 1] & 0x80) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // Both references and the option int are skipped because they never hold strings.
            fs += longFieldSize(data, fs);
            fs += longFieldSize(data, fs);
            fs += intFieldSize(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = readIntField(data, fs);
                    stringstart += sizeOfInt(stringlength);
                    if (data[stringstart] == 0 && stringlength > 0) {
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = readIntField(data, fs);
                    stringstart += sizeOfInt(stringlength);
                    if (data[stringstart] == 0 && stringlength > 0) {
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            if ((data[start + 1] & 0x8) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = readIntField(data, fs);
                    stringstart += sizeOfInt(stringlength);
                    if (data[stringstart] == 0 && stringlength > 0) {
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
            if ((data[start + 1] & 0x8) == 0) {
                fs += intFieldSize(data, fs) + readIntField(data, fs);
            }
            // The attribute URI has no prefix, so its length is measured from fs to the slot's end
            // offset.
            if ((data[start + 1] & 0x4) == 0) {
                {
                    int stringstart = fs;
                    int stringlength = end - stringstart;
                    if (data[stringstart] == 0 && stringlength > 0) {
                        assert stringlength == 8 : stringlength;
                        long stringId = PageHandle.readLong56(data, stringstart);
                        deleteBigString(getSession(), getOwnerId(), stringId);
                    }
                }
            }
        }
    }
    
    /**
     * Writes the three header bytes as stored, then each present string through its getter, the
     * option int, and finally writeExtra's output. The reference fields are not written.
     * deserialize and readFields must consume exactly this sequence.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refps = ((data[start] == -128) ? (getObjectId() + decodeDiff(readLongField(data, start + 1))) : getOverflowPosition());
                slotpage = pageFor(refps);
                data = slotpage.readData();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            {
                // The header bytes, including the absence flags, go out first so the reader knows
                // which fields follow before it sees them.
                int first = data[fs];
                serializer.writeByte((byte) first);
                fs++;
            }
            {
                int second = data[fs];
                serializer.writeByte((byte) second);
                fs++;
            }
            {
                int third = data[fs];
                serializer.writeByte((byte) third);
                fs++;
            }
            // Flags are tested on the bytes read here. The getters locate the record again on
            // their own and, seeing the same bits, do not return null for these fields.
            if ((data[start + 1] & 0x40) == 0) {
                String name = readName();
                serializer.writeString(name);
            }
            if ((data[start + 1] & 0x80) == 0) {
                String description = getDescription();
                serializer.writeString(description);
            }
            {
                // The option int is written on every record, matching readFields, which always
                // reads it.
                int options = getOptionBits();
                serializer.writeInt(options);
            }
            if ((data[start + 1] & 0x20) == 0) {
                String elementName = getElementName();
                serializer.writeString(elementName);
            }
            if ((data[start + 1] & 0x10) == 0) {
                String attributeName = getAttributeName();
                serializer.writeString(attributeName);
            }
            if ((data[start + 1] & 0x8) == 0) {
                String elementUri = getElementUri();
                serializer.writeString(elementUri);
            }
            if ((data[start + 1] & 0x4) == 0) {
                String attributeUri = getAttributeUri();
                serializer.writeString(attributeUri);
            }
            // writeExtra runs last; readFields calls readExtra last too, so any extra data stays
            // at the end of the stream.
            writeExtra(serializer);
        }
    }
    
    /**
     * Reads the three header bytes, allocates a small record, copies the header in, and lets
     * readFields fill the fields through the store methods, each of which grows its own field with
     * insertBytes. The new record is placed near deserializer.currentOwner().
     */
    public ValueIndex deserialize(BinaryInput deserializer) throws IOException {
        {
            int numflags = 3;
            byte[] flags = new byte[numflags];
            for (int i = 0; i < numflags; i++) {
                flags[i] = deserializer.readByte();
            }
            // getCatalog supplies the session used for allocation, the same role
            // owner.getSession() plays in insert.
            AbstractSession session = deserializer.getCatalog();
            {
                // The first size is 3 header bytes, one byte for each present length-prefixed
                // string, and three bytes for the two references and the option int. For example,
                // flags with every string present give 3 + 5 + 3 = 11 bytes. The attribute URI
                // adds nothing, because without a prefix an empty field takes no bytes.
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
                if ((flags[1] & 0x20) == 0) {
                    len++;
                }
                if ((flags[1] & 0x10) == 0) {
                    len++;
                }
                if ((flags[1] & 0x8) == 0) {
                    len++;
                }
                PageNode owner = deserializer.currentOwner();
                long ps = allocate(session, owner.getPageId(), len);
                PageHandle page = loadPage(session, ps);
                int slot = slotOf(ps);
                byte[] data = page.getDataForUpdate();
                int offset = slotOffset(data, slot);
                int start = PageHandle.readShort(data, offset);
                // The flags are copied before any store call because the store methods read these
                // bits to find each field's offset and to decide whether a field already has
                // bytes.
                for (int i = 0; i < numflags; i++) {
                    data[start + i] = flags[i];
                }
                // The record wraps the freshly allocated slot, so each store method resolves this
                // same page and slot.
                ValueIndex record = new ValueIndex(page, slot);
                // Private members are not inherited, so the new record is viewed as an
                // ValueIndexRecord to reach the private store methods.
                ValueIndexRecord store = record;
                store.readFields(deserializer, flags);
                return record;
            }
        }
    }
    
    /**
     * Reads values in the order writeContent wrote them, each guarded by the same flag, then hands
     * the rest of the stream to readExtra. Each store call locates the record itself, so a move
     * caused by one field is seen by the next.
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
        {
            // The option int is read unconditionally, matching writeContent, which always writes
            // it.
            int options = deserializer.readInt();
            storeOptionBits(options);
        }
        if ((flags[1] & 0x20) == 0) {
            String elementName = deserializer.readString();
            storeElementName(elementName);
        }
        if ((flags[1] & 0x10) == 0) {
            String attributeName = deserializer.readString();
            storeAttributeName(attributeName);
        }
        if ((flags[1] & 0x8) == 0) {
            String elementUri = deserializer.readString();
            storeElementUri(elementUri);
        }
        if ((flags[1] & 0x4) == 0) {
            String attributeUri = deserializer.readString();
            storeAttributeUri(attributeUri);
        }
        readExtra(deserializer);
    }
    
    /**
     * Delegates to deserialize and returns the new record as a BaseIndex.
     */
    public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }
}
