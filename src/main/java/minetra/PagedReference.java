/*
 * Stores a small record in a page slot: a header byte, an optional node reference and an object
 * reference, each reference kept as a zigzag-encoded variable-length difference from this record's
 * own object id. Every accessor first resolves the slot from the slot table, fails with
 * OBJECT_DEAD when its byte range is empty, and follows one redirect when the header marks the
 * slot as moved. Setters resize a field with removeRange or insertGap before writing it.
 * writeContent and deserializeNodeHandle mirror each other: header, node reference when bit 0x40
 * is clear, object reference, then extra data.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PagedReference
    extends Cursor<BaseIndex>
{
    public PagedReference( PageHandle page, int pos )
    {
        super(page, pos);
    }

    /**
     * Builds a handle over page and slot without reading or checking the slot's bytes.
     */
    public static NodeHandle forSlot( PageHandle page, int slot )
    {
        return new NodeHandle( page, slot );
    }
    /**
     * The type argument is not used, so the result equals that of forSlot.
     */
    public static NodeHandle newTypedReference( PageHandle page, int slot, int type)
    {
        return new NodeHandle( page, slot );
    }
    /**
     * Gives the same handle as forSlot.
     */
    public static NodeHandle ofPage( PageHandle page, int slot )
    {
        return new NodeHandle( page, slot );
    }

    /**
     * As with openTyped below, type plays no part in the handle that is built.
     */
    public static NodeHandle create( PageHandle page, int slot, int type )
    {
        return new NodeHandle( page, slot );
    }

    public static NodeHandle openTyped( PageHandle page, int slot, int type )
    {
        return new NodeHandle( page, slot );
    }

    /**
     * Allocates a record of len bytes in owner's session under its owner id, then sets the header
     * to 63 with bit 0x40 added, that is 127, so getReference on the new record returns null. Only
     * the header byte is written here; the second byte is not touched.
     */
    public static NodeHandle createReference( AbstractNodeDocument owner )
    {
        AbstractSession session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetIndex = len;
        // len ends at 2: the header byte plus one more.
        len++;
        long ps = allocate( session, owner.getOwnerId(), len );
        PageHandle page = loadPage(session, ps);
        // The slot number comes from the allocated position ps, and the page from loadPage on that
        // same position.
        int slot = slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        // The slot table entry at offset holds the record's start, and the short two bytes earlier
        // holds its end, as the readers below also use.
        int start = PageHandle.readShort(data, offset);
        data[start] = 63;
        data[start] |= 64;
        return new NodeHandle( page, slot );
    }
    /**
     * Returns the node this record points to, or null when bit 0x40 of the header is set. The
     * stored varint is zigzag-decoded and added to this record's object id: a stored 3 decodes to
     * -2, so a record with id 100 points to id 98, whose page and slot come from pageAt and
     * slotOf.
     */
    public NodeHandle getReference()
    {
        checkReadable();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An empty or reversed byte range means the slot no longer holds a record; the error text
        // names the class, page id and slot.
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 marks a slot that was moved to another place
        if(data[start] <= -127)
        {
            // A -127 header takes the target position from getRefBase; a -128 header holds it as a
            // zigzag varint difference right after the header, added to this object id.
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The target slot is read directly with no check for a further redirect, so a chain of
            // moves is not followed.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x40 of the header byte marks a null node reference
        if((data[start] & 64) != 0)
        {
            return null;
        } else
        {
            int fs = start;
            // The reference field starts at the byte right after the header.
            fs++;
            long d = readVarLong(data, fs);
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return NodeHandle.forSlot( idpage, idslot );
        }
    }
    /**
     * Writes value as the node reference. Null sets bit 0x40 and deletes any stored bytes;
     * otherwise the bit is cleared, the id difference is zigzag-encoded, and the field is shrunk
     * or grown to the new varint size before the value is written at its start.
     */
    public void setReference( NodeHandle value )
    {
        getListValue();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // fo of 0 means the field was absent, so there are no old bytes and the field goes right
        // after the header.
        int fo = 0;
        int oldlen = 0;
        // Clearing bit 0x40 up front serves the non-null path; the null path sets it again below.
        // The mask keeps every other header bit.
        if((data[start] & 64) != 0)
            data[start] &= 0xffffffbf;
        else
        {
            fo = start + 1;
            oldlen = varLongSizeAt(data, fo);
        }
        if(value == null)
        {
            data[start] |= 64;
            // When the field was already absent there are no bytes to remove.
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // A zero difference would point the record at itself and would also encode to 0.
        assert diff != 0L : diff;
        // Zigzag maps -1 to 1, 1 to 2 and -2 to 3, keeping small differences of either sign short.
        long val = zigzagEncode(diff);
        if(fo == 0)
            fo = start + 1;
        int len = varLongSize(val);
        // For example, going from a 2-byte to a 1-byte value removes one byte at fo, and
        // writeVarLong then overwrites the byte left there.
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen)
        {
            // Growing the field may move the slot, so locate it again
            if(insertGap(data, slot, fo, len - oldlen))
            {
                // The field's distance from the record start survives the move, while the old
                // absolute offsets do not.
                int relative = fo - start;
                // The page, data array and slot are all taken again because the earlier ones may
                // no longer describe where the record lives.
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if(data[start] <= -127)
                {
                    long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        // By now the field at fo is exactly len bytes, so the write does not spill into the bytes
        // that follow.
        writeVarLong(data, fo, val);
    }

    /**
     * Same steps as setReference but without getListValue. It is used by readValues to fill a
     * newly allocated record.
     */
    private void writeReference(NodeHandle value)
    {
        // Takes the data for update from the start, since the record is changed in place.
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        if((data[start] & 64) != 0)
            data[start] &= 0xffffffbf;
        else
        {
            fo = start + 1;
            oldlen = varLongSizeAt(data, fo);
        }
        // A null read during load sets bit 0x40 again and removes the bytes deserializeNodeHandle
        // reserved for the field.
        if(value == null)
        {
            data[start] |= 64;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long val = zigzagEncode(diff);
        if(fo == 0)
            fo = start + 1;
        int len = varLongSize(val);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen)
        {
            if(insertGap(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if(data[start] <= -127)
                {
                    long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        writeVarLong(data, fo, val);
    }

    /**
     * Returns the object reference, or null when the stored value is 0; the setters assert against
     * a zero difference, so 0 can stand for null. The field sits after the node reference when bit
     * 0x40 is clear and straight after the header when it is set; e.g. with the bit clear and a
     * 1-byte node field it is read at start + 2.
     */
    public BaseIndex getObjectReference()
    {
        checkReadable();
        ensureReadLock();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        fs++;
        // Skip the node reference field when it is present
        if((data[start] & 64) == 0)
        {
            // varLongSizeAt gives the byte length of the node field so it can be stepped over.
            int refLen = varLongSizeAt(data, fs);
            fs += refLen;
        }
        long d = readVarLong(data, fs);
        if(d == 0L)
            return null;
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return BaseIndex.forSlot( idpage, idslot );
    }
    /**
     * Writes value as the object reference. Unlike the node field, this one is never removed: null
     * is stored as the value 0, so only the field's size changes and no header bit is touched.
     */
    public void setObjectReference( BaseIndex value )
    {
        getListValue();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs++;
        if((data[start] & 64) == 0)
        {
            int refLen = varLongSizeAt(data, fs);
            fs += refLen;
        }
        // fo is where the object field starts after the optional node field; its old size decides
        // how many bytes to add or remove.
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long val;
        if(value == null)
        {
            val = 0L;
        } else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            val = zigzagEncode(diff);
        }
        int len = varLongSize(val);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen)
        {
            if(insertGap(data, slot, fo, len - oldlen))
            {
                // The same move-proof relative offset as in setReference finds the field again
                // after insertGap moved the slot.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if(data[start] <= -127)
                {
                    long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        writeVarLong(data, fo, val);
    }

    /**
     * Same steps as setObjectReference but without getListValue; used while deserializing.
     */
    private void writeObjectReference(BaseIndex value)
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs++;
        if((data[start] & 64) == 0)
        {
            int refLen = varLongSizeAt(data, fs);
            fs += refLen;
        }
        fo = fs;
        // During load this reads the length of whatever varint the reserved byte holds.
        oldlen = varLongSizeAt(data, fo);
        long val;
        if(value == null)
        {
            val = 0L;
        } else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            val = zigzagEncode(diff);
        }
        int len = varLongSize(val);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen)
        {
            if(insertGap(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if(data[start] <= -127)
                {
                    long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        writeVarLong(data, fo, val);
    }

    /**
     * Serializes this record in the order deserializeNodeHandle reads it: the raw header byte, the
     * node reference when bit 0x40 is clear, the object reference, then writeExtra. The references
     * are fetched through getReference and getObjectReference, which resolve the slot and take the
     * read lock again, so writeValue receives resolved objects rather than stored differences.
     */
    public void writeContent(BinaryWriter serializer)
        throws IOException
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] != -128 ? getRefBase() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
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
        byte header = data[fs++];
        serializer.writeByte(header);
        // data[fs - 1] is the header byte just written.
        if((data[fs - 1] & 64) == 0)
        {
            NodeHandle value = getReference();
            serializer.writeValue(value);
        }
        BaseIndex value = getObjectReference();
        serializer.writeValue(value);
        writeExtra(serializer);
    }

    /**
     * Same as deserialize below; both hand the work to deserializeNodeHandle.
     */
    public NodeHandle readFrom(BinaryInput deserializer) throws IOException
    {
        return deserializeNodeHandle(deserializer);
    }

    public NodeHandle deserialize(BinaryInput deserializer) throws IOException
    {
        return deserializeNodeHandle(deserializer);
    }

    /**
     * Reads one header byte, allocates a record for the deserializer's current owner, copies the
     * header in and lets readValues fill the fields. len counts the header, one byte for the node
     * field when bit 0x40 is clear and one for the object field, so a clear bit gives 3 and a set
     * bit gives 2; fields that need more bytes are widened later by insertGap.
     */
    public NodeHandle deserializeNodeHandle(BinaryInput deserializer)
        throws IOException
    {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for (int i=0; i<numflags; i++) flags[i] = deserializer.readByte();
        AbstractSession session = deserializer.getCatalog();
        int len = 1;
        if((flags[0] & 64) == 0)
            len++;
        len++;
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getOwnerId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Only the header is copied here; the field bytes are written by readValues.
        for (int i=0; i<numflags; i++) data[start+i] = flags[i];
        NodeHandle object = new NodeHandle(page, slot);
        // Private members are not inherited, so readValues can only be called through a
        // PagedReference-typed reference, not through NodeHandle.
        PagedReference store = object;
        store.readValues(deserializer, flags);
        return object;
    }
    /**
     * Reads fields in writeContent's order. A type byte of -128 gives null; any other type builds
     * a placeholder of that type whose deserialize method reads the nested record, and the write
     * methods then store the loaded object's id as a difference.
     */
    private void readValues( BinaryInput deserializer, byte flags[] )
        throws IOException
    {
        if((flags[0] & 64) == 0)
        {
            int type = deserializer.readByte();
            NodeHandle value;
            if(type == -128)
            {
                value = null;
            } else
            {
                // The placeholder has no page and only carries the type used to dispatch
                // deserializeNodeHandle.
                NodeHandle dummy = NodeHandle.newTypedReference( (PageHandle) null, 0, type );
                value = dummy.deserializeNodeHandle(deserializer);
            }
            writeReference(value);
        }
        // The object field is always read, whether or not the node field was present.
        int type = deserializer.readByte();
        BaseIndex value;
        if(type == -128)
        {
            value = null;
        } else
        {
            BaseIndex dummy = BaseIndex.createIndex( (PageHandle) null, 0, type );
            value = dummy.readIndex(deserializer);
        }
        writeObjectReference(value);
        // readExtra comes last to match writeExtra at the end of writeContent.
        readExtra(deserializer);
    }
}
