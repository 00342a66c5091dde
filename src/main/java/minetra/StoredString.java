/*
 * Stores one string per slot record: a type byte followed either by the string's bytes or, when
 * its size exceeds half a page, by an 8-byte area holding a 56-bit id of a separately written
 * string. Each accessor finds the slot's start and end from its slot offset and follows a redirect
 * when the type byte is -128 or -127. getStringValue reads, writeString resizes the slot in place
 * and switches between inline and separate storage, onBeforeDelete releases the separate string,
 * and writeContent and deserializeString serialize the record.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Abstract class to store a string in the database.
 */
public abstract class StoredString extends SlotOperation
{
    public StoredString(PageHandle page, int slot)
    {
	super(page, slot);
    }

    /**
     * Creates a record holding a type byte followed by the string.
     */
    public static RemoveOperation createStored(MinetraDocument owner, int type, String select)
    {
	AbstractSession session = owner.getSession();
	// One byte is reserved for the type: a 40-byte string on a 4096-byte page gives len 41, while
	// any string over 2048 bytes gives len 9.
	int len = 1;
	int offsetSelect = len;
	int lengthSelect = 0;
	boolean bigSelect = false;

	lengthSelect = PageHandle.getStringSize(select);
	// strings larger than half a page are stored separately; the slot then
	// holds an 8-byte string id
	if (lengthSelect > session.getPageSize() / 2)
	{
	    bigSelect = true;
	    lengthSelect = 8;
	}
	len += lengthSelect;

	// allocate returns a combined page and slot value that loadPage and slotOf split.
	long ps = allocate(session, owner.getPageId(), len);
	PageHandle page = loadPage(session, ps);
	int slot = slotOf(ps);
	byte[] data = page.getDataForUpdate();

	int offset = slotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	// Only the low 7 bits of type are kept, so the byte stays in 0..127 and never matches a
	// redirect marker; 133 is stored as 5.
	data[start] = (byte) 0;
	data[start] |= ((type & 0x7f) << 0);
	if (bigSelect)
	{
	    long ownerId = owner.getId();
	    long stringId = writeString(session, ownerId, select);
	    PageHandle.writeLong56(page.getDataForUpdate(), start + offsetSelect, stringId);
	}
	else
	    PageHandle.writeString(data, start + offsetSelect, select);
	return new RemoveOperation(page, slot);
    }

    public String getStringValue()
    {
	checkPageAccess();
	checkSlotAccess();
	PageHandle slotpage = getPage();
	byte[] data = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(data, slot);
	// A slot's start is read at its slot entry and its end two bytes before it, so the record
	// spans data[start, end); an empty or inverted span throws OBJECT_DEAD.
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start)
	    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getId() + ", "
	            + getSlot() + ")");
	int fs;
	int stringend;
	// a type byte of -128 or -127 marks a slot that refers to the record
	// stored elsewhere
	if (data[start] <= -127)
	{
	    // For -128 the target is the page base plus a signed offset stored as a variable-length
	    // value after the marker; otherwise the forward reference is used. Slot, start and end are
	    // then read again on the target page.
	    long refps = data[start] == -128 ? getPageBase() + localRefOffset(readLocalRef(data, start + 1))
	            : getForwardRef();
	    slotpage = pageAt(refps);
	    data = slotpage.readData();
	    slot = slotOf(refps);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = slotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	fs = start; // skip the type
	fs++;
	stringend = end;
	// A zero first byte on a non-empty body marks a separately stored string, whose body is then
	// the 8-byte id area; otherwise the bytes from fs to end are the inline string.
	if (data[fs] == 0 && stringend > fs)
	{
	    assert stringend - fs == 8;
	    long stringId = PageHandle.readLong56(data, fs);
	    return readString(getSession(), stringId);
	}
	else
	    return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Rewrites the body in place: measures the old body, sizes the new one as createStored does,
     * then shrinks or grows the slot by the difference before writing. For a fresh one-byte record
     * oldlen is 0, so the whole new size is inserted as a gap.
     */
    private void writeString(String value)
    {
	PageHandle slotpage = getPage();
	byte[] data = slotpage.getDataForUpdate();
	int slot = getSlot();
	int offset = slotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start)
	    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getId() + ", "
	            + getSlot() + ")");
	int oldlen = 0, fs = 0;
	int fo = 0;
	int stringlength, stringstart;
	long wasBigString = 0l;
	if (data[start] <= -127)
	{
	    long refps = data[start] == -128 ? getPageBase() + localRefOffset(readLocalRef(data, start + 1))
	            : getForwardRef();
	    slotpage = pageAt(refps);
	    data = slotpage.getDataForUpdate();
	    slot = slotOf(refps);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = slotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	fs = start; // skip the type
	fs++;
	fo = fs;
	stringlength = end - fo;
	stringstart = fo;
	oldlen = stringlength;
	if (data[stringstart] == 0 && stringlength > 0)
	    wasBigString = PageHandle.readLong56(data, stringstart);
	int len = PageHandle.getStringSize(value);
	boolean bigString = false;
	if (len > getPageSize() / 2)
	{
	    bigString = true;
	    len = 8;
	}
	// Shrinking removes surplus bytes from the body; an old 20-byte inline body replaced by an
	// 8-byte id loses 12 bytes.
	if (len < oldlen)
	{
	    removeRange(data, slot, fo, oldlen - len);
	}
	else if (len > oldlen)
	{
	    // When insertGap reports a move, every position is read again from the slot, following a
	    // redirect as before, and fo is rebuilt from its offset relative to start.
	    if (insertGap(data, slot, fo, len - oldlen))
	    {
		// the record has moved: recalculate its position
		int relative = fo - start;
		slotpage = getPage();
		data = slotpage.getDataForUpdate();
		slot = getSlot();
		offset = slotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
		    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getId() + ", "
		            + getSlot() + ")");
		if (data[start] <= -127)
		{
		    long refps = data[start] == -128 ? getPageBase() + localRefOffset(readLocalRef(data, start + 1))
		            : getForwardRef();
		    slotpage = pageAt(refps);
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
	// Four cases: separate to separate overwrites the string under the existing id, inline to
	// separate writes a new string and stores its id, separate to inline releases the old string,
	// inline to inline writes the bytes directly.
	if (bigString)
	{
	    if (wasBigString != 0l)
		overwriteString(getSession(), getOwnerId(), wasBigString, value);
	    else
	    {
		long stringId = writeString(getSession(), getOwnerId(), value);
		PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
	    }
	}
	else
	{
	    if (wasBigString != 0l)
	    {
		releaseString(getSession(), getOwnerId(), wasBigString);
		data = slotpage.getDataForUpdate();
	    }
	    PageHandle.writeString(data, fo, value);
	}
    }

    /**
     * Frees the separately stored string of a record that is about to be deleted; inline bodies
     * need nothing.
     */
    public void onBeforeDelete()
    {
	PageHandle slotpage = getPage();
	byte[] data = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	int stringlength, stringstart;
	if (end <= start)
	    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getId() + ", "
	            + getSlot() + ")");
	int fs = 0;
	if (data[start] <= -127)
	{
	    long refps = data[start] == -128 ? getPageBase() + localRefOffset(readLocalRef(data, start + 1))
	            : getForwardRef();
	    slotpage = pageAt(refps);
	    data = slotpage.readData();
	    slot = slotOf(refps);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = slotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	fs = start + 1; // skip the type
	stringstart = fs;
	stringlength = end - stringstart;
	if (data[stringstart] == 0 && stringlength > 0)
	{
	    assert stringlength == 8 : stringlength;
	    long stringId = PageHandle.readLong56(data, stringstart);
	    releaseString(getSession(), getOwnerId(), stringId);
	}
    }

    /**
     * Write the content as bytes.
     */

    public void writeContent(BinaryWriter serializer) throws IOException
    {
	PageHandle slotpage = getPage();
	byte[] data = slotpage.readData();
	int slot = getSlot();
	int offset = slotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	int end = PageHandle.readShort(data, offset - 2);
	if (end <= start)
	    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getId() + ", "
	            + getSlot() + ")");
	int value;
	if (data[start] <= -127)
	{
	    long refps = data[start] == -128 ? getPageBase() + localRefOffset(readLocalRef(data, start + 1))
	            : getForwardRef();
	    slotpage = pageAt(refps);
	    data = slotpage.readData();
	    slot = slotOf(refps);
	    assert slot < PageHandle.readShort(data, 27) : slot;
	    offset = slotOffset(data, slot);
	    start = PageHandle.readShort(data, offset);
	    end = PageHandle.readShort(data, offset - 2);
	    assert end > start;
	}
	// The type byte comes from the resolved record; the string is then read through
	// getStringValue, which resolves the same redirect and fetches a separate string, and
	// writeExtra follows it.
	int fs = start;
	value = data[fs];
	serializer.writeByte((byte) value); // value type
	fs++; // skip the type
	String value1 = getStringValue();
	serializer.writeString(value1);
	writeExtra(serializer);

    }

    /**
     * Create a record by reading from a deserializer.
     * 
     * @param deserializer (not null) The deserializer providing the byte
     *        iterator from which the content will be read.
     * @return The newly created record.
     */

    public RemoveOperation deserializeString(BinaryInput deserializer) throws IOException
    {
	// Mirrors writeContent: the type byte is read first and stored into a fresh one-byte record,
	// because writeString reads that byte to decide on a redirect; only then are the string and
	// extra content read.
	int numflags = 1;
	byte[] flags = new byte[numflags];
	for (int i = 0; i < numflags; i++)
	{
	    flags[i] = deserializer.readByte();
	}
	AbstractSession session = deserializer.getCatalog();
	int len = 1;
	PageNode owner = deserializer.currentOwner();
	long ps = allocate(session, owner.getPageId(), len);
	PageHandle page = loadPage(session, ps);
	int slot = slotOf(ps);
	byte[] data = page.getDataForUpdate();
	int offset = slotOffset(data, slot);
	int start = PageHandle.readShort(data, offset);
	for (int i = 0; i < numflags; i++)
	    data[start + i] = flags[i];
	RemoveOperation object = new RemoveOperation(page, slot);
	StoredString store = object;
	store.readFields(deserializer, flags);
	return object;
    }

    /**
     * Reads the string and the extra content of the record.
     * 
     * @param deserializer
     * @param flags
     * @throws IOException
     */

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException
    {
	String value = deserializer.readString();
	writeString(value);
	readExtra(deserializer);
    }

    public SlotOperation deserialize(BinaryInput deserializer) throws IOException
    {
	return deserializeString(deserializer);
    }

    // The accessors above reach the record helpers under these names.

    private void checkPageAccess() {
        ensureReadLock();
    }

    private void checkSlotAccess() {
        ensureReadLock();
    }

    private long getId() {
        return getObjectId();
    }

    /**
     * Local reference offsets are zigzag-encoded, so the decoded value can be negative.
     */
    private static long localRefOffset(long value) {
        return zigzagDecode(value);
    }

    private static long readLocalRef(byte[] data, int pos) {
        return readVarLong(data, pos);
    }
}
