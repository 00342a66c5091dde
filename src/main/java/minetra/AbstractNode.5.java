package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

public abstract class AbstractNode extends MinetraDocument {

    public static final boolean assertionsDisabled;

    static {
        // This is evaluated once, when the class is loaded. The assertion checks below run only if
        // assertions were enabled for the named class at that time.
        assertionsDisabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();
    }

    /**
     * Sets or removes the optional string flagged by bit 64 of data[start + 2], which is stored
     * just before the description. This method takes no lock itself. Any change in this field's
     * size shifts the description and every later field.
     */
    private void setStringValue(String value) {
        SlotPage page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = SlotPage.readShort(data, so);
        int end = SlotPage.readShort(data, so - 2);
        // An empty or inverted slot range means there is no record. Error 104 carries the class
        // name, record id and slot.
        if (end <= start) {
            throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            // A moved record leaves a forwarding reference in its old slot
            if (data[start] <= -127) {
                // A mark of -128 gives the target as a zigzag difference to this object's id. A
                // mark of -127 takes the target from readRefBase instead.
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                // The forwarded slot must be below the value at offset 27 of the target page. Only
                // one hop is followed, and the target is not tested for a further forwarding mark.
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = SlotPage.readShort(data, so);
                end = SlotPage.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // When bit 64 is set, the string is absent and takes no bytes. The flag is cleared
            // here even for a null value, and the null branch sets it again.
            if ((data[start + 2] & 64) != 0) {
                data[start + 2] &= -65;
            } else {
                // Skip the fields stored before this string
                int pos = start;
                // This skip sequence is repeated in every accessor of this class. A change to the
                // record layout must be made in all copies, in the same order. A set bit in
                // data[start + 1] (16, 8, 32, 4, 2) or in data[start + 2] (32, 16) marks a field
                // that is absent and takes no bytes.
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                // The old id is read before any resize, because removeRange or insertGap would
                // shift these bytes. A stored length of 0 is never taken as an id, since the byte
                // after its prefix belongs to the next field.
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = SlotPage.readLong56(data, stringStart);
                }
            }

            // Null sets the absence flag and removes the whole old field, prefix included. If the
            // field was already absent, oldLength is 0 and nothing is removed.
            if (value == null) {
                data[start + 2] |= 64;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // fieldOffset is still 0 only when the field was absent, so the record is walked
                // again to find where the field goes. 0 works as the "not yet located" mark
                // because any located offset is at least start + 3.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    fieldOffset = pos;
                }

                int length = SlotPage.getStringSize(value);
                boolean bigString = false;
                // Long strings are stored apart; the record keeps only their id
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    // Example: with a page capacity of 4096 the limit is 455. A 500-byte encoding
                    // is then stored apart and takes only its prefix plus 8 bytes here.
                    length = 8;
                }

                // stringLength is the number of bytes kept in the record, not the size of the
                // value. For a value stored apart it is 8.
                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                // With equal sizes both branches are skipped and the field is overwritten in
                // place. When insertGap returns false, the code writes at the unchanged
                // fieldOffset in the same buffer. Only a true return makes it look the record up
                // again.
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // The record was relocated; look it up again
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = SlotPage.readShort(data, so);
                    end = SlotPage.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    // After the move the slot may itself hold a forwarding mark, so it is checked
                    // again exactly as on entry.
                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = SlotPage.readShort(data, so);
                        end = SlotPage.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // The old value was also stored apart, so the old and new sizes match and no
                    // resize took place. The 8 id bytes after the length prefix stay as they were,
                    // and only the separate copy is rewritten.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        // The id is written into the page buffer taken after storeLargeString
                        // returns, so this write must stay after that call.
                        SlotPage.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    if (oldStringId != 0L) {
                        // Going from a value stored apart to an inline one releases the separate
                        // copy first. The buffer is then taken again before the inline bytes are
                        // written.
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    SlotPage.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Returns the description, or null when bit 128 of data[start + 1] is set. The read lock and
     * the session flush both happen before the page is read. A value stored apart is loaded by its
     * id.
     */
    public java.lang.String getDescription() {
        this.ensureReadLock();
        this.flushSession();
        SlotPage page = this.currentPage();
        byte[] data = page.readData();
        int slot = this.currentSlot();
        int so = slotOffset(data, slot);
        int start = SlotPage.readShort(data, so);
        int end = SlotPage.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.readData();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = SlotPage.readShort(data, so);
                end = SlotPage.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            if ((data[start + 1] & 128) != 0) {
                return null;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                // The string written by setStringValue lies in front of the description and is
                // skipped only when present.
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                int stringLength = readVarInt(data, pos);
                pos += varIntSize(stringLength);
                int stringEnd = pos + stringLength;
                // A leading zero byte marks the id of a separately stored long string
                if (data[pos] == 0 && stringEnd > pos) {
                    // An id entry is always exactly 8 bytes. A stored length of 0 reads as an
                    // empty inline string, never as an id.
                    if (!assertionsDisabled && stringEnd - pos != 8) {
                        throw new AssertionError();
                    } else {
                        long stringId = SlotPage.readLong56(data, pos);
                        return loadLargeString(this.getNamebase(), stringId);
                    }
                } else {
                    // Inline text must not begin with a zero byte, or it would be taken for the id
                    // mark above.
                    return SlotPage.readString(data, pos, stringEnd);
                }
            }
        }
    }

    /**
     * Sets or clears the description under the write lock. The steps match setStringValue, but
     * this field is flagged by bit 128 of data[start + 1] and lies after the bit-64 string.
     */
    public void storeDescription(java.lang.String value) {
        this.ensureWriteLock();
        SlotPage page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = SlotPage.readShort(data, so);
        int end = SlotPage.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = SlotPage.readShort(data, so);
                end = SlotPage.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // When bit 128 is set, no description is stored. The flag is cleared here and set
            // again below if value is null.
            if ((data[start + 1] & 128) != 0) {
                data[start + 1] &= -129;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                // The bit-64 string lies before the description, so its presence moves
                // fieldOffset.
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                // This is read before any resize moves bytes. A length of 0 is never an id.
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = SlotPage.readLong56(data, stringStart);
                }
            }

            if (value == null) {
                data[start + 1] |= 128;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // The description was absent, so the record is walked again to find its insertion
                // point.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 64) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int length = SlotPage.getStringSize(value);
                boolean bigString = false;
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    length = 8;
                }

                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // This offset is kept relative to start so it stays valid after the record
                    // moves.
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = SlotPage.readShort(data, so);
                    end = SlotPage.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    // The looked-up slot may now hold a forwarding mark, so it is followed again.
                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = SlotPage.readShort(data, so);
                        end = SlotPage.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // The size is unchanged, so the stored id stays and only the separate copy
                    // changes.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        SlotPage.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    // The separate copy is released before the inline text replaces its id.
                    if (oldStringId != 0L) {
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    SlotPage.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Writes the same field, under the same flag, as storeDescription. Unlike that method, it
     * takes no lock itself.
     */
    private void setFlaggedStringAlt(java.lang.String value) {
        SlotPage page = currentPage();
        byte[] data = page.getDataForUpdate();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = SlotPage.readShort(data, so);
        int end = SlotPage.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.getDataForUpdate();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = SlotPage.readShort(data, so);
                end = SlotPage.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long oldStringId = 0L;
            // Bit 128 set means the field is absent. It is cleared here and set again below for
            // null.
            if ((data[start + 1] & 128) != 0) {
                data[start + 1] &= -129;
            } else {
                int pos = start;
                pos += 3;
                pos += this.varLongSizeAt(data, pos);
                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 8) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                if ((data[start + 2] & 16) == 0) {
                    pos += this.varLongSizeAt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varIntSizeAt(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                if ((data[start + 1] & 2) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                pos += this.varLongSizeAt(data, pos);
                if ((data[start + 2] & 64) == 0) {
                    pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                }

                fieldOffset = pos;
                int stringLength = readVarInt(data, fieldOffset);
                int lengthSize = varIntSize(stringLength);
                int stringStart = fieldOffset + lengthSize;
                oldLength = lengthSize + stringLength;
                if (data[stringStart] == 0 && stringLength > 0) {
                    oldStringId = SlotPage.readLong56(data, stringStart);
                }
            }

            if (value == null) {
                data[start + 1] |= 128;
                if (oldLength != 0) {
                    removeRange(data, slot, fieldOffset, oldLength);
                }
            } else {
                // The field was absent, so its position is computed again from the record start.
                if (fieldOffset == 0) {
                    int pos = start;
                    pos += 3;
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 16) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 8) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 32) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    if ((data[start + 2] & 16) == 0) {
                        pos += this.varLongSizeAt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 1] & 32) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varIntSizeAt(data, pos);
                    if ((data[start + 1] & 4) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    if ((data[start + 1] & 2) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    pos += this.varLongSizeAt(data, pos);
                    if ((data[start + 2] & 64) == 0) {
                        pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int length = SlotPage.getStringSize(value);
                boolean bigString = false;
                if (length > this.getPageCapacity() / 9) {
                    bigString = true;
                    length = 8;
                }

                int stringLength = length;
                int lengthSize = varIntSize(stringLength);
                length += lengthSize;
                if (length < oldLength) {
                    removeRange(data, slot, fieldOffset, oldLength - length);
                } else if (length > oldLength && insertGap(data, slot, fieldOffset, length - oldLength)) {
                    // This offset stays relative to start so it survives the record moving.
                    int relative = fieldOffset - start;
                    page = currentPage();
                    data = page.getDataForUpdate();
                    slot = currentSlot();
                    so = slotOffset(data, slot);
                    start = SlotPage.readShort(data, so);
                    end = SlotPage.readShort(data, so - 2);
                    if (end <= start) {
                        throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
                    }

                    if (data[start] <= -127) {
                        long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                        page = pageAt(refPos);
                        data = page.getDataForUpdate();
                        slot = slotOf(refPos);
                        if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                            throw new AssertionError(slot);
                        }

                        so = slotOffset(data, slot);
                        start = SlotPage.readShort(data, so);
                        end = SlotPage.readShort(data, so - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }

                    fieldOffset = start + relative;
                }

                writeVarInt(data, fieldOffset, stringLength);
                fieldOffset += lengthSize;
                if (bigString) {
                    // Both the old and new values are stored apart, so the id bytes in the record
                    // are kept as they are.
                    if (oldStringId != 0L) {
                        overwriteLargeString(this.getNamebase(), this.getOwnerId(), oldStringId, value);
                    } else {
                        long stringId = storeLargeString(this.getNamebase(), this.getOwnerId(), value);
                        SlotPage.writeLong56(page.getDataForUpdate(), fieldOffset, stringId);
                    }
                } else {
                    if (oldStringId != 0L) {
                        releaseLargeString(this.getNamebase(), this.getOwnerId(), oldStringId);
                        data = page.getDataForUpdate();
                    }

                    SlotPage.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Returns the record referenced by the field that follows the description, or null when that
     * field holds 0. Because a stored 0 means null, a record cannot reference its own id through
     * this field.
     */
    public DocType getReference() {
        this.ensureReadLock();
        this.flushSession();
        SlotPage page = currentPage();
        byte[] data = page.readData();
        int slot = currentSlot();
        int so = slotOffset(data, slot);
        int start = SlotPage.readShort(data, so);
        int end = SlotPage.readShort(data, so - 2);
        if (end <= start) {
            throw new MinetraException(104, (new StringBuffer()).append(this.getClass().getName()).append("(").append(this.getRecordId()).append(", ").append(this.currentSlot()).append(")").toString());
        } else {
            if (data[start] <= -127) {
                long refPos = data[start] == -128 ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : this.readRefBase();
                page = pageAt(refPos);
                data = page.readData();
                slot = slotOf(refPos);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }

                so = slotOffset(data, slot);
                start = SlotPage.readShort(data, so);
                end = SlotPage.readShort(data, so - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }

            int pos = start;
            pos += 3;
            pos += this.varLongSizeAt(data, pos);
            pos += this.varIntSizeAt(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 8) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += this.varLongSizeAt(data, pos);
            }

            if ((data[start + 2] & 16) == 0) {
                pos += this.varLongSizeAt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            pos += this.varLongSizeAt(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varIntSizeAt(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 2) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            pos += this.varLongSizeAt(data, pos);
            // Each string field is skipped only when present, so the offset of the reference
            // depends on both string flags.
            if ((data[start + 2] & 64) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            if ((data[start + 1] & 128) == 0) {
                pos += this.varIntSizeAt(data, pos) + readVarInt(data, pos);
            }

            // The reference is stored as a zigzag-encoded difference to this object's id
            long encoded = readVarLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                // Example: with object id 1000, encoded 5 decodes to -3, giving target 997.
                // Encoded 6 decodes to +3, giving 1003.
                long diff = zigzagDecode(encoded);
                long id = this.getObjectId() + diff;
                SlotPage idPage = pageAt(id);
                int idSlot = slotOf(id);
                // The page and slot both come from the absolute id computed above, not from the
                // difference.
                return DocType.forSlot(idPage, idSlot);
            }
        }
    }
}
