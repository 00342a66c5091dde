/*
 * Stores, in one page slot, a record with a flag byte, an optional relative link to a
 * VersionLabelNode and a nullable relative link to a VersionLabel, and reads, rewrites, serializes
 * and rebuilds it. Every accessor first resolves the slot: it reads the start short at slotOffset
 * and the end short two bytes before it, throws OBJECT_DEAD when end is not past start, and
 * follows one redirection when the flag byte is -128 or -127. Setters resize a field in place with
 * removeRange or insertGap, and re-resolve the slot when insertGap returns true. writeContent
 * emits flag, reference, value and extra data in the order deserialize6 and deserializeFields read
 * them back.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Slot layout: one flag byte, then a zigzag varlong difference to the referenced VersionLabelNode only
 * when bit 0x40 is clear, then always a varlong for the value, where 0 means null. Ids are stored
 * relative to this object's id.
 */
public abstract class PersistentReference extends Cursor<VersionLabel> {
	public PersistentReference(PageHandle page, int slot) {
		super(page, slot);
	}
	/**
	 * Liveness is not tested here; it is tested when an accessor runs, which throws OBJECT_DEAD
	 * for a slot whose end is not past its start.
	 */
	public static VersionLabelNode forSlot(PageHandle page, int slot) {
		return new VersionLabelNode(page, slot);
	}
	/**
	 * The type argument is ignored, so every type byte yields a VersionLabelNode;
	 * deserializeFields relies on this to get a receiver for deserialize6.
	 */
	public static VersionLabelNode ofTyped(PageHandle page, int slot, int type) {
		return new VersionLabelNode(page, slot);
	}
	/**
	 * Reserves two bytes on the owner's page: the flag byte and one byte for the value varlong. A
	 * new record starts with a null reference, which takes no bytes.
	 */
	public static VersionLabelNode allocate(AbstractLibraryNode owner) {
		AbstractSession session = owner.getSession();
		int len = 0;
		/* base       */ ++len;
		int offsetNext = len;
		int offsetVersionLabel = len;
		/* reference  */ ++len;
		// The returned long is used both to load the page and, via slotOf, to find the slot, so it
		// carries both parts.
		long ps = allocate(session, owner.getPageId(), len);
		PageHandle page = loadPage(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForUpdate();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		// The flag becomes 0x3f, and the next line ORs in 0x40, giving 0x7f. That is positive, so
		// the <= -127 redirection test never matches it.
		bytes[start] = (byte) 0x3f;
		bytes[start] |= (byte) 0x40; /* Null reference */
		return new VersionLabelNode(page, slot);
	}
	/**
	 * Returns null when flag bit 0x40 is set. Otherwise it adds the decoded difference after the
	 * flag byte to this object's id and wraps the page and slot of the result.
	 */
	public VersionLabelNode getReference() {
		ensureReadLock();
		checkSession();
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		// The slot's end offset is stored two bytes before its start offset. A record whose end is
		// not past its start is treated as dead.
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		// Only the byte values -128 and -127 pass this test. With -128, the target is this id plus
		// the zigzag difference stored after the marker. With -127, the target is
		// getStoredPageId(). All later reads use the target's page and slot.
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			// The target slot must be below the short stored at byte 27 of the target page.
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		if ((bytes[start] & (byte) 0x40) != 0) {
			return null; /* Null reference */
		}
		int fs = start;
		fs += 1;
		// Example: for object id 1000 with a stored difference of -3, the reference resolves to id
		// 997, and pageAt and slotOf split that id into page and slot.
		long d = readVarLong(bytes, fs);
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return VersionLabelNode.forSlot(idpage, idslot);
	}
	/**
	 * Moves the bytes after the flag so the reference varlong is exactly as long as the new
	 * encoded difference. The value varlong that follows shifts with it.
	 */
	public void setReference(VersionLabelNode value) {
		ensureWriteLock();
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		if ((bytes[start] & (byte) 0x40) != 0) {
			bytes[start] &= (byte) ~0x40; /* Old reference was null */
		}
		else {
			int fs = start;
			fs += 1;
			fo = fs;
			// fo and oldlen stay 0 when no reference field exists, which marks the insertion case
			// further down.
			oldlen = varLongSizeAt(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			bytes[fs] |= (byte) 0x40; /* Null reference */
			// Drops the whole old varlong, so the value field moves up to start+1, where getValue
			// looks for it once bit 0x40 is set.
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
			return;
		}
		// Both ids must be in the same id space for the difference to be meaningful. Example: 997
		// - 1000 = -3, which is then zigzag-encoded.
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long d = zigzagEncode(diff);
		// With no old field, the new varlong is inserted directly after the flag byte, ahead of
		// the value varlong.
		if (fo == 0) {
			int fs = start;
			fs += 1;
			fo = fs;
		}
		int len = varLongSize(d);
		// Example: if the old encoding took 3 bytes and the new one takes 1, 2 bytes are removed
		// at fo and the single remaining byte is overwritten by writeVarLong.
		if (len < oldlen) removeRange(bytes, slot, fo, oldlen - len);
		else if (len > oldlen) {
			// A true result means the record's bytes may now sit elsewhere, so the page, slot and
			// redirection are resolved again before writing.
			if (insertGap(bytes, slot, fo, len - oldlen)) {
				// fo is kept as a distance from the flag byte, so it stays valid after start
				// changes.
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset + -2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) { /* Redirection */
					long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
					slotpage = pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes, offset);
					end = PageHandle.readShort(bytes, offset + -2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		writeVarLong(bytes, fo, d);
	}
	/**
	 * Same steps as setReference but without taking the write lock. It is called only from
	 * deserializeFields on the record it has just allocated.
	 */
	private void writeReference(VersionLabelNode value) {
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		if ((bytes[start] & (byte) 0x40) != 0) {
			bytes[start] &= (byte) ~0x40; /* Old reference was null */
		}
		else {
			int fs = start;
			fs += 1;
			fo = fs;
			oldlen = varLongSizeAt(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			bytes[fs] |= (byte) 0x40; /* Null reference */
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs += 1;
			fo = fs;
		}
		int len = varLongSize(d);
		if (len < oldlen) removeRange(bytes, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (insertGap(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset + -2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) { /* Redirection */
					long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
					slotpage = pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes, offset);
					end = PageHandle.readShort(bytes, offset + -2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		writeVarLong(bytes, fo, d);
	}
	/**
	 * The value field follows the reference varlong when one exists. A stored 0 means null; any
	 * other value is a zigzag difference from this object's id.
	 */
	public VersionLabel getValue() {
		ensureReadLock();
		checkSession();
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int fs = start;
		fs += 1;
		// Skips the reference varlong only when bit 0x40 is clear. Otherwise the value starts
		// right after the flag byte.
		if ((bytes[start] & (byte) 0x40) == 0) fs += varLongSizeAt(bytes, fs);
		long d = readVarLong(bytes, fs);
		if (d == 0) return null; /* Null value */
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return VersionLabel.ofPage(idpage, idslot);
	}
	/**
	 * The value field is always present, so its old length is always read and the field is resized
	 * rather than inserted or dropped.
	 */
	public void setValue(VersionLabel value) {
		ensureWriteLock();
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 1;
			if ((bytes[start] & (byte) 0x40) == 0) fs += varLongSizeAt(bytes, fs);
			fo = fs;
			oldlen = varLongSizeAt(bytes, fo);
		}
		long d;
		// Null is written as 0, the marker getValue checks before decoding.
		if (value == null) d = 0L; /* Null value */
		else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff; /* element must not refer to itself */
			d = zigzagEncode(diff);
		}
		int len = varLongSize(d);
		// Same resizing as setReference. Bytes after the value, such as extra data, shift to match
		// the new length.
		if (len < oldlen) removeRange(bytes, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (insertGap(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset + -2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) { /* Redirection */
					long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
					slotpage = pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes, offset);
					end = PageHandle.readShort(bytes, offset + -2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		writeVarLong(bytes, fo, d);
	}
	/**
	 * Lock-free twin of setValue, used only by deserializeFields while it fills a freshly
	 * allocated record.
	 */
	private void writeValue(VersionLabel value) {
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 1;
			if ((bytes[start] & (byte) 0x40) == 0) fs += varLongSizeAt(bytes, fs);
			fo = fs;
			oldlen = varLongSizeAt(bytes, fo);
		}
		long d;
		if (value == null) d = 0L; /* Null value */
		else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff; /* element must not refer to itself */
			d = zigzagEncode(diff);
		}
		int len = varLongSize(d);
		if (len < oldlen) removeRange(bytes, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (insertGap(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes, offset);
				end = PageHandle.readShort(bytes, offset + -2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) { /* Redirection */
					long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
					slotpage = pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert slot < PageHandle.readShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes, offset);
					end = PageHandle.readShort(bytes, offset + -2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		writeVarLong(bytes, fo, d);
	}
	/**
	 * The output order is: raw flag byte, the reference only if bit 0x40 is clear, the value, then
	 * writeExtra. deserialize6 and deserializeFields read in the same order.
	 */
	public void writeContent(BinaryWriter serializer) throws IOException {
		PageHandle slotpage = getPage();
		byte[] bytes = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		int end = PageHandle.readShort(bytes, offset + -2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) { /* Redirection */
			long refps = (bytes[start] == (byte) -128) ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1))) : getStoredPageId();
			slotpage = pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert slot < PageHandle.readShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes, offset);
			end = PageHandle.readShort(bytes, offset + -2);
			assert end > start;
		}
		int fs = start;
		// The flag is written unchanged, so the reader learns from bit 0x40 whether a reference
		// follows in the stream.
		int value = bytes[fs];
		serializer.writeByte((byte)value);
		fs += 1;
		if ((bytes[start] & (byte) 0x40) == 0) {
			// Reads through getReference, which resolves the slot again and takes the read lock.
			VersionLabelNode value1 = getReference();
			serializer.writeReference(value1);
		}
		VersionLabel value1 = getValue();
		serializer.writeReference(value1);
		writeExtra(serializer);
	}
	/**
	 * Reads the flag byte first, because it decides whether the new slot reserves room for a
	 * reference field.
	 */
	public VersionLabelNode deserialize6(BinaryInput deserializer) throws IOException {
		int numflags = 1;
		byte [] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) flags[i] = deserializer.readByte();
		AbstractSession session = deserializer.getCatalog();
		// One byte is reserved per field present. The write paths then resize each varlong with
		// removeRange or insertGap as needed.
		int len = 0;
		/* base       */ ++len;
		/* reference  */ if ((flags[0] & (byte) 0x40) == 0) ++len;
		/* value      */ ++len;
		PageNode owner = deserializer.currentOwner();
		// The new record is allocated on the page of the deserializer's current owner.
		long ps = allocate(session, owner.getPageId(), len);
		PageHandle page = loadPage(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForUpdate();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		// The flags are copied into the slot before any field is written, so writeReference and
		// writeValue see the right layout through bit 0x40.
		for (int i = 0; i < numflags; i++) bytes[start + i] = flags[i];
		VersionLabelNode object = new VersionLabelNode(page, slot);
		// deserializeFields is private, and Java does not make private methods members of
		// subclasses. Calling it through a PersistentReference-typed variable is what lets it be
		// called on the new VersionLabelNode.
		PersistentReference store = object;
		store.deserializeFields(deserializer, flags);
		return object;
	}
	/**
	 * The fields must be read in the order writeContent wrote them: the reference only if the flag
	 * says so, then the value, then readExtra.
	 */
	private void deserializeFields(BinaryInput deserializer, byte[] flags) throws IOException {
		if ((flags[0] & (byte) 0x40) == 0) {
			int type = deserializer.readByte();
			VersionLabelNode value;
			// A type byte of -128 in the stream stands for a null link. writeReference(null) then
			// sets bit 0x40 and removes the field.
			if (type == -128) value = null; /* Null reference */
			else {
				// The dummy has no page. It serves only as the receiver for deserialize6, which
				// allocates and returns a fresh record.
				VersionLabelNode dummy = VersionLabelNode.ofTyped((PageHandle) null, 0, type);
				value = dummy.deserialize6(deserializer);
			}
			writeReference(value);
		}
		int type = deserializer.readByte();
		VersionLabel value;
		if (type == -128) value = null; /* Null value */
		else {
			// Built the same way from the type byte, and used only to call deserialize6.
			VersionLabel dummy = VersionLabel.ofTyped((PageHandle) null, 0, type);
			value = dummy.deserialize6(deserializer);
		}
		writeValue(value);
		// Extra data is read last, matching writeExtra at the end of writeContent.
		readExtra(deserializer);
	}

	/**
	 * Only takes the read lock again, so getReference and getValue request it twice in a row.
	 */
	private void checkSession() {
		ensureReadLock();
	}

	// Callers open and read these records under these names too.

	public static VersionLabelNode open(PageHandle page, int slot) {
		return forSlot(page, slot);
	}

	/**
	 * The type is passed on to ofTyped, which does not use it.
	 */
	public static VersionLabelNode openTyped(PageHandle page, int slot, int type) {
		return ofTyped(page, slot, type);
	}

	/**
	 * deserialize6 allocates a fresh slot from the stream, so the receiver's own slot plays no
	 * part in the result.
	 */
	public VersionLabelNode readRecord(BinaryInput deserializer) throws IOException {
		return deserialize6(deserializer);
	}
}
