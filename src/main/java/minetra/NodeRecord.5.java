package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * This is an abstract view of one record inside a slotted page. No offset is kept between calls:
 * each accessor finds the slot, follows a forward, and walks the fields from the record start.
 */
public abstract class NodeRecord extends LibraryImpl
{
    /**
     * This is read once when the class initialises, from the desired assertion status of the named
     * class. The checks guarded by it run only when that status is on, and changing the status
     * later has no effect here.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/arm").desiredAssertionStatus();

    public void setCatalog(Database2 database2)
    {
        ensureWritable();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        // The slot entry holds the record start at offset and the record end two bytes below it,
        // both read as shorts from the page bytes.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An end not past the start means the slot holds no record. This is reported as
        // MinetraException 104, naming the class, page id and slot.
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // the record was moved: follow the forwarding reference
        if(data[start] <= -127)
        {
            // Marker -128 stores the target as a zigzag varlong difference from this object's id,
            // read right after the marker byte. Marker -127 uses getAbsoluteId() instead. Only one
            // hop is followed, because the target's own first byte is not tested for another
            // forward.
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            // With assertions on, the forwarded slot must be below the short stored at byte 27 of
            // the target page, and the target record must be non-empty.
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // The walk starts with three header bytes, of which start + 1 is the flag byte tested
        // below, followed by a varlong and a varint. Every accessor in this class repeats this
        // walk, so a layout change must be made in all of them.
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // A clear 0x40 flag means the field is present as a varint length followed by that many
        // bytes, and the whole field is skipped. The same holds for 0x20 below.
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Flags 8 and 4 each mark one optional varlong; when the flag is set, that varlong is
        // absent and not skipped.
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The catalog reference is the varlong after the four fixed varlongs. The lastId, the
        // permissions reference and the child segment string follow it in that order.
        fo = fs;
        // oldlen is the byte width of the varlong already stored, not its value.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        // Null is stored as 0. Otherwise the field holds the zigzag form of the id difference to
        // this object, so ids near this one need few varlong bytes.
        if(database2 == null)
        {
            encoded = 0L;
        } else
        {
            long diff = database2.getObjectId() - getObjectId();
            // A reference to this object itself would give diff 0, and the zigzag form of 0 is the
            // 0 stored for null, so it would read back as null. For own id 1000, a target id of
            // 1003 gives diff 3 and 997 gives diff -3, and both encode to non-zero values.
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        // The new value may need more or fewer varlong bytes than the one in place. The field is
        // shrunk or widened at fo first, so writeVarLong fills exactly len bytes. Equal widths
        // move nothing. When shrinking, the bytes at fo stay put, so fo is used unchanged.
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            // the page was reorganised: locate the record again
            int relative = fo - start;
            // insertGap returned true, so the old data array, slot and start may no longer
            // describe this record. The record is resolved again from its home slot, following a
            // forward if there is one, exactly as on entry.
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            // Only the offset relative to the record start is carried over. The field walk is not
            // repeated, so the bytes before this field must keep their widths across insertGap for
            // start + relative to land on the same field.
            fo = start + relative;
        }
        // fo now has exactly len bytes available for the new varlong.
        writeVarLong(data, fo, encoded);
    }

    /**
     * The layout, encoding and resizing are the same as in setCatalog, but no ensureWritable check
     * is made here.
     */
    public void writeCatalog(Database2 database2)
    {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(database2 == null)
        {
            encoded = 0L;
        } else
        {
            long diff = database2.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * The lastId is the varlong one field past the catalog reference. It is stored as a plain
     * value, not as a difference from this object's id.
     */
    public long getLastId()
    {
        ensureReadable();
        ensureSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        return readVarLong(data, fs);
    }

    /**
     * Writes lastId in place, resizing the field when the new varlong width differs. No
     * ensureWritable check is made here.
     */
    public void setLastId(long value)
    {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        int len = varLongSize(value);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, value);
    }

    /**
     * Returns null when the stored reference is 0. Otherwise it returns the catalog at the page
     * and slot of this object's id plus the decoded difference. For example, own id 1000 and a
     * decoded diff of -4 give id 996.
     */
    public MinetraCatalog getPermissions()
    {
        ensureReadable();
        ensureSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        if(encoded == 0L)
            return null;
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return MinetraCatalog.attach(idpage, idslot);
    }

    /**
     * The permissions reference sits one field after lastId. Its null encoding, difference
     * encoding and resizing follow setCatalog.
     */
    public void setPermissions(MinetraCatalog xhivecatalog)
    {
        ensureWritable();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(xhivecatalog == null)
        {
            encoded = 0L;
        } else
        {
            long diff = xhivecatalog.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * This is the same as setPermissions but without the ensureWritable check.
     */
    public void writePermissions(MinetraCatalog xhivecatalog)
    {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if(xhivecatalog == null)
        {
            encoded = 0L;
        } else
        {
            long diff = xhivecatalog.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Returns null as soon as flag 0x10 is set, without walking any field. Otherwise it returns
     * the string that follows the permissions reference.
     */
    public String getChildSegmentId()
    {
        ensureReadable();
        ensureSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getAbsoluteId();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start + 1] & 0x10) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The string is stored as a varint byte length followed by its bytes.
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks a string stored by id
        if(data[fs] == 0 && stringend > fs)
        {
            // A string stored by id is exactly eight bytes, which are read as a long and resolved
            // through readStringById against getNamebase().
            if(!assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            long stringId = PageHandle.readLong(data, fs);
            return readStringById(getNamebase(), stringId);
        }
        // An inline string spans fs up to stringend. A zero length also takes this path, with an
        // empty range.
        return PageHandle.readString(data, fs, stringend);
    }

}
