package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

// Accessors that read and write the node's reference fields, by decoding and re-encoding
// variable-length values in the node's slot on its page. A slot whose first byte is -128 or
// -127 has been moved and forwards to the slot that holds the node's data. Each reference is
// stored as the zigzag-encoded difference from this node's own id.
public abstract class AbstractNode extends MinetraDocument {
    public static final boolean assertionsEnabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();

    /**
     * This rewrites the first reference field after the header blocks and stores null as 0.
     */
    public void setLink(DocumentLibrary value) {
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        // The slot entry holds the record start at offset and its end two bytes before that. An
        // end not past the start means the slot has no record.
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        // A marker byte of -128 or -127 forwards the record. After -128 comes the target id as a
        // zigzag delta from this node's base number, while -127 takes getDefaultRef(). The target
        // slot is used as found, so forwarding is followed one level only.
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            // The target page is also fetched for update, since the field written below lives
            // there.
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            // The short at offset 27 of the target page bounds the slot index. This is only
            // checked when assertions are on.
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        // The record begins with a marker byte, then two flag bytes at start+1 and start+2. A
        // varlong and a varint follow before the optional blocks.
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        // When bit 16 of the byte at start+1 is clear, a block prefixed by a varint length
        // follows. For example, a one-byte length of 12 advances the cursor by 13.
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // Bit 8 of the same byte governs a second block with the same encoding.
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // After the two optional blocks, the reference fields come in fixed order: link, parent,
        // context, then the version space (absent while bit 32 of start+2 is set) and the ref
        // (absent while bit 16 of start+2 is set). Changing any field's width shifts every field
        // after it.
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            // For example, a node with base number 1000 that refers to 995 stores the encoding of
            // -5. A zero difference is excluded because an encoded 0 is the null marker.
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        // The field is resized to the new varlong width. Shrinking removes the surplus bytes at
        // the field start, growing inserts a gap there, and an equal width is overwritten
        // directly.
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            // The field keeps its distance from the record start. For example, start 100 and field
            // 140 give relative 40, so if the record now starts at 300, the value is written at
            // 340.
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        // This is written last, once the field is exactly the encoded width.
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This follows the same steps as setLink for the second reference field, after checkWritable.
     */
    public void setParent(DomNode value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips the link field.
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This returns null for a stored 0. Otherwise it adds the decoded delta to this node's base
     * number and builds the node from that id's page and slot. It only reads the page, so nothing
     * is marked for update.
     */
    public DomNode getParent()
    {
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        if(encoded == 0L)
        {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return DomNode.forSlot(idPage, idSlot);
    }

    /**
     * This follows the same steps as setLink for the third reference field.
     */
    public void setContext(TreeContext value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips the link and parent fields.
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
        oldLength = varLongSizeAt(bytes, fieldOffset);
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getBaseNumber() - getBaseNumber();
            assert
                diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This reads the third reference field, with 0 meaning null, as in getParent.
     */
    public TreeContext getContext()
    {
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        if(encoded == 0L)
        {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return TreeContext.forSlot(idPage, idSlot);
    }

    /**
     * When bit 32 of start+2 is set, no bytes are stored for the version space and null is
     * returned. When the bit is clear, the stored value is decoded without a zero check.
     */
    public HashedStringMap getVersionSpace()
    {
        checkAccessible();
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        if((bytes[start + 2] & 32) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        // This skips link, parent and context to reach the version-space field.
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return HashedStringMap.forSlot(idPage, idSlot);
    }

    /**
     * The version-space field exists only while bit 32 of start+2 is clear, so setting it may add
     * or drop the whole field instead of just resizing it.
     */
    public void setVersionSpace(HashedStringMap value)
    {
        checkWritable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        // Clearing the absence bit first lets the layout walk below treat the field as present.
        // Here oldLength and fieldOffset stay 0, which marks that no bytes are stored yet.
        if((bytes[start + 2] & 32) != 0)
        {
            bytes[start + 2] = (byte)(bytes[start + 2] & -33);
        }
        else
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
            oldLength = varLongSizeAt(bytes, fieldOffset);
        }
        // Null sets the absence bit again and removes whatever bytes the field held. The bytes
        // must go because readers skip this field only while the bit is clear. If the field was
        // already absent, this only restores the bit.
        if(value == null)
        {
            int cursor = start;
            cursor += 2;
            bytes[cursor] = (byte)(bytes[cursor] | 32);
            if(oldLength != 0)
            {
                removeRange(bytes, slot, fieldOffset, oldLength);
            }
            return;
        }
        long diff = value.getBaseNumber() - getBaseNumber();
        assert
            diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        // The field was absent, so its position is computed now, after the context field and ahead
        // of any ref field, which the insertion shifts. With oldLength 0, the gap inserted below
        // is the full encoded width.
        if(fieldOffset == 0)
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This edits the same field and flag bit as setVersionSpace, with the same steps, but calls no
     * check method first.
     */
    private void updateNextRef(HashedStringMap value)
    {
        PageHandle page = getSlotPage();
        byte[] bytes = page.getDataForUpdate();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.getDataForUpdate();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        int oldLength = 0;
        int fieldOffset = 0;
        if((bytes[start + 2] & 32) != 0)
        {
            bytes[start + 2] = (byte)(bytes[start + 2] & -33);
        }
        else
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
            oldLength = varLongSizeAt(bytes, fieldOffset);
        }
        if(value == null)
        {
            int cursor = start;
            cursor += 2;
            bytes[cursor] = (byte)(bytes[cursor] | 32);
            if(oldLength != 0)
            {
                removeRange(bytes, slot, fieldOffset, oldLength);
            }
            return;
        }
        long diff = value.getBaseNumber() - getBaseNumber();
        assert
            diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if(fieldOffset == 0)
        {
            int cursor = start;
            cursor += 3;
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varIntSizeAt(bytes, cursor);
            if((bytes[start + 1] & 16) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            if((bytes[start + 1] & 8) == 0)
            {
                cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
            }
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            cursor += varLongSizeAt(bytes, cursor);
            fieldOffset = cursor;
        }
        int length = varLongSize(encoded);
        if(length < oldLength)
        {
            removeRange(bytes, slot, fieldOffset, oldLength - length);
        }
        else
        if(length > oldLength && insertGap(bytes, slot, fieldOffset, length - oldLength))
        {
            int relative = fieldOffset - start;
            page = getSlotPage();
            bytes = page.getDataForUpdate();
            slot = getSlotIndex();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            if (end <= start)
                throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
            if (bytes[start] <= -127)
            {
                long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
                page = pageFor(refId);
                bytes = page.getDataForUpdate();
                slot = slotFor(refId);
                assert
                    slot < PageHandle.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset-2);
                assert
                    end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * This reads the same field as getRef, with an extra checkAccessible call first.
     */
    private ShortMapEntry getCheckedRef()
    {
        checkAccessible();
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        // Bit 16 of start+2 set means no ref is stored.
        if((bytes[start + 2] & 16) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        // The version-space field is skipped only if stored, so the ref's position depends on bit
        // 32 of start+2.
        if((bytes[start + 2] & 32) == 0)
        {
            cursor += varLongSizeAt(bytes, cursor);
        }
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return ShortMapEntry.forSlot(idPage, idSlot);
    }

    /**
     * The ref is the last reference field, so its offset depends on both flag bits of start+2.
     */
    public ShortMapEntry getRef()
    {
        checkReadable();
        PageHandle page = getSlotPage();
        byte[] bytes = page.readData();
        int slot = getSlotIndex();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset-2);
        if (end <= start)
            throw new MinetraException(104,"" + getClass().getName() + "(" + getObjectId() + ", " + getSlotIndex() + ")");
        if (bytes[start] <= -127)
        {
            long refId = ((bytes[start] == -128) ? (getBaseNumber() + zigzagDecode(readVarLong(bytes, start + 1))) : getDefaultRef());
            page = pageFor(refId);
            bytes = page.readData();
            slot = slotFor(refId);
            assert
                slot < PageHandle.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset-2);
            assert
                end > start;
        }
        // Bit 16 of start+2 set means no ref is stored.
        if((bytes[start + 2] & 16) != 0)
        {
            return null;
        }
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if((bytes[start + 1] & 16) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if((bytes[start + 1] & 8) == 0)
        {
            cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        // The version-space field is skipped only if stored, so the ref's position depends on bit
        // 32 of start+2.
        if((bytes[start + 2] & 32) == 0)
        {
            cursor += varLongSizeAt(bytes, cursor);
        }
        long encoded = readVarLong(bytes, cursor);
        long diff = zigzagDecode(encoded);
        long id = getBaseNumber() + diff;
        PageHandle idPage = pageFor(id);
        int idSlot = slotFor(id);
        return ShortMapEntry.forSlot(idPage, idSlot);
    }

}
