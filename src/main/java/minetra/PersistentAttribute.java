/*
 * Reads and writes the fields of a variable-length attribute record held in a slot of a page's
 * byte array, and create, forSlot and readFrom return ElementImpl as the concrete handle. Each
 * field accessor resolves the slot's start and end, throws OBJECT_DEAD for an empty record, and
 * follows one forward stub when the first byte is -128 or -127. Two flag bytes lead the record,
 * and a field's position is the sum of the sizes of the present fields before it. Setters resize a
 * field with removeRange or insertGap and resolve the record again when insertGap reports a move.
 * writeContent and readFrom serialize the name, type and state fields in one shared order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record layout after the two flag bytes, in order: the owner reference (always present), then
 * first child (second flag byte mask 128 clear), then next sibling (mask 64 clear), then previous
 * sibling (first flag byte masks 8 and 4 both clear), then stored first attribute (first byte mask
 * 2 clear), then local name code (always present), then namespace code (second byte mask 32
 * clear), then prefix code (mask 16 clear), then type definition (first byte mask 1 clear), then
 * type name code (second byte mask 8 clear), then extended name code (mask 4 clear), then state
 * flags (mask 2 clear). References use the varlong helpers and codes use the varint helpers.
 */
public abstract class PersistentAttribute extends AttrNode {

    public PersistentAttribute(PageHandle page, int slot) { super(page, slot); }

    /**
     * Wraps an existing page and slot without allocating or writing anything in this method. A
     * slot whose record has been deleted is noticed only later, when an accessor finds end not
     * past start and throws OBJECT_DEAD.
     */
    public static ElementImpl forSlot(PageHandle page, int slot) {
        return new ElementImpl(page, slot);
    }

    // Allocates a new record in the owner's pages and writes its header and name codes.
    public static ElementImpl create(
        MinetraDocument owner,
        int type,
        boolean namespacesNode,
        int nameBasePostfixCode,
        int nameBaseNamespaceURICode,
        int nameBasePrefixCode,
        int primitiveTypeNameCode,
        int typeNameCode
    ) {
        // The session from the owner document is used both to allocate the new record and to load
        // the page that the allocation lands in.
        AbstractSession session = owner.getSession();
        // len counts bytes as the layout is planned: 2 for the flag bytes, then one byte for the
        // owner reference at offset 2. After that the first name code starts at offset 3.
        int len = 2;
        int offsetParentRef = len++;
        // The reference offsets all take the current len and len is not advanced for them. The new
        // record is flagged with no first child, no next sibling, no previous sibling and no
        // stored first attribute, so these fields take no bytes.
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetFirstChildRef = len;
        int offsetLastChildRef = len;
        // The postfix code is the field that getLocalNameCode reads. It has no absence flag, so
        // its varint size is always added.
        int offsetNameBasePostfixCode = len;
        len += varIntSize(nameBasePostfixCode);
        int offsetNameBaseNamespaceURICode = len;
        // An argument of -1 reserves no bytes and sets the matching absence flag further down.
        // Example: if all four optional codes are -1 and the postfix code fits one byte, len ends
        // at 4. If all of them are given and each fits one byte, len ends at 8.
        if (nameBaseNamespaceURICode != -1) len += varIntSize(nameBaseNamespaceURICode);
        int offsetNameBasePrefixCode = len;
        if (nameBasePrefixCode != -1) len += varIntSize(nameBasePrefixCode);
        int offsetFirstAttr = len;
        // The value passed as primitiveTypeNameCode lands in the field that getTypeNameCode reads
        // (second flag byte mask 8). The value passed as typeNameCode lands in the field that
        // getExtendedNameCode reads (mask 4). The flag bits set below show this mapping.
        int offsetPrimitiveTypeNameCode = len;
        if (primitiveTypeNameCode != -1) len += varIntSize(primitiveTypeNameCode);
        int offsetTypeNameCode = len;
        if (typeNameCode != -1) len += varIntSize(typeNameCode);
        int offsetPSVIProperties = len;
        // allocate returns a single long that holds both page and slot. loadPage gets the page
        // from it and slotOf gets the slot index, the same pairing the accessors later use for
        // ids.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        // The slot directory entry at offset holds the record's start as a short. Everything below
        // writes at start plus the offsets planned above, relying on allocate having reserved len
        // bytes.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The first flag byte is zeroed before bits are ORed in. type keeps only its low two bits,
        // shifted into bits 6 and 7, so type 5 is stored as 1, that is 0x40.
        data[start] = 0;
        data[start] |= (type & 0x03) << 6;
        // Mask 0x10 of the first byte is the namespace-node bit that isNamespaceNode reads.
        data[start] |= (namespacesNode ? 1 : 0) << 4;
        // The second flag byte starts at 1. It then gets 128 (no first child) and 64 (no next
        // sibling), while the first byte gets 8 (no previous sibling) and 2 (no stored first
        // attribute), so the only reference slot in a new record is the owner field.
        data[start + 1] = 1;
        data[start + 1] |= 128;
        data[start + 1] |= 64;
        // Masks 8, 2 and 1 are always set on the first byte, so for type 2 the byte is 0x8B, read
        // as -117, and for type 3 it is 0xCB. A fresh record therefore never starts with the -128
        // or -127 forward-stub markers that the accessors test.
        data[start] |= 8;
        data[start] |= 2;
        // The local name code goes at offset 3, straight after the owner byte.
        writeVarInt(data, start + offsetNameBasePostfixCode, nameBasePostfixCode);
        // An absent code sets its flag instead of writing bytes, so each later field sits exactly
        // where the getters' skip chains expect. Changing this order would misplace every field
        // after the change.
        if (nameBaseNamespaceURICode == -1) data[start + 1] |= 32;
        else writeVarInt(data, start + offsetNameBaseNamespaceURICode, nameBaseNamespaceURICode);
        if (nameBasePrefixCode == -1) data[start + 1] |= 16;
        else writeVarInt(data, start + offsetNameBasePrefixCode, nameBasePrefixCode);
        // Mask 1 on the first byte marks the type definition reference as absent, so getTypeDef
        // returns null for a new record.
        data[start] |= 1;
        if (primitiveTypeNameCode == -1) data[start + 1] |= 8;
        else writeVarInt(data, start + offsetPrimitiveTypeNameCode, primitiveTypeNameCode);
        if (typeNameCode == -1) data[start + 1] |= 4;
        else writeVarInt(data, start + offsetTypeNameCode, typeNameCode);
        // Mask 2 on the second byte marks state flags absent, so getStateFlags returns 0 until
        // setStateFlags stores a nonzero value.
        data[start + 1] |= 2;
        return new ElementImpl(page, slot);
    }

    /**
     * Looks up the owner's page through the session and always reads slot 0 of that page as the
     * document record, whatever slot this attribute occupies.
     */
    public MinetraDocument getDocument() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    // Info field: specified.

    public boolean isSpecified() {
        // Reads the bit without checkReadable or ensureLoaded, unlike the reference and code
        // getters below.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        // The directory entry at offset gives the record's start, and the short just before it
        // gives its end.
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An end that is not past start marks a deleted record. The exception carries the class
        // name, page id and slot so the dead handle can be identified.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 (0x80 or 0x81) marks a forward stub. With -128 a zigzag
        // varlong difference follows the marker and is added to this object's numeric id. With
        // -127 the target comes from getOverflowId. Example: numeric id 1000 and a decoded
        // difference of 7 give target id 1007. Only one hop is followed.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // Checked only when assertions are enabled: the target slot must be below the short
            // stored at position 27 of the target page's data.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // Specified is mask 0x20 of the first flag byte and owns no field bytes.
        return (data[fs] & 0x20) != 0;
    }

    /**
     * Changes only one bit, so the record's length stays the same and no removeRange or insertGap
     * move can happen. It calls no checkWritable.
     */
    public void setSpecified(boolean specified) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // OR sets the bit, and the AND with (byte)~0x20 clears only that bit. The type bits and
        // every other flag keep their values.
        if (specified) data[fs] |= 0x20;
        else data[fs] &= (byte) ~ 0x20;
    }

    // Info field: namespace node.

    public boolean isNamespaceNode() {
        // Reads the 0x10 bit that create set from its namespacesNode argument. Like isSpecified,
        // it calls no checkReadable or ensureLoaded.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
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
        return (data[fs] & 0x10) != 0;
    }

    /**
     * The owner reference is the first field after the flags and has no presence bit. An encoded
     * value of 0 is the stored form of no owner. Otherwise the decoded difference is added to this
     * node's numeric id: id 1000 with difference -3 gives 997, which pageAt and slotOf split into
     * page and slot.
     */
    public DomNode getOwnerNode() {
        checkReadable();
        // ensureLoaded calls only ensureReadLock, and it runs before any byte of the page is read.
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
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
        // Steps past the two flag bytes. No absence flag exists for this field, so nothing is
        // checked first.
        fs += 2;
        long encoded = readVarLong(data, fs);
        // setOwnerNode writes 0 for null, so reading 0 back gives null without any flag test.
        if (encoded == 0) return null;
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * The owner field is always present, so null is stored as encoded 0 rather than through a
     * flag. The field is resized to the new encoding: removeRange trims it when the new form is
     * shorter, and insertGap widens it when the new form is longer.
     */
    public void setOwnerNode(DomNode value) {
        // Only checkWritable guards the write; no read lock is taken through ensureLoaded here.
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        {
            int fs = start;
            fs += 2;
            fsposAfterReading = fs;
            // oldlen is the width of the bytes now stored, so the resize below works from the
            // current encoding, not from a fixed field width.
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        long encoded;
        if (value == null) encoded = 0;
        else {
            // The reference is stored relative to this node's numeric id. The assertion rejects a
            // node that refers to itself.
            long diff = value.getObjectId() - this.getNumericId();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        // len comes from the new encoding so that the field's bytes end where the next field
        // begins. Example: an old encoding of 3 bytes replaced by one of 1 byte removes 2 bytes at
        // the field position, and the following fields slide down with them.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            // A true result from insertGap means the record was moved. The handle's own page and
            // slot are then read again, including any forward stub, and the field position is
            // rebuilt from its distance to the old start. A false result keeps using the current
            // array and offsets.
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                // relative is measured against the start before the move, so the field keeps the
                // same distance from the record start after it.
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                // The home slot is resolved exactly as at entry, so start ends up at the moved
                // record's first byte whether or not a forward stub now sits in front of it.
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        // The space at fsposAfterReading now spans len bytes, which is exactly what varLongSize
        // reported for this encoding.
        writeVarLong(data, fsposAfterReading, encoded);
    }
    
    /**
     * Returns null when mask 128 of the second flag byte is set. Otherwise the difference sits
     * right after the owner field.
     */
    public DomNode getFirstChild() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 128) != 0) return null;
        int fs = start;
        fs += 2;
        // Skips the owner reference by its own varlong length, because that field has no fixed
        // width.
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * Follows the pattern shared by the optional-field setters. First it clears the absence flag
     * or measures the present field. Then, for null, it sets the flag and deletes the old bytes;
     * otherwise it sizes the field to the new encoding and writes it.
     */
    public void setFirstChild(DomNode value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // When the field was absent, the flag is cleared at once and oldlen and fsposAfterReading
        // stay 0. The value 0 can mean not yet located, because a real field position is at least
        // start + 2.
        if ((data[start + 1] & 128) != 0) {
            data[start + 1] &= (byte)~ 128;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        // start is bumped to address the second flag byte, where mask 128 lives. If the field was
        // absent, its flag was cleared above and is set again here, so the record ends unchanged.
        if (value == null) {
            ++start;
            data[start] |= 128;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        // For a field that was absent, its position is worked out only now: it goes right after
        // the owner field. Because oldlen is 0, insertGap then opens the full len bytes there.
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }
    
    /**
     * The next sibling follows the first child, so the first child's bytes are added to the skip
     * only when mask 128 is clear.
     */
    public DomNode getNextSibling() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Mask 64 of the second flag byte means there is no next sibling.
        if ((data[start + 1] & 64) != 0) return null;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * Same flow as setFirstChild, but the flag is mask 64, and the position skips the owner field
     * and a present first child.
     */
    public void setNextSibling(DomNode value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Clearing mask 64 before the position is computed does not shift this field, because the
        // skip chain reads only the flags of fields stored earlier.
        if ((data[start + 1] & 64) != 0) {
            data[start + 1] &= (byte)~ 64;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        // null restores mask 64 on the second byte, which is why start is incremented first. Any
        // stored bytes of the old value are then removed.
        if (value == null) {
            ++start;
            data[start] |= 64;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }
    
    /**
     * Has three states. Mask 8 of the first byte means none. Mask 4 means the node whose id is
     * this one plus one, with no stored bytes. Otherwise a varlong difference follows the owner,
     * first child and next sibling fields. Example: numeric id 1000 with mask 4 set returns the
     * node at 1001.
     */
    public DomNode getPrevSibling() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Mask 8 is tested first, so it takes precedence when both 8 and 4 are set.
        if ((data[start] & 8) != 0) return null;
        long diff;
        // bit 4 marks a reference to the directly following id
        if ((data[start] & 4) != 0) diff = 1;
        else {
            // The stored case is reached only when neither 8 nor 4 is set, the same condition that
            // later getters use to decide whether to skip this field.
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            long encoded = readVarLong(data, fs);
            diff = zigzagDecode(encoded);
        }
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * Puts the field into its stored-or-absent starting state, then chooses one of three forms for
     * the new value: flag 8 for null, flag 4 for a difference of exactly 1, or stored varlong
     * bytes for any other difference.
     */
    public void setPrevSibling(DomNode value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Mask 8 is tested before mask 4, and only one of the two is cleared. Whichever was set,
        // the field had no stored bytes, so oldlen stays 0.
        if ((data[start] & 8) != 0) {
            data[start] &= (byte)~ 8;
        }
        else if ((data[start] & 4) != 0) {
            data[start] &= (byte)~ 4;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        // null needs no increment of start because mask 8 lives on the first flag byte, at start
        // itself.
        if (value == null) {
            data[start] |= 8;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        // A difference of exactly 1 is kept as mask 4 alone, and any old stored bytes are removed.
        // Example: with this id at 1000, a previous sibling at 1001 costs no bytes, while one at
        // 998 gives difference -2 and a stored varlong.
        if (diff == 1) {
            data[start] |= 4;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long encoded = zigzagEncode(diff);
        // Position for a previously flagged field: after the owner field, and after first child
        // and next sibling when each is present.
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }
    
    /**
     * Mask 2 of the first flag byte marks the field absent. The previous sibling's bytes are
     * skipped only when neither 8 nor 4 is set, since both of those states store nothing.
     */
    public DomNode getStoredFirstAttribute() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 2) != 0) return null;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        // The mask 8 and mask 4 test must match the one in getPrevSibling exactly, or this read
        // would start inside the previous sibling's bytes.
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * Same flow as the other reference setters, with mask 2 of the first byte as the absence flag.
     */
    public void setStoredFirstAttribute(DomNode value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Mask 2 sits on the first flag byte, so no start increment is needed here or in the null
        // branch.
        if ((data[start] & 2) != 0) {
            data[start] &= (byte)~ 2;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        // Setting mask 2 and deleting the bytes returns the field to the state create leaves it
        // in.
        if (value == null) {
            data[start] |= 2;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }
    
    /**
     * The local name code is always present, after the four reference fields, so it has no
     * sentinel return value. The varint helpers are used here instead of the varlong ones.
     */
    public int getLocalNameCode() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // The skip order of owner, first child, next sibling, previous sibling and first attribute
        // must stay the same in every accessor. Inserting a new field means updating every skip
        // chain that passes over it.
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);

    }

    /**
     * There is no null or -1 case, because the field always exists and only its width can change.
     * Example: if the old code took 1 byte and the new one needs 2, insertGap opens 1 byte at the
     * field and writeVarInt fills both.
     */
    public void setLocalNameCode(int value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            // The width is measured with varIntSizeAt, matching the varint encoding that the name
            // codes use.
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Reads the same bytes as getLocalNameCode, but only ensureLoaded runs and there is no
     * checkReadable.
     */
    public int getOldLocalNameCode() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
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
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Writes the same field as setLocalNameCode without checkWritable. readFields calls it while
     * filling a record that readFrom has just allocated.
     */
    public void setOldLocalNameCode(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Returns -1 when mask 32 of the second flag byte is set. The namespace code follows the local
     * name code, whose varint size is always skipped.
     */
    public int getNamespaceCode() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 32) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        // This step skips the always-present local name code and has no flag test.
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * -1 is the absent value, mirroring the getter, and it makes the field take no bytes. Any
     * other value, including other negative numbers, is stored as a varint.
     */
    public void setNamespaceCode(int value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Clearing mask 32 first leaves oldlen 0. The position is then computed further down, and
        // insertGap opens room for the whole value.
        if ((data[start + 1] & 32) != 0) {
            data[start + 1] &= (byte)~ 32;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        // Storing -1 sets mask 32 again and deletes any stored varint, so later fields move back
        // by oldlen bytes.
        if (value == -1) {
            data[start + 1] |= 32;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);

    }

    /**
     * Reads the namespace field without checkReadable, with the same -1 for absence.
     */
    public int getOldNamespaceCode() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 32) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);

    }

    /**
     * Writes the namespace field without checkWritable. readFields uses it when the stream carries
     * a namespace code.
     */
    public void setOldNamespaceCode(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start + 1] & 32) != 0) {
            data[start + 1] &= (byte)~ 32;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        if (value == -1) {
            data[start + 1] |= 32;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Returns -1 when mask 16 of the second flag byte is set. The prefix follows the namespace
     * code, whose bytes are skipped only when mask 32 is clear.
     */
    public int getPrefixCode() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 16) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // Mask 32 must be tested here too. Without it, a record with no namespace code would have
        // its prefix read from the wrong bytes.
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);

    }

    /**
     * -1 removes the prefix and sets mask 16. Other values are sized against the old varint and
     * written in place.
     */
    public void setPrefixCode(int value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Clearing mask 16 first does not move this field, since its position depends only on
        // fields before it.
        if ((data[start + 1] & 16) != 0) {
            data[start + 1] &= (byte)~ 16;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        // The flag and the byte removal go together, so getPrefixCode returns -1 without reading
        // stale bytes.
        if (value == -1) {
            data[start + 1] |= 16;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);

    }

    /**
     * Same read as getPrefixCode without checkReadable.
     */
    public int getOldPrefixCode() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 16) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Same write as setPrefixCode without checkWritable. readFields calls it when the stream flags
     * include a prefix.
     */
    public void setOldPrefixCode(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start + 1] & 16) != 0) {
            data[start + 1] &= (byte)~ 16;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        if (value == -1) {
            data[start + 1] |= 16;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Returns null when mask 1 of the first flag byte is set. Otherwise a relative varlong
     * reference follows the prefix code, and its id is rebuilt by adding the difference to this
     * node's numeric id.
     */
    public DomNode getTypeDef() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 1) != 0) return null;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        // The prefix varint is skipped only when mask 16 is clear, after the namespace skip, which
        // is tested with mask 32.
        if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return DomNode.forSlot(idpage, idslot);

    }

    /**
     * Same flow as the other reference setters, with mask 1 of the first byte as the absence flag
     * and a varlong difference as the stored form.
     */
    public void setTypeDef(DomNode value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Mask 1 lives on the first byte, so neither this clear nor the null branch needs to bump
        // start.
        if ((data[start] & 1) != 0) {
            data[start] &= (byte)~ 1;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        // null restores mask 1 and deletes any old reference bytes.
        if (value == null) {
            data[start] |= 1;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }

    /**
     * Same bytes and steps as setTypeDef without checkWritable. readFields uses it with either the
     * deserialized node or null.
     */
    private void replaceTypeDef(DomNode value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start] & 1) != 0) {
            data[start] &= (byte)~ 1;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varLongSizeAt(data, fsposAfterReading);
        }
        if (value == null) {
            data[start] |= 1;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        long diff = value.getObjectId() - this.getNumericId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarLong(data, fsposAfterReading, encoded);
    }

    /**
     * Returns -1 when mask 8 of the second flag byte is set. create fills this field from its
     * primitiveTypeNameCode argument.
     */
    public int getTypeNameCode() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 8) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
        // The type definition reference is a varlong, so it is skipped with varLongSizeAt, unlike
        // the varint code fields around it.
        if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * -1 removes the field and sets mask 8. Any other value is sized against the old varint and
     * written where getTypeNameCode reads.
     */
    public void setTypeNameCode(int value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Clearing mask 8 first leaves fsposAfterReading at 0 until the position is computed after
        // the null check.
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= (byte)~ 8;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        // Clearing and setting mask 8 inside a single call leaves a record whose field was already
        // absent unchanged.
        if (value == -1) {
            data[start + 1] |= 8;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Same write as setTypeNameCode without checkWritable. readFields uses it to restore a
     * deserialized type name code.
     */
    private void writeTypeNameCode(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= (byte)~ 8;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        if (value == -1) {
            data[start + 1] |= 8;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Returns -1 when mask 4 of the second flag byte is set. create fills this field from its
     * typeNameCode argument, and getOldTypeCode reads the same bytes.
     */
    public int getExtendedNameCode() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 4) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
        // The type name code is skipped only when mask 8 is clear. This must follow the type
        // definition skip, which is tested with mask 1 of the first byte.
        if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Writes the field that getExtendedNameCode reads (mask 4 of the second flag byte); -1 removes
     * it.
     */
    public void setExtendedNameCode(int value) {
        // Each call works out the position from the current flags, so writing this field before or
        // after the earlier optional fields gives the same final layout.
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // The field was flagged absent, so clearing mask 4 and keeping oldlen 0 lets insertGap
        // open the full width later.
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] &= (byte)~ 4;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        // -1 sets mask 4 again and deletes any stored bytes, so the state flags field that follows
        // moves back.
        if (value == -1) {
            data[start + 1] |= 4;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Reads the same field as getExtendedNameCode, without calling checkReadable.
     */
    public int getOldTypeCode() {
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Same absent value of -1 as getExtendedNameCode, tested on the same mask.
        if ((data[start + 1] & 4) != 0) return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);

    }

    /**
     * Writes the mask 4 field without checkWritable. readFields calls it for the stream value that
     * comes after the type name code.
     */
    public void setOldTypeCode(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] &= (byte)~ 4;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        if (value == -1) {
            data[start + 1] |= 4;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Returns 0, not -1, when mask 2 of the second flag byte is set. The state flags field is the
     * last field, so every earlier field's presence has to be checked to reach it.
     */
    public int getStateFlags() {
        checkReadable();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 2) != 0) return 0;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
        if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
        // The mask 4 field is the last one skipped, so the read lands on the final field of the
        // record.
        if ((data[start + 1] & 4) == 0) fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * A value of 0 marks the field absent, so storing 0 uses no bytes. The field is last, so
     * resizing it moves no later field inside this record.
     */
    public void setStateFlags(int value) {
        checkWritable();

        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        // Mask 2 is cleared before the null check, so a value of 0 on an absent field sets it
        // again and changes nothing.
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] &= (byte)~ 2;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 4) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        // 0 is the absent value here, matching getStateFlags; -1 is stored like any other nonzero
        // value.
        if (value == 0) {
            data[start + 1] |= 2;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 4) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Same write as setStateFlags without checkWritable. readFields uses it for the final fixed
     * field.
     */
    private void writeStateFlags(int value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fsposAfterReading = 0;
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] &= (byte)~ 2;
        }
        else {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 4) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
            oldlen = varIntSizeAt(data, fsposAfterReading);
        }
        if (value == 0) {
            data[start + 1] |= 2;
            if (oldlen != 0) removeRange(data, slot, fsposAfterReading, oldlen);
            return;
        }
        if (fsposAfterReading == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 128) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start] & 2) == 0) fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 16) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start] & 1) == 0) fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 8) == 0) fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 4) == 0) fs += varIntSizeAt(data, fs);
            fsposAfterReading = fs;
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fsposAfterReading, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertGap(data, slot, fsposAfterReading, len - oldlen)) {
                int relative = fsposAfterReading - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                fsposAfterReading = start + relative;
            }
        }
        writeVarInt(data, fsposAfterReading, value);
    }

    /**
     * Resolves the record once to read the two flag bytes. Each present field is then fetched
     * through its getter, which resolves the record again and calls checkReadable.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1))) : getOverflowId();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Node references are not serialized: their flags are written as absent.
        int fs = start;
        // flags0 keeps the type, specified, namespace-node and type definition bits, but forces
        // the previous sibling to none (8 set, 4 cleared) and the first attribute to absent.
        // Example: a stored first byte of 0x44 (type 1, previous sibling one id ahead) is written
        // as 0x4A.
        int flags0 = data[fs];
        flags0 |= 8;
        flags0 &= ~4;
        flags0 |= 2;
        serializer.writeByte((byte)flags0);
        fs++;
        // flags1 forces the first child and next sibling absent but keeps the code presence bits,
        // which are the masks 32, 16, 8, 4 and 2 that the reader tests. The int holds a
        // sign-extended byte, and the cast back to byte undoes that.
        int flags1 = data[fs];
        flags1 |= 128;
        flags1 |= 64;
        serializer.writeByte((byte)flags1);
        fs++;
        // The owner reference is not written at all. The stream starts with the local name code,
        // which is always present.
        int localNameCode = getLocalNameCode();
        serializer.writeInt(localNameCode);
        // These tests use the stored flags, which carry the same bits as flags1 for these fields,
        // so the reader expects exactly the values written here.
        if ((data[start + 1] & 32) == 0) {
            int namespaceCode = getNamespaceCode();
            serializer.writeInt(namespaceCode);
        }
        if ((data[start + 1] & 16) == 0) {
            int prefixCode = getPrefixCode();
            serializer.writeInt(prefixCode);
        }
        // The type definition reference is still written, through writeNode, and readFields reads
        // it back as a type byte followed by the node.
        if ((data[start] & 1) == 0) {
            DomNode typeDef = getTypeDef();
            serializer.writeNode(typeDef);
        }
        if ((data[start + 1] & 8) == 0) {
            int typeNameCode = getTypeNameCode();
            serializer.writeInt(typeNameCode);
        }
        if ((data[start + 1] & 4) == 0) {
            int extendedNameCode = getExtendedNameCode();
            serializer.writeInt(extendedNameCode);
        }
        if ((data[start + 1] & 2) == 0) {
            int stateFlags = getStateFlags();
            serializer.writeInt(stateFlags);
        }
        // writeExtra comes after the fixed fields, and readFields calls readExtra at the same
        // point.
        writeExtra(serializer);
    }

    /**
     * Rebuilds a record from a stream written by writeContent and returns a new handle. The record
     * of the receiving instance is not read or changed.
     */
    public ElementImpl readFrom(BinaryInput deserializer) throws IOException {
        byte flags[];
        int numflags = 2;
        flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) flags[i] = deserializer.readByte();
        AbstractSession session = deserializer.getCatalog();
        // One byte is reserved per field that the flags mark present, and the setters in
        // readFields widen a field with insertGap when needed. Example: all references absent,
        // namespace, prefix and type name present, and the rest absent gives len = 2 + 1 + 1 + 1 +
        // 1 + 1 = 7.
        int len = 2;
        ++len;
        if ((flags[1] & 0x80) == 0) ++len;
        if ((flags[1] & 0x40) == 0) ++len;
        if ((flags[0] & 0x08) == 0 && (flags[0] & 0x04) == 0) ++len;
        if ((flags[0] & 0x02) == 0) ++len;
        ++len;
        if ((flags[1] & 0x20) == 0) ++len;
        if ((flags[1] & 0x10) == 0) ++len;
        if ((flags[0] & 0x01) == 0) ++len;
        if ((flags[1] & 0x08) == 0) ++len;
        if ((flags[1] & 0x04) == 0) ++len;
        if ((flags[1] & 0x02) == 0) ++len;
        // The deserializer's current owner supplies the page id passed to allocate.
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags must be in place before readFields runs, because each setter it calls finds
        // its field from these bits.
        for (int i = 0; i < numflags; i++) data[start + i] = flags[i];
        ElementImpl object = new ElementImpl(page, slot);
        PersistentAttribute attribute = object;
        attribute.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads values in the same order that writeContent writes them. Each value is written through
     * a setter that skips the write checks, either a setOld* method or one of the private write
     * and replace methods.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        int localNameCode = deserializer.readInt();
        // The local name code is unconditional in both writer and reader, so no flag is tested for
        // it.
        setOldLocalNameCode(localNameCode);
        if ((flags[1] & 0x20) == 0) {
            int oldNamespaceCode = deserializer.readInt();
            setOldNamespaceCode(oldNamespaceCode);
        }
        if ((flags[1] & 0x10) == 0) {
            int oldPrefixCode = deserializer.readInt();
            setOldPrefixCode(oldPrefixCode);
        }
        // Mask 1 clear means writeContent called writeNode, so a type byte comes first.
        if ((flags[0] & 0x01) == 0) {
            int type = deserializer.readByte();
            DomNode typeDef;
            // A type byte equal to (byte)0x80 means no node. replaceTypeDef(null) then sets mask 1
            // and removes the byte that readFrom reserved.
            if (type == (byte)0x80) {
                typeDef = null;
            }
            else {
                // Any other type byte picks a node kind through createForType with a null first
                // argument and 0. That node's deserialize returns the node to be referenced.
                DomNode dummy = DomNode.createForType(null, 0, type);
                typeDef = dummy.deserialize(deserializer);
            }
            replaceTypeDef(typeDef);
        }
        if ((flags[1] & 0x08) == 0) {
            int typeNameCode = deserializer.readInt();
            writeTypeNameCode(typeNameCode);
        }
        if ((flags[1] & 0x04) == 0) {
            int oldTypeCode = deserializer.readInt();
            // The mask 4 field is restored through setOldTypeCode, the field that
            // getExtendedNameCode also reads.
            setOldTypeCode(oldTypeCode);
        }
        if ((flags[1] & 0x02) == 0) {
            int stateFlags = deserializer.readInt();
            // This is the last fixed field, and any value read here, including 0, goes through
            // writeStateFlags.
            writeStateFlags(stateFlags);
        }
        readExtra(deserializer);
    }

    /**
     * Only calls ensureReadLock. The reference and code getters call it, while the setters and the
     * two flag readers, isSpecified and isNamespaceNode, do not.
     */
    private void ensureLoaded() {
        ensureReadLock();
    }
}
