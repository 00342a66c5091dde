package minetra;

/**
 * Node record stored in a page slot. Each accessor here walks the slot body
 * past the fields that precede the wanted one, honouring the header flag bits
 * (second body byte) that mark omitted fields, and reads or writes a reference
 * stored as an encoded object-id delta relative to this record; a stored 0
 * means null.
 *
 * A body whose first byte is 0x80 or 0x81 is a forward stub: the real body
 * then lives in the slot of another object id.
 */
public abstract class NodeRecord extends LibraryImpl {

    /**
     * Returns the namebase referenced by this record, or null if none is set.
     */
    public NameBase newNamebase() {
        // Cached fields are flushed before the slot bytes are read.
        flushCacheFields();
        SlotPage page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        // The slot entry holds the body start, and the body end sits in the two bytes just before
        // it.
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        // A body end at or before its start means the slot holds no body, which raises error 104.
        // The message names this record's own page and slot, even if the body would have been
        // reached through a stub.
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            // A 0x80 stub stores its target as an encoded delta right after the marker byte. A
            // 0x81 stub takes its target from getTargetId() instead.
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                // The delta is relative to this record's own object id. For example, id 1000 with
                // a decoded delta of -3 resolves to object 997.
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            // From here on, page, data, slot and the body bounds all describe the target body. The
            // flag byte tested in the field walk is therefore read from the real body, never from
            // the stub.
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            // Only with assertions enabled, the slot index is checked against the short at offset
            // 27 of the target page.
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int pos = bodyStart;
        // Skip the first three body bytes. The second of them is the flag byte whose bits decide
        // which of the following fields are present.
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        // This length-prefixed field is stored only when flag bit 0x40 is clear. The walk skips
        // the varint length and then that many bytes. For example, a length of 5 held in a
        // one-byte varint advances pos by 6.
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        // This is the same length-prefixed skip, controlled by flag bit 0x20.
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // Flag bits 8 and 4 each mark an omitted varlong. When a bit is set, nothing is stored for
        // that field and nothing is skipped.
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);

        // pos now points at the namebase field. A stored 0 returns null without resolving any
        // page.
        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        // The target is computed from this record's own object id, even when the body was read
        // through a forward stub.
        long targetId = getObjectId() + delta;
        SlotPage targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return NameBase.ofPage(targetPage, targetSlot);
    }

    /**
     * Returns the next sibling, or null when the stored reference is 0. The page is pinned before
     * anything is read.
     */
    public DomNode getNextSibling3() {
        pinPage ();
        flushCacheFields();
        SlotPage page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // One varlong past the namebase field is the next-sibling field. getNextSibling3 and
        // setNextSibling must skip exactly the same fields, or they will disagree about its
        // position.
        pos += varLongSizeAt(data, pos); 

        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        SlotPage targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return DomNode.ofPage(targetPage, targetSlot);
    }
    /**
     * Stores v as the next sibling, or 0 for null. Every later field is found only by walking from
     * the body start, so the field is resized in place whenever the new encoding needs a different
     * number of bytes.
     */
    public void setNextSibling(DomNode v) {
        unpinPage ();
        SlotPage page = getPage();
        // The update copy of the page data is requested before the body is located, because the
        // same array is resized and written below.
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            // Setters request updatable data on the target page as well, so the write lands in the
            // real body rather than in the stub.
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // fieldOffset marks the start of the next-sibling field, and oldLen is its current encoded
        // size in bytes.
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            // Null is stored as 0, which every getter reads back as null.
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            // A zero delta, meaning a reference to this record itself, is asserted out because a
            // stored 0 already means null.
            assert (_delta != 0) : _delta;
            _v = zigzagEncode(_delta);
        }
        // Comparing the new and old encoded sizes decides whether the body shrinks, grows, or is
        // overwritten as it stands.
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            // When the new value needs fewer bytes, the surplus is cut at the field start. For
            // example, going from a 3-byte to a 1-byte encoding removes 2 bytes, and the write
            // then fills the remaining byte.
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            // When the new value needs more bytes, a gap of newLen - oldLen bytes is opened at the
            // field start. If insertGap returns true, the page, slot and body start are all
            // resolved again, including any forward stub, before writing. Equal sizes skip both
            // branches.
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                // This offset must be taken from the old body start before that value is reloaded.
                // For example, a field 14 bytes into a body at 200 is written at 480 + 14 = 494 if
                // the body is found at 480 afterwards.
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = SlotPage.readShort(data, slotEntry);
                bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    assert (slot < SlotPage.readShort(data, 27)) : slot;
                    slotEntry = slotOffset(data, slot);
                    bodyStart = SlotPage.readShort(data, slotEntry);
                    bodyEnd = SlotPage.readShort(data, slotEntry - 2);
                    assert (bodyEnd > bodyStart);
                }
                // The field keeps the same distance from the body start. Only the base changes.
                fieldOffset = bodyStart + relative;
            }
        }
        // By this point fieldOffset has exactly newLen bytes reserved, so the write cannot spill
        // into the next field.
        writeVarLong(data, fieldOffset, _v);    }

    /**
     * Returns the previous sibling, or null when the stored reference is 0. The page is pinned
     * before anything is read.
     */
    public DomNode getPreviousSibling3() {
        pinPage ();
        flushCacheFields();
        SlotPage page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // The previous-sibling field lies two varlongs past the namebase field: first the namebase
        // field, then the next-sibling field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        SlotPage targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return DomNode.ofPage(targetPage, targetSlot);
    }

    /**
     * Stores v as the previous sibling, or 0 for null. The field is resized in place exactly as in
     * setNextSibling.
     */
    public void setPreviousSibling(DomNode v) {
        unpinPage ();
        SlotPage page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // These two skips must match getPreviousSibling3 so that the getter and setter use the
        // same field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            assert (_delta != 0) : _delta;
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = SlotPage.readShort(data, slotEntry);
                bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    assert (slot < SlotPage.readShort(data, 27)) : slot;
                    slotEntry = slotOffset(data, slot);
                    bodyStart = SlotPage.readShort(data, slotEntry);
                    bodyEnd = SlotPage.readShort(data, slotEntry - 2);
                    assert (bodyEnd > bodyStart);
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    /**
     * Returns the container info, or null when the stored reference is 0. The page is pinned
     * before anything is read.
     */
    public ContainerInfo getContainerInfo() {
        pinPage ();
        flushCacheFields();
        SlotPage page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // The container-info field lies three varlongs past the namebase field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        SlotPage targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return ContainerInfo.ofPage(targetPage, targetSlot);
    }

    /**
     * Stores v as the container info, or 0 for null. The field is resized in place when the
     * encoded size changes.
     */
    public void setContainerInfo(ContainerInfo v) {
        unpinPage ();
        SlotPage page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // These three skips must match getContainerInfo.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            assert (_delta != 0) : _delta;
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = SlotPage.readShort(data, slotEntry);
                bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    assert (slot < SlotPage.readShort(data, 27)) : slot;
                    slotEntry = slotOffset(data, slot);
                    bodyStart = SlotPage.readShort(data, slotEntry);
                    bodyEnd = SlotPage.readShort(data, slotEntry - 2);
                    assert (bodyEnd > bodyStart);
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    /**
     * Writes v at the same field position that setContainerInfo uses, three varlongs past the
     * namebase field. A null v is stored as 0.
     */
    private void writeDatabase(ContainerInfo v) {
        SlotPage page = getPage();
        byte[] data = page.dataForUpdate();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.dataForUpdate();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int oldLen = 0; int fieldOffset = 0;
        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int size = readVarInt(data, pos);  pos += len + size; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // These three skips match setContainerInfo, so both methods write the same field.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long _v;
        if (v == null) {
            _v = 0L;
        } else {
            long _delta = v.getObjectId() - getObjectId();
            assert (_delta != 0) : _delta;
            _v = zigzagEncode(_delta);
        }
        int newLen = varLongSize(_v);
        if (newLen < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - newLen);
        } else if (newLen > oldLen) {
            if (insertGap(data, slot, fieldOffset, newLen - oldLen)) {
                int relative = fieldOffset - bodyStart; // recompute post-move
                page = getPage();
                data = page.dataForUpdate();
                slot = getSlot();
                slotEntry = slotOffset(data, slot);
                bodyStart = SlotPage.readShort(data, slotEntry);
                bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
                if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                // Follow forward stub
                if (data[bodyStart] <= (byte) 0x81) {
                    long actualObjectId;
                    if (data[bodyStart] == (byte) 0x80) {
                        byte[] buf = data;
                        int pos2 = bodyStart + 1;
                        long longEncoded = readVarLong(buf, pos2);
                        long longDelta = zigzagDecode(longEncoded);
                        actualObjectId = getObjectId() + longDelta;
                    } else {
                        actualObjectId = getTargetId();
                    }
                    page = pageAt(actualObjectId);
                    data = page.dataForUpdate();
                    slot = slotOf(actualObjectId);
                    assert (slot < SlotPage.readShort(data, 27)) : slot;
                    slotEntry = slotOffset(data, slot);
                    bodyStart = SlotPage.readShort(data, slotEntry);
                    bodyEnd = SlotPage.readShort(data, slotEntry - 2);
                    assert (bodyEnd > bodyStart);
                }
                fieldOffset = bodyStart + relative;
            }
        }
        writeVarLong(data, fieldOffset, _v);    }

    /**
     * Returns the catalog, or null when the stored reference is 0. The page is pinned before
     * anything is read.
     */
    public MinetraCatalog getCatalog2() {
        pinPage ();
        flushCacheFields();
        SlotPage page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        int slotEntry = slotOffset(data, slot);
        int bodyStart = SlotPage.readShort(data, slotEntry);
        int bodyEnd   = SlotPage.readShort(data, slotEntry - 2);
        if (bodyEnd <= bodyStart) throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Follow forward stub
        if (data[bodyStart] <= (byte) 0x81) {
            long actualObjectId;
            if (data[bodyStart] == (byte) 0x80) {
                byte[] buf = data;
                int pos = bodyStart + 1;
                long longEncoded = readVarLong(buf, pos);
                long longDelta = zigzagDecode(longEncoded);
                actualObjectId = getObjectId() + longDelta;
            } else {
                actualObjectId = getTargetId();
            }
            page = pageAt(actualObjectId);
            data = page.readData();
            slot = slotOf(actualObjectId);
            assert (slot < SlotPage.readShort(data, 27)) : slot;

            slotEntry = slotOffset(data, slot);
            bodyStart = SlotPage.readShort(data, slotEntry);
            bodyEnd = SlotPage.readShort(data, slotEntry - 2);
            assert (bodyEnd > bodyStart);

        }

        int pos = bodyStart;
        pos += 3; 
        pos += varLongSizeAt(data, pos); 
        pos += varIntSizeAt(data, pos);
        if ((data[bodyStart + 1] & 0x40) == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        if ((data[bodyStart + 1] & 0x20)  == 0) { int len = varIntSizeAt(data, pos);  int v = readVarInt(data, pos);  pos += len + v; }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 8) == 0) pos += varLongSizeAt(data, pos);
        if ((data[bodyStart + 1] & 4)    == 0) pos += varLongSizeAt(data, pos);
        // The catalog field lies four varlongs past the namebase field, after the next sibling,
        // previous sibling and container info.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        long encoded = readVarLong(data, pos);
        if (encoded == 0) return null;
        long delta = zigzagDecode(encoded);
        long targetId = getObjectId() + delta;
        SlotPage targetPage = pageAt(targetId);
        int targetSlot = slotOf(targetId);
        return MinetraCatalog.ofPage(targetPage, targetSlot);
    }

}
