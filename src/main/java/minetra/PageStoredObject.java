/*
 * Stores a record in a page slot and reads or rewrites its fields directly in the page bytes. Each
 * record starts with three header bytes: a type byte, a flag byte whose 0x40 and 0x80 bits mark an
 * absent name and an absent description, and one more byte. Then come, in order, the name, the
 * description, a varlong reference to an index, a varlong reference to a parent document and a
 * varint of option bits. Every accessor first locates the live record, following a forwarding stub
 * when the slot's first byte is 0x80 or 0x81, and then skips the earlier fields to reach its own.
 * A string whose encoded size exceeds a third of a session limit is kept outside the page, and the
 * record holds only an 8-byte id for it. writeContent sends the same fields through a stream in
 * the same order that deserializeIdIndex and readFields read them back.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Base class for objects that are stored inside page slots in a delta and flag compressed format. All accessors and
 * mutators work directly on the page data.
 */
public abstract class PageStoredObject extends PageSlotItem {
    /**
     * Only hands the page and slot to PageSlotItem; no record bytes are touched here.
     */
    public PageStoredObject(PageHandle page, int slot) {
        super(page, slot);
    }
    
    /**
     * Allocates a record just large enough for the header, the name, one byte each for the index
     * and parent references and the options varint, then fills it in. All offsets are computed
     * before allocation because allocate needs the total length up front.
     */
    public static IdIndex create(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal) {
        AbstractSession session = owner.session();
        // Every field comes after the three header bytes, so the running length starts at 3.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // Threshold example: with a page size of 4096 the limit is 1365, so a name that
            // encodes to 1400 bytes is stored out of page and only an 8-byte id takes its place in
            // the record.
            if (lengthNameInternal > session.getPageSize() / 3) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The varint holds the stored length, which is 8 for a big name, so any reader can
            // skip the field without knowing where the text actually lives.
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        int offsetDescription = len;
        // Both names get the same position because a new record never has a description; the byte
        // reserved next belongs to the index reference.
        int offsetIndexImpl = len;
        ++len;
        // One more byte is reserved here for the parent document reference.
        int offsetDomContext = len;
        ++len;
        int offsetOptionsInternal = len;
        len += varIntSize(optionsInternal);
        
        // The position returned by allocate is used both to load the page and to derive the slot
        // index.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getWritableData();
        // The slot table entry at offset holds the record's start, and the short two bytes before
        // it holds its end; every method in this class reads them this way.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        data[start] = 0;
        // Only the low seven bits of type are kept, so a fresh record's first byte is in 0..127
        // and can never be read as the 0x80 or 0x81 forwarding marker.
        data[start] |= (type & 0x7f) << 0;
        // 63 is 0x3F, so both presence bits start clear; they are set below as needed.
        data[start + 1] = 63;
        data[start + 2] = -1;
        
        // A null name stores no bytes at all; only the 0x40 bit records its absence, which moves
        // every later field forward.
        if (nameInternal == null) {
            data[start + 1] |= 0x40;
        } else {
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageId();
                // Big names go through the session into separate storage tied to the owner page,
                // and the returned id is written where the text would otherwise go.
                long stringId = writeString(session, ownerId, nameInternal);
                // The id is written into the page's current writable data, taken after writeString
                // has run.
                PageHandle.writeLong56(page.getWritableData(), start + offsetNameInternal, stringId);
            } else {
                PageHandle.writeString(data, start + offsetNameInternal, nameInternal);
            }
        }
        
        // no description yet
        data[start + 1] |= 0x80;
        
        // Options go at the offset computed before allocation, right after the two reserved
        // reference bytes.
        writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
        // The fresh record is wrapped as an IdIndex at the allocated slot.
        return new IdIndex(page, slot);
    }
    
    /**
     * Looks up the owner page through the session and always reads slot 0 of it as the document,
     * whatever slot this object itself uses.
     */
    public AbstractNodeDocument getOwningDocument() {
        long id = getOwnerId();
        PageHandle page = session().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }
    
    /**
     * Returns the stored name, or null when the 0x40 flag bit is set. Like every reader here, it
     * pins the page and flushes the session before reading the bytes.
     */
    public String readName() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // end <= start means the slot no longer holds a record, which is reported as OBJECT_DEAD
        // with the class name and position.
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        // The comparison is on signed bytes: (byte) 0x81 is -127, so only 0x80 (-128) and 0x81
        // pass, while ordinary type bytes never do. With 0x80 the target is this object's id plus
        // the zigzag varlong stored right after the marker; with 0x81 it is the stored forward
        // position.
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            // From here on data, slot, start and end describe the target record, so all later
            // offsets are relative to it.
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        // Name absent: there is no field to decode.
        if ((data[start + 1] & 0x40) != 0) { return null; }
        
        // The name field starts right after the three header bytes.
        int fs = start;
        fs += 3;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = (fs + stringlength);
        // A first payload byte of 0 with a non-empty length marks an out-of-page string id, and
        // the assertion checks its 8-byte width. The test relies on inline encodings never
        // starting with a zero byte. An empty inline name falls through to the range read below.
        if (data[fs] == 0 && stringend > fs) {
            assert ((stringend - fs) == 8);
            long stringId = PageHandle.readLong56(data, fs);
            return readString(this.session(), stringId);
        }
        
        // Inline case: the text is decoded from fs up to stringend inside the page.
        return PageHandle.readString(data, fs, stringend);
    }
    
    
    /**
     * Rewrites the name in place, resizing the record as needed, and keeps the out-of-page storage
     * in step. A big name that stays big is overwritten under its existing id, one that becomes
     * inline or null is released, and a newly big name gets a fresh id. Writers unpin the page
     * first and work on its writable data.
     */
    public void writeName(String value) {
        this.unpinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        // Same forwarding resolution as readName, but on writable data so that every edit lands on
        // the target record.
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        // When no name is stored, oldlen stays 0 and fo stays 0; fo == 0 then means the field
        // position has not been computed yet, since a real field offset is at least start + 3.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        
        // Clearing the absent bit now is correct either way: a value is about to be stored, or the
        // null branch sets the bit again below.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = (fo + stringlengthlength);
            // oldlen covers both the length varint and the payload, which is the full span the
            // field occupies.
            oldlen = (stringlengthlength + stringlength);
            
            // An existing out-of-page id is remembered so it can be reused, overwritten or
            // released depending on the new value.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        
        // Removing oldlen bytes at fo deletes the whole field, so the later fields shift back to
        // where readers expect them once the 0x40 bit is set.
        if (value == null) {
            data[start + 1] |= 0x40;
            
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                // The external string is released only after its id has been removed from the
                // record.
                releaseString(this.session(), this.getOwnerId(), wasBigString);
            }
            
        } else {
            // First name on a record that had none: the field goes right after the header, and
            // with oldlen 0 the whole new field is opened as a gap.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            
            // len is the encoded size here; above a third of getSessionLevel() the record keeps
            // only an 8-byte id.
            if (len > getSessionLevel() / 3) {
                bigString = true;
                len = 8;
            }
            
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // Example: replacing an inline name of 10 payload bytes with one of 4 makes len
            // smaller than oldlen, so the difference is removed at fo and the new varint and text
            // are written over the front of what remains.
            len += stringlengthlength;
            
            // Shrinking removes bytes from the front of the field; the new varint and payload then
            // overwrite the remaining span starting at fo.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else {
                if (len > oldlen) {
                    // insertGap returning true means records were moved to make room, so the page,
                    // slot and start captured earlier may be stale and are looked up again,
                    // forwarding included.
                    if (insertGap(data, slot, fo, len - oldlen)) {
                        // Because of moved records the entries must be re-fetched
                        
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getWritableData();
                        slot = getSlot();
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                + "(" + getPageId() + ", " + getSlot() + ")"); }
                        
                        if (data[start] <= ((byte) 0x81)) {
                            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(
                                    data, start + 1))) : getForwardPosition();
                            slotpage = pageAt(refps);
                            data = slotpage.getWritableData();
                            slot = slotOf(refps);
                            
                            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                            offset = slotOffset(data, slot);
                            start = PageHandle.readShort(data, offset);
                            end = PageHandle.readShort(data, offset - 2);
                            assert (end > start);
                        }
                        
                        // The field keeps its distance from the record start, so the fresh start
                        // plus that distance is the new field offset.
                        fo = start + relative;
                    }
                }
            }
            
            // The length varint goes first; fo then advances to the payload.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Big to big: the field stays 8 bytes plus the same varint, so no resize happened
                // and the stored id is still valid; only the external text is replaced.
                if (wasBigString != 0) {
                    overwriteString(this.session(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(this.session(), this.getOwnerId(), value);
                    // A newly big name gets a fresh id, written into the page's current writable
                    // data after writeString has run through the session.
                    PageHandle.writeLong56(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Big to inline: the external string is released, then the writable data is
                    // fetched again before the text is written into the record.
                    releaseString(this.session(), this.getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }
    
    
    /**
     * Same in-place rewrite of the name as writeName, but without unpinning the page; readFields
     * uses it to fill a freshly allocated record.
     */
    private void setNameRaw(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                + getPageId() + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        
        // During readFields a present name already has the 0x40 bit clear, so this branch reads
        // the allocated placeholder byte as the old field and resizes from it.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = (fo + stringlengthlength);
            oldlen = (stringlengthlength + stringlength);
            
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The threshold and resize steps match writeName, so a record filled here has the same
            // layout as one edited through the public setter.
            if (len > getSessionLevel() / 3) {
                bigString = true;
                len = 8;
            }
            
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // Because of moved records the entries must be re-fetched
                
                int relative = fo - start;
                // Records moved during the gap insertion; the record is located again before
                // anything is written.
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageId() + ", " + getSlot() + ")"); }
                
                if (data[start] <= ((byte) 0x81)) {
                    long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                            start + 1))) : getForwardPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    
                    assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert (end > start);
                }
                
                fo = start + relative;
            }
            
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(this.session(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(this.session(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(this.session(), this.getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }
    
    
    /**
     * Returns the description, or null when flag bit 0x80 is set. Its position depends on the
     * name: when 0x40 is clear, the name's varint and payload are skipped first.
     */
    public String getDescription() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        if ((data[start + 1] & 0x80) != 0) { return null; }
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            // varIntSizeAt measures the varint already in the page and readVarInt gives the
            // payload size, so the sum spans the whole name field. Example: a 5-byte inline name
            // with a one-byte varint moves fs from start + 3 to start + 9.
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = (fs + stringlength);
        // Same out-of-page id test as for the name.
        if (data[fs] == 0 && stringend > fs) {
            assert ((stringend - fs) == 8);
            long stringId = PageHandle.readLong56(data, fs);
            return readString(this.session(), stringId);
        }
        
        return PageHandle.readString(data, fs, stringend);
    }
    
    
    /**
     * Rewrites the description by the same rules as writeName; the differences are the 0x80 flag
     * bit and that the name field is skipped to find fo.
     */
    public void setDescription(String value) {
        this.unpinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        
        // A record made by create always takes this branch on its first description, since create
        // sets 0x80.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0) {
                fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
            }
            
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = (fo + stringlengthlength);
            oldlen = (stringlengthlength + stringlength);
            
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        
        if (value == null) {
            // Null removes the whole field and marks it absent, so the index, parent and options
            // fields move back by oldlen.
            data[start + 1] |= 0x80;
            
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(this.session(), this.getOwnerId(), wasBigString);
            }
            
        } else {
            // No previous description: the gap opens right after the name, or after the header
            // when there is no name.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
                }
                
                fo = fs;
            }
            
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            
            // The limit comes from getSessionLevel(), as in writeName.
            if (len > getSessionLevel() / 3) {
                bigString = true;
                len = 8;
            }
            
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else {
                if (len > oldlen) {
                    // After a move the description's distance from start is still right, because
                    // the name before it has not changed size.
                    if (insertGap(data, slot, fo, len - oldlen)) {
                        // Because of moved records the entries must be re-fetched
                        
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getWritableData();
                        slot = getSlot();
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                                .getName() + "(" + getPageId() + ", " + getSlot() + ")"); }
                        
                        if (data[start] <= ((byte) 0x81)) {
                            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(
                                    data, start + 1))) : getForwardPosition();
                            slotpage = pageAt(refps);
                            data = slotpage.getWritableData();
                            slot = slotOf(refps);
                            
                            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                            offset = slotOffset(data, slot);
                            start = PageHandle.readShort(data, offset);
                            end = PageHandle.readShort(data, offset - 2);
                            assert (end > start);
                        }
                        
                        fo = start + relative;
                    }
                }
            }
            
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // The same three cases follow as for the name: overwrite under the old id, store a
            // fresh id, or write inline after releasing the old id.
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(this.session(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(this.session(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(this.session(), this.getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }
    
    
    /**
     * Description counterpart of setNameRaw, used by readFields on a fresh record; it does not
     * unpin the page.
     */
    private void setDescriptionRaw(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                + getPageId() + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            // readFields runs setNameRaw first, so the name here already has its final length when
            // it is skipped.
            if ((data[start + 1] & 0x40) == 0) {
                fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
            }
            
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = (fo + stringlengthlength);
            oldlen = (stringlengthlength + stringlength);
            
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
                }
                
                fo = fs;
            }
            
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getSessionLevel() / 3) {
                bigString = true;
                len = 8;
            }
            
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Shrinking and growing mirror setDescription, including the relocation after a move.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // Because of moved records the entries must be re-fetched
                
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageId() + ", " + getSlot() + ")"); }
                
                if (data[start] <= ((byte) 0x81)) {
                    long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                            start + 1))) : getForwardPosition();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    
                    assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert (end > start);
                }
                
                fo = start + relative;
            }
            
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(this.session(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(this.session(), this.getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(this.session(), this.getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }
    
    
    /**
     * Returns the index referenced by this record, or null when the stored varlong is 0. The
     * reference is a zigzag varlong delta from this object's id, placed right after both strings.
     */
    public Index getDelegate() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        long encoded = readVarLong(data, fs);
        
        // 0 means no reference; setIndex asserts that a real delta is never 0.
        if (encoded == 0) { return null; }
        
        long diff = zigzagDecode(encoded);
        // The target position is this object's id plus the decoded delta, which is then split into
        // a page and a slot.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        
        // The target page is passed to Index.forSlot without being loaded first;
        // getLoadedIndex loads it first.
        return Index.forSlot(idpage, idslot);
    }
    
    
    /**
     * Stores value as a delta from this object's id, or 0 for null, and resizes the varlong field
     * in place to the new encoding's width.
     */
    public void setIndex(Index value) {
        this.unpinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        
        // delta
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        fo = fs;
        // oldlen is the byte width of the varlong currently stored; the new encoding may be wider
        // or narrower.
        oldlen = varLongSizeAt(data, fo);
        
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = (value.getObjectId() - getObjectId());
            // A zero delta would encode to 0 and read back as null, so a record cannot refer to
            // itself through this field.
            assert (diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        // Only a change in width calls removeRange or insertGap; an equal width is simply
        // overwritten.
        int len = varLongSize(encoded);
        
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
            
        } else {
            if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    // Because of moved records the entries must be re-fetched
                    
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                            + "(" + getPageId() + ", " + getSlot() + ")"); }
                    
                    if (data[start] <= ((byte) 0x81)) {
                        long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                                start + 1))) : getForwardPosition();
                        slotpage = pageAt(refps);
                        data = slotpage.getWritableData();
                        slot = slotOf(refps);
                        
                        assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        assert (end > start);
                    }
                    
                    fo = start + relative;
                }
            }
        }
        
        // The field now has exactly the new encoding's width, so the whole value fits at fo.
        writeVarLong(data, fo, encoded);
    }
    
    
    /**
     * Does the same as getDelegate, but loads the target page before passing it to
     * Index.forSlot.
     */
    public Index getBtree() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        // fs now points at the index reference, the first field after the two strings.
        long encoded = readVarLong(data, fs);
        
        if (encoded == 0) { return null; }
        
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // Unlike getDelegate, the target page is loaded here before Index.forSlot receives it.
        idpage.load();
        
        return Index.forSlot(idpage, idslot);
    }
    
    
    /**
     * Returns the document named by the second varlong reference, or null when it is 0; the index
     * reference before it is skipped by its current width.
     */
    public AbstractNodeDocument getParentNode() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        // varLongSizeAt skips the index reference without decoding it, whatever its width.
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        
        if (encoded == 0) { return null; }
        
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        
        // Unlike getOwningDocument, the slot here comes from the stored id rather than being fixed
        // at 0.
        return AbstractNodeDocument.fromPage(idpage, idslot);
    }
    
    
    /**
     * Stores the parent document as a delta from this object's id, or 0 for null, in the field
     * after the index reference.
     */
    public void attachTo(AbstractNodeDocument value) {
        this.unpinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        
        // delta
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        fs += varLongSizeAt(data, fs);
        fo = fs;
        // fo is past the index reference, and oldlen is the current width of the parent reference.
        oldlen = varLongSizeAt(data, fo);
        
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = (value.getObjectId() - getObjectId());
            
            // As in setIndex, a zero delta is excluded because 0 stands for no parent.
            assert (diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
            
        } else {
            if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    // Because of moved records the entries must be re-fetched
                    
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                            + "(" + getPageId() + ", " + getSlot() + ")"); }
                    
                    if (data[start] <= ((byte) 0x81)) {
                        long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                                start + 1))) : getForwardPosition();
                        slotpage = pageAt(refps);
                        data = slotpage.getWritableData();
                        slot = slotOf(refps);
                        
                        assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        assert (end > start);
                    }
                    
                    fo = start + relative;
                }
            }
        }
        
        // The parent reference is written over exactly its new width; the options field after it
        // has already been shifted to fit.
        writeVarLong(data, fo, encoded);
    }
    
    
    /**
     * Reads the options varint, the last field: both strings are skipped by their flags, then both
     * references by their varlong widths.
     */
    public int getOptionBits() {
        this.pinPage();
        this.flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId()
                + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        
        return readVarInt(data, fs);
    }
    
    
    /**
     * Resizes and rewrites the options varint; within this class only readFields calls it, and it
     * does not unpin the page.
     */
    private void setOptionBits(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                + getPageId() + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int oldlen = 0;
        int fo = 0;
        
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        if ((data[start + 1] & 0x80) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        // Example: raising options from a value that fits in one varint byte to one that needs two
        // opens a one-byte gap at fo before writing.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else {
            if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    // Because of moved records the entries must be re-fetched
                    
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                            + "(" + getPageId() + ", " + getSlot() + ")"); }
                    
                    if (data[start] <= ((byte) 0x81)) {
                        long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                                start + 1))) : getForwardPosition();
                        slotpage = pageAt(refps);
                        data = slotpage.getWritableData();
                        slot = slotOf(refps);
                        
                        assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
                        offset = slotOffset(data, slot);
                        start = PageHandle.readShort(data, offset);
                        end = PageHandle.readShort(data, offset - 2);
                        assert (end > start);
                    }
                    
                    fo = start + relative;
                }
            }
        }
        
        writeVarInt(data, fo, value);
    }
    
    
    /**
     * Releases any out-of-page name and description strings before the record goes away; the
     * record bytes themselves are only read here.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                + getPageId() + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start + 3;
        
        // This check reads the name from fs without moving it; fs is advanced past the name in the
        // next block so the description check starts in the right place.
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(this.session(), this.getOwnerId(), stringId);
            }
        }
        
        // Skips the name field so fs lands on the description.
        if ((data[start + 1] & 0x40) == 0) {
            fs += (varIntSizeAt(data, fs) + readVarInt(data, fs));
        }
        
        // Same out-of-page test as for the name, now at the description's position.
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(this.session(), this.getOwnerId(), stringId);
            }
        }
    }
    
    
    /**
     * Serializes the record: the three header bytes as stored, then the name and description only
     * when their flag bits say they are present, then options, then writeExtra. deserializeIdIndex
     * and readFields read the same order and use the copied flag byte to decide which strings
     * follow.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                + getPageId() + ", " + getSlot() + ")"); }
        
        if (data[start] <= ((byte) 0x81)) {
            long refps = (data[start] == ((byte) 0x80)) ? (getObjectId() + zigzagDecode(readVarLong(data,
                    start + 1))) : getForwardPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            
            assert (slot < PageHandle.readShort(data, 0x1B)) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert (end > start);
        }
        
        int fs = start;
        {
            // Header bytes are copied verbatim, so the reader sees the same type and presence
            // bits.
            int flag = data[fs];
            serializer.writeByte((byte) flag);
        }
        ++fs;
        {
            int flag = data[fs];
            serializer.writeByte((byte) flag);
        }
        ++fs;
        {
            int flag = data[fs];
            serializer.writeByte((byte) flag);
        }
        ++fs;
        {
            if ((data[start + 1] & 0x40) == 0) {
                // readName and getDescription locate the record again on their own and pin and
                // flush, rather than reusing data and start from above.
                String name = readName();
                serializer.writeString(name);
            }
        }
        {
            if ((data[start + 1] & 0x80) == 0) {
                String description = getDescription();
                serializer.writeString(description);
            }
        }
        {
            // Options are written with writeInt rather than copied as the page's varint.
            int options = getOptionBits();
            serializer.writeInt(options);
        }
        
        // After the base fields, writeExtra appends anything further; readFields calls readExtra
        // at the same point.
        writeExtra(serializer);
    }
    
    
    /**
     * Rebuilds a record from the stream: reads the three header bytes, allocates a minimal record
     * under the deserializer's current owner, copies the header in, and lets readFields grow each
     * field to its decoded size.
     */
    public IdIndex deserializeIdIndex(BinaryInput deserializer) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        
        // The session used for allocation comes from getCatalog on the deserializer.
        AbstractSession session = deserializer.getCatalog();
        
        // header
        
        int len = 3;
        
        // name
        if ((flags[1] & 0x40) == 0) {
            // One placeholder byte per present string. Example: with both strings present len ends
            // at 3 + 1 + 1 + 1 + 1 + 1 = 8; with neither it is 6.
            len++;
        }
        
        // description
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        
        // index reference
        len++;
        
        // document reference
        len++;
        
        // options
        len++;
        
        // Allocate record
        
        PageNode owner = deserializer.currentOwner();
        // The record is allocated under the owner reported by the deserializer, not under any
        // owner stored in the stream.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        
        // Write flags directly
        
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // All three header bytes must be in place before readFields, because the raw setters
        // decide field positions from the 0x40 and 0x80 bits in the page.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        
        // Decode remaining fields
        
        IdIndex object = new IdIndex(page, slot);
        PageStoredObject store = object;
        // The call goes through the base type because readFields is private to this class, and
        // private members are not reachable through a subclass reference.
        store.readFields(deserializer, flags);
        
        return object;
    }
    
    
    /**
     * Fills the fields in layout order: name, description, options, then readExtra. The order
     * matters because setDescriptionRaw skips the name by its stored length and setOptionBits
     * skips both strings and both references. The two reference fields are not read from the
     * stream and keep their placeholder bytes.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        {
            if ((flags[1] & 0x40) == 0) {
                String name = deserializer.readString();
                setNameRaw(name);
            }
        }
        {
            if ((flags[1] & 0x80) == 0) {
                String description = deserializer.readString();
                setDescriptionRaw(description);
            }
        }
        {
            int options = deserializer.readInt();
            setOptionBits(options);
        }
        
        readExtra(deserializer);
    }
    
    
    /**
     * Delegates to deserializeIdIndex.
     */
    public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
        // The new IdIndex is returned typed as BaseIndex.
        return deserializeIdIndex(deserializer);
    }
}
