/*
 * Stores and edits one slotted-page record made of a node type byte, a length-prefixed string
 * value and a varlong-encoded relative node reference. create allocates and fills a record. Each
 * getter and setter first finds the record through its page slot, follows a forwarding marker to
 * another slot when the type byte is -127 or -128, and rejects an empty slot as dead. A string
 * larger than half the session limit is kept outside the record, and the record holds only its id
 * in an 8-byte value field. writeContent and deserializeInsertAfterOperation with
 * deserializeFields form a matching pair that uses the order type byte, string, reference, extra
 * data.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Base for InsertAfterOperation records. Each method reads the record's offsets from the page
 * again instead of caching them, because resizing a field can shift the record or move it
 * elsewhere.
 */
public abstract class InsertAfterRecord extends PagedNode {
    /**
     * True when assertions are disabled for this class, so every AssertionError check below is
     * skipped. The OBJECT_DEAD checks on the first lookup still run.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/InsertAfterRecord").desiredAssertionStatus();

    public InsertAfterRecord(PageHandle newPage, int i) {
        super(newPage, i);
    }

    /**
     * The record is laid out as: byte 0 holds nodetype & 127, a length varint starts at offset 1,
     * the value bytes follow, and one trailing byte is reserved for the reference field. Masking
     * keeps the type byte in 0..127, so it is never read as a -127 or -128 forwarding marker.
     * Example: a 10-byte string under a limit of 100 stays inline because 10 <= 50, and if
     * varIntSize(10) is 1, then len = 1 + 1 + 10 + 1 = 13.
     */
    public static InsertAfterOperation create(MinetraDocument owner, int nodetype, String value) {
        AbstractSession session = owner.getSession();
        int len = 1;
        int offsetvalue = len;
        int lengthvalue = 0;
        boolean bigvalue = false;
        int offsetlengthvalue = len;
        lengthvalue = PageHandle.getStringSize(value);
        // Only a size strictly above half the limit goes out of line, so a value of exactly half
        // stays inline. An out-of-line value reserves 8 bytes in the field for the stored id.
        if (lengthvalue > session.getInlineLimit() / 2) {
            bigvalue = true;
            lengthvalue = 8;
        }
        len += varIntSize(lengthvalue);
        offsetvalue = len;
        len += lengthvalue;
        int offsetreference = len;
        len++;
        // allocate returns a combined page-and-slot id, which is split into the page and slot
        // here. The record's start is then read as a short at the slot's offset.
        long ps = allocate(session, owner.getRootId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        // Zeroing the byte before the OR means no bits left over in the allocated space end up in
        // the type byte.
        data[dataPtr] = (byte) 0;
        data[dataPtr] = (byte) (data[dataPtr] | ((nodetype & 127) << 0));
        // The length varint goes right after the type byte. For an out-of-line value it records 8,
        // not the string's size.
        writeVarInt(data, dataPtr + offsetlengthvalue, lengthvalue);
        if (bigvalue) {
            // Large values are stored separately; the record keeps only the string id
            long ownerId = owner.getRootId();
            long stringId = storeString(session, ownerId, value);
            PageHandle.writeLong56(page.getDataForUpdate(), dataPtr + offsetvalue, stringId);
        } else {
            PageHandle.writeString(data, dataPtr + offsetvalue, value);
        }
        return new InsertAfterOperation(page, slot);
    }

    /**
     * Skips the type byte and the length varint. It then either loads an out-of-line string by id
     * or decodes the inline bytes up to endValue. pinPage and flushSession run before the page is
     * read.
     */
    public String getString() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no record, so the object is reported
        // dead with its class, page id and slot.
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // Real records have type bytes 0..127. A value of -128 means a zigzag varlong delta from
        // this object's id follows, and the forward id is built from it. A value of -127 takes the
        // forward id from getForwardId. In both cases the lookup moves to that page and slot, and
        // only one hop is followed.
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The target slot must be below the short read at offset 27 of the target page.
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int ds = dataPtr;
        ds++;
        int lengthValue = readVarInt(data, ds);
        ds += varIntSize(lengthValue);
        int endValue = ds + lengthValue;
        // A zero first byte with a nonzero length marks an out-of-line string id, which must take
        // 8 bytes. The endValue > ds test keeps an empty inline string (length 0) from being
        // misread through the byte that follows it.
        if (data[ds] == (byte) 0 && endValue > ds) {
            if (!assertionsDisabled && endValue - ds != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, ds);
            return loadString(getSession(), stringId);
        }
        return PageHandle.readString(data, ds, endValue);
    }

    /**
     * Rewrites the value field in place and resizes it to fit. oldlen covers the length varint
     * plus the old value bytes, and the new size is worked out the same way before any bytes move.
     */
    private void setString(String newValue) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long markerId = 0L;
        int fs = dataPtr;
        fs++;
        fo = fs;
        int lengthValue = readVarInt(data, fo);
        int lengthlengthValue = varIntSize(lengthValue);
        int stringstarts = fo + lengthlengthValue;
        oldlen = lengthlengthValue + lengthValue;
        // Keeps the id of an existing out-of-line string so it can be reused or released below. It
        // stays 0 for an inline value.
        if (data[stringstarts] == (byte) 0 && lengthValue > 0) {
            markerId = PageHandle.readLong56(data, stringstarts);
        }
        int insharedBytes = PageHandle.getStringSize(newValue);
        boolean sharedString = false;
        // The new value goes out of line when its size exceeds half of getSessionLevel(). Its
        // field then takes 8 bytes plus the length varint.
        if (insharedBytes > getSessionLevel() / 2) {
            sharedString = true;
            insharedBytes = 8;
        }
        int newLength = insharedBytes;
        int newLengthSize = varIntSize(newLength);
        insharedBytes += newLengthSize;
        // Example: an old inline "abc" takes 1 + 3 = 4 bytes if its length varint is one byte. A
        // new 1-byte value needs 2, so removeRange drops 2 bytes at fo. When insertGap returns
        // false, the gap fitted in place and fo is still valid.
        if (insharedBytes < oldlen) {
            removeRange(data, slot, fo, oldlen - insharedBytes);
        } else if (insharedBytes > oldlen && insertGap(data, slot, fo, insharedBytes - oldlen)) {
            // The record moved; locate it again and restore the field offset
            int relative = fo - dataPtr;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (dataEnd <= dataPtr) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[dataPtr] <= -127) {
                long forwardId = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
                slotpage = pageAt(forwardId);
                data = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                dataPtr = PageHandle.readShort(data, offset);
                dataEnd = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && dataEnd <= dataPtr) {
                    throw new AssertionError();
                }
            }
            fo = dataPtr + relative;
        }
        // An out-of-line value always records length 8, so overwriting an existing stored string
        // leaves the field the same size.
        writeVarInt(data, fo, newLength);
        fo += newLengthSize;
        if (sharedString) {
            // Reusing markerId keeps the id already written in the record, so only the stored
            // string changes. Otherwise a new string is stored and its id is written at fo.
            if (markerId != 0L) {
                overwriteString(getSession(), getOwnerId(), markerId, newValue);
            } else {
                long newMarkerId = storeString(getSession(), getOwnerId(), newValue);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, newMarkerId);
            }
        } else {
            // When an out-of-line value becomes inline, the old stored string is released first.
            // The page buffer is then fetched again before the inline bytes are written.
            if (markerId != 0L) {
                releaseString(getSession(), getOwnerId(), markerId);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, newValue);
        }
    }

    /**
     * Reads the reference field that follows the value. The value is skipped by its varint size
     * plus its length, and the varlong is zigzag-decoded into a delta from this object's id. An
     * encoded 0 means no node. Example: object 100 referring to object 95 has a delta of -5, which
     * is stored as 9.
     */
    public DomNode getInsertedNode() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int fs = dataPtr;
        fs++;
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        long encoded = readVarLong(data, fs);
        if (encoded == 0L) {
            return null;
        }
        long diffId = zigzagDecode(encoded);
        long id = getObjectId() + diffId;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.create(idpage, idslot);
    }

    /**
     * Takes the write lock through checkWritable, then stores newValue as a zigzag delta from this
     * object's id, or 0 for null. A self-reference would also encode as 0, which is why the delta
     * must be nonzero. Resizing follows the same remove-or-insert pattern as setString.
     */
    public void setReference(DomNode newValue) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = dataPtr;
        fs++;
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fo = fs;
        // oldlen is the byte count of the current varlong. The size of the new encoding decides
        // whether bytes are removed, inserted or left alone.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (newValue == null) {
            encoded = 0L;
        } else {
            long diff = newValue.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int neededBytes = varLongSize(encoded);
        if (neededBytes < oldlen) {
            removeRange(data, slot, fo, oldlen - neededBytes);
        } else if (neededBytes > oldlen && insertGap(data, slot, fo, neededBytes - oldlen)) {
            // The record moved; locate it again and restore the field offset
            int relative = fo - dataPtr;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (dataEnd <= dataPtr) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[dataPtr] <= -127) {
                long forwardId = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
                slotpage = pageAt(forwardId);
                data = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                dataPtr = PageHandle.readShort(data, offset);
                dataEnd = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && dataEnd <= dataPtr) {
                    throw new AssertionError();
                }
            }
            fo = dataPtr + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Uses the same encoding and resizing as setReference but without checkWritable.
     * deserializeFields calls it while filling a newly allocated record.
     */
    private void replaceReference(DomNode newValue) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = dataPtr;
        fs++;
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (newValue == null) {
            encoded = 0L;
        } else {
            long diff = newValue.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int neededBytes = varLongSize(encoded);
        if (neededBytes < oldlen) {
            removeRange(data, slot, fo, oldlen - neededBytes);
        } else if (neededBytes > oldlen && insertGap(data, slot, fo, neededBytes - oldlen)) {
            // The record moved; locate it again and restore the field offset
            int relative = fo - dataPtr;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (dataEnd <= dataPtr) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[dataPtr] <= -127) {
                long forwardId = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
                slotpage = pageAt(forwardId);
                data = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                dataPtr = PageHandle.readShort(data, offset);
                dataEnd = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && dataEnd <= dataPtr) {
                    throw new AssertionError();
                }
            }
            fo = dataPtr + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Releases an out-of-line string before the record is deleted; an inline value needs nothing.
     * The method only reads the page.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        int fs = dataPtr + 1;
        int offsetmarkerId = fs;
        int lengthValue = readVarInt(data, fs);
        offsetmarkerId += varIntSize(lengthValue);
        // Uses the same out-of-line marker test as getString, so only a stored id triggers
        // releaseString.
        if (data[offsetmarkerId] == (byte) 0 && lengthValue > 0) {
            if (!assertionsDisabled && lengthValue != 8) {
                throw new AssertionError(lengthValue);
            }
            long markerId = PageHandle.readLong56(data, offsetmarkerId);
            releaseString(getSession(), getOwnerId(), markerId);
        }
    }

    /**
     * Writes the raw type byte, then the string and node from getString and getInsertedNode, then
     * writeExtra. Those two calls each resolve the record again, including any forward, instead of
     * reusing the offsets found here.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        int dataEnd = PageHandle.readShort(data, offset - 2);
        if (dataEnd <= dataPtr) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[dataPtr] <= -127) {
            long refps = data[dataPtr] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, dataPtr + 1)) : getReference();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            dataPtr = PageHandle.readShort(data, offset);
            dataEnd = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && dataEnd <= dataPtr) {
                throw new AssertionError();
            }
        }
        // The write order here (type byte, string value, reference, extra data) must match the
        // read order in deserializeInsertAfterOperation and deserializeFields.
        int i = dataPtr;
        // The type byte comes from the resolved record, so a forwarded record yields the target
        // slot's type.
        int nodetype = data[i];
        serializer.writeByte((byte) nodetype);
        i++;
        String key = getString();
        serializer.writeString(key);
        DomNode reference = getInsertedNode();
        serializer.writeNode(reference);
        writeExtra(serializer);
    }

    /**
     * Rebuilds a record from serialized input. It reads one flag byte and allocates 3 bytes, one
     * each for the type byte, the length field and the reference field. It copies the flag byte in
     * as the type byte, then lets deserializeFields grow the fields to their real sizes.
     */
    public InsertAfterOperation deserializeInsertAfterOperation(BinaryInput deserializer) throws IOException {
        int lengthflags = 1;
        byte[] flags = new byte[lengthflags];
        for (int i = 0; i < lengthflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        int lengthdata = 1;
        lengthdata++;
        lengthdata++;
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getRootId(), lengthdata);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int dataPtr = PageHandle.readShort(data, offset);
        for (int i2 = 0; i2 < lengthflags; i2++) {
            data[dataPtr + i2] = flags[i2];
        }
        InsertAfterOperation myInstance = new InsertAfterOperation(page, slot);
        InsertAfterRecord store = myInstance;
        // Runs after the type byte is written, because setString and replaceReference test that
        // byte for a forwarding marker when they find the record.
        store.deserializeFields(deserializer, flags);
        return myInstance;
    }

    /**
     * Reads in the order writeContent writes. A type byte of -128 stands for a null reference. Any
     * other type makes a placeholder DomNode of that type, whose deserialize18 reads the actual
     * node.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
        String tmp0 = deserializer.readString();
        setString(tmp0);
        int reftype = deserializer.readByte();
        DomNode ref;
        if (reftype == -128) {
            ref = null;
        } else {
            DomNode dummy = DomNode.createForType(null, 0, reftype);
            ref = dummy.deserialize18(deserializer);
        }
        replaceReference(ref);
        readExtra(deserializer);
    }

    public SlotOperation readRecord(BinaryInput input) throws IOException {
        // Every record read from input is allocated fresh under the deserializer's current owner.
        return deserializeInsertAfterOperation(input);
    }

    // The accessors above reach the record helpers under these names.

    private long getReference() {
        // Gives the forward id that is followed when a record's type byte is -127.
        return getForwardId();
    }

    private static String loadString(AbstractSession session, long stringId) {
        // Loads an out-of-line string by the id stored in a value field.
        return readString(session, stringId);
    }

    private static long storeString(AbstractSession session, long ownerId, String value) {
        // Stores an out-of-line string under the owner and returns the id that the record keeps in
        // its 8-byte value field.
        return writeString(session, ownerId, value);
    }
    private void checkWritable() {
        // Makes sure the write lock is held before setReference changes the record.
        ensureWriteLock();
    }
}
