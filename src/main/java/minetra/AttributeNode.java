/*
 * Reads and rewrites attribute records packed into slotted pages, and converts them to and from a
 * binary stream. Each field accessor first finds the record through the slot table and throws
 * OBJECT_DEAD when the slot's range is empty. It then follows a forwarding marker to the page that
 * really holds the record. A field is located by skipping the earlier fields that the two flag
 * bytes mark as stored, so the order owner, next attribute, local name, namespace, prefix,
 * primitive type name, type name, state flags and value has to match in every method. Setters
 * resize a field in place with removeRange or insertGap, and find the record again when insertGap
 * reports that it moved; deserialize fills a freshly allocated record through the unlocked setters
 * in that same layout order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Attribute record stored in a page slot: two flag bytes, followed by the optional
 * variable-length fields whose absence the flags mark, and finally the attribute value.
 * A slot whose first byte is -128 or -127 forwards to the page and slot that hold the record.
 */
public abstract class AttributeNode extends AttrNode
{

    public AttributeNode(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Nothing here reads or checks the slot. The dead-slot test and the handling of forwarding
     * markers happen later, inside each field accessor.
     */
    public static AttrImpl attrAt(PageHandle page, int slot)
    {
        return new AttrImpl(page, slot);
    }

    /**
     * The type argument is never used, so this returns the same kind of wrapper as attrAt.
     * deserializeFlags calls it with a null page and slot 0 just to get an object on which to call
     * deserialize.
     */
    public static AttrImpl attrAtTyped(PageHandle page, int slot, int type)
    {
        return new AttrImpl(page, slot);
    }

    /**
     * Builds a new attribute record in a slot obtained from allocate, using the owner's page id
     * and the computed length, and returns a wrapper for it. Codes passed as -1 take no bytes and
     * are marked absent in the flag bytes instead. The next-attribute and state-flags fields
     * always start out absent. The byte at offset 2 is reserved for the owner reference, which
     * this method does not write. A value whose encoded size exceeds half the page size goes to
     * writeString, and only its 8-byte id is kept in the slot.
     */
    public static AttrImpl createAttribute(MinetraDocument owner, boolean namespacesNode, boolean specified, int attrTypeInternal, int nameBasePostfixCode, int nameBaseNamespaceURICode, int nameBasePrefixCode, int primitiveTypeNameCode, int typeNameCode, String 
            attrValue)
    {
        // The session supplies the page size for the big-value limit, and it is passed to
        // allocate, loadPage and writeString.
        AbstractSession session = owner.getSession();
        // Offsets are relative to the record start while len accumulates the total size; the two
        // flag bytes occupy offsets 0 and 1.
        int len = 2;
        // len++ hands out offset 2 and reserves one byte for the owner varlong, so the next field
        // starts at offset 3.
        int offsetOwnerDomElement = len++;
        // The next-attribute field gets no bytes, because bit 3 of byte 0 is set below to mark it
        // absent, so it shares offset 3 with the local name code.
        int offsetNextAttr = len;
        int offsetNameBasePostfixCode = len;
        // Example: if varIntSize reports 1 for the local name code and 2 for the namespace code,
        // and the prefix, primitive type and type codes are -1, the offsets are local name 3,
        // namespace 4, then prefix, primitive type, type, state flags and value all at 6, with len
        // at 6 before the value is added.
        len += varIntSize(nameBasePostfixCode);
        int offsetNameBaseNamespaceURICode = len;
        if(nameBaseNamespaceURICode != -1)
            len += varIntSize(nameBaseNamespaceURICode);
        int offsetNameBasePrefixCode = len;
        if(nameBasePrefixCode != -1)
            len += varIntSize(nameBasePrefixCode);
        int offsetPrimitiveTypeNameCode = len;
        if(primitiveTypeNameCode != -1)
            len += varIntSize(primitiveTypeNameCode);
        int offsetTypeNameCode = len;
        if(typeNameCode != -1)
            len += varIntSize(typeNameCode);
        // State flags are never stored in a new record, so their offset equals the value offset
        // and no varIntSize is added for them.
        int offsetPSVIProperties = len;
        int offsetAttrValue = len;
        int lengthAttrValue = 0;
        boolean bigAttrValue = false;
        // getStringSize gives the number of bytes the value takes inline; it is replaced by 8 when
        // the value is stored externally.
        lengthAttrValue = PageHandle.getStringSize(attrValue);
        // Example: with a page size of 4096 the limit is 2048, so a value sized 2049 goes external
        // and takes 8 bytes, while one sized 2048 stays inline. The comparison is strict, so
        // exactly half a page stays inline.
        if(lengthAttrValue > session.getPageSize() / 2)
        {
            bigAttrValue = true;
            lengthAttrValue = 8;
        }
        len += lengthAttrValue;
        // allocate returns one id for page and slot; loadPage and slotOf split it back into the
        // page handle and the slot number.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        // The update buffer is written directly below. The slot table entry found through
        // slotOffset holds the record's start offset within this buffer.
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Byte 0 starts at 1. Bit 5 holds the namespaces-node flag and bit 4 holds the specified
        // flag; both are ORed in from the boolean arguments.
        data[start] = 1;
        data[start] |= (namespacesNode ? 1 : 0) << 5;
        data[start] |= (specified ? 1 : 0) << 4;
        // Byte 1 starts at 16 and keeps the attribute type in its low four bits, so only
        // attrTypeInternal & 0xf is stored. For example, 18 is kept as 2.
        data[start + 1] = 16;
        data[start + 1] |= (attrTypeInternal & 0xf) << 0;
        // Bit 3 of byte 0 marks the next-attribute field as absent; setNextAttr clears it when a
        // link is added.
        data[start] |= 8;
        // The local name code has no absence flag and is always written, at offset 3.
        writeVarInt(data, start + offsetNameBasePostfixCode, nameBasePostfixCode);
        // A -1 code is never written. Its absence bit is set instead: bit 2 for the namespace and
        // bit 1 for the prefix in byte 0, and bit 7 for the primitive type and bit 6 for the type
        // name in byte 1. The getters return -1 for an absent code.
        if(nameBaseNamespaceURICode == -1)
            data[start] |= 4;
        else
            writeVarInt(data, start + offsetNameBaseNamespaceURICode, nameBaseNamespaceURICode);
        if(nameBasePrefixCode == -1)
            data[start] |= 2;
        else
            writeVarInt(data, start + offsetNameBasePrefixCode, nameBasePrefixCode);
        if(primitiveTypeNameCode == -1)
            data[start + 1] |= 128;
        else
            writeVarInt(data, start + offsetPrimitiveTypeNameCode, primitiveTypeNameCode);
        if(typeNameCode == -1)
            data[start + 1] |= 64;
        else
            writeVarInt(data, start + offsetTypeNameCode, typeNameCode);
        // Bit 5 of byte 1 marks the state flags as absent, which getStateFlags reports as 0.
        data[start + 1] |= 32;
        if(bigAttrValue)
        {
            // The external string is written using the owner's page id, and its id goes into the 8
            // bytes reserved at the value offset.
            long ownerId = owner.getPageId();
            long stringId = writeString(session, ownerId, attrValue);
            // The update buffer is fetched again after writeString has run, so the id is written
            // into the buffer the page currently holds.
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAttrValue, stringId);
        } else
        {
            // Short values are written inline and run to the end of the record. Readers take the
            // slot's end offset as the end of the value.
            PageHandle.writeString(data, start + offsetAttrValue, attrValue);
        }
        // The returned wrapper has bit 3 set, so it has no next-attribute link, and its owner byte
        // at offset 2 was left unwritten by this method.
        return new AttrImpl(page, slot);
    }

    /**
     * Builds the document from slot 0 of the page named by getOwnerId. It reads nothing from this
     * attribute's own record and does not call ensureReadLock.
     */
    public MinetraDocument getDocument()
    {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Reads bit 6 of byte 0 without calling ensureReadLock. The slot lookup below is repeated at
     * the start of every field accessor in this class.
     */
    public boolean isDefaulted()
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        // start comes from this slot's table entry, and end comes from the short two bytes before
        // it. end <= start means the slot holds no bytes, which is reported as OBJECT_DEAD
        // together with the class name, page id and slot.
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 is a forwarding marker rather than flags. createAttribute
        // and the setters here never set bit 7 of byte 0, so a record they write never starts with
        // a negative byte.
        if(data[start] <= -127)
        {
            // For -128, the varlong after the marker is decoded with zigzagDecode and added to
            // this node's numeric id; for -127, the target comes from getDirectRef. Example: a
            // decoded offset of 5 from id 100 forwards to id 105.
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // These checks run only when assertions are enabled. The target slot must be below the
            // short at byte 27 of the target page, and its range must not be empty. A failure here
            // raises AssertionError rather than OBJECT_DEAD.
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // Bit 6 of byte 0 is the defaulted flag. createAttribute never sets it, so a new attribute
        // reads false until setDefaulted(true) is called.
        return (data[fs] & 64) != 0;
    }

    /**
     * Uses the same lookup as isDefaulted, but through getDataForUpdate, so the change lands in
     * the forwarded record when there is one. No write lock is requested.
     */
    public void setDefaulted(boolean flag)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // Only bit 6 changes. 0xffffffbf is the complement of 0x40, so clearing it keeps every
        // other bit of byte 0, including the absence flags.
        if(flag)
            data[fs] |= 0x40;
        else
            data[fs] &= 0xffffffbf;
    }

    /**
     * Reads bit 5 of byte 0, which createAttribute sets from its namespacesNode argument.
     */
    public boolean isNamespacesNode()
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        return (data[fs] & 32) != 0;
    }

    /**
     * Reads bit 4 of byte 0, set by createAttribute from its specified argument and later changed
     * by setSpecified.
     */
    public boolean getSpecified()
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        return (data[fs] & 16) != 0;
    }

    /**
     * Toggles bit 4 of byte 0 in the resolved record without calling ensureWriteLock.
     */
    public void setSpecified(boolean flag)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // 0xffffffef is the complement of 0x10, so passing false clears only bit 4.
        if(flag)
            data[fs] |= 0x10;
        else
            data[fs] &= 0xffffffef;
    }

    /**
     * Returns the type kept in the low four bits of byte 1, so the result is always in the range 0
     * to 15.
     */
    public int getAttrType()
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // The >>> 0 and << 0 leave the value unchanged, and & 15 strips the flag bits. Example:
        // byte 1 = 16|128|64|32|3, which is -13 as a signed byte, gives 3.
        return (data[++fs] >>> 0 & 15) << 0;
    }

    /**
     * Replaces the four type bits of byte 1 without calling ensureWriteLock and without resizing
     * anything, because the type shares a byte with the flags.
     */
    public void setAttrType(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // The left-hand index is evaluated first, so ++fs makes both sides refer to byte 1. The
        // upper four bits are kept and value is cut to four bits; for example, 20 stores 4.
        data[++fs] = (byte)(data[fs] & 0xfffffff0 | value << 0 & 15);
    }

    /**
     * Reads the owner varlong at offset 2. An encoded value of 0 means there is no owner.
     * Otherwise zigzagDecode gives the id difference from this node, and an element wrapper is
     * built for the resulting page and slot.
     */
    public ElementImpl getOwnerDomElement()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // Skips the two flag bytes. The owner varlong is the first field and is always present,
        // with no flag guarding it.
        fs += 2;
        long encoded = readVarLong(data, fs);
        // Encoded 0 is reserved for "no owner", which is why the setters use assertions to reject
        // a zero difference.
        if(encoded == 0L)
            return null;
        long diff = zigzagDecode(encoded);
        // Example: this node's id 1000 plus a decoded difference of -3 gives id 997, which pageAt
        // and slotOf turn into a page handle and a slot.
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return ElementImpl.forSlot(idpage, idslot);
    }

    /**
     * Writes the owner reference as a relative varlong and resizes the field when its encoded
     * length changes. Unlike the optional fields it has no absence flag: null is stored as encoded
     * 0 in a field that is always present.
     */
    public void setOwnerDomElement(ElementImpl value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fo = fs += 2;
        // oldlen is the size of the varlong stored now, measured before any bytes move.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        int len;
        if(value == null)
        {
            encoded = 0L;
        } else
        {
            long diff = value.getNumericId() - getNumericId();
            // A zero difference would encode the same way as null, so pointing the owner reference
            // at this node's own id is ruled out by an assertion.
            if(!$assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        len = varLongSize(encoded);
        // removeRange shrinks the field in place, so fo stays valid. A true result from insertGap
        // means the record moved, so the lookup is redone and fo is rebuilt from its distance to
        // start. When the sizes are equal, neither call is made.
        if(len < oldlen)
        {
            // Example: going from a 3-byte to a 1-byte encoding removes 2 bytes at fo, shifting
            // everything after it, including the value, 2 bytes toward start.
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            // relative is taken before the reload, because start changes when the record moves
            // while the field's distance from the record start does not.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            // The reload repeats the dead-slot test and also follows a forwarding marker, because
            // after the move the slot may lead to the record only through one.
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        // The write comes after any resize, into whichever buffer holds the record at that point.
        writeVarLong(data, fo, encoded);
    }

    /**
     * Identical to setOwnerDomElement except that it does not call ensureWriteLock.
     */
    public void setOwnerDomElementRaw(ElementImpl value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fo = fs += 2;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        int len;
        if(value == null)
        {
            encoded = 0L;
        } else
        {
            // The difference is the element's numeric id minus this node's id, so an element with
            // a smaller id gives a negative difference; for example, 990 - 1000 = -10.
            long diff = value.getNumericId() - getNumericId();
            if(!$assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encoded = zigzagEncode(diff);
        }
        len = varLongSize(encoded);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Returns null when bit 3 of byte 0 is set. Otherwise the next-attribute varlong follows the
     * owner field and is resolved like the owner, relative to this node's id.
     */
    public AttrImpl getNextAttr()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        // Absence is shown by the flag rather than by an encoded 0, so a node without a successor
        // spends no bytes on this field.
        if((data[start] & 8) != 0)
            return null;
        int fs = start;
        fs += 2;
        // The owner varlong is always present, so its size is skipped to reach the next-attribute
        // field.
        fs += varLongSizeAt(data, fs);
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return AttrImpl.attrAt(idpage, idslot);
    }

    /**
     * Adds, rewrites or removes the next-attribute link. The absence flag is cleared first, and fo
     * stays 0 while the field has no bytes. A real field lies at least two bytes past start, so fo
     * = 0 never matches a real offset.
     */
    public void setNextAttr(AttrImpl value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 8) != 0)
        {
            data[start] &= 0xfffffff7;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if(value == null)
        {
            // A null link sets bit 3 again and drops any stored bytes. When the field was already
            // absent, oldlen is 0 and nothing is removed, so the record is left as it was.
            int fs = start;
            data[fs] |= 8;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getNumericId() - getNumericId();
        if(!$assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);
        // The field was absent, so its position is computed now, right after the owner varlong.
        // Because oldlen is 0, the branch that follows inserts the whole encoded length.
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        // Example: growing from a 1-byte to a 2-byte encoding inserts 1 byte at fo, and shrinking
        // from 3 bytes to 1 removes 2 bytes at fo.
        int len = varLongSize(encoded);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Same steps as setNextAttr without calling ensureWriteLock; deserializeFlags uses it to store
     * the link read from the stream.
     */
    private void setNextAttrRaw(AttrImpl value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 8) != 0)
        {
            data[start] &= 0xfffffff7;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // During deserialization the flags are copied in before this runs, so a link marked as
        // present counts as stored here. The byte reserved for it at fo is then either resized or
        // dropped.
        if(value == null)
        {
            int fs = start;
            data[fs] |= 8;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getNumericId() - getNumericId();
        if(!$assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * The local name code is always present. It follows the owner varlong and, when bit 3 of byte
     * 0 is clear, the next-attribute varlong.
     */
    public int getLocalNameCode()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        // This skip mirrors the layout exactly. A field added between the owner and the local name
        // would need the same skip in every accessor that reads past it.
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Resizes the local name varint in place under the write lock. The field has no absence flag,
     * so every int, including -1, is stored as a varint.
     */
    public void setLocalNameCode(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fo = fs;
        // oldlen comes from the bytes now at fo and len from the new value. Because varint sizes
        // depend on magnitude, a new code can shift every later field and the value.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Reads the same field as getLocalNameCode, calling ensureReadLock once instead of twice.
     */
    public int getOldLocalNameCode()
    {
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * setLocalNameCode without the write lock.
     */
    public void setOldLocalNameCode(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        // deserializeFlags calls this right after storing the next-attribute link, so fo lands on
        // the byte that deserialize reserved for the local name code.
        fo = fs;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Returns -1 when bit 2 of byte 0 is set. Otherwise the namespace varint follows the local
     * name code.
     */
    public int getNamespaceCode()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start] & 4) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        // Example: with the next link absent, a 1-byte owner varlong and a 2-byte local name, the
        // namespace code starts at start + 2 + 1 + 2 = start + 5.
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * A value of -1 marks the field absent and deletes its bytes. Any other value clears the flag
     * and writes the varint, inserting it when the field was absent.
     */
    public void setNamespaceCode(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 4) != 0)
        {
            // Clearing bit 2 before the position is computed has no effect on that position, which
            // depends only on the fields that come earlier.
            data[start] &= 0xfffffffb;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // -1 is the one value that cannot be stored as a namespace code; it always becomes the
        // absence flag.
        if(value == -1)
        {
            data[start] |= 4;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        // Example: setting 7 on an attribute without a namespace clears bit 2, finds fo after the
        // local name, and inserts varIntSize(7) bytes there because oldlen is 0.
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * The unlocked form of getNamespaceCode; it still calls ensureLoaded.
     */
    public int getOldNamespaceCode()
    {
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        // Same flag test and offset walk as getNamespaceCode, but with a single ensureReadLock
        // call.
        if((data[start] & 4) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * setNamespaceCode without the write lock, used while deserializing.
     */
    public void setOldNamespaceCode(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 4) != 0)
        {
            data[start] &= 0xfffffffb;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // A -1 read from the stream for a field that the flags mark as present removes the byte
        // deserialize reserved for it and sets bit 2 again.
        if(value == -1)
        {
            data[start] |= 4;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Returns -1 when bit 1 of byte 0 is set. Otherwise the prefix varint comes after the local
     * name and, when it is stored, the namespace code.
     */
    public int getPrefixCode()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start] & 2) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // The namespace code is skipped only when bit 2 says it is stored, so a prefix can sit
        // directly after the local name.
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Same rules as setNamespaceCode, using flag 2 of byte 0. -1 removes the field.
     */
    public void setPrefixCode(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 2) != 0)
        {
            // Clearing bit 1 leaves fo at 0, which marks a field with no bytes yet; its offset is
            // computed further down.
            data[start] &= 0xfffffffd;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        if(value == -1)
        {
            data[start] |= 2;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        // Example: replacing a 1-byte prefix code with one that needs 3 bytes inserts 2 bytes at
        // fo. If insertGap moves the record, fo is rebuilt from relative.
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * The unlocked form of getPrefixCode.
     */
    public int getOldPrefixCode()
    {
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        // Reads the prefix with a single ensureReadLock call; the flag test and skips are the same
        // as in getPrefixCode.
        if((data[start] & 2) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * setPrefixCode without the write lock.
     */
    public void setOldPrefixCode(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 2) != 0)
        {
            data[start] &= 0xfffffffd;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // deserializeFlags calls this after the namespace code, so the earlier fields already have
        // their final sizes when fo is computed here.
        if(value == -1)
        {
            data[start] |= 2;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Reads the field that createAttribute fills from primitiveTypeNameCode and that writeContent
     * serializes as such. Bit 7 of byte 1 marks it absent, in which case the result is -1.
     */
    public int getExtendedNameCode()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        // This is the first flag taken from byte 1. The walk still skips the byte-0 fields first,
        // because they come earlier in the layout.
        if((data[start + 1] & 128) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Follows the same resize rules as the other optional codes, keyed on bit 7 of byte 1.
     * 0xffffff7f clears only that bit when the field is added.
     */
    public void setExtendedNameCode(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 128) != 0)
        {
            data[start + 1] &= 0xffffff7f;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // -1 sets the absence bit again and removes the stored varint, so a later
        // getExtendedNameCode returns -1 without reading any bytes.
        if(value == -1)
        {
            data[start + 1] |= 128;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * setExtendedNameCode without the write lock, used only while deserializing.
     */
    private void setPrimitiveTypeNameCodeRaw(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 128) != 0)
        {
            data[start + 1] &= 0xffffff7f;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        if(value == -1)
        {
            data[start + 1] |= 128;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        // deserializeFlags runs this after the prefix code. When bit 7 of byte 1 was clear in the
        // stream, fo points at the byte reserved for this field.
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Bit 6 of byte 1 marks the field absent and gives -1. Otherwise the varint follows the
     * primitive type name code, when that code is stored.
     */
    public int getTypeNameCode()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start + 1] & 64) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        // Example: with every earlier optional field absent and a 1-byte owner and local name, the
        // type code sits at start + 2 + 1 + 1 = start + 4.
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Writes or removes the type name code under the write lock. 0xffffffbf clears bit 6 of byte 1
     * when the field is added.
     */
    public void setTypeNameCode(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 64) != 0)
        {
            data[start + 1] &= 0xffffffbf;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        if(value == -1)
        {
            data[start + 1] |= 64;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Reads the type name code with one ensureReadLock call, returning -1 when it is absent, as
     * getTypeNameCode does.
     */
    public int getOldTypeCode()
    {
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start + 1] & 64) != 0)
            return -1;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Performs the setTypeNameCode steps without calling ensureWriteLock. deserializeFlags calls
     * it after the primitive type name code.
     */
    public void setOldTypeCode(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 64) != 0)
        {
            data[start + 1] &= 0xffffffbf;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        if(value == -1)
        {
            data[start + 1] |= 64;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Unlike the other optional codes, an absent field reads as 0, not -1. Bit 5 of byte 1 is the
     * absence flag, and createAttribute sets it, so a new attribute reports 0.
     */
    public int getStateFlags()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if((data[start + 1] & 32) != 0)
            return 0;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        // This is the last varint before the value, so the walk skips every other optional field
        // that the flags mark as stored.
        if((data[start + 1] & 64) == 0)
            fs += varIntSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * 0 is the value that removes the field, matching what getStateFlags returns when the field is
     * absent. -1 is stored like any other int.
     */
    public void setStateFlags(int value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 32) != 0)
        {
            data[start + 1] &= 0xffffffdf;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 64) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // Example: setting 0 on a record that stores 5 sets bit 5 of byte 1 and removes the
        // varint, so the value moves toward start by the varint's size.
        if(value == 0)
        {
            data[start + 1] |= 32;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 64) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * setStateFlags without the write lock, used only while deserializing.
     */
    private void setPSVIPropertiesRaw(int value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        if((data[start + 1] & 32) != 0)
        {
            data[start + 1] &= 0xffffffdf;
        } else
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 64) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }
        // Called from deserializeFlags only when bit 5 of byte 1 was clear in the stream. A 0 read
        // from the stream turns the field back into an absent one.
        if(value == 0)
        {
            data[start + 1] |= 32;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
            return;
        }
        if(fo == 0)
        {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if((data[start] & 8) == 0)
                fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start] & 4) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start] & 2) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 128) == 0)
                fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 64) == 0)
                fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        int len = varIntSize(value);
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Skips every stored field to reach the value, which runs to the record's end. A nonempty
     * value area that starts with a zero byte is read as an 8-byte id from writeLong56 and fetched
     * with readString; anything else is decoded inline between fs and end.
     */
    public String getAttrValue()
    {
        ensureReadLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 64) == 0)
            fs += varIntSizeAt(data, fs);
        // The state flags are the last field before the value; bit 5 of byte 1 decides whether
        // their varint is skipped.
        if((data[start + 1] & 32) == 0)
            fs += varIntSizeAt(data, fs);
        // The value's extent comes from the slot's end offset. An empty inline value gives fs ==
        // end, and the stringend > fs test keeps it from being read as a reference.
        int stringend = end;
        if(data[fs] == 0 && stringend > fs)
        {
            // An external reference always fills exactly 8 bytes, as written by createAttribute
            // and setAttrValue; any other length fails this assertion.
            if(!$assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        } else
        {
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * Replaces the value, choosing inline or external storage by the same half-page rule as
     * createAttribute. The value area is resized to the inline size, or to 8 for an external id.
     */
    public void setAttrValue(String value)
    {
        ensureWriteLock();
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // The same skip chain as in getAttrValue finds fo, the first byte of the value.
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 64) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 32) == 0)
            fs += varIntSizeAt(data, fs);
        fo = fs;
        // The old value's size is everything from fo to the slot's end; for example, fo = start +
        // 9 and end = start + 20 give 11 bytes.
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        // wasBigString keeps the old external id so it can be reused or released below; 0 means
        // the old value was inline.
        if(data[stringstart] == 0 && stringlength > 0)
            wasBigString = PageHandle.readLong56(data, stringstart);
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // Example: with a page size of 8192 the limit is 4096, so a value sized 5000 shrinks the
        // area to 8 bytes. If the old value was already external, its id is kept and
        // overwriteString replaces the content.
        if(len > getSession().getPageSize() / 2)
        {
            bigString = true;
            len = 8;
        }
        if(len < oldlen)
        {
            // Shrinking removes oldlen - len bytes at fo and growing inserts len - oldlen bytes,
            // so either way the area ends up exactly len bytes long.
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        if(bigString)
        {
            // Going from big to big reuses the existing id, so the 8 bytes in the slot are not
            // rewritten. Going from inline to big stores a fresh id from writeString.
            if(wasBigString != 0L)
            {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else
            {
                long stringId = writeString(getSession(), getOwnerId(), value);
                // The id is written through an update buffer fetched after writeString has run,
                // not through the earlier data array.
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        } else
        {
            // Going from big to inline releases the old external string first. The inline bytes
            // then overwrite the 8-byte reference that occupied the area.
            if(wasBigString != 0L)
            {
                releaseString(getSession(), getOwnerId(), wasBigString);
                // data is fetched again after releaseString, so the inline write goes to the
                // page's current update buffer.
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Identical to setAttrValue except that it does not call ensureWriteLock. deserializeFlags
     * calls it after all the codes have their final sizes, so fo is where the stored fields end.
     */
    private void setAttrValueRaw(String value)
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 64) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 32) == 0)
            fs += varIntSizeAt(data, fs);
        fo = fs;
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        // When stringlength is 0, a zero byte at fo is not taken as a reference, so an empty value
        // area never counts as external.
        if(data[stringstart] == 0 && stringlength > 0)
            wasBigString = PageHandle.readLong56(data, stringstart);
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if(len > getSession().getPageSize() / 2)
        {
            bigString = true;
            len = 8;
        }
        if(len < oldlen)
        {
            removeRange(data, slot, fo, oldlen - len);
        } else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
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
                long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!$assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fo = start + relative;
        }
        if(bigString)
        {
            if(wasBigString != 0L)
            {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else
            {
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        } else
        {
            if(wasBigString != 0L)
            {
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Frees the external string behind a big value and leaves the record bytes unchanged, so the
     * slot still holds the released id. It reads through readData and does not call
     * ensureReadLock.
     */
    public void releaseBigValue()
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        if((data[start] & 8) == 0)
            fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start] & 4) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start] & 2) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 128) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 64) == 0)
            fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 32) == 0)
            fs += varIntSizeAt(data, fs);
        int stringstart = fs;
        int stringlength = end - stringstart;
        // Inline values need no release, so nothing happens for them.
        if(data[stringstart] == 0 && stringlength > 0)
        {
            // Mirrors the check in getAttrValue: an external reference must occupy exactly 8
            // bytes.
            if(!$assertionsDisabled && stringlength != 8)
                throw new AssertionError(stringlength);
            long stringId = PageHandle.readLong56(data, stringstart);
            // releaseString is given the owner's page id, the same id used when the string was
            // written.
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Serializes the record: both flag bytes exactly as stored, then each stored field through its
     * getter in layout order, then the value string, then writeExtra. The owner reference is not
     * written, and absent fields produce nothing, so a reader needs the same flags to know which
     * fields follow.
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
            long refps = data[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(data, start + 1)) : getDirectRef();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!$assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!$assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        // The flags go out as read, so the defaulted, specified and namespaces-node bits and the
        // attribute type travel inside these two bytes.
        int flag0 = data[fs];
        serializer.writeByte((byte)flag0);
        fs++;
        int flag1 = data[fs];
        serializer.writeByte((byte)flag1);
        fs++;
        // data[start] here is the flag byte of the resolved record. The getters called below
        // repeat the lookup and call ensureReadLock themselves.
        if((data[start] & 8) == 0)
        {
            // deserializeFlags expects a type byte at this point, with -128 meaning no next
            // attribute, followed by a nested attribute.
            AttrImpl nextAttr = getNextAttr();
            serializer.writeValue(nextAttr);
        }
        // The local name code has no flag and is always written.
        int nameBasePostfixCode = getLocalNameCode();
        serializer.writeInt(nameBasePostfixCode);
        if((data[start] & 4) == 0)
        {
            int namespaceURICode = getNamespaceCode();
            serializer.writeInt(namespaceURICode);
        }
        if((data[start] & 2) == 0)
        {
            int prefixCode = getPrefixCode();
            serializer.writeInt(prefixCode);
        }
        if((data[start + 1] & 128) == 0)
        {
            // The primitive type name code is read through getExtendedNameCode; both use bit 7 of
            // byte 1.
            int primitiveTypeNameCode = getExtendedNameCode();
            serializer.writeInt(primitiveTypeNameCode);
        }
        if((data[start + 1] & 64) == 0)
        {
            int typeNameCode = getTypeNameCode();
            serializer.writeInt(typeNameCode);
        }
        if((data[start + 1] & 32) == 0)
        {
            // State flags are written only when stored; an absent field is skipped rather than
            // written as 0.
            int psviProperties = getStateFlags();
            serializer.writeInt(psviProperties);
        }
        // getAttrValue resolves an external reference, so the stream carries the full text and
        // never a string-store id.
        String attrValue = getAttrValue();
        serializer.writeString(attrValue);
        writeExtra(serializer);
    }

    /**
     * Reads the two flag bytes, allocates a record with one byte for each stored field, copies the
     * flags in, and lets deserializeFlags fill the fields through the new wrapper. The receiver
     * only serves as a carrier: from attrAtTyped it has a null page, and nothing is written
     * through it.
     */
    public AttrImpl deserialize(BinaryInput deserializer)
        throws IOException
    {
        int numflags = 2;
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        AbstractSession session = deserializer.getCatalog();
        // Starting size: 2 flag bytes, 1 for the owner reference, 1 for the local name, and 1 for
        // each field the flags mark present; the value gets no bytes here. Example: flags marking
        // only the namespace and prefix as present give 2 + 1 + 1 + 1 + 1 = 6.
        int len = 2;
        len++;
        if((flags[0] & 8) == 0)
            len++;
        len++;
        if((flags[0] & 4) == 0)
            len++;
        if((flags[0] & 2) == 0)
            len++;
        if((flags[1] & 128) == 0)
            len++;
        if((flags[1] & 64) == 0)
            len++;
        if((flags[1] & 32) == 0)
            len++;
        // The record is allocated using the page id of the owner that the deserializer reports as
        // current.
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Copying the flags first makes every field they name count as stored, so each setter in
        // deserializeFlags starts from the byte reserved for its field.
        for(int i = 0; i < numflags; i++)
            data[start + i] = flags[i];

        AttrImpl object = new AttrImpl(page, slot);
        AttributeNode store = object;
        // Filling goes through store, the new wrapper, so the fields land in the record that was
        // just allocated.
        store.deserializeFlags(deserializer, flags);
        return object;
    }

    /**
     * Reads the fields in the order writeContent wrote them and stores each one with an unlocked
     * setter. The order also matters to the setters, because each locates its field by skipping
     * the earlier ones, which by then hold their final sizes.
     */
    private void deserializeFlags(BinaryInput deserializer, byte flags[])
        throws IOException
    {
        if((flags[0] & 8) == 0)
        {
            // A nested next attribute is deserialized depth first, before this record's own codes,
            // because writeContent placed it right after the flags.
            int type = deserializer.readByte();
            AttrImpl nextAttr;
            if(type == -128)
            {
                nextAttr = null;
            } else
            {
                // attrAtTyped ignores the type byte and returns a wrapper with a null page.
                // deserialize called on it allocates and returns a separate record.
                AttrImpl dummy = AttrImpl.attrAtTyped(null, 0, type);
                nextAttr = dummy.deserialize(deserializer);
            }
            // A null link sets bit 3 again and removes the byte reserved for the field.
            setNextAttrRaw(nextAttr);
        }
        int nameBasePostfixCode = deserializer.readInt();
        // The local name code is always read. The optional codes follow only for the flags marked
        // present, in the order writeContent used.
        setOldLocalNameCode(nameBasePostfixCode);
        if((flags[0] & 4) == 0)
        {
            int namespaceURICode = deserializer.readInt();
            setOldNamespaceCode(namespaceURICode);
        }
        if((flags[0] & 2) == 0)
        {
            int prefixCode = deserializer.readInt();
            setOldPrefixCode(prefixCode);
        }
        if((flags[1] & 128) == 0)
        {
            int primitiveTypeNameCode = deserializer.readInt();
            setPrimitiveTypeNameCodeRaw(primitiveTypeNameCode);
        }
        if((flags[1] & 64) == 0)
        {
            int typeNameCode = deserializer.readInt();
            setOldTypeCode(typeNameCode);
        }
        if((flags[1] & 32) == 0)
        {
            int psviProperties = deserializer.readInt();
            setPSVIPropertiesRaw(psviProperties);
        }
        // The value is read last and stored inline or externally by the same half-page rule.
        // readExtra then reads whatever writeExtra added after it.
        String attrValue = deserializer.readString();
        setAttrValueRaw(attrValue);
        readExtra(deserializer);
    }

    /**
     * Returns the attribute built by deserialize under the DomNode return type.
     */
    public DomNode deserializeNode(BinaryInput deserializer)
        throws IOException
    {
        return deserialize(deserializer);
    }

    /**
     * Fixed at class initialization from desiredAssertionStatus. Every check guarded by
     * !$assertionsDisabled runs only when assertions are enabled for this class, while the
     * OBJECT_DEAD checks always run.
     */
    static final boolean $assertionsDisabled = !AttributeNode.class.desiredAssertionStatus();

}
