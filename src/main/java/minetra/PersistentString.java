/*
 * Keeps one string in a page slot as a flag byte followed by content. The content is either the
 * string bytes inline or, when the encoded string is larger than half of a size limit, an 8-byte
 * area holding a 56-bit id of a separately written string. Each method that reads or writes the
 * slot first resolves it: it reads the record's start and end from the slot table and follows a
 * moved record to its target. Values round-trip through writeContent (flag, string, extra) and
 * readFrom/readBody, which read them back in that same order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PersistentString extends PageNode
{
    /**
     * Set by the static block below. It is false only when assertions are enabled for this class,
     * and it guards the internal consistency checks.
     */
    public static final boolean assertionsDisabled;

    public PersistentString(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or checking its content.
     */
    public static VersionLabel forSlot(PageHandle page, int slot)
    {
        return new VersionLabel(page, slot);
    }

    public static VersionLabel refToTyped(PageHandle page, int slot, int type)
    {
        return new VersionLabel(page, slot);
    }

    /**
     * Allocates a slot for one flag byte plus the label, writes both, and returns a wrapper for
     * the new slot.
     */
    public static VersionLabel create(AbstractLibraryNode owner, String label)
    {
        AbstractSession session = owner.getSession();
        // len starts at 1 for the flag byte, so the label content begins at offset 1 in the
        // record.
        int len = 1;
        int offsetLabel = len;
        int lengthLabel = 0;
        boolean bigLabel = false;
        lengthLabel = PageHandle.getStringSize(label);
        // A label larger than half the page size is written as a separate string, and only 8 bytes
        // are reserved inline for its id. Example with a 4096-byte page: a 3000-byte label takes 8
        // inline bytes, while a 1000-byte label is stored in full.
        if(lengthLabel > session.getPageSize() / 2)
        {
            bigLabel = true;
            lengthLabel = 8;
        }
        len += lengthLabel;
        long ps = PageNode.allocate(session, owner.getOwnerId(), len);
        PageHandle page = PageNode.loadPage(session, ps);
        int slot = PageNode.slotOf(ps);
        byte data[] = page.getDataForUpdate();
        int offset = PageNode.slotOffset(data, slot);
        // The slot table entry gives the record start; the flag byte goes there and the content
        // right after it.
        int start = PageHandle.readShort(data, offset);
        data[start] = 127;
        if(bigLabel)
        {
            long ownerId = owner.getOwnerId();
            // The id that writeString returns is what getStringValue later reads back with
            // readLong56.
            long stringId = PageNode.writeString(session, ownerId, label);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetLabel, stringId);
        } else
        {
            PageHandle.writeString(data, start + offsetLabel, label);
        }
        return new VersionLabel(page, slot);
    }

    /**
     * Resolves the slot, follows a moved record once, then returns either the inline string or the
     * separately stored one.
     */
    public String getStringValue()
    {
        pinPage();
        flushSession();
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The short two bytes before the slot entry is the record end. An empty or inverted range
        // raises OBJECT_DEAD, naming the class, page and slot.
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        // A flag byte of -128 or -127 means the record lives elsewhere. With -128 the target is
        // this object's id plus a zigzag-decoded variable-length offset stored after the flag;
        // with -127 getRedirectPosition supplies it. Example: a stored value of 5 decodes to -3,
        // pointing three positions below getObjectId().
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRedirectPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = PageNode.slotOf(refps);
            // The redirect is followed only once, and the target is read as the record itself. Its
            // slot and range are checked only when assertions are enabled.
            if(!PersistentString.assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = PageNode.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!PersistentString.assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int fs = start;
        fs++;
        int stringend = end;
        // Content starts after the flag byte. A zero first content byte, with content present,
        // marks the separately stored case, and the inline part must then be exactly 8 bytes.
        if(data[fs] == 0 && stringend > fs)
        {
            if(!PersistentString.assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        }

        // In every other case, the bytes from after the flag up to the record end are the string
        // itself.
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Rewrites the string in place. The record's content is resized to the new inline length, the
     * record is resolved again if it moved, and an old separate string is overwritten or released
     * to match the new form.
     */
    private void setStringValue(String value)
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = PageNode.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRedirectPosition();
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = PageNode.slotOf(refps);
            if(!PersistentString.assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = PageNode.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!PersistentString.assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        int fs = start;
        fs++;
        fo = fs;
        int stringlength = end - fo;
        int stringstart = fo;
        // oldlen is the current content length. wasBigString holds the old separate string id, or
        // 0 when the content is inline.
        oldlen = stringlength;
        if(data[stringstart] == 0 && stringlength > 0)
            wasBigString = PageHandle.readLong56(data, stringstart);

        int len = PageHandle.getStringSize(value);
        boolean bigString = false;
        // Here the limit is half of getSessionLevel(). Above it, only 8 bytes stay inline for the
        // id.
        if(len > getSessionLevel() / 2)
        {
            bigString = true;
            len = 8;
        }
        // Shrinking removes bytes at the content start, and growing inserts a gap there. Example:
        // with 10 inline bytes and a new size of 4, removeRange drops 6 bytes; with a new size of
        // 15, insertGap adds 5.
        if(len < oldlen)
            removeRange(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
        {
            // The slot was moved: look it up again and keep the relative position.
            int numbytes = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = PageNode.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
            if(data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRedirectPosition();
                slotpage = pageAt(refps);
                data = slotpage.getDataForUpdate();
                slot = PageNode.slotOf(refps);
                if(!PersistentString.assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                    throw new AssertionError(slot);
                offset = PageNode.slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!PersistentString.assertionsDisabled && end <= start)
                    throw new AssertionError();
            }

            fo = start + numbytes;
        }
        if(bigString)
        {
            // An existing separate string is overwritten under its own id, so the inline id bytes
            // stay as they are. Otherwise a new string is written and its id is stored at fo.
            if(wasBigString != 0L)
            {
                overwriteString(getSession(), getOwnerId(), wasBigString, value);
            } else
            {
                long stringId = PageNode.writeString(getSession(), getOwnerId(), value);
                PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
            }
        } else
        {
            if(wasBigString != 0L)
            {
                // Going back to inline content releases the old separate string first. The page
                // data is fetched again after the release, before the inline bytes are written.
                releaseString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForUpdate();
            }
            PageHandle.writeString(data, fo, value);
        }
    }

    /**
     * Releases the separately stored string, if there is one, before the slot goes away. Inline
     * content needs no action.
     */
    public void onBeforeDelete()
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRedirectPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if(!PersistentString.assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = PageNode.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!PersistentString.assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int fs = start + 1;
        int stringstart = fs;
        int stringlength = end - stringstart;
        if(data[stringstart] == 0 && stringlength > 0)
        {
            // Separate content must be exactly 8 bytes; this is checked only when assertions are
            // enabled.
            if(!PersistentString.assertionsDisabled && stringlength != 8)
                throw new AssertionError(stringlength);
            long wasLongString = PageHandle.readLong56(data, stringstart);
            releaseString(getSession(), getOwnerId(), wasLongString);
        }
    }

    /**
     * Writes the flag byte of the resolved record, then the full value from getStringValue (which
     * follows a separate string), then writeExtra.
     */
    public void writeContent(BinaryWriter serializer)
        throws IOException
    {
        PageHandle slotpage = getPage();
        byte data[] = slotpage.readData();
        int slot = getSlot();
        int offset = PageNode.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRedirectPosition();
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = PageNode.slotOf(refps);
            if(!PersistentString.assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = PageNode.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!PersistentString.assertionsDisabled && end <= start)
                throw new AssertionError();
        }

        int fs = start;
        // The flag is read after the record is resolved, so for a moved record it is the target's
        // flag byte.
        int value = data[fs];
        serializer.writeByte((byte)value);
        fs++;
        String stringValue = getStringValue();
        serializer.writeString(stringValue);
        writeExtra(serializer);
    }

    /**
     * Reads the single flag byte, allocates a one-byte slot under the current owner's page id, and
     * stores the flag there. readBody then sets the string. Because the content length is 0 at
     * that point, setStringValue inserts a gap for the string's full size.
     */
    public VersionLabel readFrom(BinaryInput deserializer)
        throws IOException
    {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        AbstractSession session = deserializer.getCatalog();
        int len = 1;
        PageNode owner = deserializer.currentOwner();
        long ps = PageNode.allocate(session, owner.getPageId(), len);
        PageHandle data = PageNode.loadPage(session, ps);
        int slot = PageNode.slotOf(ps);
        byte d[] = data.getDataForUpdate();
        int offset = PageNode.slotOffset(d, slot);
        int start = PageHandle.readShort(d, offset);
        for(int i = 0; i < numflags; i++)
            d[start + i] = flags[i];

        VersionLabel object = new VersionLabel(data, slot);
        PersistentString store = object;
        store.readBody(deserializer, flags);
        return object;
    }

    /**
     * Reads the string before readExtra, matching the order writeContent writes them in.
     */
    private void readBody(BinaryInput deserializer, byte flags[])
        throws IOException
    {
        String value = deserializer.readString();
        setStringValue(value);
        readExtra(deserializer);
    }

    static 
    {
        assertionsDisabled = !ClassLiteral.getClass("minetra/PersistentString").desiredAssertionStatus();
    }

    public VersionLabel deserialize6(BinaryInput deserializer) throws java.io.IOException
    {
        return readFrom(deserializer);
    }
}
