/*
 * Reads and edits a record held in one page slot: a three-byte header (type, presence flags, one
 * more byte), an optional length-prefixed name and description, two zigzag varlong references to
 * an index and a parent node, a varint of option bits, and an optional key name that runs to the
 * record's end. Each accessor resolves the slot, follows one redirect hop when the first byte is
 * -128 or -127, then walks forward skipping earlier fields, so all methods share one field order
 * and flag layout. Setters resize fields in place and reload the record when a gap insert moves
 * it. Strings longer than a quarter page are kept out of line as an 8-byte id. writeContent and
 * readIndex serialize the fields in matching order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Abstract base over a slot-backed record whose concrete form, MetadataValueIndex, is what create
 * and readIndex return. Each field method decodes positions on every call instead of caching
 * offsets, because any setter may shift later fields or move the whole record to another place; a
 * cached offset would go stale after the first resize.
 */
public abstract class MetadataValueIndexRecord extends NamedEntryOp {
    /**
     * When true, the debug checks on redirect targets are skipped: the slot-number bound and the
     * non-empty range check after a redirect, and the exact 8-byte length of out-of-line string
     * ids. The value is fixed once, when the class is loaded, from the assertion status of this
     * class.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/MetadataValueIndexRecord").desiredAssertionStatus();

    /**
     * Only binds the wrapper to a page and slot; nothing is read here, so a dead or redirected
     * slot is detected later, by the first accessor that resolves the slot.
     */
    public MetadataValueIndexRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Sizes the whole record first, then allocates it on a page derived from the owner's page id
     * and writes the header, name, options and key name. Only the type's low 7 bits are kept. The
     * description always starts absent. A null name or key name sets its absent flag and reserves
     * no bytes for it. The two reference bytes are reserved but not written here.
     */
    public static MetadataValueIndex create(AbstractNodeDocument owner, int type, String name, int options, String keyName) {
        AbstractSession session = owner.getSession();
        // Header: type byte, flag byte and one more byte.
        int len = 3;
        // Placeholder start for the name; it is only used after being reassigned in the non-null
        // branch, where it moves past the length prefix.
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        // The name's varint length prefix sits right after the three header bytes. The name body
        // then starts at offsetName, which depends on how many bytes that prefix takes.
        final int offsetLengthName = len;
        if (name != null) {
            lengthName = PageHandle.getStringSize(name);
            // Strings larger than a quarter page go out of line. Example: with a page size of 8192
            // the limit is 2048, so a 3000-byte name reserves only an 8-byte id and the prefix
            // then encodes 8, not 3000.
            if (lengthName > session.getPageSize() / 4) {
                bigName = true;
                lengthName = 8;
            }
            // The prefix size is computed from the stored length, which for an out-of-line name is
            // 8, so readers find an 8-byte body and recognise it by its leading zero.
            len += varIntSize(lengthName);
            offsetName = len;
            len += lengthName;
        }
        // No description bytes are reserved: the no-description flag is set unconditionally below,
        // so a description only appears once setDescription inserts one.
        final int offsetDescription = len;
        // One byte each for the empty index and parent references.
        final int offsetIndexImpl = len;
        len++;
        final int offsetDomContext = len;
        len++;
        // Options come after the two reference placeholders. The space reserved is the varint size
        // of the actual value, so a larger options value takes more bytes.
        final int offsetOptions = len;
        len += varIntSize(options);
        final int offsetKeyName = len;
        int lengthKeyName = 0;
        boolean bigKeyName = false;
        // The key name has no length prefix, because getKeyName reads it up to the record's end.
        // Only the body, or 8 bytes for an out-of-line id, is added to the length.
        if (keyName != null) {
            lengthKeyName = PageHandle.getStringSize(keyName);
            if (lengthKeyName > session.getPageSize() / 4) {
                bigKeyName = true;
                lengthKeyName = 8;
            }
            len += lengthKeyName;
        }
        // allocate returns a packed page-and-slot id near the owner's page. loadPage and slotOf
        // split it back into the page handle and the slot number that were written into.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = NamedEntryOp.loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] bytes = page.getBytesForWrite();
        // The slot table entry holds the record's start offset. The writes below all use start
        // plus the offsets computed above, so they must match the size reserved by allocate.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);

        // Store the type.
        bytes[start] = 0;
        // Masking to 7 bits keeps byte 0 at 0 or above, so it can never equal the -128 or -127
        // markers that the accessors treat as a redirect.
        bytes[start] |= (((type) & 127) << 0);
        // Flag bits: 64 = no name, 128 = no description, 32 = no key name.
        bytes[start + 1] = 31;
        // The third header byte is set to all ones. Within this class, the only other use of this
        // byte is writeContent copying it out verbatim.
        bytes[start + 2] = -1;
        // Flag 64 tells every later reader to skip the name entirely. It is OR-ed onto the
        // starting flag value, so the other bits set above are kept.
        if (name == null) {
            bytes[start + 1] |= 64;
        } else {
            // The prefix is written before the body so readers can find the body's end. For a big
            // name the prefix is 8, matching the id slot.
            writeVarInt(bytes, start + offsetLengthName, lengthName);
            if (bigName) {
                long ownerId = owner.getPageId();
                // The long string is stored separately under the owner's page id and only its id
                // goes into the record. The page buffer is fetched again for that write instead of
                // reusing the local array, the same way the setters refetch after string-store
                // calls.
                long stringId = NamedEntryOp.writeString(session, ownerId, name);
                PageHandle.writeLong56(page.getBytesForWrite(), start + offsetName, stringId);
            } else {
                PageHandle.writeString(bytes, start + offsetName, name);
            }
        }
        // The description is never written at creation, so its absent bit is set whatever the
        // arguments were.
        bytes[start + 1] |= 128;
        // Options follows the two one-byte reference placeholders; getOptionBits reads it back.
        writeVarInt(bytes, start + offsetOptions, options);
        if (keyName == null) {
            bytes[start + 1] |= 32;
        } else if (bigKeyName) {
            long ownerId = owner.getPageId();
            long stringId = NamedEntryOp.writeString(session, ownerId, keyName);
            PageHandle.writeLong56(page.getBytesForWrite(), start + offsetKeyName, stringId);
        } else {
            PageHandle.writeString(bytes, start + offsetKeyName, keyName);
        }
        // The wrapper points at the new slot. Both references still hold whatever the two reserved
        // bytes contain, since create writes nothing there.
        return new MetadataValueIndex(page, slot);
    }

    /**
     * The owner node is slot 0 of the page that owns this record's page.
     */
    public AbstractNodeDocument getOwningDocument() {
        // The owner's page id comes from getOwnerId. The document is always taken from slot 0 of
        // that page, whatever slot this record occupies.
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }

    /**
     * Reads the name field.
     *
     * @return the name, or null when none is stored.
     */
    public String readName() {
        // Takes the read lock and then flushes the session before reading any page bytes. Every
        // public getter in this class starts with the same two calls in this order.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        // slotOffset locates this slot's table entry: the record's start is the short stored there
        // and its end is the short two bytes before it.
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An empty byte range means the slot was freed. The error names the class and the page and
        // slot so the stale handle can be traced.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // The slot may only hold a reference to the record.
        if (bytes[start] <= -127) {
            // Marker -128 stores the target as the base id plus a zigzag varlong written right
            // after the marker. Marker -127 takes the target from getReferencePage. Only one hop
            // is followed: the target slot is then read as a real record.
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            // The redirect target's slot number must stay below the short held at a fixed offset
            // of the target page.
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Flag 64 means no name is stored, so the method returns before reading any length prefix.
        if ((bytes[start + 1] & 64) != 0) {
            return null;
        }
        int fs = start;
        // Skip the header bytes.
        fs += 3;
        // name length.
        int stringlength = readVarInt(bytes, fs);
        // Example: a 5-byte inline name with a 1-byte prefix starts at start+4 and ends at
        // start+9, which is the exclusive end passed to readString.
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // A leading zero byte marks the id of a separately stored string.
        if (bytes[fs] == 0 && stringend > fs) {
            // An out-of-line id always occupies exactly 8 bytes, so any other body length with a
            // leading zero means the record is corrupt.
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, fs);
            // The body holds only an id here, and the text is fetched from the session's separate
            // string storage.
            return readString(getSession(), stringId);
        }
        // An inline name is decoded straight from the record bytes between the body start and
        // stringend.
        return PageHandle.readString(bytes, fs, stringend);
    }

    /**
     * Sets the name field.
     *
     * @param value
     *            the new name, or null to remove it.
     */
    public void writeName(String value) {
        // Takes the write lock. Unlike the getters, the setters do not flush the session before
        // reading the slot.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // Same one-hop redirect as the getters, but through getBytesForWrite, because the resolved
        // record is about to be changed.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // oldlen stays 0 and fo stays 0 when no name exists yet. Both values steer the branches
        // below: fo 0 means compute the insertion point, oldlen 0 means nothing to remove.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // An absent name has its flag cleared right away, before any bytes exist. The code below
        // then inserts a field of the new size at the name's position.
        if ((bytes[start + 1] & 64) != 0) {
            bytes[start + 1] &= ~64;
        } else {
            int fs = start;
            fs += 3;
            // name length.
            fo = fs;
            // For an existing name, oldlen covers the prefix plus the body, so resizing treats
            // both as one field.
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // A leading zero with a nonzero length marks an out-of-line id. It is remembered so it
            // can be reused, overwritten or released below.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        // Removing the name sets its flag, cuts the whole old field and releases any separately
        // stored text, so no id is left pointing at stored text.
        if (value == null) {
            bytes[start + 1] |= 64;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getObjectId(), wasBigString);
            }
        } else {
            // The name is the first field, so without an old name its insertion point is always
            // start+3.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The threshold here is a quarter of getSession().getPageSize(). Example: with a limit of 4096,
            // names over 1024 bytes go out of line and take 8 bytes plus the prefix.
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // len becomes the total field size. Example: a 10-byte inline name with a 1-byte
            // prefix needs 11 bytes; if the old field was 6 bytes, insertGap adds 5 at fo.
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // Shrinking cuts bytes at the field's start; the new prefix and body are then
                // written over what remains, so the cut position does not matter.
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // The record may have moved; reload it.
                    int relative = fo - start;
                    // getPage and getSlot are read again and the redirect is followed again, since
                    // the move may have changed either the page or the slot that holds the record.
                    slotpage = getPage();
                    bytes = slotpage.getBytesForWrite();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                        slotpage = pageAt(refps);
                        bytes = slotpage.getBytesForWrite();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            // The prefix always holds the body length (8 for an id), written before the body so
            // its size matches what was reserved.
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // A big name replacing a big name keeps the same id and overwrites the stored
                // text, so the 8 id bytes already in the record stay as they are.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getObjectId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getObjectId(), value);
                    // A new out-of-line string is written first, and its id goes into a freshly
                    // fetched page buffer at the body position.
                    PageHandle.writeLong56(slotpage.getBytesForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // A big name becoming inline releases the old stored string, then refetches
                    // the buffer before writing the inline text.
                    releaseString(getSession(), getObjectId(), wasBigString);
                    bytes = slotpage.getBytesForWrite();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Follows writeName's steps without taking the write lock, and when value is null it only
     * removes the inline bytes. Being private, it is called only from readFields while a record
     * built by readIndex is filled in.
     */
    private void storeName(String value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // On a fresh record from readIndex the name flag is clear, so this branch measures the
        // placeholder bytes already reserved as the old field.
        if ((bytes[start + 1] & 64) != 0) {
            bytes[start + 1] &= ~64;
        } else {
            int fs = start;
            fs += 3;
            // name length.
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        // Null only sets the absent flag and drops the old bytes. No separately stored text is
        // released on this path.
        if (value == null) {
            bytes[start + 1] |= 64;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The quarter-page rule matches create and writeName, so a name read back from a
            // stream lands inline or out of line just as a locally set one would.
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // Growing past the reserved bytes may move the record. The same relative-offset
                // reload as in writeName recovers the name's position.
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // The record may have moved; reload it.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getBytesForWrite();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                        slotpage = pageAt(refps);
                        bytes = slotpage.getBytesForWrite();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            // The new length prefix goes at fo and the body right after it, inside a field whose
            // size now matches len.
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getObjectId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getObjectId(), value);
                    PageHandle.writeLong56(slotpage.getBytesForWrite(), fo, stringId);
                }
            } else {
                // An inline value replacing an out-of-line one releases the stored string, then
                // writes the text into a refetched buffer.
                if (wasBigString != 0) {
                    releaseString(getSession(), getObjectId(), wasBigString);
                    bytes = slotpage.getBytesForWrite();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Reads the description field.
     *
     * @return the description, or null when none is stored.
     */
    public String getDescription() {
        // Read lock and flush come first, as in every public getter, before the slot is resolved.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Flag 128 means no description is stored, so null is returned without skipping the name.
        if ((bytes[start + 1] & 128) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        // Skip the name.
        if ((bytes[start + 1] & 64) == 0) {
            // varIntSizeAt measures the name's prefix in place and readVarInt gives the body
            // length, so their sum skips the whole name field. Example: a 1-byte prefix and a
            // 12-byte body skip 13 bytes, whether the body is text or an 8-byte id.
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // description length.
        int stringlength = readVarInt(bytes, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // A leading zero byte inside a nonempty body marks the id of a separately stored
        // description, which must be 8 bytes long.
        if (bytes[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        }
        // An inline description is decoded straight from the record bytes between the body start
        // and stringend.
        return PageHandle.readString(bytes, fs, stringend);
    }

    /**
     * Sets the description field.
     *
     * @param value
     *            the new description, or null to remove it.
     */
    public void setDescription(String value) {
        // Same resolve-and-redirect steps as writeName. The description's position depends on
        // whether a name is present, so it is recomputed on every call.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // An absent description has its flag cleared now and gets its bytes inserted at the
        // computed position below.
        if ((bytes[start + 1] & 128) != 0) {
            bytes[start + 1] &= ~128;
        } else {
            int fs = start;
            fs += 3;
            // The name is skipped by prefix plus body length to reach the description field.
            if ((bytes[start + 1] & 64) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix plus the body, so resizing replaces the whole old field,
            // length included.
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            // Removing the description sets flag 128, cuts its bytes and releases any out-of-line
            // text it pointed to.
            bytes[start + 1] |= 128;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getObjectId(), wasBigString);
            }
        } else {
            // Without an old description the insertion point is just after the name field, or at
            // start+3 when there is no name.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((bytes[start + 1] & 64) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Example: with a page size of 16384 the limit is 4096 bytes. A 5000-byte description
            // is stored as an 8-byte id plus its prefix, so it never crowds out the page.
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // A shorter description removes the surplus bytes, and the remaining bytes are
                // overwritten by the new prefix and body.
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // The record may have moved; reload it.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getBytesForWrite();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                        slotpage = pageAt(refps);
                        bytes = slotpage.getBytesForWrite();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    // The old id is reused: overwriteString replaces the stored text, so the id
                    // bytes already in the record remain valid.
                    overwriteString(getSession(), getObjectId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getObjectId(), value);
                    PageHandle.writeLong56(slotpage.getBytesForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Switching from out-of-line to inline releases the old string before writing,
                    // and refreshes the buffer first.
                    releaseString(getSession(), getObjectId(), wasBigString);
                    bytes = slotpage.getBytesForWrite();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Has the same steps as setDescription without the write lock, and does not release stored
     * text on null. Being private, it is called only from readFields.
     */
    private void storeDescription(String value) {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // A clear flag 128 on a readIndex record means a reserved placeholder exists, which this
        // branch measures as the old field.
        if ((bytes[start + 1] & 128) != 0) {
            bytes[start + 1] &= ~128;
        } else {
            int fs = start;
            fs += 3;
            if ((bytes[start + 1] & 64) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            fo = fs;
            int stringlength = readVarInt(bytes, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 128;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                // The insertion point follows the name field when one is present, matching the
                // order getDescription reads.
                if ((bytes[start + 1] & 64) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The same quarter-page threshold as the other string fields decides inline versus
            // out-of-line storage.
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // Growing the field may relocate the record; the relative offset keeps fo correct
                // afterwards.
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // The record may have moved; reload it.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getBytesForWrite();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                        slotpage = pageAt(refps);
                        bytes = slotpage.getBytesForWrite();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            // The length prefix always holds the stored body size, 8 for an out-of-line id.
            writeVarInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getObjectId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getObjectId(), value);
                    PageHandle.writeLong56(slotpage.getBytesForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(getSession(), getObjectId(), wasBigString);
                    bytes = slotpage.getBytesForWrite();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Returns the referenced index.
     *
     * @return the index, or null when no reference is stored.
     */
    public Index getDelegate() {
        // Resolves the slot, skips any name and description, then decodes the first reference. The
        // returned index is built from this record's base id plus the stored difference.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        // Each present string field is skipped by its prefix size plus its body length. Absent
        // fields have no bytes, so only their flags are checked.
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // A stored 0 means no index is referenced. The setters never write 0 for a real target,
        // since they assert the difference is nonzero.
        long d = readVarLong(bytes, fs);
        if (d == 0) {
            return null;
        }
        // The reference is stored as a zigzag encoded id difference.
        long diff = zigzagDecode(d);
        // The target id is relative to this record's base id; pageAt and slotOf split it into the
        // page and slot to wrap.
        long id = getBaseId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Sets the referenced index.
     *
     * @param value
     *            the new index, or null to clear the reference.
     */
    public void setIndex(Index value) {
        // Replaces the index reference with a zigzag-encoded difference of base ids, resizing the
        // varlong in place when its byte count changes.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fo = fs;
        // The old field size is measured from the bytes as they stand, so a varlong of any width
        // can be replaced.
        oldlen = varLongSizeAt(bytes, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = (value.getBaseId() - getBaseId());
            // A zero difference would encode as 0, which readers treat as no reference, so a
            // target sharing this record's base id is rejected by assertion.
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            // With the usual zigzag mapping a difference of -1 becomes 1 and +1 becomes 2, so
            // small moves in either direction keep the varlong short.
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        // Example: changing from no reference (one byte for 0) to a difference needing two bytes
        // inserts one byte at fo.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                // The record may have moved; reload it.
                int relative = fo - start;
                // After a move the page, slot and redirect are resolved again, and fo is rebuilt
                // from its offset relative to the record start.
                slotpage = getPage();
                bytes = slotpage.getBytesForWrite();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getBytesForWrite();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        // The varlong is written last, into a field now sized to exactly varLongSize(d) bytes.
        writeVarLong(bytes, fo, d);
    }

    /**
     * Returns the referenced index after preparing its page.
     *
     * @return the index, or null when no reference is stored.
     */
    public Index getBtree() {
        // Decodes the same index reference as getDelegate, with the same read lock, flush and
        // field skipping.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // A stored 0 returns null before any page is touched.
        long d = readVarLong(bytes, fs);
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getBaseId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // The target's page is marked writable before wrapping. This is the only getter here that
        // calls markWritable.
        idpage.markWritable();
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Returns the referenced parent node.
     *
     * @return the parent node, or null when no reference is stored.
     */
    public AbstractNodeDocument getParentNode() {
        // The parent reference is the second varlong, so the index reference is skipped by its own
        // encoded size.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // varLongSizeAt measures the index reference in place without decoding it.
        fs += varLongSizeAt(bytes, fs);
        long d = readVarLong(bytes, fs);
        // Zero means no parent node is recorded.
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getBaseId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // The parent is wrapped as a document node at the decoded page and slot.
        return AbstractNodeDocument.fromPage(idpage, idslot);
    }

    /**
     * Sets the referenced parent node.
     *
     * @param value
     *            the new parent node, or null to clear the reference.
     */
    public void attachTo(AbstractNodeDocument value) {
        // Works like setIndex but on the second varlong, after skipping the index reference's
        // encoded size.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fo = fs;
        // The current parent field's width is measured so the replacement can grow or shrink it.
        oldlen = varLongSizeAt(bytes, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = (value.getBaseId() - getBaseId());
            // A zero difference would read back as no parent, so a parent with this record's base
            // id is rejected by assertion.
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        // Only the byte count difference is removed or inserted; the new varlong then overwrites
        // the field.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                // The record may have moved; reload it.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getBytesForWrite();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getBytesForWrite();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        // The encoded difference is written last, after the field has been resized to fit it.
        writeVarLong(bytes, fo, d);
    }

    /**
     * Returns the integer field that follows the two references.
     *
     * @return the stored value.
     */
    public int getOptionBits() {
        // The options field sits after both string fields and both references, each skipped by its
        // encoded size.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // The two references are skipped without decoding them, since only their widths matter
        // here.
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);
        // The value is read as a varint, matching writeVarInt in create and setOptionBits.
        return readVarInt(bytes, fs);
    }

    /**
     * Sets the integer field that follows the two references.
     *
     * @param value
     *            the new value.
     */
    private void setOptionBits(int value) {
        // Resizes the options varint in place without taking a lock. Being private, it is called
        // only from readFields.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);
        fo = fs;
        // The old width is measured from the stored bytes, so a value of a different varint size
        // still fits after resizing.
        oldlen = varIntSizeAt(bytes, fo);
        int len = varIntSize(value);
        // Example: if the stored value takes one byte and the new one needs two, one byte is
        // inserted at fo before writing.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(bytes, slot, fo, len - oldlen)) {
                // The record may have moved; reload it.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getBytesForWrite();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                    slotpage = pageAt(refps);
                    bytes = slotpage.getBytesForWrite();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
        }
        // Written after the resize so the field holds exactly varIntSize(value) bytes.
        writeVarInt(bytes, fo, value);
    }

    /**
     * Returns the key name stored at the end of the record.
     *
     * @return the key name, or null when none is stored.
     */
    public String getKeyName() {
        // The key name is the last field and has no prefix, so its length is the distance from the
        // field start to the record end.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Flag 32 means no key name is stored, and null is returned before any field is skipped.
        if ((bytes[start + 1] & 32) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);
        // The options varint is skipped by its width, which leaves fs at the key name's first
        // byte.
        fs += varIntSizeAt(bytes, fs);
        // The key name runs to the end of the record.
        int stringend = end;
        // A leading zero byte in a nonempty tail marks an out-of-line id, which must fill exactly
        // 8 bytes up to the end.
        if (bytes[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(bytes, fs);
            return readString(getSession(), stringId);
        }
        // An inline key name is decoded from the key name's first byte up to the record's end.
        return PageHandle.readString(bytes, fs, stringend);
    }

    /**
     * Sets the key name stored at the end of the record.
     *
     * @param value
     *            the new key name, or null to remove it.
     */
    private void storeKeyName(String value) {
        // Like the other string setters, but without a length prefix: the field's size is its
        // body, ending at the record end. Being private, it is called only from readFields, with
        // no lock.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytesForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytesForWrite();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // An absent key name has its flag cleared now. Its bytes are inserted at the end of the
        // record below.
        if ((bytes[start + 1] & 32) != 0) {
            bytes[start + 1] &= ~32;
        } else {
            int fs = start;
            fs += 3;
            if ((bytes[start + 1] & 64) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            if ((bytes[start + 1] & 128) == 0) {
                fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
            }
            fs += varLongSizeAt(bytes, fs);
            fs += varLongSizeAt(bytes, fs);
            fs += varIntSizeAt(bytes, fs);
            fo = fs;
            // Without a prefix, the old length is derived from end, so the record's end marks
            // where the key name stops.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            // Removing the key name sets flag 32 and trims the tail. Separately stored text is not
            // released on this path.
            bytes[start + 1] |= 32;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
        } else {
            // Without an old key name, the insertion point is computed after the options varint,
            // which is the end of the record.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((bytes[start + 1] & 64) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                if ((bytes[start + 1] & 128) == 0) {
                    fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
                }
                fs += varLongSizeAt(bytes, fs);
                fs += varLongSizeAt(bytes, fs);
                fs += varIntSizeAt(bytes, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getSession().getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // Example: replacing a 4-byte key name with a 9-byte one inserts 5 bytes at fo. No
            // prefix is written, since the length follows from the record end.
            if (len < oldlen) {
                removeRange(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(bytes, slot, fo, len - oldlen)) {
                    // The record may have moved; reload it.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getBytesForWrite();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = PageHandle.readShort(bytes, offset);
                    end = PageHandle.readShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
                        slotpage = pageAt(refps);
                        bytes = slotpage.getBytesForWrite();
                        slot = slotOf(refps);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                            throw new AssertionError(slot);
                        }
                        offset = slotOffset(bytes, slot);
                        start = PageHandle.readShort(bytes, offset);
                        end = PageHandle.readShort(bytes, offset - 2);
                        if (!assertionsDisabled && end <= start) {
                            throw new AssertionError();
                        }
                    }
                    fo = start + relative;
                }
            }
            if (bigString) {
                if (wasBigString != 0) {
                    // The existing id stays in the record and only its stored text is replaced.
                    overwriteString(getSession(), getObjectId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getObjectId(), value);
                    PageHandle.writeLong56(slotpage.getBytesForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The old stored string is released before inline bytes replace its id, and
                    // the buffer is fetched again.
                    releaseString(getSession(), getObjectId(), wasBigString);
                    bytes = slotpage.getBytesForWrite();
                }
                PageHandle.writeString(bytes, fo, value);
            }
        }
    }

    /**
     * Releases the separately stored strings of this record.
     */
    public void onBeforeDelete() {
        // Releases every separately stored string the record references: the name, the description
        // and the key name. It takes no lock itself, and resolves the slot and redirect like the
        // accessors.
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // fs starts just past the three header bytes, and each check uses the flag byte to tell
        // whether a field is present.
        int fs = start + 3;
        if ((bytes[start + 1] & 64) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(bytes, fs);
            stringstart += varIntSize(stringlength);
            // Only a nonempty body with a leading zero holds an id; inline names need no release.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(getSession(), getObjectId(), stringId);
            }
        }
        // The name is skipped only after its release check, so fs reaches the description with the
        // name's full width consumed.
        if ((bytes[start + 1] & 64) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        if ((bytes[start + 1] & 128) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(bytes, fs);
            stringstart += varIntSize(stringlength);
            // The description is checked the same way: an 8-byte body with a leading zero is
            // released from the string store.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(getSession(), getObjectId(), stringId);
            }
        }
        if ((bytes[start + 1] & 128) == 0) {
            fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
        }
        // Both references and the options varint are skipped by width, leaving fs at the key name.
        fs += varLongSizeAt(bytes, fs);
        fs += varLongSizeAt(bytes, fs);
        fs += varIntSizeAt(bytes, fs);
        if ((bytes[start + 1] & 32) == 0) {
            int stringstart = fs;
            // The key name's length comes from the record end, since it carries no prefix.
            int stringlength = end - stringstart;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(getSession(), getObjectId(), stringId);
            }
        }
    }

    /**
     * Writes the three header bytes verbatim, then each present string, the options and the key
     * name, then writeExtra. The two references are not written, so the stream carries only the
     * header, strings and options.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        PageHandle slotpage = getPage();
        byte[] bytes = slotpage.getBytes();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? (getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : getReferencePage();
            slotpage = pageAt(refps);
            bytes = slotpage.getBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int fs = start;
        // The three header bytes.
        int value = bytes[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = bytes[fs];
        serializer.writeByte((byte) value1);
        fs++;
        int value2 = bytes[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // The name is read through readName, which resolves the slot again and takes the read
        // lock, rather than decoding the bytes here.
        if ((bytes[start + 1] & 64) == 0) {
            String name = readName();
            serializer.writeString(name);
        }
        // A description is written only when flag 128 is clear, so the reader uses the same flag
        // to decide whether to expect one.
        if ((bytes[start + 1] & 128) == 0) {
            String description = getDescription();
            serializer.writeString(description);
        }
        {
            // Options are always written, with no flag, because the field always exists in the
            // record.
            int options = getOptionBits();
            serializer.writeInt(options);
        }
        // The key name is written only when flag 32 is clear, matching the condition in
        // readFields.
        if ((bytes[start + 1] & 32) == 0) {
            String keyName = getKeyName();
            serializer.writeString(keyName);
        }
        // writeExtra comes last, so readFields must call readExtra after the key name to stay in
        // step with the stream.
        writeExtra(serializer);
    }

    /**
     * Rebuilds a record from a stream: reads the header, allocates a minimal record under the
     * deserializer's current owner, copies the header in, then lets readFields grow each field to
     * its real size.
     */
    public MetadataValueIndex readIndex(BinaryInput deserializer) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // The size reserves 3 header bytes, one placeholder byte for each present name or
        // description, and one byte each for the two references and options. Example: with name
        // and description present the record starts at 8 bytes. No key name bytes are reserved.
        int len = 3;
        if ((flags[1] & 64) == 0)
            len += 1;
        if ((flags[1] & 128) == 0)
            len += 1;
        len += 1;
        len += 1;
        len += 1;
        // The record is allocated near the owner's page that the deserializer currently tracks, as
        // create does with its owner argument.
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = NamedEntryOp.loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] bytes = page.getBytesForWrite();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        // Copying the flags as read makes the new record's presence bits match the stream, so each
        // store method finds a clear flag and grows its placeholder.
        for (int i = 0; i < numflags; i++) {
            bytes[start + i] = flags[i];
        }
        MetadataValueIndex object = new MetadataValueIndex(page, slot);
        MetadataValueIndexRecord store = object;
        // Fields are filled through the new object after the header is in place, since every store
        // method reads the flags to find its offset.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads the fields in exactly the order writeContent writes them: name, description, options,
     * key name, then the extra data. Each one is stored by a method that resizes the field in
     * place.
     */
    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        if ((flags[1] & 64) == 0) {
            String value = deserializer.readString();
            // storeName grows the one-byte placeholder into the full name field, going out of line
            // when the text exceeds a quarter page.
            storeName(value);
        }
        if ((flags[1] & 128) == 0) {
            String value = deserializer.readString();
            storeDescription(value);
        }
        {
            int value = deserializer.readInt();
            // Options are always present in the stream, so they are read without checking a flag.
            setOptionBits(value);
        }
        if ((flags[1] & 32) == 0) {
            String value = deserializer.readString();
            // The key name is appended at the record end, where its length follows from the record
            // end.
            storeKeyName(value);
        }
        // Extra data comes last, matching the writeExtra call at the end of writeContent.
        readExtra(deserializer);
    }
}
