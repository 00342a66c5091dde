package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A node stored in encoded form in a slot of a page. The first two bytes hold flag bits.
 * They are followed by the optional first child value, next sibling value, first child
 * step and next sibling step, the number of nodes next in storage, and the optional next
 * reference, type, URI and local name. URIs and local names longer than a third of the
 * page size are kept in the string table and only their 8 byte id is stored here.
 */
public abstract class EncodedNode extends PageNode
{
    /**
    * Create a node reference for a node in the given slot.
    * @param  page the page that holds the encoded node.
    * @param  slot the slot within the page.
    */
    public EncodedNode(PageHandle page, int slot) {
        // Only records the page and slot; the slot bytes are read later by each accessor.
        super(page, slot);
    }

    /**
    * Create an untyped node reference.
    * @param  page the page that holds the encoded node.
    * @param  slot the slot within the page.
    * @return a node reference for the slot.
    */
    public static PersistentNodeTree forSlot(PageHandle page, int slot) {
        return new PersistentNodeTree(page, slot);
    }

    /**
     * Create a node reference for the given type. The type is not used.
     * @param  page the page that holds the encoded node.
     * @param  slot the slot within the page.
     * @param  type the type of node required.
     * @return a node reference for the slot.
     */
    public static PersistentNodeTree createTyped(PageHandle page, int slot, int type) {
        // The type argument is ignored, so deserializeFields gets the same kind of reference for
        // every type byte other than -128.
        return new PersistentNodeTree(page, slot);
    }

    /**
     * Create a new node in the data store.
     * @param  owner the owner in whose data file the node will be created.
     * @param  IsDescendant stored in bit 6 of the first byte.
     * @param  IsSelfAxis stored in bit 5 of the first byte.
     * @param  IsAttribute stored in bit 4 of the first byte.
     * @param  IsMetadata stored in bit 3 of the second byte.
     * @param  FirstChildValue first child value, zero when absent.
     * @param  NextSiblingValue next sibling value, zero when absent.
     * @param  FirstChildStep first child step, zero when absent.
     * @param  NextSiblingStep next sibling step, zero when absent.
     * @param  NumNextInStorage number of nodes that follow in the storage.
     * @param  Type the type code of the node, zero when absent.
     * @param  URI namespace URI, <i>null</i> for no namespace URI.
     * @param  Localname local name of the node, <i>null</i> for none.
     * @return a node reference for the new node.
     */
    public static PersistentNodeTree create(
        AbstractNodeDocument owner,
        boolean isDescendant,
        boolean isSelfAxis,
        boolean isAttribute,
        boolean isMetadata,
        int firstChildValue,
        int nextSiblingValue,
        int firstChildStep,
        int nextSiblingStep,
        int numNextInStorage,
        int type,
        String URI,
        String localname
    ) {
        // All field offsets are worked out relative to the slot start before allocating, so the
        // whole node fits in one allocate call and no gap has to be inserted while writing it.
        AbstractSession session = owner.getSession();

        // The first two bytes on encoded nodes are the flag bits.
        int len = 2;

        // First child value occupies varying number of bytes.
        int offsetFirstChildValue = len;
        // Zero means absent. No bytes are reserved and the matching bit in the first byte is set
        // below, so a stored zero reads back as zero through the absent path.
        if (firstChildValue != 0) {
            len += varIntSize(firstChildValue);
        }

        // Next sibling value occupies varying number of bytes.
        int offsetNextSiblingValue = len;
        // Same rule as the first child value: zero takes no bytes and only sets an absence bit.
        if (nextSiblingValue != 0) {
            len += varIntSize(nextSiblingValue);
        }

        // First child step occupies varying number of bytes.
        int offsetFirstChildStep = len;
        // Zero takes no bytes here either; the flag tests below must use the same zero tests, or
        // the offsets computed here will not match what is written.
        if (firstChildStep != 0) {
            len += varIntSize(firstChildStep);
        }

        // Next sibling step occupies varying number of bytes.
        int offsetNextSiblingStep = len;
        // Last of the four optional varints governed by bits 3 to 0 of the first byte.
        if (nextSiblingStep != 0) {
            len += varIntSize(nextSiblingStep);
        }

        // Number of next in storage occupies varying number of bytes.
        int offsetNumNextInStorage = len;
        // The count is always stored, even when it is zero. Every reader skips it unconditionally,
        // so it must never become optional without changing all of them.
        len += varIntSize(numNextInStorage);

        // The next in storage reference is not written on creation.
        int offsetNextInStorage = len;

        // Type occupies varying number of bytes.
        int offsetType = len;
        // Type comes after the place the next reference would take. Create reserves no bytes for
        // that reference, so the type directly follows the count here.
        if (type != 0) {
            len += varIntSize(type);
        }

        // URI is preceded by its length; a big URI is stored as an 8 byte string id.
        int offsetURI = len;
        // offsetlengthURI stays at the length prefix, while offsetURI is moved past the prefix
        // once the URI size is known.
        int lengthURI = 0;
        boolean bigURI = false;
        int offsetlengthURI = len;
        if (URI != null) {
            lengthURI = PageHandle.getStringSize(URI);
            // Example: with a page size of 4096 the limit is 1365 bytes. A 2000 byte URI is then
            // kept in the string table and takes only the prefix plus 8 bytes here.
            if (lengthURI > session.getPageSize() / 3) {
                bigURI = true;
                lengthURI = 8;
            }
            // For a big URI the prefix records 8, not the real string size. Readers tell the id
            // apart by its zero first byte.
            len += varIntSize(lengthURI);
            offsetURI = len;
            len += lengthURI;
        }

        // Localname runs to the end of the slot; a big Localname is stored as an 8 byte string id.
        int offsetLocalname = len;
        int lengthLocalname = 0;
        boolean bigLocalname = false;
        // The local name has no length prefix and ends at the slot end, so it must stay the last
        // field of the slot.
        if (localname != null) {
            lengthLocalname = PageHandle.getStringSize(localname);
            // Same threshold as for the URI, a third of the session page size.
            if (lengthLocalname > session.getPageSize() / 3) {
                bigLocalname = true;
                lengthLocalname = 8;
            }
            len += lengthLocalname;
        }

        // Allocate the free space for the node data.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);

        // Write the essential node data.
        byte[] data = page.getDataForUpdate();
        // The slot table entry holds the start of the node bytes; the entry two bytes before it
        // holds the end.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Bits 6 to 4 take the three booleans and bits 3 to 0 the absence flags. Bit 7 is never
        // set, so the first byte stays in 0x00..0x7F and cannot match the 0x80 or 0x81 moved
        // markers.
        data[start] = 0x00;
        data[start] |= ((isDescendant) ? 0x01 : 0x00) << 6;
        data[start] |= ((isSelfAxis) ? 0x01 : 0x00) << 5;
        data[start] |= ((isAttribute) ? 0x01 : 0x00) << 4;
        // The second byte starts with its low three bits set. Bit 3 carries the metadata flag, and
        // bits 7 to 4 are absence flags set further down.
        data[start + 1] = 0x07;
        data[start + 1] |= ((isMetadata) ? 0x01 : 0x00) << 3;
        // Present fields go to the offsets fixed above. These offsets only line up because the
        // same zero tests chose the sizes.
        if (firstChildValue == 0) {
            data[start] |= 0x08;
        } else {
            writeVarInt(data, start + offsetFirstChildValue, firstChildValue);
        }
        if (nextSiblingValue == 0) {
            data[start] |= 0x04;
        } else {
            writeVarInt(data, start + offsetNextSiblingValue, nextSiblingValue);
        }
        if (firstChildStep == 0) {
            data[start] |= 0x02;
        } else {
            writeVarInt(data, start + offsetFirstChildStep, firstChildStep);
        }
        if (nextSiblingStep == 0) {
            data[start] |= 0x01;
        } else {
            writeVarInt(data, start + offsetNextSiblingStep, nextSiblingStep);
        }
        // The count is written even when zero, matching the unconditional reservation above.
        writeVarInt(data, start + offsetNumNextInStorage, numNextInStorage);

        // The additional data.
        data[start + 1] |= 0x80;
        // Bit 7 of the second byte was just set, so a new node always starts without a next
        // reference; setNext inserts its bytes later.
        if (type == 0) {
            data[start + 1] |= 0x40;
        } else {
            writeVarInt(data, start + offsetType, type);
        }
        if (URI == null) {
            data[start + 1] |= 0x20;
        } else {
            // The prefix goes first, then either the inline string or the 8 byte id at offsetURI.
            writeVarInt(data, start + offsetlengthURI, lengthURI);
            if (bigURI) {
                // Big strings are written to the string table under the owner's page id; only the
                // returned id is stored in the slot.
                long lngURI = owner.getPageId();
                // The page data is fetched again after the string has been written.
                long stringId = writeString(session, lngURI, URI);
                // The id fills exactly the 8 bytes reserved after the prefix.
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetURI, stringId);
            } else {
                PageHandle.writeString(data, start + offsetURI, URI);
            }
        }
        if (localname == null) {
            data[start + 1] |= 0x10;
        } else {
            if (bigLocalname) {
                // Same handling as the big URI, but with no prefix, since the local name runs to
                // the slot end.
                long lngLocalname = owner.getPageId();
                // The page data is fetched again after the string has been written.
                long stringId = writeString(session, lngLocalname, localname);
                // The 8 byte id ends at the slot end, so a reader sees exactly 8 bytes after the
                // URI.
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetLocalname, stringId);
            } else {
                PageHandle.writeString(data, start + offsetLocalname, localname);
            }
        }

        // The reference points at the freshly allocated slot, not at any moved location.
        return new PersistentNodeTree(page, slot);
    }

    /**
     * Get the flag in bit 6 of the first byte of the encoded node.
     * @return <I>true</I> when the flag is set, <I>false</I> otherwise.
     */
    public boolean isDescendant() {
        // Read only access.
        PageHandle slotpage = getPage();
        // readData is used, so the page is not marked for update by a flag read.
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        // start and end bound the node bytes. end lies before the next slot data and must be
        // greater than start for a live node.
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            // An empty or inverted slot range ends the read with an exception that names the
            // class, page id and slot.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        // Bytes are signed, so only 0x80 (-128) and 0x81 (-127) pass this test. A node written by
        // create never does, since bit 7 of its first byte is clear.
        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            // Only one hop is followed. The target's first byte is not checked again for a marker.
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
        // Reads bit 6 of the resolved node's first byte, not of the marker slot.
        return (data[fs] & 0x40) != 0;
    }

    /**
     * Get the flag in bit 5 of the first byte of the encoded node.
     * @return <I>true</I> when the flag is set, <I>false</I> otherwise.
     */
    public boolean isSelfAxis() {
        // Read only access.
        PageHandle slotpage = getPage();
        // Same resolution as the other flag getters: no pin and no session flush before reading.
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // Bit 5 of the first byte, as set from IsSelfAxis by create.
        return (data[fs] & 0x20) != 0;
    }

    /**
     * Get the flag in bit 4 of the first byte of the encoded node.
     * @return <I>true</I> when the flag is set, <I>false</I> otherwise.
     */
    public boolean isAttribute() {
        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // Bit 4 of the first byte, as set from IsAttribute by create.
        return (data[fs] & 0x10) != 0;
    }

    /**
     * Get the metadata flag from the encoded node. This occupies bit 3 of the
     * second byte.
     * @return <I>true</I> when this is a metadata node, <I>false</I> otherwise.
     */
    public boolean isMetadata()
    {
        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // The metadata bit is in the second byte, so the offset moves one past the first flag
        // byte.
        fs++;
        return (data[fs] & 0x08) != 0;
    }

    /**
     * Get the first child value from the encoded node.
     * @return the first child value, zero when absent.
     */
    public int getFirstChildValue()
    {
        // Field getters pin the page and flush the session before reading, unlike the flag getters
        // above.
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 3 of the first byte marks an absent field.
        if ((data[start] & 0x08) != 0) {
            return 0;
        }

        // Skip over the two flag bytes.
        int fs = start;
        // The first child value is the first optional field, so no earlier field has to be
        // skipped.
        fs += 2;
        return readVarInt(data, fs);
    }

    // Set the first child value; zero removes the field.
    private void setFirstChildValue(int value)
    {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Write path: getDataForUpdate is used both for the home page and for the target of a
        // moved node.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start] & 0x08) != 0) {
            // Clearing the bit here leaves oldlen at zero, so the full encoded size is inserted
            // below. If the new value is zero the bit is simply set again.
            data[start] &= 0xf7;
        } else {
            int fs = start;
            fs += 2;
            fo = fs;
            // oldlen is the size of the varint already stored. The field is grown or shrunk in
            // place by the difference.
            oldlen = varIntSizeAt(data, fo);
        }

        if (value == 0) {
            // The field becomes absent, the existing bytes must be deleted.
            data[start] |= 0x08;
            if (oldlen != 0) {
                // removeRange is only called when bytes exist; an already absent field needs
                // nothing removed.
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // Inserting bytes may move the node, so its start is looked up again.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fo = fs;
            }
            int len = varIntSize(value);
            // Example: replacing a 3 byte varint with a 1 byte one removes 2 bytes at fo, and the
            // new value is written at the same fo.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // relative must be taken before start is reloaded. Example: fo at start+2 with the
                // node now starting at 100 gives 102.
                int relative = fo - start;
                // Resolution starts again from this reference's own page and slot, because the
                // earlier moved target may no longer hold the node.
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            // When insertGap returns false the current data array and fo are still valid, so the
            // write goes straight there.
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Get the next sibling value from the encoded node.
     * @return the next sibling value, zero when absent.
     */
    public int getNextSiblingValue()
    {
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 2 of the first byte marks an absent field.
        if ((data[start] & 0x04) != 0) {
            return 0;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        // The next sibling value follows the first child value only when that one is present, as
        // bit 3 of the first byte says.
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    // Set the next sibling value; zero removes the field.
    private void setNextSiblingValue(int value)
    {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Same resize-in-place scheme as setFirstChildValue, for the field flagged by bit 2.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start] & 0x04) != 0) {
            // Clearing bit 2 does not change the offset of this field, since only bit 3 decides
            // what lies before it.
            data[start] &= 0xfb;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fo = fs;
            // The old size is taken at the located offset so a shorter or longer value can reuse
            // the same position.
            oldlen = varIntSizeAt(data, fo);
        }

        if (value == 0) {
            // The field becomes absent, the existing bytes must be deleted.
            data[start] |= 0x04;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // Inserting bytes may move the node, so its start is looked up again.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                // Offset recomputed with the same skips as above, for the case where the field was
                // absent.
                fo = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // Offset kept relative to the slot start across a possible move, as in setFirstChildValue.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            // Written after any resize, so the varint always ends where the following field now
            // begins.
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Get the field flagged by bit 1 of the first byte from the encoded node.
     * @return the field value, zero when absent.
     */
    public int getFirstChildStep()
    {
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 1 of the first byte marks an absent field.
        if ((data[start] & 0x02) != 0) {
            return 0;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        // Fields governed by bits 3 and 2 come before this one and are skipped only when present.
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    // Set the field flagged by bit 1 of the first byte; zero removes the field.
    private void setFirstChildStep(int value)
    {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Setter for the field flagged by bit 1, called from deserializeFields with values in
        // layout order.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start] & 0x02) != 0) {
            // Clearing bit 1 leaves the first two fields' offsets untouched, so locating this
            // field still works.
            data[start] &= 0xfd;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fo = fs;
            // Existing varint size, used as the baseline for grow or shrink.
            oldlen = varIntSizeAt(data, fo);
        }

        if (value == 0) {
            // The field becomes absent, the existing bytes must be deleted.
            data[start] |= 0x02;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // Inserting bytes may move the node, so its start is looked up again.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fo = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    assert slot < PageHandle.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    assert end > start;
                }
                // Rebased offset after a move, as in the other setters.
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Get the field flagged by bit 0 of the first byte from the encoded node.
     * @return the field value, zero when absent.
     */
    public int getNextSiblingStep() {
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 0 of the first byte marks an absent field.
        if ((data[start] & 0x01) != 0) {
            return 0;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        // Three optional fields may precede this one; each is skipped by its own stored varint
        // size.
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    // Set the field flagged by bit 0 of the first byte; zero removes the field.
    private void setNextSiblingStep(int value)
    {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Setter for the field flagged by bit 0, the last of the four optional varints.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start] & 0x01) != 0) {
            data[start] &= 0xfe;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fo = fs;
            // oldlen from the stored varint, so a change in encoded width is handled with
            // removeRange or insertGap.
            oldlen = varIntSizeAt(data, fo);
        }

        if (value == 0) {
            // The field becomes absent, the existing bytes must be deleted.
            data[start] |= 0x01;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // Inserting bytes may move the node, so its start is looked up again.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x02) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fo = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            // Written at the possibly rebased offset.
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Get the number of nodes that follow in the storage object.
     * @return the number of nodes that follow in the storage object.
     */
    public int getNumNextInStorage() {
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        // No absence test here: the count is always stored, so only the four optional fields are
        // skipped.
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    // Set the number of nodes that follow in the storage object; this field is always present.
    private void setNumNextInStorage(int value) {
        // Read+write access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        // There is no absence bit to clear. A zero count is stored as a real value and still takes
        // bytes.
        int fs = start;
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        fo = fs;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        // Shrinking removes trailing bytes at fo, and the new varint then overwrites from fo.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if ((data[start] <= ((byte) 0x81))) {
                // The node was moved.
                long refps = (data[start] == ((byte) 0x80)) ?
                             (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // Written last, after any resize, so the bytes that follow keep their values.
        writeVarInt(data, fo, value);
    }

    /**
     * Get the node referenced by the next field of the encoded node. The field
     * holds the zigzag-encoded difference between the object ids.
     * @return the referenced node, or <i>null</i> when absent.
     */
    public PersistentNodeTree getNext() {
        // Pins and flushes like the other field getters before reading.
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 7 of the second byte marks an absent field.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        // The count is always present, so it is skipped unconditionally before the next reference.
        fs += varIntSizeAt(data, fs);
        // The reference is a varlong, wider in range than the varint fields.
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        // Example: with object id 1000 a stored 6 decodes to +3, giving 1003.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // The reference is built from the decoded id's page and slot, not from this node's page.
        return PersistentNodeTree.forSlot(idpage, idslot);
    }

    /**
     * Set the node referenced by the next field of the encoded node.
     * @param  value the referenced node, or <i>null</i> to remove the field.
     */
    public void setNext(PersistentNodeTree value) {
        // prepareUpdate runs first here. storeNext is the same write without it and is used by
        // deserializeFields.
        prepareUpdate();

        // Read+write access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start + 1] & 0x80) != 0) {
            // Clearing bit 7 of the second byte leaves oldlen at zero, so the full encoded size is
            // inserted.
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            fo = fs;
            // Size measured as a varlong, matching how the reference was written.
            oldlen = varLongSizeAt(data, fo);
        }

        // Null sets bit 7 of the second byte again and drops any stored bytes.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        // A node must not refer to itself; a zero difference is asserted against.
        assert diff != 0L : diff;
        // Zigzag keeps small differences short in either direction. Example: -1 becomes 1 and +1
        // becomes 2.
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        // Compared with oldlen to resize the field in place.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            // Offset kept relative to the slot start across a possible move.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if ((data[start] <= ((byte) 0x81))) {
                // The node was moved.
                long refps = (data[start] == ((byte) 0x80)) ?
                             (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // varlong write to match varLongSizeAt and readVarLong in the readers.
        writeVarLong(data, fo, encoded);
    }

    // Same as setNext, without preparing the update first.
    private void storeNext(PersistentNodeTree value) {
        // Read+write access.
        PageHandle slotpage = getPage();
        // No prepareUpdate call; otherwise identical to setNext.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        // Clearing the absence bit means the whole encoded size is inserted below.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        // Null keeps the reference absent and removes any old bytes.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        // Same self-reference assertion as setNext.
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            fo = fs;
        }
        // Size of the zigzag encoded difference, not of the raw id.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if ((data[start] <= ((byte) 0x81))) {
                // The node was moved.
                long refps = (data[start] == ((byte) 0x80)) ?
                             (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // Written after any resize or rebase.
        writeVarLong(data, fo, encoded);
    }

    /**
     * Get the type code of the encoded node.
     * @return the type of this node, zero when absent.
     */
    public int getType() {
        // Pins and flushes like the other field getters.
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 6 of the second byte marks an absent type.
        if ((data[start + 1] & 0x40) != 0) {
            return 0;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        // The next reference is a varlong, so it is skipped with varLongSizeAt, not varIntSizeAt.
        if ((data[start + 1] & 0x80) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        return readVarInt(data, fs);
    }

    // Set the type code; zero removes the field.
    private void setType(int value) {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Setter for the type code; zero removes it, as for the other optional varints.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        if ((data[start + 1] & 0x40) != 0) {
            // Clearing bit 6 of the second byte does not change where the type sits, since only
            // earlier fields decide its offset.
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            // The next reference lies between the count and the type only when bit 7 of the second
            // byte is clear.
            if ((data[start + 1] & 0x80) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varIntSizeAt(data, fo);
        }

        if (value == 0) {
            // The field becomes absent, the existing bytes must be deleted.
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // Inserting bytes may move the node, so its start is looked up again.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x02) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x01) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fo = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            // Written at the possibly rebased offset.
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Get the namespace URI from the encoded node. A big URI is read from the
     * string table.
     * @return the namespace URI, or <i>null</i> when absent.
     */
    public String getURI() {
        // Pins and flushes like the other field getters.
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 5 of the second byte marks an absent URI.
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // The type is skipped only when present, as bit 6 of the second byte says.
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        // The URI carries a varint length prefix; the string bytes follow it.
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        // stringend > fs keeps a zero length URI from being taken for an id, since data[fs] then
        // belongs to whatever follows.
        int stringend = fs + stringlength;
        // A leading zero byte marks the id of a string kept in the string table.
        if (data[fs] == 0 && stringend > fs) {
            // A stored id always has length 8, matching what create and setURI write.
            assert stringend - fs == 8;
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        }
        // Inline URI between the prefix and stringend.
        return PageHandle.readString(data, fs, stringend);
    }

    // Set the namespace URI; null removes the field.
    private void setURI(String value) {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Setter for the URI; null removes it and handles a string table entry held by the old
        // value.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        // Holds the old string table id so it can be updated in place or deleted below.
        long wasBigString = 0L;
        if ((data[start + 1] & 0x20) != 0) {
            // Clearing bit 5 of the second byte leaves oldlen at zero, so prefix and string are
            // inserted in full.
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers both the prefix and the string bytes, since both are replaced.
            oldlen = stringlengthlength + stringlength;
            // An old value with a zero first byte and nonzero length is taken as a string table
            // id.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }

        // Null sets the absence bit and removes prefix and string. Any string table entry of the
        // old value is not deleted here.
        if (value == null) {
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x02) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x01) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Same threshold as create, a third of the page size.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now includes the prefix, so it compares directly with oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            // The prefix is written before the string, and fo is then moved past it.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    // The existing id in the slot is not rewritten after updateString.
                    updateString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // The id goes into the 8 bytes just sized for it.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // An old big value is removed from the string table when the new value fits
                    // inline.
                    deleteString(getSession(), getOwnerId(), wasBigString);
                    // data is fetched again after deleteString, as after writeString in create,
                    // before the inline write.
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Get the local name from the encoded node. It runs to the end of the slot;
     * a big local name is read from the string table.
     * @return the local name, or <i>null</i> when absent.
     */
    public String getLocalname() {
        // Pins and flushes like the other field getters.
        pinPage();
        flushSession();

        // Read only access.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Bit 4 of the second byte marks an absent local name.
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }

        // Skip over the flag bytes and the preceding fields.
        int fs = start;
        fs += 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            // The URI is skipped by its prefix size plus the length the prefix records.
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The local name has no prefix; it ends where the slot ends.
        int stringend = end;
        // A leading zero byte marks the id of a string kept in the string table.
        if (data[fs] == 0 && stringend > fs) {
            // A stored id fills the rest of the slot exactly, 8 bytes.
            assert stringend - fs == 8;
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    // Set the local name; null removes the field.
    private void setLocalname(String value) {
        // Read+write access.
        PageHandle slotpage = getPage();
        // Setter for the local name; null removes it.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x02) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start] & 0x01) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            // With no prefix, the old size is everything from fo to the slot end.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            // Same id detection as getLocalname: a zero first byte and a nonzero length.
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x10;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x02) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start] & 0x01) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            // No prefix here, so len is just the string bytes or the 8 byte id.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // Offset kept relative to the slot start across a possible move.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if ((data[start] <= ((byte) 0x81))) {
                    // The node was moved.
                    long refps = (data[start] == ((byte) 0x80)) ?
                                 (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
            if (bigString) {
                if (wasBigString != 0L) {
                    // The existing id in the slot is not rewritten after updateString.
                    updateString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // The id fills the last 8 bytes of the slot.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteString(getSession(), getOwnerId(), wasBigString);
                    // data is fetched again after deleteString before the inline write.
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Delete the URI and local name of this node from the string table when they
     * are kept there.
     */
    public void releaseStrings() {
        // Read only access.
        PageHandle slotpage = getPage();
        // Uses readData even though string table entries are deleted; the slot bytes and flags are
        // left unchanged.
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }

        // Walks the same layout as the getters to reach the URI and then the local name.
        int fs = start + 2;
        if ((data[start] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x02) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start] & 0x01) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            // A zero first byte and a nonzero length mark a string table id, which must be exactly
            // 8 bytes.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                deleteString(getSession(), getOwnerId(), stringId);
            }
        }
        // Second test on the same bit moves past the URI prefix and bytes to reach the local name.
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            int stringstart = fs;
            // The local name runs to the slot end, so its length is end minus its start.
            int stringlength = end - stringstart;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                deleteString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Write the flag bytes and the present fields of this node.
     * @param  serializer the serializer to write to.
     * @throws IOException when writing fails.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        serialize(serializer);
    }

    public void serialize(BinaryWriter serializer) throws IOException {
        // Read only access.
        PageHandle slotpage = getPage();
        // Reads the flags from the resolved node; the field getters below resolve the slot again
        // on their own.
        byte[] data = slotpage.readData();
        int slot = getSlot();

        // Get the available bytes for this node in the data file and the start of them.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }

        if ((data[start] <= ((byte) 0x81))) {
            // The node was moved.
            long refps = (data[start] == ((byte) 0x80)) ?
                         (getObjectId() + ((zigzagDecode(readVarLong(data, start + 1))))) : getForwardAddress();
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
        // Both flag bytes are written raw, so the reader knows which fields follow.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        serializer.writeByte((byte) value1);
        fs++;
        // Fields are written in layout order and only when present, the same order
        // deserializeFields reads them in.
        if ((data[start] & 0x08) == 0) {
            int value2 = getFirstChildValue();
            serializer.writeInt(value2);
        }
        if ((data[start] & 0x04) == 0) {
            int value2 = getNextSiblingValue();
            serializer.writeInt(value2);
        }
        if ((data[start] & 0x02) == 0) {
            int value2 = getFirstChildStep();
            serializer.writeInt(value2);
        }
        if ((data[start] & 0x01) == 0) {
            int value2 = getNextSiblingStep();
            serializer.writeInt(value2);
        }
        // The count is always written, matching its unconditional read.
        int value2 = getNumNextInStorage();
        serializer.writeInt(value2);
        if ((data[start + 1] & 0x80) == 0) {
            PersistentNodeTree value3 = getNext();
            // The next reference is written as a node, read back through a type byte in
            // deserializeFields.
            serializer.writeNode(value3);
        }
        if ((data[start + 1] & 0x40) == 0) {
            int value3 = getType();
            serializer.writeInt(value3);
        }
        if ((data[start + 1] & 0x20) == 0) {
            String value3 = getURI();
            serializer.writeString(value3);
        }
        if ((data[start + 1] & 0x10) == 0) {
            String value3 = getLocalname();
            serializer.writeString(value3);
        }
        // Extra data comes after all fields and is read back by readExtra at the same point.
        writeExtra(serializer);
    }

    /**
     * Read a node written by {@link #serialize(NodeSerializer)} and create it in the
     * data store of the deserializer's owner.
     * @param  deserializer the deserializer to read from.
     * @return a node reference for the new node.
     * @throws IOException when reading fails.
     */
    public PersistentNodeTree deserialize(BinaryInput deserializer) throws IOException {
        // Reads the two flag bytes written by serialize before anything else.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // Reserves one byte per field marked present plus one for the always present count. The
        // setters called from deserializeFields then grow each field to its real size.
        int len = 2;
        if ((flags[0] & 0x08) == 0) {
            len++;
        }
        if ((flags[0] & 0x04) == 0) {
            len++;
        }
        if ((flags[0] & 0x02) == 0) {
            len++;
        }
        if ((flags[0] & 0x01) == 0) {
            len++;
        }
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        PageNode owner = deserializer.getOwner();
        // The new node is allocated in the data file of the deserializer's owner.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags are copied before any field is set, because each setter reads them to find the
        // fields that come before its own.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        PersistentNodeTree object = new PersistentNodeTree(page, slot);
        EncodedNode store = object;
        // Fills the fields that the flags mark as present.
        store.deserializeFields(deserializer, flags);
        return object;
    }

    // Read the fields that the flags mark as present and store them in this node.
    private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // Setters are called in layout order. Each one locates its field by skipping earlier
        // fields by their stored sizes, so those must already hold their final values.
        if ((flags[0] & 0x08) == 0) {
            int value = deserializer.readInt();
            setFirstChildValue(value);
        }
        if ((flags[0] & 0x04) == 0) {
            int value = deserializer.readInt();
            setNextSiblingValue(value);
        }
        if ((flags[0] & 0x02) == 0) {
            int value = deserializer.readInt();
            setFirstChildStep(value);
        }
        if ((flags[0] & 0x01) == 0) {
            int value = deserializer.readInt();
            setNextSiblingStep(value);
        }
        // The count is always read, matching serialize.
        int value = deserializer.readInt();
        setNumNextInStorage(value);
        if ((flags[1] & 0x80) == 0) {
            // A type byte of -128 stands for a null reference; any other value leads to reading a
            // node.
            int type = deserializer.readByte();
            PersistentNodeTree value1;
            if (type == -128) {
                value1 = null;
            } else {
                // A reference with no page is used only to call deserialize; createTyped ignores
                // the type.
                PersistentNodeTree dummy = PersistentNodeTree.createTyped((PageHandle) null, 0, type);
                value1 = dummy.deserialize(deserializer);
            }
            // storeNext writes the reference without the prepareUpdate call made by setNext.
            storeNext(value1);
        }
        if ((flags[1] & 0x40) == 0) {
            int value1 = deserializer.readInt();
            setType(value1);
        }
        if ((flags[1] & 0x20) == 0) {
            // URI before local name, since the local name's offset depends on the URI's stored
            // length.
            String value1 = deserializer.readString();
            setURI(value1);
        }
        if ((flags[1] & 0x10) == 0) {
            String value1 = deserializer.readString();
            setLocalname(value1);
        }
        // Extra data last, after all fields, as written by writeExtra.
        readExtra(deserializer);
    }
}
