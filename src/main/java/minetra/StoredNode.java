/*
 * Reads and writes the fields of a text node record that lives in one slot of a slotted page,
 * working directly on the page's byte array. Every accessor first resolves the slot through the
 * page's slot table and fails with OBJECT_DEAD when the slot's end does not lie past its start. It
 * follows a single forwarding hop when the record's first byte is -128 or -127. A record is a flag
 * byte, then optional zigzag varlong parent, next and previous sibling ids stored as differences
 * from this node's own id, then text content up to the slot end, held inline or as an 8-byte id of
 * a separately stored string. Writers resize fields in place with removeRange and insertGap and
 * resolve the slot again whenever insertGap returns true. writeContent and deserialize form a pair
 * that must handle the flag byte, the string and the extra data in the same order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Flag byte bits used below: 0x80 and 0x40 hold the two type bits written by create, 0x20 is
 * specified, 0x10 means no next sibling, 0x8 means the next sibling is this id plus one, 0x4 means
 * no previous sibling, 0x2 means the parent is this id minus one, and 0x1 is marked, the same bit
 * create fills from notElementContentWhitespace.
 */
public abstract class StoredNode extends SlotBase {
    /**
     * Negation of the class's desired assertion status, so every guard below written as
     * !assertionsDisabled runs only when assertions are enabled for this class.
     */
    public static final boolean assertionsDisabled;

    static {
        // Computed once at class load; when it is true, every AssertionError check below is
        // skipped and only the MinetraException checks remain.
        boolean flag = !ClassLiteral.getClass("minetra/StoredNode").desiredAssertionStatus();
        assertionsDisabled = flag;
    }

    /**
     * Only passes page and slot on; dead or forwarded slots are detected later, by each accessor.
     */
    public StoredNode(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates and fills a new text node record in the owner document's page area and returns it
     * as a TextNode with no parent, no siblings and the given content. The size is summed field by
     * field first because allocate needs the final length.
     */
    public static TextNode create(MinetraDocument owner, int type, boolean notElementContentWhitespace, String content) {
        AbstractSession session = owner.getSession();

        int len = 1; // $flags

        int offsetParentRef = len;
        // One byte is reserved for the parent varlong; readParent treats an encoded value of 0 as
        // no parent.
        len += 1; // $parentRef

        // Next and previous sibling fields take no bytes here because the flags written below mark
        // both as null, so their offsets equal the current length.
        int offsetNextSiblingRef = len;

        int offsetPrevSiblingRef = len;

        int offsetContent = len;
        int lengthContent = 0;
        boolean bigContent = false;
        lengthContent = PageHandle.getStringSize(content);
        // Strings whose encoded size is above half the page size are stored separately and only an
        // 8-byte id sits in the record. Example: with a 4096-byte page the limit is 2048, so a
        // 3000-byte string gives len 1 + 1 + 8 = 10, while a 100-byte one gives 1 + 1 + 100 = 102.
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8; // $bigContent
        }
        len += lengthContent;

        // The returned pointer is passed to both loadPage and slotFor, which yield the page and
        // the slot index within it.
        long pagePointer = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, pagePointer);
        int slot = slotFor(pagePointer);

        byte[] bytes = page.getDataForUpdate();
        // The slot table entry gives the record start; the accessors below read the short two
        // bytes before it as the record end.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);

        // $flags
        bytes[start] = 0;
        // Only the low two bits of type are kept, shifted into bits 6 and 7; for example a type of
        // 5 is stored as 1 << 6, i.e. 0x40.
        bytes[start] |= (type & 3) << 6;

        // Bit 0 here is the same bit that isMarked and setMarked read and write.
        bytes[start] |= (notElementContentWhitespace ? 1 : 0) << 0;

        // $nextSiblingRef (null)
        bytes[start] |= 0x10;

        // $prevSiblingRef (null)
        bytes[start] |= 0x4;

        // The string is written to separate storage first and its id then goes into the 8 bytes
        // reserved at offsetContent; the buffer is taken again from the page after writeString
        // instead of reusing bytes.
        if (bigContent) {
            long ownerId = owner.getPageId();

            long stringId = writeString(session, ownerId, content);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetContent, stringId);
        } else
            PageHandle.writeString(bytes, start + offsetContent, content);

        return new TextNode(page, slot);
    }

    /**
     * Reads slot 0 of this node's owner page, which holds the document.
     */
    public MinetraDocument getOwnerDoc() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Returns bit 0x20 of the flag byte. The slot-resolving prologue that follows is repeated in
     * full in every accessor of this class.
     */
    public boolean isSpecified() {
        PageHandle slotpage = getPage();
        // readData suffices because nothing is modified; setters use getDataForUpdate for the same
        // steps.
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        // slotOffset locates the slot table entry; its short is the record start and the short two
        // bytes earlier is the record end.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An empty or inverted range means the slot holds no live record, so the node is reported
        // dead with class name, object id and slot in the message.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 marks a forwarding stub: with -128 the target is a zigzag
        // varlong difference from this node's id stored right after the marker, with -127 it comes
        // from getRefPageId. Only one hop is followed, and the target's bytes, slot, start and end
        // replace the local ones.
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            // The short at offset 27 of the target page is the bound slot indexes must stay below;
            // this check and the next run only with assertions enabled.
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fieldPos = start;
        return (bytes[fieldPos] & 0x20) != 0;
    }

    /**
     * Sets or clears bit 0x20 in place; an update buffer is used both for the local slot and for
     * any forwarding target.
     */
    public void setSpecified(boolean v) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            // The target is also fetched for update, so the change lands on the page that actually
            // holds the record.
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int fieldPos = start;
        // The clearing mask 0xffffffdf is ~0x20; the compound assignment narrows it back to a
        // byte, so only bit 5 changes.
        if (v) {
            // Set bit
            bytes[fieldPos] |= 0x20;
        } else {
            // Unset bit
            bytes[fieldPos] &= 0xffffffdf;
        }
    }

    /**
     * Reports bit 0x1, the bit create fills from notElementContentWhitespace.
     */
    public boolean isMarked() {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fieldPos = start;
        return (bytes[fieldPos] & 0x1) != 0;
    }

    /**
     * Toggles bit 0x1 with the same prologue as setSpecified; the clearing mask 0xfffffffe is
     * ~0x1.
     */
    public void setMarked(boolean v) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int fieldPos = start;
        if (v) {
            // Set bit
            bytes[fieldPos] |= 0x1;
        } else {
            // Unset bit
            bytes[fieldPos] &= 0xfffffffe;
        }
    }

    /**
     * Decodes the parent id either from the compact form, where flag 0x2 means the parent is this
     * id minus one, or from the varlong right after the flag byte, which is added to this node's
     * numeric id.
     */
    public DomNode readParent() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        long diff;
        // With 0x2 set the record stores no parent bytes at all.
        if ((bytes[start] & 0x2) != 0) {
            diff = -1L;
        } else {
            int fieldPos = start;
            fieldPos++; // $flags
            long encoded = readVarLong(bytes, fieldPos);
            // An encoded 0 is the stored null, which is why linkParent rejects a difference of 0.
            if (encoded == 0)
                return null;
            diff = zigzagDecode(encoded);
        }
        // Example: node id 500 with a stored varlong of 39, which zigzag-decodes to -20, yields
        // parent id 480, which pageFor and slotFor turn into a page and a slot.
        long id = getNumericId() + diff;
        PageHandle idpage = pageFor(id);
        int idslot = slotFor(id);
        return DomNode.ofPage(idpage, idslot);
    }

    /**
     * Rewrites the parent field, moving between the compact flag 0x2, a varlong difference and the
     * null value 0, and shrinking or growing the record to fit.
     */
    public void linkParent(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fieldOffset = 0;

        // The old form is dismantled first: a compact parent has no bytes, so oldlen stays 0;
        // otherwise the existing varlong is measured so it can be replaced.
        if ((bytes[start] & 0x2) != 0) {
            // Unset bit
            bytes[start] &= 0xfffffffd;
        } else {
            int fieldPos = start;
            fieldPos++; // $flags
            fieldOffset = fieldPos;
            oldlen = varLongSizeAt(bytes, fieldOffset);
        }

        long encoded;
        // Null is stored as the varlong value 0 rather than as a flag.
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getObjectId() - getNumericId();
            // Under zigzag a difference of 0 would encode to the same 0 used for null, so a node
            // linked to itself is only caught by this assertion.
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            // The immediately preceding id is stored with no bytes by setting 0x2, and any old
            // varlong is removed. Example: node 500 linked to parent 499.
            if (diff == -1L) {
                int fieldPos = start;
                bytes[fieldPos] |= 0x2; // Set bit
                if (oldlen != 0)
                    removeRange(bytes, slot, fieldOffset, oldlen);
                return; // ***** EXIT POINT *****
            }
            encoded = zigzagEncode(diff);
        }
        // fieldOffset is still 0 only when the old form was compact, so the field position start +
        // 1 is computed here.
        if (fieldOffset == 0) {
            int fieldPos = start;
            fieldPos++; // $flags
            fieldOffset = fieldPos;
        }
        // The field is resized by the difference in varlong sizes. Example: replacing a 1-byte
        // encoding with a 2-byte one inserts a 1-byte gap at fieldOffset.
        int len = varLongSize(encoded);
        if (len < oldlen)
            removeRange(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && insertGap(bytes, slot, fieldOffset, len - oldlen)) {
            // Reached only when insertGap returned true; the old buffer, slot and start are then
            // not reused. relative keeps the field's distance from the record start so fieldOffset
            // can be rebuilt after the slot is resolved again.
            int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127) {
                long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
                slotpage = pageFor(refPointer);
                bytes = slotpage.getDataForUpdate();
                slot = slotFor(refPointer);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fieldOffset = start + relative;
        }
        // The bytes at fieldOffset now have exactly the size of the new encoding.
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * Returns null when 0x10 is set and this id plus one when 0x8 is set; otherwise it decodes the
     * next-sibling varlong that follows the parent field.
     */
    public DomNode readNext() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if ((bytes[start] & 0x10) != 0)
            return null;
        long diff;
        if ((bytes[start] & 0x8) != 0) {
            diff = 1L;
        } else {
            int fieldPos = start;
            fieldPos++; // $flags
            // The parent varlong is present only when 0x2 is clear, so it is skipped by its own
            // size.
            if ((bytes[start] & 0x2) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            long encoded = readVarLong(bytes, fieldPos);
            diff = zigzagDecode(encoded);
        }

        long id = getNumericId() + diff;
        PageHandle idpage = pageFor(id);
        int idslot = slotFor(id);
        return DomNode.ofPage(idpage, idslot);
    }

    /**
     * Works like linkParent but with two compact forms, 0x10 for null and 0x8 for the following
     * id, so only other differences take bytes.
     */
    public void linkNext(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fieldOffset = 0;

        // Whichever compact flag was set is cleared first, leaving oldlen at 0; otherwise the
        // existing next varlong is located past the parent field.
        if ((bytes[start] & 0x10) != 0) {
            // Unset bit
            bytes[start] &= 0xffffffef;
        } else if ((bytes[start] & 0x8) != 0) {
            // Unset bit
            bytes[start] &= 0xfffffff7;
        } else {
            int fieldPos = start;
            fieldPos++; // $flags
            if ((bytes[start] & 0x2) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            fieldOffset = fieldPos;
            oldlen = varLongSizeAt(bytes, fieldOffset);
        }

        // Null sets 0x10 and drops any old bytes, so readNext returns null without touching the
        // field.
        if (value == null) {
            int fieldPos = start;
            bytes[fieldPos] |= 0x10; // Set bit
            if (oldlen != 0)
                removeRange(bytes, slot, fieldOffset, oldlen);
            return; // ***** EXIT POINT *****
        }

        long diff = value.getObjectId() - getNumericId();

        if (!assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        // Example: node 500 linked to sibling 501 stores only flag 0x8.
        if (diff == 1L) {
            int fieldPos = start;
            bytes[fieldPos] |= 0x8; // Set bit
            if (oldlen != 0)
                removeRange(bytes, slot, fieldOffset, oldlen);
            return; // ***** EXIT POINT *****
        }

        long encoded = zigzagEncode(diff);

        // The parent field has to be skipped again here because a compact old form left
        // fieldOffset unset.
        if (fieldOffset == 0) {
            int fieldPos = start;
            fieldPos++; // $flags
            if ((bytes[start] & 0x2) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            fieldOffset = fieldPos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen)
            removeRange(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && insertGap(bytes, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127) {
                long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
                slotpage = pageFor(refPointer);
                bytes = slotpage.getDataForUpdate();
                slot = slotFor(refPointer);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * Returns null when 0x4 is set; otherwise it skips the parent field unless 0x2 is set and the
     * next field unless 0x10 or 0x8 is set, then decodes the previous-sibling varlong. There is no
     * compact form for an adjacent previous sibling.
     */
    public DomNode readPrevious() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        if ((bytes[start] & 0x4) != 0)
            return null;
        int fieldPos = start;
        fieldPos++; // $flags

        if ((bytes[start] & 0x2) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);

        long encoded = readVarLong(bytes, fieldPos);

        long diff = zigzagDecode(encoded);
        long id = getNumericId() + diff;
        PageHandle idpage = pageFor(id);
        int idslot = slotFor(id);
        return DomNode.ofPage(idpage, idslot);
    }

    /**
     * Rewrites the previous-sibling field; its only compact form is flag 0x4 for null, so every
     * non-null value, including an adjacent id, is stored as a varlong.
     */
    public void linkPrevious(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fieldOffset = 0;

        // Clearing 0x4 means the field has to be inserted later, with oldlen left at 0.
        if ((bytes[start] & 0x4) != 0) {
            // Unset bit
            bytes[start] &= 0xfffffffb;
        } else {
            int fieldPos = start;
            fieldPos++; // $flags
            if ((bytes[start] & 0x2) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            fieldOffset = fieldPos;
            oldlen = varLongSizeAt(bytes, fieldOffset);
        }

        if (value == null) {
            int fieldPos = start;
            bytes[fieldPos] |= 0x4; // Set bit
            if (oldlen != 0)
                removeRange(bytes, slot, fieldOffset, oldlen);
            return; // ***** EXIT POINT *****
        }

        long diff = value.getObjectId() - getNumericId();
        if (!assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        long encoded = zigzagEncode(diff);

        // Both earlier fields are skipped again because the previous field had no bytes while 0x4
        // was set.
        if (fieldOffset == 0) {
            int fieldPos = start;
            fieldPos++; // $flags
            if ((bytes[start] & 0x2) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
                fieldPos += varLongSizeAt(bytes, fieldPos);
            fieldOffset = fieldPos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen)
            removeRange(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && insertGap(bytes, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127) {
                long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
                slotpage = pageFor(refPointer);
                bytes = slotpage.getDataForUpdate();
                slot = slotFor(refPointer);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fieldOffset = start + relative;
        }
        writeVarLong(bytes, fieldOffset, encoded);
    }

    /**
     * Returns the text content, which runs from the end of the last present reference field to the
     * slot end.
     */
    public String readValue() {
        ensureReadLock();
        ensureLoaded();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fieldPos = start;
        fieldPos++; // $flags
        // Each optional reference is skipped only when its flags say it has bytes, in the same
        // order the writers lay them out.
        if ((bytes[start] & 0x2) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x4) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        // The content has no length prefix; the slot end bounds it.
        int stringend = end;
        // A zero first byte with some content marks the 8-byte id of a separately stored string,
        // which is fetched through the session.
        if (bytes[fieldPos] == 0 && stringend > fieldPos) {
            if (!assertionsDisabled && stringend - fieldPos != 8)
                throw new AssertionError();
            long stringId = PageHandle.readLong56(bytes, fieldPos);

            return readString(getSession(), stringId);
        }
        // Otherwise the inline bytes between fieldPos and the slot end are decoded.
        return PageHandle.readString(bytes, fieldPos, stringend);
    }

    /**
     * Replaces the content, choosing inline storage or a separate string by the same half-page
     * threshold as create and moving between the two forms as needed.
     */
    public void setRawValue(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fieldOffset = 0;

        // Holds the id of an existing separate string; it stays 0 when the content was inline.
        long wasBigString = 0L;
        int fieldPos = start;
        fieldPos++; // $flags

        if ((bytes[start] & 0x2) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x4) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);

        fieldOffset = fieldPos;
        // The current content fills everything up to the slot end, so its length is end minus
        // fieldOffset.
        int stringlength = end - fieldOffset;
        int stringstart = fieldOffset;
        oldlen = stringlength;
        if (bytes[stringstart] == 0 && stringlength > 0)
            wasBigString = PageHandle.readLong56(bytes, stringstart);

        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // Example: on a 4096-byte page a 2049-byte string switches to the 8-byte id form, while a
        // 2048-byte one stays inline.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8; // $bigString
        }

        // The record is resized first so exactly len bytes follow fieldOffset, which keeps the new
        // content ending at the slot end.
        if (len < oldlen)
            removeRange(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && insertGap(bytes, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127) {
                long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
                slotpage = pageFor(refPointer);
                bytes = slotpage.getDataForUpdate();
                slot = slotFor(refPointer);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fieldOffset = start + relative;
        }
        // A string that was already separate is overwritten under its existing id, so the 8 bytes
        // in the record stay valid; only a new separate string needs its id written.
        if (bigString) {
            if (wasBigString != 0L)
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            else {
                long stringId = writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
            }
        } else {
            // Going from a separate string to inline releases the old string first, and the buffer
            // is then fetched again before the inline bytes are written.
            if (wasBigString != 0L) {
                releaseString(getSession(), getOwnerId(), wasBigString);

                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fieldOffset, value);
        }
    }

    /**
     * Performs the same content write as setRawValue without the ensureWriteLock call; within this
     * class it is reached only from readBody while a deserialized record is filled.
     */
    private void storeStringValue(String value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.getDataForUpdate();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fieldOffset = 0;

        long wasBigString = 0L;
        int fieldPos = start;
        fieldPos++; // $flags

        if ((bytes[start] & 0x2) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x4) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);

        fieldOffset = fieldPos;
        int stringlength = end - fieldOffset;
        int stringstart = fieldOffset;
        oldlen = stringlength;
        if (bytes[stringstart] == 0 && stringlength > 0)
            wasBigString = PageHandle.readLong56(bytes, stringstart);

        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8; // $bigString
        }

        if (len < oldlen)
            removeRange(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && insertGap(bytes, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
            if (bytes[start] <= -127) {
                long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
                slotpage = pageFor(refPointer);
                bytes = slotpage.getDataForUpdate();
                slot = slotFor(refPointer);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                    throw new AssertionError(slot);
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start)
                    throw new AssertionError();
            }
            fieldOffset = start + relative;
        }
        if (bigString) {
            if (wasBigString != 0L)
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            else {
                long stringId = writeString(getSession(), getOwnerId(), value);

                PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                releaseString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fieldOffset, value);
        }
    }

    /**
     * Releases the separately stored string, if there is one, using the same layout walk as
     * readValue; inline content is left alone and the record bytes are not changed.
     */
    public void freeBigString() {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fieldPos = start + 1;

        if ((bytes[start] & 0x2) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x10) == 0 && (bytes[start] & 0x8) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);
        if ((bytes[start] & 0x4) == 0)
            fieldPos += varLongSizeAt(bytes, fieldPos);

        int stringstart = fieldPos;
        int stringlength = end - stringstart;
        // Only the 8-byte id form qualifies, which the assertion checks when assertions are
        // enabled.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            if (!assertionsDisabled && stringlength != 8)
                throw new AssertionError(stringlength);
            long stringId = PageHandle.readLong56(bytes, stringstart);
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Writes one flag byte, then the text, then writeExtra's output; deserialize reads them back
     * in that order.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    (new StringBuffer()).append(getClass().getName()).append("(").append(getObjectId()).append(", ").append(getSlot()).append(")").toString());
        if (bytes[start] <= -127) {
            long refPointer = bytes[start] == -128 ? getNumericId() + zigzagDecode(readVarLong(bytes, start + 1)) : getRefPageId();
            slotpage = pageFor(refPointer);
            bytes = slotpage.readData();
            slot = slotFor(refPointer);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27))
                throw new AssertionError(slot);
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        // The flag byte is copied with every link bit set to its absent form while type, specified
        // and marked bits pass through; because 0x2 is cleared, a deserialized record still
        // reserves a parent byte.
        int fieldPos = start;
        int value = bytes[fieldPos];
        // Set value for $nextSiblingRef (null)
        value |= 0x10;
        // Unset value for $nextSiblingIsFollowing
        value &= 0xfffffff7;
        // Set value for $prevSiblingRef (null)
        value |= 0x4;
        // Unset value for $parentIsPrevious
        value &= 0xfffffffd;
        serializer.writeByte((byte) value);
        fieldPos++;

        // The value comes from readValue, so a separately stored string is written out in full
        // rather than as its id.
        String value1 = readValue();
        serializer.writeString(value1);
        writeExtra(serializer);
    }

    /**
     * Builds a new TextNode in the current owner's page area from the bytes writeContent produced;
     * this instance's own record is not read.
     */
    public TextNode deserialize(BinaryInput deserializer) throws IOException {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        AbstractSession session = deserializer.getSession();
        int len = 1; // $flags
        // One byte is reserved for each reference field the flags mark as present. Example: flags
        // from writeContent have 0x2 clear and 0x10 and 0x4 set, so len is 1 + 1 = 2.
        if ((flags[0] & 0x2) == 0)
            len += 1; // $parentRef
        if ((flags[0] & 0x10) == 0 && (flags[0] & 0x8) == 0)
            len += 1; // $nextSiblingRef
        if ((flags[0] & 0x4) == 0)
            len += 1; // $prevSiblingRef

        PageNode owner = deserializer.currentOwner();
        long pagePointer = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, pagePointer);
        int slot = slotFor(pagePointer);

        byte[] bytes = page.getDataForUpdate();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);

        // The flag byte has to be in place before readBody, because storeStringValue uses it to
        // find where the content begins.
        for (int i = 0; i < numflags; i++)
            bytes[start + i] = flags[i];

        TextNode node = new TextNode(page, slot);

        StoredNode store = node;
        // The body is stored on the new node, not on this instance.
        store.readBody(deserializer, flags);

        return node;
    }

    /**
     * Reads the string and then the extra data, matching writeContent's order, and stores the
     * string, growing the slot as needed.
     */
    private void readBody(BinaryInput deserializer, byte flags[]) throws IOException {
        String value = deserializer.readString();
        storeStringValue(value);
        readExtra(deserializer);
    }

    /**
     * Only takes the read lock; nothing else is loaded here.
     */
    private void ensureLoaded() {
        ensureReadLock();
    }
}
