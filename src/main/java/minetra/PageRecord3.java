package minetra;

import com.minetra.error.MinetraException;

/**
 * Accessors for a slotted-page record: a 3-byte header, a varlong id at offset 3, then a varint.
 * Every accessor resolves its slot the same way and follows at most one reference hop.
 */
public abstract class PageRecord3 extends AbstractNodeDocument
{
	public PageRecord3(PageHandle page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Writes a new record into slot 0 of a freshly opened page and returns a document bound to it.
	 * Type keeps only its low 2 bits and NodeType only its low 6.
	 */
	public static MinetraDocument create(AbstractSegment segment,
			boolean temporary, 
			int			Type,
			int			NodeType,
			long		IdInternal,
			int			Options, 
			boolean		IsVersion10
			)
	{
		final AbstractSession session = segment.getSession();

		// Layout: 3 header bytes, the id, the options, then one byte for each len++ (nine in all).
		// Fields with equal offsets start at the same byte. If id and options each encode in one
		// byte, len is 3 + 1 + 1 + 9 = 14.
		int 
		len = 3;
		final int offsetIdInternal = len;
		len += varLongSize(IdInternal);
		final int offsetOptions = len;
		len += varIntSize(Options);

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

		// Temporary records go on page type 1, all others on type 3.
		final int pagetype = (temporary ? 1 : 3);

		final PageHandle page = session.openPage(segment, pagetype);

		// The page has just been opened for this record, so the record always takes slot 0.
		final int slot = 0;

		final byte[] data = initPage(page, len, 4);

		final int offset = slotOffset(data, slot);

		final int start = PageHandle.readShort(data, offset);

		// header: type and node type, then two flag bytes
		data[start + 0] = 0;
		// Type goes in the top 2 bits and NodeType in the low 6, so Type 1 with NodeType 9 gives
		// 0x49.
		data[start + 0] |= (Type & 0x03) << 6;
		data[start + 0] |= (NodeType & 0x3F) << 0;

		data[start + 1] = 1;
		data[start + 1] |= (IsVersion10 ? 1 : 0) << 1;

		// Byte 2 starts as 0x1F; with the bits set below it ends as 0xFF.
		data[start + 2] = 31;

		writeVarLong(data, start + offsetIdInternal, IdInternal);
		writeVarInt(data, start + offsetOptions, Options);

		// Byte 1 ends as 0xF9, or 0xFB when IsVersion10. Bit 0x04, the read-only flag, stays
		// clear. Bit 0x40 makes readStringValue return null for a new record.
		data[start + 1] |= 0x40;
		data[start + 1] |= 0x20;

		data[start + 2] |= 0x40;
		data[start + 2] |= 0x20;

		data[start + 1] |= 0x80;
		data[start + 1] |= 0x10;
		data[start + 1] |= 8;

		data[start + 2] |= 0x80;

		return new MinetraDocument(page, slot);
	}

	/**
	 * Reads bit 0x04 of header byte 1 of the resolved record.
	 */
	public boolean isReadOnly()
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		// The short two bytes before the slot entry bounds the record's end. An empty or inverted
		// span raises error 104 naming the class, page and slot.
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

		// the slot holds a reference; follow it to the actual record
		if (data[start] <= -127)
		{
			// Marker -128 means the target is getBaseRef() plus a zigzag-decoded varlong delta, so
			// a stored 3 gives baseRef - 2. Marker -127 means the target is getParentRef().
			long refps = (data[start] == -128 ? (getBaseRef() + zigzagDecode(readVarLong(data, start + 1))) : getParentRef());
		
			slotpage = pageAt(refps);
			data = slotpage.readData();

			slot = slotOf(refps);
			// Offset 27 of the page holds its slot count. This check runs only when assertions are
			// enabled.
			assert(slot < PageHandle.readShort(data, 27)) : slot;
		
			offset = slotOffset(data, slot);
	
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
	
			// Only one hop is followed. A target that is itself a reference is not resolved again.
			assert(end > start);
		}

		int fs = start;

		return (data[++fs] & 4) != 0;
	}

	public void setReadOnly(boolean value)
	{
		PageHandle slotpage = getPage();
		// Writers fetch bytes with getDataForUpdate, and readers use readData. A followed page is
		// fetched the same way as the first one.
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

		// Only bit 0x04 of byte 1 changes; the other flag bits keep their values.
		if (value)
			data[++fs] |= 4;
else
			data[++fs] &= ~4;
			
	}

	public boolean isHidden()
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

		// Reads bit 0x02 of header byte 1 of the resolved record.
		return (data[++fs] & 2) != 0;
	}

	public void setHidden(boolean value)
	{
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);
	
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
	
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

		if (value)
			data[++fs] |= 2;
else
			data[++fs] &= ~2;
			
	}

	/**
	 * Reads the id varlong under a read lock, after refreshState.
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
		
		// Skips the 3 header bytes; the id varlong starts here.
		fs += 3;

		return readVarLong(data, fs);
	}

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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

		// If the new encoding differs in size from the old one, every later byte of the record
		// shifts. Shrinking removes bytes at the field's start, and growing inserts a gap there
		// before the write.
		if (len < oldlen)
			removeRange(data, slot, fo, oldlen - len);
else if (len > oldlen) if (insertGap(data, slot, fo, len - oldlen))
{
	// the record may have moved; locate it again
	int relative = fo - start;

	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

	// The field keeps its distance from the record start, so fo is rebuilt from the new start.
	fo = start + relative;
}
		// When insertGap returns false, the record is taken to have stayed in place and the old fo
		// is used.
		writeVarLong(data, fo, value);
	}

	/**
	 * Performs the same read as getStoredNumericId, but without taking the read lock.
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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


		return readVarLong(data, fs);
	}

	/**
	 * Does the same resize and write as setNumericId, without taking the write lock.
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
	int relative = fo - start;

	slotpage = getPage();
	data = slotpage.getDataForUpdate();

	slot = getSlot();
	offset = slotOffset(data, slot);

	start = PageHandle.readShort(data, offset);
	end = PageHandle.readShort(data, offset - 2);

	if (end <= start)
		throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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


			// The id's encoded length varies, so it must be measured and skipped to reach the
			// options varint.
			fs += varLongSizeAt(data, fs);

		return readVarInt(data, fs);
	}

	/**
	 * Rewrites the varint that getOptions reads, resizing the record when its encoded length
	 * changes.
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
		throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
	 * Does the same as setIntValue, without taking the write lock.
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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
		throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

	private String readStringValue()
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
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");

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

		// Bit 0x40 of header byte 1 means there is no value. create sets this bit, so a new record
		// returns null here.
		if ((data[start + 1] & 0x40) != 0)
			return null;

		int fs = start;
		
		fs += 3;


			fs += varLongSizeAt(data, fs);
		
			fs += varIntSizeAt(data, fs);
		

		// The string is stored as a varint byte length followed by that many bytes.
		int stringlength = readVarInt(data, fs); fs += varIntSize(stringlength);

		final int stringend = fs + stringlength;

		// a leading zero byte marks an 8-byte id of a string stored elsewhere
		if (data[fs] == 0 && stringend > fs)
		{
			// A stored id always takes exactly 8 bytes. An inline string must not begin with a
			// zero byte, or it would be read as an id. A length of 0 always takes the inline path,
			// because stringend equals fs.
			assert(stringend - fs == 8);

			long stringId = PageHandle.readLong(data, fs);

			return readString(getSession(), stringId);
		}
else
		{
			return PageHandle.readString(data, fs, stringend);
		}
	}
}
