package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A node kept in one page slot. Its record is a flag byte; then, only while F1 is clear, the next
 * sibling stored with zigzagEncode as a difference from this node's object id; then the code as a
 * varint; then the name up to the slot end. The name is either inline or an 8-byte reference to a
 * separately stored string. Readers take a non-empty name whose first byte is 0 as that reference.
 * A first byte of 0x80 or 0x81 marks a forwarded record instead.
 */
public abstract class NameTableEntryRecord extends PageNode {
    static final int F1 = 0x40;    // this bit is set if the next sibling pointer is currently empty
    
    public NameTableEntryRecord(PageHandle page, int slot) {
        super(page, slot);
    }
    
    public static NameTableEntry forSlot(PageHandle page, int slot) {
        // every stored node is currently wrapped as a NameTableEntry
        return new NameTableEntry(page, slot);
    }

    public static NameTableEntry wrapTyped(PageHandle page, int slot, int type) {
        // the type is currently ignored; every stored node is wrapped as a NameTableEntry
        return new NameTableEntry(page, slot);
    }

    /**
     * Creates the record with F1 set, so it has no sibling pointer yet. A name whose encoded size
     * is over half the page size is written apart and only 8 bytes are reserved for its reference.
     * With a 4096-byte page, a 3000-byte name goes apart and a 100-byte name stays inline.
     */
    public static NameTableEntry allocate(NameTable owner, int code, String name) {
        AbstractSession session = owner.getSession();
        
        //// the lengths of the different field
        int len = 1;
        // A new record has no sibling pointer, so the next-pointer and code offsets both equal 1,
        // right after the flag byte.
        int offsetNext = len;
        
        // code is a variable-length int
        int offsetCode = len;
        len += varIntSize(code);
        
        // name is a string
        int offsetName = len;
        int lengthName = 0;
        
        boolean bigName = false;
        lengthName = PageHandle.getStringSize(name);
        
        // if it's too large, store it differently
        if (lengthName > session.getPageSize()/2) {
            bigName = true;
            // and make sure there's room for the reference
            lengthName = 8;
        }
        len += lengthName;
        
        //// now we know the total length, find a page to allocate it on
        long ps = allocateSlot(session, owner.getPageId(), len);
        
        //// load it, and update our needed data structures
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);

        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        // The slot entry at offset holds the record start. The entry two bytes before it holds the
        // record end, and every reader below relies on that.
        int start = PageHandle.readShort(data, offset);
        
        // set the F1 bit: there is no next sibling yet
        data[start] = 0x3F; // 0x3F = 0-0-111111
        data[start] |= F1;  // F1 = 0b01000000

        // write up the code
        writeVarInt(data, start + offsetCode, code);
        
        // The separate string is written under the owner's page id, and only its id goes into the
        // reserved bytes.
        if (bigName) {
            long ownerId = owner.getPageId();
            long stringId = writeString(session, ownerId, name);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetName, stringId);
        } else {
            PageHandle.writeString(data, start + offsetName, name);
        }
        
        return new NameTableEntry(page, slot);
    }

    /**
     * Returns the next sibling, or null when F1 is set. It follows at most one forwarding hop
     * first. The stored value is an offset from this node's id: id 1000 with a difference of 3
     * names node 1003. The page is pinned and the session flushed before reading.
     */
    private NameTableEntry findNextSibling() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        // A slot whose end is not past its start holds no record and is reported as error 104 with
        // class, page and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        // As signed bytes, only 0x80 (-128) and 0x81 (-127) pass this test. 0x80 carries a
        // relative pointer; 0x81 uses getForwardingPointer.
        if (data[start] <= -127) { 
            long refps;
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            // Only one hop is followed. The target record is not checked for another marker.
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        if ((data[start] & F1) != 0) {
            return null;
        }
        int fs=start;

        // get the id of the sibling
        long raw = readVarLong(data, ++fs);
        long diff = zigzagDecode(raw);
        long id = getObjectId() + diff;
        
        // find the sibling
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return NameTableEntry.forSlot(idpage, idslot);
    }

    
    /**
     * Same read as findNextSibling, but without pinning the page first.
     */
    public NameTableEntry getNextSibling() {
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps;
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        if ((data[start] & F1) != 0) {
            return null;
        }
        int fs=start;

        // get the id of the sibling
        long raw = readVarLong(data, ++fs);
        long diff = zigzagDecode(raw);
        long id = getObjectId() + diff;
        
        // find the sibling
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return NameTableEntry.forSlot(idpage, idslot);
    }

    /**
     * Sets or clears the next sibling pointer. F1 is cleared up front and set again for null, so
     * it always matches whether pointer bytes follow the flag byte. The record is resized in place
     * by the difference between the old and new pointer sizes.
     */
    public void setNextSibling(NameTableEntry value) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        
        if ((data[start] & F1) != 0) {
            data[start] &= ~F1;
        } else {
            // has a next sibling that we now have to remove
            int fs = start+1;
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value==null) {
            // remove the old one, and set F1 for no new one
            data[start|0] |= F1;
            if (oldlen!=0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A node never points at itself; a difference of 0 fails the assertion.
            assert diff!=0 : diff;
            long encoded = zigzagEncode(diff);
            // With no old pointer, the new one goes right after the flag byte.
            if (fo==0) {
                int fs1 = start+1;
                fo = fs1;
            }
            int len = varLongSize(encoded);
            // A 3-byte old pointer replaced by a 1-byte one drops 2 bytes at fo. Going from 1 byte
            // to 3 inserts 2.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen-len);
            } else if (len > oldlen && insertGap(data, slot, fo, len-oldlen)) {
                // reset all the pointers since we have modified stuff.
                int relative = fo-start;
                // A true result from insertGap is handled as the record having moved. The slot is
                // resolved again from this node, following any forwarding marker, and fo is kept
                // relative to the record start: relative 1 with a new start of 200 gives fo 201.
                // On false, fo is used unchanged.
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset-2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                }
                if (data[start] <= -127) { 
                    long refps; 
                    if (data[start] == (byte) 0x80) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
                    } else {
                        refps = getForwardingPointer();
                    }
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27): ""+slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset-2);
                    assert end > start;
                }
                fo = start+relative;
            }
            writeVarLong(data, fo, encoded);
        }
        return;
    }

    /**
     * Reads the code varint, skipping the sibling pointer when F1 is clear.
     */
    private int readCode() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    /**
     * Same as readCode without pinning; returns the code field.
     */
    public int getStoredCode() {
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    /**
     * Rewrites the code varint and grows or shrinks the record by the size difference. Relocation
     * is handled as in setNextSibling.
     */
    private void setCode(int value) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        fo=fs;
        oldlen=varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen-len);
        } else if (len > oldlen && insertGap(data, slot, fo, len-oldlen)) {
            // reset all the pointers since we have modified stuff.
            int relative = fo-start;
            slotPage = getPage();
            data = slotPage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            }
            if (data[start] <= -127) { 
                long refps; 
                if (data[start] == (byte) 0x80) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
                } else {
                    refps = getForwardingPointer();
                }
                slotPage = pageAt(refps);
                data = slotPage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27): ""+slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset-2);
                assert end > start;
            }
            fo = start+relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Reads the name from just after the code up to the slot end.
     */
    private String readValue() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        fs+=varIntSizeAt(data, fs);
        // A non-empty value starting with a 0 byte is read as an 8-byte reference, not inline
        // text. An empty range reads as an empty inline string.
        int stringend = end;
        // if there was a long string there, read it from elsewhere
        if ((data[fs]==0) && stringend>fs) {
            assert (stringend-fs)==8;
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Same as readValue, but without pinning the page.
     */
    public String getValue() {
        flushSession();
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData(); // shouldn't need a write here
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        fs+=varIntSizeAt(data, fs);
        int stringend = end;
        // if there was a long string there, read it from elsewhere
        if ((data[fs]==0) && stringend>fs) {
            assert (stringend-fs)==8;
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Replaces the name, resizing the record to the new inline size or to 8 bytes for a reference.
     */
    private void setValue(String value) {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int stringstart;
        boolean bigString = false; 
        long wasBigString = 0;
        int fs=start+1;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        fs+=varIntSizeAt(data, fs);
        fo = fs;
        // find the first value
        int stringlength = end - fo;
        stringstart = fo;
        // and remember length
        oldlen=stringlength;
        // see if the old one was big
        if (data[stringstart]==0 && stringlength>0) {
            // The old reference id is kept so its separate string can be overwritten or released
            // below.
            wasBigString = PageHandle.readLong56(data, stringstart);
        }
        // check if the new one is big
        int len = PageHandle.getStringSize(value);
        // Values whose encoded size is over half of getSessionLevel() are stored apart.
        if (len > getSessionLevel()/2) {
            // if it's too large, store it differently
            bigString = true;
            len=8;
        }
        // and see if we need to remove stuff
        if (len < oldlen) {
            // Shrinks or grows the value bytes by the size difference; relocation is handled as in
            // setNextSibling.
            removeRange(data, slot, fo, oldlen-len);
        } else if (len > oldlen && insertGap(data, slot, fo, len-oldlen)) {
            // reset all the pointers since we have modified stuff.
            int relative = fo-start;
            slotPage = getPage();
            data = slotPage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
            }
            if (data[start] <= -127) { 
                long refps; 
                if (data[start] == (byte) 0x80) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
                } else {
                    refps = getForwardingPointer();
                }
                slotPage = pageAt(refps);
                data = slotPage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27): ""+slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset-2);
                assert end > start;
            }
            fo = start+relative;
        }
        // Going from big to big reuses the existing separate string. The 8 reference bytes already
        // hold its id and stay as they are.
        if (bigString) {
            if (wasBigString!=0) {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotPage.getDataForUpdate(), fo, stringId);
            }
        } else {
            // Going from big to inline releases the separate string before the inline bytes
            // overwrite its reference. The buffer is fetched again after the release.
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotPage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Releases a separately stored name so it does not outlive the record. Inline names need
     * nothing here.
     */
    public void onBeforeDelete() {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start+1;  // start of next pointer
        int stringlength;
        int stringstart;
        if ((data[start] & F1)==0) {
            fs+=varLongSizeAt(data, fs);
        }
        fs+=varIntSizeAt(data, fs);
        stringstart = fs;
        // check the length
        stringlength = (end-stringstart);
        // see if it's a big string, that needs removing
        if (data[stringstart]==0 && stringlength>0) {
            assert stringlength==8 : stringlength;
            long stringId = PageHandle.readLong56(data, stringstart);
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Writes the flag byte, then the sibling only when F1 is clear, then the code, the name and
     * the extras. readFields reads in this order, so both must change together. The flag byte
     * comes from the record after forwarding.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotPage = getPage();
        byte[] data = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, ""+getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        }
        if (data[start] <= -127) { 
            long refps; 
            if (data[start] == (byte) 0x80) {
                // marker followed by next sibling pointer;
                refps = getObjectId() + zigzagDecode(readVarLong(data, start+1));
            } else {
                // marker with no next sibling pointer, but with next sibling forwarding pointer
                refps = getForwardingPointer();
            }
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27): ""+slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset-2);
            assert end > start;
        }
        int fs=start;
        {
            int value = data[fs++];
            serializer.writeByte((byte)value);     
        }
        // the next sibling is only written when the pointer is set
        if ((data[start] & F1)==0) {
            NameTableEntry nextRef = findNextSibling();
            serializer.writeValue(nextRef);
        }
        {
            int value = readCode();
            serializer.writeInt(value);     
        }
        {
            String value = readValue();
            serializer.writeString(value);     
        }
        writeExtra(serializer);
    }

    /**
     * The flag byte is read first because F1 decides whether a sibling field follows. The first
     * size is only a start, e.g. 3 bytes with F1 clear and 2 with F1 set. setNextSibling,
     * setCode and setValue then resize the record to fit.
     */
    public NameTableEntry deserializeNameTableEntry(BinaryInput deserializer) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i=0; i<numflags; i++) flags[i] = deserializer.readByte(); 
        
        //// the lengths of the different field
        AbstractSession session = deserializer.getCatalog();
        int len = 1;
        if ((flags[0] & F1)==0) {
            len++;
        }
        len+=1;
        
        //// now we know the total length, we need to find a page to allocate it on
        PageNode owner = deserializer.currentOwner();
        long ps=allocateSlot(session, owner.getPageId(), len);
        
        //// load our page, and update our needed data structures
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        
        //// and copy the flags from the deserializer
        for (int i=0; i<numflags; i++) {
            // Copying the flags before readFields lets setNextSibling see F1 as it was serialized.
            data[start+i] = flags[i];
        }
        NameTableEntry object = new NameTableEntry(page, slot);
        NameTableEntryRecord store = object;
        store.readFields(deserializer, flags);
        return object;
    }

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        {
            if ((flags[0] & F1)==0) {
                //now read the pointer:
                int type = deserializer.readByte();
                NameTableEntry value;
                // A type byte of -128 stands for no sibling, and setNextSibling(null) then sets
                // F1. Any other type goes to wrapTyped, which ignores it.
                if (type == -128) {
                    value = null;
                } else {
                    NameTableEntry dummy = NameTableEntry.wrapTyped((PageHandle)null, 0, type);
                    value = dummy.deserializeNameTableEntry(deserializer);
                }
                setNextSibling(value);
            }
        }
        {
            int value = deserializer.readInt();
            setCode(value);
        }
        {
            String value = deserializer.readString();
            setValue(value);
        }
        readExtra(deserializer);
    }
}
