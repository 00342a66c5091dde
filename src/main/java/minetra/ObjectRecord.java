/*
 * Reads and writes one kind of record that lives in a slot of a page. Each record holds a header,
 * an optional name and description, two references to other objects stored relative to its own id,
 * an option-bits value, and a capacity with the root of a child tree. The field methods find the
 * record through the page's slot directory, follow at most one forwarding step, and then walk the
 * variable-length fields in a fixed order to reach their own. Setters resize only their own field
 * with shrink or grow; when grow moves the record, they find it again and restore the field's
 * offset from the record start. Strings longer than a third of the page size are kept outside the
 * record behind an 8-byte id, which is created, overwritten or deleted along with the field.
 * writeContent and deserializeElementNameIndex move a record to and from a binary stream in the
 * same field order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Records share one layout, walked from start + 3. First comes the name (varint length, then
 * bytes) unless bit 0x40 of header byte 1 is set. Next is the description in the same form unless
 * bit 0x80 is set. Then come a varlong reference read by getDelegate and getBtree, a varlong
 * parent reference, the option-bits varint, the capacity varint and the varlong tree root. Because
 * fields vary in length, resizing one shifts every later one, so no field offset may be kept
 * across a setter call.
 */
public abstract class ObjectRecord extends AllElementNameIndex
{
    /**
     * Read once when the class initialises, from the JVM's assertion setting for this class. While
     * it is true, every AssertionError check below is skipped, so those checks run only with
     * assertions enabled.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/ObjectRecord").desiredAssertionStatus();

    public ObjectRecord(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Creates a new record on the owner's page and returns a view of it. The size is summed field
     * by field, the slot is allocated, and then the header, optional name and option bits are
     * written at the offsets noted while sizing. No description bytes are ever written here: bit
     * 0x80 is set unconditionally, so getDescription returns null until setDescription adds one.
     */
    public static ElementNameIndex allocate(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal)
    {
        AbstractSession session = owner.session();
        // The three header bytes come first; every offset below is relative to the record start.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // The name's length prefix always sits directly after the header, at offset 3.
        int offsetlengthNameInternal = len;
        if (nameInternal != null)
        {
            // Measured in encoded bytes, which is what the length prefix stores for an inline
            // name.
            lengthNameInternal = PageHandle.encodedLength(nameInternal);
            // long names are stored separately and referenced by an 8-byte id
            if (lengthNameInternal > session.getPageSize() / 3)
            {
                // Example with a page size of 4096: the cut-off is 4096 / 3 = 1365. A name
                // encoding to 1365 bytes stays inline, while one of 1366 bytes is replaced by an
                // 8-byte id and its prefix stores 8.
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // Room for the varint length prefix; the name bytes start right after it.
            len += intLength(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // The description and the first reference share this offset because no description bytes
        // are reserved; the description is marked absent further down.
        int offsetDescription = len;
        int offsetIndexImpl = len;
        // One byte each is reserved for the first and the second varlong reference, the fields
        // getDelegate and getParentNode later read.
        len++;
        int offsetDomContext = len;
        len++;
        // The option bits follow the two references, sized by intLength so the whole varint fits.
        int offsetOptionsInternal = len;
        len += intLength(optionsInternal);
        // Two more bytes hold the capacity varint and the tree-root varlong that growCapacity
        // later rewrites.
        len += 2;
        // Worked size: a 5-byte inline name with a 1-byte prefix and options whose varint is 1
        // byte give 3 + 1 + 5 + 1 + 1 + 1 + 2 = 14 bytes. The returned ps carries both page and
        // slot, which loadPage and slotOf split apart below.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.writableBytes();
        // The slot directory entry at offset holds the record start as a short. The bytes come
        // from writableBytes, so the page is changed in place.
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        data[start] = 0;
        // type is cut to its low seven bits, so byte 0 of a new record is 0 to 127 and never
        // equals -128 or -127, the values every accessor treats as a forwarding marker.
        data[start] |= (type & 0x7f) << 0;
        // 63 sets the six low bits of byte 1 and leaves the presence bits 0x40 (name) and 0x80
        // (description) clear; the steps below set them as needed. Byte 2 starts with all bits
        // set.
        data[start + 1] = 63;
        data[start + 2] = -1;
        if (nameInternal == null)
        {
            // A null name reserves no bytes, so the presence bit alone tells readers to skip the
            // field.
            data[start + 1] |= 0x40;
        }
        else
        {
            // For a big name this prefix stores 8, the size of the id written below, not the
            // length of the name text.
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal)
            {
                long ownerId = owner.getPageId();
                // The string is stored against the owner's page id. Its id is then written through
                // a freshly fetched writable buffer of this page.
                long stringId = storeBigString(session, ownerId, nameInternal);
                PageHandle.putLong(page.writableBytes(), start + offsetNameInternal, stringId);
            }
            else
            {
                // An inline name is written right after its prefix, into the space sized from
                // encodedLength above.
                PageHandle.putString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // Every newly allocated record starts with its description marked absent.
        data[start + 1] |= 0x80;
        // offsetOptionsInternal already skips the two single reference bytes reserved above.
        writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
        return new ElementNameIndex(page, slot);
    }

    /**
     * Resolves the document that owns this record: the object in slot 0 of the page whose id
     * ownerId returns. The cast expects that slot to hold an AbstractNodeDocument; a different
     * node type there raises ClassCastException. The public setters call this before touching any
     * bytes, so a failed lookup leaves the record unchanged.
     */
    public AbstractNodeDocument getOwningDocument()
    {
        long id = ownerId();
        PageHandle page = session().getPage(id);
        int slot = 0;
        return (AbstractNodeDocument) DomNode.nodeAt(page, slot);
    }

    /**
     * Returns the name, or null when bit 0x40 is set. If the slot has no bytes (end not after
     * start), it throws MinetraException 104 naming the class, page and slot. A forwarded record is
     * followed exactly one step before any field is read.
     */
    public String readName()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        // The directory entry holds the record start at offset and the record end in the short
        // just before it.
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        // the record has been moved: follow the forwarding reference
        if (data[start] <= -127)
        {
            // Marker -128 means the target is encoded in the record itself, as a varlong
            // difference from this object's id starting at byte 1. Marker -127 takes the target id
            // from forwardedId instead.
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            // With assertions on, the target slot must be below the short stored at byte 27 of the
            // target page.
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        if ((data[start + 1] & 0x40) != 0)
        {
            return null;
        }
        // The name field begins right after the three header bytes.
        int fs = start;
        fs += 3;
        int stringlength = readVarInt(data, fs);
        fs += intLength(stringlength);
        // Example: a one-byte prefix holding 5 gives fs = start + 4 and stringend = start + 9, so
        // getString reads bytes start + 4 through start + 8.
        int stringend = fs + stringlength;
        // a leading zero byte marks a reference to a separately stored string
        if (data[fs] == 0 && stringend > fs)
        {
            // A name held by reference always takes exactly the 8 bytes of its id.
            if (!assertionsDisabled && stringend - fs != 8)
            {
                throw new AssertionError();
            }
            long stringId = PageHandle.getLong(data, fs);
            return loadBigString(session(), stringId);
        }
        return PageHandle.getString(data, fs, stringend);
    }

    /**
     * Replaces the name in place. It resolves the record, notes the old field size and any
     * separately stored string, then shrinks or grows the slot by the size difference before
     * writing the new prefix and bytes. A null value removes the field and sets bit 0x40; a value
     * for an absent name clears the bit and inserts the field at start + 3. The stored string is
     * reused when the new value is also big, and deleted when the new value is inline or null.
     */
    public void writeName(String value)
    {
        // The owning document is looked up before any byte changes, so an exception from that
        // lookup leaves the record as it was.
        getOwningDocument();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        // oldlen and fo stay 0 when no name bytes exist; fo == 0 later tells the present-value
        // path to compute the offset itself.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x40) != 0)
        {
            // The bit is cleared first so the present-value path can lay the field out. The null
            // path sets it again, so setting an absent name to null leaves byte 1 as it was.
            data[start + 1] &= ~0x40;
        }
        else
        {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = intLength(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers the prefix plus the stored bytes, the whole span that shrink or grow
            // resizes.
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // A zero first byte with a nonzero length marks an id. Remembering it lets the
                // later branches reuse or release that string.
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null)
        {
            data[start + 1] |= 0x40;
            if (oldlen != 0)
            {
                // Removes the whole old field, prefix included, at fo.
                shrink(data, slot, fo, oldlen);
            }
            if (wasBigString != 0L)
            {
                // The separately stored text is released together with the field.
                deleteBigString(session(), ownerId(), wasBigString);
            }
        }
        else
        {
            if (fo == 0)
            {
                // The name is the first field, so when it was absent its offset is simply start +
                // 3.
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            // Same threshold as allocate: a value larger than a third of the page size is moved
            // out behind an 8-byte id.
            if (len > getSession().getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intLength(stringlength);
            // Example: replacing an inline 3-byte name (oldlen 1 + 3 = 4) with a 10-byte one gives
            // len 1 + 10 = 11, so the slot grows by 7 at fo. Going back the other way shrinks it
            // by 7.
            len += stringlengthlength;
            if (len < oldlen)
            {
                // Only the size difference is passed, at the field's own offset fo.
                shrink(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && grow(data, slot, fo, len - oldlen))
            {
                // the record was relocated while growing: locate it again
                int relative = fo - start;
                // relative, taken just before, keeps the field's distance from the record start so
                // fo can be rebuilt after this lookup.
                slotpage = slotPage();
                data = slotpage.writableBytes();
                slot = slotIndex();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                // After relocation the dead-slot check throws the full exception, not just an
                // assertion.
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ")
                            .append(slotIndex()).append(")").toString());
                }
                if (data[start] <= -127)
                {
                    // This lookup also handles a forwarding marker in the slot after relocation,
                    // in the same way as the first lookup.
                    long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                    slotpage = pageOf(refps);
                    data = slotpage.writableBytes();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                    {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start)
                    {
                        throw new AssertionError();
                    }
                }
                // Restores the field offset inside the relocated record.
                fo = start + relative;
            }
            // The prefix stores the stored size: the encoded length for inline values, 8 for big
            // ones.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                {
                    // Old and new values are both big, so the existing id is kept and only the
                    // stored text is replaced; the 8 id bytes in the record stay as they are.
                    overwriteString(session(), ownerId(), wasBigString, value);
                }
                else
                {
                    long stringId = storeBigString(session(), ownerId(), value);
                    // A new id goes into the 8 bytes after the prefix. The page's writable bytes
                    // are fetched again after storeBigString instead of reusing data.
                    PageHandle.putLong(slotpage.writableBytes(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    // Going from big to inline: the old string is deleted, then data is fetched
                    // again before the inline bytes are written.
                    deleteBigString(session(), ownerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Same as writeName but without getOwningDocument. readFields uses it while filling a freshly
     * allocated record.
     */
    private void writeNameUnlocked(String value)
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // As in writeName, presence bit 0x40 is cleared first and set again on the null path, so
        // the offset logic below sees the field as present.
        if ((data[start + 1] & 0x40) != 0)
        {
            data[start + 1] &= ~0x40;
        }
        else
        {
            int fs = start;
            fs += 3;
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = intLength(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null)
        {
            data[start + 1] |= 0x40;
            if (oldlen != 0)
            {
                shrink(data, slot, fo, oldlen);
            }
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            // Same third-of-page rule, so a long name read from a stream becomes an 8-byte id just
            // as it would through writeName.
            if (len > getSession().getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intLength(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrink(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && grow(data, slot, fo, len - oldlen))
            {
                // The field's offset from the record start is what survives relocation; fo is
                // rebuilt from it after the lookup.
                int relative = fo - start;
                slotpage = slotPage();
                data = slotpage.writableBytes();
                slot = slotIndex();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ")
                            .append(slotIndex()).append(")").toString());
                }
                if (data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                    slotpage = pageOf(refps);
                    data = slotpage.writableBytes();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                    {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start)
                    {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // Writes the prefix at the resolved offset; for big values it holds 8.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                {
                    overwriteString(session(), ownerId(), wasBigString, value);
                }
                else
                {
                    long stringId = storeBigString(session(), ownerId(), value);
                    PageHandle.putLong(slotpage.writableBytes(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(session(), ownerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Returns the description, or null while bit 0x80 is set. It resolves the record as readName
     * does and skips the name when present. It then reads a length-prefixed inline string, or
     * loads the separately stored string by its 8-byte id when the first stored byte is zero.
     */
    public String getDescription()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        // With bit 0x80 set the description has no bytes at all, so this check comes before any
        // offset is computed.
        if ((data[start + 1] & 0x80) != 0)
        {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            // Skips the name: prefix size plus stored length. Example: a name with a one-byte
            // prefix holding 5 moves fs from start + 3 to start + 9.
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        int stringlength = readVarInt(data, fs);
        fs += intLength(stringlength);
        int stringend = fs + stringlength;
        // An empty inline description (length 0) goes to getString and is never read as an id,
        // because the check requires stringend > fs.
        if (data[fs] == 0 && stringend > fs)
        {
            if (!assertionsDisabled && stringend - fs != 8)
            {
                throw new AssertionError();
            }
            long stringId = PageHandle.getLong(data, fs);
            return loadBigString(session(), stringId);
        }
        return PageHandle.getString(data, fs, stringend);
    }

    /**
     * Same procedure as writeName, applied to the second field. Its offset depends on whether a
     * name is present, and bit 0x80 records absence. Turning a null into text inserts the field
     * after the name; setting null removes it and releases any separately stored string.
     */
    public void setDescription(String value)
    {
        getOwningDocument();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x80) != 0)
        {
            // An absent description has no bytes, so oldlen stays 0 and the field is inserted at
            // the offset computed below.
            data[start + 1] &= ~0x80;
        }
        else
        {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0)
            {
                // The description sits after the name, so the name's full size is skipped when bit
                // 0x40 is clear.
                fs += intLengthAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = intLength(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null)
        {
            data[start + 1] |= 0x80;
            if (oldlen != 0)
            {
                shrink(data, slot, fo, oldlen);
            }
            if (wasBigString != 0L)
            {
                deleteBigString(session(), ownerId(), wasBigString);
            }
        }
        else
        {
            if (fo == 0)
            {
                // The presence bit was cleared above, so this offset depends only on whether a
                // name precedes it.
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0)
                {
                    fs += intLengthAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if (len > getSession().getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intLength(stringlength);
            len += stringlengthlength;
            // Example: with a 4-byte name field, turning an absent description into 2 bytes of
            // text grows the slot by 3 at start + 7 (one prefix byte plus two text bytes),
            // assuming a one-byte prefix.
            if (len < oldlen)
            {
                shrink(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && grow(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = slotPage();
                data = slotpage.writableBytes();
                slot = slotIndex();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ")
                            .append(slotIndex()).append(")").toString());
                }
                if (data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                    slotpage = pageOf(refps);
                    data = slotpage.writableBytes();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                    {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start)
                    {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                {
                    overwriteString(session(), ownerId(), wasBigString, value);
                }
                else
                {
                    long stringId = storeBigString(session(), ownerId(), value);
                    PageHandle.putLong(slotpage.writableBytes(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(session(), ownerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Same as setDescription but without getOwningDocument, for use by readFields.
     */
    private void writeDescription(String value)
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // readFields is the only caller, so the presence bits tested here are those copied from
        // the stream by deserializeElementNameIndex.
        if ((data[start + 1] & 0x80) != 0)
        {
            data[start + 1] &= ~0x80;
        }
        else
        {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 0x40) == 0)
            {
                fs += intLengthAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = intLength(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                wasBigString = PageHandle.getLong(data, stringstart);
            }
        }
        if (value == null)
        {
            data[start + 1] |= 0x80;
            if (oldlen != 0)
            {
                shrink(data, slot, fo, oldlen);
            }
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 0x40) == 0)
                {
                    fs += intLengthAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if (len > getSession().getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = intLength(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrink(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && grow(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = slotPage();
                data = slotpage.writableBytes();
                slot = slotIndex();
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ")
                            .append(slotIndex()).append(")").toString());
                }
                if (data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                    slotpage = pageOf(refps);
                    data = slotpage.writableBytes();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                    {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.getShort(data, offset);
                    end = PageHandle.getShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start)
                    {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                {
                    overwriteString(session(), ownerId(), wasBigString, value);
                }
                else
                {
                    long stringId = storeBigString(session(), ownerId(), value);
                    PageHandle.putLong(slotpage.writableBytes(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(session(), ownerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                PageHandle.putString(data, fo, value);
            }
        }
    }

    /**
     * Returns the object referenced by the first varlong after the two strings, or null when it
     * stores 0. The value is an encoded difference from this record's own id, so the target id is
     * getObjectId() + decodeDiff(encoded). The target page is not pinned here, unlike in getBtree.
     */
    public Index getDelegate()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        // Skips the description the same way when bit 0x80 is clear.
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        // 0 stands for no reference; setIndex writes it for null.
        long encoded = readVarLong(data, fs);
        if (encoded == 0L)
        {
            return null;
        }
        long diff = decodeDiff(encoded);
        // Example: a decoded difference of -3 on object id 1000 gives target id 997, which is then
        // split into page and slot.
        long id = getObjectId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Stores a reference to value in the first reference field, or 0 for null. The new varlong may
     * differ in size from the old one, so the slot is resized at that field before writing, and
     * the fields after it shift accordingly.
     */
    public void setIndex(Index value)
    {
        getOwningDocument();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        // oldlen is the byte size of the varlong stored now, whatever its value.
        oldlen = longLengthAt(data, fo);
        long encoded;
        if (value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            // With assertions on, a record may not reference itself (a difference of 0).
            if (!assertionsDisabled && diff == 0L)
            {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        // Example: if the old reference took 3 bytes and the new encoded value takes 1, the slot
        // shrinks by 2 at fo; a change from 1 byte to 3 grows it by 2.
        int len = varLongSize(encoded);
        if (len < oldlen)
        {
            shrink(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && grow(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = slotPage();
            data = slotpage.writableBytes();
            slot = slotIndex();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                        .append(")").toString());
            }
            if (data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                slotpage = pageOf(refps);
                data = slotpage.writableBytes();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (!assertionsDisabled && end <= start)
                {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads the same first reference field as getDelegate and decodes it the same way, returning
     * null for 0, but pins the target page before wrapping its slot.
     */
    public Index getBtree()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        long encoded = readVarLong(data, fs);
        if (encoded == 0L)
        {
            return null;
        }
        long diff = decodeDiff(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        // The target page is pinned here; getDelegate returns its Index without this step.
        idpage.pin();
        return Index.forSlot(idpage, idslot);
    }

    /**
     * Returns the node referenced by the second reference field, cast to AbstractNodeDocument, or
     * null when the field stores 0. The first reference is skipped by its varlong size.
     */
    public AbstractNodeDocument getParentNode()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        // longLengthAt gives the byte size of the first reference, so fs lands on the parent
        // field.
        fs += longLengthAt(data, fs);
        long encoded = readVarLong(data, fs);
        // 0 marks no parent; attachTo writes it for null.
        if (encoded == 0L)
        {
            return null;
        }
        long diff = decodeDiff(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        // The cast expects the referenced slot to hold an AbstractNodeDocument.
        return (AbstractNodeDocument) DomNode.nodeAt(idpage, idslot);
    }

    /**
     * Writes value as the parent reference, the second varlong field, resizing it as setIndex
     * does. Null stores 0, and a self-reference fails the assertion when assertions are on.
     */
    public void attachTo(AbstractNodeDocument value)
    {
        getOwningDocument();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fo = fs;
        // oldlen is measured at the parent field itself, after the first reference has been
        // skipped.
        oldlen = longLengthAt(data, fo);
        long encoded;
        if (value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L)
            {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen)
        {
            shrink(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && grow(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = slotPage();
            data = slotpage.writableBytes();
            slot = slotIndex();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                        .append(")").toString());
            }
            if (data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                slotpage = pageOf(refps);
                data = slotpage.writableBytes();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (!assertionsDisabled && end <= start)
                {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * The ordinal comes after both references. allocate stores OptionsInternal here and writeOptionBits
     * overwrites it.
     */
    public int getOptionBits()
    {
        checkReadable();
        pinPage();
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        // Both references are skipped by their encoded sizes, not by their values.
        fs += longLengthAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Rewrites the option-bits varint, resizing it when the new value needs a different number of
     * bytes. readFields is its only caller, restoring the value read from the stream.
     */
    private void writeOptionBits(int value)
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        fo = fs;
        oldlen = intLengthAt(data, fo);
        // intLength gives the size the new varint needs; only the difference from the old size is
        // shrunk or grown.
        int len = intLength(value);
        if (len < oldlen)
        {
            shrink(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && grow(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = slotPage();
            data = slotpage.writableBytes();
            slot = slotIndex();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                        .append(")").toString());
            }
            if (data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                slotpage = pageOf(refps);
                data = slotpage.writableBytes();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (!assertionsDisabled && end <= start)
                {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Returns the stored capacity, the varint after the option bits. It resolves the record
     * without checkReadable or pinPage, unlike the public getters above.
     */
    public int getCapacity()
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        // Skips the option bits by their encoded size.
        fs += intLengthAt(data, fs);
        return readVarInt(data, fs);
    }

    /**
     * Adds 32 entries to the child tree. It reads capacity and root and lets growTree build the
     * wider tree and return its root. It then finds the record again and rewrites capacity and
     * root as one span, resizing the span when their combined encoded size changes.
     */
    private void growCapacity()
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.writableBytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        fs += intLengthAt(data, fs);
        int capacity = readVarInt(data, fs);
        // capacitylen locates the root varlong, which directly follows the capacity.
        int capacitylen = intLengthAt(data, fs);
        long rootdiff = readVarLong(data, fs + capacitylen);
        // A stored 0 means no tree yet; otherwise the root id is rebuilt from this record's id
        // plus the decoded difference.
        long root = rootdiff == 0L ? 0L : getObjectId() + decodeDiff(rootdiff);
        // Example: capacity 32 becomes 64, and a capacity of 0 becomes 32.
        int newcapacity = capacity + 32;
        // The field's offset from the record start is saved before growTree so it can be reapplied
        // after the record is found again.
        int rel = fs - start;
        // growTree receives the old capacity and root and returns the root of the wider tree,
        // which is stored below as a difference from this record's id.
        long newroot = growTree(capacity, root);
        // growing the array may have moved this record: locate it again
        slotpage = slotPage();
        data = slotpage.writableBytes();
        slot = slotIndex();
        offset = slotOffset(data, slot);
        start = PageHandle.getShort(data, offset);
        end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.writableBytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        fs = start + rel;
        // The new root is encoded relative to this record's id, like the two references.
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // Capacity and root are resized together: oldlen is their current combined size and len
        // the size of the new pair.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen)
        {
            shrink(data, slot, fs, oldlen - len);
        }
        else if (len > oldlen && grow(data, slot, fs, len - oldlen))
        {
            int relative = fs - start;
            slotpage = slotPage();
            data = slotpage.writableBytes();
            slot = slotIndex();
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                        .append(")").toString());
            }
            if (data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
                slotpage = pageOf(refps);
                data = slotpage.writableBytes();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
                {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.getShort(data, offset);
                end = PageHandle.getShort(data, offset - 2);
                if (!assertionsDisabled && end <= start)
                {
                    throw new AssertionError();
                }
            }
            fs = start + relative;
        }
        // The root difference is written right after the new capacity varint, whose size was
        // computed as newcapacitylen.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Grows in steps of 32 until the stored capacity reaches the request, re-reading it on each
     * pass. Example: from 0, a request for 70 takes three rounds (32, 64, 96) and ends at 96. A
     * request at or below the current capacity changes nothing.
     */
    public void ensureCapacity(int capacity)
    {
        while (getCapacity() < capacity)
        {
            growCapacity();
        }
    }

    /**
     * Returns the child at index, or null when the tree holds 0 there. Capacity and root are read
     * from the record and handed to elementAt, which performs the lookup in the tree.
     */
    public PageSlot getChild(int index)
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        fs += intLengthAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs += intLengthAt(data, fs);
        // The root is stored as a difference like the references; 0 means no tree and is passed on
        // unchanged.
        long root = readVarLong(data, fs);
        if (root != 0L)
        {
            root = getObjectId() + decodeDiff(root);
        }
        long id = elementAt(capacity, root, index);
        // 0 from elementAt marks an empty entry.
        if (id == 0L)
        {
            return null;
        }
        PageHandle idpage = pageOf(id);
        int idslot = slotOf(id);
        return PageSlot.of(idpage, idslot);
    }

    /**
     * Stores value's object id at index in the child tree, or 0 for null. The record is only read
     * here, to get capacity and root; setElement makes the change in the tree, so read-only bytes
     * are enough.
     */
    public void setChild(int index, PageSlot value)
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        fs += intLengthAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs += intLengthAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L)
        {
            root = getObjectId() + decodeDiff(root);
        }
        // Null is stored as 0, which getChild turns back into null.
        long id = value == null ? 0L : value.getObjectId();
        setElement(capacity, root, index, id);
    }

    /**
     * Deletes each non-null child from index 0 to capacity - 1, then frees the tree itself. Each
     * getChild call finds the record again on its own.
     */
    public void deleteChildren()
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        fs += longLengthAt(data, fs);
        fs += longLengthAt(data, fs);
        fs += intLengthAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs += intLengthAt(data, fs);
        long root = readVarLong(data, fs);
        if (root != 0L)
        {
            root = getObjectId() + decodeDiff(root);
        }
        for (int i = 0; i < capacity; i++)
        {
            PageSlot object = getChild(i);
            if (object != null)
            {
                object.delete();
            }
        }
        // freeTree uses the capacity and root read before the loop.
        freeTree(capacity, root);
    }

    /**
     * Releases the separately stored strings behind the name and description, if any. Inline
     * strings, references and children are not touched here.
     */
    public void onBeforeDelete()
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        // release separately stored name and description strings
        int fs = start + 3;
        if ((data[start + 1] & 0x40) == 0)
        {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += intLength(stringlength);
            // Same id test as readName: a zero first byte and a nonzero length. Such a field is
            // always 8 bytes, which is checked when assertions are on.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                if (!assertionsDisabled && stringlength != 8)
                {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.getLong(data, stringstart);
                deleteBigString(session(), ownerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x40) == 0)
        {
            // Moves fs past the name so it lands on the description field.
            fs += intLengthAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += intLength(stringlength);
            if (data[stringstart] == 0 && stringlength > 0)
            {
                if (!assertionsDisabled && stringlength != 8)
                {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.getLong(data, stringstart);
                deleteBigString(session(), ownerId(), stringId);
            }
        }
    }

    /**
     * Serializes the record in field order: the three header bytes as stored, then the name and
     * description when present, option bits, capacity, one value per child slot, and finally
     * writeExtra. deserializeElementNameIndex and readFields read back the same sequence.
     */
    public void writeContent(BinaryWriter serializer)
        throws IOException
    {
        PageHandle slotpage = slotPage();
        byte[] data = slotpage.bytes();
        int slot = slotIndex();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        int end = PageHandle.getShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(pageNumber()).append(", ").append(slotIndex())
                    .append(")").toString());
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : forwardedId();
            slotpage = pageOf(refps);
            data = slotpage.bytes();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.getShort(data, 27))
            {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.getShort(data, offset);
            end = PageHandle.getShort(data, offset - 2);
            if (!assertionsDisabled && end <= start)
            {
                throw new AssertionError();
            }
        }
        int fs = start;
        // The header bytes carry the presence bits, so the reader knows which strings follow.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        serializer.writeByte((byte) value1);
        fs++;
        int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        if ((data[start + 1] & 0x40) == 0)
        {
            // readName and getDescription find the record again and return the full text, loading
            // separately stored strings, so the stream holds values rather than ids.
            String value3 = readName();
            serializer.writeString(value3);
        }
        if ((data[start + 1] & 0x80) == 0)
        {
            String value3 = getDescription();
            serializer.writeString(value3);
        }
        int value3 = getOptionBits();
        serializer.writeInt(value3);
        int capacity = getCapacity();
        serializer.writeInt(capacity);
        // Every slot up to capacity is written, empty ones included, so the reader can restore
        // each entry at its index.
        for (int i = 0; i < capacity; i++)
        {
            PageSlot object = getChild(i);
            serializer.writeValue(object);
        }
        writeExtra(serializer);
    }

    /**
     * Builds a new record from a stream written by writeContent. It reads the three header bytes,
     * allocates a minimal slot on the current owner's page and copies the header in. readFields
     * then fills the fields, growing the slot as each one is written.
     */
    public ElementNameIndex deserializeElementNameIndex(BinaryInput deserializer)
        throws IOException
    {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // Minimal size: 3 header bytes, one byte for each string the flags declare present, one
        // each for the two references and the option bits, and two for capacity and root. Example:
        // with both strings present this is 3 + 2 + 3 + 2 = 10 bytes.
        int len = 3;
        if ((flags[1] & 0x40) == 0)
        {
            len++;
        }
        if ((flags[1] & 0x80) == 0)
        {
            len++;
        }
        len++;
        len++;
        len++;
        len += 2;
        PageNode owner = deserializer.currentOwner();
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.writableBytes();
        int offset = slotOffset(data, slot);
        int start = PageHandle.getShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            // The flags are copied before readFields runs so the presence bits match the stream.
            // writeNameUnlocked and writeDescription find their fields through those bits.
            data[start + i] = flags[i];
        }
        ElementNameIndex object = new ElementNameIndex(page, slot);
        ObjectRecord store = object;
        // Called through an ObjectRecord reference because readFields is private to this class and
        // is not a member of ElementNameIndex.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads fields in writeContent's order and writes each into this new record: name,
     * description, option bits, capacity, children, then extras. Strings go through the private
     * writers, which skip the owning-document lookup.
     */
    private void readFields(BinaryInput deserializer, byte[] flags)
        throws IOException
    {
        if ((flags[1] & 0x40) == 0)
        {
            String value = deserializer.readString();
            writeNameUnlocked(value);
        }
        if ((flags[1] & 0x80) == 0)
        {
            String value = deserializer.readString();
            writeDescription(value);
        }
        int value = deserializer.readInt();
        writeOptionBits(value);
        int capacity = deserializer.readInt();
        // ensureCapacity grows in steps of 32, so the stored capacity can end above the streamed
        // count; only the streamed number of entries is read back.
        ensureCapacity(capacity);
        for (int i = 0; i < capacity; i++)
        {
            // Each child entry starts with a type byte.
            int type = deserializer.readByte();
            // -128 marks an empty entry
            if (type != -128)
            {
                // A typed placeholder with no page deserializes the entry and returns the real
                // object, which is then stored at index i.
                PageSlot dummy = PageSlot.ofTyped((PageHandle) null, 0, type);
                PageSlot object = dummy.deserialize(deserializer);
                setChild(i, object);
            }
        }
        readExtra(deserializer);
    }

    /**
     * Both deserialize entry points go through deserializeElementNameIndex.
     */
    public AllElementNameIndex readRecord(BinaryInput deserializer)
        throws IOException
    {
        return deserializeElementNameIndex(deserializer);
    }

    public BaseIndex readIndex(BinaryInput deserializer)
        throws IOException
    {
        return deserializeElementNameIndex(deserializer);
    }
}
