/*
 * Reads and writes one variable-length record in a slotted page. The record holds two header
 * bytes, a varint-prefixed name, a zigzag varlong reference to a library, an optional
 * varint-prefixed segment string (present only while header bit 0x40 is clear) and a zigzag
 * varlong reference to a document. create lays out and fills a new record. Each accessor first
 * resolves the slot, rejects a dead record, follows a forward marker to the record's current
 * place, then walks the fields in that fixed order to reach its own. Setters grow or shrink a
 * field in place and, when insertGap reports a move, resolve the slot again before writing.
 * Strings above a size limit are kept out of line by id; setTemporaryDataSegment and
 * onBeforeDelete release them.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * {@link PageNode} holding a name, a library reference, an optional temporary data segment
 * and a document reference.
 */
public abstract class AbstractStoredNode extends PageNode {
	/**
	 * Constructor for hydration.
	 * 
	 * @param p the handle to the page that the node is on
	 * @param s the slot that refers to the node on the raw page data
	 */
	public AbstractStoredNode(PageHandle p, int s) {
		// Only binds page and slot; every accessor below resolves the record again on each call.
		super(p, s);
	}

	/**
	 * Static loader method from database page.
	 *
	 * @param p the handle to the page that the node is on
	 * @param s the slot that refers to the node on the raw page data
	 *
	 * @return a node for the given page and slot
	 */
	public static DatabaseNode forSlot(PageHandle p, int s) {
		 // Wraps the slot without reading the page; a dead or moved record is detected later by
		 // the accessors.
		 return new DatabaseNode(p,s);
	}

	/**
	 * Factory method that allocates the record for a new node on a new page
	 * and returns an object to access it.
	 * @param seg the segment that will contain the new node
	 * @param temporary indicates the page should be temporary
	 * @param NameInternal the name to store
	 *
	 * @return a new node object
	 */
	public static DatabaseNode create(AbstractSegment seg, boolean temporary, String nameInternal) {
		AbstractSession sess = seg.getSession();
		// The record starts with two header bytes, so the name's length varint begins at offset 2.
		int len = 2;
		int offsetNameInternal = len;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		int offsetlengthNameInternal = len;
		// lengthNameInternal first holds the inline size; if the name goes out of line it becomes
		// 8, the size of the stored id.
		lengthNameInternal = PageHandle.getStringSize(nameInternal);
		// long names are stored out of line, the record only keeps an 8 byte string id
		if (lengthNameInternal > sess.getPageSize() / 3) {
			bigNameInternal = true;
			lengthNameInternal = 8;
		}
		// Worked layout: if the name measures 10 bytes and its varint takes one byte, the name
		// spans offsets 3 to 12, the library varlong gets offset 13, the document varlong gets
		// offset 14, and len is 15.
		len += PageNode.varIntSize(lengthNameInternal);
		offsetNameInternal = len;
		len += lengthNameInternal;
		int offsetRootLibrary = len;
		len += 1;
		int offsetTemporaryDataSegment = len;
		// The segment and document offsets coincide because a new record has no segment, so no
		// bytes are reserved for it.
		int offsetUserDoc = len;
		len += 1;
		int pagetype = temporary ? 1 : 3;
		PageHandle p = sess.allocatePage(seg, pagetype);
		int s = 0;
		// The new page gets a single record of len bytes, placed in slot 0.
		byte[] d = PageNode.initPage(p,len,1);
		int o = PageNode.slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		// Byte 0 starts with only the low six bits set, so it is positive and never matches the
		// forward markers (byte values of -127 or less) that the accessors test.
		d[a] = 0b00111111;
		d[a+1] = (byte)0xFF;
		PageNode.writeVarInt(d, a + offsetlengthNameInternal,lengthNameInternal);
		if (bigNameInternal) {
			// For an out-of-line name the new page's id is passed as the string's owner.
			long ownerId = p.getPageId();
			long stringId = writeString(sess,ownerId,nameInternal);
			PageHandle.writeLong56(p.getDataForUpdate(),a + offsetNameInternal,stringId);
		}else {
			PageHandle.writeString(d,a + offsetNameInternal,nameInternal);
		}
		// no temporary data segment yet
		d[a] |= 0b01000000;

		return (forSlot(p,s));
	}

	/**
	 * Gets the stored name.
	 *
	 * @return the stored name
	 */
	public String getStringValue() {
		// All getters share this path: lock, validity check, then locate the record through the
		// slot table.
		ensureReadLock();
		ensureValid();
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		// The slot entry gives the record start at o and its end at o-2; an end not beyond the
		// start marks a deleted record, which is reported as OBJECT_DEAD.
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// the record was moved, follow the forward reference
		if (d[a] <= -127) {
			long refps;
			// Marker -128 carries the target as a zigzag varlong offset from this object's id,
			// right after the marker; marker -127 takes it from getForwardReference. The target id
			// yields both page and slot.
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int g = a;
		// Skip the two header bytes to reach the name's length varint.
		g += 2;
		int lengthNameInternal = PageNode.readVarInt(d,g);
		g += PageNode.varIntSize(lengthNameInternal);
		int endNameInternal = g + lengthNameInternal;
		// A zero first byte with non-zero length marks an out-of-line name whose bytes hold a
		// string id. An empty name has end equal to g, so it reads inline as an empty string and
		// d[g] is never taken for an id.
		if (d[g] == 0 && endNameInternal > g) {
			assert endNameInternal - g == 8;
			long stringId = PageHandle.readLong56(d,g);
			return loadString(getSession(),stringId);
		}
		return PageHandle.readString(d,g,endNameInternal);
	}

	/**
	 * Gets the referenced library.
	 *
	 * @return the referenced library, or null
	 */
	public LibraryImpl getReference() {
		ensureReadLock();
		ensureValid();
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int offset = a;
		offset += 2;
		// Skip the name: the varint's own width plus the length it holds, landing on the library
		// varlong.
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		long d3 = PageNode.readVarLong(d,offset);
		// Zero encodes null. A real reference always has a non-zero difference, so its zigzag code
		// is never zero.
		if (d3 == 0) {
			return null;
		}
		// Example: a stored 9 decodes to -5, so with object id 100 the library is object 95, whose
		// page and slot both come from that id.
		long diff = PageNode.zigzagDecode(d3);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = PageNode.slotOf(id);
		return LibraryImpl.load(idPage,idSlot);
	}


	/**
	 * Sets the referenced library.
	 *
	 * @param value the library to reference, or null
	 */
	public void setReference(LibraryImpl value) {
		// The record is located as in the getters, but through getDataForUpdate so that edits
		// reach the page.
		checkWritable();
		PageHandle p = getPage();
		byte[] d = p.getDataForUpdate();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.getDataForUpdate();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int f = 0;
		int oldlen = 0;
		int offset = a;
		offset += 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		f = offset;
		// oldlen is the current width of the library varlong; bytes move only when the new
		// encoding differs in width.
		oldlen = PageNode.varLongSizeAt(d,f);
		long d3;
		if (value == null) {
			d3 = 0;
		} else {
			// The reference is stored relative to this node's id and zigzag-encoded so that small
			// negative differences stay short. A self-reference would encode as 0 and read back as
			// null, which the assertion excludes.
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			d3 = PageNode.zigzagEncode(diff);
		}
		int len = PageNode.varLongSize(d3);
		// Shrinking: removeRange drops the surplus bytes at f.
		if (len<oldlen) {
			PageNode.removeRange(d,s,f,oldlen - len);
		} else if (len > oldlen && insertGap(d,s,f,len - oldlen)) {
			int pos = f - a;
			// must reacquire slot pointer since insertion may have reallocated the page
			p = getPage();
			d = p.getDataForUpdate();
			s = getSlot();
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			if (b <= a) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
			}
			if (d[a] <= -127) {
				long refps;
				if (d[a]==-128)
					refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
				else
					refps = getForwardReference();
				p = pageAt(refps);
				d = p.getDataForUpdate();
				s = PageNode.slotOf(refps);
				assert s<PageHandle.readShort(d,27) : s;
				o = PageNode.slotOffset(d,s);
				a = PageHandle.readShort(d,o);
				b = PageHandle.readShort(d,o-2);
				assert b>a;
			}
			f = a + pos;
		}
		// The field width now matches d3, so the varlong is written over it.
		PageNode.writeVarLong(d,f,d3);
	}



	/**
	 * Gets the temporary data segment.
	 *
	 * @return the temporary data segment, or null if none is set
	 */
	public String getTemporaryDataSegment() {
		// This getter takes the same lock and resolve path as getStringValue.
		ensureReadLock();
		ensureValid();
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		// Bit 0x40 set means no segment is stored and no bytes are reserved for it.
		if ((d[a] & 0b01000000) != 0) { return null; }
		int offset = a + 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		// Skip the library varlong to reach the segment's length varint.
		offset += PageNode.varLongSizeAt(d,offset);
		int lengthTemporaryDataSegment = PageNode.readVarInt(d,offset);
		offset += PageNode.varIntSize(lengthTemporaryDataSegment);
		int endTemporaryDataSegment = offset + lengthTemporaryDataSegment;
		// This is the same out-of-line test as for the name; only an 8-byte field with a zero
		// first byte is treated as an id.
		if (d[offset] == 0 && endTemporaryDataSegment > offset) {
			assert endTemporaryDataSegment - offset == 8;
			long stringId = PageHandle.readLong56(d,offset);
			return loadString(getSession(),stringId);
		}
		return PageHandle.readString(d,offset,endTemporaryDataSegment);
	}


	/**
	 * Sets the temporary data segment.
	 *
	 * @param value the temporary data segment, or null to remove it
	 */
	public void setTemporaryDataSegment(String value) {
		checkWritable();
		PageHandle p = getPage();
		byte[] d = p.getDataForUpdate();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.getDataForUpdate();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int f = 0;
		int oldlen = 0;
		// stringId stays 0 unless the current segment is out of line. f stays 0 while no segment
		// bytes exist.
		long stringId = 0;
		// When the segment is absent, the flag is cleared first so the layout expects a segment at
		// f with oldlen 0. The null branch sets the flag again, so clearing an absent segment
		// changes nothing.
		if ((d[a] & 0b01000000) != 0) {
			d[a] &= 0b10111111;
		} else {
			int offset = a;
			offset += 2;
			offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
			offset += PageNode.varLongSizeAt(d,offset);
			f = offset;
			int lengthTemporaryDataSegment = PageNode.readVarInt(d,f);
			int lengthlengthTemporaryDataSegment = PageNode.varIntSize(lengthTemporaryDataSegment);
			int offsetTemporaryDataSegment = f + lengthlengthTemporaryDataSegment;
			// oldlen covers the whole field: the length varint plus the payload.
			oldlen += (lengthlengthTemporaryDataSegment) + (lengthTemporaryDataSegment);
			if (d[offsetTemporaryDataSegment] == 0 && lengthTemporaryDataSegment >0) {
				stringId = PageHandle.readLong56(d,offsetTemporaryDataSegment);
			}
		}
		// Removal frees any out-of-line string before the field bytes are dropped.
		if (value == null) {
			if (stringId != 0) {
				releaseString(getSession(),getOwnerId(),stringId);
				// The buffer is fetched again after the release, so the following writes use the
				// page's current data.
				d = p.getDataForUpdate();
			}
			d[a] |= 0b01000000;
			if (oldlen != 0 ) {
				PageNode.removeRange(d,s,f,oldlen);
			}
		} else {
			// f is 0 here only when no segment existed; the new field is then placed right after
			// the library varlong.
			if (f == 0) {
				int offset = a;
				offset += 2;
				offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
				offset += PageNode.varLongSizeAt(d,offset);
				f = offset;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigTemporaryDataSegment = false;
			// long values are stored out of line, the record only keeps an 8 byte string id
			if (len > getSessionLevel()/3) {
				bigTemporaryDataSegment = true;
				len = 8;
			}
			int lengthTemporaryDataSegment = len;
			int lengthlengthTemporaryDataSegment = PageNode.varIntSize(lengthTemporaryDataSegment);
			// len now counts the whole field. Example: a 20-byte inline value whose length varint
			// takes one byte needs 21 bytes; replacing a 30-byte field therefore removes 9 bytes.
			len += lengthlengthTemporaryDataSegment;
			if (len<oldlen) {
				PageNode.removeRange(d,s,f,oldlen - len);
			} else if (len > oldlen && insertGap(d,s,f,len - oldlen)) {
				// As in setReference, the offset within the record survives a move made by
				// insertGap.
				int pos = f - a;
				// must reacquire slot pointer since insertion may have reallocated the page
				p = getPage();
				d = p.getDataForUpdate();
				s = getSlot();
				o = PageNode.slotOffset(d,s);
				a = PageHandle.readShort(d,o);
				b = PageHandle.readShort(d,o-2);
				if (b <= a) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
				}
				if (d[a] <= -127) {
					long refps;
					if (d[a]==-128)
						refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
					else
						refps = getForwardReference();
					p = pageAt(refps);
					d = p.getDataForUpdate();
					s = PageNode.slotOf(refps);
					assert s<PageHandle.readShort(d,27) : s;
					o = PageNode.slotOffset(d,s);
					a = PageHandle.readShort(d,o);
					b = PageHandle.readShort(d,o-2);
					assert b>a;
				}
				f = a + pos;
			}
			// The length varint is written first, and the payload follows it.
			PageNode.writeVarInt(d,f,lengthTemporaryDataSegment);
			f += lengthlengthTemporaryDataSegment;
			if (bigTemporaryDataSegment) {
				// An existing out-of-line string keeps its id, so the id bytes already in the
				// record are left untouched.
				if (stringId != 0) {
					overwriteString(getSession(),getOwnerId(),stringId,value);
				} else {
					stringId = writeString(getSession(),getOwnerId(),value);
					// The new id fills the 8 payload bytes reserved after the length varint.
					PageHandle.writeLong56(p.getDataForUpdate(),f,stringId);
				}
			} else {
				// Going from out-of-line to inline releases the old string before the value is
				// written into the record.
				if (stringId != 0) {
					AbstractSession session = getSession();
					releaseString(session,getOwnerId(),stringId);
					d = p.getDataForUpdate();
				}
				PageHandle.writeString(d,f,value);
			}
		}
	}

	/**
	 * Gets the referenced document.
	 *
	 * @return the referenced document, or null
	 */
	public MinetraDocument getNode() {
		ensureReadLock();
		ensureValid();
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int offset = a;
		offset += 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		offset += PageNode.varLongSizeAt(d,offset);
		// The segment is skipped only when present (bit 0x40 clear); otherwise the document
		// varlong follows the library varlong directly.
		if ((d[a] & 0b01000000) == 0) {
			offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		}
		// Decoding matches getReference: 0 is null, otherwise the zigzag difference is added to
		// this object's id.
		long d3 = PageNode.readVarLong(d,offset);
		if (d3 == 0) {
			return null;
		}
		long diff = PageNode.zigzagDecode(d3);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = PageNode.slotOf(id);
		return MinetraDocument.documentFromPage(idPage,idSlot);
	}


	/**
	 * Sets the referenced document.
	 *
	 * @param value the document to reference, or null
	 */
	public void setNode(MinetraDocument value) {
		// The write path matches setReference, except that the field sits after the optional
		// segment.
		checkWritable();
		PageHandle p = getPage();
		byte[] d = p.getDataForUpdate();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.getDataForUpdate();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int f = 0;
		int oldlen = 0;

		int offset = a;
		offset += 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		offset += PageNode.varLongSizeAt(d,offset);
		if ((d[a] & 0b01000000) == 0) {
			offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		}
		// f points at the document varlong, whose old width decides between shrinking and growing.
		f = offset;
		oldlen = PageNode.varLongSizeAt(d,f);
		long d3;
		if (value == null) {
			d3 = 0;
		} else {
			// The assertion rules out a self-reference, which would encode as 0 and read back as
			// null.
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			d3 = PageNode.zigzagEncode(diff);
		}
		int len = PageNode.varLongSize(d3);
		if (len<oldlen) {
			PageNode.removeRange(d,s,f,oldlen - len);
		} else if (len > oldlen && insertGap(d,s,f,len - oldlen)) {
			int pos = f - a;
			// must reacquire slot pointer since insertion may have reallocated the page
			p = getPage();
			d = p.getDataForUpdate();
			s = getSlot();
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			if (b <= a) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
			}
			if (d[a] <= -127) {
				long refps;
				if (d[a]==-128)
					refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
				else
					refps = getForwardReference();
				p = pageAt(refps);
				d = p.getDataForUpdate();
				s = PageNode.slotOf(refps);
				assert s<PageHandle.readShort(d,27) : s;
				o = PageNode.slotOffset(d,s);
				a = PageHandle.readShort(d,o);
				b = PageHandle.readShort(d,o-2);
				assert b>a;
			}
			f = a + pos;
		}
		PageNode.writeVarLong(d,f,d3);
	}



	/**
	 * Gets the referenced document without taking the read lock.
	 *
	 * @return the referenced document, or null
	 */
	public MinetraDocument getNodeLocal() {
		// Same as getNode but without ensureReadLock; only the validity check is kept.
		ensureValid();
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		// The fields are walked exactly as in getNode.
		int offset = a;
		offset += 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		offset += PageNode.varLongSizeAt(d,offset);
		if ((d[a] & 0b01000000) == 0) {
			offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		}
		long d3 = PageNode.readVarLong(d,offset);
		if (d3 == 0) {
			return null;
		}
		long diff = PageNode.zigzagDecode(d3);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = PageNode.slotOf(id);
		return MinetraDocument.documentFromPage(idPage,idSlot);
	}


	/**
	 * Sets the referenced document without the writable check.
	 *
	 * @param value the document to reference, or null
	 */
	public void setNodeLocal(MinetraDocument value) {
		// Same as setNode but without checkWritable, so no write lock is taken here.
		PageHandle p = getPage();
		byte[] d = p.getDataForUpdate();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.getDataForUpdate();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		int f = 0;
		int oldlen = 0;

		int offset = a;
		offset += 2;
		offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		offset += PageNode.varLongSizeAt(d,offset);
		if ((d[a] & 0b01000000) == 0) {
			offset += PageNode.varIntSizeAt(d,offset) + PageNode.readVarInt(d,offset);
		}
		// f is the document varlong, found the same way as in setNode.
		f = offset;
		oldlen = PageNode.varLongSizeAt(d,f);
		long d3;
		if (value == null) {
			d3 = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			d3 = PageNode.zigzagEncode(diff);
		}
		int len = PageNode.varLongSize(d3);
		if (len<oldlen) {
			PageNode.removeRange(d,s,f,oldlen - len);
		} else if (len > oldlen && insertGap(d,s,f,len - oldlen)) {
			int pos = f - a;
			// must reacquire slot pointer since insertion may have reallocated the page
			p = getPage();
			d = p.getDataForUpdate();
			s = getSlot();
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			if (b <= a) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
			}
			if (d[a] <= -127) {
				long refps;
				if (d[a]==-128)
					refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
				else
					refps = getForwardReference();
				p = pageAt(refps);
				d = p.getDataForUpdate();
				s = PageNode.slotOf(refps);
				assert s<PageHandle.readShort(d,27) : s;
				o = PageNode.slotOffset(d,s);
				a = PageHandle.readShort(d,o);
				b = PageHandle.readShort(d,o-2);
				assert b>a;
			}
			f = a + pos;
		}
		PageNode.writeVarLong(d,f,d3);
	}



	/**
	 * {@inheritDoc}
	 */
	public void onBeforeDelete() {
		// Reads through readData with no lock or validity call, only to find out-of-line strings
		// to release.
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d,o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128)
				refps = getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d,a+1));
			else
				refps = getForwardReference();
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s<PageHandle.readShort(d,27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert b>a;
		}

		// g starts at the name's length varint.
		int g = a + 2;
		// release strings that are stored out of line
		{
			int lengthNameInternal = PageNode.readVarInt(d,g);
			int lengthlengthNameInternal = PageNode.varIntSize(lengthNameInternal);
			int offsetNameInternal = g + lengthlengthNameInternal;
			// Only a field with a zero first byte and non-zero length owns a string id; inline and
			// empty values need no release.
			if (d[offsetNameInternal] == 0 && lengthNameInternal >0) {
				assert lengthNameInternal == 8 : lengthNameInternal;
				long stringId = PageHandle.readLong56(d,offsetNameInternal);
				AbstractSession session = getSession();
				releaseString(session,getOwnerId(),stringId);
			}
		}
		// Step past the name and the library varlong to reach the optional segment.
		g += PageNode.varIntSizeAt(d,g) + PageNode.readVarInt(d,g);
		g += PageNode.varLongSizeAt(d,g);
		// The segment exists, and may own a string, only when bit 0x40 is clear.
		if ((d[a] & 0b01000000) == 0) {
			int lengthTemporaryDataSegment = PageNode.readVarInt(d,g);
			int lengthlengthTemporaryDataSegment = PageNode.varIntSize(lengthTemporaryDataSegment);
			int offsetTemporaryDataSegment = g + lengthlengthTemporaryDataSegment;
			if (d[offsetTemporaryDataSegment] == 0 && lengthTemporaryDataSegment >0) {
				assert lengthTemporaryDataSegment == 8 : lengthTemporaryDataSegment;
				long stringId = PageHandle.readLong56(d,offsetTemporaryDataSegment);
				AbstractSession session = getSession();
				releaseString(session,getOwnerId(),stringId);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeContent(BinaryWriter serializer) throws IOException {
		// Output order: type id, the two raw header bytes, name, library, the segment only if
		// present, document, then writeExtra and serializeRoot. A reader must check header bit 0x40
		// to know whether the segment string follows.
		serializer.writeLong(getPageId());
		// The record is resolved here only to read its header bytes; the field values come from
		// the getters below.
		PageHandle p = getPage();
		byte[] d = p.readData();
		int s = getSlot();
		int o = slotOffset(d,s);
		int a = PageHandle.readShort(d,o);
		int b = PageHandle.readShort(d, o-2);
		if (b <= a) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		}
		if (d[a] <= -127) {
			long refps;
			if (d[a]==-128) {
				refps = this.getObjectId() + PageNode.zigzagDecode(PageNode.readVarLong(d, a+1));
			} else {
				refps = getForwardReference();
			}
			p = pageAt(refps);
			d = p.readData();
			s = PageNode.slotOf(refps);
			assert s < PageHandle.readShort(d, 27) : s;
			o = PageNode.slotOffset(d,s);
			a = PageHandle.readShort(d,o);
			b = PageHandle.readShort(d,o-2);
			assert(b > a);
		}
		// The two header bytes are copied raw, so the reader receives the segment flag before the
		// fields.
		int f = a;
		int value = d[f];
		serializer.writeByte((byte) value);
		f += 1;
		int value1 = d[f];
		serializer.writeByte((byte) value1);
		f += 1;

		// Each getter resolves forwarding and takes the read lock again, and out-of-line strings
		// come back already loaded, so the stream holds values rather than string ids.
		String value2 = this.getStringValue();
		serializer.writeString(value2);

		LibraryImpl value3 = this.getReference();
		serializer.writeLibrary(value3);

		// The flag is tested on the resolved record's header, the same check
		// getTemporaryDataSegment makes, so a segment is written only when one exists.
		if ((d[a] & 0b01000000) == 0) {

			String value4 = this.getTemporaryDataSegment();
			serializer.writeString(value4);

		}

		// The document comes last among the record fields, matching its place in the record.
		MinetraDocument value4 = this.getNode();
		serializer.writeDocument(value4);

		// Subclass output and the root follow the record fields.
		writeExtra(serializer);
		serializeRoot(serializer);

	}

/**
 * True when assertions are disabled for this class, as reported by desiredAssertionStatus.
 */
public static final boolean assertionsDisabled = !AbstractStoredNode.class.desiredAssertionStatus();

    private static String loadString(AbstractSession session, long stringId) {
        // Out-of-line values are read back through readString using the stored id.
        return readString(session, stringId);
    }

    private void checkWritable() {
        // For these setters, writable means holding the write lock; no other condition is checked.
        ensureWriteLock();
    }
}
