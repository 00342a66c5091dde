/*
 * Reads and writes the fields of one variable-length record kept in a slot of a paged store,
 * giving a LibraryVersion typed access to them without copying the record out. Each field accessor
 * finds the record's start through the page's slot directory and follows at most one forward if
 * the first byte marks the record as moved. It then walks the fields in their fixed order,
 * skipping each varint or length-prefixed string, until it reaches its own field. Three fields are
 * optional and take no bytes when bit 0x20, 8 or 4 of the first flag byte is set, and references
 * to other records are stored as zigzag-encoded differences from this record's object id. Setters
 * resize a field in place with removeRange or insertGap and resolve the record again when
 * insertGap reports true. writeContent and readRecord with readFields form a stream pair that must
 * agree on field order and on the meaning of the flag bits.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Slotted page record holding an id, a creation date, a creator, references to related records
 * and an optional encoding string.
 */
public abstract class AbstractRecord extends PageNode 
{
    /**
     * Passes the page and slot to PageNode. Nothing in the record is read here, so a dead or
     * forwarded slot is only noticed when an accessor resolves it.
     */
    public AbstractRecord(PageHandle slotPage, int slot) 
	{
        super(slotPage, slot);
    }
    
    /**
     * Wraps an existing slot as a LibraryVersion without reading or checking it. ofPage and
     * getPredecessor both open records through here.
     */
    public static LibraryVersion forSlot(PageHandle slotPage, int slot) 
	{
    	return new LibraryVersion(slotPage, slot);
    }
    
    /**
     * Opens a LibraryVersion on the given page and slot in the same way as forSlot.
     */
    public static LibraryVersion openTyped(PageHandle slotPage, int slot, int recordType) 
	{
		return new LibraryVersion(slotPage, slot);
    }

    /**
     * Builds a new record in two passes. The first pass adds up the encoded size of every field
     * and remembers where each will start. The second allocates exactly that many bytes next to
     * the owner's page and writes the fields at those offsets. The offsets must match the order
     * every accessor walks: two flag bytes, id, date, creator, six one-byte fields, the optional
     * encoding, then dataRef. The result has its metadata and aux record marked absent.
     */
    public static LibraryVersion create(AbstractLibraryNode owner, String id, long dateInternal, int creatorUserId, String encoding) 
	{
        AbstractSession session = owner.getSession();
        // len starts at 2 to cover the two flag bytes at the front of the record.
        int len = 2;
        int offsetId, lengthId = 0; boolean bigId = false; 
        int offsetlengthId = len; 
        // getStringSize gives the inline byte size of id. A string longer than a third of the page
        // goes out of line, and the record keeps only an 8-byte string id for it. With a 4096-byte
        // page the cutoff is 1365, so a 2000-byte id takes 8 bytes here.
        lengthId = PageHandle.getStringSize(id);
        if (lengthId > session.getPageSize() / 3) { bigId = true; lengthId = 8; }
        // The length varint goes first and the value bytes after it, so offsetId is the first
        // value byte. Example: if lengthId is 5 and varIntSize(5) is 1, offsetlengthId is 2,
        // offsetId is 3 and len becomes 8.
        len += varIntSize(lengthId); offsetId = len; len += lengthId;
        // Continuing that example, a date whose varLongSize is 4 occupies 8 to 11, so the creator
        // id starts at 12 and, if it takes one byte, the six single bytes occupy 13 to 18.
        int offsetDateInternal = len; len += varLongSize(dateInternal);
        int offsetCreatorUserId = len; len += varIntSize(creatorUserId);
        // These six single bytes sit where the accessors read the update query, version space, branch,
        // checked-out user id, predecessor and label head, in that order after the creator.
        int offsetXUpdateQuery = len; len += 1;
        int offsetVSpace = len; len += 1;
        int offsetBranchInternal = len; len += 1;
        int offsetCheckedOutByUserId = len; len += 1;
        int offsetPrevVersion = len; len += 1;
        int offsetVersionLabelListHead = len; len += 1;
        // Both encoding offsets are set to len before the null test. They are only used for writes
        // when encoding is non-null, and a null encoding adds no bytes at all.
        int offsetEncoding = len; int lengthEncoding = 0; boolean bigEncoding = false;
        int offsetlengthEncoding = len;
        if (encoding != null) {
            lengthEncoding = PageHandle.getStringSize(encoding);
            // The same one-third-of-page rule as for the id decides whether the encoding is stored
            // inline or as an 8-byte string id.
            if (lengthEncoding > session.getPageSize() / 3) { bigEncoding = true; lengthEncoding = 8; }
            len += varIntSize(lengthEncoding); offsetEncoding = len; len += lengthEncoding;
        }
        // This byte is the dataRef field. The accessors find it right after the encoding, or right
        // after the label head when the encoding is absent. In the running example without an
        // encoding it sits at 19, so the whole record is 20 bytes.
        int offsetCheckedOutData = len; len += 1;
        // Metadata and aux record reserve no bytes. Bits 8 and 4, set further down, tell every
        // accessor that these fields are absent, so none of them reads past dataRef.
        int offsetMetadataEdits = len;
        int offsetBlobVersion = len;
        // allocate returns a single position value near the owner's page. loadPage and slotOf
        // split it into the page handle and slot number used for every write below.
        long ptr = allocate(session, owner.getPageId(), len);
        PageHandle slotPageNew = loadPage(session, ptr);
        int slotNew = slotOf(ptr);
        byte[] d = slotPageNew.getDataForUpdate();
        // The short at the slot's directory entry is the record's start offset within d. Every
        // write in the second pass is made relative to it.
        int off = slotOffset(d, slotNew);
        int recordId = PageHandle.readShort(d, off);
        // The first flag byte starts as 3 before the 0x20, 8 and 4 bits are OR'ed in. It ends as
        // 15 (0x0F) with an encoding and 47 (0x2F) without one. Even all bits this class ever sets
        // only reach 0x7F, so a record made here never holds -127 or -128, the values that mark a
        // forward.
        d[recordId + 0] = 3;
        // The second flag byte starts with all bits set. In this class only writeContent and
        // readRecord touch it again, and both copy it unchanged.
        d[recordId + 1] = -1;
        // For an out-of-line id this writes 8 as the length, matching the 8-byte string id that
        // follows it.
        writeVarInt(d, recordId + offsetlengthId, lengthId);
        if (bigId) {
        	long ownerId = owner.getPageId();
        	// writeString stores the id outside the record, under the owner's page, and returns
        	// the string id kept in the record.
        	long stringId = writeString(session, ownerId, id);
        	// d is fetched again after writeString, so the next writes go to the page's current
        	// update buffer rather than the one obtained before the string was stored.
        	d = slotPageNew.getDataForUpdate();
        	// The string id fills the 8 bytes that the sizing pass reserved for the value.
        	PageHandle.writeLong56(d, recordId + offsetId, stringId);
        } else {
        	// Short ids are written inline, directly after their length varint.
        	PageHandle.writeString(d, recordId + offsetId, id);
        }
        // The date and creator varints are written at the offsets found in the sizing pass. Their
        // sizes were measured from these same values, so each fills its space exactly.
        writeVarLong(d, recordId + offsetDateInternal, dateInternal);
        writeVarInt(d, recordId + offsetCreatorUserId, creatorUserId);
        if (encoding == null) {
        	// Bit 0x20 means the encoding is absent. Readers then go from the label head straight
        	// to dataRef.
        	d[recordId + 0] |= 0x20;
        } else {
        	// The encoding follows the same inline or out-of-line rule as the id, with its own
        	// length varint first.
        	writeVarInt(d, recordId + offsetlengthEncoding, lengthEncoding);
        	if (bigEncoding) {
        		long ownerId = owner.getPageId();
        		long stringId = writeString(session, ownerId, encoding);
        		d = slotPageNew.getDataForUpdate();
        		PageHandle.writeLong56(d, recordId + offsetEncoding, stringId);
        	} else {
        		PageHandle.writeString(d, recordId + offsetEncoding, encoding);
        	}
        }
        // Bits 8 and 4 mark metadata and aux record as absent, which is why the sizing pass
        // reserved no bytes for them. setMetadata and setAuxRecord clear these bits when they
        // insert a value.
        d[recordId + 0] |= 8;
        
        d[recordId + 0] |= 4;
        
        return new LibraryVersion(slotPageNew, slotNew);
    }
 
    /**
     * Opens the record's owner. The owner id names a page, and the owning node is always read from
     * slot 0 of it, whatever slot this record occupies.
     */
    public AbstractLibraryNode getOwnerRef() {
        long id = getOwnerId();
		// getSession().getPage resolves the owner id to the page handle that
		// AbstractLibraryNode.ofPage opens.
		PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractLibraryNode.ofPage(page, slot);
	} 

	// mark;
	public boolean isMarked() {
		// Returns bit 0x40 of the record's first flag byte. The steps before the test are the
		// resolution every accessor in this class repeats: read the start from the slot directory,
		// check that the slot still holds bytes, then follow one forward if needed. This way the
		// bit tested belongs to the record that holds the data, not to a forwarding stub.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		// slotOffset gives the slot's directory entry. The short there is the record's start, and
		// the short two bytes before it is its end.
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			// A slot whose end is not past its start holds no bytes. It is reported as
			// OBJECT_DEAD, with the class name, page id and slot in the message.
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		// A signed byte is only at most -127 when it is -127 or -128, the two forward markers.
		// Every other value means the record is stored right here.
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				// With -128, the bytes after the marker hold a zigzag varlong. Decoded and added
				// to this object's id, it gives the real record's position.
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				// With -127, the position comes from getForwardPosition instead of from bytes in
				// the stub.
				refPos = getForwardPosition();
			}
			// Only one hop is followed. The target's first byte is used as its flag byte without
			// checking it for a forward marker again.
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			// The assertion bounds the forward's slot by the short at offset 27 of the target
			// page. It only runs when assertions are enabled.
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		final int p = recordId + 0; 
		return (d[p] & 0x40) != 0;
	}
	public void setMarked(boolean mark) {
		// Sets or clears bit 0x40 on the resolved record. The slot page and any forward target are
		// both fetched with getDataForUpdate, so the change lands in the buffer of the page that
		// holds the record itself. The record's length never changes here, so no resizing is
		// needed.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		final int p = recordId + 0; 
		// Only bit 0x40 changes. The mask keeps the other flags, including the presence bits 0x20,
		// 8 and 4 that the field walks depend on.
		if (mark) d[p] |= 0x40; else d[p] &= ~0x40;
	}

	// checkedOut;
	public boolean isCheckedOut() {
		// Resolves the record exactly as isMarked does before testing its flag byte.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		final int p = recordId + 0; 
		// Bit 0x10 of the resolved record's flag byte is the checked-out flag.
		return (d[p] & 0x10) != 0;
	}
	public void setCheckedOut(boolean checkedOut) {
		// Sets or clears bit 0x10 on the resolved record's flag byte. As with setMarked, the
		// record size stays the same, so this is a single in-place byte update.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		final int p = recordId + 0; 
		if (checkedOut) d[p] |= 0x10; else d[p] &= ~0x10;
	}

	// id;
	public String getId() {
		// Reads the id, the first field after the two flag bytes. The field is a stored length
		// followed by that many bytes. If the first of those bytes is 0, the bytes are an
		// out-of-line string id and the text is fetched from the session; otherwise they are
		// decoded in place. Like every getter here, it pins the page and flushes the session
		// before reading.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		// recordId + 2 skips the two flag bytes. op is the first value byte and ep the first byte
		// after the value.
		int p = recordId + 2; 
		// len is the stored length: the inline byte count, or 8 for an out-of-line string.
		int len = readVarInt(d, p);
		int op = p + varIntSize(len); int ep = op + len;
		{ if (d[op] == (byte) 0 && ep > op) {
			assert ep - op == 8; // a big string is stored as its 8-byte string id
			long stringId = PageHandle.readLong56(d, op);
			return readString(getSession(), stringId);
		}  }
		return PageHandle.readString(d, op, ep);
	}
	/**
	 * Replaces the id in place. The old field size, length varint included, is compared with the
	 * new one, and the difference is removed or inserted at the field's start. The new length and
	 * value are then written there. An old out-of-line string is overwritten when the new id is
	 * also long, and released when the new id fits inline.
	 */
	private void setId(String id) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		// oldLen counts the length varint plus the value bytes, so it is the field's full size
		// inside the record.
		int oldLen = 0;
		long wasBigString = 0;
		int p = recordId + 2;
		int valuePos = p;
		int len = readVarInt(d, p);
		int lenLen = varIntSize(len);
		int op = p + lenLen; oldLen = lenLen + len;
		// wasBigString holds the old out-of-line string id, or stays 0 when the old value was
		// inline.
		if (d[op] == (byte) 0 && len > 0) {
			wasBigString = PageHandle.readLong56(d, op);
		}
		int newLen = PageHandle.getStringSize(id);
		boolean bigString = false;
		// Here the out-of-line cutoff is getSessionLevel() / 3. Above it, the value takes 8 bytes
		// for the string id.
		if (newLen > getSessionLevel() / 3) { bigString = true; newLen = 8; }
		len = newLen; lenLen = varIntSize(len);
		// newLen becomes the full size. Example: an old inline id of 5 bytes with a 1-byte length
		// has oldLen 6, and a new 3-byte id with a 1-byte length has newLen 4. removeRange then
		// drops 2 bytes at valuePos, and the new value is written over the rest.
		newLen += lenLen;
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			// When insertGap returns true, the held d, slot and recordId are no longer used. The
			// record is resolved again from getPage and getSlot, following a forward as before.
			// When it returns false, the code keeps using d and valuePos as they are.
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				// The value's distance from the record start is saved so valuePos can be rebuilt
				// against the newly resolved record.
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				// valuePos now points into the newly fetched d, at the same distance from the
				// record start as before the gap was opened.
				valuePos = recordId + offset;
			}
		}

		// The length varint is written first, and valuePos then moves to the first value byte.
		writeVarInt(d, valuePos, len); valuePos += lenLen;
		if (bigString) {
			// Old and new are both long: the existing string id stays in the record and only the
			// stored text is replaced, so the 8 bytes here need no write.
			if (wasBigString != 0) {
				overwriteString(getSession(), getOwnerId(), wasBigString, id);
			} else {
				// New is long but old was inline: a new string is stored and its id written into
				// the record.
				long stringId = writeString(getSession(), getOwnerId(), id);
				// slotPage.getDataForUpdate() is called again rather than reusing d, because
				// writeString ran in between.
				PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
			} 
		} else {
			if (wasBigString != 0) {
				// New fits inline but old was long: the old string is released, d is fetched again
				// after that call, and the text is written inline.
				releaseString(getSession(), getOwnerId(), wasBigString);
				d = slotPage.getDataForUpdate();
			}
			PageHandle.writeString(d, valuePos, id);
		} 
	}

	// date;
	public long getDateInternal() {
		// Returns the date varlong, which follows the id. The id is skipped by adding the size of
		// its length varint to the length it holds, so an out-of-line id is skipped as its 8
		// stored bytes.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		// Example: an id whose 1-byte length varint holds 5 moves p from recordId + 2 to recordId
		// + 8.
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		return readVarLong(d, p);
	}
	/**
	 * Rewrites the date varlong in place, resizing by encoded size only. Example: if varLongSizeAt
	 * reports 2 bytes for the stored date and varLongSize gives 4 for the new one, insertGap opens
	 * 2 bytes at valuePos and the new varlong is written over all 4. Later fields shift with the
	 * gap, which is why every accessor finds its position by walking instead of keeping it.
	 */
	private void setDateInternal(long dateInternal) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		// newLen is measured from the new value itself, so equal sizes take neither branch and the
		// varlong is simply overwritten.
		int newLen = varLongSize(dateInternal);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, dateInternal);
	}

	// creatorUserId;
	public int getCreatorUserId() {
		// Returns the creator id varint, reached by skipping the id field and then the date
		// varlong.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		// The date is skipped by its encoded size, not by its value.
		p += varLongSizeAt(d, p);
		return readVarInt(d, p);
	}
	/**
	 * Rewrites the creator id varint. The record grows or shrinks by the difference between
	 * varIntSizeAt at the field and varIntSize of the new value; for example, going from 1 byte to
	 * 2 opens one byte at valuePos. The value is then written at the field's start.
	 */
	private void setCreatorUserId(int creatorUserId) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varIntSizeAt(d, valuePos);
		int newLen = varIntSize(creatorUserId);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarInt(d, valuePos, creatorUserId);
	}

	// updateQuery;
	public UpdateQuery getUpdateQuery() {
		// Returns the record named by the update query field, the varlong after the creator id, or
		// null when the field holds 0. A non-zero value is a zigzag-encoded difference between the
		// target's object id and this record's. Adding the decoded difference to getObjectId gives
		// the target's position, which is split into page and slot to open it.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		long pl = readVarLong(d, p);
		// 0 is reserved for null. This is why the setters assert that the difference is never 0: a
		// record cannot refer to itself through this field.
		if (pl == 0) return null;
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return UpdateQuery.open(slotPageRef, slotRef);
	}
	/**
	 * Stores a reference to pl, or 0 for null, in the update query field. Because the stored value
	 * is a difference, its varlong size depends on how far apart the two records are, so the field
	 * may grow or shrink on any call.
	 */
	public void setUpdateQuery(UpdateQuery pl) {
		// Every public setter here starts by unpinning the page. The private write methods that
		// readFields uses do the same work without this call.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		int valuePos = p;
		// oldLen is the size of the stored varlong, not its value. A null field holding 0 still
		// occupies its encoded size.
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			// Subtracting this record's object id keeps references to nearby records small, and
			// zigzagEncode turns the signed difference into a non-negative value for the varlong.
			long delta = pl.getObjectId() - getObjectId();
			// A difference of 0 would collide with the 0 that stands for null, so pl must be a
			// different record.
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}
	/**
	 * Same as setUpdateQuery without unpinPage. readFields uses it while building a record from a
	 * stream.
	 */
	private void writeUpdateQuery(UpdateQuery pl) {
		// readFields calls this after building the referenced record from the stream. The field is
		// found by the same walk as in getUpdateQuery: id, date varlong, creator varint.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}

	// versionSpace;
	public LinkRef readVersionSpaceNode() {
		// Returns the record named by the version space field, the varlong right after the update
		// query, or null for 0. The target is opened as a LinkRef at the position given by this
		// record's object id plus the decoded difference.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		long pl = readVarLong(d, p);
		if (pl == 0) return null;
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return LinkRef.open(slotPageRef, slotRef);
	}
	/**
	 * Writes the version space reference as a zigzag delta, with 0 for null.
	 */
	public void setVersionSpaceNode(LinkRef pl) {
		// After unpinPage, walks past id, date, creator and update query to the version space
		// varlong. It rewrites the value there with the same resize and re-resolve steps as the
		// other setters.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}
	/**
	 * Same as setVersionSpaceNode without unpinPage.
	 */
	public void writeVersionSpaceNode(LinkRef pl) {
		// Leaves the page pin as it is, unlike setVersionSpaceNode. The field is located, resized
		// and written exactly as there.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}

	// branch;
	public Branch getVersionBranch() {
		// Returns the branch named by the varlong that follows the version space field, opened
		// with Branch.open, or null when the field holds 0.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		long pl = readVarLong(d, p);
		if (pl == 0) return null;
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return Branch.open(slotPageRef, slotRef);
	}
	/**
	 * Writes the branch reference as a zigzag delta, with 0 for null.
	 */
	public void setVersionBranch(Branch pl) {
		// After unpinPage, the walk passes five fields before rewriting the branch varlong: id,
		// date, creator, update query and version space.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}
	/**
	 * Same as setVersionBranch without unpinPage.
	 */
	public void writeVersionBranch(Branch pl) {
		// Does the branch write of setVersionBranch while leaving the page pin in place.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}

	// checkedOutUserId;
	public int getCheckedOutUserId() {
		// Returns the checked-out user id, the varint after the branch. The walk mixes varlong and
		// varint skips in the record's field order. Changing a field's encoding in create
		// therefore means changing every walk in this class that passes that field.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		// The three reference fields before this one are varlongs; the value read here is a
		// varint.
		p += varLongSizeAt(d, p);
		return readVarInt(d, p);
	}
	/**
	 * Writes the checked-out user id varint, resizing the record when its encoded size changes.
	 */
	public void setCheckedOutUserId(int userId) {
		// unpinPage comes first, as in every public setter here. The field is then found after six
		// skips and resized by the change in varint size.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varIntSizeAt(d, valuePos);
		int newLen = varIntSize(userId);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarInt(d, valuePos, userId);
	}
	/**
	 * Writes the same varint position as setCheckedOutUserId, the field getCheckedOutUserId reads.
	 */
	private void writeCheckedOutUserId(int userId) {
		// readFields restores the streamed value through this method, which leaves the page pin
		// untouched.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varIntSizeAt(d, valuePos);
		int newLen = varIntSize(userId);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarInt(d, valuePos, userId);
	}

	// predecessor;
	public LibraryVersion getPredecessor() {
		// Returns the previous record, named by the varlong after the checked-out user id, opened
		// through LibraryVersion.forSlot, or null for 0.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		// The checked-out user id is skipped with varIntSizeAt because that field is a varint,
		// unlike its neighbours.
		p += varIntSizeAt(d, p);
		long pl = readVarLong(d, p);
		if (pl == 0) return null;
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return LibraryVersion.forSlot(slotPageRef, slotRef);
	}
	/**
	 * Writes the predecessor reference as a zigzag delta, with 0 for null.
	 */
	public void setPredecessor(LibraryVersion pl) {
		// Rewrites the predecessor varlong with a difference from this record's object id. Passing
		// null writes 0, which may shrink the field.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}
	/**
	 * Same as setPredecessor without unpinPage.
	 */
	public void writePredecessor(LibraryVersion pl) {
		// Same walk, resize and write as setPredecessor, without the unpinPage call.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}

	// labelHead;
	public VersionLabelNode getLabelHead() {
		// Returns the first label node, named by the varlong after the predecessor, or null when
		// the field holds 0.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		long pl = readVarLong(d, p);
		if (pl == 0) return null;
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return VersionLabelNode.open(slotPageRef, slotRef);
	}
	/**
	 * Writes the label head reference as a zigzag delta, with 0 for null.
	 */
	public void setLabelHead(VersionLabelNode pl) {
		// Rewrites the label head varlong. The fields behind it (the optional encoding, dataRef,
		// metadata and aux record) move with any inserted gap or removed range.
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}
	/**
	 * Same as setLabelHead without unpinPage.
	 */
	private void writeLabelHead(VersionLabelNode pl) {
		// readFields stores the streamed label head through this method, after the label node
		// itself has been built by its own readRecord.
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		long encodedPl;
		if (pl == null) {
			encodedPl = 0;
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			encodedPl = zigzagEncode(delta);
		}
		int newLen = varLongSize(encodedPl);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, encodedPl);
	}

	// encoding;
	public String getEncoding() {
		// Returns null at once when bit 0x20 marks the encoding absent. Otherwise it walks past
		// all nine fixed fields and reads the length-prefixed string with the same inline or
		// out-of-line rule as getId.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		if ((d[recordId] & 0x20) != 0) return null;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		int len = readVarInt(d, p);
		p += varIntSize(len);
		int op = p; int ep = op + len;
		{ if (d[op] == (byte) 0 && ep > op) {
			assert ep - op == 8; // a big string is stored as its 8-byte string id
			long stringId = PageHandle.readLong56(d, op);
			return readString(getSession(), stringId);
		}  }
		return PageHandle.readString(d, op, ep);
	}
	/**
	 * Replaces, adds or removes the optional encoding. When the field was absent, bit 0x20 is
	 * cleared and the old size counts as 0, so a new value is inserted whole. When null is passed,
	 * the bit is set again and the whole old field, length varint included, is cut out. Any old
	 * out-of-line string is released when dropped or replaced by an inline value, and overwritten
	 * when the new value is also long.
	 */
	public void setEncoding(String encoding) {
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		// valuePos 0 means the field position has not been computed yet. A real position is at
		// least recordId + 2, so it can never be 0.
		int valuePos = 0;
		long wasBigString = 0;
		// Clearing 0x20 moves no bytes, since the encoding's position is found by walking fields
		// that all come before it.
		if ((d[recordId] & 0x20) != 0) {
			d[recordId] &= ~0x20;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			valuePos = p;
			int len = readVarInt(d, valuePos);
			int lenLen = varIntSize(len);
			int op = valuePos + lenLen; oldLen = lenLen + len;
			if (d[op] == (byte) 0 && len > 0) {
				wasBigString = PageHandle.readLong56(d, op);
			}
		}
		// For null, the bit goes back on and the old bytes are removed. oldLen is 0 if the field
		// was already absent, so nothing is removed in that case.
		if (encoding == null) {
			d[recordId] |= 0x20;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
			if (wasBigString != 0) {
				releaseString(getSession(), getOwnerId(), wasBigString);
			}
		} else {
			// Reached when the field was absent: the position is computed now, just after the
			// label head, and the whole new field will be inserted there.
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = PageHandle.getStringSize(encoding);
			boolean bigString = false;
			// Example: with getSessionLevel() of 3000 the cutoff is 1000, so a 1200-byte encoding
			// is kept out of line as an 8-byte id. Its full size is then 9 if varIntSize(8) is 1.
			if (newLen > getSessionLevel() / 3) { bigString = true; newLen = 8; }
			int len = newLen; int lenLen = varIntSize(len);
			newLen += lenLen;
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			// From here on the write matches setId: the length varint, then the inline bytes or an
			// out-of-line string id.
			writeVarInt(d, valuePos, len); valuePos += lenLen;
			if (bigString) {
				if (wasBigString != 0) {
					overwriteString(getSession(), getOwnerId(), wasBigString, encoding);
				} else {
					long stringId = writeString(getSession(), getOwnerId(), encoding);
					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				} 
			} else {
				if (wasBigString != 0) {
					releaseString(getSession(), getOwnerId(), wasBigString);
					d = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(d, valuePos, encoding);
			} 
		}
	}
	/**
	 * The encoding write used by readFields, which calls it only when bit 0x20 is clear in the
	 * streamed flags. The page pin is left alone. Its null branch sets the bit and removes the
	 * field's bytes.
	 */
	private void writeEncoding(String encoding) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int valuePos = 0;
		long wasBigString = 0;
		if ((d[recordId] & 0x20) != 0) {
			d[recordId] &= ~0x20;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			valuePos = p;
			int len = readVarInt(d, valuePos);
			int lenLen = varIntSize(len);
			int op = valuePos + lenLen; oldLen = lenLen + len;
			if (d[op] == (byte) 0 && len > 0) {
				wasBigString = PageHandle.readLong56(d, op);
			}
		}
		if (encoding == null) {
			d[recordId] |= 0x20;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
		} else {
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = PageHandle.getStringSize(encoding);
			boolean bigString = false;
			if (newLen > getSessionLevel() / 3) { bigString = true; newLen = 8; }
			int len = newLen; int lenLen = varIntSize(len);
			newLen += lenLen;
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			writeVarInt(d, valuePos, len); valuePos += lenLen;
			if (bigString) {
				if (wasBigString != 0) {
					overwriteString(getSession(), getOwnerId(), wasBigString, encoding);
				} else {
					long stringId = writeString(getSession(), getOwnerId(), encoding);
					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				} 
			} else {
				if (wasBigString != 0) {
					releaseString(getSession(), getOwnerId(), wasBigString);
					d = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(d, valuePos, encoding);
			} 
		}
	}

	// dataRef;
	public long getDataRef() {
		// Returns dataRef, the varlong after the label head and, when bit 0x20 is clear, after the
		// encoding. It is stored as a plain value, not as a difference from this record's id, so
		// no zigzag decoding applies.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		// The encoding is skipped only when present. Its length varint plus the length it holds
		// gives its full size, so an out-of-line encoding is skipped as 8 bytes.
		if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
		return readVarLong(d, p);
	}
	/**
	 * Rewrites the plain dataRef varlong, resizing by the difference between its old and new
	 * varlong sizes. The walk must honour bit 0x20 the same way getDataRef does, or it would land
	 * inside the encoding.
	 */
	public void setDataRef(long dataRef) {
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		int newLen = varLongSize(dataRef);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, dataRef);
	}
	/**
	 * readFields stores the streamed dataRef through this copy of setDataRef, which leaves the
	 * page pin untouched.
	 */
	private void writeDataRef(long dataRef) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
		int valuePos = p;
		oldLen = varLongSizeAt(d, valuePos);
		int newLen = varLongSize(dataRef);
		if (newLen < oldLen) {
			removeRange(d, slot, valuePos, oldLen - newLen);
		} else if (newLen > oldLen) {
			if (insertGap(d, slot, valuePos, newLen - oldLen)) {
				int offset = valuePos - recordId;
				slotPage = getPage();
				d = slotPage.getDataForUpdate();
				slot = getSlot();
				
				final int offPage = slotOffset(d, slot);
				{
					int start = PageHandle.readShort(d, offPage);
					int end = PageHandle.readShort(d, offPage-2);
					if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
					recordId = start;
				}
				if (d[recordId] <= -127) {
					long refPos; 
					if (d[recordId] == -128) {
						refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
					} else {
						refPos = getForwardPosition();
					}
					slotPage = pageAt(refPos);
					d = slotPage.getDataForUpdate();
					slot = slotOf(refPos);
					assert slot < PageHandle.readShort(d,27): slot;
					
					final int offRef = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offRef);
						int end = PageHandle.readShort(d, offRef-2);
						assert end > start;
						recordId = start;
					}
				}
				valuePos = recordId + offset;
			}
		}

		writeVarLong(d, valuePos, dataRef);
	}

	// metadata;
	public PendingEdit getMetadata() {
		// Returns the pending edit named by the metadata field, or null when bit 8 marks it
		// absent. The field follows dataRef, whose own position depends on bit 0x20.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		if ((d[recordId] & 8) != 0) return null;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		// There is no zero-means-null test here. Presence is carried only by bit 8, so a present
		// field always decodes to a target position.
		long pl = readVarLong(d, p);
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return PendingEdit.open(slotPageRef, slotRef);
	}
	/**
	 * Adds, replaces or removes the metadata reference. Going from absent to present clears bit 8
	 * and inserts the whole varlong after dataRef. Going from present to null sets bit 8 and
	 * removes the old varlong. Present to present resizes in place. Because the stored value is a
	 * difference from this record's object id, pl must be a different record.
	 */
	public void setMetadata(PendingEdit pl) {
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int valuePos = 0;
		// Clearing bit 8 first leaves oldLen at 0 and valuePos at the 0 sentinel, so the insert
		// below opens the full newLen bytes.
		if ((d[recordId] & 8) != 0) {
			d[recordId] &= ~8;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			valuePos = p;
			oldLen = varLongSizeAt(d, valuePos);
		}
		if (pl == null) {
			// Setting bit 8 hides the field from every walk, so its old bytes must go as well.
			// Otherwise getAuxRecord, which now skips no metadata, would read them as the aux
			// record.
			d[recordId] |= 8;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			long encodedPl = zigzagEncode(delta);
			// The position is computed after bit 8 was cleared, but that bit only affects fields
			// behind the metadata, so the walk lands at the end of dataRef.
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = varLongSize(encodedPl);
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			writeVarLong(d, valuePos, encodedPl);
		}
	}
	/**
	 * The metadata write used by readFields when bit 8 is clear in the streamed flags. It takes
	 * the same steps as setMetadata without unpinPage.
	 */
	private void writeMetadata(PendingEdit pl) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int valuePos = 0;
		if ((d[recordId] & 8) != 0) {
			d[recordId] &= ~8;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			valuePos = p;
			oldLen = varLongSizeAt(d, valuePos);
		}
		if (pl == null) {
			d[recordId] |= 8;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			long encodedPl = zigzagEncode(delta);
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = varLongSize(encodedPl);
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			writeVarLong(d, valuePos, encodedPl);
		}
	}

	// auxRecord;
	public Blob getAuxRecord() {
		// Returns the aux record, or null when bit 4 marks it absent. Reaching it requires
		// honouring both earlier optional fields: the encoding is skipped only when bit 0x20 is
		// clear, and the metadata only when bit 8 is clear.
		pinPage(); flushSession();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}
		
		if ((d[recordId] & 4) != 0) return null;
		int p = recordId + 2;
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		// Example: with a flag byte of 11 (3 | 8), the encoding and aux record are present and the
		// metadata is absent. The walk skips the encoding, skips no metadata varlong, and reads
		// the aux record straight after dataRef.
		if ((d[recordId] & 8) == 0) p += varLongSizeAt(d, p);
		long pl = readVarLong(d, p);
		long delta = zigzagDecode(pl);
		long refPos = getObjectId() + delta;
		PageHandle slotPageRef = pageAt(refPos);
		int slotRef = slotOf(refPos);
		return Blob.forSlot(slotPageRef, slotRef);
	}
	/**
	 * Adds, replaces or removes the aux record reference, handling bit 4 the way setMetadata
	 * handles bit 8. The walk to the field honours bits 0x20 and 8, so the field's position
	 * depends on both earlier optional fields.
	 */
	public void setAuxRecord(Blob pl) {
		unpinPage();
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int valuePos = 0;
		if ((d[recordId] & 4) != 0) {
			d[recordId] &= ~4;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 8) == 0) p += varLongSizeAt(d, p);
			valuePos = p;
			oldLen = varLongSizeAt(d, valuePos);
		}
		if (pl == null) {
			// When the field is removed, its bytes go along with the bit being set, so the record
			// shrinks by oldLen.
			d[recordId] |= 4;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			long encodedPl = zigzagEncode(delta);
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 8) == 0) p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = varLongSize(encodedPl);
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			writeVarLong(d, valuePos, encodedPl);
		}
	}
	/**
	 * readFields calls this only when bit 4 is clear in the streamed flags, passing either null or
	 * a freshly built Blob.
	 */
	private void writeAuxRecord(Blob pl) {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.getDataForUpdate();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.getDataForUpdate();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int oldLen = 0;
		int valuePos = 0;
		if ((d[recordId] & 4) != 0) {
			d[recordId] &= ~4;
		} else {
			int p = recordId + 2;
			p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varIntSizeAt(d, p);
			p += varLongSizeAt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
			p += varLongSizeAt(d, p);
			if ((d[recordId] & 8) == 0) p += varLongSizeAt(d, p);
			valuePos = p;
			oldLen = varLongSizeAt(d, valuePos);
		}
		if (pl == null) {
			d[recordId] |= 4;
			if (oldLen != 0) {
				removeRange(d, slot, valuePos, oldLen);
			}
		} else {
			long delta = pl.getObjectId() - getObjectId();
			assert delta != 0: delta;
			long encodedPl = zigzagEncode(delta);
			if (valuePos == 0) {
				int p = recordId + 2;
				p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varIntSizeAt(d, p);
				p += varLongSizeAt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 0x20) == 0) p += varIntSizeAt(d, p) + readVarInt(d, p);
				p += varLongSizeAt(d, p);
				if ((d[recordId] & 8) == 0) p += varLongSizeAt(d, p);
				valuePos = p;
			}
			int newLen = varLongSize(encodedPl);
			if (newLen < oldLen) {
				removeRange(d, slot, valuePos, oldLen - newLen);
			} else if (newLen > oldLen) {
				if (insertGap(d, slot, valuePos, newLen - oldLen)) {
					int offset = valuePos - recordId;
					slotPage = getPage();
					d = slotPage.getDataForUpdate();
					slot = getSlot();
					
					final int offPage = slotOffset(d, slot);
					{
						int start = PageHandle.readShort(d, offPage);
						int end = PageHandle.readShort(d, offPage-2);
						if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
						recordId = start;
					}
					if (d[recordId] <= -127) {
						long refPos; 
						if (d[recordId] == -128) {
							refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
						} else {
							refPos = getForwardPosition();
						}
						slotPage = pageAt(refPos);
						d = slotPage.getDataForUpdate();
						slot = slotOf(refPos);
						assert slot < PageHandle.readShort(d,27): slot;
						
						final int offRef = slotOffset(d, slot);
						{
							int start = PageHandle.readShort(d, offRef);
							int end = PageHandle.readShort(d, offRef-2);
							assert end > start;
							recordId = start;
						}
					}
					valuePos = recordId + offset;
				}
			}
			writeVarLong(d, valuePos, encodedPl);
		}
	}
	/**
	 * Releases the out-of-line strings this record owns before it is deleted: the id's, and the
	 * encoding's when bit 0x20 is clear. Inline values need nothing here, since their bytes lie
	 * inside the record.
	 */
	public void onBeforeDelete() {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int p = recordId + 2;
		// op is the first byte of the id value. A leading 0 with a nonzero length marks an
		// out-of-line string id, which must be exactly 8 bytes.
		int op = p; int len = readVarInt(d, p); op += varIntSize(len);
		if (d[op] == (byte) 0 && len > 0) {
			assert len == 8: new Integer(len);
			long stringId = PageHandle.readLong56(d, op);
			releaseString(getSession(), getOwnerId(), stringId);
		}
		// p now moves past the id and the nine fixed fields to reach the encoding, if there is
		// one.
		p += varIntSizeAt(d, p) + readVarInt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varIntSizeAt(d, p);
		p += varLongSizeAt(d, p);
		p += varLongSizeAt(d, p);
		if ((d[recordId] & 0x20) == 0) {
			op = p; len = readVarInt(d, p); op += varIntSize(len);
			if (d[op] == (byte) 0 && len > 0) {
				assert len == 8: new Integer(len);
				long stringId = PageHandle.readLong56(d, op);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
	}
	/**
	 * Serializes in the order readFields reads: two flag bytes, id, date, creator, update query,
	 * checked-out user id, label head, the encoding if 0x20 is clear, dataRef, metadata if 8 is
	 * clear, auxRecord if 4 is clear, then writeExtra. the version space, branch and predecessor are
	 * not written.
	 */
	public void writeContent(BinaryWriter ws) throws IOException {
		PageHandle slotPage = getPage();
		byte[] d = slotPage.readData();
		int slot = getSlot();
		final int off = slotOffset(d, slot);
		int recordId; {
			int start = PageHandle.readShort(d, off);
			int end = PageHandle.readShort(d, off-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("+getPageId()+", "+getSlot()+")");
			recordId = start;
		}
		if (d[recordId] <= -127) {
			long refPos; 
			if (d[recordId] == -128) {
				refPos = getObjectId() + zigzagDecode(readVarLong(d, recordId + 1));
			} else {
				refPos = getForwardPosition();
			}
			slotPage = pageAt(refPos);
			d = slotPage.readData();
			slot = slotOf(refPos);
			assert slot < PageHandle.readShort(d,27): slot;
			
			final int offRef = slotOffset(d, slot);
			{
				int start = PageHandle.readShort(d, offRef);
				int end = PageHandle.readShort(d, offRef-2);
				assert end > start;
				recordId = start;
			}
		}

		int p = recordId;
		// The two flag bytes go first, copied unchanged, so readRecord can decide from them which
		// optional fields follow.
		byte flags0 = d[p++]; ws.writeByte(flags0);
		byte flags1 = d[p++]; ws.writeByte(flags1);
		// Each value is read through its getter, which resolves the record again. d is kept only
		// for the flag tests below.
		String id = getId(); ws.writeString(id);
		long dateInternal = getDateInternal(); ws.writeLong(dateInternal);
		int creatorUserId = getCreatorUserId(); ws.writeInt(creatorUserId);
		UpdateQuery updateQuery = getUpdateQuery(); ws.writeRecord(updateQuery);
		int checkedOutUserId = getCheckedOutUserId(); ws.writeInt(checkedOutUserId);
		VersionLabelNode labelHead = getLabelHead(); ws.writeRecord(labelHead);
		// These tests use the flag byte read at the start. They must match the tests in
		// readFields, or the reader would take a field from the wrong place in the stream.
		if ((d[recordId] & 0x20) == 0) {
			String encoding = getEncoding(); ws.writeString(encoding);
		}
		long dataRef = getDataRef(); ws.writeLong(dataRef);
		if ((d[recordId] & 8) == 0) {
			PendingEdit metadata = getMetadata(); ws.writeRecord(metadata);
		}
		if ((d[recordId] & 4) == 0) {
			Blob auxRecord = getAuxRecord(); ws.writeRecord(auxRecord);
		}
		// writeExtra comes last, matching readExtra at the end of readFields.
		writeExtra(ws);
	}

	/**
	 * Builds a new record from a stream written by writeContent. It reads the two flag bytes and
	 * allocates a record with one placeholder byte per field the flags say is present. It then
	 * copies the flags in and lets readFields fill each field through the resizing setters, so the
	 * final size is set by the values, not by this first guess. The new record is allocated near
	 * the page of the stream's current owner.
	 */
	public LibraryVersion readRecord(BinaryInput input) throws IOException {
		final int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = input.readByte();
		}
		AbstractSession session = input.getCatalog();
		// Two bytes hold the copied flag bytes.
		int len = 2;
		// Nine single bytes cover id, date, creator, update query, version space, branch,
		// checked-out user id, predecessor and label head.
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		// One more placeholder is added for the encoding when bit 0x20 is clear, one for dataRef,
		// and one each for metadata and aux when bits 8 and 4 are clear. Example: flags[0] of 47
		// (0x2F) gives 2 + 9 + 1 = 12 bytes, and flags[0] of 3 gives 15.
		if ((flags[0] & 0x20) == 0) {
			len += 1;
		}
		len += 1;
		if ((flags[0] & 8) == 0) {
			len += 1;
		}
		if ((flags[0] & 4) == 0) {
			len += 1;
		}
		// input.currentOwner() supplies the page the record is allocated next to, as create does
		// with owner.getPageId().
		PageNode owner = input.currentOwner();
		long ptr = PageNode.allocate(session, owner.getPageId(), len);
		PageHandle slotPage = loadPage(session, ptr);
		int slot = slotOf(ptr);
		byte[] d = slotPage.getDataForUpdate();
		final int off = slotOffset(d, slot);
		int p = PageHandle.readShort(d, off);
		// The flags are written before readFields runs, because the field walks read bits 0x20 and
		// 8 from the record. writeEncoding, writeMetadata and writeAuxRecord also take their
		// present-field path only when their bit is clear.
		for (int i = 0; i < numflags; i++) {
			d[p + i] = flags[i];
		}
		LibraryVersion object = new LibraryVersion(slotPage, slot);
		AbstractRecord record = object;
		// readFields is called on the new record, so every setter it uses targets the slot just
		// allocated, not the instance readRecord was called on.
		record.readFields(input, flags);
		return object;
	}
	
	/**
	 * Reads the fields in writeContent's order and stores each through a setter that resizes the
	 * record as needed. Version space, branch and predecessor are not in the stream, so readFields
	 * writes nothing to their placeholders.
	 */
	private void readFields(BinaryInput input, byte[] flags) throws IOException {
        String id = input.readString(); setId(id);
        long dateInternal = input.readLong(); setDateInternal(dateInternal);
        int creatorUserId = input.readInt(); setCreatorUserId(creatorUserId);
        UpdateQuery updateQuery;
        // A leading byte of -128 stands for a null reference. Any other value is the record type:
        // it is passed to openTyped to get an instance whose readRecord builds the referenced
        // record from the bytes that follow.
        int updateQuerySkip = input.readByte(); if (updateQuerySkip == -128) {
        	updateQuery = null;
        } else {
        	UpdateQuery updateQueryInt = UpdateQuery.openTyped(null, 0, updateQuerySkip);
        	updateQuery = updateQueryInt.readRecord(input);
        }
        // The referenced record exists by now, so its object id can be stored as a difference from
        // this record's.
        writeUpdateQuery(updateQuery);
        // writeCheckedOutUserId writes the varint that getCheckedOutUserId reads, so this restores the checked-out user id.
        int checkedOutUserId = input.readInt(); writeCheckedOutUserId(checkedOutUserId);
        VersionLabelNode labelHead;
        int labelHeadSkip = input.readByte(); if (labelHeadSkip == -128) {
        	labelHead = null;
        } else {
        	VersionLabelNode labelHeadInt = VersionLabelNode.openTyped(null, 0, labelHeadSkip);
        	labelHead = labelHeadInt.readRecord(input);
        }
        writeLabelHead(labelHead);
        // The optional fields are read only under the same flag tests writeContent used when
        // writing them.
        if ((flags[0] & 0x20) == 0) {
	        String encoding = input.readString(); writeEncoding(encoding);
        }
        long dataRef = input.readLong(); writeDataRef(dataRef);
        if ((flags[0] & 8) == 0) {
            PendingEdit metadata;
            int metadataSkip = input.readByte(); if (metadataSkip == -128) {
            	metadata = null;
            } else {
            	PendingEdit metadataInt = PendingEdit.openTyped(null, 0, metadataSkip);
            	metadata = metadataInt.readRecord(input);
            }
            writeMetadata(metadata);
        }
        if ((flags[0] & 4) == 0) {
            Blob auxRecord;
            int auxRecordSkip = input.readByte(); if (auxRecordSkip == -128) {
            	auxRecord = null;
            } else {
            	// The aux record's template comes from GrowableArray.fromPageTyped, and its
            	// readRecord returns the Blob stored below.
            	Blob auxRecordInt = GrowableArray.fromPageTyped(null, 0, auxRecordSkip);
            	auxRecord = auxRecordInt.readRecord(input);
            }
            writeAuxRecord(auxRecord);
        }
        // readExtra reads whatever writeExtra appended after the fields above.
        readExtra(input);
    }

    // Callers open these records under this name too.

    public static LibraryVersion ofPage(PageHandle slotPage, int slot)
    {
        return forSlot(slotPage, slot);
    }
}
