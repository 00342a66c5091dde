/*
 * Stores node records in slotted pages that belong to an owner page, and gives subclasses the
 * low-level tools for that layout: object ids that pack a page id over a 10-bit slot,
 * variable-length and zigzag number codecs, slot allocation and compaction, and permission checks
 * against the owner page header. When a record outgrows its page, resizeObject copies it to
 * another page and leaves a forward in the original slot. That forward is either a relative delta
 * (type byte -128) or an entry in a per-owner hash table (type byte -127), which insertEntry,
 * growBuckets and rehash maintain. The owner's pages are listed in a base-32 radix tree kept by
 * addPage, growPageList and setPageAt, and element trees and multi-page strings are built from the
 * same pieces. The owner page header is shared state: 60 allocation page, 67 sequence, 71 page
 * count, 75 and 79 page-list length and root, 87, 91 and 95 forward-entry count, bucket count and
 * bucket root.
 */
package minetra;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static minetra.PageHandle.pageIdOf;
import static minetra.PageHandle.readInt;
import static minetra.PageHandle.readLong;
import static minetra.PageHandle.readLong56;
import static minetra.PageHandle.readOwnerId;
import static minetra.PageHandle.readShort;
import static minetra.PageHandle.readUString;
import static minetra.PageHandle.readUnsignedByte;
import static minetra.PageHandle.writeByte;
import static minetra.PageHandle.writeInt;
import static minetra.PageHandle.writeLong;
import static minetra.PageHandle.writeLong56;
import static minetra.PageHandle.writeShort;

/**
 * Base class for persistent nodes.
 */
public abstract class PageNode implements MinetraAuthorityIf {

    /**
     * The checks below follow the class's assertion status as assert statements would. They are
     * written out because subclasses declare their own $assertionsDisabled field, which clashes
     * with the one javac adds to a superclass with assert statements compiled with them.
     */
    private static final boolean checkAssertions = PageNode.class.desiredAssertionStatus();

    /**
     * Null for a node created detached until attach sets it; enterPermissions, leavePermissions,
     * getSequenceNumber, hashCode, equals, describe and findSegment test for null, while the other
     * members dereference it directly.
     */
    private PageHandle page;
    /**
     * Slot index within the page, 0 to 1023, because object ids keep it in their low 10 bits.
     */
    private int slot;

    /**
     * Subclasses must implement this method to write their contents to the
     * given serializer.
     */
    public abstract void writeContent(BinaryWriter serializer)
        throws IOException;

    /**
     * Create a node at the given page and slot.
     */
    public PageNode(PageHandle page, int slot) {
        this.page = page;
        this.slot = slot;
    }

    /**
     * Set the page and slot fields at a later time.
     * Only allowed for {@link DocType}.
     */
    public final void attach(PageHandle page, int slot) {
        // With assertions enabled, any class other than DocumentTypeImpl fails here with its class
        // name as the message; with them disabled the fields are simply overwritten.
        if (checkAssertions && !(this instanceof DocumentTypeImpl)) throw new AssertionError(getClass().getName());
        this.page = page;
        this.slot = slot;
    }

    public static final long pageNumber(long pointer) {
        // Drops the 10 slot bits of an object id: pointer 5123, which is 5 << 10 | 3, gives page
        // 5.
        return pointer >>> 10;
    }

    public static final PageHandle loadPage(AbstractSession session,
                                            long pointer)
    {
        // Only the page is resolved; the slot must be taken from the same pointer with slotOf.
        return session.getPage(pageNumber(pointer));
    }

    /**
     * Load page that is referenced by the given pointer.
     * The pointer contains the page id in the leftmost bits and
     * the slot index in the rightmost bits.
     */
    public final PageHandle pageAt(long pointer) {
        return loadPage(getSession(), pointer);
    }

    public static final int slotOf(long pointer) {
        // Keeps the low 10 bits, so pointer 5123 gives slot 3.
        return (int) pointer & 0x3ff;
    }

    public final void enterPermissions() {
        // Both enter and leave are skipped for a detached node, so a pair of calls stays matched
        // whether or not page is set.
        if (page != null) {
            getSession().enterPermissions();
        }
    }

    public final void leavePermissions() {
        if (page != null) {
            getSession().leavePermissions();
        }
    }

    public final byte[] getReadBytes() {
        // Readers take the bytes from readData; code that changes them must use getWriteBytes,
        // which goes through getDataForUpdate as every writer in this class does.
        return page.readData();
    }

    public final byte[] getWriteBytes() {
        return page.getDataForUpdate();
    }

    /**
     * Get the id of the page on which this node is stored.
     */
    public final long getPageId() {
        return page.getPageId();
    }

    public final PageHandle getPage() {
        return page;
    }

    /**
     * Get the slot in the page on which this node is stored.
     */
    public final int getSlot() {
        return slot;
    }

    private static long makeId(long pageid, int slot) {
        // Inverse of pageNumber and slotOf: page 5 and slot 3 give 5123. The slot is ORed in
        // unmasked, so it must be below 1024 or it would spill into the page bits.
        return (pageid << 10) | slot;
    }

    /**
     * Get the id of this object, made from its page id and slot.
     */
    public final long getObjectId() {
        // Built from the page the node sits on now; after the record moves, this id still names
        // the original slot, which is where a forward is looked up from.
        return makeId(page.getPageId(), slot);
    }

    public static final int slotOffset(byte[] data, int slot) {
        // The slot directory grows down from the end of the page, two bytes per entry: entry s
        // holds the start of slot s, entry s + 1 holds its end, and entry nslots holds where free
        // space begins. With a 4096-byte page, slot 0's entry is at 4094 and slot 1's at 4092.
        return data.length - (slot + 1) * 2;
    }

    public static final int readSlotStart(byte[] data, int slot) {
        // A slot's end is the start entry of slot + 1, two bytes lower, as resizeObject and
        // removeObject read it.
        return readShort(data, slotOffset(data, slot));
    }

    private static int digitAt(int index, int level) {
        // Splits an index into base-32 digits for the radix trees: index 100 has digit 4 at level
        // 0 and digit 3 at level 1, since 3 * 32 + 4 = 100.
        return (index >>> (level * 5))
            & 0x1f;
    }

    /**
     * Get the current database session associated with this node.
     */
    public final AbstractSession getSession() {
        return page.getSession();
    }

    public final int getSessionLevel() {
        return getSession().getLevel();
    }

    /**
     * Get the page id of the owner node of this node.
     */
    public final long getOwnerId() {
        return page.getOwnerId();
    }

    /**
     * Pin the page holding this node.
     *
     * @see #unpinPage
     */
    public final void pinPage() {
        page.pin();
    }

    /**
     * See {@link #pinPage}.
     */
    public final void unpinPage() {
        page.unpin();
    }

    /**
     * Flush the session associated with this node.
     */
    public final void flushSession() {
        getSession().flush();
    }

    public static final long zigzagEncode(long value) {
        // Maps signed deltas to non-negative codes so small magnitudes of either sign stay short
        // as varlongs: 0 gives 0, -1 gives 1, 1 gives 2, -2 gives 3. The shift doubles the value
        // and negatives are then inverted.
        long diff = (value << 1);
        if (value < 0) {
            diff = ~diff;
        }
        return diff;
    }

    public static final long zigzagDecode(long value) {
        // Inverse of zigzagEncode: the low bit marks a negative, so 3 shifts to 1 and, being odd,
        // inverts to -2.
        long diff = (value >>> 1);
        if (((int) value & 1) != 0) {
            diff = ~diff;
        }
        return diff;
    }

    public static final int readVarInt(byte[] data, int pos) {
        // The leading one bits of the first byte give the length: 0xxxxxxx one byte, 10xxxxxx two,
        // 110xxxxx three, 1110xxxx four, and 0xF0 or above five. Tested as a signed byte, 10xxxxxx
        // is below -64, 110xxxxx below -32 and 1110xxxx below -16.
        int b1 = (int) data[pos];
        if (b1 >= 0) {
            return b1;
        }
        int b2 = readUnsignedByte(data, pos + 1);
        if (b1 < -64) {
            // Example: 300 is stored as 0x81 0x2C; 0x81 is -127, below -64, so the result is (0x01
            // << 8) | 44 = 300.
            return ((b1 & 0x3f) << 8) | b2;
        }
        int b3 = readUnsignedByte(data, pos + 2);
        if (b1 < -32) {
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        }
        int b4 = readUnsignedByte(data, pos + 3);
        if (b1 < -16) {
            return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        int b5 = readUnsignedByte(data, pos + 4);
        // The five-byte form ignores the marker's low bits and rebuilds all 32 bits from the next
        // four bytes, which is how negative values come back.
        return (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
    }

    public static final int varIntSize(int value) {
        // Must agree with the ranges writeVarInt uses; negative values fall through to the
        // five-byte form.
        if (value >= 0) {
            if (value < (1 << 7)) {
                return 1;
            }
            if (value < (1 << 14)) {
                return 2;
            }
            if (value < (1 << 21)) {
                return 3;
            }
            if (value < (1 << 28)) {
                return 4;
            }
        }
        return 5;
    }

    public static final int varIntSizeAt(byte[] data, int pos) {
        // Looks only at the marker byte, with the same ranges readVarInt tests, so a caller can
        // skip a field without decoding it.
        int b = data[pos];
        if (b >= 0) {
            return 1;
        }
        if (b < -64) {
            return 2;
        }
        if (b < -32) {
            return 3;
        }
        if (b < -16) {
            return 4;
        }
        return 5;
    }

    public static final void writeVarInt(byte[] data, int pos, int value) {
        // Each range test keeps the value's high bits clear of the marker bits: 300, below 2^14,
        // writes 0x01 | 0x80 = 0x81 and then 0x2C.
        if (value >= 0) {
            if (value < (1 << 7)) {
                data[pos] = (byte) value;
                return;
            }
            if (value < (1 << 14)) {
                data[pos++] = (byte) ((value >>> 8) | 0x80);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1 << 21)) {
                data[pos++] = (byte) ((value >>> 16) | 0xc0);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1 << 28)) {
                data[pos++] = (byte) ((value >>> 24) | 0xe0);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
        }
        // Values of 2^28 or more and every negative value take the marker 0xF0 and then all four
        // bytes, high byte first.
        data[pos++] = (byte) 0xf0;
        data[pos++] = (byte) (value >>> 24);
        data[pos++] = (byte) (value >>> 16);
        data[pos++] = (byte) (value >>> 8);
        data[pos] = (byte) value;
    }

    /**
     * The same 7-bit steps as varIntSize carried on to 56 bits; larger values and every negative
     * value take nine bytes.
     */
    public static final int varLongSize(long value) {
        if (value >= 0) {
            if (value < (1L << 7)) {
                return 1;
            }
            if (value < (1L << 14)) {
                return 2;
            }
            if (value < (1L << 21)) {
                return 3;
            }
            if (value < (1L << 28)) {
                return 4;
            }
            if (value < (1L << 35)) {
                return 5;
            }
            if (value < (1L << 42)) {
                return 6;
            }
            if (value < (1L << 49)) {
                return 7;
            }
            if (value < (1L << 56)) {
                return 8;
            }
        }
        return 9;
    }

    public static final long readVarLong(byte[] data, int pos) {
        // Extends readVarInt's markers: 11110xxx (below -8) means five bytes, 111110xx (below -4)
        // six, 1111110x (below -2) seven, 0xFE eight, and 0xFF nine with a full 64-bit value after
        // it. For values below 2^28 the bytes match those writeVarInt produces.
        int b1 = (int) data[pos];
        if (b1 >= 0) {
            return b1;
        }
        int b2 = readUnsignedByte(data, pos + 1);
        if (b1 < -64) {
            return ((b1 & 0x3f) << 8) | b2;
        }
        int b3 = readUnsignedByte(data, pos + 2);
        if (b1 < -32) {
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        }
        int b4 = readUnsignedByte(data, pos + 3);
        if (b1 < -16) {
            return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        int b5 = readUnsignedByte(data, pos + 4);
        if (b1 < -8) {
            return (((long) (b1 & 0x7)) << 32) | (((long) b2) << 24)
            | (b3 << 16) | (b4 << 8) | b5;
        }
        int b6 = readUnsignedByte(data, pos + 5);
        if (b1 < -4) {
            return (((long) (b1 & 0x3)) << 40) | (((long) b2) << 32)
            | (((long) b3) << 24) | (b4 << 16) | (b5 << 8) | b6;
        }
        int b7 = readUnsignedByte(data, pos + 6);
        if (b1 < -2) {
            return (((long) (b1 & 0x1)) << 48) | (((long) b2) << 40)
            | (((long) b3) << 32) | (((long) b4) << 24) | (b5 << 16)
            | (b6 << 8) | b7;
        }
        int b8 = readUnsignedByte(data, pos + 7);
        if (b1 < -1) {
            return (((long) b2) << 48) | (((long) b3) << 40)
            | (((long) b4) << 32) | (((long) b5) << 24) | (b6 << 16)
            | (b7 << 8) | b8;
        }
        int b9 = readUnsignedByte(data, pos + 8);
        return (((long) b2) << 56) | (((long) b3) << 48) | (((long) b4) << 40)
            | (((long) b5) << 32) | (((long) b6) << 24) | (b7 << 16)
            | (b8 << 8) | b9;
    }

    public static final int varLongSizeAt(byte[] data, int pos) {
        // The varint marker ranges plus the four long-only markers that readVarLong tests.
        int b = data[pos];
        if (b >= 0) {
            return 1;
        }
        if (b < -64) {
            return 2;
        }
        if (b < -32) {
            return 3;
        }
        if (b < -16) {
            return 4;
        }
        if (b < -8) {
            return 5;
        }
        if (b < -4) {
            return 6;
        }
        if (b < -2) {
            return 7;
        }
        if (b < -1) {
            return 8;
        }
        return 9;
    }

    public static final void writeVarLong(byte[] data, int pos, long value) {
        // Each form puts the value's top bits into the marker's low bits: a value below 2^35 gets
        // 0xF0 | (value >>> 32), which is under 8 and so fits the three free bits. The markers
        // 0xFE and 0xFF carry no value bits.
        if (value >= 0) {
            if (value < (1L << 7)) {
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 14)) {
                data[pos++] = (byte) ((value >>> 8) | 0x80);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 21)) {
                data[pos++] = (byte) ((value >>> 16) | 0xc0);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 28)) {
                data[pos++] = (byte) ((value >>> 24) | 0xe0);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 35)) {
                data[pos++] = (byte) ((value >>> 32) | 0xf0);
                data[pos++] = (byte) (value >>> 24);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 42)) {
                data[pos++] = (byte) ((value >>> 40) | 0xf8);
                data[pos++] = (byte) (value >>> 32);
                data[pos++] = (byte) (value >>> 24);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 49)) {
                data[pos++] = (byte) ((value >>> 48) | 0xfc);
                data[pos++] = (byte) (value >>> 40);
                data[pos++] = (byte) (value >>> 32);
                data[pos++] = (byte) (value >>> 24);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
            if (value < (1L << 56)) {
                data[pos++] = (byte) 0xfe;
                data[pos++] = (byte) (value >>> 48);
                data[pos++] = (byte) (value >>> 40);
                data[pos++] = (byte) (value >>> 32);
                data[pos++] = (byte) (value >>> 24);
                data[pos++] = (byte) (value >>> 16);
                data[pos++] = (byte) (value >>> 8);
                data[pos] = (byte) value;
                return;
            }
        }
        // Values of 2^56 or more and every negative value use the full nine-byte form.
        data[pos++] = (byte) 0xff;
        data[pos++] = (byte) (value >>> 56);
        data[pos++] = (byte) (value >>> 48);
        data[pos++] = (byte) (value >>> 40);
        data[pos++] = (byte) (value >>> 32);
        data[pos++] = (byte) (value >>> 24);
        data[pos++] = (byte) (value >>> 16);
        data[pos++] = (byte) (value >>> 8);
        data[pos] = (byte) value;
    }

    public static void removeRange(byte[] data, int slot, int offset,
                                   int movelen)
    {
        // Closes a gap of movelen bytes at offset inside slot's record. Everything from the gap's
        // end up to free space slides down, then every directory entry after slot's own start
        // entry drops by movelen: its end, the starts of later slots and the free pointer. Slot's
        // start stays put. The slot count must be at offset 27.
        int nslots = readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = readShort(data, endoffset);
        int end = offset + movelen;
        System.arraycopy(data, end, data, offset, freespace - end);
        int slotoffset = slotOffset(data, slot);
        // endoffset walks up from the free pointer's entry and stops before the entry of slot
        // itself.
        while (endoffset < slotoffset) {
            writeShort(data, endoffset, readShort(data, endoffset) - movelen);
            endoffset += 2;
        }
    }

    public final boolean insertGap(byte[] data, int slot, int offset,
                                   int movelen)
    {

        // Opens movelen bytes at offset within slot, the mirror of removeRange, when the space
        // between data and directory allows it. Otherwise the whole object is copied to another
        // page with the gap already in place, a forward is left in the original slot, and true is
        // returned. After true, the caller's data array and offsets refer to the old page and must
        // be resolved again through the forward, as setChild does after its own resize.
        int nslots = readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = readShort(data, endoffset);
        // endoffset is where the directory begins and freespace where the data ends, so their
        // difference is the unused room.
        if (endoffset - freespace < movelen) {
            resizeObject(getSession(), getOwnerId(), getObjectId(),
                    movelen, offset);
            return true;
        }
        int end = offset + movelen;
        System.arraycopy(data, offset, data, end, freespace - offset);
        int slotoffset = slotOffset(data, slot);
        while (endoffset < slotoffset) {
            writeShort(data, endoffset, readShort(data, endoffset) + movelen);
            endoffset += 2;
        }
        return false;
    }

    private static int digitCount(int length) {
        // Number of base-32 digits in length - 1, which is the depth of the forward table's tree:
        // 1 bucket gives 0, where the root field is the chain head itself, 32 buckets give 1, and
        // 33 to 1024 give 2. length must be positive.
        if (checkAssertions && !(length > 0)) throw new AssertionError();
        --length;
        int d = 0;
        while (length != 0) {
            length = length >>> 5;
            ++d;
        }
        return d;
    }

    /**
     * Initialize the header of a new owner page.
     */
    public static final byte[] initPage(PageHandle page, int len, int ownertype) {
        // Owner page header: 27 slot count, 33 owner type, 34 authority, 36 owner user, 44
        // created, 52 modified, 60 allocation page, 67 sequence, 75 page-list length and 91 bucket
        // count. Slot 0 then starts at 103.
        byte[] data = page.getDataForUpdate();
        // One slot, slot 0, which holds the owner's root record.
        writeShort(data, 27, 1);
        writeByte(data, 33, ownertype);
        int userId = page.getSession().getUserId();
        // Authority packs three 4-bit fields, owner in bits 0 to 3, group in 4 to 7 and other in 8
        // to 11; each configured value is shifted and masked so a value above 15 cannot spill into
        // its neighbour.
        int auth = (MinetraConfig.getInt("com.minetra.core.defaultownerauthority")
            << 0) & 0x000f;
        auth |= (MinetraConfig.getInt("com.minetra.core.defaultgroupauthority")
                << 4) & 0x00f0;
        auth |= (MinetraConfig.getInt("com.minetra.core.defaultotherauthority")
                << 8) & 0x0f00;
        writeShort(data, 34, auth);
        writeInt(data, 36, userId);
        long now = System.currentTimeMillis();
        writeLong(data, 44, now);
        writeLong(data, 52, now);
        // The owner page is its own first allocation page, so allocate fills its free space before
        // addPage creates any data page.
        writeLong56(data, 60, page.getPageId());
        writeInt(data, 67, 1);
        // A page-list length of 1 means the field at 79 holds a page id directly instead of a tree
        // node.
        writeInt(data, 75, 1);
        // One bucket: the forward table starts as a single chain whose head is the field at 95.
        writeInt(data, 91, 1);
        int start = 103;
        int end = start + len;
        // Directory entry 0 is slot 0's start and entry 1 its end, which is also where free space
        // begins.
        writeShort(data, data.length - 2, start);
        writeShort(data, data.length - 4, end);
        return data;
    }

    public static final long allocate(AbstractSession session,
                                      long ownerId,
                                      int len)
    {
        // Takes len bytes in a new slot on the owner's allocation page, or adds a page and tries
        // again, and returns the new object id. A fresh page has 37 header bytes and no slots, so
        // it takes any len up to data.length - 41; that is the bound the assertion checks, and it
        // lets the loop end after at most one added page.
        while (true) {
            PageHandle ownerPage = session.getPage(ownerId);
            byte[] ownerData = ownerPage.readData();
            long allocationPage = readLong56(ownerData, 60);
            if (allocationPage != 0) {
                PageHandle page = session.getPage(allocationPage);
                byte[] data = page.getDataForUpdate();
                int slot = readShort(data, 27);
                // 1024 slots is the most the 10-bit slot field can address, so a full page sends
                // allocation on to a new page.
                if (slot != 1024) {
                    if (checkAssertions && !(slot < 1024)) throw new AssertionError(slot);
                    int endoffset = slotOffset(data, slot);
                    int freespace = readShort(data, endoffset);
                    // len + 2 also leaves room for the new directory entry: with endoffset 4000
                    // and freespace 3900 at most 98 bytes fit.
                    if (endoffset - freespace >= len + 2) {
                        // clear slot contents
                        int end = freespace + len;
                        Arrays.fill(data, freespace, end, (byte) 0);
                        // update end of slot
                        writeShort(data, endoffset - 2, end);
                        // allow next allocation to allocate a new slot
                        writeShort(data, 27, slot + 1);
                        return makeId(allocationPage, slot);
                    }
                    if (checkAssertions && !(len <= data.length - 41)) throw new AssertionError(len);
                }
            }
            // allocate new page and set allocationPage to it
            addPage(session, ownerId);
        }
    }

    /**
     * Depth of the page-list tree for a list of len entries. The capacity at depth d is 32^d - d,
     * so 1 gives depth 0, 2 to 31 give depth 1, 32 to 1022 give depth 2 and 1023 gives depth 3.
     * Subtracting d gives each depth its own range of lengths, so the depth can be recovered from
     * the length alone.
     */
    private static int levelCount(int len) {
        int d = 0;
        for (int lim = 0; (1L << lim) - d < len; ++d, lim += 5) {
        }
        return d;
    }

    private static long lookupPage(AbstractSession session,
                                   long ownerId,
                                   int index)
    {
        // Maps a page-list index to a page id by following one base-32 digit per level from the
        // root at 79; at depth 0 the root is already the page id. Page-list nodes are 32
        // eight-byte children with no type byte.
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.readData();
        int pllen = readInt(ownerData, 75);
        if (checkAssertions && !(index < pllen)) throw new AssertionError();
        int depth = levelCount(pllen);
        long root = readLong(ownerData, 79);
        for (int level = depth - 1; level >= 0; --level) {
            PageHandle rpage = loadPage(session, root);
            byte[] rdata = rpage.readData();
            int rslot = slotOf(root);
            int start = readSlotStart(rdata, rslot);
            int n = digitAt(index, level);
            root = readLong(rdata, start + 8 * n);
        }
        return root;
    }

    private static void setPageAt(AbstractSession session,
                                  long ownerId,
                                  int index,
                                  long pageno)
    {
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.readData();
        int pllen = readInt(ownerData, 75);
        if (checkAssertions && !(index < pllen)) throw new AssertionError();
        // With a one-entry list the page id is the header field itself; otherwise only the leaf
        // level is fetched for update and the upper levels are just read.
        if (pllen == 1) {
            ownerData = ownerPage.getDataForUpdate();
            writeLong(ownerData, 79, pageno);
        } else {
            int depth = levelCount(pllen);
            long root = readLong(ownerData, 79);
            for (int level = depth - 1; level >= 0; --level) {
                PageHandle rpage = loadPage(session, root);
                byte[] rdata = rpage.readData();
                int rslot = slotOf(root);
                int start = readSlotStart(rdata, rslot);
                int n = digitAt(index, level);
                if (level == 0) {
                    writeLong(rpage.getDataForUpdate(), start + 8 * n, pageno);
                } else {
                    root = readLong(rdata, start + 8 * n);
                }
            }
        }
    }

    private static void growPageList(AbstractSession session, long ownerId) {
        // Adds a 256-byte node, 32 children of eight bytes, to the page-list tree and raises the
        // length at 75. The node is allocated before the header is read, so the fields read below
        // already include whatever allocate changed.
        long id = allocate(session, ownerId, 256);
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataForUpdate();
        int pllen = readInt(ownerData, 75);
        int depth = levelCount(pllen);
        long root = readLong(ownerData, 79);
        // When the length is at its depth's capacity the tree gains a level: the new node becomes
        // the root and keeps the old root as child 0. Lengths step from 1 to 31, from 31 to 32 and
        // from 1022 to 1023, each time crossing into the next depth.
        if (pllen == (1L << (5 * depth)) - depth) {
            writeLong(ownerData, 79, id);
            PageHandle page = loadPage(session, id);
            byte[] data = page.getDataForUpdate();
            int slot = slotOf(id);
            int nodestart = readSlotStart(data, slot);
            writeLong(data, nodestart, root);
            if (pllen == 1) {
                pllen = 31;
            } else {
                ++pllen;
            }
        } else {
            // Otherwise the new node is hung where index pllen + height leads, height being the
            // distance from pllen up to the next multiple of 32. At length 32, index 32 has
            // level-1 digit 1, so the node becomes child 1 of the root and the length grows by 32
            // to 64. At 1023 height is 1, index 1024 puts a node at the root's child 1, and the
            // length grows by one.
            int height = -pllen & 0x1f;
            int index = pllen + height;
            int level = 1;
            for (int d = depth - 1; d > height; --d) {
                PageHandle rootpage = loadPage(session, root);
                byte[] rootdata = rootpage.readData();
                int rootslot = slotOf(root);
                int start = readSlotStart(rootdata, rootslot);
                int n = digitAt(index, d);
                if (d == height + 1) {
                    writeLong(rootpage.getDataForUpdate(), start + 8 * n, id);
                } else {
                    root = readLong(rootdata, start + 8 * n);
                }
                if (n == 31) {
                    ++level;
                } else {
                    level = 0;
                }
            }
            if (height > 0) {
                pllen += 1;
            } else {
                pllen += 32 - level;
            }
        }
        // The owner data is fetched for update again before the new length is stored.
        ownerData = ownerPage.getDataForUpdate();
        writeInt(ownerData, 75, pllen);
    }

    /**
     * Creates a data page, type 1 under a temporary owner of type 1 and type 4 otherwise, gives it
     * the next sequence number at 29 and its page-list index at 33, makes it the allocation page
     * and records it in the page list.
     */
    private static void addPage(AbstractSession session, long ownerId) {
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.readData();
        int ownerPagetype = PageHandle.readPageType(ownerData);
        int sequence = readInt(ownerData, 67);
        int index = readInt(ownerData, 71);
        int pllen = readInt(ownerData, 75);
        boolean temporary = ownerPagetype == 1;
        int pagetype = temporary ? 1 : 4;
        PageHandle page = session.createPage(ownerId, pagetype);
        long pageno = page.getPageId();
        byte[] data = page.getDataForUpdate();
        // The new page has no slots; its only directory entry is the free pointer written next.
        writeShort(data, 27, 0);
        // end of start/end pointers for zero slots
        writeShort(data, data.length - 2, 37);
        writeInt(data, 29, sequence);
        writeInt(data, 33, index);
        ownerData = ownerPage.getDataForUpdate();
        writeLong56(ownerData, 60, pageno);
        writeInt(ownerData, 67, sequence + 1);
        writeInt(ownerData, 71, index + 1);
        // The list must grow before setPageAt, which with assertions on requires index < pllen.
        if (index == pllen) {
            growPageList(session, ownerId);
        }
        setPageAt(session, ownerId, index, pageno);
    }

    /**
     * Linear-hashing bucket choice for length buckets: mask the hash with the smallest power of
     * two that is at least length and at least 64, and when that lands past the last bucket, use
     * half that mask. With 96 buckets, hash 100 gives 100 & 127 = 100, too large, so 100 & 63 =
     * 36.
     */
    private static int bucketIndex(int hash, int length) {
        if (length == 1) {
            return 0;
        }
        int mask = 32;
        int nextmask;
        while ((nextmask = mask << 1) < length) {
            mask = nextmask;
        }
        int code = hash & (nextmask - 1);
        if (code >= length) {
            code = hash & (mask - 1);
        }
        return code;
    }

    private static int bucketOf(long oid, int length) {
        // The hash is the page number plus the slot, truncated to int.
        int hash = (int) (pageNumber(oid) + slotOf(oid));
        return bucketIndex(hash, length);
    }

    private static long removeEntry(AbstractSession session,
                                    long ownerId,
                                    long oid)
    {
        // The count at 87 is lowered first, then the walk goes from the header field at 95 down
        // digitCount levels to the bucket's head and along its chain. offset always names the link
        // pointing at the current entry, so unlinking is one write of the successor into it.
        // Entries hold the id at 0, the target at 8 and the next entry at 16; the target is
        // returned and a missing id raises INTERNAL_ERROR.
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataForUpdate();
        writeInt(ownerData, 87,
                readInt(ownerData, 87) - 1);
        int length = readInt(ownerData, 91);
        int bucket = bucketOf(oid, length);
        int depth = digitCount(length);
        PageHandle mapPage = ownerPage;
        byte[] mapdata = mapPage.readData();
        int offset = 95;
        for (int d = depth; d > 0; --d) {
            long entryId = readLong(mapdata, offset);
            mapPage = loadPage(session, entryId);
            mapdata = mapPage.readData();
            int entryslot = slotOf(entryId);
            int start = readSlotStart(mapdata, entryslot);
            int n = digitAt(bucket, d - 1);
            offset = start + 8 * n;
        }
        long entryId;
        while ((entryId = readLong(mapdata, offset)) != 0) {
            PageHandle entryPage = loadPage(session, entryId);
            byte[] entrydata = entryPage.readData();
            int entryslot = slotOf(entryId);
            int start = readSlotStart(entrydata, entryslot);
            if (oid == readLong(entrydata, start)) {
                long forwardId = readLong(entrydata, start + 8);
                long next = readLong(entrydata, start + 16);
                writeLong(mapPage.getDataForUpdate(), offset, next);
                removeObject(session, ownerId, entryId, false);
                return forwardId;
            }
            mapPage = entryPage;
            mapdata = entrydata;
            offset = start + 16;
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Object id " + oid + " not found in owner " + ownerId);
    }

    private static long findLeaf(AbstractSession session,
                                 int bucket,
                                 long root,
                                 int depth)
    {
        // With depth 0 the loop does not run and root is already the chain head.
        for (int level = depth - 1; level >= 0; --level) {
            PageHandle rootpage = loadPage(session, root);
            byte[] data = rootpage.readData();
            int rootslot = slotOf(root);
            int start = readSlotStart(data, rootslot);
            int n = digitAt(bucket, level);
            root = readLong(data, start + 8 * n);
        }
        return root;
    }

    private static long lookupForward(AbstractSession session,
                                      long ownerId,
                                      long oid)
    {
        // Finds the forward target of oid in the owner's hash table by bucket and chain, without
        // changing anything; an id without an entry raises INTERNAL_ERROR.
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.readData();
        int length = readInt(data, 91);
        int bucket = bucketOf(oid, length);
        long root = readLong(data, 95);
        int depth = digitCount(length);
        long entryId = findLeaf(session, bucket, root, depth);
        while (entryId != 0) {
            PageHandle entryPage = loadPage(session, entryId);
            byte[] entrydata = entryPage.readData();
            int entryslot = slotOf(entryId);
            int start = readSlotStart(entrydata, entryslot);
            if (oid == readLong(entrydata, start)) {
                return readLong(entrydata, start + 8);
            }
            entryId = readLong(entrydata, start + 16);
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Get the id to an object to which this object has been moved.
     * May throw an exception in case this object has not been moved.
     */
    public final long getForwardId() {
        // Only map forwards (type byte -127) are entered in the table, so this throws for an
        // object that has not moved and also for one forwarded by a relative delta.
        return lookupForward(getSession(), getOwnerId(), getObjectId());
    }

    private static void updateEntry(AbstractSession session,
                                    long ownerId,
                                    long oid,
                                    long newoid)
    {
        // Changes only the target of an existing entry, for an object already map-forwarded that
        // moves again; the entry count and the chain stay as they were.
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.readData();
        int length = readInt(data, 91);
        int bucket = bucketOf(oid, length);
        long root = readLong(data, 95);
        int depth = digitCount(length);
        long entryId = findLeaf(session, bucket, root, depth);
        while (entryId != 0) {
            PageHandle entryPage = loadPage(session, entryId);
            byte[] entrydata = entryPage.readData();
            int entryslot = slotOf(entryId);
            int start = readSlotStart(entrydata, entryslot);
            if (oid == readLong(entrydata, start)) {
                entrydata = entryPage.getDataForUpdate();
                writeLong(entrydata, start + 8, newoid);
                return;
            }
            entryId = readLong(entrydata, start + 16);
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Object id " + oid + " not found in owner " + ownerId);
    }

    private static long unlinkLeaf(AbstractSession session,
                                   int index,
                                   long root,
                                   int depth)
    {
        // Returns a bucket's chain and zeroes the bucket's head so rehash can reinsert every entry
        // it held.
        for (int level = depth - 1; level >= 0; --level) {
            PageHandle page = loadPage(session, root);
            byte[] data = page.readData();
            int slot = slotOf(root);
            int start = readSlotStart(data, slot);
            int n = digitAt(index, level);
            int offset = start + 8 * n;
            root = readLong(data, offset);
            if (level == 0) {
                writeLong(page.getDataForUpdate(), offset, 0L);
            }
        }
        return root;
    }

    private static void rehash(AbstractSession session,
                               long root, int depth,
                               int oldlength,
                               int length)
    {
        // The buckets to split are those that the new indexes oldlength to length - 1 map to under
        // the old length. From 32 to 64 buckets that is 0 to 31; from 64 to 96 it is also 0 to 31,
        // whose entries end up in 0 to 31 or 64 to 95. Each entry is pushed onto the front of its
        // new chain, so order within a bucket is not kept.
        int startbucket = bucketIndex(oldlength, oldlength);
        int endbucket = bucketIndex(length - 1, oldlength);
        for (int bucket = startbucket; bucket <= endbucket; ++bucket) {
            long entryId = unlinkLeaf(session, bucket, root, depth);
            while (entryId != 0) {
                PageHandle entryPage = loadPage(session, entryId);
                byte[] entrydata = entryPage.readData();
                int entryslot = slotOf(entryId);
                int entrystart = readSlotStart(entrydata, entryslot);
                long oid = readLong(entrydata, entrystart);
                // The successor is read before this entry's link is rewritten by the reinsertion
                // below.
                long nextEntry = readLong(entrydata, entrystart + 16);

                int index = bucketOf(oid, length);
                long ref = root;
                for (int level = depth - 1; level >= 0; --level) {
                    PageHandle rpage = loadPage(session, ref);
                    byte[] rdata = rpage.readData();
                    int rslot = slotOf(ref);
                    int rstart = readSlotStart(rdata, rslot);
                    int n = digitAt(index, level);
                    int offset = rstart + 8 * n;
                    if (level == 0) {
                        long next = readLong(rdata, offset);
                        writeLong(rpage.getDataForUpdate(), offset, entryId);
                        writeLong(entryPage.getDataForUpdate(),
                                entrystart + 16, next);
                    } else {
                        ref = readLong(rdata, offset);
                    }
                }
                entryId = nextEntry;
            }
        }
    }

    private static int growBuckets(AbstractSession session,
                                   long ownerId)
    {
        // Grows the forward table: 1 bucket becomes 32, after that 32 are added at a time, and the
        // new length is stored and returned. The path to the new buckets is walked from the top,
        // allocating a node at each level where length - 1 and length have different digits,
        // before the affected buckets are rehashed.
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.readData();
        int length = readInt(ownerData, 91);
        int depth = digitCount(length);
        long root = readLong(ownerData, 95);
        // grow the map first, if necessary
        if (length == 1L << (5 * depth)) {
            long id = allocate(session, ownerId, 256);
            PageHandle page = loadPage(session, id);
            byte[] data = page.getDataForUpdate();
            int slot = slotOf(id);
            int nodestart = readSlotStart(data, slot);
            writeLong(data, nodestart, root);
            ++depth;
            root = id;
            writeLong(ownerPage.getDataForUpdate(), 95,
                    root);
        }
        // follow mutation path,
        // allocating nodes where needed
        long ref = root;
        // Level 0 is not visited because leaf nodes hold chain heads, which allocate has zeroed
        // and rehash fills.
        for (int level = depth - 1; level > 0; --level) {
            PageHandle page = loadPage(session, ref);
            int slot = slotOf(ref);
            int oldindex = digitAt(length - 1, level);
            int newindex = digitAt(length, level);
            if (oldindex != newindex) {
                int nodestart = readSlotStart(page.readData(), slot);
                long id = allocate(session, ownerId, 256);
                writeLong(page.getDataForUpdate(),
                        nodestart + 8 * newindex, id);
                ref = id;
            } else {
                byte[] data = page.readData();
                int nodestart = readSlotStart(data, slot);
                ref = readLong(data, nodestart + 8 * newindex);
            }
        }
        // now rehash
        int oldlength = length;
        if (oldlength == 1) {
            length = 32;
        } else {
            length += 32;
        }
        writeInt(ownerPage.getDataForUpdate(), 91,
                length);
        rehash(session, root, depth, oldlength, length);
        return length;
    }

    /**
     * The entry is 24 bytes: original id, target, next entry.
     */
    private static void insertEntry(AbstractSession session,
                                    long ownerId,
                                    long oid,
                                    long newoid)
    {
        // create new entry
        long entryId = allocate(session, ownerId, 24);
        PageHandle entryPage = loadPage(session, entryId);
        byte[] entrydata = entryPage.getDataForUpdate();
        int entryslot = slotOf(entryId);
        int entrystart = readSlotStart(entrydata, entryslot);
        writeLong(entrydata, entrystart, oid);
        writeLong(entrydata, entrystart + 8, newoid);

        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataForUpdate();
        // The count is raised before the check, and once it exceeds the bucket count the table
        // grows, so entries never outnumber buckets by more than the one being added.
        int size = readInt(ownerData, 87) + 1;
        writeInt(ownerData, 87, size);
        int length = readInt(ownerData, 91);
        if (size > length) {
            int res = growBuckets(session, ownerId);
            length = res;
            // The header is read again because growBuckets changes the count at 91 and may replace
            // the root at 95.
            ownerData = ownerPage.readData();
        }

        // insert the new entry in correct bucket
        int bucket = bucketOf(oid, length);
        long root = readLong(ownerData, 95);
        // With a single bucket the header field at 95 is the chain head, so the new entry goes in
        // front of it there.
        if (length == 1) {
            writeLong(entryPage.getDataForUpdate(), entrystart + 16, root);
            writeLong(ownerPage.getDataForUpdate(), 95,
                    entryId);
        } else {
            int depth = digitCount(length);
            for (int level = depth - 1; level >= 0; --level) {
                PageHandle rootpage = loadPage(session, root);
                byte[] rootdata = rootpage.readData();
                int rootslot = slotOf(root);
                int rstart = readSlotStart(rootdata, rootslot);
                int n = digitAt(bucket, level);
                if (level == 0) {
                    long next = readLong(rootdata, rstart + 8 * n);
                    writeLong(rootpage.getDataForUpdate(), rstart + 8 * n,
                            entryId);
                    writeLong(entryPage.getDataForUpdate(),
                            entrystart + 16, next);
                } else {
                    root = readLong(rootdata, rstart + 8 * n);
                }
            }
        }
    }

    /**
     * Copy the object to a new slot with movelen extra bytes at fieldoffset
     * and leave a forward to the copy in the original slot.
     */
    private static void resizeObject(AbstractSession session,
                                     long ownerId,
                                     long oid,
                                     int movelen,
                                     int fieldoffset)
    {
        // Works from the live copy: if the slot already forwards, the bytes come from the target,
        // which is removed at the end so only the new copy remains. The original slot keeps its id
        // and becomes a forward, so ids stored elsewhere still reach the object.
        PageHandle page = loadPage(session, oid);
        byte[] data = page.readData();
        int slot = slotOf(oid);
        int offset = slotOffset(data, slot);
        int start = readShort(data, offset);
        int end = readShort(data, offset - 2);
        int oldlen = end - start;
        // Type byte -128 marks a relative forward followed by a zigzag varlong delta, -127 a
        // forward held in the owner's hash table, and anything above -127 a record with its own
        // data.
        int type = data[start];
        long refps;
        byte[] refdata;
        int refstart;
        int refend;
        int reflen;
        if (type > -127) {
            refps = 0;
            refdata = data;
            refstart = start;
            refend = end;
            reflen = oldlen;
        } else {
            long refoid;

            if (type == -128) {
                // The delta is relative to the original slot's own id.
                refoid = oid + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refoid = lookupForward(session, ownerId, oid);
            }
            PageHandle refpage = loadPage(session, refoid);
            // With assertions on, the forward target must lie on another page than the original
            // slot.
            if (checkAssertions && !(refpage.getPageId() != page.getPageId())) throw new AssertionError();
            int refslot = slotOf(refoid);
            {
                byte[] refdata1 = refpage.readData();
                int refoffset = slotOffset(refdata1, refslot);
                refstart = readShort(refdata1, refoffset);
                refend = readShort(refdata1, refoffset - 2);
                refdata = refdata1;
                reflen = refend - refstart;
            }
            refps = refoid;
        }
        // allocate new page and copy referenced object adding space for change
        int newlen = reflen + movelen;
        long newoid = allocate(session, ownerId, newlen);
        PageHandle newpage = loadPage(session, newoid);
        if (checkAssertions && !(newpage.getPageId() != page.getPageId())) throw new AssertionError();
        byte[] newdata = newpage.getDataForUpdate();
        int newslot = slotOf(newoid);
        int newoffset = slotOffset(newdata, newslot);
        int newstart = readShort(newdata, newoffset);
        // before counts the bytes ahead of fieldoffset, an offset in the source data; the rest is
        // copied movelen bytes further on, leaving a gap that allocate has already zeroed.
        int before = fieldoffset - refstart;
        System.arraycopy(refdata, refstart, newdata, newstart, before);
        System.arraycopy(refdata, fieldoffset, newdata,
                newstart + before + movelen, refend - fieldoffset);
        // insert forward from original oid to new one
        data = page.getDataForUpdate();
        int nslots = readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = readShort(data, endoffset);
        // The relative forward needs 1 + varlong size bytes: a delta of +1024, the same slot on
        // the next page, encodes to 2048, a two-byte varlong, so fwlen is 3.
        long diff = zigzagEncode(newoid - oid);
        int fwlen = 1 + varLongSize(diff);
        // A one-byte map forward is used instead when the slot already holds one, whose entry is
        // then updated, or when the page has no room to grow the slot to the relative form.
        if (type == -127 || fwlen - oldlen > endoffset - freespace) {
            fwlen = 1;
        }
        // make sure we have space for the new forward or existing grown one
        int fwmove = fwlen - oldlen;
        // Resizes the original slot to fwlen bytes, moving later records and their directory
        // entries by fwmove, which is negative when the old record was longer.
        if (fwmove != 0) {
            System.arraycopy(data, end, data, end + fwmove, freespace - end);
            while (endoffset < offset) {
                writeShort(data, endoffset,
                        readShort(data, endoffset) + fwmove);
                endoffset += 2;
            }
        }
        if (fwlen == 1) {
            if (type == -127) {
                updateEntry(session, ownerId, oid, newoid);
            } else {
                data[start] = -127;
                insertEntry(session, ownerId, oid, newoid);
            }
        } else {
            data[start] = -128;
            writeVarLong(data, start + 1, diff);
        }
        // The former target is freed only after the new copy and its forward are in place.
        if (refps != 0) {
            removeObject(session, ownerId, refps, false);
        }
    }

    private static void freePage(AbstractSession session,
                                 long ownerId,
                                 PageHandle page)
    {
        // Removes a page from the owner's page list by moving the last listed page into the freed
        // index, updating that page's own index at 33, and clearing the last entry, so the list
        // has no holes. Forgetting a freed allocation page makes the next allocate add a fresh
        // one.
        byte[] data = page.readData();
        int index = readInt(data, 33);
        PageHandle ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataForUpdate();
        long allocationPage = readLong56(ownerData, 60);
        if (page.getPageId() == allocationPage) {
            writeLong56(ownerData, 60, 0L);
        }
        int plsize = readInt(ownerData, 71) - 1;
        writeInt(ownerData, 71, plsize);
        if (index != plsize) {
            long pageno = lookupPage(session, ownerId, plsize);
            PageHandle movepage = session.getPage(pageno);
            byte[] movedata = movepage.getDataForUpdate();
            writeInt(movedata, 33, index);
            setPageAt(session, ownerId, index, pageno);
        }
        setPageAt(session, ownerId, plsize, 0L);
        session.deletePage(page);
    }

    private static void removeObject(AbstractSession session,
                                     long ownerId,
                                     long id, boolean checkforward)
    {
        // With checkforward, a forwarded slot first has its target removed, and a map forward also
        // loses its table entry. Then the slot's bytes are cut out and later starts and the free
        // pointer drop by its length, leaving the slot empty with start equal to end.
        PageHandle page = loadPage(session, id);
        byte[] data = page.getDataForUpdate();
        int slot = slotOf(id);
        int offset = slotOffset(data, slot);
        int start = readShort(data, offset);
        if (checkforward && data[start] <= -127) {
            final long forwardId;
            if (data[start] == -128) {
                forwardId = id + zigzagDecode(readVarLong(data, start + 1));
            } else {
                forwardId = removeEntry(session, ownerId, id);
            }
            removeObject(session, ownerId, forwardId, false);
            // The page data and this slot's offsets are read again after the recursive removal.
            data = page.getDataForUpdate();
            offset = slotOffset(data, slot);
            start = readShort(data, offset);
        }
        final int end = readShort(data, offset - 2);
        int movelen = end - start;
        int nslots = readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = readShort(data, endoffset);
        // remove obsolete data from slot
        System.arraycopy(data, end, data, start, freespace - end);
        while (endoffset < offset) {
            writeShort(data, endoffset,
                    readShort(data, endoffset) - movelen);
            endoffset += 2;
        }
        // Only trailing slots can leave the count. The loop also drops empty slots just before
        // this one, since their start equals the removed slot's start: with slots 3 and 4 already
        // empty, removing slot 5 of 6 leaves 3 slots. A page left with no slots is freed.
        if (slot == nslots - 1) {
            // decrement shrinkable slots count
            do {
                nslots--;
                offset += 2;
            } while (nslots > 0 && readShort(data, offset) == start);
            writeShort(data, 27, nslots);
            if (nslots == 0) {
                freePage(session, ownerId, page);
            }
        }
        // slot itself is unused,
        // no need to clear it because next allocation will fill it anyway
    }

    /**
     * Hook that is called before this node is removed.
     */
    public void onBeforeDelete() {
    }

    /**
     * Hook that is called after {@link #onBeforeDelete}, before the data
     * of this node is removed.
     */
    public void onAfterDelete() {
    }

    /**
     * Growable list of page ids, doubling from 16 entries, so delete can gather ids before
     * releasing any.
     */
    private static final class PageList {

        private int size = 0;
        private long[] ids = new long[16];

        public void add(long id) {
            if (size == ids.length) {
                long[] newids = new long[size * 2];
                System.arraycopy(ids, 0, newids, 0, size);
                ids = newids;
            }
            ids[size++] = id;
        }

        public void freeAll(AbstractSession session) {
            for (int i = 0; i < size; i++) {
                session.releasePage(ids[i]);
            }
        }

    }

    /**
     * Gathers the page ids at the leaves of the page-list tree, depth levels below root, skipping
     * zero children; at depth 0 root is itself a page id.
     */
    private void collectPages(PageList list, long root, int depth) {
        if (depth == 0) {
            list.add(root);
            return;
        }
        PageHandle rootpage = pageAt(root);
        byte[] data = rootpage.readData();
        int rootslot = slotOf(root);
        int start = readSlotStart(data, rootslot);
        for (int i = 0; i < 32; i++) {
            long oid = readLong(data, start + 8 * i);
            if (oid != 0) {
                collectPages(list, oid, depth - 1);
            }
        }
    }

    /**
     * Delete this node.
     * If this node is the root of its owner, all pages of the owner
     * are released.
     */
    public void delete() {
        // Deleting the owner's root record, slot 0 of the owner page, releases every listed page
        // and then the owner page, without calling the hooks. Any other node runs onBeforeDelete
        // and onAfterDelete and then has its slot and any forward target removed.
        long id = getObjectId();
        long ownerId = getOwnerId();
        if (makeId(ownerId, 0) == id) {
            PageHandle ownerPage = getSession().getPage(ownerId);
            byte[] data = ownerPage.readData();
            long pagelistRoot = readLong(data, 79);
            if (pagelistRoot != 0) {
                int pagelistLength = readInt(data, 75);
                int pagelistDepth = levelCount(pagelistLength);
                PageList list = new PageList();
                collectPages(list, pagelistRoot, pagelistDepth);
                list.freeAll(getSession());
            }
            getSession().deletePage(ownerPage);
        } else {
            onBeforeDelete();
            onAfterDelete();
            removeObject(getSession(), ownerId, id, true);
        }
    }

    private int depthFor(int capacity) {
        // Base-32 digits of capacity - 1 with at least one level: capacities 1 and 32 give depth
        // 1, 33 to 1024 give 2, 1025 gives 3. capacity must be non-zero.
        if (checkAssertions && !(capacity != 0)) throw new AssertionError();
        int c = capacity - 1;
        int depth = 0;
        do {
            c = c >>> 5;
            ++depth;
        } while (c != 0);
        return depth;
    }

    /**
     * Read child n of the tree node at root, following a forward
     * if the node has been moved.
     */
    private long getChild(long root, int n) {
        // Element-tree nodes begin with a type byte followed by 32 varlong children, so child n is
        // found by skipping n encoded values. Each child is a zigzag delta from this node's object
        // id, not from the tree node's, and 0 means empty.
        PageHandle rootpage = pageAt(root);
        byte[] data = rootpage.readData();
        int rootslot = slotOf(root);
        int start = readSlotStart(data, rootslot);
        // A forwarded tree node is read from its target; the deltas stay relative to this node
        // either way.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = root + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = lookupForward(getSession(), getOwnerId(), root);
            }
            PageHandle refpage = pageAt(refps);
            int refslot = slotOf(refps);
            data = refpage.readData();
            start = readSlotStart(data, refslot);
        }
        int fo = start + 1;
        for (int i = 0; i < n; i++) {
            int elemsize = varLongSizeAt(data, fo);
            fo += elemsize;
        }
        // A zero byte is the one-byte varlong 0, the empty marker.
        if (data[fo] == 0) {
            return 0;
        } else {
            long diff = readVarLong(data, fo);
            return diff == 0 ? 0 : getObjectId() + zigzagDecode(diff);
        }
    }

    /**
     * Get the element for the given index from this multi-segment node.
     * Elements are stored relative to the object id of this node.
     * A value of 0 is used for nulls.
     */
    public final long elementAt(int capacity, long root, int index) {
        if (index < 0 || index >= capacity) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Walks depthFor(capacity) levels from the root, one digit per level: capacity 100 gives
        // depth 2, and index 70 reads child 2 and then child 6, since 2 * 32 + 6 = 70.
        int depth = depthFor(capacity);
        long ref = root;
        for (int level = depth - 1; level >= 0; --level) {
            int n = digitAt(index, level);
            ref = getChild(ref, n);
        }
        return ref;
    }

    private void setChild(long root, int n, long id) {
        // Rewrites child n in place, so the node's length follows the new value's varlong size: a
        // shorter value removes the extra bytes, a longer one opens a gap, and id 0 is stored as
        // the single byte 0.
        PageHandle rootpage = pageAt(root);
        byte[] data = rootpage.getDataForUpdate();
        int rootslot = slotOf(root);
        int start = readSlotStart(data, rootslot);
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = root + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = lookupForward(getSession(), getOwnerId(), root);
            }
            PageHandle refpage = pageAt(refps);
            data = refpage.getDataForUpdate();
            rootslot = slotOf(refps);
            start = readSlotStart(data, rootslot);
        }
        int fo = start + 1;
        for (int i = 0; i < n; i++) {
            fo += varLongSizeAt(data, fo);
        }
        int oldlen = varLongSizeAt(data, fo);
        long diff = id == 0 ? id : zigzagEncode(id - getObjectId());
        int newlen = varLongSize(diff);
        if (newlen < oldlen) {
            removeRange(data, rootslot, fo, oldlen - newlen);
        } else if (newlen > oldlen) {
            int movelen = newlen - oldlen;
            int nslots = readShort(data, 27);
            int endoffset = slotOffset(data, nslots);
            int freespace = readShort(data, endoffset);
            // Without room the node is moved by resizeObject; the field's distance from the record
            // start is kept so the field can be found in the copy, reached through the forward now
            // in the original slot.
            if (endoffset - freespace < movelen) {
                resizeObject(getSession(), getOwnerId(), root, movelen, fo);
                int relative = fo - start;

                rootpage = pageAt(root);
                data = rootpage.getDataForUpdate();
                rootslot = slotOf(root);
                int offset = slotOffset(data, rootslot);
                start = readShort(data, offset);
                // With assertions on, the original slot must now hold a forward.
                if (checkAssertions && !(data[start] <= -127)) throw new AssertionError();
                long refps;
                if (data[start] == -128) {
                    refps = root + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refps = lookupForward(getSession(), getOwnerId(), root);
                }
                PageHandle refpage = pageAt(refps);
                int refslot = slotOf(refps);
                data = refpage.getDataForUpdate();
                offset = slotOffset(data, refslot);
                start = readShort(data, offset);
                fo = start + relative;
            } else {
                // Room is available, so the gap is opened in place as insertGap does.
                System.arraycopy(data, fo, data, fo + movelen, freespace - fo);
                int slotoffset = slotOffset(data, rootslot);
                while (endoffset < slotoffset) {
                    writeShort(data, endoffset,
                            readShort(data, endoffset) + movelen);
                    endoffset += 2;
                }
            }
        }
        // The field now spans exactly newlen bytes, the gap followed by the old value, so the
        // write does not touch the next child.
        writeVarLong(data, fo, diff);
    }

    /**
     * Set the element at the given index of this multi-segment node
     * to the given id.
     */
    public final void setElement(int capacity, long root, int index, long oid) {
        if (index < 0 || index >= capacity) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Only the leaf node for index is written; the nodes above it must already exist, which
        // growTree prepares for index capacity before that index is used.
        int depth = depthFor(capacity);
        long ref = root;
        for (int level = depth - 1; level >= 0; --level) {
            int n = digitAt(index, level);
            if (level == 0) {
                setChild(ref, n, oid);
            } else {
                ref = getChild(ref, n);
            }
        }
    }

    /**
     * Grow the tree if the given capacity needs more depth,
     * and allocate the nodes on the path to the element at index capacity.
     * Returns the new root of the tree.
     */
    public final long growTree(int capacity, long root) {
        // Makes room for index capacity and returns the possibly new root. A new root is built
        // when capacity is 0 or a full power of 32; it holds the type byte, the old root's delta
        // and 31 one-byte empty children, varLongSize(diff) + 32 bytes. Other new nodes are 33
        // bytes, all children empty, and the type byte stays 0 because allocate clears the slot.
        AbstractSession session = getSession();
        long ownerId = getOwnerId();
        int depth = capacity == 0 ? 0 : depthFor(capacity);
        // Example: capacity 32 has depth 1 and is full, so a new root takes the old one as child
        // 0, the depth becomes 2, and the loop adds a node at child 1 for indexes 32 to 63.
        if (capacity == 0 || capacity == 1L << (5 * depth)) {
            // With capacity 0 there is no old root, so child 0 starts empty.
            long diff = capacity == 0 ? 0 : zigzagEncode(root - getObjectId());
            int length = varLongSize(diff) + 32;
            long id = allocate(session, ownerId, length);
            PageHandle nodepage = pageAt(id);
            byte[] data = nodepage.getDataForUpdate();
            int nodeslot = slotOf(id);
            int nodestart = readSlotStart(data, nodeslot);
            writeVarLong(data, nodestart + 1, diff);
            ++depth;
            root = id;
        }
        long ref = root;
        // Level 0 children are elements, so no node is allocated there; an upper level gets a node
        // only where capacity and capacity - 1 have different digits.
        for (int level = depth - 1; level > 0; --level) {
            int oldindex = digitAt(capacity - 1, level);
            int newindex = digitAt(capacity, level);
            if (oldindex != newindex) {
                long id = allocate(session, ownerId,
                        33);
                setChild(ref, newindex, id);
                ref = id;
            } else {
                ref = getChild(ref, newindex);
            }
        }
        return root;
    }

    private void freeSubtree(long root, int level, long ownerId) {
        // Frees only the tree nodes: the children of level-1 nodes are elements and are left
        // alone. Each node is removed with the forward check, so a moved node's target goes too.
        if (level > 1) {
            for (int i = 0; i < 32; i++) {
                long r = getChild(root, i);
                if (r != 0) {
                    freeSubtree(r, level - 1, ownerId);
                }
            }
        }
        removeObject(getSession(), ownerId, root, true);
    }

    public final void freeTree(int capacity, long root) {
        if (capacity == 0) {
            // With assertions on, an empty tree must have root 0.
            if (checkAssertions && !(root == 0)) throw new AssertionError();
            return;
        }
        int depth = depthFor(capacity);
        long ownerId = getOwnerId();
        freeSubtree(root, depth, ownerId);
    }

    /**
     * Get the type byte of the given slot, following a forward
     * if the slot has been moved.
     */
    public static final int slotType(PageHandle page, int slot) {
        // An empty slot, whose end is not past its start, is reported as a dead object. For a
        // forward, the target record's type byte is returned; with assertions on, the target slot
        // must exist and be non-empty.
        byte[] data = page.readData();
        int offset = slotOffset(data, slot);
        int start = readShort(data, offset);
        int end = readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "unknown");
        }
        int type = data[start];
        if (type <= -127) {
            long ps;
            long refps;
            ps = makeId(page.getPageId(), slot);
            if (data[start] == -128) {
                refps = ps + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = lookupForward(page.getSession(), page.getOwnerId(), ps);
            }
            PageHandle refpage = loadPage(page.getSession(), refps);
            data = refpage.readData();
            int refslot = slotOf(refps);
            if (checkAssertions && !(refslot < readShort(data, 27))) throw new AssertionError();
            start = readSlotStart(data, refslot);
            if (checkAssertions && !(readSlotStart(data, refslot + 1) > start)) throw new AssertionError();
            type = data[start];
        }
        return type;
    }

    /**
     * Get the type of this node.
     */
    public final int getSlotType() {
        return slotType(page, slot);
    }

    /**
     * Get the creation order number of this node.
     */
    public final long getSequenceNumber() {
        // Combines the page's creation sequence at 29, read as unsigned, with the slot the way
        // makeId does, so nodes on later-created pages get higher numbers.
        if (page == null) {
            return -1;
        }
        byte[] data = getReadBytes();
        int sequence = readInt(data, 29);
        long longseq = ((long) sequence) & 0x00000000ffffffffL;
        return makeId(longseq, slot);
    }

    /**
     * Get the string referenced by the given string id.
     */
    public static final String readString(AbstractSession session,
                                          long stringId)
    {
        // A string is a chain of pages, each holding its byte count at 27, encoded characters from
        // 44 and the next page's id at 37; id 0 ends the chain.
        StringBuffer buf = new StringBuffer();
        while (stringId != 0) {
            PageHandle page = session.getPage(stringId);
            byte[] data = page.readData();
            int length = readShort(data, 27);
            int end = 44 + length;
            String part = readUString(data, 44, end);
            buf.append(part);
            stringId = readLong56(data, 37);
        }
        return buf.toString();
    }

    private static final int writeChars(byte[] data, String value, int i) {
        // Writes characters of value from index i into one page, starting at 44, until the string
        // ends or the next character does not fit; the bytes used go to 27 and the index of the
        // first unwritten character is returned. A char below 127 is one byte c + 1, so 'A' (65)
        // is stored as 66; below 2^14 it is two bytes with 0x80 in the first; otherwise 0xC0 and
        // two more bytes.
        int offset = 44;
        int len = value.length();
        int pagelen = data.length;
        do {
            int c = value.charAt(i);
            if (c < 127) {
                if (offset >= pagelen) {
                    break;
                }
                data[offset++] = (byte) (c + 1);
            } else if (c < (1 << 14)) {
                if (offset + 1 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) (c >>> 8 | 0x80);
                data[offset++] = (byte) c;
            } else {
                if (offset + 2 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) 0xc0;
                data[offset++] = (byte) (c >>> 8);
                data[offset++] = (byte) c;
            }
        } while (++i < len);
        writeShort(data, 27, offset - 44);
        return i;
    }

    private static final PageHandle allocatePage(AbstractSession session,
                                                 long ownerId)
    {
        // Adds a string page, type 7 or 1 under a temporary owner, at the next page-list index,
        // growing the list when it is full. It leaves the allocation page and sequence alone, so
        // allocate does not place slots on it.
        while (true) {
            PageHandle ownerPage = session.getPage(ownerId);
            byte[] ownerData = ownerPage.readData();
            int index = readInt(ownerData, 71);
            if (index < readInt(ownerData, 75)) {
                int ownerPagetype = PageHandle.readPageType(ownerData);
                boolean temporary = ownerPagetype == 1;
                int pagetype = temporary
                    ? 1
                    : 7;
                PageHandle page = session.createPage(ownerId, pagetype);
                writeInt(ownerPage.getDataForUpdate(), 71, index + 1);
                byte[] data = page.getDataForUpdate();
                writeInt(data, 33, index);
                setPageAt(session, ownerId, index, page.getPageId());
                return page;
            }
            growPageList(session, ownerId);
        }
    }

    public static final long writeString(AbstractSession session,
                                         long ownerId,
                                         String value)
    {
        // Fills pages one after another, linking each to the next through the field at 37, and
        // returns the first page's id, which readString, overwriteString and releaseString take.
        int i = 0;
        PageHandle prevpage = null;
        long stringId = 0;
        do {
            PageHandle page = allocatePage(session, ownerId);
            if (prevpage == null) {
                stringId = page.getPageId();
            } else {
                writeLong56(prevpage.getDataForUpdate(), 37, page.getPageId());
            }
            byte[] data = page.getDataForUpdate();
            i = writeChars(data, value, i);
            prevpage = page;
        } while (i < value.length());
        if (checkAssertions && !(stringId != 0)) throw new AssertionError();
        return stringId;
    }

    /**
     * Overwrite the string referenced by the given string id with the given
     * value. If necessary, new data pages are added to the string's page
     * list. If the new string is shorter than the old one, unnecessary
     * data pages are released.
     */
    public static final void overwriteString(AbstractSession session,
                                             long ownerId,
                                             long stringId,
                                             String value)
    {
        // Reuses the existing chain page by page and adds pages once it runs out; the last page
        // used gets a zero link and whatever chain followed it is released.
        PageHandle prevpage = null;
        int i = 0;
        do {
            PageHandle page;
            if (stringId == 0) {
                page = allocatePage(session, ownerId);
                writeLong56(prevpage.getDataForUpdate(), 37, page.getPageId());
            } else {
                page = session.getPage(stringId);
            }
            byte[] data = page.getDataForUpdate();
            i = writeChars(data, value, i);
            stringId = readLong56(data, 37);
            prevpage = page;
        } while (i < value.length());
        writeLong56(prevpage.getDataForUpdate(), 37, 0L);
        // stringId now holds the old next link of the last page used, the start of the part no
        // longer needed.
        if (stringId != 0) {
            releaseString(session, ownerId, stringId);
        }
    }

    public static final void releaseString(AbstractSession session,
                                           long ownerId,
                                           long stringId)
    {
        // Each page's link is read before the page is freed.
        do {
            PageHandle page = session.getPage(stringId);
            byte[] data = page.readData();
            stringId = readLong56(data, 37);
            freePage(session, ownerId, page);
        } while (stringId != 0);
    }

    public int hashCode() {
        // Agrees with equals: the same page id and slot give the same code.
        return page == null ? slot : (int) page.getPageId() + slot;
    }

    public String describe() {
        return getClass().getName()
            + "(" + (page == null ? "null" : Long.toString(page.getPageId())) + ", " + slot + ")";
    }

    public String toString() {
        return describe();
    }

    public boolean equals(Object o) {
        // hashCode is compared first as a quick rejection; two nodes with no page are equal only
        // when they are the same object.
        if (o == null|| hashCode() != o.hashCode() || !(o instanceof PageNode)) {
            return false;
        }
        PageNode node = (PageNode) o;
        if (slot != node.slot) {
            return false;
        }
        if (page == null || node.page == null) {
            return this == node;
        }
        return page.getPageId() == node.page.getPageId();
    }

    //
    // Hierarchical authority,
    // object permission and creation/modification date
    //

    private boolean isRoot() {
        // The owner's root record is slot 0 of the owner page, the record that holds the authority
        // header.
        return slot == 0 && page.getPageId() == getOwnerId();
    }

    private static int readAuthorityBits(byte[] data) {
        return readShort(data, 34);
    }

    private int getAuthorityBits() {

        byte[] data = getReadBytes();
        return readAuthorityBits(data);
    }

    private void checkWritable() {
        // Only the super user, id 0, or the owner stored at 36 may change authority, owner or
        // group; with assertions on this must run on a root.
        if (checkAssertions && !(isRoot())) throw new AssertionError();
        int current = getSession().getUserId();
        if (current == 0) {
            // super user
            return;
        }
        int userId = readInt(getReadBytes(), 36);
        if (current == userId) {
            return;
        }
        throw new MinetraException(MinetraException.ACCESS_DENIED);
    }

    private void setAuthorityBits(int value, int shift, int mask) {
        checkWritable();
        // Accepts 0 or 4 to 7, so any non-zero value includes the read bit 4; 6 means read and
        // write, with 2 write and 1 execute as hasPermission tests them.
        if (value != 0 && (value < 4 || value > 7)) {
            throw new MinetraException(MinetraException.INVALID_AUTHORITYVALUE,
                    Integer.toString(value));
        }
        int authority = getAuthorityBits();
        // Clears the field, then ORs in the shifted value: group authority 5 with shift 4 becomes
        // 0x50.
        authority &= ~mask;
        authority |= (value << shift) & mask;
        byte[] data = getWriteBytes();
        writeShort(data, 34, authority);
    }

    /**
     * Get a new object of the class that is associated with
     * the owner type stored in the given page.
     */
    private static PageNode wrapPage(PageHandle page) {
        // The owner type byte at 33 picks the node class, with the same codes dump uses.
        int ownertype = readUnsignedByte(page.readData(), 33);
        switch (ownertype) {
        case 1:
            return DatabaseNode.forSlot(page, 0);
        case 2:
            return LibraryImpl.load(page, 0);
        case 3:
            return MinetraCatalog.newCatalog(page, 0);
        case 4:
            return new MinetraDocument(page, 0);
        case 5:
            return AbstractNode.forSlot(page, 0);
        case 6:
            return BlobNodeRecord.forSlot(page, 0);
        case 7:
            return NameTable.forSlot(page, 0);
        case 8:
            return BTree.open(page, 0);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Unkown owner type " + ownertype);
        }
    }

    private static boolean hasPermission(PageHandle page, int actionMask) {
        // Grants when all bits of actionMask are present for any matching source: other bits for
        // everyone, owner bits for the user at 36, group bits for members of the non-zero group at
        // 40, and, when flag 0x1000 is set, each additional entry whose user or group matches. The
        // super user passes without the page being read.
        AbstractSession session = page.getSession();
        int userId = session.getUserId();
        if (userId == 0) {
            // super user
            return true;
        }
        byte[] data = page.readData();
        int auth = readAuthorityBits(data);
        if ((otherBits(auth) & actionMask) == actionMask) {
            return true;
        }
        if ((ownerBits(auth) & actionMask) == actionMask &&
                userId == readInt(data, 36)) {
            return true;
        }
        if ((groupBits(auth) & actionMask) == actionMask) {
            int groupId = readInt(data, 40);
            if (groupId != 0 && session.isInGroup(groupId))
            {
                return true;
            }
        }
        // 0x1000 in the authority short marks that a list of additional permissions exists; the
        // list is reached through the owner class that wrapPage picks.
        if ((auth & 0x1000) != 0) {
            // check additional permissions:
            // read linked list of additional permissions
            PageNode owner = PageNode.wrapPage(page);
            ShortMapEntry entry = owner.firstEntry();
            while (entry != null) {
                int id = entry.getId();
                if (entry.isUser()
                        ? id == userId
                        : session.isInGroup(id))
                {
                    int access = entry.getAccess();
                    if ((access & actionMask) == actionMask) {
                        return true;
                    }
                }
                entry = entry.getNext();
            }
        }
        return false;
    }

    public static boolean canRead(PageHandle page) {
        // 4 is the read bit and 2 the write bit, the same masks isReadable and isWritable use.
        return hasPermission(page, 4);
    }

    public static boolean canWrite(PageHandle page) {
        return hasPermission(page, 2);
    }

    /**
     * The public checks mark the page read while they run, as PageHandle.acquireReadLock marks it
     * for its own check: the additional permissions are read through getters that ask for the
     * read lock.
     */
    private boolean checkPermission(int actionMask) {
        // The previous lock mark is restored in finally, also when the check throws.
        byte held = page.markLockState((byte) 1);
        try {
            return hasPermission(page, actionMask);
        } finally {
            page.markLockState(held);
        }
    }

    /**
     * To be overridden by subclasses those may have additional permissions.
     * <p>
     * @return The first entry in the map of additional permissions.
     */
    public ShortMapEntry firstEntry() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                getClass().getName() + " has no additional permissions");
    }

    public final ShortMapEntry firstEntryIfFlagged() {
        // Subclasses without additional permissions throw from firstEntry, which this avoids while
        // the flag is clear.
        int auth = getAuthorityBits();
        if ((auth & 0x1000) == 0) {
            return null;
        }
        return firstEntry();
    }

    /**
     * To be overridden by subclasses those may have additional permissions.
     * <p>
     * @param firstEntry new first entry in the linked list of additional
     * permissions
     */
    public void writeEntry(ShortMapEntry firstEntry) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                getClass().getName() + " has no additional permissions");
    }

    public final void setFirstEntry(ShortMapEntry entry) {
        // Keeps the 0x1000 flag in step with whether a list exists: a null entry clears it, any
        // other sets it. Nothing is written when flag and list are both absent; clearing a set
        // flag still passes null to writeEntry.
        int auth = getAuthorityBits();
        int newauth = entry == null ? auth & ~0x1000 : auth | 0x1000;
        if (newauth == auth) {
            if (entry == null) {
                return;
            }
        } else {
            byte[] data = getWriteBytes();
            writeShort(data, 34, newauth);
        }
        writeEntry(entry);
    }

    public void setOwnerAuthority(int authority) {
        // Owner authority sits in bits 0 to 3; group and other use the next two nibbles.
        setAuthorityBits(authority, 0, 0x000f);
    }

    public void setGroupAuthority(int authority) {
        setAuthorityBits(authority, 4, 0x00f0);
    }

    public void setOtherAuthority(int authority) {
        setAuthorityBits(authority, 8, 0x0f00);
    }

    private static int ownerBits(int authority) {
        return (authority & 0x000f) >>> 0;
    }

    public int getOwnerAuthority() {
        int authority = getAuthorityBits();
        return ownerBits(authority);
    }

    private static int groupBits(int authority) {
        return (authority & 0x00f0) >>> 4;
    }

    public int getGroupAuthority() {
        int authority = getAuthorityBits();
        return groupBits(authority);
    }

    private static int otherBits(int authority) {
        return (authority & 0x0f00) >>> 8;
    }

    public int getOtherAuthority() {
        int authority = getAuthorityBits();
        return otherBits(authority);
    }

    public void setGroup(MinetraGroupIf group) {
        checkWritable();
        // A null group is stored as 0, which getGroup and hasPermission both read as no group.
        int id = group == null ? 0 : ((XmlGroup) group).getId();
        writeInt(getWriteBytes(), 40, id);
    }

    public void setOwner(MinetraUserIf owner) {
        checkWritable();
        int id = ((XmlUser) owner).getId();
        writeInt(getWriteBytes(), 36, id);
    }

    public int getOwnerUserId() {
        return readInt(getReadBytes(), 36);
    }

    public MinetraUserIf getOwner() {
        int id = getOwnerUserId();
        // The user is looked up in the database that holds this node's page.
        return getSession().getDatabaseOfPage(getPageId()).createUserList().getUserById(id);
    }

    public MinetraGroupIf getGroup() {
        int id = readInt(getReadBytes(), 40);
        if (id == 0) {
            // no group set
            return null;
        }
        return getSession().getDatabaseOfPage(getPageId()).getGroupListImpl().getGroupById(id);
    }

    public boolean isExecutable() {
        return checkPermission(1);
    }

    public boolean isWritable() {
        return checkPermission(2);
    }

    public boolean isReadable() {
        return checkPermission(4);
    }

    public Map<Object, Short> getAdditionalPermissions() {
        // Callers other than the super user and the owner get a read-only view of the same map.
        Map<Object, Short> perms = new PermissionsMap(this);
        int current = getSession().getUserId();
        if (current != 0 &&
                current != readInt(getReadBytes(), 36)) {
            // only the super user or the owner can modify
            // additional permissions
            return Collections.unmodifiableMap(perms);
        }
        return perms;
    }

    public final Date getCreated() {
        if (checkAssertions && !(isRoot())) throw new AssertionError();
        // The creation time at 44 exists only in an owner header, so with assertions on this must
        // run on a root.
        return new Date(readLong(getReadBytes(), 44));
    }

    public final Date getLastModified() {
        if (checkAssertions && !(isRoot())) throw new AssertionError();
        return new Date(readLong(getReadBytes(), 52));
    }

    public static final void touch(byte[] data) {
        // Stamps the modification time at 52; with assertions on, data must be an owner page,
        // whose page id equals its owner id.
        if (checkAssertions && !(readOwnerId(data) == pageIdOf(data))) throw new AssertionError();
        long now = System.currentTimeMillis();
        writeLong(data, 52, now);
    }

    /**
     * Set the locking mode of the owner of this node.
     * <p>
     * @param mode
     *            The locking mode.
     */
    public void setLockMode(int mode) {
        // The lock is placed on the owner, so every node of one owner shares it.
        getSession().addLock(getOwnerId(), mode);
    }

    public AbstractSegment findSegment() {
        // A node with no page has no segment and returns null.
        return page == null ? null : page.getOwningSegment();
    }

    public MinetraSegmentIf getSegment() {
        return findSegment();
    }

    /**
     * Serialize metadata that is stored in the root of a multi-segment node.
     */
    public final void serializeRoot(BinaryWriter serializer) throws IOException {
        if (checkAssertions && !(isRoot())) throw new AssertionError();
        // Writes authority, owner name, group name, either of which may be null, then creation and
        // modification time; deserializeRoot reads them back in the same order.
        byte[] data = getReadBytes();
        int authority = readAuthorityBits(data);
        serializer.writeInt(authority);

        MinetraUserIf user = getOwner();
        String username = user == null ? null : user.getName();
        serializer.writeString(username);
        MinetraGroupIf group = getGroup();
        String groupname = group == null ? null : group.getName();
        serializer.writeString(groupname);

        long creation = readLong(data, 44);
        serializer.writeLong(creation);
        long modification = readLong(data, 52);
        serializer.writeLong(modification);
    }

    /**
     * Serialize extra fields stored in the root of a multi-segment node.
     * Subclasses should override this method to serialize extra fields.
     */
    public void writeExtra(BinaryWriter serializer)
        throws IOException
    {
    }

    /**
     * Deserialize metadata that is stored in the root of a multi-segment node.
     */
    public final void deserializeRoot(BinaryInput deserializer)
        throws IOException
    {
        if (checkAssertions && !(isRoot())) throw new AssertionError();
        // Names are resolved in this database: an unknown user becomes the current session user
        // and an unknown group becomes 0, no group. The header is written only after every field
        // has been read, so a failing read leaves it unchanged.
        int authority = deserializer.readInt();

        String username = deserializer.readString();
        XmlUser user = getSession().getDatabaseOfPage(getPageId()).createUserList().getUserByName(username);
        int userid = user == null ? getSession().getUserId() : user.getId();

        String groupname = deserializer.readString();
        XmlGroup group = getSession().getDatabaseOfPage(getPageId()).getGroupListImpl().getGroupByName(groupname);
        int groupid = group == null ? 0 : group.getId();

        long creation = deserializer.readLong();
        long modification = deserializer.readLong();

        byte[] data = getWriteBytes();
        writeShort(data, 34, authority);
        writeInt(data, 36, userid);
        writeInt(data, 40, groupid);
        writeLong(data, 44, creation);
        writeLong(data, 52, modification);
    }

    /**
     * Deserialize extra fields stored in the root of a multi-segment node.
     * Subclasses should override this method to deserialize extra fields.
     */
    public void readExtra(BinaryInput deserializer) throws IOException {
    }

    public static void dump(PrintWriter pw, PageHandle page) {
        // Only page type 3 is described; the owner type byte at 33 selects the text, with the same
        // codes wrapPage uses.
        int datatype = page.getPageType();
        if (datatype != 3) {
            pw.print("<page not yet initialized>");
            return;
        }
        byte[] data = page.readData();
        int type = readUnsignedByte(data, 33);
        switch (type) {
        case 1:
            DatabaseNode db = DatabaseNode.forSlot(page, 0);
            pw.print("Database ");
            pw.print(db.getName());
            break;
        case 2:
            LibraryImpl lib = LibraryImpl.load(page, 0);
            pw.print("Library ");
            pw.print(lib.getFullPath());
            break;
        case 3:
            MinetraCatalog catalog = MinetraCatalog.newCatalog(page, 0);
            LibraryImpl ownerLib = catalog.getOwnerLibrary();
            pw.print("Catalog of ");
            pw.print(ownerLib.getFullPath());
            break;
        case 4:
            MinetraDocument doc = new MinetraDocument(page, 0);
            pw.print("Document ");
            pw.print(doc.getFullPath());
            break;
        case 5:
            SchemaDocument schemaDoc = AbstractNode.forSlot(page, 0);
            pw.print(schemaDoc.isDtd() ? "DTD " : "XML Schema ");
            pw.print(schemaDoc.getPublicId());
            break;
        case 6:
            DomBlobNode blob = BlobNodeRecord.forSlot(page, 0);
            pw.print("Blob ");
            pw.print(blob.getFullPath());
            break;
        case 7:
            NameTable namebase = NameTable.forSlot(page, 0);
            AbstractNodeDocument parent = namebase.getNextNode();
            pw.print("Namebase of ");
            pw.print(parent == null ? "<null>" : parent.getFullPath());
            break;
        case 8:
            BTree bti = BTree.open(page, 0);
            BaseIndex index = bti.getOwnerIndex();
            AbstractNodeDocument context = index.getParentNode();
            pw.print("Index ");
            pw.print(index.getName());
            pw.print(" on ");
            pw.print(context == null ? "<null>" : context.getFullPath());
            break;
        default:
            pw.print("<page not yet initialized>");
            break;
        }


    }

    // The record code of the subclasses calls the helpers above under these names too.

    public static final int longSizeAt(byte[] data, int pos) {
        // Each of these six returns the encoded length of the varlong whose marker byte is at pos.
        return varLongSizeAt(data, pos);
    }

    public static final int varLongLength(byte[] data, int pos) {
        return varLongSizeAt(data, pos);
    }

    public static final int longLengthAt(byte[] data, int pos) {
        return varLongSizeAt(data, pos);
    }

    public static final int longFieldSize(byte[] data, int pos) {
        return varLongSizeAt(data, pos);
    }

    public static final int longFieldLength(byte[] data, int pos) {
        return varLongSizeAt(data, pos);
    }

    public static final int readDeltaSize(byte[] data, int pos) {
        return varLongSizeAt(data, pos);
    }

    /**
     * The varint counterparts, with the same marker ranges as varIntSizeAt.
     */
    public static final int intSizeAt(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int varIntLength(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int intLengthAt(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int intFieldSize(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int intFieldLength(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int lengthPrefixSize(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int readLengthSize(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int lengthFieldSize(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static final int intLength(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    /**
     * Decoders: the first two read a varint and the next two a varlong at pos, without returning
     * the length used.
     */
    public static final int readIntField(byte[] data, int pos) {
        return readVarInt(data, pos);
    }

    public static final int readLength(byte[] data, int pos) {
        return readVarInt(data, pos);
    }

    public static final long readLongField(byte[] data, int pos) {
        return readVarLong(data, pos);
    }

    public static final long readDelta(byte[] data, int pos) {
        return readVarLong(data, pos);
    }

    /**
     * Size helpers that report how many bytes writeVarLong or writeVarInt would use for value.
     */
    public static final int longSize(long value) {
        return varLongSize(value);
    }

    public static final int intSize(int value) {
        return varIntSize(value);
    }

    public static final int sizeOfInt(int value) {
        return varIntSize(value);
    }

    public static final int getLengthSize(int value) {
        return varIntSize(value);
    }

    public static final int lengthSizeFor(int value) {
        return varIntSize(value);
    }

    public static final int intLength(int value) {
        return varIntSize(value);
    }

    /**
     * Both write value as a varint at pos; the caller must have left varIntSize(value) bytes
     * there.
     */
    public static final void writeLength(byte[] data, int pos, int value) {
        writeVarInt(data, pos, value);
    }

    public static final void writeIntField(byte[] data, int pos, int value) {
        writeVarInt(data, pos, value);
    }

    /**
     * These four decode and encodeDelta encodes zigzag values, as used for object-id deltas.
     */
    public static final long decodeDelta(long value) {
        return zigzagDecode(value);
    }

    public static final long decodeDiff(long value) {
        return zigzagDecode(value);
    }

    public static final long expandDelta(long value) {
        return zigzagDecode(value);
    }

    public static final long decodePosition(long value) {
        return zigzagDecode(value);
    }

    public static final long encodeDelta(long value) {
        return zigzagEncode(value);
    }

    /**
     * Same effect as removeRange: the gap closes and later directory entries move down.
     */
    public static void removeBytes(byte[] data, int slot, int offset, int movelen) {
        removeRange(data, slot, offset, movelen);
    }

    public static void shrinkSlot(byte[] data, int slot, int offset, int movelen) {
        removeRange(data, slot, offset, movelen);
    }

    public static void shrink(byte[] data, int slot, int offset, int movelen) {
        removeRange(data, slot, offset, movelen);
    }

    public static void freeSpace(byte[] data, int slot, int offset, int movelen) {
        removeRange(data, slot, offset, movelen);
    }

    /**
     * Same as insertGap; a true result means the object was moved and the caller's data is stale.
     */
    public final boolean growSlot(byte[] data, int slot, int offset, int movelen) {
        return insertGap(data, slot, offset, movelen);
    }

    public final boolean grow(byte[] data, int slot, int offset, int movelen) {
        return insertGap(data, slot, offset, movelen);
    }

    public final boolean insertBytes(byte[] data, int slot, int offset, int movelen) {
        return insertGap(data, slot, offset, movelen);
    }

    /**
     * These three resolve a pointer's page in this node's session, like pageAt.
     */
    public final PageHandle pageOf(long pointer) {
        return pageAt(pointer);
    }

    public final PageHandle pageFor(long pointer) {
        return pageAt(pointer);
    }

    public final PageHandle resolvePage(long pointer) {
        return pageAt(pointer);
    }

    /**
     * Take the low 10 slot bits of a pointer, like slotOf.
     */
    public static final int slotFor(long pointer) {
        return slotOf(pointer);
    }

    public static final int getSlotIndex(long pointer) {
        return slotOf(pointer);
    }

    /**
     * Directory entry offset for a slot, counted from the end of the page.
     */
    public static final int getSlotOffset(byte[] data, int slot) {
        return slotOffset(data, slot);
    }

    public static final int slotDirectoryOffset(byte[] data, int slot) {
        return slotOffset(data, slot);
    }

    public final PageHandle getSlotPage() {
        return page;
    }

    public final PageHandle slotPage() {
        return page;
    }

    public final int slotIndex() {
        return slot;
    }

    /**
     * The page id of this node's page, not taken from an object id.
     */
    public final long pageNumber() {
        return page.getPageId();
    }

    public final long getPageNumber() {
        return page.getPageId();
    }

    public final long ownerId() {
        return page.getOwnerId();
    }

    public final AbstractSession session() {
        return page.getSession();
    }

    /**
     * These four return the session and owner id that the string methods take as arguments.
     */
    public final AbstractSession getStringSegment() {
        return page.getSession();
    }

    public final AbstractSession getStringStore() {
        return page.getSession();
    }

    public final long getStringContext() {
        return page.getOwnerId();
    }

    public final long getStringRootId() {
        return page.getOwnerId();
    }

    /**
     * Object-id getters; unlike most members here they are not final, so subclasses may override
     * them.
     */
    public long getBaseId() {
        return getObjectId();
    }

    public long getNodeId() {
        return getObjectId();
    }

    public long getBaseRef() {
        return getObjectId();
    }

    public long getPageBase() {
        return getObjectId();
    }

    public long getRefBase() {
        return getObjectId();
    }

    public long getBaseOffset() {
        return getObjectId();
    }

    /**
     * Each of these returns the hash-table forward target and so throws in the same cases as
     * getForwardId.
     */
    public final long getOverflowRef() {
        return getForwardId();
    }

    public final long getForwardPosition() {
        return getForwardId();
    }

    public final long getForwardAddress() {
        return getForwardId();
    }

    public final long getDirectRef() {
        return getForwardId();
    }

    public final long getOverflowId() {
        return getForwardId();
    }

    public final long getRefPageId() {
        return getForwardId();
    }

    public final long readIndirectId() {
        return getForwardId();
    }

    public final long getForwardReference() {
        return getForwardId();
    }

    public final long getOverflowPosition() {
        return getForwardId();
    }

    public final long getRedirectPosition() {
        return getForwardId();
    }

    public final long getRelocatedId() {
        return getForwardId();
    }

    public final long forwardedId() {
        return getForwardId();
    }

    public final long getPrimaryRef() {
        return getForwardId();
    }

    public final long relocatedPosition() {
        return getForwardId();
    }

    public final long getReferencePage() {
        return getForwardId();
    }

    public final long getBigNodeId() {
        return getForwardId();
    }

    public final long getForwardRef() {
        return getForwardId();
    }

    public final long getRedirectTarget() {
        return getForwardId();
    }

    public final long readReference() {
        return getForwardId();
    }

    public final long getForwardedPosition() {
        return getForwardId();
    }

    public final long readReferencePosition() {
        return getForwardId();
    }

    public final long getForwardingPointer() {
        return getForwardId();
    }

    public final long readFallbackRef() {
        return getForwardId();
    }

    public final long getCurrentRef() {
        return getForwardId();
    }

    public final long getForwardPageSlot() {
        return getForwardId();
    }

    public final long resolveLongReference() {
        return getForwardId();
    }

    public final long getAbsoluteId() {
        return getForwardId();
    }

    public final long getStoredPageId() {
        return getForwardId();
    }

    public final long readAbsoluteId() {
        return getForwardId();
    }

    public final long getOverflowLocation() {
        return getForwardId();
    }

    public final long getStoredRef() {
        return getForwardId();
    }

    /**
     * Take the read lock on this node's page through PageHandle.
     */
    public final void ensureReadLock() {
        page.ensureReadLock();
    }

    public final void checkReadable() {
        page.ensureReadLock();
    }

    public final void checkValid() {
        page.ensureReadLock();
    }

    public final void prepareRead() {
        page.ensureReadLock();
    }

    public final void checkReadAccess() {
        page.ensureReadLock();
    }

    public final void ensureValid() {
        page.ensureReadLock();
    }

    /**
     * Take the write lock on this node's page.
     */
    public final void ensureWriteLock() {
        page.ensureWriteLock();
    }

    public final void prepareUpdate() {
        page.ensureWriteLock();
    }

    public final void checkWriteAccess() {
        page.ensureWriteLock();
    }

    /**
     * Wrappers for writeString, overwriteString, releaseString and readString.
     */
    public static final long storeBigString(AbstractSession session, long ownerId, String value) {
        return writeString(session, ownerId, value);
    }

    public static final void updateBigString(AbstractSession session, long ownerId, long stringId, String value) {
        overwriteString(session, ownerId, stringId, value);
    }

    public static final void deleteBigString(AbstractSession session, long ownerId, long stringId) {
        releaseString(session, ownerId, stringId);
    }

    public static final String loadBigString(AbstractSession session, long stringId) {
        return readString(session, stringId);
    }

    /**
     * More object-id getters, which subclasses may also override.
     */
    public long getBaseNumber() {
        return getObjectId();
    }

    public long getRefId() {
        return getObjectId();
    }

    public long baseId() {
        return getObjectId();
    }

    public final int currentSlot() {
        return slot;
    }

    public final int getSlotIndex() {
        return slot;
    }

    public final PageHandle currentPage() {
        return page;
    }

    public final long getPageIdentifier() {
        return page.getPageId();
    }

    /**
     * Final object-id getter, fixed to getObjectId.
     */
    public final long getRecordId() {
        return getObjectId();
    }

    /**
     * Forward-target getters, throwing as getForwardId does.
     */
    public final long getDefaultRef() {
        return getForwardId();
    }

    public final long readRefPosition() {
        return getForwardId();
    }

    public final long readRefId() {
        return getForwardId();
    }

    public final long readRefBase() {
        return getForwardId();
    }

    public final long defaultRef() {
        return getForwardId();
    }

    public final long getRefPosition() {
        return getForwardId();
    }

    /**
     * Reads a varlong at pos without decoding the zigzag.
     */
    public static final long readRefDelta(byte[] data, int pos) {
        return readVarLong(data, pos);
    }

    /**
     * Returns the owner id, the same value as getOwnerId.
     */
    public final long getStringKey() {
        return page.getOwnerId();
    }

    /**
     * Each returns the session's page size, not the space left on this page.
     */
    public final int maxInlineLength() {
        return getSession().getPageSize();
    }

    public final int getPageCapacity() {
        return getSession().getPageSize();
    }

    public final int pageSize() {
        return getSession().getPageSize();
    }

    public final int getInlineLimit() {
        return getSession().getPageSize();
    }

    public final int getBlockSize() {
        return getSession().getPageSize();
    }

    /**
     * Resolves a pointer's page, like pageAt.
     */
    public final PageHandle loadPage(long pointer) {
        return pageAt(pointer);
    }

    /**
     * The session's page size.
     */
    public final int getPageSize() {
        return getSession().getPageSize();
    }

    /**
     * Allocates len bytes in a new slot for the owner and returns its object id.
     */
    public static final long allocateSlot(AbstractSession session, long ownerId, int len) {
        return allocate(session, ownerId, len);
    }

    /**
     * Despite its name this returns the forward target, not a page.
     */
    public final long getPageAt() {
        return getForwardId();
    }

    /**
     * Returns this node's page id.
     */
    public final long getRootId() {
        return page.getPageId();
    }

    /**
     * This overload allocates len bytes and returns the new object id, exactly as allocateSlot
     * does.
     */
    public static final long loadPage(AbstractSession session, long ownerId, int len) {
        return allocate(session, ownerId, len);
    }

    /**
     * Wrappers for overwriteString and releaseString.
     */
    public static final void overwriteBigString(AbstractSession session, long ownerId, long stringId, String value) {
        overwriteString(session, ownerId, stringId, value);
    }

    public static final void releaseBigString(AbstractSession session, long ownerId, long stringId) {
        releaseString(session, ownerId, stringId);
    }

    public static final void updateString(AbstractSession session, long ownerId, long stringId, String value) {
        overwriteString(session, ownerId, stringId, value);
    }

    public static final void deleteString(AbstractSession session, long ownerId, long stringId) {
        releaseString(session, ownerId, stringId);
    }

    /**
     * The authority of a node is the root node of its owner page, which holds the owner, group,
     * access bits and additional permissions.
     */
    public MinetraAuthorityIf getAuthority() {
        // A root answers for itself; any other node is answered by a node of the owner page's
        // class, so its permissions are those of the owner.
        if (getOwnerId() == getPageId() && slot == 0) {
            return this;
        }
        return wrapPage(getSession().getPage(getOwnerId()));
    }

    public void lock(int lockMode) {
        // Same as setLockMode: the lock is placed on the owner.
        setLockMode(lockMode);
    }
}
