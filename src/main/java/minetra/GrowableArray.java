/*
 * Keeps an array's state in one page slot and reads or rewrites its fields in place: a value, an
 * element capacity with a tree root, and a run of raw bytes. The field accessors first resolve the
 * slot. They read its start and end offsets, reject a dead slot, and follow a redirect flag to the
 * slot that actually holds the content. Variable-width fields are resized with removeRange or
 * insertGap before being rewritten, and when insertGap returns true the slot is resolved again
 * before writing. Element ids live in a tree reached through the root, which growCapacity extends
 * 32 entries at a time. writeContent and deserializeBlob form a matching pair that copies the flag
 * and value through a serializer.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Slot layout: a flag byte, a varlong value, a varint capacity, a varlong root reference and the raw bytes.
 * A flag byte of -128 or -127 marks a slot whose content lives elsewhere.
 */
public abstract class GrowableArray extends PageNode {
    /**
     * Binds this node to a slot of a page; no slot bytes are read or checked here, so a dead slot
     * is only detected when an accessor resolves it.
     */
    public GrowableArray(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot as a Blob without allocating or checking anything.
     */
    public static Blob forSlot(PageHandle page, int slot) {
        return new Blob(page, slot);
    }

    /**
     * The type argument does not affect the result; the Blob is built from page and slot exactly
     * as in forSlot.
     */
    public static Blob fromPageTyped(PageHandle page, int slot, int type) {
        return new Blob(page, slot);
    }

    /**
     * Allocates a fresh slot near the owner's page and marks it as holding its own content, so
     * later accessors do not follow a redirect.
     */
    public static Blob allocate(DomBlobNode owner) {
        AbstractSession session = owner.getSession();
        // The requested length counts one byte per field: one flag byte, one value byte and two
        // more for capacity and root, 4 bytes in all.
        int len = 1; // flags
        int offsetSize = len;
        len++; // value
        len += 2; // capacity and root
        // The returned id packs both page and slot; slotOf extracts the slot index, and loadPage
        // fetches the page the new slot was placed on.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Flag 127 is above the redirect range of -128 and -127, so this slot is read as holding
        // its own content.
        data[start] = 127;
        return new Blob(page, slot);
    }

    /**
     * Returns the value field, the first variable-length field after the flag byte, from the slot
     * that holds the content.
     */
    public long getValue() {
        // Pins the page and flushes the session before touching the slot bytes, so the read sees
        // any pending session changes.
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // The slot table stores the start at offset and the end two bytes before it. An end not
        // after start means the slot holds nothing, and it is reported as a dead object naming the
        // class, page id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        // As a signed byte, a flag of -127 or less can only be -128 or -127. Both mean the content
        // lives in another slot.
        if (data[start] <= -127) {
            long refps;
            // Flag -128 is followed by a zigzag-encoded varlong offset from this object's id. For
            // example, object id 1000 with a decoded offset of -4 redirects to id 996.
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                // Flag -127 carries no offset and points at the base id instead.
                refps = getBaseId();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The short at byte 27 of the page header is the slot count, so a valid redirect
            // target must index below it.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // The value starts right after the single flag byte.
        int fs = start;
        fs++;
        return readVarLong(data, fs);
    }

    /**
     * Rewrites the value field, widening or narrowing it so the new varlong fits exactly in place.
     */
    public void writeValue(long value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // oldlen is the current encoded width of the value and fo is where it starts.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        {
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // Compares encoded widths, not values. For example, replacing a 1-byte value with a 3-byte
        // value inserts a 2-byte gap at fo, while the reverse removes 2 bytes.
        int len = varLongSize(value);
        // When the width shrinks, removeRange works in the same data array, so fo stays valid and
        // no lookup is repeated.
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
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", "
                        + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refps = getBaseId();
                }
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            // relative was measured from the old start, so adding it to the new start finds the
            // same field in the relocated slot.
            fo = start + relative;
        }
        writeVarLong(data, fo, value);
    }

    /**
     * Performs the same in-place rewrite of the value as writeValue, but without calling unpinPage
     * first; deserializeBody uses it to fill a freshly allocated slot.
     */
    private void overwriteValue(long value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        int fs = start;
        fs++;
        {
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        int len = varLongSize(value);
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
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", "
                        + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refps = getBaseId();
                }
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
        writeVarLong(data, fo, value);
    }

    /**
     * Returns the element capacity, found by skipping the flag byte and the variable-length value.
     */
    public int getCapacity() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        fs++;
        // The value's width is read from its own encoding, so the capacity offset shifts whenever
        // the value changes size.
        fs += varLongSizeAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Adds 32 to the capacity and replaces the root with the one growTree returns. Both fields are
     * rewritten together since either may change width.
     */
    private void growCapacity() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        fs++;
        fs += varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        int capacitylen = varIntSizeAt(data, fs);
        // The root is stored as a zigzag-encoded difference from this object's id, placed directly
        // after the capacity.
        long rootdiff = readVarLong(data, fs + capacitylen);
        // A stored difference of 0 means there is no root yet, and it is passed on as root 0.
        long root = (rootdiff == 0) ? 0 : (getObjectId() + zigzagDecode(rootdiff));
        // Each call adds exactly 32. For example, growing from capacity 64 yields 96.
        int newcapacity = capacity + 32;
        // rel keeps the capacity field's distance from the slot start, so it can be found again
        // after growTree.
        int rel = fs - start;
        // growTree runs between the two slot lookups. Everything read before it is discarded, and
        // the slot is resolved again below.
        long newroot = growTree(capacity, root);
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        fs = start + rel;
        // The new root is stored relative to this object's id in the same zigzag form that
        // growCapacity and the element accessors decode.
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // Capacity and root are resized as one block because both may change width. The width
        // written for the new capacity is varLongSize(newcapacity), and the root diff follows
        // right after it.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        // oldlen and len cover the capacity and root fields together, so one removeRange or
        // insertGap resizes both at once.
        if (len < oldlen) {
            removeRange(data, slot, fs, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fs, len - oldlen)) {
            int relative = fs - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", "
                        + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refps = getBaseId();
                }
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            fs = start + relative;
        }
        // The capacity goes at fs and the root difference immediately after it, at the width
        // computed for the new capacity.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Calls growCapacity until capacity reaches the request. For example, from 0 a request of 70
     * runs three times: 32, 64, 96. A request at or below the current capacity does nothing.
     */
    public void ensureCapacity(int capacity) {
        while (getCapacity() < capacity) {
            growCapacity();
        }
    }

    /**
     * Reads the capacity and root from the resolved slot and hands them to elementAt to fetch the
     * id stored at index.
     */
    public long getIdAt(int index) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        fs++;
        fs += varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        // A raw root of 0 is kept as 0, meaning no tree. Any other value is turned into an
        // absolute id by adding this object's id.
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // index is passed through unchecked here, so any range check is left to elementAt.
        return elementAt(capacity, root, index);
    }

    /**
     * Stores value at index in the element tree reached through this slot's root. The slot itself
     * is only read, since capacity and root do not change.
     */
    public void setIdAt(int index, long value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        fs++;
        fs += varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // The value is handed to setElement unchanged as the element id.
        long id = value;
        setElement(capacity, root, index, id);
    }

    /**
     * Copies up to length raw bytes, starting srcPos bytes into the slot's raw area, into dest at
     * destPos. It returns how many bytes were copied.
     */
    public int readBytes(int srcPos, byte[] dest, int destPos, int length) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // The raw area begins after the flag byte and the value, capacity and root fields, each
        // skipped by its own encoded width.
        int fs = start;
        fs++;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The copy is clipped at the slot end. For example, with 10 raw bytes, srcPos 6 and length
        // 8, only 4 bytes are copied. srcPos must not point past the end of the bytes.
        int copystart = fs + srcPos;
        int copylen = Math.min((end - copystart), length);
        System.arraycopy(data, fs + srcPos, dest, destPos, copylen);
        return copylen;
    }

    /**
     * Returns a size taken from the header of the page holding the resolved content, not from the
     * slot's own start and end.
     */
    public int getUsedSize() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Byte 27 of the page header holds the slot count. slotOffset at that count gives the
        // table entry past the last slot, whose short is then read.
        int nslots = PageHandle.readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = PageHandle.readShort(data, endoffset);
        // The result is that table position minus the short read from it.
        return endoffset - freespace;
    }

    /**
     * Replaces the slot's whole raw area with len bytes from src at srcPos. The area grows or
     * shrinks to exactly len.
     */
    public void writeBytes(byte[] src, int srcPos, int len) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        fs++;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The raw area runs from the end of the root field to the slot end, so its current length
        // is end minus fs.
        int oldlen = end - fs;
        // If len equals the current length, no resize happens and the bytes are simply
        // overwritten.
        if (len < oldlen) {
            removeRange(data, slot, fs, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fs, len - oldlen)) {
            int relative = fs - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", "
                        + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refps = getBaseId();
                }
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = slotOf(refps);
                assert slot < PageHandle.readShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                assert end > start;
            }
            fs = start + relative;
        }
        // By this point the raw area is exactly len bytes at fs, so the copy fills it completely.
        System.arraycopy(src, srcPos, data, fs, len);
    }

    /**
     * Writes the flag byte, then the value, then the subclass extra; deserializeBlob reads them back
     * in the same order. The flag written is the one from the resolved slot.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseId();
            }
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
        // The flag is taken from the resolved slot. A redirected slot therefore writes its
        // target's flag, not -128 or -127.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        // getValue looks up the slot again, and pins the page and flushes the session on the
        // way.
        long value1 = getValue();
        serializer.writeLong(value1);
        writeExtra(serializer);
    }

    /**
     * Reads a flag byte and value in the order writeContent wrote them, placing them in a new slot
     * allocated near the deserializer's current owner.
     */
    public Blob deserializeBlob(BinaryInput deserializer) throws IOException {
        // Exactly one flag byte is read, matching the single byte writeContent emits.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        // The session used for allocation comes from the deserializer's getCatalog, not from an
        // existing node.
        AbstractSession session = deserializer.getCatalog();
        int len = 1; // flags
        len++; // value
        len += 2; // capacity and root
        PageNode owner = deserializer.currentOwner();
        // As in allocate, the slot starts with 4 bytes: flag, value, capacity and root.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flag is written straight into the new slot before any accessor runs. Every later
        // accessor reads it to decide whether to follow a redirect.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The Blob is built before the body is read, so overwriteValue and readExtra act on the
        // newly allocated slot.
        Blob object = new Blob(page, slot);
        GrowableArray store = object;
        store.deserializeBody(deserializer, flags);
        return object;
    }

    /**
     * Reads the value and stores it through overwriteValue, then lets readExtra consume whatever
     * writeExtra produced. This mirrors the order used in writeContent.
     */
    private void deserializeBody(BinaryInput deserializer, byte[] flags) throws IOException {
        long value = deserializer.readLong();
        overwriteValue(value);
        readExtra(deserializer);
    }

    /**
     * Delegates to deserializeBlob with no extra handling.
     */
    public Blob readRecord(BinaryInput deserializer) throws IOException {
        return deserializeBlob(deserializer);
    }
}
