/*
 * Stores a document-fragment node as a slot in a paged byte store: a flags byte holding a 2-bit
 * type and a 6-bit node type, a link-flags byte, then an optional zigzag varlong for the next
 * sibling and one for the previous sibling, each an offset from the node's own id. The link
 * getters, the link setters and writeContent first resolve the slot, following a forwarding record
 * when the first byte marks one, before reading or editing link bytes. Setters shrink or grow the
 * slot in place and re-resolve it after a growth. writeContent and deserialize with readLinks
 * mirror each other: flags, explicit next, explicit previous, then extras.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class DocumentFragmentRecord extends DomNode {
    public DocumentFragmentRecord(PageHandle page, int slot) {
        super(page, slot);
    }


    /**
     * Allocates a slot on the owner's page and writes a node with both sibling links marked
     * absent, so no varlong bytes are needed yet.
     */
    public static DocumentFragmentNode createNode(MinetraDocument owner, int type, int nodeType) {
        final AbstractSession session = owner.getSession();
        // Two bytes hold only the flags byte and the link-flags byte; link varlongs are added
        // later by growing the slot.
        final int len = 2;
        // allocate the storage
        final long ps = allocateSlot(session, owner.getPageId(), len);
        // load
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        // Bytes are fetched for update because the new slot is written directly below.
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        // start is the slot's first data byte, read from the slot's offset entry.
        int start = PageHandle.readShort(data, offset);
        // write flags byte
        data[start] = 0;
        // Example: type 1 and nodeType 11 give (1<<6)|11 = 0x4b; the masks keep an out-of-range
        // type or nodeType from spilling into the other field.
        data[start] |= (type & 0x3) << 6;
        data[start] |= (nodeType & 0x3f) << 0;
        // write extra property flags byte (no links initially)
        data[start + 1] = (byte) 0x0f;
        data[start + 1] |= 0x40; // no next sibling
        data[start + 1] |= 0x10; // no previous sibling
        // already the right size
        return new DocumentFragmentNode(page, slot);
    }


    /**
     * The owner document is always read from slot 0 of the owner's page, and no lock is taken
     * here.
     */
    public MinetraDocument readOwnerDocument() {
        final long id = getOwnerId();
        final PageHandle page = getSession().getPage(id);
        final int slot = 0;
        return MinetraDocument.documentFromPage(page, slot);
    }

    /**
     * Returns null when bit 0x40 is set, the node at id+1 when 0x20 is set, and otherwise the node
     * at this id plus the decoded offset stored right after the two flag bytes.
     */
    public DomNode getNextSibling() {
        ensureReadLock();
        validateState();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The end is the short two bytes before the start entry; a slot whose end does not exceed
        // its start has been freed, so the node is reported dead.
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // From here on, start, data and slot describe the forwarded slot, so every later flag and
        // varlong read uses the node's real bytes.
        if (data[start] <= -127) {
            // reference [one page,other slot]
            // -128: relative reference
            // -127: absolute reference
            final long refps;
            if (data[start] == -128) {
                // The relative target is this node's id plus the delta decoded from the bytes
                // after the marker.
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                // An absolute target comes from getAbsoluteId rather than from the slot bytes.
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // The resolved slot must lie below the short stored at byte 27 of its page.
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // check eof
        //
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        long diff;
        // The 0x20 flag stores the case of a sibling directly at id+1 without any varlong bytes.
        if ((data[start + 1] & 0x20) != 0) {
            diff = 1;
        } else {
            int fs = start;
            // The explicit offset begins after the two flag bytes.
            fs += 2;
            final long d = readVarLong(data, fs);
            diff = zigzagDecode(d);
        }
        // Example: node id 100 with a decoded offset of -3 yields sibling id 97, which pageFor and
        // slotOf split into page and slot.
        final long id = getNumericId() + diff;
        final PageHandle idpage = pageFor(id);
        final int idslot = slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Takes the write lock and rewrites the next link in one of three encodings: flag 0x40 for
     * null, flag 0x20 for this id plus one, or an explicit varlong at start+2 resized in place.
     */
    public void setNextSibling(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        // Bytes are fetched for update because the link is rewritten in place.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // reference [one page,other slot]
            // -128: relative reference
            // -127: absolute reference
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // remove old
        //
        int oldlen = 0, fo = 0;
        // The old encoding's flag is cleared first so that exactly one encoding is set once the
        // new value is written.
        if ((data[start + 1] & 0x40) != 0) {
            // next_sibling absent
            data[start + 1] &= ~0x40;
        } else if ((data[start + 1] & 0x20) != 0) {
            // next_sibling was id+1
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 2;
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        // Null sets 0x40 and drops any old explicit bytes, because getPreviousSibling expects the
        // previous offset directly after the flags when the next link is not explicit.
        if (value == null) {
            // no next_sibling
            int fs = start;
            fs++;
            data[fs] |= 0x40;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }

        // diff is measured from this node's numeric id; zero would be a node linking to itself,
        // which the assertion rejects.
        final long diff = value.getObjectId() - getNumericId();
        // debug code
        assert diff != 0 : diff;
        // Linking to id+1 needs no varlong, so old explicit bytes are removed for the same reason
        // as in the null case.
        if (diff == 1) {
            // special flag to indicate value=id+1
            int fs = start;
            fs++;
            data[fs] |= 0x20;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }
        // zigzagEncode keeps small negative offsets, such as a sibling with a lower id, short as
        // varlongs.
        long d = zigzagEncode(diff);
        // If the old link was absent or id+1, the new varlong goes right after the two flag bytes,
        // ahead of any previous-link bytes.
        if (fo == 0) {
            int fs = start;
            fs += 2;
            fo = fs;
        }
        // Example: an old 3-byte varlong replaced by a 1-byte one removes 2 bytes at fo; a new
        // 2-byte varlong where none existed inserts a 2-byte gap.
        final int len = varLongSize(d);
        if (len < oldlen) {
            // remove some bytes
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // grow data
            if (growRange(data, slot, fo, len - oldlen)) {
                // On a true result from growRange the method resolves the slot again from scratch,
                // following any forwarding record, and rebuilds fo from its saved distance to
                // start, so the write lands on the same field in the current bytes.
                final int relative = (fo - start);
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // reference [one page,other slot]
                    // -128: relative reference
                    // -127: absolute reference
                    final long refps;
                    if (data[start] == -128) {
                        refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getAbsoluteId();
                    }
                    slotpage = pageFor(refps);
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
        }
        // store data
        writeVarLong(data, fo, d);
        return;
    }


    /**
     * @param value the node this node will point to; <tt>null</tt> if no link
     */
    private void writeNextLink(DomNode value) {
        // Performs the same rewrite as setNextSibling but without taking the write lock; readLinks
        // uses it while filling a newly allocated node.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // reference [one page,other slot]
        // -128: relative reference
        // -127: absolute reference
        if (data[start] <= -127) {
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // remove old
        //
        int oldlen = 0, fo = 0;
        if ((data[start + 1] & 0x40) != 0) {
            // next_sibling absent
            data[start + 1] &= ~0x40;
        } else if ((data[start + 1] & 0x20) != 0) {
            // next_sibling was id+1
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 2;
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        if (value == null) {
            // no next_sibling
            int fs = start;
            fs++;
            data[fs] |= 0x40;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }

        final long diff = value.getObjectId() - getNumericId();
        // debug code
        assert diff != 0 : diff;
        if (diff == 1) {
            // special flag to indicate value=id+1
            int fs = start;
            fs++;
            data[fs] |= 0x20;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }
        long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;
            fo = fs;
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            // remove some bytes
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // grow data
            if (growRange(data, slot, fo, len - oldlen)) {
                final int relative = (fo - start);
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // reference [one page,other slot]
                    // -128: relative reference
                    // -127: absolute reference
                    final long refps;
                    if (data[start] == -128) {
                        refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getAbsoluteId();
                    }
                    slotpage = pageFor(refps);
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
        }
        // store data
        writeVarLong(data, fo, d);
        return;
    }


    /**
     * Returns null when 0x10 is set; otherwise it decodes the previous-sibling offset, which has
     * no id+1 shortcut and follows the next link's varlong when that link is explicit.
     */
    public DomNode getPreviousSibling() {
        ensureReadLock();
        validateState();
        // check first
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // reference [one page,other slot]
        // -128: relative reference
        // -127: absolute reference
        if (data[start] <= -127) {
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // check eof
        //
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        // yep, varlen coded
        int fs = start;
        fs += 2;
        // The next link occupies bytes only when neither 0x40 nor 0x20 is set; example: a 2-byte
        // next varlong puts the previous offset at start+4.
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            // skip over the explicit next link
            fs += varLongSizeAt(data, fs);
        }
        final long d = readVarLong(data, fs);
        final long diff = zigzagDecode(d);

        final long id = getNumericId() + diff;
        final PageHandle idpage = pageFor(id);
        final int idslot = slotOf(id);
        return DomNode.nodeAt(idpage, idslot);
    }

    /**
     * @param value the node this node will point to; <tt>null</tt> if no link
     */
    public void setPreviousSibling(DomNode value) {
        // Takes the write lock and rewrites the previous link: flag 0x10 for null, otherwise an
        // explicit varlong placed after any explicit next link; unlike the next link, a neighbour
        // at id+1 is still stored as a varlong.
        ensureWriteLock();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // reference [one page,other slot]
        // -128: relative reference
        // -127: absolute reference
        if (data[start] <= -127) {
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // remove old
        //
        int oldlen = 0, fo = 0;
        // Clearing 0x10 first leaves a single state once the value or the null marker is written;
        // an absent link has no bytes, so oldlen stays 0.
        if ((data[start + 1] & 0x10) != 0) {
            // previous_sibling absent
            data[start + 1] &= ~0x10;
        } else {

            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                // skip over the explicit next link
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        // Null marks the link absent and removes its old varlong bytes, so the flags and the
        // stored bytes stay in agreement.
        if (value == null) {
            // no previous_sibling
            int fs = start;
            fs++;
            data[fs] |= 0x10;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }

        final long diff = value.getObjectId() - getNumericId();
        // debug code
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);
        // With no old bytes, the insertion point is found the same way getPreviousSibling reads
        // it: after the flags and any explicit next varlong.
        if (fo == 0) {
            int fs = start;
            fs += 2;

            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                // skip over the explicit next link
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            // remove some bytes
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // grow data
            if (growRange(data, slot, fo, len - oldlen)) {
                // As in setNextSibling, a true result from growRange re-resolves the slot and
                // rebuilds fo from its distance to start.
                final int relative = (fo - start);
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // reference [one page,other slot]
                    // -128: relative reference
                    // -127: absolute reference
                    final long refps;
                    if (data[start] == -128) {
                        refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getAbsoluteId();
                    }
                    slotpage = pageFor(refps);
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
        }
        // store data
        writeVarLong(data, fo, d);
        return;
    }


    /**
     * @param value the node this node will point to; <tt>null</tt> if no link
     */
    private void writePreviousLink(DomNode value) {
        // Lock-free counterpart of setPreviousSibling, called by readLinks on a node it has just
        // allocated.
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // reference [one page,other slot]
        // -128: relative reference
        // -127: absolute reference
        if (data[start] <= -127) {
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        //
        // remove old
        //
        int oldlen = 0, fo = 0;
        if ((data[start + 1] & 0x10) != 0) {
            // previous_sibling absent
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                // skip over the explicit next link
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }

        if (value == null) {
            // no previous_sibling
            int fs = start;
            fs++;
            data[fs] |= 0x10;
            if (oldlen != 0) removeRange(data, slot, fo, oldlen);
            return;
        }

        final long diff = value.getObjectId() - getNumericId();
        // debug code
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;

            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                // skip over the explicit next link
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            // remove some bytes
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // grow data
            if (growRange(data, slot, fo, len - oldlen)) {
                final int relative = (fo - start);
                slotpage = getSlotPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // reference [one page,other slot]
                    // -128: relative reference
                    // -127: absolute reference
                    final long refps;
                    if (data[start] == -128) {
                        refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getAbsoluteId();
                    }
                    slotpage = pageFor(refps);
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
        }
        // store data
        writeVarLong(data, fo, d);
        return;
    }

    // ----------------------------------------------------- //

    public void writeContent(BinaryWriter serializer) throws IOException {
        // node flags and type
        PageHandle slotpage = getSlotPage();
        // Writes the two flag bytes as stored, then each explicit link as a full node, next before
        // previous, then extras; deserialize reads them back in this order. No lock is taken here,
        // but the link getters it calls take the read lock.
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // reference [one page,other slot]
        // -128: relative reference
        // -127: absolute reference
        if (data[start] <= -127) {
            final long refps;
            if (data[start] == -128) {
                refps = getNumericId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getAbsoluteId();
            }
            slotpage = pageFor(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // The flag bytes are copied unchanged so the reader can tell which links follow.
        serializer.writeByte(data[fs]);
        fs++;
        serializer.writeByte(data[fs]);
        fs++;
        // An absent or id+1 next link is carried by the flags alone, so only an explicit one is
        // serialised.
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            // explicit next sibling
            final DomNode nextSibling = getNextSibling();
            serializer.writeNode(nextSibling);
        }
        if ((data[start + 1] & 0x10) == 0) {
            // explicit previous sibling
            final DomNode previousSibling = getPreviousSibling();
            serializer.writeNode(previousSibling);
        }
        writeExtra(serializer);
    }

    /**
     * Rebuilds a node from writeContent output: it copies the flag bytes into a new slot on the
     * current owner's page, then readLinks writes the links, which resize the slot to the varlong
     * lengths they need.
     */
    public DocumentFragmentNode deserialize(BinaryInput deserializer) throws IOException {
        // node flags and type
        final int numflags = 2;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final AbstractSession session = deserializer.getCatalog();
        // One byte is reserved per explicit link; example: flags with none of 0x40, 0x20 or 0x10
        // set give len 4, and both links absent give 2.
        int len = 2;
        if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
            // next_sibling explicit
            len += 1;
        }
        if ((flags[1] & 0x10) == 0) {
            // previous_sibling explicit
            len += 1;
        }
        // The slot is placed on the page of the deserializer's current owner.
        final PageNode owner = deserializer.currentOwner();
        final long ps = allocateSlot(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] data = page.getDataForUpdate();
        final int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        for (int offs = 0; offs < numflags; offs++) {
            data[start + offs] = flags[offs];
        }
        final DocumentFragmentNode object = new DocumentFragmentNode(page, slot);
        final DocumentFragmentRecord store = object;
        // Links are written only once the object exists, since writeNextLink and writePreviousLink
        // work through this node's own slot and id.
        store.readLinks(deserializer, flags);
        return object;
    }


    /**
     * Reads the explicit next link, then the explicit previous link, in the order writeContent
     * emitted them, then the extras. Each link starts with a type byte: -128 stands for null, and
     * any other value selects the node kind whose deserialize reads the rest.
     */
    private void readLinks(BinaryInput deserializer, byte[] flags) throws IOException {
        if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
            // next_sibling explicit
            final int type = deserializer.readByte();
            final DomNode value;
            if (type == -128) {
                value = null;
            } else {
                // A throwaway node with a null page and slot 0 serves only to dispatch to the
                // deserialize for that type.
                final DomNode dummy = DomNode.nodeOfType(null, 0, type);
                value = dummy.deserialize(deserializer);
            }
            writeNextLink(value);
        }
        if ((flags[1] & 0x10) == 0) {
            // previous_sibling explicit
            final int type = deserializer.readByte();
            final DomNode value;
            if (type == -128) {
                value = null;
            } else {
                final DomNode dummy = DomNode.nodeOfType(null, 0, type);
                value = dummy.deserialize(deserializer);
            }
            writePreviousLink(value);
        }
        readExtra(deserializer);
    }

    // inherited deserialization entry point
    public DomNode readFrom(BinaryInput deserializer) throws IOException {
        // Delegates to deserialize, so the result is a newly allocated DocumentFragmentNode.
        return deserialize(deserializer);
    }

    /**
     * Only takes the read lock, which callers have already taken just before, so it adds no
     * further check.
     */
    private void validateState() {
        ensureReadLock();
    }

    /**
     * Delegates to insertGap; its boolean result tells the setters to re-resolve the slot before
     * writing.
     */
    private boolean growRange(byte[] data, int slot, int offset, int movelen) {
        return insertGap(data, slot, offset, movelen);
    }
}
