/*
 * A cursor over a stored slot that holds an optional reference to a BranchNode and a value
 * pointing to a Branch. Both are stored as variable-length deltas from this object's id. Every
 * accessor first locates the slot's bytes in its page, rejects a dead slot, and follows one
 * forwarding step when the flag byte marks the slot as moved. The setters take the write lock and
 * resize the slot in place, locating it again if growing it moved the slot. writeContent
 * serialises the flag, the reference and the value through the getters.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

// Slot layout: a flag byte, then the encoded reference (absent while bit 0x40
// of the flag byte is set), then the encoded value.
public abstract class SlotReference extends Cursor<Branch> {

    public SlotReference(PageHandle slotpage, int slot) {
        super(slotpage, slot);
    }

    public static BranchNode forSlot(PageHandle slotpage, int slot) {
        return new BranchNode(slotpage, slot);
    }

    /**
     * Asks allocateSlot for a two-byte slot, passing the library page's id. The flag byte is
     * written with bit 0x40 set, so the new slot has no reference and getValue reads the value
     * from the byte after the flag.
     */
    public static BranchNode createNew(AbstractLibraryNode library) {
        AbstractSession session = library.getSession();
        PageHandle librarypage = library.getPage();
        int len = 1;
        len++;
        long ps = allocateSlot(session, librarypage.getPageId(), len);
        PageHandle slotpage = loadPage(session, ps);
        int slot = slotOf(ps);
        byte bytes[] = slotpage.getDataForUpdate();
        int firstSlot = slotOffset(bytes, slot);
        int mOffset = PageHandle.readShort(bytes, firstSlot);
        bytes[mOffset] = 63;
        bytes[mOffset] |= 0x40;
        return new BranchNode(slotpage, slot);
    }

    /**
     * Returns null when bit 0x40 is set. Otherwise it decodes the delta at p0+1 and adds this
     * object's id: a decoded delta of 5 on object 1000 gives 1005, which pageOf and slotOf split
     * into a page and a slot.
     */
    public BranchNode getReference() {
        ensureValid();
        ensureReadLock();
        PageHandle slotpage = getSlotPage();
        byte bytes[] = slotpage.readData();
        int handle = getSlot();
        int firstSlot = slotOffset(bytes, handle);
        // p0 is where this slot's data starts, and p2 is the short two bytes earlier in the offset
        // table. Unless p2 is past p0 the slot is treated as dead, and the OBJECT_DEAD message
        // names the class, page and slot.
        int p0 = PageHandle.readShort(bytes, firstSlot);
        int p2 = PageHandle.readShort(bytes, firstSlot - 2);
        if (p2 <= p0)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
        int p;
        long v;
        long l;
        // Flag bytes of -128 and -127 mark a forwarded slot. For -128 the target is stored as a
        // delta after the flag; for -127 it comes from getForwardPosition. The page, handle and
        // offsets are then reloaded for the target, and only one step is followed.
        if (bytes[p = p0] <= -127) {
            long ps;
            if (bytes[p] == -128)
                ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
            else
                ps = getForwardPosition();
            slotpage = pageOf(ps);
            bytes = slotpage.readData();
            handle = slotOf(ps);
            // The short at offset 27 of the target page bounds the valid slot handles.
            assert handle < PageHandle.readShort(bytes, 27) : handle;
            firstSlot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, firstSlot);
            p2 = PageHandle.readShort(bytes, firstSlot - 2);
            assert p2 > p0;
        }
        if ((bytes[p0] & 0x40) != 0) {
            return null;
        } else {
            v = readVarLong(bytes, p0 + 1);
            l = decodeDelta(v);
            l += getObjectId();
            PageHandle referencedslotpage = pageOf(l);
            int referencedslot = slotOf(l);
            return SlotReference.forSlot(referencedslotpage, referencedslot);
        }
    }

    /**
     * Sets or clears the reference while keeping the value bytes that follow it.
     */
    public void setReference(BranchNode ref) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte bytes[] = slotpage.getDataForUpdate();
        int handle = getSlot();
        int firstSlot = slotOffset(bytes, handle);
        int p0 = PageHandle.readShort(bytes, firstSlot);
        int p2 = PageHandle.readShort(bytes, firstSlot - 2);
        if (p2 <= p0)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
        int p;
        int toffset;
        int tlen;
        long bits;
        int len;
        long value;
        if (bytes[p = p0] <= -127) {
            long ps;
            if (bytes[p] == -128)
                ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
            else
                ps = getForwardPosition();
            slotpage = pageOf(ps);
            bytes = slotpage.getDataForUpdate();
            handle = slotOf(ps);
            assert handle < PageHandle.readShort(bytes, 27) : handle;
            firstSlot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, firstSlot);
            p2 = PageHandle.readShort(bytes, firstSlot - 2);
            assert p2 > p0;
        }
        toffset = len = 0;
        // -65 is ~0x40, so this clears only the absent bit. When a reference already exists, len
        // holds its encoded length so that it can be replaced.
        if ((bytes[p0] & 0x40) != 0) {
            bytes[p0] &= -65;
        } else {
            toffset = p0 + 1;
            len = varLongLength(bytes, toffset);
        }
        // For null the absent bit is set again and the old encoding is deleted. If there was no
        // old reference, len is 0 and nothing is removed.
        if (ref == null) {
            bytes[p0] |= 64;
            if (len != 0)
                removeBytes(bytes, handle, toffset, len);
            return;
        }
        // Stored as a delta: a reference to 1005 from object 1000 gives 5 before encodeDelta. The
        // assert rules out a slot referring to itself.
        value = ref.getObjectId() - getObjectId();
        assert value != 0L : value;
        bits = encodeDelta(value);
        // With no previous reference, the new bytes go directly after the flag and push the value
        // along.
        if (toffset == 0)
            toffset = p0 + 1;
        tlen = varLongSize(bits);
        // Removes surplus bytes or inserts missing ones at toffset, so the new encoding fits
        // exactly; equal sizes need no change.
        if (tlen < len) {
            removeBytes(bytes, handle, toffset, len - tlen);
        } else if (tlen > len && insertBytes(bytes, handle, toffset, tlen - len)) {
            // the slot has moved, so locate it again
            int relative = toffset - p0;
            slotpage = getSlotPage();
            bytes = slotpage.getDataForUpdate();
            handle = getSlot();
            firstSlot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, firstSlot);
            p2 = PageHandle.readShort(bytes, firstSlot - 2);
            if (p2 <= p0)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[p = p0] <= -127) {
                long ps;
                if (bytes[p] == -128)
                    ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
                else
                    ps = getForwardPosition();
                slotpage = pageOf(ps);
                bytes = slotpage.getDataForUpdate();
                handle = slotOf(ps);
                assert handle < PageHandle.readShort(bytes, 27) : handle;
                firstSlot = slotOffset(bytes, handle);
                p0 = PageHandle.readShort(bytes, firstSlot);
                p2 = PageHandle.readShort(bytes, firstSlot - 2);
                assert p2 > p0;
            }
            toffset = p0 + relative;
        }
        // Writes into the resized field, at its position after any move.
        writeVarLong(bytes, toffset, bits);
    }

    /**
     * Skips the flag and, when present, the reference to reach the value. An encoded 0 means no
     * value; otherwise the delta plus this id gives the target, returned through
     * ReferenceSlot.forSlot.
     */
    public Branch getValue() {
        ensureValid();
        ensureReadLock();
        PageHandle slotpage = getSlotPage();
        byte bytes[] = slotpage.readData();
        int handle = getSlot();
        int firstSlot = slotOffset(bytes, handle);
        int p0 = PageHandle.readShort(bytes, firstSlot);
        int p2 = PageHandle.readShort(bytes, firstSlot - 2);
        if (p2 <= p0)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
        int p;
        long bits;
        long l;
        if (bytes[p = p0] <= -127) {
            long ps;
            if (bytes[p] == -128)
                ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
            else
                ps = getForwardPosition();
            slotpage = pageOf(ps);
            bytes = slotpage.readData();
            handle = slotOf(ps);
            assert handle < PageHandle.readShort(bytes, 27) : handle;
            firstSlot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, firstSlot);
            p2 = PageHandle.readShort(bytes, firstSlot - 2);
            assert p2 > p0;
        }
        p = p0 + 1;
        if ((bytes[p0] & 0x40) == 0)
            p += varLongLength(bytes, p);
        bits = readVarLong(bytes, p);
        if (bits == 0L) {
            return null;
        } else {
            l = decodeDelta(bits);
            l += getObjectId();
            PageHandle refslotpage = pageOf(l);
            int refslot = slotOf(l);
            return ReferenceSlot.forSlot(refslotpage, refslot);
        }
    }

    /**
     * Replaces the value field. Null is stored as 0, the same marker that getValue reads back as
     * null.
     */
    public void setValue(Branch branch) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte bytes[] = slotpage.getDataForUpdate();
        int handle = getSlot();
        int slot = slotOffset(bytes, handle);
        int p0 = PageHandle.readShort(bytes, slot);
        int p2 = PageHandle.readShort(bytes, slot - 2);
        if (p2 <= p0)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
        int p;
        int toffset;
        int len;
        if (bytes[p = p0] <= -127) {
            long ps;
            if (bytes[p] == -128)
                ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
            else
                ps = getForwardPosition();
            slotpage = pageOf(ps);
            bytes = slotpage.getDataForUpdate();
            handle = slotOf(ps);
            assert handle < PageHandle.readShort(bytes, 27) : handle;
            slot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, slot);
            p2 = PageHandle.readShort(bytes, slot - 2);
            assert p2 > p0;
        }
        toffset = len = 0;
        p = p0 + 1;
        if ((bytes[p0] & 0x40) == 0)
            p += varLongLength(bytes, p);
        // toffset and len cover the current value encoding, which is replaced in place using the
        // same resize steps as setReference.
        toffset = p;
        len = varLongLength(bytes, p);
        long bits;
        if (branch == null) {
            bits = 0L;
        } else {
            long l = branch.getObjectId() - getObjectId();
            assert l != 0L : l;
            bits = encodeDelta(l);
        }
        int tlen = varLongSize(bits);
        if (tlen < len) {
            removeBytes(bytes, handle, toffset, len - tlen);
        } else if (tlen > len && insertBytes(bytes, handle, toffset, tlen - len)) {
            // the slot has moved, so locate it again
            int relative = toffset - p0;
            slotpage = getSlotPage();
            bytes = slotpage.getDataForUpdate();
            handle = getSlot();
            slot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, slot);
            p2 = PageHandle.readShort(bytes, slot - 2);
            if (p2 <= p0)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[p = p0] <= -127) {
                long ps;
                if (bytes[p] == -128)
                    ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
                else
                    ps = getForwardPosition();
                slotpage = pageOf(ps);
                bytes = slotpage.getDataForUpdate();
                handle = slotOf(ps);
                assert handle < PageHandle.readShort(bytes, 27) : handle;
                slot = slotOffset(bytes, handle);
                p0 = PageHandle.readShort(bytes, slot);
                p2 = PageHandle.readShort(bytes, slot - 2);
                assert p2 > p0;
            }
            toffset = p0 + relative;
        }
        writeVarLong(bytes, toffset, bits);
    }

    /**
     * Writes the flag byte as stored, then the reference only when bit 0x40 is clear, then the
     * value and writeExtra. A reader therefore checks the flag to know whether a reference
     * follows.
     */
    public void writeContent(BinaryWriter out) throws IOException {
        PageHandle slotpage = getSlotPage();
        byte bytes[] = slotpage.readData();
        int handle = getSlot();
        int firstSlot = slotOffset(bytes, handle);
        int p0 = PageHandle.readShort(bytes, firstSlot);
        int p2 = PageHandle.readShort(bytes, firstSlot - 2);
        if (p2 <= p0)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPage()).append(", ").append(getSlot()).append(")").toString());
        int p;
        if (bytes[p = p0] <= -127) {
            long ps;
            if (bytes[p] == -128)
                ps = getObjectId() + decodeDelta(readVarLong(bytes, p + 1));
            else
                ps = getForwardPosition();
            slotpage = pageOf(ps);
            bytes = slotpage.readData();
            handle = slotOf(ps);
            assert handle < PageHandle.readShort(bytes, 27) : handle;
            firstSlot = slotOffset(bytes, handle);
            p0 = PageHandle.readShort(bytes, firstSlot);
            p2 = PageHandle.readShort(bytes, firstSlot - 2);
            assert p2 > p0;
        }
        out.writeByte(bytes[p0]);
        if ((bytes[p0] & 0x40) == 0) {
            // getReference and getValue each locate the slot again on their own, including the
            // forwarding step.
            BranchNode reference = getReference();
            out.writeValue(reference);
        }
        Branch value = getValue();
        out.writeValue(value);
        writeExtra(out);
    }
}
