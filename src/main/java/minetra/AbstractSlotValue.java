/*
 * Reads and rewrites a B-tree key part stored as a variable-length record in a page slot. The
 * record is a header byte of flags, an optional varint key type, and an optional zigzag varlong
 * distance from this object's id to its value object. allocate creates a record with no value;
 * getKeyType and getValue decode it; setValue rewrites the flags and grows or shrinks the distance
 * bytes in place; writeContent serializes it. Each of getKeyType, getValue, setValue and
 * writeContent finds the record's bytes through the slot table, fails if the slot is empty, and
 * follows one forwarding step when the header marks the record as moved.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Header flag bits used throughout: 0x40 means key type 0 with no key-type bytes, 0x20 means no
 * value, and 0x10 means the value is the object whose id is one greater. With neither 0x20 nor
 * 0x10 set, a distance is stored after the key type.
 */
public abstract class AbstractSlotValue
        extends CompositeKeyPart
{
    public AbstractSlotValue(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps the given page and slot without reading the record, so a dead or moved slot is only
     * noticed when an accessor runs.
     */
    public static BTreeKeyPart of(PageHandle page, int slot)
    {
        return new BTreeKeyPart(page, slot);
    }

    /**
     * Builds a record of only the header byte plus, for a nonzero keyType, its varint. No distance
     * bytes are reserved because the record starts with the no-value flag set; setValue inserts
     * them when needed.
     */
    public static BTreeKeyPart allocate(BTree owner, int keyType)
    {
        final AbstractSession session = owner.getSession();
        int len = 1;
        int offsetKeyType = len;
        if (keyType != 0)
            len += varIntSize(keyType);
        int offsetNext = len;
        // layout: type byte, then KeyType as a varint unless it is 0,
        // then the zigzag-encoded distance to the value node
        final long ps = allocateSlot(session, owner.getRootId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        data[start] = 15;
        if (keyType == 0)
            data[start] |= 0x40; // empty key
        else
            AbstractSlotValue.writeVarInt(data, start + offsetKeyType, keyType);
        // Value = None
        data[start] |= 0x20;
        return new BTreeKeyPart(page, slot);
    }

    /**
     * Returns 0 when the header has 0x40 set, otherwise decodes the varint right after the header
     * byte, so key type 0 and an absent key type read the same.
     */
    public int getKeyType()
    {
        validate();
        pinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An end offset not above the start means the slot holds no bytes, which is reported as a
        // dead object naming the class, page id and slot.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                     + "("
                                     + getPageId()
                                     + ", "
                                     + getSlot()
                                     + ")");
        // Header values -128 and -127 mark a moved record: -128 is followed by a zigzag varlong
        // added to this object's id, while -127 takes the id from getForwardId. Only one hop is
        // followed, and the target is asserted to be a live record.
        if (data[start] <= -127) // Moved to a different
        // place
        {
            final long refps = (data[start] == -128) ? getObjectId() +
                               zigzagDecode(readVarLong(data, start + 1)) :
                               readPointer();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        boolean emptyKey = (data[start] & 0x40) != 0;
        if (emptyKey)
            return 0;
        int fs = start;
        return readVarInt(data, ++fs);
    }

    /**
     * Returns null under the no-value flag. Otherwise it adds a distance to this object's id: 1
     * under flag 0x10, or else the decoded varlong stored after the key type. A stored distance of
     * -2 on object 100 yields the part at id 98.
     */
    public BTreeKeyPart getValue()
    {
        validate();
        pinPage();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                     + "("
                                     + getPageId()
                                     + ", "
                                     + getSlot()
                                     + ")");
        }

        if (data[start] <= -127) // Moved to a different
        // place
        {
            final long refps = (data[start] == -128) ? getObjectId() +
                               zigzagDecode(readVarLong(data, start + 1)) :
                               readPointer();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // no value
        if (((data[start]) & 0x20) != 0)
            return null;

        long diff;
        // value is the next object
        if (((data[start]) & 0x10) != 0)
            diff = 1;
        else
        {
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0)
                fs += varIntSizeAt(data, fs);
            long encoded = AbstractSlotValue.readVarLong(data, fs);
            diff = zigzagDecode(encoded);
        }
        long id = getObjectId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        return BTreeKeyPart.of(idpage, idslot);
    }

    public void setValue(BTreeKeyPart value)
    {
        // Called for its side effects: through getValue it takes the read lock, pins the page and
        // throws on a dead record before the bytes are fetched for update.
        getNextPart();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                     + "("
                                     + getPageId()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) // Moved to a different
        // place
        {
            final long refps = (data[start] == -128) ? getObjectId() +
                               zigzagDecode(readVarLong(data, start + 1)) :
                               readPointer();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // oldlen stays 0 unless a stored distance exists; in that case fo marks its first byte,
        // and both drive the removal or resizing below.
        int oldlen = 0;
        int fo = 0;

        // Clears whichever value form the header currently has, so that exactly one of no-value,
        // next-object or stored distance is set again afterwards.
        if ((data[start] & 0x20) != 0)
        {
            data[start] &= ~0x20; // remove
        }
        else
        {
            if ((data[start] & 0x10) != 0)
            {
                data[start] &= ~0x10;
            }
            else // DIFF
            {

                int fs = start;
                fs++;
                if ((data[start] & 0x40) == 0)
                    fs += varIntSizeAt(data, fs);
                fo = fs;
                oldlen = varLongSizeAt(data, fo);
            }
        }
        // A null value sets the no-value flag and removes any old distance bytes, so the record
        // shrinks back.
        if (value == null)
        {
            int fs = start;
            data[fs] |= 0x20;
            if (oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // The assertion rejects a part whose value is itself, which would be distance 0.
        assert diff != 0 : diff;
        // A distance of 1 needs no bytes because the 0x10 flag alone records it, for example
        // object 100 pointing at 101.
        if (diff == 1)
        {
            int fs = start;
            data[fs] |= 0x10;
            if (oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long encoded = AbstractSlotValue.zigzagEncode(diff);
        // When no distance was stored before, fo is placed right after the header and any key-type
        // varint, which is where getValue looks for it.
        if (fo == 0)
        {
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs; // start of diff
        }

        // The byte range is resized by the difference: going from a 3-byte to a 1-byte encoding
        // removes 2 bytes at fo, and going from 0 to 2 bytes inserts 2.
        int len = varLongSize(encoded);
        if (len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else if (len > oldlen)
        {
            // When insertGap returns true, the record is located again from scratch, including the
            // forwarding step. fo is then rebuilt from its distance to the old start, since the
            // data and start read earlier may no longer match the record.
            if (insertGap(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                             + "("
                                             + getPageId()
                                             + ", "
                                             + getSlot()
                                             + ")");
                if (data[start] <= -127) // Moved to a
                // different place
                {
                    final long refps = (data[start] == -128) ? getObjectId() +
                                       zigzagDecode(readVarLong(data,
                                                                start + 1)) :
                                       readPointer();
                    slotpage = pageAt(refps);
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
        // Writes the zigzag varlong into the bytes now sized exactly for it.
        writeVarLong(data, fo, encoded);
    }

    /**
     * Emits the raw header byte, then the key type as an int when 0x40 is clear, then the value
     * node only for a stored distance, and finally writeExtra. A reader must use the header flags
     * to know which fields follow, since a next-object value writes no node.
     */
    public void writeContent(BinaryWriter serializer) throws IOException
    {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                     + "("
                                     + getPageId()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) // Moved to a different
        // place
        {
            final long refps = (data[start] == -128) ? getObjectId() +
                               zigzagDecode(readVarLong(data, start + 1)) :
                               readPointer();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) (value));

        fs++;
        if ((data[start] & 0x40) == 0)
        {
            // getKeyType and getValue each resolve the record again on their own.
            int value1 = getKeyType();
            serializer.writeInt(value1);
        }

        if ((data[start] & 0x20) == 0)
        {
            if ((data[start] & 0x10) == 0)
            {
                BTreeKeyPart value1 = getValue();
                serializer.writeNode(value1);
            }
        }
        writeExtra(serializer);
    }

    /**
     * This is the same lookup as getValue and returns null when there is no value.
     */
    public CompositeKeyPart getNextPart()
    {
        return getValue();
    }

    /**
     * Only takes the read lock; getKeyType and getValue call it before pinPage.
     */
    private void validate() {
        ensureReadLock();
    }

    /**
     * Supplies the target id for records whose header byte is -127.
     */
    private long readPointer() {
        return getForwardId();
    }
}
