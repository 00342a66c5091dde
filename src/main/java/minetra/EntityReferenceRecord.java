/*
 * Reads and writes one node record packed into a page slot: flag byte 0, flag byte 1, a parent
 * reference, optional next-sibling, previous-sibling, first-child and last-child references, and
 * then the content up to the slot's end. Each reference is a varint holding the zigzag-encoded
 * difference between the target's object id and this node's id. A field exists only while its flag
 * bit allows it, so every accessor walks the fields in that fixed order to find its offset. Each
 * method first resolves the slot, following a forward marker to the record's current location, and
 * throws OBJECT_DEAD for an empty slot. Setters resize a field in place with removeRange or
 * insertGap, and reload the record's location whenever insertGap returns true.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Stored node record with parent, sibling, child references and a string content.
 * Flag byte 1 bits: 0x80 mark, 0x40 no first child, 0x20 first child directly follows,
 * 0x10 no last child, 8 no next sibling, 4 no previous sibling.
 */
public abstract class EntityReferenceRecord extends DomNode {
    /**
     * Gates every AssertionError check below. When assertions are enabled for this class, the code
     * checks slot bounds, live forward targets and nonzero reference differences.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/EntityReferenceRecord").desiredAssertionStatus();

    /**
     * Allocates a new record and fills it with all four link fields marked absent. Its bytes are
     * therefore the two flag bytes, a one-byte parent field and the content. The returned long ps
     * identifies both the page, which is loaded next, and the slot, which PageNode.slotOf
     * extracts.
     */
    public static EntityReferenceImpl create(MinetraDocument owner, int type, int nodeType, String content) {
        AbstractSession session = owner.getSession();
        int len = 2;
        int offsetParentRef = len;
        len++;
        // All of these offsets equal 3 because no link field is written, so the content starts
        // right after the parent byte; only offsetContent is used below.
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetFirstChildRef = len;
        int offsetLastChildRef = len;
        int offsetContent = len;
        int lengthContent = 0;
        boolean bigContent = false;
        // Content larger than half a page is stored separately and replaced by an 8-byte
        // reference. Example: with a 4096-byte page, a string of size 2049 exceeds 2048, takes the
        // big path, and len becomes 3 + 8 = 11.
        lengthContent = PageHandle.getStringSize(content);
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8;
        }
        len += lengthContent;
        // The record is placed through the document's root id with the computed total length.
        long ps = DomNode.loadPage(session, owner.getRootId(), len);
        PageHandle page = DomNode.loadPage(session, ps);
        int slot = PageNode.slotOf(ps);
        byte[] bytes = page.getDataForUpdate();
        // The slot directory entry at offset gives the record's start position within the page
        // buffer.
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // Flag byte 0 holds type in its top two bits and nodeType in its low six. Example: type 1
        // and nodeType 5 give 0x40 | 0x05 = 0x45.
        bytes[start] = 0;
        bytes[start] = (byte) (bytes[start] | (type & 3) << 6);
        bytes[start] = (byte) (bytes[start] | (nodeType & 63) << 0);
        // Flag byte 1 starts at 3 and then gains the no-next, no-previous, no-first-child and
        // no-last-child bits, so readers skip all four link fields.
        bytes[start + 1] = 3;
        bytes[start + 1] = (byte) (bytes[start + 1] | 8);
        bytes[start + 1] = (byte) (bytes[start + 1] | 4);
        bytes[start + 1] = (byte) (bytes[start + 1] | 64);
        bytes[start + 1] = (byte) (bytes[start + 1] | 16);
        // The big path writes the stored string's id into the reserved content bytes, fetching the
        // update buffer again after writeString instead of reusing bytes.
        if (bigContent) {
            long ownerId = owner.getRootId();
            long stringId = DomNode.writeString(session, ownerId, content);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetContent, stringId);
        } else {
            PageHandle.writeString(bytes, start + offsetContent, content);
        }
        // The returned wrapper reads everything through this page and slot; it caches no field
        // values.
        return new EntityReferenceImpl(page, slot);
    }

    /**
     * Binds the record to a page and slot. Every accessor re-derives the record's bytes from these
     * on each call.
     */
    public EntityReferenceRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * The owning document is found in slot 0 of the page whose id getOwnerId returns.
     */
    public MinetraDocument getOwnerDocument() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Reports bit 0x80 of flag byte 1. Unlike the link getters, it reads without pinning the page
     * or flushing the session.
     */
    public boolean isMarked() {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        // The slot's start offset is stored at offset and its end two bytes lower; an end not past
        // the start means the slot holds no live record.
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // A first byte of -128 or -127 marks a forward. After -128 comes a zigzag varint of the
        // target id minus this id, while -127 takes the target from getBaseRef. All later reads
        // then use the target slot's bytes.
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            // Checks the target slot against the short at byte 27 of the target page.
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The mark bit lives in flag byte 1, which is one past the record start.
        int fs = start + 1;
        return (bytes[fs] & 128) != 0;
    }

    /**
     * Sets or clears only bit 0x80 of flag byte 1, so the record never changes length and needs no
     * gap handling.
     */
    public void setMarked(boolean v) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // Writers take the update buffer of the forward target, so the change lands in the
        // record's current location rather than in the forwarding slot.
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start + 1;
        if (v) {
            bytes[fs] = (byte) (bytes[fs] | 128);
        } else {
            // The mask -129 is 0x7F in its low byte, so only the mark bit is cleared.
            bytes[fs] = (byte) (bytes[fs] & -129);
        }
    }

    @Override
    public DomNode getParent() {
        // Like every link and content getter here, it pins the page and flushes the session before
        // reading.
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The parent field is always present right after the two flag bytes, so no flag test
        // precedes it.
        int fs = start + 2;
        long d = readVarLong(bytes, fs);
        // A stored 0 means no parent. setParent writes 0 only for null and asserts a nonzero
        // difference otherwise, and zigzag encoding maps only 0 to 0.
        if (d == 0) {
            return null;
        }
        long diff = DomNode.zigzagDecode(d);
        // Example: this id 200 and a decoded difference of -7 give parent id 193, whose page and
        // slot pageAt and slotOf derive.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = PageNode.slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Rewrites the always-present parent varint, growing or shrinking the record by the change in
     * encoded size.
     */
    public void setParent(DomNode value) {
        // Setters call unpinPage first, the counterpart of the getters' pinPage.
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start + 2;
        fo = fs;
        // oldlen is the current varint's byte count. Compared with the new value's count, it
        // decides whether bytes are removed at fo or a gap is opened there.
        oldlen = varLongSizeAt(bytes, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            // References are stored relative to this node's id, so a node cannot reference itself,
            // which the assertion enforces.
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            d = DomNode.zigzagEncode(diff);
        }
        int len = DomNode.varLongSize(d);
        // Example: replacing a 1-byte varint with a 3-byte one opens a 2-byte gap at fo; replacing
        // 3 bytes with 1 removes 2 bytes there. Equal sizes skip both steps.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // Written only after resizing, so the varint fills exactly the bytes sized for it.
        writeVarLong(bytes, fo, d);
    }

    /**
     * Returns null when bit 0x08 is set. Otherwise the next-sibling varint sits right after the
     * parent varint.
     */
    public DomNode readNextSibling() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start + 2;
        // varLongSizeAt measures the parent varint so its bytes can be skipped.
        int fs2 = fs + varLongSizeAt(bytes, fs);
        long d = readVarLong(bytes, fs2);
        long diff = DomNode.zigzagDecode(d);
        // Example: this id 50 with a decoded difference of 12 points at sibling id 62.
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = PageNode.slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Covers three cases: an absent field staying absent, a stored field removed for a null value,
     * and a field written or resized for a non-null value.
     */
    public void setNextSibling(DomNode value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // For an absent field, the flag is cleared up front and fo stays 0 to signal that no bytes
        // exist yet. A null value below sets the flag again, leaving the record unchanged.
        if ((bytes[start + 1] & 8) != 0) {
            bytes[start + 1] = (byte) (bytes[start + 1] & -9);
        } else {
            int fs = start + 2;
            int fs2 = fs + varLongSizeAt(bytes, fs);
            fo = fs2;
            oldlen = varLongSizeAt(bytes, fo);
        }
        if (value == null) {
            int fs3 = start + 1;
            bytes[fs3] = (byte) (bytes[fs3] | 8);
            // oldlen is 0 when the field was absent, so nothing is removed in that case.
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long d = DomNode.zigzagEncode(diff);
        // fo is 0 only on the absent path, because any real field lies at least two bytes past
        // start. The insertion point is then right after the parent varint.
        if (fo == 0) {
            int fs4 = start + 2;
            fs4 += varLongSizeAt(bytes, fs4);
            fo = fs4;
        }
        int len = DomNode.varLongSize(d);
        // With oldlen 0, the whole new varint is inserted as a gap before it is written.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(bytes, fo, d);
    }

    /**
     * Returns null when bit 0x04 is set. Otherwise the field follows the parent varint and, when
     * present, the next-sibling varint.
     */
    public DomNode readPreviousSibling() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 4) != 0) {
            return null;
        }
        int fs = start + 2;
        int fs2 = fs + varLongSizeAt(bytes, fs);
        // A clear 0x08 bit means a next-sibling varint lies in between and must be skipped.
        if ((bytes[start + 1] & 8) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        // Example: a 1-byte parent varint and a 2-byte next-sibling varint put this field at start
        // + 5.
        long d = readVarLong(bytes, fs2);
        long diff = DomNode.zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = PageNode.slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Uses the same three-case scheme as setNextSibling for bit 0x04 and the previous-sibling
     * field.
     */
    public void setPreviousSibling(DomNode value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing the absent bit first lets a null value restore it without removing bytes, since
        // oldlen stays 0.
        if ((bytes[start + 1] & 4) != 0) {
            bytes[start + 1] = (byte) (bytes[start + 1] & -5);
        } else {
            int fs = start + 2;
            int fs2 = fs + varLongSizeAt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            fo = fs2;
            oldlen = varLongSizeAt(bytes, fo);
        }
        if (value == null) {
            int fs3 = start + 1;
            bytes[fs3] = (byte) (bytes[fs3] | 4);
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long d = DomNode.zigzagEncode(diff);
        // For a newly present field, the insertion point skips the parent and any present
        // next-sibling varint; fields after it move right when the gap opens.
        if (fo == 0) {
            int fs4 = start + 2;
            fs4 += varLongSizeAt(bytes, fs4);
            if ((bytes[start + 1] & 8) == 0) {
                fs4 += varLongSizeAt(bytes, fs4);
            }
            fo = fs4;
        }
        int len = DomNode.varLongSize(d);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(bytes, fo, d);
    }

    /**
     * Handles three encodings. Bit 0x40 set gives null; bit 0x20 set places the child at this id
     * plus 1 with no stored field; otherwise a varint follows the parent and any present sibling
     * fields.
     */
    public DomNode readFirstChild() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 64) != 0) {
            return null;
        }
        long diff;
        // Example: with 0x20 set, a node with id 300 returns the node at id 301 without reading
        // any reference bytes.
        if ((bytes[start + 1] & 32) != 0) {
            diff = 1L;
        } else {
            int fs = start + 2;
            int fs2 = fs + varLongSizeAt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            // The previous-sibling varint is skipped only when its absent bit 0x04 is clear.
            if ((bytes[start + 1] & 4) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            long d = readVarLong(bytes, fs2);
            diff = DomNode.zigzagDecode(d);
        }
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = PageNode.slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Stores the first child in one of three forms: bit 0x40 for none, bit 0x20 for this id plus
     * 1, or a zigzag varint for any other id.
     */
    public void setFirstChild(DomNode value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // Neither the 0x40 nor the 0x20 state has stored bytes, so clearing either leaves fo at 0.
        // A null value then sets 0x40, which turns a former 0x20 child into no child.
        if ((bytes[start + 1] & 64) != 0) {
            bytes[start + 1] = (byte) (bytes[start + 1] & -65);
        } else if ((bytes[start + 1] & 32) != 0) {
            bytes[start + 1] = (byte) (bytes[start + 1] & -33);
        } else {
            // Only the stored-varint state has bytes to locate. The field follows the parent and
            // any present sibling fields.
            int fs = start + 2;
            int fs2 = fs + varLongSizeAt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            fo = fs2;
            oldlen = varLongSizeAt(bytes, fo);
        }
        if (value == null) {
            int fs3 = start + 1;
            bytes[fs3] = (byte) (bytes[fs3] | 64);
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        // A first child at exactly this id plus 1 is kept only as flag 0x20, and any stored field
        // is removed. A record therefore never holds both the bit and a field, which
        // readFirstChild and all later offset computations rely on.
        if (diff == 1) {
            int fs4 = start + 1;
            bytes[fs4] = (byte) (bytes[fs4] | 32);
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        long d = DomNode.zigzagEncode(diff);
        // For an insertion, the flag bits 0x40 and 0x20 have already been cleared, so only the
        // sibling flags shift the position.
        if (fo == 0) {
            int fs5 = start + 2;
            fs5 += varLongSizeAt(bytes, fs5);
            if ((bytes[start + 1] & 8) == 0) {
                fs5 += varLongSizeAt(bytes, fs5);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs5 += varLongSizeAt(bytes, fs5);
            }
            fo = fs5;
        }
        int len = DomNode.varLongSize(d);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(bytes, fo, d);
    }

    /**
     * Returns null when bit 0x10 is set. Otherwise the field comes after the parent and after
     * whichever sibling and first-child fields are present.
     */
    @Override
    public DomNode getLastChild() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 16) != 0) {
            return null;
        }
        int fs = start + 2;
        int fs2 = fs + varLongSizeAt(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        // A first-child varint exists only when both 0x40 and 0x20 are clear, so it is skipped
        // only in that case.
        if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        // Example: flags with 0x08 clear, 0x04 set and 0x20 set put this field after the parent
        // and next-sibling varints only.
        long d = readVarLong(bytes, fs2);
        long diff = DomNode.zigzagDecode(d);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = PageNode.slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Uses the three-case scheme with bit 0x10. The field is the last reference, so resizing it
     * shifts only the content.
     */
    public void setLastChild(DomNode value) {
        unpinPage();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // An absent field leaves fo at 0 and oldlen at 0; a null value then restores bit 0x10
        // without touching the bytes.
        if ((bytes[start + 1] & 16) != 0) {
            bytes[start + 1] = (byte) (bytes[start + 1] & -17);
        } else {
            int fs = start + 2;
            int fs2 = fs + varLongSizeAt(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
                fs2 += varLongSizeAt(bytes, fs2);
            }
            fo = fs2;
            oldlen = varLongSizeAt(bytes, fo);
        }
        if (value == null) {
            int fs3 = start + 1;
            bytes[fs3] = (byte) (bytes[fs3] | 16);
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long d = DomNode.zigzagEncode(diff);
        // The insertion point for a new field lies after every currently present reference field,
        // right where the content begins.
        if (fo == 0) {
            int fs4 = start + 2;
            fs4 += varLongSizeAt(bytes, fs4);
            if ((bytes[start + 1] & 8) == 0) {
                fs4 += varLongSizeAt(bytes, fs4);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs4 += varLongSizeAt(bytes, fs4);
            }
            if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
                fs4 += varLongSizeAt(bytes, fs4);
            }
            fo = fs4;
        }
        int len = DomNode.varLongSize(d);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(bytes, fo, d);
    }

    /**
     * The content runs from the end of the last present reference field up to the slot's end
     * offset.
     */
    public String getContent() {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start + 2;
        int fs2 = fs + varLongSizeAt(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        // Bit 0x10 clear means a last-child varint precedes the content.
        if ((bytes[start + 1] & 16) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        int stringstart = fs2;
        int stringend = end;
        // A zero first byte in a non-empty content area marks a reference to a separately stored
        // string. The area must then be exactly 8 bytes, as create and setContent write it.
        if (bytes[stringstart] == 0 && stringend > stringstart) {
            if (!assertionsDisabled && stringend - stringstart != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, stringstart);
            return readString(getSession(), stringId);
        }
        // Inline content is decoded from the bytes between the two offsets; an empty area gives
        // whatever readString returns for an empty range.
        return PageHandle.readString(bytes, stringstart, stringend);
    }

    /**
     * Replaces the content and switches between the inline form and the separately stored form.
     * readTail uses it after deserialization.
     */
    private void setContent(String value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // Stays 0 for inline content; otherwise it holds the id of the currently stored string.
        long wasBigString = 0;
        int fs = start + 2;
        int fs2 = fs + varLongSizeAt(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 16) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        fo = fs2;
        // The content area extends to the slot's end, so oldlen is its full byte length.
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        if (bytes[stringstart] == 0 && stringlength > 0) {
            wasBigString = PageHandle.readLong56(bytes, stringstart);
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // Strings larger than half of getSessionLevel() take an 8-byte reference field. Example:
        // if getSessionLevel() returns 4096, a size of 3000 exceeds 2048 and len becomes 8.
        if (len > getSessionLevel() / 2) {
            bigString = true;
            len = 8;
        }
        // The content area is resized to len before any write. For an inline-to-inline change with
        // a shorter string, the surplus tail bytes are removed.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                long forwardId = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(forwardId);
                if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = PageNode.slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        if (bigString) {
            // Big to big keeps the 8-byte field and overwrites the existing stored string under
            // its old id, so the field's bytes are not rewritten.
            if (wasBigString != 0) {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
                return;
            }
            // Inline to big stores the string and writes its new id into the resized field,
            // through a freshly fetched update buffer.
            long stringId = DomNode.writeString(getSession(), getOwnerId(), value);
            PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            return;
        }
        // Big to inline releases the old stored string, fetches the buffer again and then writes
        // the text into the field resized above.
        if (wasBigString != 0) {
            releaseString(getSession(), getOwnerId(), wasBigString);
            bytes = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(bytes, fo, value);
    }

    /**
     * Releases the separately stored string that the content field references, if there is one.
     * The record's bytes are left as they are, so the method reads them with readData.
     */
    public void deleteBigContent() {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start + 2;
        int fs2 = fs + varLongSizeAt(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 64) == 0 && (bytes[start + 1] & 32) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        if ((bytes[start + 1] & 16) == 0) {
            fs2 += varLongSizeAt(bytes, fs2);
        }
        int stringstart = fs2;
        int stringlength = end - stringstart;
        // Inline content, or an empty area, has nothing stored separately, so nothing is released.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            if (!assertionsDisabled && stringlength != 8) {
                throw new AssertionError(stringlength);
            }
            long stringId = PageHandle.readLong56(bytes, stringstart);
            releaseString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Serializes the node as flag byte 0, a rewritten flag byte 1, the content text and then
     * writeExtra's data. readNode and readTail read them back in the same order.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getObjectId() + DomNode.zigzagDecode(readVarLong(bytes, start + 1)) : getBaseRef();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = PageNode.slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        int start2 = fs + 1;
        int flag0 = bytes[fs];
        serializer.writeByte((byte) flag0);
        int start3 = start2 + 1;
        int flag1 = bytes[start2];
        // Flag byte 1 is written with every link marked absent and 0x20 cleared, and all other
        // bits pass through. Example: 0x20 becomes 0x60, then 0x40, then 0x5C after OR-ing 0x10,
        // 0x08 and 0x04.
        int flag12 = flag1 | 64;
        serializer.writeByte((byte) (((flag12 & (-33)) | 16 | 8) | 4));
        // getContent resolves the record again and follows any stored-string reference, so the
        // stream holds the text itself and never a string id.
        String text = getContent();
        serializer.writeString(text);
        writeExtra(serializer);
    }

    /**
     * Rebuilds a node from the stream that writeContent produces. It reads both flag bytes,
     * allocates a slot sized from them with no content, copies the flags in, and lets readTail
     * fill the content and extra data.
     */
    public EntityReferenceImpl readNode(BinaryInput deserializer) throws IOException {
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        // Size is 2 flag bytes plus one byte for the parent field, plus one byte for each link
        // field the flags leave present. Flags written by writeContent leave all four absent,
        // giving 3.
        int len = 2;
        len++;
        if ((flags[1] & 8) == 0) {
            len++;
        }
        if ((flags[1] & 4) == 0) {
            len++;
        }
        if ((flags[1] & 64) == 0 && (flags[1] & 32) == 0) {
            len++;
        }
        if ((flags[1] & 16) == 0) {
            len++;
        }
        PageNode owner = deserializer.currentOwner();
        // The slot is placed through the deserializer's current owner page id rather than a
        // document root id.
        long ps = DomNode.loadPage(session, owner.getPageId(), len);
        PageHandle page = DomNode.loadPage(session, ps);
        int slot = PageNode.slotOf(ps);
        byte[] bytes = page.getDataForUpdate();
        int offset = PageNode.slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // The flags must be in place before readTail runs, because setContent tests them to locate
        // the content area.
        for (int i2 = 0; i2 < numflags; i2++) {
            bytes[start + i2] = flags[i2];
        }
        EntityReferenceImpl object = new EntityReferenceImpl(page, slot);
        EntityReferenceRecord store = object;
        store.readTail(deserializer, flags);
        return object;
    }

    /**
     * The slot was sized without content, so setContent grows the content area with insertGap.
     * Extra data is read after the string to match writeContent's order.
     */
    private void readTail(BinaryInput deserializer, byte[] flags) throws IOException {
        String value = deserializer.readString();
        setContent(value);
        readExtra(deserializer);
    }

    /**
     * Deserialization entry point; it delegates to readNode, which allocates the record and fills
     * it.
     */
    public DomNode deserialize(BinaryInput deserializer) throws IOException {
        return readNode(deserializer);
    }
}
