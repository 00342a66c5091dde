package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Field access for a node record held in a slot of a SlotPage. Each accessor resolves the slot to
 * its byte range and follows a forward if the record was moved. It then walks the variable-length
 * header fields to reach its own field. Every method repeats the same walk, and it must match the
 * byte layout exactly, so a layout change has to be made in all of them.
 */
public abstract class PageRecord3 extends AbstractNodeDocument {
    /**
     * This guards the AssertionError checks below; they run only when assertions are enabled for
     * the named class.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr").desiredAssertionStatus();

    public void setInt(int value) {
        this.ensureWriteLock();
        SlotPage slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        // Each slot entry holds the record start at offset and its end two bytes before it.
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        // An empty or inverted range for the current slot is error 104, reported with class, node
        // id and slot. For a forwarded target the same condition is only asserted.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        // the record has been moved to another slot; follow the reference
        if (data[start] <= -127) {
            // A tag of -128 stores the target as a zigzag varlong, relative to referenceBase(),
            // right after the tag byte; a tag of -127 takes the target from linkedPageId(). Only
            // one hop is followed: the target record is used without checking it for another
            // forward.
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            // The target slot must be below the short stored at offset 27 of that page. This is
            // checked only with assertions on.
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // skip the header and the fields that precede this one
        int fs = start;
        // These are three header bytes. Byte 0 is tested for the forward tag; bytes 1 and 2 hold
        // the presence flags tested below.
        fs += 3;
        fs += this.varLongSizeAt(data, fs);
        fs += this.varIntSizeAt(data, fs);
        // A set bit 64, 32 or -128 in byte 1 marks the matching length-prefixed field as absent.
        // When the field is present, its prefix and that many payload bytes are skipped.
        if ((data[start + 1] & 64) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        if ((data[start + 1] & 32) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        // Bits 64 and 32 of byte 2 likewise mark optional varlongs as absent.
        if ((data[start + 2] & 64) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 32) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fo = fs;
        // oldlen is the width of the varint stored now, and only the difference from the new width
        // is inserted or removed. If the value takes 1 byte now and needs 3, 2 bytes are inserted
        // at fo.
        oldlen = this.varIntSizeAt(data, fo);
        int len = this.varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            // This must be taken before start is reloaded below. When insertGap returns true, the
            // buffer, slot and record start are looked up again, and the field is found at this
            // same distance from the new start.
            int relative = fo - start;
            slotpage = this.currentPage();
            data = slotpage.writableBytes();
            slot = this.currentSlot();
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                slotpage = this.pageAt(refps);
                data = slotpage.writableBytes();
                slot = this.slotOf(refps);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = this.slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            // The old fo indexed the previous buffer and start, so it is rebuilt from the reloaded
            // start.
            fo = start + relative;
        }
        // When the widths are equal nothing is resized, and the value is overwritten in place.
        this.writeVarInt(data, fo, value);
    }

    /**
     * These are the same steps as setInt, but ensureWriteLock is not called here.
     */
    private void rewriteInt(int value) {
        SlotPage slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += this.varLongSizeAt(data, fs);
        fs += this.varIntSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        if ((data[start + 1] & 32) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 2] & 64) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 32) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fo = fs;
        oldlen = this.varIntSizeAt(data, fo);
        int len = this.varIntSize(value);
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.currentPage();
            data = slotpage.writableBytes();
            slot = this.currentSlot();
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                slotpage = this.pageAt(refps);
                data = slotpage.writableBytes();
                slot = this.slotOf(refps);
                if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = this.slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        this.writeVarInt(data, fo, value);
    }

    /**
     * Returns null when bit 16 of header byte 1 is set. It takes the read lock and calls
     * flushSession before the page is read.
     */
    public String getText() {
        this.ensureReadLock();
        this.flushSession();
        SlotPage slotpage = this.currentPage();
        byte[] data = slotpage.readableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.readableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start + 1] & 16) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += this.varLongSizeAt(data, fs);
        fs += this.varIntSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        if ((data[start + 1] & 32) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 2] & 64) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 32) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        // This skips the int field that setInt writes; the text's length prefix follows it.
        fs += this.varIntSizeAt(data, fs);
        int stringlength = this.readVarInt(data, fs);
        fs += this.varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks an 8-byte id of a string stored outside the record
        if (data[fs] == 0 && stringend > fs) {
            // An external id is always exactly 8 bytes, as setText writes it. Because of the
            // zero-byte test above, an inline string whose encoding began with a zero byte would
            // be read as an id.
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = SlotPage.readLong(data, fs);
            return this.readString(this.getSession(), stringId);
        }
        return SlotPage.readString(data, fs, stringend);
    }

    /**
     * A null value sets bit 16 and drops the field. A short encoding is kept inline after a length
     * prefix. A long one is stored externally, with only its 8-byte id in the record. An existing
     * external string is overwritten, kept or released to match.
     */
    public void setText(String value) {
        this.ensureWriteLock();
        SlotPage slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // This is nonzero only when the old text was stored externally. It keeps that id so the
        // string can be overwritten or released below.
        long wasBigString = 0L;
        // Bit 16 of header byte 1 marks a null text, with no text bytes in the record. It is
        // cleared here and fo and oldlen stay 0. The null branch below sets it again, so going
        // from null to null leaves the record unchanged.
        if ((data[start + 1] & 16) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -17);
        } else {
            int fs = start;
            fs += 3;
            fs += this.varLongSizeAt(data, fs);
            fs += this.varIntSizeAt(data, fs);
            if ((data[start + 1] & 64) == 0) {
                fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
            }
            if ((data[start + 1] & 32) == 0) {
                fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
            }
            fs += this.varLongSizeAt(data, fs);
            fs += this.varLongSizeAt(data, fs);
            fs += this.varLongSizeAt(data, fs);
            if ((data[start + 2] & 64) == 0) {
                fs += this.varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 32) == 0) {
                fs += this.varLongSizeAt(data, fs);
            }
            fs += this.varLongSizeAt(data, fs);
            fs += this.varLongSizeAt(data, fs);
            fs += this.varLongSizeAt(data, fs);
            fs += this.varLongSizeAt(data, fs);
            if ((data[start + 1] & -128) == 0) {
                fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
            }
            fs += this.varIntSizeAt(data, fs);
            // fo points at the length prefix. oldlen covers prefix and payload: a 10-byte payload
            // with a one-byte prefix gives 11.
            int stringlength = this.readVarInt(data, fo = fs);
            int stringlengthlength = this.varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = SlotPage.readLong(data, stringstart);
            }
        }
        if (value == null) {
            // A null text sets bit 16 and drops the whole field, prefix included. Readers then
            // skip nothing for it.
            data[start + 1] = (byte)(data[start + 1] | 16);
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
        } else {
            int len;
            // fo is still 0 only when the text was null, so its position is found here. The walk
            // never reads bit 16, so clearing that bit above does not move the result.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += this.varLongSizeAt(data, fs);
                fs += this.varIntSizeAt(data, fs);
                if ((data[start + 1] & 64) == 0) {
                    fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
                }
                if ((data[start + 1] & 32) == 0) {
                    fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
                }
                fs += this.varLongSizeAt(data, fs);
                fs += this.varLongSizeAt(data, fs);
                fs += this.varLongSizeAt(data, fs);
                if ((data[start + 2] & 64) == 0) {
                    fs += this.varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 32) == 0) {
                    fs += this.varLongSizeAt(data, fs);
                }
                fs += this.varLongSizeAt(data, fs);
                fs += this.varLongSizeAt(data, fs);
                fs += this.varLongSizeAt(data, fs);
                fs += this.varLongSizeAt(data, fs);
                if ((data[start + 1] & -128) == 0) {
                    fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
                }
                fs += this.varIntSizeAt(data, fs);
                fo = fs;
            }
            // stringlength is what the prefix stores; len grows below to include the prefix.
            int stringlength = len = SlotPage.encodedLength(value);
            boolean bigString = false;
            // long strings are stored separately; the record then holds only their 8-byte id
            if (len > this.getPageSize() / 7) {
                bigString = true;
                // With a page size of 4096, for example, the limit is 4096 / 7 = 585. An encoding
                // of 586 bytes or more goes out of line, and the record keeps only 8 bytes plus
                // their length prefix.
                len = stringlength = 8;
            }
            int stringlengthlength = this.varIntSize(stringlength);
            len += stringlengthlength;
            // Both sizes include the length prefix. Replacing a 20-byte inline string with an id,
            // where both prefixes take one byte, goes from 21 to 9 bytes and removes 12 bytes at
            // fo.
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.currentPage();
                data = slotpage.writableBytes();
                slot = this.currentSlot();
                offset = this.slotOffset(data, slot);
                start = SlotPage.readShort(data, offset);
                end = SlotPage.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                    slotpage = this.pageAt(refps);
                    data = slotpage.writableBytes();
                    slot = this.slotOf(refps);
                    if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = this.slotOffset(data, slot);
                    start = SlotPage.readShort(data, offset);
                    end = SlotPage.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            this.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Overwriting keeps the same id, so the 8 id bytes already in the record stay as
                // they are. Old and new stored lengths are both 8, so no resize happened above.
                if (wasBigString != 0L) {
                    this.overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = this.writeString(this.getSession(), this.getOwnerId(), value);
                    // writableBytes() is fetched again after writeString instead of reusing data,
                    // so the id goes into the page's current buffer.
                    SlotPage.writeLong(slotpage.writableBytes(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // Going from external back to inline releases the old string first. The buffer
                    // is then fetched again before the inline bytes are written.
                    this.releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                SlotPage.writeString(data, fo, value);
            }
        }
    }

    /**
     * These are the same steps as setText, but ensureWriteLock is not called here.
     */
    private void writeText(String value) {
        SlotPage slotpage = this.currentPage();
        byte[] page = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(page, slot);
        int start = SlotPage.readShort(page, offset);
        int end = SlotPage.readShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (page[start] <= -127) {
            long refps = page[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(page, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            page = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(page, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(page, slot);
            start = SlotPage.readShort(page, offset);
            end = SlotPage.readShort(page, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((page[start + 1] & 16) != 0) {
            page[start + 1] = (byte)(page[start + 1] & -17);
        } else {
            int fs = start;
            fs += 3;
            fs += this.varLongSizeAt(page, fs);
            fs += this.varIntSizeAt(page, fs);
            if ((page[start + 1] & 64) == 0) {
                fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
            }
            if ((page[start + 1] & 32) == 0) {
                fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
            }
            fs += this.varLongSizeAt(page, fs);
            fs += this.varLongSizeAt(page, fs);
            fs += this.varLongSizeAt(page, fs);
            if ((page[start + 2] & 64) == 0) {
                fs += this.varLongSizeAt(page, fs);
            }
            if ((page[start + 2] & 32) == 0) {
                fs += this.varLongSizeAt(page, fs);
            }
            fs += this.varLongSizeAt(page, fs);
            fs += this.varLongSizeAt(page, fs);
            fs += this.varLongSizeAt(page, fs);
            fs += this.varLongSizeAt(page, fs);
            if ((page[start + 1] & -128) == 0) {
                fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
            }
            fs += this.varIntSizeAt(page, fs);
            int stringlength = this.readVarInt(page, fo = fs);
            int stringlengthlength = this.varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (page[stringstart] == 0 && stringlength > 0) {
                wasBigString = SlotPage.readLong(page, stringstart);
            }
        }
        if (value == null) {
            page[start + 1] = (byte)(page[start + 1] | 16);
            if (oldlen != 0) {
                this.removeRange(page, slot, fo, oldlen);
            }
        } else {
            int len;
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += this.varLongSizeAt(page, fs);
                fs += this.varIntSizeAt(page, fs);
                if ((page[start + 1] & 64) == 0) {
                    fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
                }
                if ((page[start + 1] & 32) == 0) {
                    fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
                }
                fs += this.varLongSizeAt(page, fs);
                fs += this.varLongSizeAt(page, fs);
                fs += this.varLongSizeAt(page, fs);
                if ((page[start + 2] & 64) == 0) {
                    fs += this.varLongSizeAt(page, fs);
                }
                if ((page[start + 2] & 32) == 0) {
                    fs += this.varLongSizeAt(page, fs);
                }
                fs += this.varLongSizeAt(page, fs);
                fs += this.varLongSizeAt(page, fs);
                fs += this.varLongSizeAt(page, fs);
                fs += this.varLongSizeAt(page, fs);
                if ((page[start + 1] & -128) == 0) {
                    fs += this.varIntSizeAt(page, fs) + this.readVarInt(page, fs);
                }
                fs += this.varIntSizeAt(page, fs);
                fo = fs;
            }
            int stringlength = len = SlotPage.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 7) {
                bigString = true;
                len = stringlength = 8;
            }
            int stringlengthlength = this.varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(page, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(page, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.currentPage();
                page = slotpage.writableBytes();
                slot = this.currentSlot();
                offset = this.slotOffset(page, slot);
                start = SlotPage.readShort(page, offset);
                end = SlotPage.readShort(page, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
                }
                if (page[start] <= -127) {
                    long refps = page[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(page, start + 1)) : this.linkedPageId();
                    slotpage = this.pageAt(refps);
                    page = slotpage.writableBytes();
                    slot = this.slotOf(refps);
                    if (!assertionsDisabled && slot >= SlotPage.readShort(page, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = this.slotOffset(page, slot);
                    start = SlotPage.readShort(page, offset);
                    end = SlotPage.readShort(page, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            this.writeVarInt(page, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    this.overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = this.writeString(this.getSession(), this.getOwnerId(), value);
                    SlotPage.writeLong(slotpage.writableBytes(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    this.releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    page = slotpage.writableBytes();
                }
                SlotPage.writeString(page, fo, value);
            }
        }
    }

    /**
     * Reads the string value stored after the text field; bit 8 of header byte 1 marks it null.
     */
    public String getStringValue() {
        this.ensureReadLock();
        this.flushSession();
        SlotPage slotpage = this.currentPage();
        byte[] data = slotpage.readableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = SlotPage.readShort(data, offset);
        int end = SlotPage.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.readableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= SlotPage.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = SlotPage.readShort(data, offset);
            end = SlotPage.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if ((data[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += this.varLongSizeAt(data, fs);
        fs += this.varIntSizeAt(data, fs);
        if ((data[start + 1] & 64) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        if ((data[start + 1] & 32) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 2] & 64) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 32) == 0) {
            fs += this.varLongSizeAt(data, fs);
        }
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        fs += this.varLongSizeAt(data, fs);
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fs += this.varIntSizeAt(data, fs);
        // The text field exists only while bit 16 is clear, so it is skipped only then.
        if ((data[start + 1] & 16) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        int stringlength = this.readVarInt(data, fs);
        fs += this.varIntSize(stringlength);
        int stringend = fs + stringlength;
        // This follows the same rule as getText: a zero first byte with a nonzero length means an
        // 8-byte external id.
        if (data[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = SlotPage.readLong(data, fs);
            return this.readString(this.getSession(), stringId);
        }
        return SlotPage.readString(data, fs, stringend);
    }
}
