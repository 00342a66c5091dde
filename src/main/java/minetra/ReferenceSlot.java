/*
 * Reads and rewrites a slotted page record made of one header byte followed by two variable-length
 * reference fields. Each field holds zigzagEncode of the target's object id minus this node's
 * object id, and 0 means null. Every accessor finds the record through the slot directory and
 * fails with OBJECT_DEAD when its byte range is empty. When the header byte is -128 or -127, it
 * follows a forwarding record to the real one. The getters pin the page and flush the session
 * first, the set methods unpin first, and the replace methods do neither. Writers resize a field
 * in place and locate the record again if insertGap reports that it moved.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Library reference slot node.
 *
 */
public abstract class ReferenceSlot extends PageNode
{
    /**
     * Binds the node to a slot on an already loaded page; no bytes are read or allocated, so a
     * dead slot is only detected when a field is accessed.
     */
    public ReferenceSlot(PageHandle page, int slot)
    {
        super(page, slot);
    }
    
    /**
     * Create a branch for the given slot.
     */
    public static Branch forSlot(PageHandle page, int slot)
    {
        // Wraps the slot without checking it; the OBJECT_DEAD check happens later, inside the
        // field accessors.
        return new Branch(page, slot);
    }
    
    /**
     * Create a branch for the given slot. The type is not used.
     */
    public static Branch createWithType(PageHandle page, int slot, int ttype)
    {
        // Gives the same Branch as forSlot would for the same page and slot.
        return new Branch(page, slot);
    }
    
    /**
     * Allocate a new branch slot for the given owner.
     */
    public static Branch createSentinel(AbstractLibraryNode owner)
    {
        // The owner supplies both the session and the page id handed to allocate for the new
        // record.
        AbstractSession session = owner.getSession();
        
        // Record length: one header byte plus one byte for each of the two reference fields, so
        // len ends at 3. The two offsets are 1 and 2, the positions of the fields after the
        // header.
        int len = 1;
        final int offsetHead = len; len += 1;
        final int offsetVersionSpace = len; len += 1;
                
        // allocate returns one long from which loadPage recovers the page and slotOf recovers the
        // slot index.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        // Taken for update because the header byte is written below.
        byte[] bytes = page.getDataForUpdate();
        int offset = slotOffset(bytes, slot);
        // The directory entry at offset holds the record's start position within the page bytes.
        int start = PageHandle.readShort(bytes, offset);
        
        // 127 is above the -127 forwarding threshold, so later reads use this record directly.
        bytes[start] = 127;
        
        return new Branch(page, slot);
    }
    
    public AbstractLibraryNode loadOwnerNode()
    {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        // Always reads slot 0 of the owner's page, whatever slot this node occupies.
        int slot = 0;
        return AbstractLibraryNode.ofPage(page, slot);
    }
    
    /**
     * Return the reference of this node, or <code>null</code> when no
     * reference is set.
     */
    public LibraryVersion getReference()
    {
        // Pins the page and flushes the session before any bytes are read.
        pinPage();
        flushSession();

        // Resolve.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        // start comes from the directory entry at offset and end from the short two bytes before
        // it; an empty or inverted range marks a removed record.
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        // The slot content is redirected to another location.
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                // Short form: the target is this object id plus the decoded difference stored
                // after the header, e.g. id 1000 and a decoded -3 gives 997.
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                // The other marker, -127, gets its target from resolveLongReference.
                refps = resolveLongReference();
            }
        
            // From here on, bytes, slot, start and end describe the target record, so the field
            // read below works the same for direct and forwarded records.
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;
        // The first reference field begins right after the header byte.
        long d = readVarLong(bytes, start + 1);
        
        // 0 is the null marker that the setters write for a null value.
        if (d == 0)
        {
            return null;
        }
        long diff = zigzagDecode(d);
        
        // Resolve the object id.
        long id = getObjectId() + diff;
        // The resulting id is split into the page and slot of the referenced version.
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return LibraryVersion.ofPage(idpage, idslot);
    }
    
    /**
     * Set the references of this node.
     */
    public void setReference(LibraryVersion value)
    {
        // Unpins before taking the page for update; replaceReference skips this call.
        unpinPage();

        // Resolve.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        // Same forwarding lookup as getReference, but the target bytes are fetched for update.
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;

        int oldlen = 0, fo = 0;

        // fo is the first field's offset (start + 1) and oldlen is its current encoded size;
        // together they decide whether the field must shrink or grow.
        fo = fs; oldlen += varLongSizeAt(bytes, fo);

        final long d;
        if (value == null)
        {
            d = 0;
        }
        else
        {
            // Taken against this node's id, matching how getReference adds it back; a zero
            // difference would read back as null, hence the assertion.
            long diff = value.getObjectId() - this.getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        int len = 0;
        // len is the encoded size of the new value.
        len += varLongSize(d);
        
        if (len < oldlen)
        {
            // Shrinking: removes the surplus bytes at fo, e.g. a 3-byte old value replaced by a
            // 1-byte one removes 2 bytes.
            removeRange(bytes, slot, fo, (oldlen - len));
        }
        else if (len > oldlen)
        {
            // Growing: opens len - oldlen bytes at fo; a true result means the record was
            // relocated, so bytes and start are stale.
            if (insertGap(bytes, slot, fo, (len - oldlen)))
            {
                // The slot moved; resolve it again.
                int relative = fo - start;
                // Repeats the lookup from the top of the method on fresh page bytes, following any
                // forwarding record again.
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot =  getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end =  PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
                }
                if (bytes[start] <= -127)
                {
                    long refps;
                    if (bytes[start] == -128)
                    {
                        refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                    }
                    else
                    {
                        refps = resolveLongReference();
                    }
                
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    assert end > start;
                }

                // Field offset in the relocated record.
                fo = start + relative;
            }
        }

        // The field now has exactly varLongSize(d) bytes, so the write fits without touching the
        // following field.
        writeVarLong(bytes, fo, d);
    }
    
    /**
     * Replace the reference of this node, without calling
     * <code>unpinPage</code> first.
     */
    public void replaceReference(LibraryVersion value)
    {

        // Resolve.
        PageHandle slotpage = getPage();
        // Same lookup and resize as setReference, but the page is taken for update while still
        // pinned.
        byte[] bytes = slotpage.getDataForUpdate();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;

        int oldlen = 0, fo = 0;

        // fo is start + 1, the first field, and oldlen is its current size.
        fo = fs; oldlen += varLongSizeAt(bytes, fo);

        final long d;
        if (value == null)
        {
            d = 0;
        }
        else
        {
            // Relative to this node's id; zero is reserved for null.
            long diff = value.getObjectId() - this.getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        int len = 0;
        len += varLongSize(d);
        if (len < oldlen)
        {
            // Drops the excess bytes when the new encoding is shorter.
            removeRange(bytes, slot, fo, (oldlen - len));
        }
        else if (len > oldlen)
        {
            // A true result means the record moved, and the lookup is repeated below.
            if (insertGap(bytes, slot, fo, (len - oldlen)))
            {
                // Offset of the field within the record, kept so it can be found again after
                // relocation.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot =  getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end =  PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
                }
                if (bytes[start] <= -127)
                {
                    long refps;
                    if (bytes[start] == -128)
                    {
                        refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                    }
                    else
                    {
                        refps = resolveLongReference();
                    }
                
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    assert end > start;
                }

                // Field offset inside the relocated record.
                fo = start + relative;
            }
        }

        // Writes into a field already sized to the new encoding.
        writeVarLong(bytes, fo, d);
    }
    
    /**
     * Return the secondary reference. <code>Null</code> is returned when
     * there is no reference.
     */
    public LinkRef getSecondaryReference()
    {
        // Pins and flushes before reading, as getReference does.
        pinPage();
        flushSession();

        // Resolve.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        // The forwarding rules match those for the first reference.
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;
        // The secondary field follows the first: after the header byte, the first field's own
        // length is skipped, e.g. a 2-byte first field puts the secondary at start + 3.
        fs += varLongSizeAt(bytes, fs);
        long d = readVarLong(bytes, fs);
        
        // 0 means no secondary reference is stored.
        if (d == 0)
        {
            return null;
        }
        long diff = zigzagDecode(d);
        
        // Resolve the object id.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // Wraps the target as a LinkRef rather than a LibraryVersion.
        return LinkRef.ofPage(idpage, idslot);
    }

    /**
     * Set the secondary reference.
     */
    public void setSecondaryReference(LinkRef value)
    {
        // Unpins first; replaceSecondaryReference skips this call.
        unpinPage();

        // Resolve.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;

        int oldlen = 0, fo = 0;

        // Steps over the first field so that only the secondary field is resized.
        fs += varLongSizeAt(bytes, fs); 

        // fo is the secondary field's offset and oldlen is its current encoded size.
        fo = fs; oldlen += varLongSizeAt(bytes, fo);

        final long d;
        if (value == null)
        {
            d = 0;
        }
        else
        {
            // Relative to this node's id, the same base getSecondaryReference adds back.
            long diff = value.getObjectId() - this.getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        int len = 0;
        len += varLongSize(d);
        if (len < oldlen)
        {
            // Only the secondary field shrinks; the first field and header keep their positions.
            removeRange(bytes, slot, fo, (oldlen - len));
        }
        else if (len > oldlen)
        {
            // The first field's bytes stay in front of the gap, so their size still applies after
            // a move.
            if (insertGap(bytes, slot, fo, (len - oldlen)))
            {
                // Here relative is 1 plus the first field's size, e.g. 3 when the first field
                // takes 2 bytes.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot =  getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end =  PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
                }
                if (bytes[start] <= -127)
                {
                    long refps;
                    if (bytes[start] == -128)
                    {
                        refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                    }
                    else
                    {
                        refps = resolveLongReference();
                    }
                
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    assert end > start;
                }

                // Secondary field offset in the relocated record.
                fo = start + relative;
            }
        }

        // Writes the new secondary value in place.
        writeVarLong(bytes, fo, d);
    }

    /**
     * Replace the secondary reference, without calling
     * <code>unpinPage</code> first.
     */
    public void replaceSecondaryReference(LinkRef value)
    {
        // Resolve.
        PageHandle slotpage = getPage();
        // Same as setSecondaryReference, but the page is taken for update while still pinned.
        byte[] bytes = slotpage.getDataForUpdate();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;

        int oldlen = 0, fo = 0;

        // Skips the first field to reach the secondary one.
        fs += varLongSizeAt(bytes, fs);

        // oldlen is the secondary field's current size.
        fo = fs; oldlen += varLongSizeAt(bytes, fo);

        final long d;
        if (value == null)
        {
            d = 0;
        }
        else
        {
            long diff = value.getObjectId() - this.getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        int len = 0;
        len += varLongSize(d);

        if (len < oldlen)
        {
            removeRange(bytes, slot, fo, (oldlen - len));
        }
        else if (len > oldlen)
        {
            // A true result means the record moved, and the lookup is repeated below.
            if (insertGap(bytes, slot, fo, (len - oldlen)))
            {
                // Header plus first-field size, used to find the secondary field again after
                // relocation.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot =  getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end =  PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
                }
                if (bytes[start] <= -127)
                {
                    long refps;
                    if (bytes[start] == -128)
                    {
                        refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                    }
                    else
                    {
                        refps = resolveLongReference();
                    }
                
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    assert end > start;
                }

                // Secondary field offset in the relocated record.
                fo = start + relative;
            }
        }

        // Writes the new secondary value into its resized field.
        writeVarLong(bytes, fo, d);
    }
    
    /**
     * Serialize slot to the given serializer.
     * @exception IOException thrown when a serialization error occurs.
     */
    public void writeContent(BinaryWriter serializer) throws IOException
    {
        // Reads without pinning or flushing, unlike the getters.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot =  getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end =  PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "" + "(" +  getPageId() + ", "  +  getSlot() + ")");
        }
        // Forwarding is followed, so the header written below belongs to the real record.
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
            {
                refps = getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            }
            else
            {
                refps = resolveLongReference();
            }
        
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        // For a forwarded record this is the target's header byte, never the -128 or -127 marker.
        int value = bytes[start]; 
        serializer.writeByte((byte) value);
        fs++;
        // Everything after the header goes through writeExtra; deserializeBranch reads in the same
        // order, header byte first, then readExtra.
        writeExtra(serializer);
    }

    /**
     * Read a new branch slot from the given deserializer.
     */
    public Branch deserializeBranch(BinaryInput deserializer) throws IOException
    {
        // One flag byte is read, matching the single header byte writeContent emits.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        
        // The session used for allocation is whatever the deserializer returns from getCatalog.
        AbstractSession session = deserializer.getCatalog();
        
        // Same 3-byte size as createSentinel: the header plus one byte per reference field.
        int len = 1;

        len += 1;
        len += 1;

        // The new record is allocated for the deserializer's current owner, not for this node.
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] bytes = page.getDataForUpdate();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);

        for (int i = 0; i < numflags; i++)
        {
            // The flag byte is copied as read, so its value decides whether later reads treat the
            // slot as a forwarding record.
            bytes[start + i] = flags[i];
        }

        // The new slot is wrapped before the tail is read, so readExtra fills the new record
        // rather than the one this method was called on.
        Branch object = new Branch(page, slot);
        ReferenceSlot store = (ReferenceSlot) object;   
        
        // Runs on the new node, after its header byte is already in place.
        store.deserializeTail(deserializer, flags);
        
        return object;
    }

    private void deserializeTail(BinaryInput deserializer, byte[] flags) throws IOException
    {
        // readExtra runs against this, which deserializeBranch sets to the newly allocated record.
        readExtra(deserializer);
    }

    // Callers open these records under this name too.

    public static Branch open(PageHandle page, int slot)
    {
        // Gives the same result as forSlot for the same page and slot.
        return forSlot(page, slot);
    }
}
