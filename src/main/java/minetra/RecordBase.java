/*
 * Stores a full-text index definition as one variable-length record in a page slot, and reads and
 * rewrites its fields in place. Every accessor finds the record's bounds through the slot
 * directory and follows a one-step redirect if the record has moved. It then walks the fields in a
 * fixed order: a three-byte header, an optional name and description, two zigzag-delta references,
 * an option varint, an optional key name, and an optional analyzer name that runs to the record's
 * end. Flag bits in the second header byte say which strings are absent, so each offset depends on
 * every earlier field. create and deserializeFullTextIndex build records, writeContent and
 * readFields serialize them, and onBeforeDelete frees any out-of-line strings.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class RecordBase extends NamedEntryOp {
    /**
     * True when assertions are disabled for this class. Every AssertionError below is guarded by
     * !assertionsDisabled14, so those checks run only with assertions enabled, while the
     * OBJECT_DEAD exceptions are thrown either way.
     */
    public static final boolean assertionsDisabled14;
    
    static {
        // Evaluated once, when the class is initialized, from the assertion status of the class
        // that ClassLiteral looks up, so later changes to assertion settings do not affect these
        // checks.
        assertionsDisabled14 = !ClassLiteral.getClass("minetra/RecordBase").desiredAssertionStatus();
    }

    public RecordBase(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a new record on the owner's page and writes it in the layout the accessors read. A
     * first pass sums len: 3 header bytes; for each non-null prefixed string, its length varint
     * plus its stored size, capped at 8 when out of line; one byte for each reference; the option
     * varint; and the analyzer name with no prefix. For example, with only a name whose
     * getStringSize is 10 and a one-byte varint, offsetNameInternal is 4 and the name field fills
     * offsets 3 to 13.
     */
    public static MetadataFullTextIndex create(final AbstractNodeDocument owner, final int type, final String nameInternal, final int optionsInternal, final String keyName, final String analyzerClassName) {
        final AbstractSession session = owner.getSession();
        int len = 3;
        int offsetNameInternal = len;
        boolean bigNameInternal = false;
        int lengthNameInternal = 0;
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // A string whose encoded size exceeds getPageSize()/5 is kept out of line, and only 8
            // bytes are reserved for its id. With a page size of 4096 the limit is 819, so an
            // 820-byte name goes out of line and an 819-byte name stays inline.
            if (lengthNameInternal > session.getPageSize() / 5) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // No bytes are reserved for a description, because create always flags it as absent. The
        // first reference therefore starts right after the name, or right after the header when
        // the name is null.
        int offsetDescription = len;
        // Each reference gets a single byte here. setIndex and attachTo later resize the field
        // with insertGap or removeRange when the encoded delta needs a different varlong length.
        final int offsetIndexImpl = len;
        ++len;
        final int offsetDomContext = len;
        ++len;
        final int offsetOptionsInternal = len;
        // This varint is the one getOptionBits reads and setOptionBits rewrites.
        len += varIntSize(optionsInternal);
        int offsetKeyName = len;
        boolean bigKeyName = false;
        int lengthKeyName = 0;
        int offsetlengthKeyName = len;
        if (keyName != null) {
            lengthKeyName = PageHandle.getStringSize(keyName);
            if (lengthKeyName > session.getPageSize() / 5) {
                bigKeyName = true;
                lengthKeyName = 8;
            }
            len += varIntSize(lengthKeyName);
            offsetKeyName = len;
            len += lengthKeyName;
        }
        // The analyzer name is the last field and gets no length varint. Readers take its length
        // from the slot's end offset, so only the stored bytes are counted.
        final int offsetAnalyzerClassName = len;
        boolean bigAnalyzerClassName = false;
        int lengthAnalyzerClassName = 0;
        if (analyzerClassName != null) {
            lengthAnalyzerClassName = PageHandle.getStringSize(analyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 5) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }
        // allocate returns one id; loadPage gets the page from it and slotOf gets the slot, and
        // the slot directory entry then gives the record's start offset within the page buffer.
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] bytes = page.getDataForUpdate();
        final int offset = slotOffset(bytes, slot);
        final int start = PageHandle.readShort(bytes, offset);
        // flag byte start + 1 marks absent fields: 0x40 name, 0x80 description, 0x20 key name, 0x10 analyzer
        bytes[start] = 0;
        // Only the low seven bits of type are kept, so this byte is always between 0 and 127. It
        // can therefore never equal the -128 or -127 values that the accessors treat as redirect
        // markers.
        bytes[start] |= (byte)((type & 0x7F) << 0);
        // The absence bits are ORed onto this starting value below, one bit per null string
        // argument. Readers test only those four high bits to decide which fields to skip.
        bytes[start + 1] = 15;
        bytes[start + 2] = -1;
        if (nameInternal == null) {
            bytes[start + 1] |= 0x40;
        }
        else {
            writeVarInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
            // For an out-of-line name, writeString stores the text elsewhere and its id fills the
            // 8 reserved bytes. Readers treat a non-empty stored value whose first byte is 0 as
            // such an id.
            if (bigNameInternal) {
                final long ownerId = owner.getPageId();
                final long stringId = writeString(session, ownerId, nameInternal);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetNameInternal, stringId);
            }
            else {
                PageHandle.writeString(bytes, start + offsetNameInternal, nameInternal);
            }
        }
        // The description is marked absent on every created record. setDescription clears this bit
        // and inserts the field later, shifting the references and everything after them.
        bytes[start + 1] |= 0x80;
        writeVarInt(bytes, start + offsetOptionsInternal, optionsInternal);
        if (keyName == null) {
            bytes[start + 1] |= 0x20;
        }
        else {
            writeVarInt(bytes, start + offsetlengthKeyName, lengthKeyName);
            if (bigKeyName) {
                final long ownerId2 = owner.getPageId();
                final long stringId2 = writeString(session, ownerId2, keyName);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetKeyName, stringId2);
            }
            else {
                PageHandle.writeString(bytes, start + offsetKeyName, keyName);
            }
        }
        // The analyzer name is written straight at its offset with no length prefix, inline or as
        // an id, and its last byte is the record's last byte.
        if (analyzerClassName == null) {
            bytes[start + 1] |= 0x10;
        }
        else if (bigAnalyzerClassName) {
            final long ownerId3 = owner.getPageId();
            final long stringId3 = writeString(session, ownerId3, analyzerClassName);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAnalyzerClassName, stringId3);
        }
        else {
            PageHandle.writeString(bytes, start + offsetAnalyzerClassName, analyzerClassName);
        }
        // The returned accessor addresses the same page and slot that the bytes were just written
        // into.
        return new MetadataFullTextIndex(page, slot);
    }
    
    /**
     * Returns the document in slot 0 of the page that owns this object's page. No lock is taken.
     */
    public AbstractNodeDocument getOwningDocument() {
        final long id = this.getOwnerId();
        final PageHandle page = this.getSession().getPage(id);
        final int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }
    
    /**
     * Returns the name under a read lock with the page pinned, or null when bit 0x40 is set. The
     * name is the first field after the three header bytes, so no earlier field has to be skipped.
     * A non-empty value whose first byte is 0 is an out-of-line id and is fetched through
     * readString; any other value is decoded inline from fo up to fo plus the varint length.
     */
    public String readName() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        // An end offset at or before the start marks a freed slot. Access then fails with
        // OBJECT_DEAD, whose message carries the class name, page id and slot of this accessor.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        // Byte values -128 and -127 mark a redirect. With -128, the target follows as a zigzag
        // varlong delta from the base id. With -127, getObjectId() gives the target. All field
        // offsets below come from the target record.
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            // In the redirect target page, the slot must be below the short stored at byte 27 of
            // that page, and the target record must be live. Both checks run only with assertions
            // enabled.
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x40) != 0x0) {
            return null;
        }
        int fo = start;
        fo += 3;
        final int stringlength = readVarInt(bytes, fo);
        final int stringlengthlength = varIntSize(stringlength);
        fo += stringlengthlength;
        final int stringend = fo + stringlength;
        if (bytes[fo] == 0 && stringend > fo) {
            // An out-of-line id always occupies exactly the 8 reserved bytes, so a leading zero
            // byte with any other field length trips this check.
            if (!RecordBase.assertionsDisabled14 && stringend - fo != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(bytes, fo);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(bytes, fo, stringend);
        }
    }
    
    /**
     * Replaces the name under a write lock, resolving a redirect first. When a name is present, it
     * measures the old field as oldlen (varint plus stored bytes) and remembers any out-of-line
     * id. A null value then marks the name absent and removes the field; any other value resizes
     * the field and writes the varint and value. Example with one-byte varints: an inline 20-byte
     * name gives oldlen 21, and a 5-byte replacement needs 6, so removeRange cuts 15 bytes at fo.
     */
    public void writeName(final String value) {
        this.ensureWriteLock();
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        // When the name was absent, the bit is cleared at once and fo stays 0. Later this means a
        // new field is inserted at start + 3 with oldlen 0.
        if ((bytes[start + 1] & 0x40) != 0x0) {
            bytes[start + 1] &= ~0x40;
        }
        else {
            fo = start;
            fo += 3;
            final int stringlength = readVarInt(bytes, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // A leading zero byte in a non-empty value means an out-of-line id. Keeping
            // wasBigString lets the code below overwrite or release that string instead of leaving
            // it allocated.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            // The old id is released only after the record bytes that referred to it have been
            // removed.
            if (wasBigString != 0) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
            }
            return;
        }
        if (fo == 0) {
            fo = start;
            fo += 3;
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // Above a fifth of getSession().getPageSize(), only an 8-byte id is stored in the record.
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        // Shrinking cuts the surplus at fo, so the field's head stays where the new varint goes.
        // Growing inserts the shortfall at fo. Equal sizes leave the bytes in place and only
        // rewrite them.
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            // The field's position inside the record does not change. For example, fo 143 with
            // start 140 gives relative 3, which is then added to the newly read start.
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            // Old and new are both out of line, so the field is still the varint plus 8 bytes and
            // no resize happened. overwriteString replaces the text behind the existing id, and
            // the id stays in the record unchanged.
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                // Inline to out of line: a new string is written and its id fills the 8 bytes that
                // were just sized for it.
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            // Out of line to inline: the old string is released before the new text is written
            // into the record.
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Same steps as writeName but without taking a lock; readFields uses it to fill a newly
     * allocated record. On null it only sets 0x40 and removes the old bytes; this path does not
     * call releaseString.
     */
    private void writeNameUnlocked(final String value) {
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x40) != 0x0) {
            bytes[start + 1] &= ~0x40;
        }
        else {
            fo = start;
            fo += 3;
            final int stringlength = readVarInt(bytes, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        if (fo == 0) {
            fo = start;
            fo += 3;
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Returns the description, or null when bit 0x80 is set. Its offset is start + 3, plus the
     * name's varint size and stored length when the name is present, so it relies on the 0x40 bit
     * matching the bytes.
     */
    public String getDescription() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x80) != 0x0) {
            return null;
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            // The varint size plus the decoded length skips a whole prefixed string. For example,
            // a one-byte varint holding 12 advances fo by 13, and an out-of-line name always
            // advances by its varint size plus 8.
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        final int stringlength = readVarInt(bytes, fo);
        final int stringlengthlength = varIntSize(stringlength);
        fo += stringlengthlength;
        final int stringend = fo + stringlength;
        if (bytes[fo] == 0 && stringend > fo) {
            if (!RecordBase.assertionsDisabled14 && stringend - fo != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(bytes, fo);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(bytes, fo, stringend);
        }
    }
    
    /**
     * Uses the same scheme as writeName for the field after the name. The old field is measured,
     * then either removed for null or resized and rewritten, with out-of-line ids reused, released
     * or overwritten as the sizes require.
     */
    public void setDescription(final String value) {
        this.ensureWriteLock();
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x80) != 0x0) {
            bytes[start + 1] &= ~0x80;
        }
        else {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            final int stringlength = readVarInt(bytes, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
            }
            return;
        }
        // fo still 0 means the description was absent. Its insertion point is computed here by
        // skipping the name, so the new field lands just before the first reference.
        if (fo == 0) {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Lock-free counterpart of setDescription, used by readFields. The null path sets 0x80 and
     * removes the bytes without releasing any out-of-line string.
     */
    private void writeDescription(final String value) {
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x80) != 0x0) {
            bytes[start + 1] &= ~0x80;
        }
        else {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            final int stringlength = readVarInt(bytes, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        if (fo == 0) {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Reads the first reference after the optional strings as a zigzag varlong delta from this
     * object's base id. A stored 0 means no reference and returns null. Otherwise the delta is
     * decoded and added to getBaseId(), and the resulting id is split into page and slot for
     * Index.forSlot. setIndex writes this same field, and getBtree reads it too.
     */
    public Index getDelegate() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        final long d = readVarLong(bytes, fo);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        return Index.forSlot(idpage, idslot);
    }
    
    /**
     * Stores value as the first reference: null becomes 0, and any other value becomes the
     * zigzag-encoded difference of the two base ids. The field is resized to the new varlong
     * length before writeVarLong, so every later field shifts with it. Because 0 means null, a
     * target with the same base id cannot be encoded; the assertion rejects a zero difference when
     * enabled.
     */
    public void setIndex(final Index value) {
        this.ensureWriteLock();
        int oldlen = 0;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        // oldlen is measured from the stored varlong rather than assumed to be one byte, because
        // an earlier call may have widened the field.
        oldlen = varLongSizeAt(bytes, fo);
        long d;
        if (value == null) {
            d = 0L;
        }
        else {
            final long diff = value.getBaseId() - this.getBaseId();
            if (!RecordBase.assertionsDisabled14 && diff == 0L) {
                throw new AssertionError(diff);
            }
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // Written last, after the resize, so the varlong exactly fills the len bytes now reserved
        // at fo.
        writeVarLong(bytes, fo, d);
    }
    
    /**
     * Reads the same first-reference field as getDelegate and returns null when it holds 0. Unlike
     * getDelegate, it calls writeData() on the target page before building the Index accessor.
     */
    public Index getBtree() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        final long d = readVarLong(bytes, fo);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        idpage.writeData();
        return Index.forSlot(idpage, idslot);
    }
    
    /**
     * Skips the first reference by its varlong size, then reads the second one and decodes it the
     * same way, returning null for 0. The target is built with AbstractNodeDocument.fromPage;
     * attachTo writes this field.
     */
    public AbstractNodeDocument getParentNode() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        final long d = readVarLong(bytes, fo);
        if (d == 0L) {
            return null;
        }
        final long diff = zigzagDecode(d);
        final long id = this.getBaseId() + diff;
        final PageHandle idpage = pageAt(id);
        final int idslot = slotOf(id);
        return AbstractNodeDocument.fromPage(idpage, idslot);
    }
    
    /**
     * Writes the second reference the way setIndex writes the first: null stores 0, and any other
     * value stores the zigzag delta of the two base ids. The first reference is skipped by its
     * current size before oldlen is measured, so a resize here moves only the option varint and
     * the names.
     */
    public void attachTo(final AbstractNodeDocument value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        oldlen = varLongSizeAt(bytes, fo);
        long d;
        if (value == null) {
            d = 0L;
        }
        else {
            final long diff = value.getBaseId() - this.getBaseId();
            if (!RecordBase.assertionsDisabled14 && diff == 0L) {
                throw new AssertionError(diff);
            }
            d = zigzagEncode(diff);
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(bytes, fo, d);
    }
    
    /**
     * Returns the option varint, which follows both references. Every record has this field, so no
     * flag bit is checked before reading it.
     */
    public int getOptionBits() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        fo += varLongSizeAt(bytes, fo);
        return readVarInt(bytes, fo);
    }
    
    /**
     * Resizes the option varint to varIntSize(value) and rewrites it, without taking a lock; in
     * this class only readFields calls it. The key name and analyzer name move with any resize.
     */
    private void setOptionBits(final int value) {
        int oldlen = 0;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        fo += varLongSizeAt(bytes, fo);
        oldlen = varIntSizeAt(bytes, fo);
        final int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, value);
    }
    
    /**
     * Returns the key name, or null when bit 0x20 is set. It comes after the varint that
     * getOptionBits reads.
     */
    public String getKeyName() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x20) != 0x0) {
            return null;
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        fo += varLongSizeAt(bytes, fo);
        // Skips the varint read by getOptionBits.
        fo += varIntSizeAt(bytes, fo);
        final int stringlength = readVarInt(bytes, fo);
        final int stringlengthlength = varIntSize(stringlength);
        fo += stringlengthlength;
        final int stringend = fo + stringlength;
        if (bytes[fo] == 0 && stringend > fo) {
            if (!RecordBase.assertionsDisabled14 && stringend - fo != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(bytes, fo);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(bytes, fo, stringend);
        }
    }
    
    /**
     * Lock-free setter for the key name, used by readFields. Its offset is found by skipping the
     * name, the description, both references and the option varint. The null path sets 0x20 and
     * removes the old bytes; otherwise the length-prefixed value is resized and written, with the
     * same inline and out-of-line handling as writeName.
     */
    private void writeKeyName(final String value) {
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x20) != 0x0) {
            bytes[start + 1] &= ~0x20;
        }
        else {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            if ((bytes[start + 1] & 0x80) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            fo += varLongSizeAt(bytes, fo);
            fo += varLongSizeAt(bytes, fo);
            fo += varIntSizeAt(bytes, fo);
            final int stringlength = readVarInt(bytes, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        if (fo == 0) {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            if ((bytes[start + 1] & 0x80) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            fo += varLongSizeAt(bytes, fo);
            fo += varLongSizeAt(bytes, fo);
            fo += varIntSizeAt(bytes, fo);
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(bytes, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Returns the analyzer class name, or null when 0x10 is set, after skipping every earlier
     * field, including the key name when 0x20 is clear.
     */
    public String getAnalyzerClassName() {
        this.ensureReadLock();
        this.pinPage();
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x10) != 0x0) {
            return null;
        }
        int fo = start;
        fo += 3;
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        fo += varLongSizeAt(bytes, fo);
        fo += varLongSizeAt(bytes, fo);
        fo += varIntSizeAt(bytes, fo);
        // The key name is skipped by its prefix only when present; otherwise the analyzer name
        // starts right after the option varint.
        if ((bytes[start + 1] & 0x20) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        // the analyzer class name is the last field and runs to the end of the record
        final int stringend = end;
        // Out-of-line ids are detected as for the other strings, but the 8-byte length check here
        // uses the distance to the record's end.
        if (bytes[fo] == 0 && stringend > fo) {
            if (!RecordBase.assertionsDisabled14 && stringend - fo != 8) {
                throw new AssertionError();
            }
            final long stringId = PageHandle.readLong56(bytes, fo);
            return readString(this.getSession(), stringId);
        }
        else {
            return PageHandle.readString(bytes, fo, stringend);
        }
    }
    
    /**
     * Lock-free setter for the last field. Because there is no length prefix, oldlen is end - fo,
     * and the new size is just the stored string size or 8, with no varint added. Resizing at fo
     * therefore also moves the record's end to the end of the new value. Example: an old inline
     * value of 30 bytes replaced by a 12-byte one gives a removeRange of 18.
     */
    private void writeAnalyzerClassName(final String value) {
        int oldlen = 0;
        long wasBigString = 0L;
        int fo = 0;
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        if ((bytes[start + 1] & 0x10) != 0x0) {
            bytes[start + 1] &= ~0x10;
        }
        else {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            if ((bytes[start + 1] & 0x80) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            fo += varLongSizeAt(bytes, fo);
            fo += varLongSizeAt(bytes, fo);
            fo += varIntSizeAt(bytes, fo);
            if ((bytes[start + 1] & 0x20) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            // With no prefix, everything from fo to the record end is the old value.
            final int stringlength = end - fo;
            final int stringstart = fo;
            oldlen = stringlength;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] |= 0x10;
            if (oldlen != 0) {
                removeRange(bytes, slot, fo, oldlen);
            }
            return;
        }
        if (fo == 0) {
            fo = start;
            fo += 3;
            if ((bytes[start + 1] & 0x40) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            if ((bytes[start + 1] & 0x80) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
            fo += varLongSizeAt(bytes, fo);
            fo += varLongSizeAt(bytes, fo);
            fo += varIntSizeAt(bytes, fo);
            if ((bytes[start + 1] & 0x20) == 0x0) {
                fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
            }
        }
        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        if (len > this.getSession().getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen) {
            removeRange(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen && insertGap(bytes, slot, fo, len - oldlen)) {
            final int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataForUpdate();
            slot = this.getSlot();
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
            }
            if (bytes[start] <= -127) {
                final long forwardId = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
                slotpage = pageAt(forwardId);
                bytes = slotpage.getDataForUpdate();
                slot = slotOf(forwardId);
                if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(bytes, slot);
                start = PageHandle.readShort(bytes, offset);
                end = PageHandle.readShort(bytes, offset - 2);
                if (!RecordBase.assertionsDisabled14 && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        if (bigString) {
            if (wasBigString != 0L) {
                overwriteString(this.getSession(), this.getObjectId(), wasBigString, value);
            }
            else {
                final long stringId = writeString(this.getSession(), this.getObjectId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0L) {
                releaseString(this.getSession(), this.getObjectId(), wasBigString);
                bytes = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(bytes, fo, value);
        }
    }
    
    /**
     * Walks the record once and releases each out-of-line string it holds, in layout order: name,
     * description, key name, analyzer name. It takes no lock and changes no record bytes. Because
     * a freed slot fails the dead-record check, it has to run while the record is still live.
     */
    public void onBeforeDelete() {
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        // release any strings stored outside the record
        int fo = start + 3;
        // The release check and the skip test the same flag separately, so each field is examined
        // at fo before fo moves past it.
        if ((bytes[start + 1] & 0x40) == 0x0) {
            int stringstart = fo;
            final int stringlength = readVarInt(bytes, fo);
            stringstart += varIntSize(stringlength);
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!RecordBase.assertionsDisabled14 && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                final long stringId = PageHandle.readLong56(bytes, stringstart);
                releaseString(this.getSession(), this.getObjectId(), stringId);
            }
        }
        if ((bytes[start + 1] & 0x40) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            int stringstart = fo;
            final int stringlength = readVarInt(bytes, fo);
            stringstart += varIntSize(stringlength);
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!RecordBase.assertionsDisabled14 && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                final long stringId2 = PageHandle.readLong56(bytes, stringstart);
                releaseString(this.getSession(), this.getObjectId(), stringId2);
            }
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        // Both references and the option varint never hold string ids, so they are only skipped
        // here.
        fo += varLongSizeAt(bytes, fo);
        fo += varLongSizeAt(bytes, fo);
        fo += varIntSizeAt(bytes, fo);
        if ((bytes[start + 1] & 0x20) == 0x0) {
            int stringstart = fo;
            final int stringlength = readVarInt(bytes, fo);
            stringstart += varIntSize(stringlength);
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!RecordBase.assertionsDisabled14 && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                final long stringId3 = PageHandle.readLong56(bytes, stringstart);
                releaseString(this.getSession(), this.getObjectId(), stringId3);
            }
        }
        if ((bytes[start + 1] & 0x20) == 0x0) {
            fo += varIntSizeAt(bytes, fo) + readVarInt(bytes, fo);
        }
        // The analyzer name has no prefix, so its length is taken up to the record end, and only a
        // value of exactly 8 bytes is accepted as an id.
        if ((bytes[start + 1] & 0x10) == 0x0) {
            final int stringstart = fo;
            final int stringlength = end - stringstart;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                if (!RecordBase.assertionsDisabled14 && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                final long stringId4 = PageHandle.readLong56(bytes, stringstart);
                releaseString(this.getSession(), this.getObjectId(), stringId4);
            }
        }
    }
    
    /**
     * Writes the three header bytes as stored, then each present string and the varint in layout
     * order, then writeExtra. The two references are not written. deserializeFullTextIndex and readFields
     * read in this same order, so both sides must change together.
     */
    public void writeContent(final BinaryWriter serializer) throws IOException {
        PageHandle slotpage = this.getPage();
        byte[] bytes = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(bytes, slot);
        int start = PageHandle.readShort(bytes, offset);
        int end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(this.getClass().getName()).append("(").append(this.getPageId()).append(", ").append(this.getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
            final long refps = (bytes[start] == -128) ? (this.getBaseId() + zigzagDecode(readVarLong(bytes, start + 1))) : this.getForwardId();
            slotpage = pageAt(refps);
            bytes = slotpage.readData();
            slot = slotOf(refps);
            if (!RecordBase.assertionsDisabled14 && slot >= PageHandle.readShort(bytes, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(bytes, slot);
            start = PageHandle.readShort(bytes, offset);
            end = PageHandle.readShort(bytes, offset - 2);
            if (!RecordBase.assertionsDisabled14 && end <= start) {
                throw new AssertionError();
            }
        }
        // The three header bytes are copied raw, so the flag byte in the stream tells the reader
        // which strings follow.
        int fs = start;
        byte value = bytes[fs];
        serializer.writeByte(value);
        value = bytes[++fs];
        serializer.writeByte(value);
        value = bytes[++fs];
        serializer.writeByte(value);
        if ((bytes[start + 1] & 0x40) == 0x0) {
            // Each getter resolves the record again under a read lock, and out-of-line values
            // arrive as their full text, so no string ids go into the stream.
            final String value2 = this.readName();
            serializer.writeString(value2);
        }
        if ((bytes[start + 1] & 0x80) == 0x0) {
            final String value2 = this.getDescription();
            serializer.writeString(value2);
        }
        // The option varint is always written, matching readFields, which always reads an int at
        // this point.
        final int value3 = this.getOptionBits();
        serializer.writeInt(value3);
        if ((bytes[start + 1] & 0x20) == 0x0) {
            final String value2 = this.getKeyName();
            serializer.writeString(value2);
        }
        if ((bytes[start + 1] & 0x10) == 0x0) {
            final String value2 = this.getAnalyzerClassName();
            serializer.writeString(value2);
        }
        // writeExtra runs after every field, and readFields calls readExtra at the same point.
        this.writeExtra(serializer);
    }
    
    /**
     * Builds a new record from a stream produced by writeContent. It reads the three header bytes,
     * allocates a minimal record under the deserializer's current owner, copies the header in, and
     * lets readFields grow each field to its real size.
     */
    public MetadataFullTextIndex deserializeFullTextIndex(final BinaryInput deserializer) throws IOException {
        final int numflags = 3;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        final AbstractSession session = deserializer.getCatalog();
        // The first size counts one byte per present prefixed string (name, description, key), one
        // per reference and one for the option varint. With the name and key present and the
        // description absent, len is 3 + 1 + 1 + 1 + 1 + 1 = 8. The write methods read each
        // placeholder byte as the field's current varint before resizing it; the analyzer name
        // needs no placeholder.
        int len = 3;
        if ((flags[1] & 0x40) == 0x0) {
            ++len;
        }
        if ((flags[1] & 0x80) == 0x0) {
            ++len;
        }
        ++len;
        ++len;
        ++len;
        if ((flags[1] & 0x20) == 0x0) {
            ++len;
        }
        final PageNode owner = deserializer.currentOwner();
        final long ps = allocate(session, owner.getPageId(), len);
        final PageHandle page = loadPage(session, ps);
        final int slot = slotOf(ps);
        final byte[] bytes = page.getDataForUpdate();
        final int offset = slotOffset(bytes, slot);
        final int start = PageHandle.readShort(bytes, offset);
        // The flags must be in place before readFields, because each write method finds its field
        // by testing these bits, so the record's present and absent fields must already match the
        // stream.
        for (int j = 0; j < numflags; ++j) {
            bytes[start + j] = flags[j];
        }
        final MetadataFullTextIndex object = new MetadataFullTextIndex(page, slot);
        final RecordBase store = object;
        // readFields is private, so it is called through a RecordBase-typed reference to the new
        // accessor.
        store.readFields(deserializer, flags);
        return object;
    }
    
    /**
     * Stores each streamed value with the lock-free setters in field order, so each write lands
     * after the fields already filled in. The stream holds no reference values, so both references
     * keep their one-byte placeholders.
     */
    private void readFields(final BinaryInput deserializer, final byte[] flags) throws IOException {
        if ((flags[1] & 0x40) == 0x0) {
            final String value = deserializer.readString();
            this.writeNameUnlocked(value);
        }
        if ((flags[1] & 0x80) == 0x0) {
            final String value2 = deserializer.readString();
            this.writeDescription(value2);
        }
        final int value3 = deserializer.readInt();
        this.setOptionBits(value3);
        if ((flags[1] & 0x20) == 0x0) {
            final String value4 = deserializer.readString();
            this.writeKeyName(value4);
        }
        if ((flags[1] & 0x10) == 0x0) {
            final String value5 = deserializer.readString();
            this.writeAnalyzerClassName(value5);
        }
        this.readExtra(deserializer);
    }

    /**
     * Deserializes this kind of index by delegating to deserializeFullTextIndex and returning the
     * record it builds.
     */
    public BaseIndex readIndex(final BinaryInput deserializer) throws IOException {
        return this.deserializeFullTextIndex(deserializer);
    }
}
