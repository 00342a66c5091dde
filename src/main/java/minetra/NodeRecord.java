package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Accessors for the fields of a node record stored in a page slot. The fields are variable-length
 * and have no offset table, so each getter and setter finds its field by walking all the fields
 * before it in one fixed order. A change to that order has to be made in every method at once.
 */
public abstract class NodeRecord extends StoredDocument
{
    public static final boolean assertionsEnabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();
    
    /**
     * Stores the reference to the given entry, relative to this node; null clears it.
     */
    public void setRef(ShortMapEntry value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        // The slot table holds the record's start at offset and its end two bytes below it.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An empty or inverted byte range means the slot holds no record. It is reported with the
        // class name and the (page id, slot) pair.
        if (end <= start)
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(
                    ", ").append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 marks a forwarded record. With -128, the target position is
        // stored inline as a zigzag varlong relative to this node's object id. With -127 it comes
        // from readReferencePosition(). All later reads and writes go to the target page and slot,
        // not to this one.
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
            slotpage = pageAt(refps);
            // The target page is also fetched for update, because the field edit happens there and
            // not on the forwarding page.
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsEnabled && end <= start)
                throw new AssertionError();
        }
        // When the ref field is absent, oldlen and fo both stay 0. fo == 0 is later the cue to
        // compute the insertion point.
        int oldlen = 0;
        int fo = 0;
        // Bit 16 of the third header byte marks the ref field as absent. It is cleared before
        // anything else, so that after the insert below the layout walk, and every reader, treat
        // the field as present. On the null path the bit is set again, so a null on an absent
        // field leaves the record unchanged.
        if ((bytes[start + 2] & 16) != 0)
            bytes[start + 2] &= -17;
        else {
            // Walk past the fields before the ref. These are three header bytes, a varlong, a
            // varint, and two optional length-prefixed blocks, each present when bit 16 or bit 8
            // of the second header byte is clear. Then come three varlongs, and one more varlong
            // that is present when bit 32 of the third header byte is clear.
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            if ((bytes[start + 1] & 16) == 0)
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0)
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            if ((bytes[start + 2] & 32) == 0)
                fs += varLongSizeAt(bytes, fs);
            fo = fs;
            // The ref field starts at fo. Its current encoded width is needed to grow or shrink
            // the field in place.
            oldlen = varLongSizeAt(bytes, fo);
        }
        // Clearing sets the absence bit and cuts the old bytes out. Readers then step from the
        // preceding field straight to the name base.
        if (value == null) {
            int fs = start;
            fs += 2;
            bytes[fs] |= 16;
            if (oldlen != 0)
                removeRange(bytes, slot, fo, oldlen);
        } else {
            // The target is stored as a difference of object ids, so nearby nodes take few bytes.
            // For a node with id 1000 pointing at id 1003, diff is 3, and a reader gets 1000 + 3 =
            // 1003 back.
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would point the node at itself, and 0 is also the stored form of
            // "none" in the other link fields.
            if (!assertionsEnabled && diff == 0L)
                throw new AssertionError(diff);
            long encoded = zigzagEncode(diff);
            // The field was absent, so its insertion point comes from the same walk. The absence
            // bit was already cleared above.
            if (fo == 0) {
                {
                    int fs = start;
                    fs += 3;
                    fs += varLongSizeAt(bytes, fs);
                    fs += varIntSizeAt(bytes, fs);
                    if ((bytes[start + 1] & 16) == 0)
                        fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                    if ((bytes[start + 1] & 8) == 0)
                        fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    fs += varLongSizeAt(bytes, fs);
                    if ((bytes[start + 2] & 32) == 0)
                        fs += varLongSizeAt(bytes, fs);
                    fo = fs;
                }
            }
            // The field is brought to the new width before writing. A narrower value is shrunk
            // with removeRange, a wider one is grown with insertGap, and equal widths are
            // overwritten in place. For example, going from 2 bytes to 1 byte removes 1 byte at
            // fo, then writes 1 byte there.
            int len = varLongSize(encoded);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else if (len > oldlen
                    && insertGap(bytes, slot, fo, len - oldlen)) {
                // If insertGap returns true, the record may have been moved, so bytes, start and
                // fo are stale. The field offset is therefore kept relative to the record start.
                // The record is then resolved again, with the same empty-slot and forwarding
                // checks, and fo is rebuilt from the new start.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, new StringBuffer().append(
                            getClass().getName()).append("(").append(getPageId()).append(
                            ", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(bytes,
                                    start + 1))
                            : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled
                            && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, encoded);
        }
    }
    
    
    
    /**
     * Stores the name base of the node; null clears it.
     */
    public void setNamebase(NameBase value) {
        {
            // Writability is checked before any page is fetched for update.
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Here the ref field is skipped only when its absence bit is clear. The name base
                // directly follows it.
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            // The name base field is never removed. Null is stored as 0, which newNamebase reads
            // back as null.
            long d;
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            // Same resize rule as in setRef: shrink, grow, or overwrite in place.
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // insertGap may have moved the record. Re-resolve it and restore fo from the
                // offset relative to the start.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    /**
     * Returns the stored name base of the node, or null if none is set.
     */
    public NameBase newNamebase() {
        {
            checkReadable();
            PageHandle slotpage = getPage();
            // Read paths use readData, both for this page and for any forward target.
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // The ref field is skipped only when it is present.
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // 0 is the stored form of null. This is why every setter rejects a zero
                // difference.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                // The target id is rebuilt from this node's own id, and its page and slot are
                // derived from that id.
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return NameBase.forSlot(idpage, idslot);
            }
        }
    }
    
    public DomNode getQxLink() {
        // Both access checks run before any page is read.
        checkLinkAccess();
        checkReadable();
        {
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base. The qx link follows it.
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // A stored 0 means no link is set.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return DomNode.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setQxLink(DomNode value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base. fo then points at the qx link.
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            // Null is stored as 0 and the field stays in the record, so the fields after it keep
            // their position in the walk.
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // The record may have moved during insertGap. Resolve it again and rebuild fo from
                // the relative offset.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    public DomNode getQxDeepLink() {
        checkLinkAccess();
        checkReadable();
        {
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base and the qx link. The deep link follows them.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return DomNode.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setQxDeepLink(DomNode value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base and the qx link. fo then points at the deep link.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // Same relocation handling as in setQxLink.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
    public NodeHandle getContainerInfo() {
        {
            checkLinkAccess();
            checkReadable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.readData();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.readData();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base, the qx link and the deep link. The container info is the
                // last field these methods walk to.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                long d = readVarLong(bytes, fs);
                // A stored 0 means no container info is set.
                if (d == 0L)
                    return null;
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                PageHandle idpage = pageAt(id);
                int idslot = slotOf(id);
                return NodeHandle.forSlot(idpage, idslot);
            }
        }
    }
    
    public void setContainerInfo(NodeHandle value) {
        {
            checkWritable();
            PageHandle slotpage = getPage();
            byte bytes[] = slotpage.getDataForUpdate();
            int slot = getSlot();
            int offset = slotOffset(bytes, slot);
            int start = PageHandle.readShort(bytes, offset);
            int end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127)
            {
                long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                slotpage = pageAt(refps);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsEnabled && end <= start)
                    throw new AssertionError();
            }
            int oldlen = 0;
            int fo = 0;
            {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                if ((bytes[start + 1] & 16) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                if ((bytes[start + 1] & 8) == 0)
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 32) == 0)
                    fs += varLongSizeAt(bytes, fs);
                if ((bytes[start + 2] & 16) == 0)
                    fs += varLongSizeAt(bytes, fs);
                // Skip the name base, the qx link and the deep link. fo then points at the
                // container info.
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fo = fs;
                oldlen = varLongSizeAt(bytes, fo);
            }
            long d;
            // Null is stored as 0 rather than removing the field.
            if (value == null)
                d = 0L;
            else {
                long diff = value.getObjectId() - getObjectId();
                if (!assertionsEnabled && diff == 0L)
                    throw new AssertionError(diff);
                d = zigzagEncode(diff);
            }
            int len = varLongSize(d);
            if (len < oldlen)
                removeRange(bytes, slot, fo, oldlen - len);
            else
            if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen))
            {
                // insertGap may have moved the record. Resolve it again and rebuild fo from the
                // relative offset.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                if (bytes[start] <= -127)
                {
                    long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)) : readReferencePosition();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if (!assertionsEnabled && slot >= PageHandle.readShort(bytes, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsEnabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            writeVarLong(bytes, fo, d);
        }
    }
    
}
