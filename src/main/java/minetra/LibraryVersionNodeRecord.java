/*
 * Keeps one record in a page slot whose bytes hold a flag byte, an optional link to a parent
 * LibraryVersionNode and a LinkRef value, and reads, rewrites and serializes those fields directly
 * in the page buffer. Each accessor first reads the slot's start and end offsets, throws
 * OBJECT_DEAD when the slot is empty, and follows one forwarding step when the flag byte is -128
 * or -127, so the fields may sit in another slot. Both links are stored as varlongs of the
 * zigzagEncode of the target's object id minus this record's own id. Writers resize the field with
 * removeRange or insertGap before writing it. read allocates a fresh slot and fills it through
 * readBody and updateReference.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Field layout from the slot start: the flag byte; then, only while bit 0x40 of the flag is clear,
 * the reference varlong; then the value varlong, where a stored 0 stands for null.
 */
public abstract class LibraryVersionNodeRecord extends Cursor<LinkRef>{

	public LibraryVersionNodeRecord(PageHandle page, int slot) {
		super(page, slot);
	}// LibraryVersionNodeRecord

	/**
	 * Wraps an existing page and slot; nothing is read until an accessor is called.
	 */
	public static
	LibraryVersionNode forSlot(PageHandle page, int slot){
		return(new LibraryVersionNode(page,slot));
	}// forSlot
	

	public static 
	LibraryVersionNode createTyped(PageHandle page, int slot,int typeNumber) {
		// Builds the same wrapper as forSlot.
		return(new LibraryVersionNode(page,slot));
	}// createTyped
	
	
	/**
	 * Reserves a two-byte slot in the owner's page and sets the flag byte to 0x3f | 0x40 = 0x7f,
	 * so the reference starts empty (getReference returns null) and getValue reads its varlong
	 * from the second byte; 0x7f is positive, so it is never taken for a forwarding marker.
	 */
	public static LibraryVersionNode allocate(LibraryImpl owner) {
		AbstractSession session = owner.getSession();
		// len starts at 1 for the flag byte and len++ raises it to 2, so two bytes are allocated;
		// offsetNext and offsetVersionSpace both end up as 1.
		int len = 1; int offsetNext = len; int offsetVersionSpace = len++;
		long ps = allocate(session, owner.getPageId(), len);
		final PageHandle page = loadPage(session, ps);
		final int slot = slotOf(ps);
		final byte[] buf = page.getDataForUpdate();
		int offset = slotOffset(buf, slot);
		// The slot directory entry at offset holds the record's start, and the short two bytes
		// before it holds its end.
		final int start = PageHandle.readShort(buf, offset);
		// flag byte; 0x40 marks an empty reference
		buf[start] = 0x3f; buf[start] |= 0x40;
		return(new LibraryVersionNode(page,slot));
	}// allocate

	
	/**
	 * Takes the read lock and flushes the session, then decodes the reference stored after the
	 * flag byte into a LibraryVersionNode on the page that holds that object id.
	 */
	public LibraryVersionNode getReference() {
		ensureReadLock(); flushSession();
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.readData(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end;
		// A record whose end is not past its start is dead, and every accessor in this class
		// throws OBJECT_DEAD for it.
		start = PageHandle.readShort(buf, offset); end = PageHandle.readShort(buf, offset - 2);
		if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD,new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()); }
		int n;
		// A flag byte of -128 or -127 marks a forwarding record; the real fields live in the slot
		// it points to, and the rest of the method works on that slot's buffer and offsets.
		if (((buf[start]) <= -127)) {
			// For -128 the target id is this record's own id plus the decoded varlong right after
			// the marker; for -127 it comes from readAbsoluteId().
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.readData();
			slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : slot;
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		// Bit 0x40 set means no reference bytes are stored, so there is nothing to decode.
		if ((buf[start] & 0x40) != 0) {
			return null;
		} else {
			n = start + 1;
		}
		final long delta = zigzagDecode(readVarLong(buf, n));
		// Example: with own id 1000 and a stored difference of 3, the target id is 1003, and
		// pageAt and slotOf split it into page and slot.
		final long oid = getObjectId() + delta;
		final PageHandle page = pageAt(oid);
		slot = slotOf(oid);
		return(LibraryVersionNode.of(page,slot));
	}// getReference

	/**
	 * Takes the write lock and rewrites the reference varlong in place, setting or clearing the
	 * empty bit as needed; bytes after it, including the value varlong, are moved by removeRange
	 * or insertGap rather than overwritten.
	 */
	public void setReference(LibraryVersionNode value) {
		ensureWriteLock();
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.getDataForUpdate(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end;
		start = PageHandle.readShort(buf, offset); end = PageHandle.readShort(buf,offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD, new StringBuffer().append(
							(getClass().getName())).append("(").append(getPageId()).append(", ")
							.append(getSlot()).append(")").toString()); }
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
					buf, start + 1)) : 
				readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.getDataForUpdate();
			slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		int n = start; int oldLen = 0; int valuePos = 0; if ((buf[start] &
				64) != 0) {
			// -65 is ~0x40, so this clears the empty bit; no reference bytes exist yet, so oldLen
			// is 0 and valuePos is placed after the flag further down.
			buf[n] &= -65; n = 0; oldLen = 0;
		} else {
			n = start + 1; valuePos = n; oldLen = varLongSizeAt(buf, valuePos);
		}
		// Null restores the empty bit and drops any stored reference bytes, so getValue again
		// finds the value right after the flag.
		if (value == null) {
			buf[start] |= 64; if (oldLen != 0) {
				removeRange(
						buf, slot, valuePos, oldLen); }
			return; }
		// The difference must not be 0, so a record cannot reference itself; example: own id 1000
		// and target 1003 give diff 3.
		final long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : (diff); final long delta = zigzagEncode(diff);
		if (valuePos == 0) {
			valuePos = start + 1; }
		final int len = varLongSize(delta);
		// The field is resized to the new varlong length first: shrinking removes the extra bytes,
		// growing inserts a gap of len - oldLen bytes at valuePos.
		if (len < oldLen) {
			removeRange(buf, slot, valuePos, oldLen - len);
		} else {
			if (len > oldLen) {
			if (insertGap(buf, slot, valuePos, len - oldLen)) {
				// relative keeps the field's distance from the flag byte, so the position can be
				// rebuilt after the record is read again.
				final int relative = valuePos - start;
	
	// When insertGap returns true, buf, slot and start are read again and any forwarding is
	// resolved again, so the write uses the record's current location rather than the old buffer
	// and offsets.
	slotpage = getPage();
	buf = slotpage.getDataForUpdate(); slot = getSlot();
	offset = slotOffset(buf, slot); start = PageHandle.readShort(buf, offset);
	end = PageHandle.readShort(buf, offset - 2);
	if (end <= start) {
		throw new MinetraException(
				MinetraException.OBJECT_DEAD, new StringBuffer(
						).append(getClass().getName()).append("(")
						.append(getPageId()).append(", ").append(getSlot()).append(
								")").toString()); }
	if (((buf[start]) <= -127)) {
		long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
				buf, start + 1)) : readAbsoluteId();
		slotpage = pageAt(refPageId);
		buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
		assert slot < PageHandle.readShort(buf, 27) : (slot);
		offset = slotOffset(buf, slot); start = PageHandle.readShort(buf,
				offset); end = PageHandle.readShort(buf, offset - 2);
		assert end > start;
	}
	valuePos = start + relative; } }
		}
		// Only runs once the field has exactly len bytes at valuePos.
		writeVarLong(buf, valuePos, delta);
	}
	
	/**
	 * Same steps as setReference but without taking the write lock; readBody uses it to fill a
	 * record that read has just allocated.
	 */
	private void updateReference(LibraryVersionNode value){
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.getDataForUpdate(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end;
		start = PageHandle.readShort(buf, offset); end = PageHandle.readShort(buf,offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD, new StringBuffer().append(
							(getClass().getName())).append("(").append(getPageId()).append(", ")
							.append(getSlot()).append(")").toString()); }
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
					buf, start + 1)) : 
				readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.getDataForUpdate();
			slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		int n = start; int oldLen = 0; int valuePos = 0; if ((buf[start] &
				64) != 0) {
			buf[n] &= -65; n = 0; oldLen = 0;
		} else {
			n = start + 1; valuePos = n; oldLen = varLongSizeAt(buf, valuePos);
		}
		if (value == null) {
			buf[start] |= 64; if (oldLen != 0) {
				removeRange(
						buf, slot, valuePos, oldLen); }
			return; }
		final long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : (diff); final long delta = zigzagEncode(diff);
		if (valuePos == 0) {
			valuePos = start + 1; }
		final int len = varLongSize(delta);
		if (len < oldLen) {
			removeRange(buf, slot, valuePos, oldLen - len);
		} else {
			if (len > oldLen) {
			if (insertGap(buf, slot, valuePos, len - oldLen)) {
				final int relative = valuePos - start;
	
	slotpage = getPage();
	buf = slotpage.getDataForUpdate(); slot = getSlot();
	offset = slotOffset(buf, slot); start = PageHandle.readShort(buf, offset);
	end = PageHandle.readShort(buf, offset - 2);
	if (end <= start) {
		throw new MinetraException(
				MinetraException.OBJECT_DEAD, new StringBuffer(
						).append(getClass().getName()).append("(")
						.append(getPageId()).append(", ").append(getSlot()).append(
								")").toString()); }
	if (((buf[start]) <= -127)) {
		long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
				buf, start + 1)) : readAbsoluteId();
		slotpage = pageAt(refPageId);
		buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
		assert slot < PageHandle.readShort(buf, 27) : (slot);
		offset = slotOffset(buf, slot); start = PageHandle.readShort(buf,
				offset); end = PageHandle.readShort(buf, offset - 2);
		assert end > start;
	}
	valuePos = start + relative; } }
		}
		writeVarLong(buf, valuePos, delta);
		}

	/**
	 * Takes the read lock and flushes the session, then decodes the value varlong into a LinkRef,
	 * or returns null when it holds 0.
	 */
	public LinkRef getValue() {
		ensureReadLock(); flushSession();
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.readData(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end; start=PageHandle.readShort(buf, offset);
		end = PageHandle.readShort(buf, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD, new StringBuffer().append(
							(getClass().getName())).append("(").append(getPageId()).append(", ")
							.append(getSlot()).append(")").toString()); }
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
					buf, start + 1))
					 : readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.readData(); slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		// The value starts after the flag byte and, when the empty bit is clear, after the
		// reference varlong; for a fresh 0x7f record it is read at start + 1.
		int nr = start + 1;
		if ((buf[start] & 64) == 0) {
			nr += varLongSizeAt(buf, nr); }
		final long delta = readVarLong(buf, nr);
		if (delta == 0) {
			return null; }
		final long oid = getObjectId() + zigzagDecode(delta);
		final PageHandle page = pageAt(oid); slot = slotOf(oid);
		return(LinkRef.of(page,slot));
	}
	
	/**
	 * Takes the write lock and rewrites the value varlong; null is stored as 0, which getValue
	 * turns back into null.
	 */
	public void setValue(LinkRef value) {
		ensureWriteLock();
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.getDataForUpdate(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end; start=PageHandle.readShort(buf, offset);
		end = PageHandle.readShort(buf, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD, new StringBuffer().append(
							(getClass().getName())).append("(").append(getPageId()).append(", ")
							.append(getSlot()).append(")").toString()); }
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
					buf, start + 1))
					 : readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		int nr = start + 1;
		if ((buf[start] & 64) == 0) {
			nr += varLongSizeAt(buf, nr); }
		// n is where the value field begins and oldLen is its current size, so the resize below
		// touches only that field.
		int n = nr;
		int oldLen = varLongSizeAt(buf, n);
		final long delta; if (value == null) {
			delta=0; } else {
			final long diff = value.getObjectId() - getObjectId();
			assert (diff != 0) : (diff); delta = zigzagEncode(diff); }
		final int len = varLongSize(delta);
		if (len < oldLen) {
			removeRange(buf, slot, n, oldLen - len);
		} else {
			if (len > oldLen) {
			if (insertGap(buf, slot, n, len - oldLen)) {
				// As in setReference, the offset from the flag byte is kept so n can be rebuilt if
				// insertGap requires the record to be read again.
				final int relative = n - start;
	
	slotpage = getPage();
	buf = slotpage.getDataForUpdate(); slot = getSlot();
	offset = slotOffset(buf, slot); start = PageHandle.readShort(buf, offset);
	end = PageHandle.readShort(buf, offset - 2);
	if (end <= start) {
		throw new MinetraException(
				MinetraException.OBJECT_DEAD, new StringBuffer(
						).append(getClass().getName()).append("(")
						.append(getPageId()).append(", ").append(getSlot()).append(
								")").toString()); }
	if (((buf[start]) <= -127)) {
		long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
				buf, start + 1)) : readAbsoluteId();
		slotpage = pageAt(refPageId);
		buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
		assert slot < PageHandle.readShort(buf, 27) : (slot);
		offset = slotOffset(buf, slot); start = PageHandle.readShort(buf,
				offset); end = PageHandle.readShort(buf, offset - 2);
		assert end > start;
	}
	n = start + relative; } }
		}
		writeVarLong(buf, n, delta);
		}
	/**
	 * Same steps as setValue but without taking the write lock.
	 */
	public void updateValue(LinkRef value) {
		PageHandle slotpage = getPage();
		byte[] buf = slotpage.getDataForUpdate(); int slot = getSlot();
		int offset = slotOffset(buf, slot); int start,end; start=PageHandle.readShort(buf, offset);
		end = PageHandle.readShort(buf, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD, new StringBuffer().append(
							(getClass().getName())).append("(").append(getPageId()).append(", ")
							.append(getSlot()).append(")").toString()); }
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
					buf, start + 1))
					 : readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		int nr = start + 1;
		if ((buf[start] & 64) == 0) {
			nr += varLongSizeAt(buf, nr); }
		int n = nr;
		int oldLen = varLongSizeAt(buf, n);
		final long delta; if (value == null) {
			delta=0; } else {
			final long diff = value.getObjectId() - getObjectId();
			assert (diff != 0) : (diff); delta = zigzagEncode(diff); }
		final int len = varLongSize(delta);
		if (len < oldLen) {
			removeRange(buf, slot, n, oldLen - len);
		} else {
			if (len > oldLen) {
			if (insertGap(buf, slot, n, len - oldLen)) {
				final int relative = n - start;
	
	slotpage = getPage();
	buf = slotpage.getDataForUpdate(); slot = getSlot();
	offset = slotOffset(buf, slot); start = PageHandle.readShort(buf, offset);
	end = PageHandle.readShort(buf, offset - 2);
	if (end <= start) {
		throw new MinetraException(
				MinetraException.OBJECT_DEAD, new StringBuffer(
						).append(getClass().getName()).append("(")
						.append(getPageId()).append(", ").append(getSlot()).append(
								")").toString()); }
	if (((buf[start]) <= -127)) {
		long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(
				buf, start + 1)) : readAbsoluteId();
		slotpage = pageAt(refPageId);
		buf = slotpage.getDataForUpdate(); slot = slotOf(refPageId);
		assert slot < PageHandle.readShort(buf, 27) : (slot);
		offset = slotOffset(buf, slot); start = PageHandle.readShort(buf,
				offset); end = PageHandle.readShort(buf, offset - 2);
		assert end > start;
	}
	n = start + relative; } }
		}
		writeVarLong(buf, n, delta);
	}// updateValue
	
	/**
	 * Serializes the record as its flag byte, then the parent node through writeValue only when
	 * the empty bit is clear, then whatever writeExtra adds.
	 */
	@Override
	public void writeContent(BinaryWriter output)throws IOException{

		PageHandle slotpage = getPage();
		byte[] buf = slotpage.readData(); int slot = getSlot();

		int offset = slotOffset(buf, slot); int start,end;
		start = PageHandle.readShort(buf, offset); end = PageHandle.readShort(buf,offset - 2);
		if(end <= start){
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append((getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
		}
		if (((buf[start]) <= -127)) {
			long refPageId = ((buf[start]) == -128) ? getObjectId() + zigzagDecode(readVarLong(buf, start + 1)) : readAbsoluteId();
			slotpage = pageAt(refPageId);
			buf = slotpage.readData();
			slot = slotOf(refPageId);
			assert slot < PageHandle.readShort(buf, 27) : (slot);
			offset = slotOffset(buf, slot);
			start = PageHandle.readShort(buf, offset);
			end = PageHandle.readShort(buf, offset - 2);
			assert end > start;
		}
		int n = start;
		// The flag byte is copied as is, so the reader can tell from bit 0x40 whether a parent
		// follows.
		final int flags = (buf[n++]);
		output.writeByte((byte)flags);
		if ((flags & 64) == 0) {
			final LibraryVersionNode parent = 
				getReference();
			output.writeValue(parent);
		}
		writeExtra(output);
	}
	
	/**
	 * Rebuilds a record from the stream: reads the flag byte, allocates a slot sized for it in the
	 * current owner's page, stores the flag, then fills the fields through readBody.
	 */
	public LibraryVersionNode read(BinaryInput input)
		throws IOException {

		int numFlags = 1;
		byte[] flags = new byte[numFlags];
		for (int i = 0; i < numFlags; i++) {
			flags[i] = input.readByte();
		}
		
		AbstractSession session = input.getCatalog();
		// One byte for the flag, one more when the reference is present, and one more after that;
		// example: flag with bit 0x40 clear gives 3 bytes, with it set gives 2.
		int len = 1; if ((flags[0] & 64) == 0) {
			len += 1; } len += 1;
		PageNode owner = input.currentOwner();
		long ps = allocate(session, owner.getPageId(), len);
		final PageHandle page = loadPage(session, ps);
		final int slot = slotOf(ps); byte[] buf = page.getDataForUpdate();
		int offset = slotOffset(buf, slot);
		int n = PageHandle.readShort(buf, offset);
		// The flag byte must be in place before readBody, because updateReference reads bit 0x40
		// from the buffer to locate the fields.
		for (int i = 0; i < numFlags; i++) {
			buf[n + i] = flags[i];
		}
		LibraryVersionNode object=new LibraryVersionNode(page,slot);
		LibraryVersionNodeRecord store=object;
		store.readBody(input,flags);
		return(object);		
	}// read
	
	/**
	 * Reads the parent only when the flag says one was written, then hands the rest of the stream
	 * to readExtra.
	 */
	private void readBody(BinaryInput input,byte[] flags) throws IOException {
		
		if ((flags[0] & 64) == 0) {
			final int type=input.readByte();
			LibraryVersionNode parent;
			// A type byte of (byte)0x80, that is -128, marks a null parent.
			if(type==(byte)0x80){
				parent=null;
			}else{
				// The node built with a null page and slot 0 only serves to call read for the
				// parent's type; the parent is allocated in its own slot.
				LibraryVersionNode dummy= LibraryVersionNode.ofTyped(null,0,type);
				parent=dummy.read(input);
			}
			// Writes the link without the write lock; a null parent sets the empty bit and drops
			// the bytes reserved for the reference.
			updateReference(parent);
		}
		readExtra(input);
	}// readBody
	
	

	// Callers open these records under these names too.

	public static LibraryVersionNode lookupVersion(PageHandle page, int slot) {
		// Same result as forSlot.
		return forSlot(page, slot);
	}

	public static LibraryVersionNode create(PageHandle page, int slot, int typeNumber) {
		// Same result as createTyped.
		return createTyped(page, slot, typeNumber);
	}

	public LibraryVersionNode readFrom(BinaryInput input) throws IOException {
		// Same result as read.
		return read(input);
	}
}
