package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Node records on a slotted page. Every accessor first finds the record, follows a forwarding
 * entry if there is one, and then walks the fields in the same fixed order, so a layout change
 * must be made in every method at once.
 */
public abstract class AbstractNode extends MinetraDocument {
    /**
     * This is true when assertions are off. Then every "assertionsDisabled || check" passes
     * without evaluating the check, and the "!assertionsDisabled &&" checks never throw.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();

    /**
     * Stores the reference to the given node as a zigzag-encoded delta, or 0 for null.
     */
    public void setReference(DocType docType) {
        checkWritable();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        // An end offset at or before the start offset means the slot holds no record, which is
        // reported as error 104 with the class, page and slot.
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        // the record was moved: follow its forwarding reference
        if (data[start] <= -127) {
            // A first byte of -128 stores the new location as a zigzag delta from this node's own
            // ref id, read right after that byte. A first byte of -127 takes the location from
            // readRefPosition instead.
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            // The slot index must be below the short stored at offset 27 of the target page; this
            // is checked only when assertions are on.
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        end2 = start;
        // Skip the three header bytes. Bytes start+1 and start+2 hold flag bits, and a clear bit
        // means the matching optional field is present.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        // A length-prefixed field is skipped by its prefix size plus the length it holds. For
        // example, a prefix of one byte holding 5 advances the cursor by 6.
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        // Optional fixed fields flagged in byte start+2 are single varlongs with no length prefix.
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // The cursor now stands on the reference field, and oldLen is its current encoded size.
        end = end2;
        oldLen = varLongSizeAt(data, end);
        long newValue = 0;
        if (docType != null) {
            // The target is stored relative to this node. For example, a target ref id of 100 from
            // node 103 gives a delta of -3, which is then zigzag encoded.
            newValue = docType.getRefId() - getRefId();
            // A stored 0 means null, so a node may not reference itself; a delta of 0 would read
            // back as null.
            if (assertionsDisabled || newValue != 0) {
                newValue = zigzagEncode(newValue);
            } else {
                throw new AssertionError(newValue);
            }
        }
        int newLen = varLongSize(newValue);
        // The record shrinks in place when the new encoding is shorter. When both encodings have
        // the same size, the value is simply overwritten.
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // the record was relocated while growing: look it up again
            int relative = end - start;
            // After relocation, the lookup starts again from this node's own slot, which may now
            // hold a forwarding entry to the moved record.
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            // The relocated record must still be non-empty; otherwise the same error 104 is raised
            // as at entry.
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        // This writes at the field position inside the current, possibly relocated, record. The
        // gap of newLen - oldLen bytes has already been made, so neighbouring fields are kept.
        writeVarLong(data, end, newValue);
    }

    /**
     * Same as {@link #setReference(DocType)} without the writable check.
     */
    public void setLink(DocType docType) {
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        // The record may have moved; the forwarding entry is handled the same way as in
        // setReference.
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        end2 = start;
        // This is the same field walk as in setReference and must follow the same field order.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end = end2;
        oldLen = varLongSizeAt(data, end);
        long newValue = 0;
        if (docType != null) {
            newValue = docType.getRefId() - getRefId();
            if (assertionsDisabled || newValue != 0) {
                newValue = zigzagEncode(newValue);
            } else {
                throw new AssertionError(newValue);
            }
        }
        int newLen = varLongSize(newValue);
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // The field offset relative to the record start survives relocation; see setReference.
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                // The slot may now forward to the moved record, so it is followed again.
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarLong(data, end, newValue);
    }

    /**
     * Reads the integer field that follows the reference field of the record.
     */
    public int getEncodedLength() {
        // Record lookup begins only after the read bracket has been opened and closed.
        beginRead();
        endRead();
        PageHandle pageHandle = currentPage();
        // Reading uses readData, while the write paths use getDataForUpdate, so a read never marks
        // the page for update.
        byte[] data = pageHandle.readData();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.readData();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field that setReference writes; the integer follows it directly.
        end2 += varLongSizeAt(data, end2);
        return readVarInt(data, end2);
    }

    /**
     * Writes the integer field read by {@link #getEncodedLength()}.
     */
    public void rewriteInt(int value) {
        checkWritable();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        end = 0;
        // This is the same field walk as in setReference, up to and including the reference field.
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field. The varint written here comes directly after it, at the
        // position read by getEncodedLength.
        end2 += varLongSizeAt(data, end2);
        end = end2;
        // The old and new varint sizes decide whether the record shrinks, grows or is rewritten in
        // place.
        int oldLen = varIntSizeAt(data, end);
        int newLen = varIntSize(value);
        if (newLen < oldLen) {
            removeRange(data, entry, end, oldLen - newLen);
        } else if (newLen > oldLen && insertGap(data, entry, end, newLen - oldLen)) {
            // The offset inside the record is kept across a relocating insertGap and applied to
            // the new record start.
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarInt(data, end, value);
    }

    /**
     * Same as {@link #rewriteInt(int)} without the writable check.
     */
    private void setCountInternal(int count) {
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.getDataForUpdate();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.getDataForUpdate();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        int oldLen = 0;
        end = 0;
        // This is the same field walk as in rewriteInt.
        end2 = start;
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end = end2;
        oldLen = varIntSizeAt(data, end);
        // end2 is reused to hold the new encoded size of count.
        end2 = varIntSize(count);
        if (end2 < oldLen) {
            removeRange(data, entry, end, oldLen - end2);
        } else if (end2 > oldLen && insertGap(data, entry, end, end2 - oldLen)) {
            int relative = end - start;
            pageHandle = currentPage();
            data = pageHandle.getDataForUpdate();
            entry = currentSlot();
            end = slotOffset(data, entry);
            start = PageHandle.readShort(data, end);
            end2 = PageHandle.readShort(data, end - 2);
            if (end2 > start) {
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refPos = readRefPosition();
                    }
                    long target = refPos;
                    pageHandle = pageFor(target);
                    data = pageHandle.getDataForUpdate();
                    entry = slotFor(target);
                    if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                        end = slotOffset(data, entry);
                        start = PageHandle.readShort(data, end);
                        end2 = PageHandle.readShort(data, end - 2);
                        if (!assertionsDisabled && end2 <= start) {
                            throw new AssertionError();
                        }
                    } else {
                        throw new AssertionError(entry);
                    }
                }
                end = start + relative;
            } else {
                throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
            }
        }
        writeVarInt(data, end, count);
    }

    /**
     * Reads the trailing string of the record; long strings are stored elsewhere and referenced by id.
     */
    public String getStringValue3() {
        // Record lookup begins only after the read bracket has been opened and closed.
        beginRead();
        endRead();
        PageHandle pageHandle = currentPage();
        byte[] data = pageHandle.readData();
        int entry = currentSlot();
        int end = slotOffset(data, entry);
        int start = PageHandle.readShort(data, end);
        int end2 = PageHandle.readShort(data, end - 2);
        if (end2 <= start) {
            throw new MinetraException(104, new StringBuffer().append(getClass().getName()).append("(").append(getPageIdentifier()).append(", ").append(currentSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getRefId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refPos = readRefPosition();
            }
            long target = refPos;
            pageHandle = pageFor(target);
            data = pageHandle.readData();
            entry = slotFor(target);
            if (assertionsDisabled || entry < PageHandle.readShort(data, 27)) {
                end = slotOffset(data, entry);
                start = PageHandle.readShort(data, end);
                end2 = PageHandle.readShort(data, end - 2);
                if (!assertionsDisabled && end2 <= start) {
                    throw new AssertionError();
                }
            } else {
                throw new AssertionError(entry);
            }
        }
        // end2 still holds the record end offset here; it is saved before end2 is reused as the
        // field cursor.
        end = end2;
        // With this flag bit set in byte start+2, no string is stored and the result is null.
        if ((data[start + 2] & 8) != 0) {
            return null;
        }
        end2 = start;
        // This is the same field walk as in getEncodedLength.
        end2 += 3;
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 16) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 8) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 32) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        if ((data[start + 2] & 16) == 0) {
            end2 += varLongSizeAt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 1] & 32) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varIntSizeAt(data, end2);
        if ((data[start + 1] & 4) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 2) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        end2 += varLongSizeAt(data, end2);
        if ((data[start + 2] & 64) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        if ((data[start + 1] & 128) == 0) {
            end2 += varIntSizeAt(data, end2) + readVarInt(data, end2);
        }
        // Skip the reference field and then the integer field to reach the string.
        end2 += varLongSizeAt(data, end2);
        end2 += varIntSizeAt(data, end2);
        int stringend = end;
        // A nonzero first byte, or no bytes left before the record end, means the string is stored
        // inline up to the record end.
        if (data[end2] != 0 || stringend <= end2) {
            return PageHandle.readString(data, end2, stringend);
        }
        // A leading zero byte marks an out-of-record string. Exactly 8 bytes must remain, and
        // readLong56 reads its id from them for lookupStringById.
        if (assertionsDisabled || stringend - end2 == 8) {
            return lookupStringById(getTreeContext(), PageHandle.readLong56(data, end2));
        }
        // This is reached only with assertions on, when a zero-led remainder is not 8 bytes long.
        throw new AssertionError();
    }
}
