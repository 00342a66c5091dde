/*
 * Keeps a record in a page slot laid out as one flag byte, then a length-prefixed string, then a
 * varlong reference to another node, and reads, rewrites, serializes and deserializes those fields
 * in place. Each method that works on an existing record first reads the slot's start and end from
 * the slot table and throws OBJECT_DEAD when end is not past start. It then follows a first byte
 * of -128 or -127 to the slot that really holds the data. Strings whose encoded length is over
 * half the page size are stored elsewhere, and the slot holds an 8-byte id instead; setString and
 * onBeforeDelete create, update or delete that stored string. Writers resize a field with
 * shrinkSlot or growSlot, and when growSlot reports a move they find the record again before
 * writing.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * InsertAppendOperation is one concrete subtype, as deserialize18 shows by holding one in a
 * PagedRecord variable; this class handles the byte layout of the flag, string and reference
 * fields.
 */
public abstract class PagedRecord extends PagedNode {

    public PagedRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Sizes the slot as flag byte, length prefix, string bytes or an 8-byte id, and one reference
     * byte, then allocates it on the document's page and fills the flag and string fields. For a
     * 10-byte selector the slot is 1 + lengthSize(10) + 10 + 1 bytes. With a 4096-byte page, a
     * selector encoding to 3000 bytes is over 2048, so its length field holds 8 and the bytes hold
     * an id from storeBigString.
     */
    public static InsertAppendOperation create(MinetraDocument xhivedoc, int type, String selector) {
        AbstractSession session = xhivedoc.getSession();
        int offset = 1; // Flags
        int offsetSelect = offset;
        int lengthSelect = 0;
        boolean bigSelect = false;
        int offsetlengthSelect = offset;
        lengthSelect = PageHandle.encodedLength(selector);
        // Strings over half a page are stored separately and referenced by id.
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8;
        }
        // The prefix size depends on the final field length, so it is computed only after the
        // big-string substitution has set lengthSelect to 8.
        offset += lengthSize(lengthSelect);
        offsetSelect = offset;
        offset += lengthSelect;
        int offsetInsertNode = offset;
        // Reserves one byte for the reference varlong that follows the string.
        offset++;
        long id = allocate(session, xhivedoc.getPageId(), offset);
        PageHandle page = fetchPage(session, id);
        int slot = slotOf(id);
        byte[] data = page.getWritableData();
        // The slot table entry gives the record's start offset in the page array; the flag byte is
        // written there.
        int offs = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offs);
        data[start] = 0;
        int flags = (byte) type;
        // Only the low seven bits of type are kept and the byte was zeroed just before, so the
        // flag byte is between 0 and 127 and never equals the -128 or -127 forwarding markers.
        data[start] |= (flags & 0x7F) << 0;
        writeLength(data, start + offsetlengthSelect, lengthSelect);
        if (bigSelect) {
            long backRef = xhivedoc.getId();
            // The document's id is passed as the owner of the separately stored string.
            long backRefId = storeBigString(session, backRef, selector);
            PageHandle.writeLong(page.getWritableData(), start + offsetSelect, backRefId);
        } else {
            PageHandle.writeString(data, start + offsetSelect, selector);
        }
        return new InsertAppendOperation(page, slot);
    }

    /**
     * Checks validity, takes the read lock, resolves a possibly forwarded slot, then reads the
     * length prefix that follows the flag byte.
     */
    public String getString() {
        checkValid();
        beginRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        // A first byte of -128 or -127 marks a record that lives in another slot.
        if (data[start] <= -127) {
            // With -128, the target is this record's object id plus a delta decoded from the
            // varlong after the marker; with -127, the target comes from getOverflowLocation().
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getData();
            slot = slotOf(id2);
            // The short at offset 27 of a page is compared as the slot count, so the forwarded
            // slot must be below it.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int fs = start + 1;
        int stringlength = readLength(data, fs);
        fs += lengthSize(stringlength);
        int stringend = fs + stringlength;
        // A zero first content byte with a nonzero length marks an 8-byte big-string id rather
        // than inline text; an empty string has stringend equal to fs and is read as inline.
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs) == 8;
            long stringid = PageHandle.readLong(data, fs);
            return readBigString(getSession(), stringid);
        } else {
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * Replaces the string field by resizing it in place. Unlike getString it calls neither
     * checkValid nor a lock method; its caller here is deserializeBody.
     */
    private void setString(String s) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getWritableData();
            slot = slotOf(id2);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int oldlen = 0;
        int fs = start;
        int fo = 0;
        long wasBigString = 0;
        fs++;
        fo = fs;
        int stringlength = readLength(data, fo);
        int stringlengthlength = lengthSize(stringlength);
        int stringstart = fo + stringlengthlength;
        // oldlen covers the whole field, prefix bytes plus content bytes, because both are
        // replaced and resized together.
        oldlen = stringstart - fs;
        oldlen += stringlength;
        // Keeps the existing big-string id so it can be updated or deleted once the new value's
        // size is known.
        if (data[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong(data, stringstart);
        } // End of if
        int len = PageHandle.encodedLength(s);
        boolean bigString = false;
        // Uses the same half-page threshold as create; a big value takes 8 bytes for its id.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        } // End of if
        int stringlength1 = len;
        int stringlengthlength1 = lengthSize(stringlength1);
        len += stringlengthlength1;
        // Resizing happens at fo, the start of the length prefix, so the reference bytes after the
        // field shift with it and stay right after the string.
        if (len < oldlen) {
            shrinkSlot(data, slot, fo, (oldlen - len));
        } else {
            if (len > oldlen) {
                // When growSlot returns true, the earlier data array, slot and offsets can no
                // longer be used.
                if (growSlot(data, slot, fo, (len - oldlen))) {
                    // The record may have moved; look it up again.
                    int relative = fo - start;
                    // relative was taken from the old start before refreshing, so fo can be
                    // rebuilt at the same distance from the new start.
                    slotpage = getSlotPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
                    } // End of if
                    if (data[start] <= -127) {
                        long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
                        slotpage = loadPage(id2);
                        data = slotpage.getWritableData();
                        slot = slotOf(id2);
                        assert slot < PageHandle.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, (offset - 2));
                        assert end > start;
                    } // End of if
                    fo = start + relative;
                } // End of if
            } // End of if
        } // End of if
        writeLength(data, fo, stringlength1);
        fo += stringlengthlength1;
        // When both old and new values are big, len equals oldlen, so nothing was resized and the
        // stored id bytes stay in place; only the stored string's content is replaced.
        if (bigString) {
            if (wasBigString != 0) {
                updateBigString(getSession(), getOwnerId(), wasBigString, s);
            } else {
                long stringId = storeBigString(getSession(), getOwnerId(), s);
                PageHandle.writeLong(slotpage.getWritableData(), fo, stringId);
            }
        } else {
            // Going from big to inline deletes the stored string, then gets the writable array
            // again before writing the inline bytes over where the old id was.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getWritableData();
            } // End of if
            PageHandle.writeString(data, fo, s);
        }
    }

    /**
     * The reference field sits right after the string field, so its offset is found by skipping
     * the flag byte, the length prefix and the string bytes.
     */
    public DomNode getReference() {
        checkValid();
        beginRead();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getData();
            slot = slotOf(id2);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int fs = start + 1;
        fs += lengthSizeAt(data, fs) + readLength(data, fs);
        long encoded = readVarLong(data, fs);
        // An encoded value of 0 stands for no reference.
        if (encoded == 0) {
            return null;
        } // End of if
        // The target is this record's object id plus the decoded delta; an object id of 1000 and a
        // delta of -40 point at 960.
        long diff = decodeDelta(encoded);
        long id = getLocation() + diff;
        PageHandle idpage = loadPage(id);
        int idslot = slotOf(id);
        return DomNode.fromSlot(idpage, idslot);
    }

    /**
     * Takes the write lock, then rewrites the varlong reference field, growing or shrinking it to
     * the size of the new encoding.
     */
    public void setReference(DomNode n) {
        beginWrite();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getWritableData();
            slot = slotOf(id2);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int oldlen = 0;
        int fs = start;
        int fo = 0;
        fs++;
        fs += lengthSizeAt(data, fs) + readLength(data, fs);
        fo = fs;
        // oldlen is the byte size of the varlong already stored, read from the data rather than
        // recomputed.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (n == null) {
            encoded = 0;
        } else {
            // The stored value is the difference between the target's location and this record's,
            // so a target at 960 from a record at 1000 gives a diff of -40.
            long diff = n.getLocation() - getLocation();
            // The assertion rules out a record that points at its own location.
            assert diff != 0 : diff;
            encoded = encodeDelta(diff);
        } // End of if
        int len = varLongSize(encoded);
        if (len < oldlen) {
            shrinkSlot(data, slot, fo, (oldlen - len));
        } else {
            if (len > oldlen) {
                // A resize is needed only when the new encoding's byte size differs from the old
                // one; equal sizes overwrite in place.
                if (growSlot(data, slot, fo, (len - oldlen))) {
                    // The record may have moved; look it up again.
                    int relative = fo - start;
                    slotpage = getSlotPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
                    } // End of if
                    if (data[start] <= -127) {
                        long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
                        slotpage = loadPage(id2);
                        data = slotpage.getWritableData();
                        slot = slotOf(id2);
                        assert slot < PageHandle.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, (offset - 2));
                        assert end > start;
                    } // End of if
                    fo = start + relative;
                } // End of if
            } // End of if
        } // End of if
        // After a move, fo was rebuilt from the new start, so the varlong lands at the same place
        // inside the record.
        writeVarLong(data, fo, encoded);
    }

    // Like setReference(), but without calling beginWrite() first.
    private void updateReference(DomNode n) {
        // Its caller here is deserializeBody, which fills a record it has just allocated.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id);
            data = slotpage.getWritableData();
            slot = slotOf(id);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int oldlen = 0;
        int fs = start;
        int fo = 0;
        fs++;
        fs += lengthSizeAt(data, fs) + readLength(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (n == null) {
            encoded = 0;
        } else {
            long diff = n.getLocation() - getLocation();
            assert diff != 0 : diff;
            encoded = encodeDelta(diff);
        } // End of if
        int len = varLongSize(encoded);
        if (len < oldlen) {
            shrinkSlot(data, slot, fo, (oldlen - len));
        } else {
            if (len > oldlen) {
                if (growSlot(data, slot, fo, (len - oldlen))) {
                    // The record may have moved; look it up again.
                    int relative = fo - start;
                    slotpage = getSlotPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, (offset - 2));
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
                    } // End of if
                    if (data[start] <= -127) {
                        long id = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
                        slotpage = loadPage(id);
                        data = slotpage.getWritableData();
                        slot = slotOf(id);
                        assert slot < PageHandle.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, (offset - 2));
                        assert end > start;
                    } // End of if
                    fo = start + relative;
                } // End of if
            } // End of if
        } // End of if
        writeVarLong(data, fo, encoded);
    }


    /**
     * Deletes the stored string when the string field holds a big-string id; an inline string
     * needs no action, and the reference field is left as it is.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getData();
            slot = slotOf(id2);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int fs = start + 1;
        int stringstart = fs;
        int stringlength = readLength(data, stringstart);
        stringstart += lengthSize(stringlength);
        // Uses the same test as getString: a zero first content byte with a nonzero length means
        // the field is an id.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringid = PageHandle.readLong(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringid);
        } // End of if
    }

    /**
     * Writes the raw flag byte, then the string and reference through getString and getReference,
     * which check validity, take the read lock and resolve the slot again on their own. The extra
     * data goes last through writeCommon. deserialize18 and deserializeBody read in the same
     * order: flag byte, string, node, extra data.
     */
    public void writeContent(BinaryWriter out) throws IOException {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getId() + ", " + this.getSlot() + ")"));
        } // End of if
        if (data[start] <= -127) {
            long id2 = (data[start] == -128) ? getLocation() + decodeDelta(readVarLong(data, start + 1)) : getOverflowLocation();
            slotpage = loadPage(id2);
            data = slotpage.getData();
            slot = slotOf(id2);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
        } // End of if
        int fs = start;
        int type = data[fs];
        out.writeByte(((byte) type));
        fs++;
        String innerString = getString();
        out.writeString(innerString);
        DomNode ref = getReference();
        out.writeNode(ref);
        writeCommon(out);
    }

    /**
     * Reads the flag byte, allocates a 3-byte slot on the current owner's page (the flag plus one
     * byte each for the length prefix and the reference), copies the flag in, and lets
     * deserializeBody fill and resize the fields.
     */
    public InsertAppendOperation deserialize18(BinaryInput in) throws IOException {
        // First deserialize the flags.
        // Flags
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = in.readByte();
        } // End of for
        AbstractSession session = in.getSession();
        int offset = 1; // Flags
        offset++;
        offset++;
        PageNode owner = in.currentOwner();
        // Now get a location to store my own stuff in.
        long id = allocate(session, owner.getPageId(), offset);
        PageHandle page = fetchPage(session, id);
        int slot = slotOf(id);
        byte[] data = page.getWritableData();
        // And now copy the flags.
        int offs = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offs);
        for (int i = 0; i < numflags; i++) {
            // The flag bytes are copied as read, with no 0x7F mask as in create.
            data[start + i] = flags[i];
        } // End of for
        InsertAppendOperation object = new InsertAppendOperation(page, slot);
        PagedRecord retVal = object;
        // deserializeBody is private to PagedRecord, so it is called through a PagedRecord-typed
        // variable rather than the subtype.
        retVal.deserializeBody(in, flags);
        return object;
    }

    /**
     * The string is set before the reference because the reference field's offset is found by
     * skipping the current string.
     */
    private void deserializeBody(BinaryInput in, byte[] flags) throws IOException {
        String value = in.readString();
        setString(value);
        int type = in.readByte();
        DomNode value1;
        // A type byte of -128 means no reference; any other value goes to DomNode.newInstance, and
        // that node's deserialize18 reads the target.
        if (type == -128) {
            value1 = null;
        } else {
            DomNode dummy = DomNode.newInstance((PageHandle) null, 0, type);
            value1 = dummy.deserialize18(in);
        }
        // updateReference is used rather than setReference, so no write lock is taken here.
        updateReference(value1);
        readCommon(in);
    }

    // The accessors above reach the record helpers under these names.

    private long getId() {
        // Used only to name the record in OBJECT_DEAD messages.
        return getObjectId();
    }

    private long getLocation() {
        // Base for every forwarding and reference delta in this class, so deltas are measured from
        // the object id.
        return getObjectId();
    }

    /**
     * Byte size of a length prefix already stored at pos.
     */
    private static int lengthSizeAt(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    /**
     * Number of bytes a length prefix needs to hold value.
     */
    private static int lengthSize(int value) {
        return varIntSize(value);
    }

    /**
     * Read lock used by getString and getReference.
     */
    private void beginRead() {
        ensureReadLock();
    }

    /**
     * Used by create and deserialize18, which have a session but no record yet.
     */
    private static PageHandle fetchPage(AbstractSession session, long id) {
        return loadPage(session, id);
    }

    /**
     * Used by getString to load a string stored outside the slot.
     */
    private static String readBigString(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    /**
     * The extra data is written last by writeContent, after the reference.
     */
    private void writeCommon(BinaryWriter out) throws java.io.IOException {
        writeExtra(out);
    }

    /**
     * Reads back the extra data; deserializeBody calls it last, after the reference.
     */
    private void readCommon(BinaryInput in) throws java.io.IOException {
        readExtra(in);
    }
    /**
     * Write lock used only by setReference.
     */
    private void beginWrite() {
        ensureWriteLock();
    }
}
