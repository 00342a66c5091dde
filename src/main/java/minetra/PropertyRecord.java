/*
 * Stores and edits a variable-length record inside a page slot. The record holds, in this order, a
 * three-byte header, an optional name string, an optional description string, a relative reference
 * to an index, a relative reference to a document node, and a varint of option bits. Each accessor
 * first finds the slot's byte range and, when the first header byte marks a forwarding stub,
 * follows it to the page and slot that hold the real bytes. Bit 0x40 of header byte 1 means the
 * name is absent and bit 0x80 means the description is absent, so each later field's position is
 * found by skipping the fields before it. Strings larger than a third of the session page size are
 * kept in separate string storage and the slot holds only an 8-byte id; setters grow or shrink the
 * slot in place and look the record up again when insertGap reports a move. writeContent and
 * readRecord write and rebuild the same fields through a BinaryWriter and a BinaryInput.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
* Slot record holding a name, a description, references to an index and a node, and an ordinal.
*/
public abstract class PropertyRecord extends PageSlotItem {
    /**
     * True when assertions are disabled for this class. Each check below is written as
     * assertionsDisabled5 || condition, so the condition is evaluated and the AssertionError
     * thrown only when assertions are enabled.
     */
    public static final boolean assertionsDisabled5 = !ClassLiteral.getClass("minetra/PropertyRecord").desiredAssertionStatus();

    /**
     * Wraps an existing page and slot; nothing is read or checked until an accessor runs.
     */
    public PropertyRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a new slot next to the owner's page and lays out a fresh record: header, optional
     * name, one reserved byte each for the index and node references, then the options varint. The
     * description starts absent. The total size is summed first so allocate gets the exact length,
     * then each field is written at the offset noted on the way. Example: a 10-byte name with
     * one-byte varints gives len = 3 + 1 + 10 + 1 + 1 + 1 = 17.
     */
    public static AllElementNameIndex create(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal) {
        AbstractSession session = owner.getSession();
        int len = 0;
        // The three header bytes: type, flag bits, and a third byte that is set to -1 below.
        len += 3;
        // Defaults for a null name: the name takes no bytes and the fields after it start right
        // after the header.
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // Offset of the name's varint length prefix; the name bytes follow the prefix at
        // offsetNameInternal.
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // Names larger than a third of the page size go to string storage and the slot
            // reserves 8 bytes for the id instead. With a 4096-byte page the limit is 1365, so a
            // 1500-byte name costs 8 bytes plus its prefix.
            if (lengthNameInternal > session.getPageSize() / 3) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // offsetDescription equals offsetIndexImpl because a new record stores no description
        // bytes; neither offset is used later in this method.
        int offsetDescription = len;
        // One byte is reserved here for the index reference and one after it for the node
        // reference; this method writes nothing into either byte.
        int offsetIndexImpl = len;
        len++;
        int offsetDomContext = len;
        len++;
        int offsetOptionsInternal = len;
        // Options are stored as a varint, so the space they take depends on the value.
        len += varIntSize(optionsInternal);
        // ps identifies both the page and the slot; loadPage and slotOf each take their part from
        // it.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte bytes[] = page.getDataForUpdate();
        // The slot table entry gives the record's start at offset and its end in the short two
        // bytes before it.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // Header byte 0 holds the type masked to seven bits, so it stays non-negative and can
        // never equal the -128 or -127 stub markers the readers test for.
        bytes[start] = 0;
        bytes[start] |= (type & 0x7f) << 0;
        // Byte 1 starts as 63: the low six bits set and both absence bits (0x40 for the name, 0x80
        // for the description) clear. They are set below as needed.
        bytes[start + 1] = 63;
        bytes[start + 2] = -1;
        if (nameInternal == null) {
            // Marks the name absent; readers then go straight from the header to the next field.
            bytes[start + 1] |= 0x40;
        } else {
            // The length prefix is written first; for an out-of-line name it holds 8, the size of
            // the stored id and not of the text.
            writeVarInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageId();
                // The text goes to string storage under the owner's page id, and only the returned
                // id is kept in the slot.
                long stringId = writeString(session, ownerId, nameInternal);
                // Writes through a buffer fetched from the page again rather than through the
                // earlier bytes reference.
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetNameInternal, stringId);
            } else {
                PageHandle.writeString(bytes, start + offsetNameInternal, nameInternal);
            }
        }
        // New records always start without a description; setDescription clears this bit when a
        // value is stored.
        bytes[start + 1] |= 0x80;
        // Options are written last, at the offset after the two reserved reference bytes.
        writeVarInt(bytes, start + offsetOptionsInternal, optionsInternal);
        // The returned wrapper points at the slot just filled.
        return new AllElementNameIndex(page, slot);
    }

    /**
     * Resolves the document node at slot 0 of the page that owns this record's page.
     */
    public AbstractNodeDocument getOwningDocument() {
        long id = getOwnerId();
        PageHandle handle = getSession().getPage(id);
        return AbstractNodeDocument.fromPage(handle, 0);
    }

    /**
     * Returns the name, or null when bit 0x40 of header byte 1 is set. An out-of-line name is
     * fetched from string storage by the id kept in the slot.
     */
    public String readName() {
        // Takes the read lock and pins the page before touching its bytes; the other public
        // getters use the same order.
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte[] data = page.readData();
        int slot = getSlot();
        // Finds the record's byte range: the short at offset is the start and the short two bytes
        // before it is the end.
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        // An empty or inverted range means the slot no longer holds a record; this is reported as
        // OBJECT_DEAD with the class name, page id and slot.
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName())
                    .append("(").append(getPageId()).append(", ")
                    .append(getSlot()).append(")").toString());
        // A first byte of -128 or -127 marks a forwarding stub; a byte cannot be below -128, so
        // only these two values pass. With -128 the target id is a zigzag varlong stored after the
        // marker, relative to getBaseId(); with -127 the target comes from getRefPageId().
        if (data[strstart] <= -127)
        {
            long ref = 0;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            // From here on page, data, slot and the range all refer to the target record, so the
            // parsing below works the same for stubs and direct records.
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);
            // The short at offset 27 of the target page bounds the slot number.
            if(!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            // The target of a stub must be a live record with a non-empty range.
            if(!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        if((data[strstart + 1] & 0x40) != 0)
        {
            return null;
        }
        int strbegin = strstart;
        // Skips the three header bytes; the name is the first field.
        strbegin += 3;
        int strlen = readVarInt(data, strbegin);
        // Moves past the length prefix to the first byte of the text or id.
        strbegin += varIntSize(strlen);
        int stringend = strbegin + strlen;
        // The bytes are read as inline text when the first byte is non-zero or the length is zero;
        // a zero first byte in a non-empty value marks an 8-byte string id. Example: strlen 5 with
        // a first byte of 0x61 returns the 5 bytes as text.
        if(data[strbegin] != 0 || stringend <= strbegin)
        {
            return PageHandle.readString(data, strbegin, stringend);
        }
        // An out-of-line value occupies exactly 8 bytes, matching what create and the setters
        // reserve.
        if(!(assertionsDisabled5 || stringend - strbegin == 8))
            throw new AssertionError();
        // The id is read as a 56-bit value, and readString returns the full text stored under it.
        long stringId = PageHandle.readLong56(data, strbegin);
        return readString(getSession(), stringId);
    }

    /**
     * Replaces the name in place, resizing the slot so the later fields move with it, and keeps
     * string storage in step by releasing, reusing or allocating an id as the old and new forms
     * need. A null value sets the absence bit and removes the field.
     */
    public void writeName(String value)
    {
        // The write lock is taken before getDataForUpdate, so the bytes are changed only while it
        // is held.
        ensureWriteLock();
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // Same stub handling as readName, but the target page is fetched for update.
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        // oldlen and valuePos stay 0 when there is no current name; valuePos 0 tells the code
        // below to insert the field after the header instead of replacing one.
        int oldlen = 0;
        int valuePos = 0;
        long oldStringValue = 0L;
        // AND with -65 clears bit 0x40; if the new value is null, the branch below sets it again.
        if((data[strstart + 1] & 0x40) != 0)
        {
            data[strstart + 1] &= -65;
        } else
        {
            int strlen = 0;
            int strlenlen = 0;
            int strbegin = 0;
            valuePos = strstart;
            valuePos += 3;
            // oldlen covers the length prefix plus the stored bytes, everything the name field
            // occupies.
            strlen = readVarInt(data, valuePos);
            strlenlen = varIntSize(strlen);
            strbegin = valuePos + strlenlen;
            oldlen = strlenlen + strlen;
            // A non-empty value whose first byte is zero is a string id; it is kept so the storage
            // behind it can be reused or released.
            if(data[strbegin] == 0 && strlen > 0)
            {
                oldStringValue = PageHandle.readLong56(data, strbegin);
            }
        }
        if(value == null)
        {
            // With the bit set, readers skip the name from now on.
            data[strstart + 1] |= 0x40;
            // Removes the whole old field, prefix included, so the description and the later
            // fields shift left by oldlen bytes.
            if(oldlen != 0)
                removeRange(data, slot, valuePos, oldlen);
            // Frees the out-of-line text that the removed id referred to, if there was one.
            if(oldStringValue != 0L)
                releaseString(getSession(), getObjectId(), oldStringValue);

        } else
        {
            // No previous name: the new field goes right after the header.
            if(valuePos == 0)
            {
                valuePos = strstart;
                valuePos += 3;
            }
            int newlen = PageHandle.getStringSize(value);
            boolean saveAsBigString = false;
            // Same limit as create: above a third of the page size the text goes out of line and
            // the slot keeps 8 bytes.
            if(newlen > getSession().getPageSize() / 3)
            {
                saveAsBigString = true;
                newlen = 8;
            }
            int strlen = newlen;
            int strlenlen = varIntSize(strlen);
            // newlen now counts the prefix too, so it compares directly with oldlen. Example: an
            // old 12-byte name with a 1-byte prefix gives oldlen 13; a new 4-byte name gives
            // newlen 5, so 8 bytes are removed.
            newlen += strlenlen;
            if(newlen < oldlen)
            {
                // Shrinks starting at valuePos; the bytes left there are then overwritten with the
                // new prefix and value.
                removeRange(data, slot, valuePos, oldlen - newlen);
            } else
            if(newlen > oldlen)
            {
                // When insertGap returns true, the cached page, data, slot and start are read
                // again before writing, so the value position is recomputed from wherever the
                // record now is.
                if(insertGap(data, slot, valuePos, newlen - oldlen))
                {
                    // Saves the value's offset from the record start, which stays valid after the
                    // record is looked up again.
                    int pos = valuePos - strstart;
                    // getPage and getSlot are called again instead of reusing the locals.
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    strstart = PageHandle.readShort(data, offset);
                    strend = PageHandle.readShort(data, offset - 2);
                    if (strend <= strstart)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

                    // The record found after the gap may itself be a stub, so it is followed the
                    // same way as at method entry.
                    if(data[strstart] <= -127)
                    {
                        long ref = 0L;
                        if(data[strstart] == -128)
                            ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                        else
                            ref = getRefPageId();
                        page = pageAt(ref);
                        data = page.getDataForUpdate();
                        slot = slotOf(ref);
                        if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                            throw new AssertionError(slot);

                        offset = slotOffset(data, slot);
                        strstart = PageHandle.readShort(data, offset);
                        strend = PageHandle.readShort(data, offset - 2);

                        if (!(assertionsDisabled5 || strend > strstart))
                            throw new AssertionError();
                    }
                    // Rebuilds the absolute value position from the new start and the saved
                    // offset.
                    valuePos = strstart + pos;
                }
            }
            // strlen is 8 for an out-of-line value and the text size otherwise.
            writeVarInt(data, valuePos, strlen);
            valuePos += strlenlen;
            if(saveAsBigString)
            {
                // When the old and new values are both out of line, oldlen and newlen are both the
                // prefix plus 8, so no bytes moved and the old id is still in place;
                // overwriteString replaces the text behind that id.
                if(oldStringValue != 0L)
                {
                    overwriteString(getSession(), getObjectId(), oldStringValue, value);
                } else
                {
                    // New out-of-line text gets a fresh id under this object's id, written into
                    // the 8 bytes just reserved.
                    long ownerId = getObjectId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(page.getDataForUpdate(), valuePos, stringId);
                }
            } else
            {
                if(oldStringValue != 0L)
                {
                    // The new value is inline, so the old out-of-line text is released before the
                    // inline bytes are written.
                    releaseString(getSession(), getObjectId(), oldStringValue);
                    // data is fetched from the page again after the release and before the inline
                    // write.
                    data = page.getDataForUpdate();
                }
                // Writes the inline text right after the new length prefix.
                PageHandle.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Makes the same layout changes as writeName but takes no lock; readFields calls it while
     * filling a record that readRecord has just allocated.
     */
    private void writeNameUnlocked(String value)
    {
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // Stub handling, then the same old-field scan as writeName.
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        long oldStringValue = 0L;
        // An absent name is replaced by clearing 0x40; the null branch below sets it again.
        if((data[strstart + 1] & 0x40) != 0)
        {
            data[strstart + 1] &= -65;
        } else
        {
            int strlen = 0;
            int strlenlen = 0;
            int strbegin = 0;
            valuePos = strstart;
            valuePos += 3;
            strlen = readVarInt(data, valuePos);
            strlenlen = varIntSize(strlen);
            strbegin = valuePos + strlenlen;
            oldlen = strlenlen + strlen;
            if(data[strbegin] == 0 && strlen > 0)
            {
                oldStringValue = PageHandle.readLong56(data, strbegin);
            }
        }
        if(value == null)
        {
            // Sets the absence bit and drops the old field bytes, prefix included.
            data[strstart + 1] |= 0x40;
            if(oldlen != 0)
                removeRange(data, slot, valuePos, oldlen);

        } else
        {
            if(valuePos == 0)
            {
                valuePos = strstart;
                valuePos += 3;
            }
            int newlen = PageHandle.getStringSize(value);
            boolean saveAsBigString = false;
            // Same one-third-of-page limit for moving the text out of line.
            if(newlen > getSession().getPageSize() / 3)
            {
                saveAsBigString = true;
                newlen = 8;
            }
            int strlen = newlen;
            int strlenlen = varIntSize(strlen);
            newlen += strlenlen;
            if(newlen < oldlen)
            {
                removeRange(data, slot, valuePos, oldlen - newlen);
            } else
            if(newlen > oldlen)
            {
                // As in writeName, a true result from insertGap means the record is looked up
                // again and valuePos is rebuilt from the saved offset.
                if(insertGap(data, slot, valuePos, newlen - oldlen))
                {
                    int pos = valuePos - strstart;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    strstart = PageHandle.readShort(data, offset);
                    strend = PageHandle.readShort(data, offset - 2);
                    if (strend <= strstart)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

                    if(data[strstart] <= -127)
                    {
                        long ref = 0L;
                        if(data[strstart] == -128)
                            ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                        else
                            ref = getRefPageId();
                        page = pageAt(ref);
                        data = page.getDataForUpdate();
                        slot = slotOf(ref);
                        if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                            throw new AssertionError(slot);

                        offset = slotOffset(data, slot);
                        strstart = PageHandle.readShort(data, offset);
                        strend = PageHandle.readShort(data, offset - 2);

                        if (!(assertionsDisabled5 || strend > strstart))
                            throw new AssertionError();
                    }
                    // Absolute position recomputed from the new start.
                    valuePos = strstart + pos;
                }
            }
            writeVarInt(data, valuePos, strlen);
            valuePos += strlenlen;
            // Out-of-line values reuse the old id when there is one; otherwise a new id is written
            // into the 8 reserved bytes.
            if(saveAsBigString)
            {
                if(oldStringValue != 0L)
                {
                    overwriteString(getSession(), getObjectId(), oldStringValue, value);
                } else
                {
                    long ownerId = getObjectId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(page.getDataForUpdate(), valuePos, stringId);
                }
            } else
            {
                if(oldStringValue != 0L)
                {
                    releaseString(getSession(), getObjectId(), oldStringValue);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Returns the description, or null when bit 0x80 is set. The field comes after the name, so
     * the name is skipped first when present.
     */
    public String getDescription()
    {
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        // Bit 0x80 set means no description bytes exist at all.
        if((data[strstart + 1] & 0x80) != 0)
        {
            return null;
        }
        int strstart2 = strstart;
        strstart2 += 3;
        // When a name exists, skips its length prefix and stored bytes: varIntSizeAt gives the
        // prefix size and readVarInt the byte count. Example: a 1-byte prefix holding 9 moves
        // strstart2 forward by 10.
        if((data[strstart + 1] & 0x40) == 0)
        {
            strstart2 += varIntSizeAt(data, strstart2) + readVarInt(data, strstart2);
        }
        int strlen = readVarInt(data, strstart2);
        strstart2 += varIntSize(strlen);
        int stringend = strstart2 + strlen;
        // Same inline versus out-of-line rule as readName.
        if(data[strstart2] != 0 || stringend <= strstart2)
        {
            return PageHandle.readString(data, strstart2, stringend);
        }
        if(!(assertionsDisabled5 || stringend - strstart2 == 8))
            throw new AssertionError();
        // Out-of-line description text is fetched by its 56-bit id.
        long stringId = PageHandle.readLong56(data, strstart2);
        return readString(getSession(), stringId);
    }

    /**
     * Replaces the description with the same resizing and string-storage handling as writeName,
     * using bit 0x80 and a field position found by skipping the name.
     */
    public void setDescription(String value)
    {
        ensureWriteLock();
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // Follows a forwarding stub to the page that holds the record's bytes, fetched for update.
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        long oldStringValue = 0L;
        if((data[strstart + 1] & 0x80) != 0)
        {
            // AND with -129 clears bit 0x80; the null branch below sets it again.
            data[strstart + 1] &= -129;
        } else
        {
            int strlen = 0;
            int strlenlen = 0;
            int strbegin = 0;
            valuePos = strstart;
            valuePos += 3;
            // The description's position depends on whether a name is stored ahead of it.
            if((data[strstart + 1] & 0x40) == 0)
            {
                valuePos += varIntSizeAt(data, valuePos) + readVarInt(data, valuePos);
            }
            strlen = readVarInt(data, valuePos);
            strlenlen = varIntSize(strlen);
            strbegin = valuePos + strlenlen;
            oldlen = strlenlen + strlen;
            if(data[strbegin] == 0 && strlen > 0)
            {
                oldStringValue = PageHandle.readLong56(data, strbegin);
            }
        }
        if(value == null)
        {
            // With the bit set, readers stop looking for description bytes.
            data[strstart + 1] |= 0x80;
            if(oldlen != 0)
                removeRange(data, slot, valuePos, oldlen);
            // Releases the string storage of a removed out-of-line description.
            if(oldStringValue != 0L)
                releaseString(getSession(), getObjectId(), oldStringValue);

        } else
        {
            // No old description: the new field goes after the header and, when present, after the
            // name.
            if(valuePos == 0)
            {
                valuePos = strstart;
                valuePos += 3;
                if((data[strstart + 1] & 0x40) == 0)
                    valuePos += varIntSizeAt(data, valuePos) + readVarInt(data, valuePos);
            }
            int newlen = PageHandle.getStringSize(value);
            boolean saveAsBigString = false;
            if(newlen > getSession().getPageSize() / 3)
            {
                saveAsBigString = true;
                newlen = 8;
            }
            int strlen = newlen;
            int strlenlen = varIntSize(strlen);
            newlen += strlenlen;
            // Sizes compared as prefix plus stored bytes, as in writeName.
            if(newlen < oldlen)
            {
                removeRange(data, slot, valuePos, oldlen - newlen);
            } else
            if(newlen > oldlen)
            {
                // On a true result the record is looked up again, and the saved offset from the
                // start restores the write position.
                if(insertGap(data, slot, valuePos, newlen - oldlen))
                {
                    int pos = valuePos - strstart;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    strstart = PageHandle.readShort(data, offset);
                    strend = PageHandle.readShort(data, offset - 2);
                    if (strend <= strstart)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

                    if(data[strstart] <= -127)
                    {
                        long ref = 0L;
                        if(data[strstart] == -128)
                            ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                        else
                            ref = getRefPageId();
                        page = pageAt(ref);
                        data = page.getDataForUpdate();
                        slot = slotOf(ref);
                        if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                            throw new AssertionError(slot);

                        offset = slotOffset(data, slot);
                        strstart = PageHandle.readShort(data, offset);
                        strend = PageHandle.readShort(data, offset - 2);
                        if (!(assertionsDisabled5 || strend > strstart))
                            throw new AssertionError();
                    }
                    // Absolute position of the description field in the record's current location.
                    valuePos = strstart + pos;
                }
            }
            writeVarInt(data, valuePos, strlen);
            valuePos += strlenlen;
            // Reuses, allocates or releases string storage to match the new value's form.
            if(saveAsBigString)
            {
                if(oldStringValue != 0L)
                {
                    overwriteString(getSession(), getObjectId(), oldStringValue, value);
                } else
                {
                    long ownerId = getObjectId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(page.getDataForUpdate(), valuePos, stringId);
                }
            } else
            {
                // Going from out of line to inline frees the old text first.
                if(oldStringValue != 0L)
                {
                    releaseString(getSession(), getObjectId(), oldStringValue);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Lock-free variant of setDescription that readFields uses on a newly allocated record.
     */
    private void writeDescription(String value)
    {
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        long oldStringValue = 0L;
        // Clearing 0x80 opens the field for the new value; the null branch sets it again.
        if((data[strstart + 1] & 0x80) != 0)
        {
            data[strstart + 1] &= -129;
        } else
        {
            int strlen = 0;
            int strlenlen = 0;
            int strbegin = 0;
            valuePos = strstart;
            valuePos += 3;
            if((data[strstart + 1] & 0x40) == 0)
            {
                valuePos += varIntSizeAt(data, valuePos) + readVarInt(data, valuePos);
            }
            strlen = readVarInt(data, valuePos);
            strlenlen = varIntSize(strlen);
            strbegin = valuePos + strlenlen;
            oldlen = strlenlen + strlen;
            if(data[strbegin] == 0 && strlen > 0)
            {
                oldStringValue = PageHandle.readLong56(data, strbegin);
            }
        }
        if(value == null)
        {
            // Sets the absence bit and removes the old field bytes.
            data[strstart + 1] |= 0x80;
            if(oldlen != 0)
                removeRange(data, slot, valuePos, oldlen);

        } else
        {
            // Insert point when no description existed: after the header and any name.
            if(valuePos == 0)
            {
                valuePos = strstart;
                valuePos += 3;
                if((data[strstart + 1] & 0x40) == 0)
                    valuePos += varIntSizeAt(data, valuePos) + readVarInt(data, valuePos);
            }
            int newlen = PageHandle.getStringSize(value);
            boolean saveAsBigString = false;
            if(newlen > getSession().getPageSize() / 3)
            {
                saveAsBigString = true;
                newlen = 8;
            }
            int strlen = newlen;
            int strlenlen = varIntSize(strlen);
            newlen += strlenlen;
            if(newlen < oldlen)
            {
                removeRange(data, slot, valuePos, oldlen - newlen);
            } else
            if(newlen > oldlen)
            {
                // Same handling of a moved record as the public setter.
                if(insertGap(data, slot, valuePos, newlen - oldlen))
                {
                    int pos = valuePos - strstart;
                    page = getPage();
                    data = page.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    strstart = PageHandle.readShort(data, offset);
                    strend = PageHandle.readShort(data, offset - 2);
                    if (strend <= strstart)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

                    if(data[strstart] <= -127)
                    {
                        long ref = 0L;
                        if(data[strstart] == -128)
                            ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                        else
                            ref = getRefPageId();
                        page = pageAt(ref);
                        data = page.getDataForUpdate();
                        slot = slotOf(ref);
                        if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                            throw new AssertionError(slot);

                        offset = slotOffset(data, slot);
                        strstart = PageHandle.readShort(data, offset);
                        strend = PageHandle.readShort(data, offset - 2);

                        if (!(assertionsDisabled5 || strend > strstart))
                            throw new AssertionError();
                    }
                    valuePos = strstart + pos;
                }
            }
            // Writes the length prefix, then either the string id or the inline text.
            writeVarInt(data, valuePos, strlen);
            valuePos += strlenlen;
            if(saveAsBigString)
            {
                if(oldStringValue != 0L)
                {
                    overwriteString(getSession(), getObjectId(), oldStringValue, value);
                } else
                {
                    long ownerId = getObjectId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(page.getDataForUpdate(), valuePos, stringId);
                }
            } else
            {
                if(oldStringValue != 0L)
                {
                    releaseString(getSession(), getObjectId(), oldStringValue);
                    data = page.getDataForUpdate();
                }
                PageHandle.writeString(data, valuePos, value);
            }
        }
    }

    /**
    * Returns the referenced index, or null if none is set.
    */
    public Index getDelegate() {
        // Takes the read lock and pins the page, then resolves the record as readName does.
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

        // Follows a forwarding stub before parsing.
        if (data[strstart] <= -127) {
            long ref = 0L;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27))) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (!(assertionsDisabled5 || strend > strstart)) throw new AssertionError();
        }
        // Walks past the header, the name and the description to reach the index reference
        // varlong.
        int streind = strstart;
        streind += 3;
        if ((data[strstart + 1] & 0x40) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        if ((data[strstart + 1] & 0x80) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        // The reference is stored relative to this record's base id; an encoded value of 0 means
        // no index is set.
        long encoded = readVarLong(data, streind);
        if (encoded == 0L) return null;
        long diff = zigzagDecode(encoded);
        // Example: a decoded difference of -2 with a base id of 100 gives id 98, which pageAt and
        // slotOf split into a page and a slot.
        long id = getBaseId() + diff;
        page = pageAt(id);
        slot = slotOf(id);
        return Index.forSlot(page, slot);
    }

    /**
    * Stores a reference to the given index, or clears it when null.
    *
    * @param btr the index to reference.
    */
    public void setIndex(Index btr)
    {
        // Takes the write lock, then locates the index reference after the strings and rewrites
        // it, resizing the field when the encoded length changes.
        ensureWriteLock();
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        // Position of the index reference: after the header, the name and the description, each
        // skipped only when present.
        int valuePos2 = strstart;
        valuePos2 += 3;
        if((data[strstart + 1] & 0x40) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        if((data[strstart + 1] & 0x80) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        valuePos = valuePos2;
        // oldlen is the byte size of the current varlong, whatever value it holds.
        oldlen = varLongSizeAt(data, valuePos);
        long newid = (long)0;
        if(btr == null)
        {
            // 0 is the value getDelegate reads back as no index.
            newid = (long)0;
        } else
        {
            // The reference is stored as a difference from this record's base id. A difference of
            // 0 is asserted against because zigzag coding maps 0 to 0, the value that means no
            // index.
            long diff = btr.getBaseId() - getBaseId();
            if (!(assertionsDisabled5 || diff != 0L))
                throw new AssertionError(diff);

            newid = zigzagEncode(diff);
        }
        // The varlong size grows with the size of the encoded difference, so the field may need to
        // widen or narrow.
        int newlen = varLongSize(newid);
        if(newlen < oldlen)
        {
            removeRange(data, slot, valuePos, oldlen - newlen);
        } else
        if(newlen > oldlen)
        {
            // A true result from insertGap means the record is looked up again and the saved
            // offset is used to rebuild valuePos.
            if(insertGap(data, slot, valuePos, newlen - oldlen))
            {
                int pos = valuePos - strstart;
                page = getPage();
                data = page.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                strstart = PageHandle.readShort(data, offset);
                strend = PageHandle.readShort(data, offset - 2);
                if (strend <= strstart)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());

                if(data[strstart] <= -127)
                {
                    long ref = 0L;
                    if(data[strstart] == -128)
                        ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                    else
                        ref = getRefPageId();
                    page = pageAt(ref);
                    data = page.getDataForUpdate();
                    slot = slotOf(ref);

                    if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                        throw new AssertionError(slot);

                    offset = slotOffset(data, slot);
                    strstart = PageHandle.readShort(data, offset);
                    strend = PageHandle.readShort(data, offset - 2);

                    if (!(assertionsDisabled5 || strend > strstart))
                        throw new AssertionError();
                }
                valuePos = strstart + pos;
            }
        }
        // Writes the new reference into the resized field; the bytes after it have already been
        // shifted to fit.
        writeVarLong(data, valuePos, newid);
    }

    /**
    * Like getBtree, but marks the index page for writing before returning the index.
    */
    public Index getBtree()
    {
        // Same walk and decoding as getDelegate; the one difference is the writeData call on the
        // index page before the Index is built.
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if(strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[strstart] <= -127)
        {
            long ref = 0L;
            if(data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || strend > strstart))
                throw new AssertionError();
        }
        int streind = strstart;
        streind += 3;
        if((data[strstart + 1] & 0x40) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        if((data[strstart + 1] & 0x80) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        long encoded = readVarLong(data, streind);
        if(encoded == 0L)
        {
            return null;
        } else
        {
            long diff = zigzagDecode(encoded);
            long id = getBaseId() + diff;
            page = pageAt(id);
            slot = slotOf(id);
            // Called on the index's page before the Index is created, which getDelegate does not
            // do.
            page.writeData();
            return Index.forSlot(page, slot);
        }
    }

    /**
     * Returns the document node this record refers to, or null if none; the node reference follows
     * the index reference.
     */
    public AbstractNodeDocument getParentNode() {
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        if (data[strstart] <= -127) {
            long ref = 0L;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27))) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (!(assertionsDisabled5 || strend > strstart)) throw new AssertionError();
        }
        int streind = strstart;
        streind += 3;
        if ((data[strstart + 1] & 0x40) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        if ((data[strstart + 1] & 0x80) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        // Skips the index reference varlong by its byte size.
        streind += varLongSizeAt(data, streind);
        // An encoded 0 means no node is attached.
        long encoded = readVarLong(data, streind);
        if (encoded == 0L) return null;
        long diff = zigzagDecode(encoded);
        // The node id is relative to this record's base id, as for the index.
        long id = getBaseId() + diff;
        page = pageAt(id);
        slot = slotOf(id);
        return AbstractNodeDocument.fromPage(page, slot);
    }

    /**
     * Stores a reference to node as a zigzag difference from this record's base id, or 0 for null,
     * resizing the field the same way setIndex does.
     */
    public void attachTo(AbstractNodeDocument node) {
        ensureWriteLock();
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if (data[strstart] <= -127) {
            long ref = 0L;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27))) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (!(assertionsDisabled5 || strend > strstart)) throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        int valuePos2 = strstart;
        valuePos2 += 3;
        if ((data[strstart + 1] & 0x40) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        if ((data[strstart + 1] & 0x80) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        // Skips the index reference; the node reference follows it.
        valuePos2 += varLongSizeAt(data, valuePos2);
        valuePos = valuePos2;
        // Byte size of the current node reference.
        oldlen = varLongSizeAt(data, valuePos);
        long newid = 0L;
        if (node == null) {
            newid = 0L;
        } else {
            // A zero difference is asserted against because it would encode to 0, which
            // getParentNode reads as no node.
            long diff = node.getBaseId() - getBaseId();
            if (!(assertionsDisabled5 || diff != 0L)) throw new AssertionError(diff);
            newid = zigzagEncode(diff);
        }
        int newlen = varLongSize(newid);
        // Growth and the check for a moved record are combined: when insertGap returns false,
        // valuePos is used unchanged.
        if (newlen < oldlen) {
            removeRange(data, slot, valuePos, oldlen - newlen);
        } else if (newlen > oldlen && insertGap(data, slot, valuePos, newlen - oldlen)) {
            // Offset from the record start, kept across the lookup below.
            int pos = valuePos - strstart;
            page = getPage();
            data = page.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (strend <= strstart)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName())
                        .append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (data[strstart] <= -127) {
                long ref = 0L;
                if (data[strstart] == -128)
                    ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                else
                    ref = getRefPageId();
                page = pageAt(ref);
                data = page.getDataForUpdate();
                slot = slotOf(ref);
                if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                strstart = PageHandle.readShort(data, offset);
                strend = PageHandle.readShort(data, offset - 2);
                if (!(assertionsDisabled5 || strend > strstart))
                    throw new AssertionError();
            }
            // Absolute position in the record's current location.
            valuePos = strstart + pos;
        }
        // Writes the new node reference.
        writeVarLong(data, valuePos, newid);
    }

    /**
     * Returns the options varint, which comes after both references; both varlongs are skipped by
     * their byte size.
     */
    public int getOptionBits() {
        ensureReadLock();
        pinPage();
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName())
                    .append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if (data[strstart] <= -127) {
            long ref = 0L;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27))) throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (!(assertionsDisabled5 || strend > strstart)) throw new AssertionError();
        }
        int streind = strstart;
        streind += 3;
        if ((data[strstart + 1] & 0x40) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        if ((data[strstart + 1] & 0x80) == 0)
            streind += varIntSizeAt(data, streind) + readVarInt(data, streind);
        // Skips the index reference and then the node reference.
        streind += varLongSizeAt(data, streind);
        streind += varLongSizeAt(data, streind);
        // Returns the raw varint value with no decoding.
        return readVarInt(data, streind);
    }

    /**
     * Private and lock-free; readFields calls it while rebuilding a record.
     */
    private void setOptionBits(int value) {
        PageHandle page = getPage();
        byte data[] = page.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int strstart = PageHandle.readShort(data, offset);
        int strend = PageHandle.readShort(data, offset - 2);
        if (strend <= strstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName())
                    .append("(").append(getPageId()).append(", ")
                    .append(getSlot()).append(")").toString());
        if (data[strstart] <= -127) {
            long ref = 0L;
            if (data[strstart] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.getDataForUpdate();
            slot = slotOf(ref);
            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (!(assertionsDisabled5 || strend > strstart)) throw new AssertionError();
        }
        int oldlen = 0;
        int valuePos = 0;
        int valuePos2 = strstart;
        valuePos2 += 3;
        if ((data[strstart + 1] & 0x40) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        if ((data[strstart + 1] & 0x80) == 0)
            valuePos2 += varIntSizeAt(data, valuePos2) + readVarInt(data, valuePos2);
        // Skips both reference varlongs to reach the options field.
        valuePos2 += varLongSizeAt(data, valuePos2);
        valuePos2 += varLongSizeAt(data, valuePos2);
        valuePos = valuePos2;
        // Size of the current options varint, used to decide whether the field must grow or
        // shrink.
        oldlen = varIntSizeAt(data, valuePos);
        // A value whose varint is wider than the current field forces a gap.
        int newlen = varIntSize(value);
        if (newlen < oldlen) {
            removeRange(data, slot, valuePos, oldlen - newlen);
        } else if (newlen > oldlen && insertGap(data, slot, valuePos, newlen - oldlen)) {
            int pos = valuePos - strstart;
            page = getPage();
            data = page.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            strstart = PageHandle.readShort(data, offset);
            strend = PageHandle.readShort(data, offset - 2);
            if (strend <= strstart)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                        .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if (data[strstart] <= -127) {
                long ref = 0L;
                if (data[strstart] == -128)
                    ref = getBaseId() + zigzagDecode(readVarLong(data, strstart + 1));
                else
                    ref = getRefPageId();
                page = pageAt(ref);
                data = page.getDataForUpdate();
                slot = slotOf(ref);
                if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                    throw new AssertionError(slot);
                offset = slotOffset(data, slot);
                strstart = PageHandle.readShort(data, offset);
                strend = PageHandle.readShort(data, offset - 2);
                if (!(assertionsDisabled5 || strend > strstart))
                    throw new AssertionError();
            }
            valuePos = strstart + pos;
        }
        // Writes the options into the resized field.
        writeVarInt(data, valuePos, value);
    }

    /**
     * Releases the string storage held by an out-of-line name or description before the record is
     * removed; inline values need no action. It takes no lock and changes no slot bytes.
     */
    public void onBeforeDelete() {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // Follows a forwarding stub so the real fields are examined.
        if (data[start] <= -127) {
            long ref = 0L;
            if (data[start] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, start + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || end > start))
                throw new AssertionError();
        }
        // pos walks the fields in stored order, starting after the header.
        int pos = start + 3;
        // Only a present name can hold a string id.
        if ((data[start + 1] & 0x40) == 0) {
            int strbegin = pos;
            int strlen = readVarInt(data, pos);
            strbegin += varIntSize(strlen);
            // Same zero-first-byte test as the readers; such a value must be an 8-byte id.
            if (data[strbegin] == 0 && strlen > 0) {
                if (!(assertionsDisabled5 || strlen == 8))
                    throw new AssertionError(strlen);
                long stringId = PageHandle.readLong56(data, strbegin);
                releaseString(getSession(), getObjectId(), stringId);
            }
        }
        // Skips the name field, inline or not, so pos reaches the description.
        if ((data[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        // Same release check for the description.
        if ((data[start + 1] & 0x80) == 0) {
            int strbegin = pos;
            int strlen = readVarInt(data, pos);
            strbegin += varIntSize(strlen);
            if (data[strbegin] == 0 && strlen > 0) {
                if (!(assertionsDisabled5 || strlen == 8))
                    throw new AssertionError(strlen);
                long stringId = PageHandle.readLong56(data, strbegin);
                releaseString(getSession(), getObjectId(), stringId);
            }
        }
    }

    /**
     * Writes the three header bytes, the strings that are present and the option bits, then lets
     * writeExtra add more. The index and node references are not written.
     */
    public void writeContent(BinaryWriter writer) throws IOException {
        PageHandle page = getPage();
        byte data[] = page.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if (data[start] <= -127) {
            long ref = 0L;
            if (data[start] == -128)
                ref = getBaseId() + zigzagDecode(readVarLong(data, start + 1));
            else
                ref = getRefPageId();
            page = pageAt(ref);
            data = page.readData();
            slot = slotOf(ref);

            if (!(assertionsDisabled5 || slot < PageHandle.readShort(data, 27)))
                throw new AssertionError(slot);

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            if (!(assertionsDisabled5 || end > start))
                throw new AssertionError();
        }
        int pos = start;
        // The header bytes are copied as stored, so a reader learns from byte 1 which strings
        // follow.
        byte flag0 = data[pos];
        writer.writeByte(flag0);
        pos++;
        byte flag1 = data[pos];
        writer.writeByte(flag1);
        pos++;
        byte flag2 = data[pos];
        writer.writeByte(flag2);
        pos++;
        // readName resolves the record again and returns the full text, even for an out-of-line
        // name.
        if ((data[start + 1] & 0x40) == 0) {
            String name = readName();
            writer.writeString(name);
        }
        // The description is written only when bit 0x80 is clear, matching what readFields
        // expects.
        if ((data[start + 1] & 0x80) == 0) {
            String description = getDescription();
            writer.writeString(description);
        }
        // Options follow the strings; readFields reads them back in the same order.
        int options = getOptionBits();
        writer.writeInt(options);
        // Anything written here must be read back by readExtra, which readFields calls last.
        writeExtra(writer);
    }

    /**
     * Rebuilds a record from the format writeContent produces: reads the three header bytes,
     * allocates a minimal slot under the input's current owner, copies the flags in, and lets
     * readFields fill the fields.
     */
    public AllElementNameIndex readRecord(BinaryInput input) throws IOException {
        byte flags[] = new byte[3];
        for (int i = 0; i < flags.length; i++)
            flags[i] = input.readByte();
        // The session used for allocation comes from the input.
        AbstractSession session = input.getCatalog();
        int len = 0;
        len += 3;
        // One placeholder byte for each string that is present; readFields widens it to the real
        // size.
        if ((flags[1] & 0x40) == 0)
            len++;
        if ((flags[1] & 0x80) == 0)
            len++;
        // One byte each for the index reference, the node reference and the options. Example: with
        // both strings present, len = 3 + 1 + 1 + 1 + 1 + 1 = 8.
        len++;
        len++;
        len++;
        // The new slot is allocated next to the page of the input's current owner.
        PageNode owner = input.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags are copied before readFields because the field writers read byte 1 to locate
        // each field.
        for (int i = 0; i < flags.length; i++)
            data[start + i] = flags[i];

        // The wrapper points at the slot just allocated.
        AllElementNameIndex record = new AllElementNameIndex(page, slot);
        // typed as PropertyRecord so the private readFields is reachable
        PropertyRecord store = record;
        // The flags passed in match those just written to the slot, so readFields and the slot
        // agree on which strings exist.
        store.readFields(input, flags);
        return record;
    }

    /**
     * Reads values in the order writeContent wrote them and stores each through a lock-free
     * setter, growing the placeholder bytes as needed; readExtra then reads whatever writeExtra
     * added.
     */
    private void readFields(BinaryInput input, byte flags[]) throws IOException {
        if ((flags[1] & 0x40) == 0) {
            String name = input.readString();
            // Bit 0x40 is clear here, so writeNameUnlocked treats the placeholder byte as the
            // current name field and resizes from it.
            writeNameUnlocked(name);
        }
        if ((flags[1] & 0x80) == 0) {
            String description = input.readString();
            // The description is read and written only when bit 0x80 is clear, as in writeContent.
            writeDescription(description);
        }
        int options = input.readInt();
        // Options come after both strings, matching the write order.
        setOptionBits(options);
        // Must come last, since writeContent calls writeExtra after all the fields above.
        readExtra(input);
    }

    /**
     * Returns readRecord's result under the BaseIndex return type.
     */
    public BaseIndex readIndex(BinaryInput input) throws IOException {
        return readRecord(input);
    }
}
