/*
 * Keeps an array of object ids in one page slot, as a type byte, a varint capacity and a zigzag
 * varlong tree id stored relative to this object's id, while the elements themselves live in a
 * tree reached through inherited helpers (growTree, elementAt, the four-argument setElement,
 * freeTree). Every instance method first resolves its slot, follows one forward hop when the type
 * byte is -128 or -127, and throws OBJECT_DEAD when the slot holds no bytes. Capacity only grows,
 * in steps of 32, through ensureCapacity. writeContent emits type, capacity, one operation per
 * slot and the extra data. deserializeUpdateQuery allocates a fresh record, copies the type and
 * then lets readElements grow and fill it in that same order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A persistent array of slot objects, whose elements are kept in a tree of pages.
 */
public abstract class PersistentArray extends PageNode
{
    public PersistentArray(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps the slot on the given page as a VersionRef.
     */
    public static UpdateQuery forSlot(PageHandle page, int id)
    {
        // Only wraps the page and slot; nothing is read or checked until a method resolves the
        // slot.
        return new UpdateQuery(page, id);
    }

    /**
     * Wraps the slot on the given page as a VersionRef; the type is not used.
     */
    public static UpdateQuery wrapTyped( PageHandle page, int id, int classSpecId )
    {
        return new UpdateQuery(page, id);
    }

    /**
     * Allocates an empty PersistentArray on the given owner and returns a new instance of
     * VersionRef that represents it.
     */
    public static UpdateQuery allocate(MinetraDocument owner)
    {
        AbstractSession session = owner.getSession();

        // The record needs one type byte plus room for the capacity and tree-id fields that the
        // readers expect after it, hence 3 bytes.
        int len = 1;
        len = len + 2;
        
        // The returned id is split by loadPage and slotOf into the page and the slot on it.
        long id = allocate(session, owner.getOwnerId(), len);
        
        PageHandle page = loadPage(session, id);
        int slot = slotOf(id);
        byte data[] = page.getDataForUpdate();
        int fo = slotOffset(data, slot);

        int so = PageHandle.readShort(data, fo);

        // Type 127 lies above the forward markers -128 and -127, so readers use this record in
        // place instead of following a pointer.
        data[so] = 127;
        
        return new UpdateQuery(page, slot);
    }

    /**
     * Returns the current capacity of this array.
     */
    public int getCapacity()
    {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int fo = slotOffset(data, slot);
        // The slot table entry at fo gives the record's start offset, and the short two bytes
        // before it gives its end offset.
        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);

        // eo > so means the slot still holds bytes; an empty slot falls through to OBJECT_DEAD.
        if( eo > so )
        {
            // Type bytes -128 and -127 mark a record moved elsewhere: -128 is followed by a zigzag
            // varlong giving the target id relative to this object's id, and -127 takes the target
            // from getForwardId. One hop is followed and the offsets are read again at the target.
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.readData();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;
                
                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            // The capacity varint starts directly after the type byte.
            int to = so + 1;
            
            return readVarInt(data, to);
        }

        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }

    /**
     * Grows the capacity of this array by 32 and grows the backing tree accordingly.
     */
    private void growCapacity()
    {
        // Get the current length
        PageHandle page = getPage();
        // Write access is taken at the start because the record is rewritten in place further
        // down.
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int fo = slotOffset(data, slot);

        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);
        
        if( eo > so )
        {
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.getDataForUpdate();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;
                
                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            int to = so + 1;
            int length = readVarInt(data, to);
            int tl = varIntSizeAt(data, to);

            // A stored 0 means no tree exists yet, and growTree then receives tree id 0; any other
            // value is a zigzag delta from this object's id.
            long rootDiff = readVarLong(data, to + tl);
            long treeId = 0;
            if( rootDiff != 0 )
            {
                treeId = getObjectId() + zigzagDecode(rootDiff);
            }
            
            // Capacity always grows by 32: 0 becomes 32, and 32 becomes 64.
            int newLength = length + 32;
            // tp is the capacity field's offset inside the record (1 here), kept so the field can
            // be found again if the record moves.
            int tp = to - so;
            // growTree gets the old capacity and tree id and returns the tree id to store. Because
            // it can change pages, the slot is resolved again below before anything is written.
            long newTreeId = growTree(length, treeId);

            // Look up the slot again after growing the tree
            page = getPage();
            data = page.getDataForUpdate();
            slot = getSlot();
            fo = slotOffset(data, slot);
            
            so = PageHandle.readShort(data, fo);
            eo = PageHandle.readShort(data, fo - 2);

            if( eo > so )
            {
                if( data[so] <= -127 )
                {
                    long ptr;
                    
                    if( data[so] == -128 )
                    {
                        ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                    }
                    else
                    {
                        ptr = getReferencePosition();
                    }
                    
                    page = pageAt(ptr);
                    data = page.getDataForUpdate();
                    slot = slotOf(ptr);

                    assert slot < PageHandle.readShort(data, 27) : slot;
                    
                    fo = slotOffset(data, slot);
                    so = PageHandle.readShort(data, fo);
                    eo = PageHandle.readShort(data, fo - 2);
                    
                    assert eo > so;
                }
                
                to = so + tp;
                // The new tree id is stored in the same relative zigzag form that the readers
                // decode.
                long newId = zigzagEncode(newTreeId - getObjectId());
                
                // tl2 is the byte width of both fields as stored now and tl3 their width after the
                // rewrite. The record is narrowed or widened by the difference first, so the new
                // values neither overrun nor leave stale bytes behind. For example, if only the
                // capacity varint needs one more byte, insertGap opens a one-byte gap at to.
                int tl2 = tl + varLongSize(rootDiff);
                int newTl = varIntWidth(newLength);
                int tl3 = newTl + varLongSize(newId);

                // Write the new length and id of the tree to the array
                if( tl3 < tl2 )
                {
                    removeRange(data, slot, to, tl2 - tl3);
                }
                else if( tl3 > tl2 )
                {
                    // When insertGap returns true the slot is resolved once more and to is rebuilt
                    // from tp, as after growTree; otherwise the current offsets are used
                    // unchanged.
                    if( insertGap(data, slot, to, tl3 - tl2) )
                    {
                        tp = to - so;

                        page = getPage();
                        data = page.getDataForUpdate();
                        slot = getSlot();
                        fo = slotOffset(data, slot);
                        
                        so = PageHandle.readShort(data, fo);
                        eo = PageHandle.readShort(data, fo - 2);
                        
                        if( eo > so )
                        {
                            if( data[so] <= -127 )
                            {
                                long ptr;

                                if( data[so] == -128 )
                                {
                                    ptr = getObjectId() +
                                        zigzagDecode(readVarLong(data, so + 1));
                                }
                                else
                                {
                                    ptr = getReferencePosition();
                                }
                                
                                page = pageAt(ptr);
                                data = page.getDataForUpdate();
                                slot = slotOf(ptr);

                                assert slot < PageHandle.readShort(data, 27) : slot;
                                
                                fo = slotOffset(data, slot);
                                so = PageHandle.readShort(data, fo);
                                eo = PageHandle.readShort(data, fo - 2);
                                
                                assert eo > so;
                            }

                            to = so + tp;
                        }
                        else
                        {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                        }
                    }
                }

                // The capacity goes first, and the tree id follows right after the capacity's new
                // width newTl.
                writeVarInt(data, to, newLength);
                writeVarLong(data, to + newTl, newId);
                
                return;
            }

            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }

    /**
     * Re-reads the capacity each round and stops once it is at least index. From 0, index 70 needs
     * three growths (to 96) and index 64 needs two.
     */
    public void ensureCapacity(int index)
    {
        while( getCapacity() < index )
        {
            growCapacity();
        }
    }
    
    /**
     * Returns the element at index, or null when elementAt yields object id 0 for that position;
     * index is handed to elementAt without a range check here.
     */
    public SlotOperation getElement(int index)
    {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int fo = slotOffset(data, slot);
        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);
        
        if( eo > so )
        {
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.readData();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;
                
                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            int to = so + 1;
            // Despite its name, tl holds the capacity, which elementAt needs together with the
            // tree id to walk the tree.
            int tl = readVarInt(data, to);
            to += varIntSizeAt(data, to);

            long treeId = readVarLong(data, to);
            if( treeId != 0 )
            {
                treeId = getObjectId() + zigzagDecode(treeId);
            }
            
            // elementAt receives the absolute tree id, or 0 when no tree has been built.
            long id = elementAt(tl, treeId, index);
            if( id != 0 )
            {
                page = pageAt(id);
                slot = slotOf(id);

                return SlotOperation.forSlot(page, slot);
            }

            return null;
        }

        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }

    /**
     * Stores the object id of value at index; null stores 0, which getElement reads back as null.
     * The capacity is not grown here; readElements calls ensureCapacity before setting.
     */
    public void setElement(int index, SlotOperation value)
    {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int fo = slotOffset(data, slot);
        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);

        if( eo > so )
        {
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.readData();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;

                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            int to = so + 1;
            
            int length = readVarInt(data, to);
            to += varIntSizeAt(data, to);

            long treeId = readVarLong(data, to);
            if( treeId != 0 )
            {
                treeId = getObjectId() + zigzagDecode(treeId);
            }
            
            long id = ((value == null) ? 0 : value.getObjectId());
            // The four-argument setElement overload stores id at index in the tree described by
            // the capacity and tree id.
            setElement(length, treeId, index, id);
        }
        else
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
    }
    
    /**
     * Deletes the object of every non-null element, then frees the tree, using the capacity and
     * tree id read before the loop.
     */
    public void deleteElements()
    {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int fo = slotOffset(data, slot);
        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);

        if( eo > so )
        {
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.readData();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;
                
                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            int to = so + 1;

            int length = readVarInt(data, to);
            to += varIntSizeAt(data, to);

            long treeId = readVarLong(data, to);
            if( treeId != 0 )
            {
                treeId = getObjectId() + zigzagDecode(treeId);
            }

            // Delete the elements of the array

            for( int i = 0; i < length; i++ )
            {
                // Each getElement call resolves the slot again, so the loop does one slot lookup
                // per element.
                SlotOperation value = getElement(i);
                if( value != null )
                {
                    value.delete();
                }
            }

            // freeTree runs last because every getElement call in the loop still reads through the
            // tree.
            freeTree(length, treeId);
        }
        else
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
    }
    
    /**
     * Writes the type byte, the capacity as an int, one operation per slot including empty ones,
     * then writeExtra. deserializeUpdateQuery and readElements read back in this order.
     */
    public void writeContent(BinaryWriter serializer)
        throws IOException
    {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int fo = slotOffset(data, slot);
        int so = PageHandle.readShort(data, fo);
        int eo = PageHandle.readShort(data, fo - 2);

        if( eo > so )
        {
            if( data[so] <= -127 )
            {
                long ptr;

                if( data[so] == -128 )
                {
                    ptr = getObjectId() + zigzagDecode(readVarLong(data, so + 1));
                }
                else
                {
                    ptr = getReferencePosition();
                }
                
                page = pageAt(ptr);
                data = page.readData();
                slot = slotOf(ptr);

                assert slot < PageHandle.readShort(data, 27) : slot;
                
                fo = slotOffset(data, slot);
                so = PageHandle.readShort(data, fo);
                eo = PageHandle.readShort(data, fo - 2);
                
                assert eo > so;
            }

            // The raw type byte is written as stored, and deserializeUpdateQuery copies it back
            // unchanged.
            int to = so;
            int type = data[to];
            serializer.writeByte((byte) type);
            to++;

            // getCapacity resolves the slot once more to get the count rather than reading the
            // varint at to.
            int length = getCapacity();
            serializer.writeInt(length);

            for( int i = 0; i < length; i++ )
            {
                SlotOperation value = getElement(i);
                serializer.writeOperation(value);
            }
            
            writeExtra(serializer);
        }
        else
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
    }
    
    public UpdateQuery deserializeUpdateQuery(BinaryInput deserializer) 
        throws IOException
    {
        // The serialized header is only the single type byte that writeContent writes first.
        byte data0[] = new byte[1];

        for( int i = 0; i < data0.length; i++ )
        {
            data0[i] = deserializer.readByte();
        }
        
        AbstractSession session = deserializer.getCatalog();
        
        // Same 3-byte record as allocate: the type byte plus the two fields that ensureCapacity
        // later rewrites.
        int len = 1;
        len = len + 2;
        
        PageNode owner = deserializer.currentOwner();
        
        // Unlike allocate(MinetraDocument), which passes getOwnerId, this call passes the page id
        // of the deserializer's current owner.
        long id = allocate(session, owner.getPageId(), len);
        
        PageHandle page = loadPage(session, id);
        int slot = slotOf(id);
        byte data[] = page.getDataForUpdate(); 
        int fo = slotOffset(data, slot);
        int so = PageHandle.readShort(data, fo); 
        
        // Only the type byte is copied; the capacity and tree id are set through ensureCapacity in
        // readElements.
        for( int i = 0; i < data0.length; i++ )
        {
            data[so + i] = data0[i];
        }
        
        // UpdateQuery is a PersistentArray subtype, so readElements runs directly on the new
        // record.
        UpdateQuery value = new UpdateQuery(page, slot);
        PersistentArray store = value;
        store.readElements(deserializer, data0);
        
        return value;
    }

    private void readElements(BinaryInput deserializer, byte data[])
        throws IOException
    {
        // Get the array length
        int length = deserializer.readInt();

        // Growing first means every index below length fits when setElement runs; a length of 0 or
        // less grows nothing and reads no elements.
        ensureCapacity(length);

        // Fill the array with data
        
        for( int i = 0; i < length; i++ )
        {
            // A type of (byte) 0x80, that is -128, marks an empty slot, and nothing is stored for
            // it.
            int type = deserializer.readByte();

            if( type != (byte) 0x80 )
            {
                // The placeholder operation has no page and serves only to pick the reader for
                // this type; readFrom returns the value that is actually stored.
                SlotOperation dummy = SlotOperation.createOperation((PageHandle) null, 0, type);
                SlotOperation value = dummy.readFrom(deserializer);
                setElement(i, value);
            }
        }
        
        // readExtra comes after all elements, matching writeExtra's place at the end of
        // writeContent.
        readExtra(deserializer);
    }

    // Callers open these records under these names too.

    public static UpdateQuery open(PageHandle page, int id)
    {
        return forSlot(page, id);
    }

    public static UpdateQuery openTyped(PageHandle page, int id, int classSpecId)
    {
        return wrapTyped(page, id, classSpecId);
    }

    public UpdateQuery readRecord(BinaryInput deserializer) throws IOException
    {
        return deserializeUpdateQuery(deserializer);
    }

    /**
     * Gives the forward target for records whose type byte is -127.
     */
    private long getReferencePosition() {
        return getForwardId();
    }

    private static int varIntWidth(int value) {
        return varIntSize(value);
    }
}
