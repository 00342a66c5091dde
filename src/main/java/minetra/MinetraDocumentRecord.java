/*
 * Keeps a document node as one variable-length record in a page slot and reads or rewrites each
 * field in place. Every accessor finds the record afresh: it reads the slot's start and end,
 * rejects a dead slot, and follows a forward marker to the slot that holds the bytes. It then
 * skips the earlier fields in their fixed order, leaving out any field whose absent-flag is set in
 * header byte 1 or 2. Setters resize through removeRange or insertGap and locate the record again
 * when insertGap reports a move. serializeFields and deserialize carry the flags and the present
 * fields through a stream.
 */
package minetra;
import com.rc.retroweaver.runtime.ClassLiteral;
import java.io.IOException;

import com.minetra.error.MinetraException;

/**
 * Abstract base for the document record; create and deserialize both return a MinetraDocument, the
 * concrete subclass. No field offsets are cached. Each accessor recomputes its field's position
 * from the header flags and the widths of the fields before it, so a width change in an earlier
 * field cannot leave a stale offset behind.
 */
public abstract class MinetraDocumentRecord extends AbstractNodeDocument
{
	/**
	 * Only binds the object to a page and slot index. Nothing is read here, so a dead or forwarded
	 * slot is noticed only when the first accessor looks at the record's bytes.
	 */
	public MinetraDocumentRecord(PageHandle page, int slot)
	{
		super(page, slot);
	}

	/**
	 * The record setters' write check: as in the other record classes it takes the write lock
	 * (and with it the permission check), besides the DOM check of a read-only node.
	 */
	public void checkWritable() {
		// The inherited check runs first; ensureWriteLock is reached only when it returns
		// normally, so a failed check throws before this method requests any write lock.
		super.checkWritable();
		ensureWriteLock();
	}

	/**
	 * Builds a new record in slot 0 of a freshly opened page. It sizes the record with one byte
	 * for each field that the initial flags leave present, writes the header and the two leading
	 * numbers, and marks every optional field absent, so no string or optional reference has bytes
	 * yet. When the id and the options each fit in one byte, the record is 3 + 1 + 1 + 9 = 14
	 * bytes.
	 */
	public static MinetraDocument create(AbstractSegment segment,
			boolean temporary, 
			int			type,
			int			nodeType,
			long		idInternal,
			int			options, 
			boolean		isVersion10
			)
	{
		final AbstractSession session = segment.getSession();

		// len walks the layout in field order: the three header bytes first, then the encoded
		// widths of the id and the options. So offsetIdInternal is 3 and offsetOptions is 3 plus
		// the id's width.
		int 
		len = 3;
		final int offsetIdInternal = len;
		len += varLongSize(idInternal);
		final int offsetOptions = len;
		len += varIntSize(options);

		// An offset equal to the next one belongs to a field that starts absent (its flag is set
		// further down), so it takes no bytes. Each len++ reserves a single byte for a field that
		// is present; nine such bytes follow the options, matching the nine fixed fields that
		// deserialize also reserves.
		final int offsetNameInternal					= len;
		final int offsetDescription 					= len;
		final int offsetOwnerDomLibrary					= len;
		len++;
		final int offsetParentNodeRef					= len;
		len++;
		final int offsetLibraryChildContext				= len;
		len++;
		final int offsetMetadataInternal				= len;
		final int offsetPermissionsInternal				= len;
		final int offsetNameBaseInternal				= len;
		len++;
		final int offsetFirstChildRef					= len;
		len++;
		final int offsetLastChildRef					= len;
		len++;
		final int offsetIndexListHead					= len;
		len++;
		final int offsetEncoding 						= len;
		final int offsetConfigurationSettings			= len;
		len++;
		final int offsetSchemaLocationInternal			= len;
		final int offsetSchemaIdInternal				= len;
		final int offsetVersionInternal					= len;
		len++;
		final int offsetInputEncodingInternal			= len;

		// Temporary records go on page type 1 and all others on type 3; deserialize always uses 3.
		final int pagetype = (temporary ? 1 : 3);

		final PageHandle page = session.openPage(segment, pagetype);

		// The record is the only slot created on the page, so its index is 0, and that index is
		// handed to the MinetraDocument below.
		final int slot = 0;

		// initPage returns the page array with room for a record of len bytes in the first slot;
		// the header and the numbers are then written into that array.
		final byte[] data = initPage(page, len, 4);

		final int offset = slotOffset(data, slot);

		// The slot's directory entry holds the offset where the record's bytes begin; every header
		// write below is relative to it.
		final int start = PageHandle.readShort(data, offset);

		// header: type and node type, then two flag bytes
		data[start + 0] = 0;
		// Byte 0 packs type into its top two bits and nodeType into its low six, and the masks
		// drop any higher bits of either argument. For example, type 1 and nodeType 9 give 0x40 |
		// 0x09 = 0x49.
		data[start + 0] |= (type & 0x03) << 6;
		data[start + 0] |= (nodeType & 0x3F) << 0;

		// Byte 1 starts with bit 0 set. Bit 1 carries isVersion10, and it is the bit that isXml10
		// and setXml10 later read and change.
		data[start + 1] = 1;
		data[start + 1] |= (isVersion10 ? 1 : 0) << 1;

		// Byte 2 starts with bits 0 to 4 set (31). Its three high bits are absent-flags and are
		// ORed in below.
		data[start + 2] = 31;

		// The id and the options are the only fields given real values here; each reserved
		// one-byte field after them is left as initPage made it.
		writeVarLong(data, start + offsetIdInternal, idInternal);
		writeVarInt(data, start + offsetOptions, options);

		// Byte 1 ends as 0xF9, or 0xFB when IsVersion10. Bit 0x04, the read-only flag, stays
		// clear. Bit 0x40 makes readRawName return null for a new record.
		data[start + 1] |= 0x40;
		// 0x20 in byte 1 marks the description absent, so getDescription returns null and
		// setDescription must insert bytes on first use.
		data[start + 1] |= 0x20;

		// In byte 2, 0x40 marks the metadata map absent and 0x20 the permission entry absent.
		// getMetadataMap and readPermissionEntry therefore return null for a new record without
		// reading any field bytes.
		data[start + 2] |= 0x40;
		data[start + 2] |= 0x20;

		// 0x80 marks the encoding absent, 0x10 the text and 8 the string value; these are the
		// remaining optional fields whose flags live in byte 1.
		data[start + 1] |= 0x80;
		data[start + 1] |= 0x10;
		data[start + 1] |= 8;

		// Byte 2 ends as 31 | 0x40 | 0x20 | 0x80 = 0xFF. Its 0x80 bit marks the trailing input
		// encoding absent, so a new record ends right after the version reference byte.
		data[start + 2] |= 0x80;

		// The returned object views the same page and slot. No lock is taken and the session is
		// not flushed here.
		return new MinetraDocument(page, slot);
	}

	/**
	 * Reports bit 0x04 of header byte 1. Unlike getStoredNumericId, it takes no lock and does not
	 * flush the session. The record is still found through any forward, and a dead slot still
	 * throws.
	 */
	public boolean isReadOnly()
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		// slotOffset gives the slot's directory entry: the record's start offset is stored there
		// and its end offset in the two bytes before it.
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		// An end that is not past the start marks a deleted record. The OBJECT_DEAD message names
		// the class, the page id and the slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		// the slot holds a reference; follow it to the actual record
		if (data[start] <= -127)
		{
			// Only -128 and -127 pass the test above. For -128, a zigzag varlong delta is stored
			// after the marker and added to getBaseRef(); for -127, the target comes from
			// getParentRef(). Either way the resulting id names both the page and the slot.
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			// The short at offset 27 of the target page is an upper bound on its slot indexes.
			// This check and the one below run only with assertions on.
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			// The forward's target must be live; a dead target is caught only by this assertion,
			// not by the OBJECT_DEAD check.
			assert(end > start);
		}

		int fs = start;

		// The pre-increment makes this data[start + 1], header byte 1, where the read-only bit is
		// 0x04.
		return (data[++fs] & 4) != 0;
	}

	/**
	 * Sets or clears bit 0x04 of header byte 1 in place. The record's width never changes, so no
	 * resize or relocation can happen. No lock or write check is taken here; both are left to the
	 * caller.
	 */
	public void setReadOnly(boolean value)
	{
		PageHandle slotpage = getPage();
		// The array is fetched for update because the flag byte is changed in it. The forward
		// target below is fetched the same way, since the flag lives in the record that holds the
		// bytes.
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;

		// true ORs 0x04 in and false masks it out; the other seven bits of byte 1, including the
		// absent-flags, keep their values.
		if (value)
			data[++fs] |= 4;
else
			data[++fs] &= ~4;
			
	}

	/**
	 * Reports bit 0x02 of header byte 1, the bit create sets from isVersion10. No lock is taken
	 * and the session is not flushed.
	 */
	public boolean isXml10()
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;

		// This is byte 1 again, reached through the pre-increment; 0x02 is the bit create wrote as
		// (isVersion10 ? 1 : 0) << 1.
		return (data[++fs] & 2) != 0;
	}

	/**
	 * Sets or clears bit 0x02 of header byte 1 in place. Only that bit changes, so the set of
	 * present fields, and with it every field offset, stays the same.
	 */
	public void setXml10(boolean value)
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;

		// true ORs 0x02 in; false clears it and keeps the other bits.
		if (value)
			data[++fs] |= 2;
else
			data[++fs] &= ~2;
			
	}

	/**
	 * Reads the varlong that create wrote right after the three header bytes. It takes the read
	 * lock, then flushes the session through refreshState before touching the page, and returns
	 * the same field that getNumericId reads.
	 */
	private long getStoredNumericId()
	{
		ensureReadLock();
		refreshState();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;
		
		// The numeric id is the first field, so stepping over the fixed header is the whole walk.
		fs += 3;

		return readVarLong(data, fs);
	}

	/**
	 * Rewrites the leading varlong with the write lock held. Every other field sits after it, so a
	 * change in the value's encoded width shifts the whole rest of the record. The old width is
	 * removed, or a gap is opened at the field, before the new bytes are written.
	 */
	public void setNumericId(long value)
	{
		ensureWriteLock();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		// fo becomes the field's offset in the page array and oldlen its current encoded width.
		int oldlen, fo;

		{
			int fs = start;
		
			fs += 3;
			
			fo = fs;
		}

		// The old width is measured from the stored bytes, so replacing a narrow value with a wide
		// one, or the reverse, is handled by the resize below.
		oldlen = varLongSizeAt(data, fo);

		// len is the new value's encoded width; the difference len - oldlen decides the resize.
		final int len = varLongSize(value);

		// Shrinking removes the surplus bytes at fo and pulls the later fields forward; for
		// example, a 3-byte id replaced by a 1-byte one removes 2 bytes. An equal width writes in
		// place with no resize.
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
else if (len > oldlen) if (insertGap(data, slot, fo, len - oldlen))
{
	// the record may have moved; locate it again
	int relative = fo - start;

	// The lookup starts again from this object's own page and slot, because insertGap may have
	// moved the record within its page or turned the slot into a forward. relative keeps the
	// field's distance from the record start across the move.
	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

	if (data[start] <= -127)
	{
		long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
	
		slotpage = pageAt(refps);
		data = slotpage.getDataForUpdate();

		slot = slotOf(refps);
		assert(slot < PageHandle.readShort(data, 27)) : slot;
	
		offset = slotOffset(data, slot);

		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);

		assert(end > start);
	}

	// The field lies at the same distance from the record start as before, so its offset is
	// rebuilt from the new start.
	fo = start + relative;
}
		// The value goes into the len bytes now reserved at fo.
		writeVarLong(data, fo, value);
	}

	/**
	 * Reads the same leading varlong as getStoredNumericId but takes no read lock; it only flushes
	 * the session first. serializeFields calls it to stream the id.
	 */
	public long getNumericId()
	{
		refreshState();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;
		
		// Step over the header to reach the id.
		fs += 3;


		return readVarLong(data, fs);
	}

	/**
	 * The same resize-and-write of the leading varlong as setNumericId, but without any lock.
	 * deserializeFields calls it first, to write the streamed id into the one byte that
	 * deserialize reserved for it.
	 */
	public void setCachedId(long value)
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int oldlen, fo;

		{
			int fs = start;
		
			fs += 3;
			
			fo = fs;
		}

		oldlen = varLongSizeAt(data, fo);

		final int len = varLongSize(value);

		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
else if (len > oldlen) if (insertGap(data, slot, fo, len - oldlen))
{
	// relative is the field's distance from the record start; it survives the relocation check
	// below.
	int relative = fo - start;

	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

	if (data[start] <= -127)
	{
		long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
	
		slotpage = pageAt(refps);
		data = slotpage.getDataForUpdate();

		slot = slotOf(refps);
		assert(slot < PageHandle.readShort(data, 27)) : slot;
	
		offset = slotOffset(data, slot);

		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);

		assert(end > start);
	}

	fo = start + relative;
}
		writeVarLong(data, fo, value);
	}

	/**
	 * Reads the options varint, which follows the numeric id. Its offset depends on the id's
	 * width: an id encoded in 2 bytes puts the options at start + 5. The read lock is taken and
	 * the session flushed first.
	 */
	public int getOptions()
	{
		ensureReadLock();
		refreshState();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;
		
		fs += 3;


			// Skipping by the id's stored width, rather than a fixed size, keeps the walk right
			// for any id value.
			fs += varLongSizeAt(data, fs);

		return readVarInt(data, fs);
	}

	/**
	 * Rewrites the options varint under the write lock. The field sits after the header and the
	 * id's current width. A change in the options' width shifts every field after it, with the
	 * same relocation handling as setNumericId.
	 */
	public void setIntValue(int value)
	{
		ensureWriteLock();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int oldlen, fo;

		{
			int fs = start;
		
			fs += 3;
			
				// The id's width is read from its bytes, so the options field is found whatever id
				// is stored.
				fs += varLongSizeAt(data, fs);
			
			fo = fs;
		}

		// oldlen is the options' current width, read from the bytes at fo.
		oldlen = varIntSizeAt(data, fo);

		final int len = varIntSize(value);

		// As for the id: a narrower value drops the extra bytes, a wider one opens a gap, and an
		// equal one writes in place.
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
else if (len > oldlen) if (insertGap(data, slot, fo, len - oldlen))
{
	int relative = fo - start;

	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

	if (data[start] <= -127)
	{
		long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
	
		slotpage = pageAt(refps);
		data = slotpage.getDataForUpdate();

		slot = slotOf(refps);
		assert(slot < PageHandle.readShort(data, 27)) : slot;
	
		offset = slotOffset(data, slot);

		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);

		assert(end > start);
	}

	fo = start + relative;
}
		writeVarInt(data, fo, value);
	}

	/**
	 * Reads the same options varint as getOptions but without the read lock; only the session is
	 * flushed.
	 */
	public int getIntValue()
	{
		refreshState();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int fs = start;
		
		fs += 3;


			fs += varLongSizeAt(data, fs);
		

		return readVarInt(data, fs);
	}

	/**
	 * Lock-free version of setIntValue. deserializeFields uses it to write the streamed options
	 * into the byte reserved after the id, once setCachedId has put the id in place.
	 */
	public void setSizedIntValue(int value)
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		int oldlen, fo;

		{
			int fs = start;
		
			fs += 3;
			
				// This walk needs a valid id already in place, which is why deserializeFields
				// writes the id before the options.
				fs += varLongSizeAt(data, fs);
			
			fo = fs;
		}

		oldlen = varIntSizeAt(data, fo);

		final int len = varIntSize(value);

		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
else if (len > oldlen) if (insertGap(data, slot, fo, len - oldlen))
{
	int relative = fo - start;

	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

	if (data[start] <= -127)
	{
		long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
	
		slotpage = pageAt(refps);
		data = slotpage.getDataForUpdate();

		slot = slotOf(refps);
		assert(slot < PageHandle.readShort(data, 27)) : slot;
	
		offset = slotOffset(data, slot);

		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);

		assert(end > start);
	}

	fo = start + relative;
}
		writeVarInt(data, fo, value);
	}

	/**
	 * Returns the name, or null when header byte 1 has 0x40 set. An inline name is decoded from
	 * the slot. A payload that starts with a zero byte is instead an 8-byte id, which is looked up
	 * through the session. The read lock is taken and the session flushed first.
	 */
	private String readRawName()
	{
		ensureReadLock();
		refreshState();

		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			assert(end > start);
		}

		// The flag is tested before any walk, because an absent name has no length prefix to read.
		if ((data[start + 1] & 0x40) != 0)
			return null;

		int fs = start;
		
		// Step over the header, then over the id and the options by their stored widths, to reach
		// the name's length prefix.
		fs += 3;


			fs += varLongSizeAt(data, fs);
		
			fs += varIntSizeAt(data, fs);
		

		// The prefix holds the payload's byte count, and fs then moves past the prefix. For
		// example, a 5-byte name with a 1-byte prefix occupies 6 bytes from the prefix onward, and
		// stringend is fs + 5.
		int stringlength = readVarInt(data, fs); fs += varIntSize(stringlength);

		final int stringend = fs + stringlength;

		// a leading zero byte marks an 8-byte id of a string stored elsewhere
		if (data[fs] == 0 && stringend > fs)
		{
			// A name stored apart always has exactly its 8-byte id as payload.
			assert(stringend - fs == 8);

			long stringId = PageHandle.readLong(data, fs);

			return readString(getSession(), stringId);
		}
else
		{
			// Otherwise the payload from fs up to stringend is the name itself.
			return PageHandle.readString(data, fs, stringend);
		}
	}
  /**
   * True when assertions are disabled for this class. The explicit checks below throw
   * AssertionError only while it is false, which gives them the same on/off behaviour as the
   * assert statements in the earlier methods. ClassLiteral resolves the class from its
   * slash-separated name.
   */
  public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/MinetraDocumentRecord")
      .desiredAssertionStatus();

  /**
   * Writes the first reference field after the name and the description, the same field that
   * setLibrary writes and getLibrary reads. The target is stored as the zigzag form of its id
   * minus this record's id, and null is stored as 0. No lock or write check is taken here.
   */
  public void setLink(LibraryImpl value) {
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    // -128 and -127 are the only byte values at or below -127, so this test picks out the two
    // forward markers.
    if (data[start] <= -127) {
      // For -128, the target is this record's id plus the zigzag-decoded delta after the marker;
      // for -127, it comes from getReferenceBase.
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.getDataForUpdate();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // Both stay 0 until the walk below fixes the field's position and current width.
    int oldLength = 0;
    int fieldOffset = 0;
    int cursor = start;
    // Step over the header, the id and the options, each by its stored width.
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    // A present name costs its prefix width plus its byte count, which fieldSizeAt reads from the
    // prefix; a 1-byte prefix holding 12 skips 13 bytes. An absent name costs nothing.
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    // The description is skipped the same way while its flag is clear.
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    fieldOffset = cursor;
    // The old reference's width is taken from its stored bytes, so any earlier value, wide or
    // narrow, is replaced correctly.
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      // The delta is taken against this record's id, and readers add the decoded delta back to
      // getObjectId. For this id 1003 and a target at 1000, the delta is -3.
      long diff = value.getObjectId() - getObjectId();
      // A delta of 0 would point at this record itself and would encode the same as null, so the
      // assertion rules it out.
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    // The record is resized only by the difference in widths; with equal widths the new bytes
    // overwrite the old ones in place.
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      // When insertGap returns true the record may have moved, so the page, slot and start are
      // found again before the write.
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.getDataForUpdate();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.getDataForUpdate();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        // The field keeps its distance from the record start, so its offset is rebuilt from the
        // new start.
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Writes the parent reference, the second varlong after the strings, under the write lock. The
   * walk is the one from setLink plus one more varlong for the link field. The delta encoding,
   * null as 0 and the resize steps also match setLink.
   */
  public void setParent(DomNode value) {
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.getDataForUpdate();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    // Skip the link reference by its stored width.
    cursor += varLongSizeAt(data, cursor);
    fieldOffset = cursor;
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.getDataForUpdate();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.getDataForUpdate();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Returns the parent node, or null when the stored value is 0. The field is found by the same
   * walk as in setParent. The target id is this record's id plus the zigzag-decoded delta, and the
   * node is opened at that id's page and slot.
   */
  public DomNode getParent() {
    ensureReadLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    // 0 is how setParent stores null.
    if (d == 0L) {
      return null;
    }
    long diff = zigzagDecode(d);
    // For example, a stored 5 decodes to -3, so with this record at id 1003 the parent is id 1000.
    long id = getObjectId() + diff;
    // The id alone gives the target's page and its slot within that page.
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return DomNode.forPageSlot(idpage, idslot);
  }

  /**
   * Writes the third reference after the strings under the write lock; the walk skips the link and
   * parent varlongs. Encoding and resizing follow setLink.
   */
  public void setLibraryChildContext(LibraryChildContext value) {
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.getDataForUpdate();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    // Skip the parent reference as well.
    cursor += varLongSizeAt(data, cursor);
    fieldOffset = cursor;
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.getDataForUpdate();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.getDataForUpdate();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Reads the third reference after the strings; 0 gives null. Only refreshState runs first, and
   * no read lock is taken.
   */
  public LibraryChildContext getLibraryChildContext() {
    refreshState();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    // Two varlongs, the link and the parent, come before this field.
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    // A 0 here means setLibraryChildContext was given null.
    if (d == 0L) {
      return null;
    }
    long diff = zigzagDecode(d);
    long id = getObjectId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    // The context is opened at the page and slot named by the decoded id.
    return LibraryChildContext.forSlot(idpage, idslot);
  }

  /**
   * Returns the metadata map, or null when its field is marked absent.
   */
  public HashedStringMap getMetadataMap() {
    // The read lock is taken before the page is read. Unlike getLibraryChildContext, this getter
    // does not flush the session.
    ensureReadLock();
    ensureReadLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 0x40 of start+2 set means no metadata map field is stored. Presence is decided only by
    // this flag, so a stored 0 is not read as null here.
    if ((data[start + 2] & 0x40) != 0) {
      return null;
    }
    // The map follows the three fixed references. The walk therefore covers the header, the id,
    // the options, any present name or description, and three varlongs.
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    // The third of these varlongs is the library child context; after it, cursor points at the
    // map's delta.
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    long diff = zigzagDecode(d);
    // The map's id is this record's id plus the decoded delta.
    long id = getObjectId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return HashedStringMap.forPageSlot(idpage, idslot);
  }

  /**
   * Stores or removes the metadata map field. Unlike the other references, null is kept as an
   * absent flag with no bytes rather than as a stored 0.
   */
  public void setMetadataMap(HashedStringMap value) {
    // The write lock is taken before the page is fetched for update; the flag in byte 2 and the
    // field bytes are then changed together.
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.getDataForUpdate();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    // An absent map has no bytes. Clearing its flag is all this branch does, and oldLength and
    // fieldOffset stay 0 to show that nothing is stored yet.
    if ((data[start + 2] & 0x40) != 0) {
      data[start + 2] &= ~0x40;
    } else {
      // When the map is present, the usual walk finds its offset and current width.
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
      oldLength = varLongSizeAt(data, fieldOffset);
    }
    // For null, the flag is set again and any stored bytes are removed. If the map was already
    // absent, oldLength is 0, nothing is removed, and the record ends as it started.
    if (value == null) {
      int cursor = start;
      cursor += 2;
      data[cursor] |= (byte) 64;
      if (oldLength != 0) {
        removeRange(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    // A non-null map is stored as the zigzag delta of its id from this record's id.
    long diff = value.getObjectId() - getObjectId();
    if (!assertionsDisabled && diff == 0L) {
      throw new AssertionError(diff);
    }
    long encoded = zigzagEncode(diff);
    // fieldOffset is still 0 only when the map was absent; the insertion point is then where the
    // field would sit, right after the three fixed references.
    if (fieldOffset == 0) {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
    }
    // Coming from absent, oldLength is 0 and the full width is inserted: a 2-byte delta opens a
    // 2-byte gap at fieldOffset.
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      // As elsewhere, when insertGap returns true the record is looked up again and the offset is
      // rebuilt from its distance to the start.
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.getDataForUpdate();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.getDataForUpdate();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    // The delta fills the bytes prepared at fieldOffset.
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Writes a HashedStringMap reference using the same flag, position and resizing steps as
   * setMetadataMap.
   */
  private void writeMetadataMap(HashedStringMap value) {
    // No lock or write check runs here. deserializeFields calls this on a record it created
    // moments before, whose map flag it copied from the stream.
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.getDataForUpdate();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    // When deserialize copied a clear map flag, the field already has its one reserved byte, so
    // the else branch runs and measures that byte.
    if ((data[start + 2] & 0x40) != 0) {
      data[start + 2] &= ~0x40;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
      oldLength = varLongSizeAt(data, fieldOffset);
    }
    // A null map from the stream sets the flag again and removes the reserved byte, so for this
    // field the record's header no longer matches the streamed one.
    if (value == null) {
      int cursor = start;
      cursor += 2;
      data[cursor] |= (byte) 64;
      if (oldLength != 0) {
        removeRange(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    long diff = value.getObjectId() - getObjectId();
    if (!assertionsDisabled && diff == 0L) {
      throw new AssertionError(diff);
    }
    long encoded = zigzagEncode(diff);
    // This is the same insertion-point search as in setMetadataMap for a map that had no bytes.
    if (fieldOffset == 0) {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
    }
    // The width change resizes the record exactly as in setMetadataMap.
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.getDataForUpdate();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.getDataForUpdate();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Returns the entry referenced by the field that follows the metadata map, or null when its
   * flag is set.
   */
  private ShortMapEntry readPermissionEntry() {
    // The read lock is taken before the page is read; the session is not flushed.
    ensureReadLock();
    ensureReadLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // A set 0x20 bit in byte 2 means no permission entry is stored, so there is nothing to read.
    if ((data[start + 2] & 0x20) != 0) {
      return null;
    }
    // Walk to the field: the header, the id, the options, any present strings, the three fixed
    // references, and the map when it is present.
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    // the metadata map field is only stored when its "absent" flag is clear
    if ((data[start + 2] & 0x40) == 0) {
      cursor += varLongSizeAt(data, cursor);
    }
    // Presence is decided by the flag, as for the metadata map, so the stored delta is decoded
    // without a 0 test.
    long d = readVarLong(data, cursor);
    long diff = zigzagDecode(d);
    long id = getObjectId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    // The entry is opened at the page and slot of the decoded id.
    return ShortMapEntry.forPageSlot(idpage, idslot);
  }
/**
 * Record stored in a page slot, holding a name, a description and a library reference.
 * Byte 1 of the slot holds flags: 0x40 marks a null name, 0x20 a null description.
 * Strings longer than a seventh of a page are stored apart and referenced by id.
 */
	
	public void setRawName(String stringValue){
		// Replaces the name after checkWritable. The old and new values may each be inline bytes
		// or a string stored apart and referenced by an 8-byte id. The slot is resized by the
		// difference in total width, and the separate storage is created, updated or deleted to
		// match. null sets the 0x40 flag and removes the field.
		checkWritable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			// A slot whose end is not past its start is dead, and writing to it fails with
			// OBJECT_DEAD.
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		// (byte) 0x81 is -127, so the test catches both forward markers, 0x80 and 0x81.
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				// For 0x80, the target is this record's id plus the decoded delta stored after the
				// marker; for 0x81, it is getForwardReference.
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		// oldhasdata becomes the field's total width (prefix plus payload), fo its offset (0 while
		// the name is absent), and wasBigString the id of an old value stored apart, or 0.
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			// Step over the id and the options by their stored widths to reach the name.
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			// The flag is cleared ahead of the write. For a null value it is set again below; for
			// a non-null one, the bytes are inserted before the method returns.
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
				pagedata[slotstart+1] &= ~0x40;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				// For example, a 20-byte inline name with a 1-byte prefix gives oldhasdata 21.
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x40;//no name
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
			// The separately stored string is deleted only after its id has been removed from the
			// slot.
			if(wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		} else{
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				fo = fs;				
			}			
			// The inline width is the value's UTF-8 byte count.
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				// With a page size of 4096, for example, the limit is 4096 / 7 = 585 bytes. A
				// 600-byte name is stored apart and takes a prefix holding 8 plus 8 id bytes here,
				// while a 585-byte name stays inline.
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			// len now covers the prefix and the payload, so it can be compared with oldhasdata.
			len += stringlengthlength;
			// A narrower field drops its extra bytes. A wider one opens a gap, and the record is
			// located again if growSlot reports a move.
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					// relative is the field's distance from the record start and survives the
					// relocation.
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					// The name lies at the same distance from the new start.
					fo = slotstart + relative;
				}
			}
			// For a value stored apart the prefix holds 8; together with the zero first id byte,
			// this tells readers to expect an id.
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				// A string already stored apart is updated under its old id, so the 8 id bytes
				// already in the slot stay valid and are not rewritten.
				if(wasBigString != 0)
					updateBigString(getSession(), getOwnerId(), wasBigString, stringValue);
				else{
					// A new separately stored string gets a fresh id, which is written right after
					// the prefix into an array fetched again from slotpage.
					long stringId = storeBigString(getSession(), getOwnerId(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				// An old value stored apart is deleted before the inline bytes are written, and
				// the page array is fetched again after the delete.
				if(wasBigString != 0){
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//setRawName
	
	/**
	 * Public reader of the name. checkReadable runs first, then the same walk and decoding as
	 * readRawName, with getRecordId as the base for -128 forwards. Returns null when byte 1 has
	 * 0x40 set.
	 */
	public String getRawName(){		
		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		// Follow a forward marker to the record that holds the bytes.
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}

		String stringValue = null;
		if((pagedata[slotstart+1] & 0x40) != 0)//no name
			stringValue = null;
		else{
			int stringstart, stringend;
			int stringlength;
			int stringlengthlength;
			{
				// Step over the header, the id and the options to reach the name's prefix.
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				stringlength = readVarInt(pagedata,fs);
				stringlengthlength = varIntSize(stringlength);
				fs += stringlengthlength;
				stringstart = fs;
				stringend = fs + stringlength;
			}
			// A zero first byte with a non-empty payload marks a name stored apart, kept here as
			// its 8-byte id.
			if(pagedata[stringstart] == 0 && stringend > stringstart){//Special signature that this String uses more than one page
				assert stringend - stringstart == 8;
				long stringId = PageHandle.readLong(pagedata,stringstart);
				stringValue = loadBigString(getSession(), stringId);				
			}
			else
				stringValue = PageHandle.readString(pagedata,stringstart,stringend);
		}
		return stringValue;
	}//getRawName
	
	/**
	 * The steps of setRawName without checkWritable; deserializeFields uses it to fill the name of
	 * a record that deserialize has just built.
	 */
	private void writeRawName(String stringValue){
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			// On a new record from deserialize the name flag is clear, so the else branch measures
			// the one reserved byte.
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
				pagedata[slotstart+1] &= ~0x40;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x40;//no name
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				fo = fs;				
			}			
			// The same inline limit as setRawName: a value longer than a seventh of the page size
			// is stored apart.
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			// The prefix goes first, then either the id or the inline bytes.
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSession(), getOwnerId(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSession(), getOwnerId(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//writeRawName
	
	/**
	 * Reads the description, which is absent when byte 1 has 0x20 set. It follows the name, so a
	 * present name's prefix and byte count are skipped first. checkAccess takes the read lock
	 * before checkReadable runs.
	 */
	public String getDescription(){
		checkAccess();		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}

		String stringValue = null;
		// The description's flag is tested before any walk, because an absent description has no
		// prefix.
		if((pagedata[slotstart+1] & 0x20) != 0)//no description
			stringValue = null;
		else{
			int stringstart, stringend;
			int stringlength;
			int stringlengthlength;
			{
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				// A present name is skipped by its prefix width plus the count that readVarInt
				// reads from that prefix.
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				stringlength = readVarInt(pagedata,fs);
				stringlengthlength = varIntSize(stringlength);
				fs += stringlengthlength;
				stringstart = fs;
				stringend = fs + stringlength;
			}
			// A description stored apart holds exactly its 8-byte id.
			if(pagedata[stringstart] == 0 && stringend > stringstart){//Special signature that this String uses more than one page
				assert stringend - stringstart == 8;
				long stringId = PageHandle.readLong(pagedata,stringstart);
				stringValue = loadBigString(getSession(), stringId);				
			}
			else
				stringValue = PageHandle.readString(pagedata,stringstart,stringend);
		}
		return stringValue;
	}//getDescription


	/**
	 * Replaces the description after checkWritable, with the same inline or stored-apart handling,
	 * resizing and relocation as setRawName. The field's offset depends on whether a name is
	 * present before it.
	 */
	public void setDescription(String stringValue){		
		checkWritable();		
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);			
			// A present name sits before the description and is skipped by its prefix width plus
			// its byte count.
			if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
				fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
			// An absent description has no bytes; its flag is cleared now and set again if the new
			// value is null.
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
				pagedata[slotstart+1] &= ~0x20;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				// oldhasdata covers the prefix and the payload; wasBigString picks up the id when
				// the payload starts with a zero byte.
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		// null sets the flag, removes the field's bytes, and then deletes any separately stored
		// string the field referenced.
		if(stringValue == null){
			pagedata[slotstart+1] |= 0x20;//no description
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
			if(wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		} else{
			// When the description was absent, its insertion point is right after the name, or
			// right after the options when the name is absent too.
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				fo = fs;				
			}			
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			// A value longer than a seventh of the page size is stored apart and replaced here by
			// an 8-byte id.
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				// When growSlot returns true the record may have moved, so it is located again
				// before the write.
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				// Updating under the old id keeps the id bytes in the slot valid.
				if(wasBigString != 0)
					updateBigString(getSession(), getOwnerId(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSession(), getOwnerId(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				// An old value stored apart is deleted before the inline bytes go in.
				if(wasBigString != 0){
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//setDescription


	/**
	 * The steps of setDescription without checkWritable; deserializeFields uses it on a record it
	 * created moments before.
	 */
	private void storeDescription(String stringValue){
		
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);			
			if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
				fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
			// On a new record from deserialize that has a streamed description, this flag is
			// clear, so the reserved byte is measured here.
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
				pagedata[slotstart+1] &= ~0x20;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x20;//no description
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				fo = fs;				
			}			
			// The same limit applies: a value longer than a seventh of the page size is stored
			// apart.
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSession(), getOwnerId(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSession(), getOwnerId(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//storeDescription

	/**
	 * Stores the library as an id relative to this record's id; 0 means none.
	 */
	public void setLibrary(LibraryImpl library) {
		// The write check runs before the page is fetched for update.
		checkWritable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");			
		}
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		// oldhasdata becomes the reference's current width and fo its offset.
		int oldhasdata = 0;
		int fo = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			// An absent name or description takes no bytes, so only the present ones are skipped.
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
			} else{
				fs += varIntLength(pagedata, fs) + readVarInt(pagedata, fs);
			}
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
			} else{
				fs += varIntLength(pagedata, fs) + readVarInt(pagedata, fs);
			}
			fo = fs;
			// The old width is read from the stored bytes.
			oldhasdata = varLongLength(pagedata,fo);
		}
		long stringValueDf;
		if(library == null)
			stringValueDf = 0;
		else{
			// For example, a library at id 1000 referenced from this record at id 1003 gives a
			// diff of -3.
			long diff = library.getRecordId() - getRecordId();
			// A self-reference would encode as 0, the value kept for null.
			if(!assertionsDisabled && diff == 0)
				throw new AssertionError(diff);
			stringValueDf = encodeDelta(diff);
		}
		// The difference between the new and old widths drives the resize.
		int len = varLongSize(stringValueDf);
		if(len < oldhasdata)
			shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
		else if(len > oldhasdata){
			// When growSlot returns true, the record is found again starting from this object's
			// page and slot.
			if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
				int relative = fo - slotstart;
				slotpage = getSlotPage();
				pagedata = slotpage.getWritableBytes();
				slotId = getSlotIndex();
				offset = slotOffset(pagedata,slotId);
				slotstart = PageHandle.readShort(pagedata,offset);
				int slotlength = PageHandle.readShort(pagedata,offset-2);
				if(slotlength <= slotstart)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
				if(pagedata[slotstart] <= (byte) 0x81){
					long refps;
					if(pagedata[slotstart] == (byte) 0x80){
						long relative0 = readVarLong(pagedata, slotstart + 1);
						long relative1 = decodeDelta(relative0);
						refps = getRecordId() + relative1;
					} else
						refps = getForwardReference();
					slotpage = pageOf(refps);
					pagedata = slotpage.getWritableBytes();
					slotId = slotOf(refps);
					if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
						throw new AssertionError(slotId);
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					slotlength = PageHandle.readShort(pagedata,offset-2);
					if(!assertionsDisabled && slotlength <= slotstart)
						throw new AssertionError();		
				}
				fo = slotstart + relative;
			}
		}
		// The encoded delta, or 0 for null, fills the prepared bytes.
		writeVarLong(pagedata,fo,stringValueDf);
	}//setLibrary

	/**
	 * Reads the library reference that follows the strings. 0 gives null; any other value is
	 * decoded into a delta from this record's id, and the library is loaded at that id's page and
	 * slot. checkReadable runs first.
	 */
	public LibraryImpl getLibrary() {
		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");			
		}
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();	
		}		
		int fs = slotstart;
		fs += 3;
		fs += varLongLength(pagedata,fs);
		fs += varIntLength(pagedata, fs);
		// Present strings are skipped by prefix width plus byte count.
		if((pagedata[slotstart+1] & 0x40) != 0){//no name
		} else{
			fs += varIntLength(pagedata, fs) + readVarInt(pagedata, fs);
		}
		if((pagedata[slotstart+1] & 0x20) != 0){//no description
		} else{
			fs += varIntLength(pagedata, fs) + readVarInt(pagedata, fs);
		}
		long rawRef = readVarLong(pagedata,fs);
		// 0 is how setLibrary and setLink store null.
		if(rawRef == 0)
			return null;
		long diff = decodeDelta(rawRef);
		// The library's id is this record's id plus the decoded delta.
		long id = getRecordId() + diff;
		PageHandle idpage = pageOf(id);
		int idslot = slotOf(id);
		return LibraryImpl.load(idpage, idslot);
	}//getLibrary

    /**
     * The reference field holds the head of the additional permissions.
     */
    public ShortMapEntry firstEntry() {
        // The entry comes from getRef, so it is null when byte 2 has 0x20 set, and getRef takes
        // the read lock.
        return getRef();
    }

    /**
     * Stores the head entry through setRef, which takes no lock; null sets the absent flag.
     */
    public void writeEntry(ShortMapEntry firstEntry) {
        setRef(firstEntry);
    }
	


    // section: referencing

    public ShortMapEntry getRef() {
        // Reads the permission-entry reference, the same field readPermissionEntry reads, through
        // other helper names. byteFieldSize gives a varlong's width, varIntFieldSize a varint's
        // width, and varLongFieldSize the byte count stored in a string's prefix. The read lock is
        // taken first.
        ensureReadLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        // a first byte of -128 or -127 means the record lives in another slot
        if (at[start] <= -127) {
            long movedId;
            // For -128, the delta after the marker is decoded; for -127, the forward id comes from
            // selfRef.
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        // flag 0x20 in the third header byte: no reference stored
        if ((at[start + 2] & 0x20) != 0)
            return null;
        // skip the fields stored before the reference
        int pos = start;
        // The header, the id and the options come first.
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        // A present name or description is skipped by its prefix width plus its byte count.
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        // Next come the three fixed references and, when present, the metadata map.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        int refPos = pos;
        long stored = readVarLong(at, refPos);
        // The entry's id is baseId() plus the decoded delta.
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return ShortMapEntry.forSlot(targetPage, targetSlot);
    }

    /**
     * Writes the permission-entry reference, which is present while bit 0x20 of byte 2 is clear.
     * It follows the same flag, walk and resize steps as setMetadataMap and takes no lock or write
     * check.
     */
    public void setRef(ShortMapEntry entry) {
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        // 0xdf clears only bit 0x20. The field then has no bytes yet, so oldLen and fieldPos stay
        // 0.
        if ((at[start + 2] & 0x20) != 0)
            at[start + 2] &= 0xdf;
        else {
            // When the reference is present, its offset and width are found after the fixed
            // references and any metadata map.
            int pos = start;
            pos += 3;
            pos += byteFieldSize(at, pos);
            pos += varIntFieldSize(at, pos);
            if ((at[start + 1] & 0x40) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            if ((at[start + 1] & 0x20) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            if ((at[start + 2] & 0x40) == 0)
                pos += byteFieldSize(at, pos);
            fieldPos = pos;
            oldLen = byteFieldSize(at, fieldPos);
        }
        // null sets the flag again and removes any stored bytes.
        if (entry == null) {
            int flagPos = start;
            flagPos += 2;
            at[flagPos] |= 0x20;
            if (oldLen != 0)
                removeRange(at, slot, fieldPos, oldLen);
            return;
        }
        // A non-null entry is stored as the zigzag delta of its baseId from this record's baseId.
        long diff = entry.baseId() - baseId();
        if (!assertionsDisabled && diff == 0L)
            throw new AssertionError(diff);
        long encodedRef = zigzag(diff);
        // fieldPos is still 0 only when the reference was absent, so the insertion point is found
        // here.
        if (fieldPos == 0) {
            int pos = start;
            pos += 3;
            pos += byteFieldSize(at, pos);
            pos += varIntFieldSize(at, pos);
            if ((at[start + 1] & 0x40) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            if ((at[start + 1] & 0x20) == 0)
                pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            pos += byteFieldSize(at, pos);
            if ((at[start + 2] & 0x40) == 0)
                pos += byteFieldSize(at, pos);
            fieldPos = pos;
        }
        // Coming from absent, oldLen is 0 and the whole encoded width is inserted.
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                // the record may have moved while growing; locate it again
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    // The distance to the record start survives a move.
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        // The encoded delta fills the prepared bytes.
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Writes the namebase reference, the first fixed reference after the two optional ones, under
     * the write lock. 0 stands for null, any other value is a zigzag delta from baseId(), and a
     * width change shifts every later field.
     */
    public void setNamebase(NameTable namebase) {
        ensureWriteLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        // The permission entry is skipped only while its flag is clear, so the field is found
        // whichever optional references exist.
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        fieldPos = pos;
        // The old width comes from the stored bytes.
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (namebase == null)
            encodedRef = 0L;
        else {
            // The delta is taken against this record's baseId.
            long diff = namebase.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                // When insertGap returns true, the record is looked up again from this object's
                // page and slot.
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        // The encoded reference fills the prepared bytes.
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the namebase reference under the read lock. 0 yields null; otherwise baseId() plus the
     * decoded delta names the table's page and slot.
     */
    public NameTable readNamebase() {
        ensureReadLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        // Skipping the permission entry only when it is present keeps this position in step with
        // setNamebase.
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        // 0 is how setNamebase stores null.
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return NameTable.forSlot(targetPage, targetSlot);
    }

    /**
     * Reads the reference that follows the namebase; 0 yields null. The read lock is taken before
     * the page is read.
     */
    public DomNode getDomLink() {
        ensureReadLock();
        ensureReadLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Step over the namebase reference.
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        // 0 stands for null.
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return DomNode.forSlot(targetPage, targetSlot);
    }

    /**
     * Writes the reference that follows the namebase, under the write lock, with the same delta
     * encoding and resizing as setNamebase.
     */
    public void setDomLink(DomNode domLink) {
        ensureWriteLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Step over the namebase reference.
        pos += byteFieldSize(at, pos);
        fieldPos = pos;
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (domLink == null)
            encodedRef = 0L;
        else {
            long diff = domLink.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the reference that follows the dom link; 0 yields null.
     */
    public DomNode getDomDeepLink() {
        ensureReadLock();
        ensureReadLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Two fixed references, the namebase and the dom link, come before this one.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        return DomNode.forSlot(targetPage, targetSlot);
    }

    /**
     * Writes the reference that follows the dom link, under the write lock; null is stored as 0.
     */
    public void setDomDeepLink(DomNode domDeepLink) {
        ensureWriteLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytesForUpdate();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytesForUpdate();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int oldLen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Skip the namebase and the dom link.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        fieldPos = pos;
        oldLen = byteFieldSize(at, fieldPos);
        long encodedRef;
        if (domDeepLink == null)
            encodedRef = 0L;
        else {
            long diff = domDeepLink.baseId() - baseId();
            if (!assertionsDisabled && diff == 0L)
                throw new AssertionError(diff);
            encodedRef = zigzag(diff);
        }
        int newLen = varLongSize(encodedRef);
        if (newLen < oldLen)
            removeRange(at, slot, fieldPos, oldLen - newLen);
        else
            if (newLen > oldLen) {
                if (insertGap(at, slot, fieldPos, newLen - oldLen)) {
                    int relative = fieldPos - start;
                    pagehandle = currentPage();
                    at = pagehandle.bytesForUpdate();
                    slot = currentSlot();
                    offset = slotOffset(at, slot);
                    start = PageHandle.readShort(at, offset);
                    end = PageHandle.readShort(at, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
                    if (at[start] <= -127) {
                        long movedId;
                        if (at[start] == -128) {
                            long encoded = readVarLong(at, start + 1);
                            long delta = unzigzag(encoded);
                            movedId = baseId() + delta;
                        } else
                            movedId = selfRef();
                        pagehandle = pageOf(movedId);
                        at = pagehandle.bytesForUpdate();
                        slot = slotOf(movedId);
                        if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                            throw new AssertionError(slot);
                        offset = slotOffset(at, slot);
                        start = PageHandle.readShort(at, offset);
                        int movedEnd = PageHandle.readShort(at, offset - 2);
                        if (!assertionsDisabled && movedEnd <= start)
                            throw new AssertionError();
                    }
                    fieldPos = start + relative;
                }
            }
        writeVarLong(at, fieldPos, encodedRef);
    }

    /**
     * Reads the fourth fixed reference after the optional ones, the field that setNodeHandle
     * writes; 0 yields null.
     */
    public NodeHandle getContainerInfo() {
        ensureReadLock();
        ensureReadLock();
        PageHandle pagehandle = currentPage();
        byte[] at = pagehandle.bytes();
        int slot = currentSlot();
        int offset = slotOffset(at, slot);
        int start = PageHandle.readShort(at, offset);
        int end = PageHandle.readShort(at, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + objectId() + ", " + currentSlot() + ")");
        if (at[start] <= -127) {
            long movedId;
            if (at[start] == -128) {
                long encoded = readVarLong(at, start + 1);
                long delta = unzigzag(encoded);
                movedId = baseId() + delta;
            } else
                movedId = selfRef();
            pagehandle = pageOf(movedId);
            at = pagehandle.bytes();
            slot = slotOf(movedId);
            if (!assertionsDisabled && slot >= PageHandle.readShort(at, 27))
                throw new AssertionError(slot);
            offset = slotOffset(at, slot);
            start = PageHandle.readShort(at, offset);
            int movedEnd = PageHandle.readShort(at, offset - 2);
            if (!assertionsDisabled && movedEnd <= start)
                throw new AssertionError();
        }
        int pos = start;
        pos += 3;
        pos += byteFieldSize(at, pos);
        pos += varIntFieldSize(at, pos);
        if ((at[start + 1] & 0x40) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        if ((at[start + 1] & 0x20) == 0)
            pos += varIntFieldSize(at, pos) + varLongFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x40) == 0)
            pos += byteFieldSize(at, pos);
        if ((at[start + 2] & 0x20) == 0)
            pos += byteFieldSize(at, pos);
        // Three fixed references come before this one.
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        pos += byteFieldSize(at, pos);
        int fieldPos = pos;
        long stored = readVarLong(at, fieldPos);
        if (stored == 0L)
            return null;
        long delta = unzigzag(stored);
        long id = baseId() + delta;
        PageHandle targetPage = pageOf(id);
        int targetSlot = slotOf(id);
        // The handle is opened at the page and slot of the decoded id.
        return NodeHandle.forSlot(targetPage, targetSlot);
    }

    /**
     * Writes the fourth fixed reference after the optional ones, after checkWritable;
     * setContainerInfo delegates here. null is stored as 0, and a width change shifts the encoding
     * and every later field.
     */
    public void setNodeHandle(NodeHandle value) {
        checkWritable();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        // record has been moved: follow the forwarding reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // skip the preceding fields of the record
        int fs = start;
        fs += 3;
        // Step over the id and the options.
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // readVarInt returns the byte count held in a present string's prefix, which is added to
        // the prefix width.
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // These are the three fixed references after the strings.
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Then the optional metadata map and permission entry, each only while its flag is clear.
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // Then the namebase, the dom link and the dom deep link.
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            // The delta is taken from this record's id; a self-reference is ruled out because it
            // would encode as 0.
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // With equal widths no resize happens and the value overwrites in place.
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            // relative survives the relocation below.
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                        .append(")").toString());
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * The steps of setNodeHandle without checkWritable.
     */
    private void writeNodeHandle(NodeHandle value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                        .append(")").toString());
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                slotpage = pageAt(refps);
                data = slotpage.getWritableData();
                slot = slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Returns the encoding string, or null when byte 1 has 0x80 set. The read lock is taken and
     * the session flushed before reading. The string follows the four fixed references that come
     * after the optional ones, and a value stored apart is fetched by its 8-byte id.
     */
    public String getEncoding() {
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // flag 0x80 marks a missing encoding
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        // The walk covers the header, the id, the options, any present strings, three references,
        // any present optional references, and then four more references.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The prefix gives the payload's byte count.
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte means the string is stored elsewhere and only its id is kept here
        if (data[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            // The payload is the id of the separately stored string.
            long stringId = PageHandle.readLong(data, fs);
            return readString(getSession(), stringId);
        }
        // Otherwise the payload bytes are the encoding itself.
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Replaces the encoding after checkWritable, using byte 1's 0x80 flag, the inline limit of a
     * seventh of the page size, and stored-apart handling like setRawName's. The configuration
     * int, text, string value, version and input encoding follow it, so any width change shifts
     * them.
     */
    public void setEncoding(String value) {
        checkWritable();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // An absent encoding has no bytes; its flag is cleared now and set again if the value is
        // null.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix plus the payload; a payload that starts with a zero byte
            // holds the id of a value stored apart.
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong(data, stringstart);
            }
        }
        // For null, the field's bytes are removed entirely. getEncoding and getConfigSettings then rely on
        // flag 0x80 to skip nothing.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // fo is 0 only when the encoding was absent; its insertion point is then right after
            // the four fixed references.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            // encodedLength gives the inline byte count.
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            // long strings are stored separately and referenced by an 8-byte id
            if (len > getMaxSlotSize() / 7) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now covers the prefix and the payload.
            len += stringlengthlength;
            // A narrower field shrinks and a wider one grows; equal widths write in place.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ")
                            .append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // The prefix is written first, then fo moves on to the payload.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Overwriting under the old id leaves the 8 id bytes already in the slot valid.
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // A new separately stored string has its id written just after the prefix,
                    // into an array fetched again from slotpage.
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                // The old value stored apart is released before the inline bytes go in.
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * The steps of setEncoding without checkWritable, applied to the same encoding field.
     */
    private void replaceString(String value) {
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getWritableData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong(data, stringstart);
            }
        }
        // null sets the 0x80 flag and removes any bytes.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if (len > getMaxSlotSize() / 7) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getSlotPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ")
                            .append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = pageAt(refps);
                    data = slotpage.getWritableData();
                    slot = slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong(slotpage.getWritableData(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getWritableData();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * The configuration settings are the varint that follows the encoding field. Its position therefore depends on
     * both the node handle width and whether an encoding is present.
     */
    public int getConfigSettings() {
        // The read lock is taken and the session flushed before reading.
        ensureReadLock();
        flushSession();
        PageHandle slotpage = getSlotPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    new StringBuffer().append(getClass().getName()).append("(").append(getRecordId()).append(", ").append(getSlot())
                    .append(")").toString());
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = pageAt(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // The walk matches getEncoding's up to the encoding field.
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // skip the encoding string when present
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The configuration int is always present; no flag guards it.
        return readVarInt(data, fs);
    }

    /**
     * Rewrites the configuration varint under the write lock. Its offset depends on every earlier
     * field, including whether an encoding string is present. A width change shifts the text,
     * string value, version and input encoding that follow.
     */
    public void setConfigSettings(int value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        // the record has been moved to another slot; follow the reference
        if (data[start] <= -127) {
            // For -128, the delta after the marker is added to referenceBase(); for -127, the
            // target comes from linkedPageId.
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        // skip the header and the fields that precede this one
        int fs = start;
        fs += 3;
        fs += this.varLongSizeAt(data, fs);
        fs += this.varIntSizeAt(data, fs);
        // 64 and 32 are the name and description flags of byte 1, the same bits written as 0x40
        // and 0x20 elsewhere.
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
        // On the sign-extended byte, & -128 keeps only bit 0x80, the encoding flag.
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        fo = fs;
        // The configuration int's current width is read from its stored bytes.
        oldlen = this.varIntSizeAt(data, fo);
        int len = this.varIntSize(value);
        // A narrower value drops bytes, and a wider one opens a gap at fo.
        if (len < oldlen) {
            this.removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
            // relative survives the relocation below.
            int relative = fo - start;
            slotpage = this.currentPage();
            data = slotpage.writableBytes();
            slot = this.currentSlot();
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                slotpage = this.pageAt(refps);
                data = slotpage.writableBytes();
                slot = this.slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = this.slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        // The value fills the prepared bytes.
        this.writeVarInt(data, fo, value);
    }

    /**
     * These are the same steps as setConfigSettings, but ensureWriteLock is not called here.
     */
    private void rewriteInt(int value) {
        // deserializeFields calls this for the streamed configuration value after setEncoding has
        // settled the field that comes before it.
        PageHandle slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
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
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                slotpage = this.pageAt(refps);
                data = slotpage.writableBytes();
                slot = this.slotOf(refps);
                if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = this.slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fo = start + relative;
        }
        this.writeVarInt(data, fo, value);
    }

    /**
     * Returns the text, or null when byte 1 has 16 (0x10) set. The read lock is taken and the
     * session flushed first. The text follows the configuration int.
     */
    public String getText() {
        this.ensureReadLock();
        this.flushSession();
        PageHandle slotpage = this.currentPage();
        byte[] data = slotpage.readData();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // 16 is 0x10, the text's absent flag.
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
        // & -128 on the sign-extended byte tests bit 0x80, the encoding flag.
        if ((data[start + 1] & -128) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        // This skips the int field that setConfigSettings writes; the text's length prefix follows it.
        fs += this.varIntSizeAt(data, fs);
        // The text's prefix gives its payload's byte count.
        int stringlength = this.readVarInt(data, fs);
        fs += this.varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks an 8-byte id of a string stored outside the record
        if (data[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            // The payload is the id of the separately stored string.
            long stringId = PageHandle.readLong(data, fs);
            return this.readString(this.getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Replaces the text under the write lock, with the same absent-flag handling, inline limit and
     * separate storage steps as setEncoding. The string value, version and input encoding that
     * follow shift with any width change.
     */
    public void setText(String value) {
        this.ensureWriteLock();
        PageHandle slotpage = this.currentPage();
        byte[] data = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 16) != 0) {
            // & -17 clears only bit 0x10, since -17 is ~16.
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
            // Skip the configuration int to land on the text's prefix.
            fs += this.varIntSizeAt(data, fs);
            // fo is assigned inside the call, so it points at the prefix.
            int stringlength = this.readVarInt(data, fo = fs);
            int stringlengthlength = this.varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong(data, stringstart);
            }
        }
        // null sets bit 16, removes any bytes, and releases a separately stored string the field
        // referenced.
        if (value == null) {
            data[start + 1] = (byte)(data[start + 1] | 16);
            if (oldlen != 0) {
                this.removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                this.releaseString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            int len;
            // fo 0 means the text was absent; its insertion point is right after the configuration
            // int.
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
            // stringlength and len both start as the inline byte count.
            int stringlength = len = PageHandle.encodedLength(value);
            boolean bigString = false;
            // long strings are stored separately; the record then holds only their 8-byte id
            if (len > this.getPageSize() / 7) {
                bigString = true;
                // Text stored apart takes an 8-byte id, so both become 8.
                len = stringlength = 8;
            }
            int stringlengthlength = this.varIntSize(stringlength);
            // len now counts the prefix plus the payload.
            len += stringlengthlength;
            if (len < oldlen) {
                this.removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && this.insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.currentPage();
                data = slotpage.writableBytes();
                slot = this.currentSlot();
                offset = this.slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
                    slotpage = this.pageAt(refps);
                    data = slotpage.writableBytes();
                    slot = this.slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = this.slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fo = start + relative;
            }
            // The prefix goes first, then the payload.
            this.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Updating under the old id keeps the stored id bytes valid.
                if (wasBigString != 0L) {
                    this.overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = this.writeString(this.getSession(), this.getOwnerId(), value);
                    PageHandle.writeLong(slotpage.writableBytes(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    this.releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.writableBytes();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * The steps of setText without the write lock; deserializeFields uses it for the streamed
     * text.
     */
    private void writeText(String value) {
        PageHandle slotpage = this.currentPage();
        byte[] page = slotpage.writableBytes();
        int slot = this.currentSlot();
        int offset = this.slotOffset(page, slot);
        int start = PageHandle.readShort(page, offset);
        int end = PageHandle.readShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (page[start] <= -127) {
            long refps = page[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(page, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            page = slotpage.writableBytes();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(page, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(page, slot);
            start = PageHandle.readShort(page, offset);
            end = PageHandle.readShort(page, offset - 2);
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
                wasBigString = PageHandle.readLong(page, stringstart);
            }
        }
        if (value == null) {
            // null sets bit 16 and removes any bytes.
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
            int stringlength = len = PageHandle.encodedLength(value);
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
                start = PageHandle.readShort(page, offset);
                end = PageHandle.readShort(page, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
                }
                if (page[start] <= -127) {
                    long refps = page[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(page, start + 1)) : this.linkedPageId();
                    slotpage = this.pageAt(refps);
                    page = slotpage.writableBytes();
                    slot = this.slotOf(refps);
                    if (!assertionsDisabled && slot >= PageHandle.readShort(page, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = this.slotOffset(page, slot);
                    start = PageHandle.readShort(page, offset);
                    end = PageHandle.readShort(page, offset - 2);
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
                    PageHandle.writeLong(slotpage.writableBytes(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    this.releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                    page = slotpage.writableBytes();
                }
                PageHandle.writeString(page, fo, value);
            }
        }
    }

    /**
     * Returns the string value, or null when byte 1 has 8 set. It follows the text, whose prefix
     * and payload are skipped when the text is present. The read lock is taken and the session
     * flushed first.
     */
    public String getStringValue() {
        this.ensureReadLock();
        this.flushSession();
        PageHandle slotpage = this.currentPage();
        byte[] data = slotpage.readData();
        int slot = this.currentSlot();
        int offset = this.slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getNodeId() + ", " + this.currentSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.referenceBase() + this.zigzagDecode(this.readVarLong(data, start + 1)) : this.linkedPageId();
            slotpage = this.pageAt(refps);
            data = slotpage.readData();
            slot = this.slotOf(refps);
            if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = this.slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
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
        // Skip the configuration int.
        fs += this.varIntSizeAt(data, fs);
        // Then skip the text, when it is present.
        if ((data[start + 1] & 16) == 0) {
            fs += this.varIntSizeAt(data, fs) + this.readVarInt(data, fs);
        }
        // The string value's prefix gives its byte count.
        int stringlength = this.readVarInt(data, fs);
        fs += this.varIntSize(stringlength);
        int stringend = fs + stringlength;
        if (data[fs] == 0 && stringend > fs) {
            if (!assertionsDisabled && stringend - fs != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong(data, fs);
            return this.readString(this.getSession(), stringId);
        }
        return PageHandle.readString(data, fs, stringend);
    }

    /**
     * Replaces the input encoding, the last field of the record, after checkWritable. The field
     * has no length prefix: its bytes run from its offset to the record end, so its width is end -
     * fo. Its absent flag is bit 0x80 of byte 2.
     */
    public void setStoredInputEncoding(String value) {
        checkWritable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record has moved; follow the reference to its current location
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // An absent input encoding has no bytes; its flag is cleared now and set again if the
        // value is null.
        if ((data[start + 2] & 0x80) != 0) {
            data[start + 2] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            // Skip the configuration int.
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            // Then skip the string value when present, and the version reference after it.
            if ((data[start + 1] & 8) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fo = fs;
            // With no prefix, the old width is everything from fo to the record end; for a record
            // ending at 200 with fo at 190, that is 10 bytes.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                // A zero first byte marks a value stored apart, whose id is read in the readLong56
                // form.
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                releaseString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // fo 0 means the field was absent; its insertion point is right after the version
            // reference, at the record end.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            // getStringSize gives the inline byte count. No prefix is added, so len is the field's
            // full width.
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // strings too long to inline are stored apart and referenced by an 8-byte id
            if (len > getMaxInlineLength() / 7) {
                bigString = true;
                len = 8;
            }
            // For example, a 10-byte value replacing a 4-byte one opens a 6-byte gap at fo.
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                // the record may have been relocated; find it again
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = loadPage(refps);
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
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    // A new separately stored value has its id written at fo with writeLong56.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // The old value stored apart is released before the inline bytes go in.
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Same steps as setStoredInputEncoding, without the checkWritable call. deserializeFields uses it to
     * fill a record it has just created.
     */
    private void storeInputEncoding(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // On a record from deserialize this flag is clear, so the else branch runs and measures
        // end - fo, which is 0 because no byte was reserved for this field.
        if ((data[start + 2] & 0x80) != 0) {
            data[start + 2] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            if (data[stringstart] == 0 && stringlength > 0) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            if (len > getMaxInlineLength() / 7) {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
                    slotpage = loadPage(refps);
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
            if (bigString) {
                if (wasBigString != 0L) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Walks the record once and calls releaseString for each present string field whose payload
     * marks a value stored apart: the name, description, encoding, text, string value and trailing
     * input encoding. The page is read without a lock, and the slot's bytes are left unchanged.
     */
    public void releaseLargeStrings() {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // Step over the header, the id and the options.
        int fs = start + 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // For a present name, look at the first payload byte after the prefix; a zero there, with
        // a non-empty payload, marks an id of a value stored apart.
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        // Then step past the name by its prefix width plus its byte count.
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Skip the three fixed references, the present optional ones, and then four more.
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The same check, applied to the encoding.
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Skip the configuration int.
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // The input encoding has no prefix; its payload runs from fs to the record end.
        if ((data[start + 2] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = end - stringstart;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the record in the order deserializeFields reads it: the segment id, the three header
     * bytes, the id as a long and the options as an int. Each present optional field follows in
     * record order, with the container reference and the configuration int in their places, then
     * the writeExtra and writeTail parts. Each field is read through its getter, which locates the
     * record again.
     */
    public void serializeFields(BinaryWriter serializer) throws IOException {
        // The segment id comes first, so deserialize can find the segment before it creates a
        // page.
        serializer.writeString(getSegment().getId());
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getRefPointer();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            assert end > start;
        }
        // the three flag bytes at the start of the record
        int fs = start;
        // The header bytes are copied as stored, so the presence flags travel with the stream.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        serializer.writeByte((byte) value1);
        fs++;
        int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // getNumericId flushes the session without a lock; getOptions takes the read lock.
        long value3 = getNumericId();
        serializer.writeLong(value3);
        int value4 = getOptions();
        serializer.writeInt(value4);
        // Optional fields are written only when their absent flag is clear. deserializeFields
        // tests the same bits of the streamed header, so the stream needs no per-field markers.
        if ((data[start + 1] & 0x40) == 0) {
            String value5 = readRawName();
            serializer.writeString(value5);
        }
        if ((data[start + 1] & 0x20) == 0) {
            String value5 = getDescription();
            serializer.writeString(value5);
        }
        if ((data[start + 2] & 0x40) == 0) {
            // References are written with writeValue; deserializeFields expects a type byte in
            // their place, with -128 standing for null.
            HashedStringMap value5 = getMetadataMap();
            serializer.writeValue(value5);
        }
        if ((data[start + 2] & 0x20) == 0) {
            ShortMapEntry value5 = readPermissionEntry();
            serializer.writeValue(value5);
        }
        // The container reference has no flag and is always written, including null when its
        // stored value is 0.
        NodeHandle value5 = getContainerInfo();
        serializer.writeValue(value5);
        if ((data[start + 1] & 0x80) == 0) {
            String value6 = getEncoding();
            serializer.writeString(value6);
        }
        // getInt reads the configuration int through getConfigSettings.
        int value6 = getInt();
        serializer.writeInt(value6);
        if ((data[start + 1] & 0x10) == 0) {
            String value7 = getText();
            serializer.writeString(value7);
        }
        if ((data[start + 1] & 8) == 0) {
            String value7 = getStringValue();
            serializer.writeString(value7);
        }
        if ((data[start + 2] & 0x80) == 0) {
            String value7 = getStoredInputEncoding();
            serializer.writeString(value7);
        }
        // writeExtra and writeTail come after all fields, and readExtra and readTail read them
        // back in the same order; writeTail calls serializeRoot.
        writeExtra(serializer);
        writeTail(serializer);
    }

    /**
     * Rebuilds a document from the stream produced by serializeFields. It creates a record on a new
     * page of the named segment with every present field empty, then fills the fields through the
     * setters.
     */
    public MinetraDocument deserialize(BinaryInput deserializer) throws IOException {
        // The segment id read here is the one serializeFields wrote first; lookupById maps it back
        // to the segment.
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.lookupById(segmentId);
        // The three header bytes come next and decide the new record's size before the record
        // exists.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getCatalog();
        // size of the empty record: one byte per present field
        int len = 3;
        len++;
        len++;
        // For example, flags as create writes them (every optional field absent) give 3 + 2 + 3 +
        // 4 + 1 + 1 = 14, the same size create reserves when the id and the options fit in one
        // byte each.
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[2] & 0x40) == 0) {
            len++;
        }
        if ((flags[2] & 0x20) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        len++;
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }
        // This is the version reference. The input encoding gets no reserved byte, since its width
        // is the rest of the record, so a present one starts empty.
        len++;
        // Unlike create, which picks 1 for temporary records, the page type here is always 3.
        int pagetype = 3;
        PageHandle page = session.newPage(segment, pagetype);
        int slot = 0;
        // As in create, the record goes in slot 0 of the new page.
        byte[] data = initPage(page, len, 4);
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Copying the streamed header makes the new record's presence flags match the stream
        // before any setter walks the record.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        MinetraDocument object = new MinetraDocument(page, slot);
        // deserializeFields is private to this class, and Java does not reach a private method
        // through a reference of a subclass type, so the call goes through this
        // MinetraDocumentRecord variable.
        MinetraDocumentRecord store = object;
        store.deserializeFields(deserializer, flags);
        return object;
    }

    /**
     * Reads fields in the order serializeFields wrote them and applies each through its setter. Every
     * branch tests the same flag bit that serializeFields tested, or the stream falls out of step.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // pushOwner makes this record the owner while nested values are decoded; the popOwner call
        // at the end pairs with it.
        deserializer.pushOwner(this);
        long value = deserializer.readLong();
        // The id comes first because every later setter walks past the id and the options by their
        // stored widths, so these two fields must hold valid varints before anything else is
        // written.
        setCachedId(value);
        int value1 = deserializer.readInt();
        // The options come second, for the same reason.
        setSizedIntValue(value1);
        if ((flags[1] & 0x40) == 0) {
            String value2 = deserializer.readString();
            // The name and the description go through the lock-free writers.
            writeRawName(value2);
        }
        if ((flags[1] & 0x20) == 0) {
            String value2 = deserializer.readString();
            storeDescription(value2);
        }
        if ((flags[2] & 0x40) == 0) {
            // A type byte of -128 stands for null. Any other value goes to openTyped, whose empty
            // entry then decodes the rest of the value.
            int type = deserializer.readByte();
            HashedStringMap value2;
            if (type == -128) {
                value2 = null;
            } else {
                // open an empty entry of the given type and let it decode the rest
                HashedStringMap dummy = HashedStringMap.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            // With the map flag copied clear, writeMetadataMap measures the one reserved byte; a
            // null value sets the flag again and removes that byte.
            writeMetadataMap(value2);
        }
        if ((flags[2] & 0x20) == 0) {
            int type = deserializer.readByte();
            ShortMapEntry value2;
            if (type == -128) {
                value2 = null;
            } else {
                ShortMapEntry dummy = ShortMapEntry.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            // setRef writes the permission entry without a lock.
            setRef(value2);
        }
        // The container reference is always in the stream, under the same type-byte rule.
        int type = deserializer.readByte();
        NodeHandle value2;
        if (type == -128) {
            value2 = null;
        } else {
            NodeHandle dummy = NodeHandle.openTyped((PageHandle) null, 0, type);
            value2 = dummy.deserialize(deserializer);
        }
        // setContainerInfo goes through setNodeHandle, which runs checkWritable.
        setContainerInfo(value2);
        if ((flags[1] & 0x80) == 0) {
            String value3 = deserializer.readString();
            // setEncoding also runs checkWritable.
            setEncoding(value3);
        }
        int value3 = deserializer.readInt();
        // The configuration int goes through the lock-free rewriteInt.
        rewriteInt(value3);
        if ((flags[1] & 0x10) == 0) {
            String value4 = deserializer.readString();
            // The text goes through the lock-free writeText.
            writeText(value4);
        }
        if ((flags[1] & 8) == 0) {
            String value4 = deserializer.readString();
            // The string value goes through setStringValue, which runs checkWritable.
            setStringValue(value4);
        }
        if ((flags[2] & 0x80) == 0) {
            String value4 = deserializer.readString();
            // The trailing string goes through storeInputEncoding, which skips the writability
            // check.
            storeInputEncoding(value4);
        }
        // readExtra and readTail must come after all fields, in the order that writeExtra and
        // writeTail wrote them.
        readExtra(deserializer);
        readTail(deserializer);
        deserializer.popOwner();
    }

    /**
     * Returns a new document read from the stream. The receiver's own record is not touched, since
     * deserialize builds a fresh page.
     */
    public AbstractLibraryNode readNode(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }

    /**
     * Same as readNode, typed as DomNode.
     */
    public DomNode readRecord(BinaryInput deserializer) throws IOException {
        return deserialize(deserializer);
    }

    // The accessors above reach the record helpers under these names.

    private static int byteFieldSize(byte[] data, int pos) {
        // Returns the encoded width of the varlong at pos; the reference walks use it to step over
        // one reference field.
        return varLongSizeAt(data, pos);
    }

    private static int varIntFieldSize(byte[] data, int pos) {
        // Width of the varint at pos, used for string length prefixes.
        return varIntSizeAt(data, pos);
    }

    private static int varLongFieldSize(byte[] data, int pos) {
        // Returns the count held in the varint at pos, not its width; the walks add it to the
        // prefix width to skip a string.
        return readVarInt(data, pos);
    }

    private static int fieldSizeAt(byte[] data, int pos) {
        // Same as varLongFieldSize; setLink and the accessors near it use this name.
        return readVarInt(data, pos);
    }

    private static long unzigzag(long value) {
        // Applied to the delta read after a -128 marker and to stored references.
        return zigzagDecode(value);
    }

    private static long zigzag(long value) {
        // Encodes a reference delta. A delta of 0 would collide with the null value, which is why
        // the callers assert it away.
        return zigzagEncode(value);
    }

    private long getParentRef() {
        // This and the four aliases below all return getForwardId, the target used when a slot
        // starts with -127.
        return getForwardId();
    }

    private long getReferenceBase() {
        return getForwardId();
    }

    private long selfRef() {
        return getForwardId();
    }

    private long linkedPageId() {
        return getForwardId();
    }

    private long getRefPointer() {
        return getForwardId();
    }

    private long objectId() {
        // Returns getObjectId; the reference getters put it in their dead-slot messages.
        return getObjectId();
    }

    private long referenceBase() {
        // Also returns getObjectId; the configuration and text accessors add -128 deltas to it.
        return getObjectId();
    }

    private void refreshState() {
        // Flushes the session; the getters call it before reading the page.
        flushSession();
    }

    private void ensureReadable() {
        ensureReadLock();
    }

    private int getInt() {
        // Returns the configuration int, as streamed by serializeFields.
        return getConfigSettings();
    }

    private void writeTail(BinaryWriter serializer) throws java.io.IOException {
        // The tail of the stream is written by serializeRoot.
        serializeRoot(serializer);
    }

    private void readTail(BinaryInput deserializer) throws java.io.IOException {
        // The tail is read back by deserializeRoot.
        deserializeRoot(deserializer);
    }

    private void checkAccess() {
        // getDescription calls this before checkReadable.
        ensureReadLock();
    }

    private void ensureWritable() {
        ensureWriteLock();
    }

    private int getMaxSlotSize() {
        // Both inline limits are the page size, which the callers divide by 7.
        return getPageSize();
    }

    private int getMaxInlineLength() {
        return getPageSize();
    }


    /**
     * Replaces the string value (flag 8 of byte 1) after checkWritable. It follows the text, so
     * its offset depends on every earlier field. The old and new values may be inline or stored
     * apart, as in setRawName; null sets the flag, removes any bytes and returns early.
     */
    public void setStringValue(String value)
    {
        checkWritable();
       PageHandle p;
       byte databp[];
       int slot;
        p = getPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(databp[nstart] <= -127)
        {
            // The test is inverted here: anything other than -128 (which can only be -127) takes
            // getForwardAddress, while -128 adds the decoded delta after the marker to
            // getObjectId.
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.getDataForUpdate();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        int nleng = 0;
        int fstart = 0;
        long wasbigstring = 0L;
        // An absent value has no bytes; its flag is cleared now and set again if the new value is
        // null.
        if((databp[nstart + 1] & 8) != 0)
        {
       databp[nstart + 1] &= ~8;
        } else
        {
            int fs = nstart;
            fs += 3;
            fs += varLongLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x40) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            if((databp[nstart + 1] & 0x20) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x40) == 0)
                fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x20) == 0)
                fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 1] & 0x80) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            // Skip the configuration int, then the text when present.
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x10) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fstart = fs;
            int stringlength = readLength(databp, fstart);
            int olllength = varIntSize(stringlength);
            int stringstart = fstart + olllength;
            // Here nullstring is true when the first payload byte is 0, the marker of a value
            // stored apart; below, the variable is reused with a different meaning.
            boolean nullstring = databp[stringstart] == 0;
            nleng = olllength + stringlength;
            if(nullstring && stringlength > 0)
                wasbigstring = PageHandle.readLong(databp, stringstart);
        }
        if(value == null)
        {
       databp[nstart + 1] |= 8;
            if(nleng != 0)
            {
       removeRange(databp, slot, fstart, nleng);
            }
            return;
        }
        boolean nullstring;
        // fstart 0 means the field was absent; its insertion point is right after the text.
        if(fstart == 0)
        {
            int fs = nstart;
            fs += 3;
            fs += varLongLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x40) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            if((databp[nstart + 1] & 0x20) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x40) == 0)
                fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x20) == 0)
                fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 1] & 0x80) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x10) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fstart = fs;
        }
        int utf8length = PageHandle.utf8Length(value);
        // With a page size of 4096 the limit is 585 bytes. Above it the value is stored apart and
        // takes 8 payload bytes here, and nullstring now means store apart.
        if(utf8length > getPageSize() / 7)
        {
            nullstring = true;
            utf8length = 8;
        } else
        {
            nullstring = false;
        }
        int stringlength = utf8length;
        int stringlengthlength = varIntSize(stringlength);
        // utf8length now counts the prefix plus the payload.
        utf8length += stringlengthlength;
        if(utf8length < nleng)
        {
            removeRange(databp, slot, fstart, nleng - utf8length);
        } else
        if(utf8length > nleng)
        {
            // When insertGap returns true, the record is found again and fstart is rebuilt from
            // its distance to the start.
            if(insertGap(databp, slot, fstart, utf8length - nleng))
            {
                int fstoff = fstart - nstart;
                p = getPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
                    p = pageOf(addr);
                    databp = p.getDataForUpdate();
                    slot = slotOf(addr);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                        throw new AssertionError(slot);
                    slotdir = slotDirectoryOffset(databp, slot);
                    nstart = PageHandle.readShort(databp, slotdir);
                    nstop = PageHandle.readShort(databp, slotdir - 2);
                    if(!assertionsDisabled && nstop <= nstart)
                        throw new AssertionError();
                }
                fstart = nstart + fstoff;
            }
        }
        // The prefix holds the payload width, which is 8 for a value stored apart.
        writeLength(databp, fstart, stringlength);
        fstart += stringlengthlength;
        if(nullstring)
        {
            if(wasbigstring != 0L)
            {
                // The existing separately stored string is updated under its id, so the slot's id
                // bytes stay valid.
                updateBigString(getSession(), getOwnerId(), wasbigstring, value);
            } else
            {
                long stringid = storeBigString(getSession(), getOwnerId(), value);
                PageHandle.writeLong(p.getDataForUpdate(), fstart, stringid);
            }
        } else
        {
            if(wasbigstring != 0L)
            {
                // The old value stored apart is deleted before the inline write, and the array is
                // fetched again.
                deleteBigString(getSession(), getOwnerId(), wasbigstring);
                databp = p.getDataForUpdate();
            }
            PageHandle.writeUtf8(databp, fstart, value);
        }
    }



    /**
     * The steps of setStringValue without checkWritable.
     */
    private void writeStringValue(String value)
    {
      PageHandle p;
      byte databp[];
      int slot;
        p = getPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.getDataForUpdate();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        int nleng = 0;
        int fstart = 0;
        long wasbigstring = 0L;
        if((databp[nstart + 1] & 8) != 0)
        {
       databp[nstart + 1] &= ~8;
        } else
        {
            int fs = nstart;
            fs += 3;
            fs += varLongLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x40) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            if((databp[nstart + 1] & 0x20) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x40) == 0)
                fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x20) == 0)
                fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 1] & 0x80) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x10) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fstart = fs;
            int stringlength = readLength(databp, fstart);
            int olllength = varIntSize(stringlength);
            int stringstart = fstart + olllength;
            boolean nullstring = databp[stringstart] == 0;
            nleng = olllength + stringlength;
            if(nullstring && stringlength > 0)
                wasbigstring = PageHandle.readLong(databp, stringstart);
        }
        if(value == null)
        {
       databp[nstart + 1] |= 8;
            if(nleng != 0)
            {
       removeRange(databp, slot, fstart, nleng);
            }
            return;
        }
        boolean nullstring;
        if(fstart == 0)
        {
            int fs = nstart;
            fs += 3;
            fs += varLongLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x40) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            if((databp[nstart + 1] & 0x20) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x40) == 0)
                fs += varLongLength(databp, fs);
            if((databp[nstart + 2] & 0x20) == 0)
                fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            fs += varLongLength(databp, fs);
            if((databp[nstart + 1] & 0x80) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fs += lengthPrefixSize(databp, fs);
            if((databp[nstart + 1] & 0x10) == 0)
                fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
            fstart = fs;
        }
        int utf8length = PageHandle.utf8Length(value);
        if(utf8length > getPageSize() / 7)
        {
            nullstring = true;
            utf8length = 8;
        } else
        {
            nullstring = false;
        }
        int stringlength = utf8length;
        int stringlengthlength = varIntSize(stringlength);
        utf8length += stringlengthlength;
        if(utf8length < nleng)
        {
            removeRange(databp, slot, fstart, nleng - utf8length);
        } else
        if(utf8length > nleng)
        {
            if(insertGap(databp, slot, fstart, utf8length - nleng))
            {
                int fstoff = fstart - nstart;
                p = getPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
                    p = pageOf(addr);
                    databp = p.getDataForUpdate();
                    slot = slotOf(addr);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                        throw new AssertionError(slot);
                    slotdir = slotDirectoryOffset(databp, slot);
                    nstart = PageHandle.readShort(databp, slotdir);
                    nstop = PageHandle.readShort(databp, slotdir - 2);
                    if(!assertionsDisabled && nstop <= nstart)
                        throw new AssertionError();
                }
                fstart = nstart + fstoff;
            }
        }
        writeLength(databp, fstart, stringlength);
        fstart += stringlengthlength;
        if(nullstring)
        {
            if(wasbigstring != 0L)
            {
                updateBigString(getSession(), getOwnerId(), wasbigstring, value);
            } else
            {
                long stringid = storeBigString(getSession(), getOwnerId(), value);
                PageHandle.writeLong(p.getDataForUpdate(), fstart, stringid);
            }
        } else
        {
            if(wasbigstring != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasbigstring);
                databp = p.getDataForUpdate();
            }
            PageHandle.writeUtf8(databp, fstart, value);
        }
    }

    /**
     * Returns the version, or null when the stored reference is 0. The reference follows the
     * string value. checkReadable and checkValid run first, and the target is opened at
     * getObjectId() plus the decoded delta.
     */
    public LibraryVersion getVersion()
    {
        checkReadable();
        checkValid();
        PageHandle p;
        byte databp[];
        int slot;
        p = getPage();
        databp = p.readData();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            // Only -128 keeps a delta after the marker; -127 takes getForwardAddress.
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.readData();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        int fs = nstart;
        fs += 3;
        fs += varLongLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x40) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 0x20) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x40) == 0)
            fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x20) == 0)
            fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 1] & 0x80) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x10) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        // The string value is skipped only when present, which leaves fs on the version reference.
        if((databp[nstart + 1] & 8) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        long versionRecordAddress = readVarLong(databp, fs);
        if(versionRecordAddress == 0L)
        {
            return null;
        } else
        {
            // The decoded delta is added to this record's id; a decoded 2 from id 1003 names id
            // 1005.
            long delta = decodeDelta(versionRecordAddress);
            long addr = getObjectId() + delta;
            p = pageOf(addr);
            slot = slotOf(addr);
            return LibraryVersion.forSlot(p, slot);
        }    
    }

    /**
     * Writes the version reference after checkWritable. 0 stands for null and a delta from
     * getObjectId for a version; a width change shifts the trailing input encoding.
     */
    public void setVersion(LibraryVersion value)
    {
        checkWritable();
        PageHandle p;
        byte databp[];
        int slot;
        p = getPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.getDataForUpdate();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        int nleng = 0, fstart = 0;
        int fs = nstart;
        fs += 3;
        fs += varLongLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x40) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 0x20) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x40) == 0)
            fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x20) == 0)
            fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 1] & 0x80) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x10) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 8) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        // value address.
        fstart = fs;
        nleng = varLongLength(databp, fstart);
        long addr;
        if(value == null)
        {
            addr = 0L;
        } else
        {
            long delta = value.getObjectId() - getObjectId();
            if(!assertionsDisabled && delta == 0L)
                throw new AssertionError(delta);
            addr = encodeDelta(delta);
        }
        // The new width against the old one decides the resize.
        int valueleng = varLongSize(addr);
        if(valueleng < nleng)
        {
            removeRange(databp, slot, fstart, nleng - valueleng);
        } else
        if(valueleng > nleng)
        {
            // When insertGap returns true, the record is located again before the write.
            if(insertGap(databp, slot, fstart, valueleng - nleng))
            {
                int fstoff = fstart - nstart;
                p = getPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long forward = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
                    p = pageOf(forward);
                    databp = p.getDataForUpdate();
                    slot = slotOf(forward);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                        throw new AssertionError(slot);
                    slotdir = slotDirectoryOffset(databp, slot);
                    nstart = PageHandle.readShort(databp, slotdir);
                    nstop = PageHandle.readShort(databp, slotdir - 2);
                    if(!assertionsDisabled && nstop <= nstart)
                        throw new AssertionError();
                }
                fstart = nstart + fstoff;
            }
        }
        writeVarLong(databp, fstart, addr);
    }

    /**
     * Stores the version as the encodeDelta of its id's distance from getObjectId, or 0 for null,
     * and resizes the record by the change in width.
     */
    public void attachVersion(LibraryVersion value)
    {
        // Same as setVersion, without the initial write check.
        PageHandle p;
        byte databp[];
        int slot;
        p = getPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.getDataForUpdate();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        int nleng = 0, fstart = 0;
        int fs = nstart;
        fs += 3;
        fs += varLongLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x40) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 0x20) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x40) == 0)
            fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x20) == 0)
            fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 1] & 0x80) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x10) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 8) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        // value address.
        fstart = fs;
        nleng = varLongLength(databp, fstart);
        long addr;
        if(value == null)
        {
            addr = 0L;
        } else
        {
            long delta = value.getObjectId() - getObjectId();
            if(!assertionsDisabled && delta == 0L)
                throw new AssertionError(delta);
            addr = encodeDelta(delta);
        }
        int valueleng = varLongSize(addr);
        if(valueleng < nleng)
        {
            removeRange(databp, slot, fstart, nleng - valueleng);
        } else
        if(valueleng > nleng)
        {
            if(insertGap(databp, slot, fstart, valueleng - nleng))
            {
                int fstoff = fstart - nstart;
                p = getPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long forward = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
                    p = pageOf(forward);
                    databp = p.getDataForUpdate();
                    slot = slotOf(forward);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                        throw new AssertionError(slot);
                    slotdir = slotDirectoryOffset(databp, slot);
                    nstart = PageHandle.readShort(databp, slotdir);
                    nstop = PageHandle.readShort(databp, slotdir - 2);
                    if(!assertionsDisabled && nstop <= nstart)
                        throw new AssertionError();
                }
                fstart = nstart + fstoff;
            }
        }
        writeVarLong(databp, fstart, addr);
    }

    /**
     * Returns the trailing input encoding, or null when byte 2 has 0x80 set. checkReadable and
     * checkValid run first.
     */
    public String getStoredInputEncoding()
    {
        checkReadable();
        checkValid();
        PageHandle p;
        byte databp[];
        int slot;
        p = getPage();
        databp = p.readData();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getObjectId() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.readData();
            slot = slotOf(addr);
            if(!assertionsDisabled && slot >= PageHandle.readShort(databp, 27))
                throw new AssertionError(slot);
            slotdir = slotDirectoryOffset(databp, slot);
            nstart = PageHandle.readShort(databp, slotdir);
            nstop = PageHandle.readShort(databp, slotdir - 2);
            if(!assertionsDisabled && nstop <= nstart)
                throw new AssertionError();
        }
        // Testing 128 on the sign-extended byte still picks out bit 0x80.
        if((databp[nstart + 2] & 128) != 0)
            return null;
        int fs = nstart;
        fs += 3;
        fs += varLongLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x40) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 0x20) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x40) == 0)
            fs += varLongLength(databp, fs);
        if((databp[nstart + 2] & 0x20) == 0)
            fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        fs += varLongLength(databp, fs);
        if((databp[nstart + 1] & 0x80) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        fs += lengthPrefixSize(databp, fs);
        if((databp[nstart + 1] & 0x10) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        if((databp[nstart + 1] & 8) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        // Skip the version reference; fs now points at the first byte of the input encoding.
        fs += varLongLength(databp, fs);
        // With no prefix, the value runs to the record end, nstop.
        int stringend = nstop;
        // A zero first byte marks a big string stored outside the record
        if(databp[fs] == 0 && stringend > fs)
        {
            if(!assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            long stringid = PageHandle.readLong(databp, fs);
            return loadBigString(getSession(), stringid);
        } else
        {
            return PageHandle.readUtf8(databp, fs, stringend);
        }
    }


    /**
     * Public name for setNodeHandle, so it runs checkWritable too; deserializeFields uses it for
     * the container reference.
     */
    public void setContainerInfo(NodeHandle value) {
        setNodeHandle(value);
    }

    /**
     * Writes this record in the stream format that deserialize reads back.
     */
    public void writeContent(BinaryWriter serializer) throws IOException {
        serializeFields(serializer);
    }
}
