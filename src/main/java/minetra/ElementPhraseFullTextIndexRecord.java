/*
 * Stores a phrase full-text index entry as one variable-length record in a page slot, and reads
 * and rewrites its fields in place. allocateNode sizes and writes a new record. Each getter finds
 * its field by skipping every earlier field according to the null bits in the second flag byte.
 * Each setter or assign method resizes its field with removeRange or insertGap before writing into
 * it. Every accessor first resolves the slot, following a redirect when the first byte is -128 or
 * -127, and strings longer than an eighth of the page size sit out of line behind an 8-byte
 * reference. writeContent and readFields move the flag bytes, the present strings and the ordinal
 * in one fixed order, and deserializeNode copies the flags into a minimal slot before readFields
 * grows each field to its real size.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/* Record layout: 3 flag bytes, then name, description, index, parent node, ordinal,
   element name, attribute name, element URI, attribute URI and analyzer class name.
   Null string fields are marked by flag bits in byte 1 and take no space. */
public abstract class ElementPhraseFullTextIndexRecord extends ElementFullTextIndex {

	/**
	 * Builds a new record for owner in two passes. The first pass walks the fields in storage
	 * order, adding up len and remembering each field's offset relative to the record start. The
	 * second pass runs after allocate has reserved len bytes, given the owner's page id, and
	 * writes the flags and each field at start plus its remembered offset. The description is
	 * always written as null, and the index and parent references only get one reserved byte each,
	 * so filling them takes setDescription, setIndex and attachTo afterwards.
	 */
	public static ElementPhraseFullTextIndex allocateNode(
		AbstractNodeDocument owner,
	  	int type,
	  	String nameInternal,
	  	int optionsInternal,
	  	String elementName,
	  	String attributeName,
	  	String elementURI,
	  	String attributeURI,
	  	String analyzerClassName
	) 
	{
		// The session supplies the page size, which fixes the out-of-line threshold used for every
		// string below.
		AbstractSession session = owner.getSession();
		int len = 3; // flag bytes
		int offsetNameInternal = len; 
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		// offsetlengthNameInternal marks where the length varint goes, while offsetNameInternal is
		// moved past that varint to where the content starts; for a null name both stay at 3 and
		// no bytes are reserved.
		final int offsetlengthNameInternal = len; 
		if ( nameInternal != null ) {
			lengthNameInternal = PageHandle.getStringSize( nameInternal );
			// Example with a page size of 4096: the threshold is 512, so a 600-byte name reserves
			// only 8 bytes for its out-of-line reference plus the varint holding 8, while a
			// 500-byte name is reserved in full and stored inline.
			if ( lengthNameInternal > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigNameInternal = true;	// process large values later
				lengthNameInternal = 8;
			}
			// The length prefix records the reserved size, which for an out-of-line string is 8
			// rather than the string's real size, so readers can skip the field using this number
			// alone.
			len += varIntSize( lengthNameInternal ); // storage size 
			offsetNameInternal = len;
			len += lengthNameInternal; // actual storage
		}
		// offsetDescription equals offsetIndexImpl because the description is always written as
		// null here and so occupies no bytes in the new record.
		final int offsetDescription = len; 
		// The bytes at offsetIndexImpl and offsetDomContext are only counted into len; the second
		// pass writes nothing into them.
		final int offsetIndexImpl = len; 
		len++; // one byte for the empty index reference
		final int offsetDomContext = len; 
		len++; // one byte for the empty parent reference
		final int offsetOptionsInternal = len; 
		// The ordinal is a plain varint with no null bit, so it always takes at least one byte and
		// getOptionBits can read it without checking a flag.
		len += varIntSize( optionsInternal );
		int offsetElementName = len; 
		int lengthElementName = 0;
		boolean bigElementName = false;
		final int offsetlengthElementName = len; 
		// The element name, attribute name, element URI and attribute URI repeat the name's
		// pattern of a length varint followed by either the content or an 8-byte reference; they
		// differ only in which null bit they use.
		if ( elementName != null ) {
			lengthElementName = PageHandle.getStringSize( elementName );
			if ( lengthElementName > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigElementName = true;	// process large values later
				lengthElementName = 8;
			}
			len += varIntSize( lengthElementName ); // storage size 
			offsetElementName = len;
			len += lengthElementName; // actual storage
		}
		int offsetAttributeName = len; 
		int lengthAttributeName = 0;
		boolean bigAttributeName = false;
		final int offsetlengthAttributeName = len; 
		if ( attributeName != null ) {
			lengthAttributeName = PageHandle.getStringSize( attributeName );
			if ( lengthAttributeName > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigAttributeName = true;	// process large values later
				lengthAttributeName = 8;
			}
			len += varIntSize( lengthAttributeName ); // storage size 
			offsetAttributeName = len;
			len += lengthAttributeName; // actual storage
		}
		int offsetElementURI = len; 
		int lengthElementURI = 0;
		boolean bigElementURI = false;
		final int offsetlengthElementURI = len; 
		if ( elementURI != null ) {
			lengthElementURI = PageHandle.getStringSize( elementURI );
			if ( lengthElementURI > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigElementURI = true;	// process large values later
				lengthElementURI = 8;
			}
			len += varIntSize( lengthElementURI ); // storage size 
			offsetElementURI = len;
			len += lengthElementURI; // actual storage
		}
		int offsetAttributeURI = len; 
		int lengthAttributeURI = 0;
		boolean bigAttributeURI = false;
		final int offsetlengthAttributeURI = len; 
		if ( attributeURI != null ) {
			lengthAttributeURI = PageHandle.getStringSize( attributeURI );
			if ( lengthAttributeURI > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigAttributeURI = true;	// process large values later
				lengthAttributeURI = 8;
			}
			len += varIntSize( lengthAttributeURI ); // storage size 
			offsetAttributeURI = len;
			len += lengthAttributeURI; // actual storage
		}
		// The analyzer class name is the last field and gets no length varint; its end is the end
		// of the slot, which is why only its content size, or 8, is added to len.
		final int offsetAnalyzerClassName = len; 
		int lengthAnalyzerClassName = 0;
		boolean bigAnalyzerClassName = false;
		if ( analyzerClassName != null ) {
			lengthAnalyzerClassName = PageHandle.getStringSize( analyzerClassName );
			if ( lengthAnalyzerClassName > (session.getPageSize() / 8) ) {
				// large values are stored out-of-line
				bigAnalyzerClassName = true;	// process large values later
				lengthAnalyzerClassName = 8;
			}
			len += lengthAnalyzerClassName; // actual storage, runs to the end of the slot
		}
		// Reserving exactly len bytes makes the slot end coincide with the end of the analyzer
		// class name, which getAnalyzerClassName and assignAnalyzerClassName rely on to work out
		// that string's length.
		long ps = allocate(
			session,
			owner.getPageId(),
			len
		);
		// The page is loaded from the id allocate returned, which may differ from the owner's
		// page, and slotOf splits the same id into the slot number.
		PageHandle page = loadPage( session, ps );
		final int slot = slotOf( ps );
		byte[] bytes = page.getDataForUpdate();
		int offset = slotOffset( bytes, slot );
		// start is the record's first byte within the page, read from the slot directory entry at
		// offset; every offset from the first pass is added to it.
		int start = PageHandle.readShort(bytes,offset);
		// fixed location flag bytes
		bytes[start] = 0;
		// Byte 0 is cleared first so the OR leaves only the type's low 7 bits; a type of 0x85 is
		// stored as 5. Since bit 7 is never set, a fresh record's first byte is never negative and
		// cannot look like the -128 or -127 redirect markers.
		bytes[start] |= (type & 0x7f) << 0;
		// Byte 1 starts at 1 and collects one null bit per absent field: 0x80 description, 0x40
		// name, 0x20 element name, 0x10 attribute name, 8 element URI, 4 attribute URI and 2
		// analyzer class name.
		bytes[start+1] = 1;
		// Byte 2 is set to -1; within this class it is only copied out by writeContent and back in
		// by deserializeNode.
		bytes[start+2] = -1;
		if ( nameInternal == null ) 
			bytes[start+1] |= 0x40;
		else {
			// The length varint goes in before the content so that any reader can skip the whole
			// field without decoding the string.
			writeVarInt(bytes, start + offsetlengthNameInternal, lengthNameInternal );
			if ( bigNameInternal ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				// writeString stores the text in separate storage tied to the owner's page id and
				// returns an id, which is then written as a 56-bit value into the 8 reserved
				// bytes.
				final long storagePageId = writeString( session, ownerId, nameInternal );
				// The update buffer is fetched again rather than reusing bytes, so the reference
				// goes into the page's current data array after writeString has run.
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetNameInternal,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetNameInternal, nameInternal);
		}
		// description starts out null
		bytes[start+1] |= 0x80;
		// write VARINT encoded values
		writeVarInt(bytes, start + offsetOptionsInternal, optionsInternal );
		if ( elementName == null ) 
			bytes[start+1] |= 0x20;
		else {
			writeVarInt(bytes, start + offsetlengthElementName, lengthElementName );
			if ( bigElementName ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				final long storagePageId = writeString( session, ownerId, elementName );
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetElementName,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetElementName, elementName);
		}
		if ( attributeName == null ) 
			bytes[start+1] |= 0x10;
		else {
			writeVarInt(bytes, start + offsetlengthAttributeName, lengthAttributeName );
			if ( bigAttributeName ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				final long storagePageId = writeString( session, ownerId, attributeName );
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetAttributeName,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetAttributeName, attributeName);
		}
		if ( elementURI == null ) 
			bytes[start+1] |= 8;
		else {
			writeVarInt(bytes, start + offsetlengthElementURI, lengthElementURI );
			if ( bigElementURI ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				final long storagePageId = writeString( session, ownerId, elementURI );
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetElementURI,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetElementURI, elementURI);
		}
		if ( attributeURI == null ) 
			bytes[start+1] |= 4;
		else {
			writeVarInt(bytes, start + offsetlengthAttributeURI, lengthAttributeURI );
			if ( bigAttributeURI ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				final long storagePageId = writeString( session, ownerId, attributeURI );
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetAttributeURI,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetAttributeURI, attributeURI);
		}
		if ( analyzerClassName == null ) 
			bytes[start+1] |= 2;
		else {
			// No length varint is written for the analyzer class name: an out-of-line value fills
			// the final 8 bytes and an inline value fills the slot up to its end.
			if ( bigAnalyzerClassName ) {
				// large values are stored out-of-line
				final long ownerId = owner.getPageId();
				final long storagePageId = writeString( session, ownerId, analyzerClassName );
				PageHandle.writeLong56(
					page.getDataForUpdate(),
					start + offsetAnalyzerClassName,
					storagePageId
				);
			} else PageHandle.writeString(bytes, start + offsetAnalyzerClassName, analyzerClassName);
		}
		// The returned object wraps the same page and slot, so its getters and setters work on the
		// bytes just written.
		return new ElementPhraseFullTextIndex( page, slot );
	}

    /**
     * Returns the AbstractNodeDocument at slot 0 of the owner's page, not this object's own
     * slot.
     */
    public AbstractNodeDocument getOwningDocument(
    ) {
		long id = this.getOwnerId();
		PageHandle page = getSession().getPage(id);
		int slot = 0;
		return AbstractNodeDocument.fromPage(page,slot);
    } // getOwningDocument

	/**
	 * Only wraps an existing slot without reading or checking it; the OBJECT_DEAD test and the
	 * redirect handling happen again in every accessor.
	 */
	public ElementPhraseFullTextIndexRecord( PageHandle page, int slot) {
		super( page, slot);
	}

    /**
     * Reads the name, the first field after the three flag bytes, so unlike the later getters it
     * needs no skipping. It takes the read lock and flushes the session before touching the page
     * bytes, resolves any redirect, and returns null when bit 0x40 is set.
     */
    public String readName() {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		// The slot directory keeps the record's end two bytes before its start entry; an end that
		// is not past the start marks a deleted object, reported as OBJECT_DEAD with the class
		// name, page id and slot.
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		// A first byte of -128 or -127 means this slot holds a redirect instead of the record. For
		// -128 a zigzag varlong right after that byte gives the target's difference from
		// getBaseId(); for -127 readIndirectId supplies the target. Only one hop is followed, and
		// every later offset in this method refers to the target's page.
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			// The assertion requires the target slot number to be below the short stored at byte
			// 27 of the target page, and the one after it requires the target slot to be live.
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 0x40) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		// A zero first content byte with a nonzero length marks an out-of-line reference, whose 8
		// bytes hold the storage id; an empty name has stringend equal to fs and falls through to
		// an inline read.
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // readName

    /**
     * Replaces the name under the write lock. oldlen covers the old varint plus content, or stays
     * 0 if the name was null; the slot is then shrunk or grown at fo by the size difference before
     * the new varint and content are written. A null value sets bit 0x40, removes the old bytes
     * and releases any out-of-line storage. Switching between inline and out-of-line storage
     * reuses, creates or releases the external string as needed.
     */
    public void writeName(
		String value
    ) {
        ensureWriteLock( );
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 0x40) != 0) {
			// Clearing the null bit first is harmless for a null value, because the branch below
			// sets it again; for a non-null value fo and oldlen stay 0, telling the later steps
			// that the field must be inserted from nothing.
			bytes[start+1] &= ~0x40;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			// wasBigString keeps the old reference so it can later be overwritten, released, or
			// left in place depending on the new value's size.
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x40;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
			if (wasBigString != 0) {
				releaseString(this.getSession(), this.getObjectId(), wasBigString);
			}
		} else {
			// fo of 0 marks that no old field was measured; the insertion point is then computed
			// as the position the name occupies, directly after the flag bytes.
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			// A value over an eighth of the page size is reserved as 8 bytes, and stringlength
			// holds that 8, so the stored length prefix never reflects the real text size for
			// out-of-line values.
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			// len now counts content plus varint. Example: replacing a 10-byte name with a 4-byte
			// one, both with one-byte varints, gives oldlen 11 and len 5, so removeRange drops 6
			// bytes at fo; going the other way would call insertGap for 6 bytes.
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				// insertGap returns true when growing forced the object to move. The field's
				// distance from start is kept in relative and reapplied once the record is located
				// again from this object's page and slot, following the redirect the move may have
				// left behind.
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			// The varint is written before fo is advanced so the content follows it directly; the
			// rest of the field already has room from the resize above.
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					// A new external string is created under this object's id, and its storage id
					// goes into the 8 bytes the resize made room for.
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				// Moving from out-of-line to inline storage releases the old external string
				// first, then fetches the update buffer again so the inline write goes into the
				// page's current data array.
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
    } // writeName

	/**
	 * Uses the same resizing steps as writeName but takes no lock, and its null branch only
	 * removes the inline bytes without releasing external storage; readFields calls it while
	 * filling a freshly deserialized slot.
	 */
	private void assignName(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// During deserialization the copied flag bits are already clear for present fields, so
		// this branch measures the bytes reserved for the field as its old contents.
		if ((bytes[start+1] & 0x40) != 0) {
			bytes[start+1] &= ~0x40;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x40;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	}

    /**
     * Reads the description, which follows the name, so the name is skipped first when bit 0x40 is
     * clear; bit 0x80 marks a null description and returns null.
     */
    public String getDescription() {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 0x80) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		// Skipping adds the varint's own size to the length it holds; this also works for
		// out-of-line names, whose stored length is 8, matching the reserved reference bytes.
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // getDescription

    /**
     * Replaces the description under the write lock with the same steps as writeName. Both the
     * measuring path and the fresh-insert path skip the name first, so the description always sits
     * directly after the name and before the index reference.
     */
    public void setDescription(
		String value
    ) {
        ensureWriteLock( );
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// After bit 0x80 is cleared, every later skip in any accessor treats the description bytes
		// as present, so the bytes must be inserted before anything else reads the record.
		if ((bytes[start+1] & 0x80) != 0) {
			bytes[start+1] &= ~0x80;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x80;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
			if (wasBigString != 0) {
				releaseString(this.getSession(), this.getObjectId(), wasBigString);
			}
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			// Example: a null description becoming a 3-byte string with a one-byte varint has
			// oldlen 0 and len 4, so insertGap opens 4 bytes right before the index reference.
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
    } // setDescription

	/**
	 * Deserialization counterpart of setDescription: it takes no lock, and its null branch only
	 * removes the inline bytes.
	 */
	private void assignDescription(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 0x80) != 0) {
			bytes[start+1] &= ~0x80;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x80;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	}

    /**
     * Reads the index reference, the first field after the two optional strings, as a zigzag
     * varlong difference from this object's base id. Example: a raw value of 4 decodes to a
     * difference of 2, so the target id is getBaseId() + 2, split into page and slot by pageAt and
     * slotOf.
     */
    public Index getDelegate(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* varlong encoded reference, 0 means null */
		final long raw = readVarLong(bytes,fs);
		// Raw 0 can only mean null, because setIndex asserts that a real reference has a nonzero
		// difference, and zigzag encoding maps only 0 to 0.
		if (raw == 0) return null;
		final long diff = zigzagDecode( raw );
		final long id = this.getBaseId() + diff;
		final PageHandle idpage = this.pageAt(id);
		final int idslot = slotOf(id);
		return Index.forSlot(idpage,idslot);
	} // getDelegate

    /**
     * Writes the index reference after the name and description, resizing the varlong when its
     * encoded length changes. A null value stores 0; otherwise the difference of base ids is
     * zigzag encoded, so small differences of either sign stay short.
     */
    public void setIndex(
		Index value
    ) {
        ensureWriteLock( );
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		fo = fs;
		// oldlen is measured from the varlong currently stored, so a reference of any earlier
		// length is replaced byte for byte.
		oldlen = varLongSizeAt(bytes,fo);
		long encoded;
		if ( value == null ) {
			encoded = 0;
		} else {
			final long diff = value.getBaseId() - this.getBaseId();
			// A zero difference would encode as 0 and read back as null, hence the assertion that
			// value and this object have different base ids.
			assert(diff != 0):diff;
			encoded = zigzagEncode( diff );
		}
		final int len = varLongSize(encoded);
		if ( len < oldlen ){
			removeRange(bytes, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// Growth can move the object; the offset of the reference from start is reapplied once
			// the record has been found again, through a redirect if needed.
			if ( insertGap(bytes, slot, fo, len - oldlen) ) {
				// the object moved: locate it again
				final int relative = fo - start;
				slotpage = this.getPage();
				bytes = slotpage.getDataForUpdate(); 
				slot = this.getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes,offset);
				slotEnd = PageHandle.readShort(bytes,offset-2);
				if (slotEnd <= start) {
					 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
				}
				if (bytes[start] <= -127) {
					/* follow tombstones to target object */
					long refps;
					if (bytes[start] == -128) {
						final long diff = readVarLong(bytes, start+1);
						refps = getBaseId() + zigzagDecode( diff );
					} else {
						refps = readIndirectId();
					}
					slotpage = this.pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert(slot < PageHandle.readShort(bytes, 27)):slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					assert(slotEnd >  start);
				}
				fo = start + relative;
			}
		}
		// The varlong is written last, at fo adjusted for any move, and fills exactly len bytes.
		writeVarLong(bytes, fo, encoded);
    } // setIndex

    /**
     * Reads the same index reference as getDelegate with the same decoding and null rule; the
     * difference is that it calls writeData on the target page before wrapping the slot.
     */
    public Index getBtree(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* varlong encoded reference, 0 means null */
		final long raw = readVarLong(bytes,fs);
		if (raw == 0) return null;
		final long diff = zigzagDecode( raw );
		final long id = this.getBaseId() + diff;
		final PageHandle idpage = this.pageAt(id);
		final int idslot = slotOf(id);
		idpage.writeData();
		return Index.forSlot(idpage,idslot);
	} // getBtree

    /**
     * The parent reference sits right after the index reference, so one varlong is skipped with
     * varLongSizeAt; it decodes with the same zigzag scheme, and raw 0 returns null.
     */
    public AbstractNodeDocument getParentNode(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		fs += varLongSizeAt(bytes,fs); // skip index reference
		final long raw = readVarLong(bytes,fs);
		if (raw == 0) return null;
		final long diff = zigzagDecode( raw );
		final long id = this.getBaseId() + diff;
		final PageHandle idpage = this.pageAt(id);
		final int idslot = slotOf(id);
		return AbstractNodeDocument.fromPage(idpage,idslot);
	} // getParentNode

    /**
     * Sets the parent reference, the second varlong, with the same encode-and-resize steps as
     * setIndex; passing null stores 0, which getParentNode reads back as null.
     */
    public void attachTo(
		AbstractNodeDocument value
    ) {
        ensureWriteLock( );
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		fs += varLongSizeAt(bytes,fs); // skip index reference
		fo = fs;
		oldlen = varLongSizeAt(bytes,fo);
		long encoded;
		if ( value == null ) {
			encoded = 0;
		} else {
			final long diff = value.getBaseId() - this.getBaseId();
			assert(diff != 0):diff;
			encoded = zigzagEncode( diff );
		}
		final int len = varLongSize(encoded);
		if ( len < oldlen ){
			removeRange(bytes, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if ( insertGap(bytes, slot, fo, len - oldlen) ) {
				// the object moved: locate it again
				final int relative = fo - start;
				slotpage = this.getPage();
				bytes = slotpage.getDataForUpdate(); 
				slot = this.getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes,offset);
				slotEnd = PageHandle.readShort(bytes,offset-2);
				if (slotEnd <= start) {
					 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
				}
				if (bytes[start] <= -127) {
					/* follow tombstones to target object */
					long refps;
					if (bytes[start] == -128) {
						final long diff = readVarLong(bytes, start+1);
						refps = getBaseId() + zigzagDecode( diff );
					} else {
						refps = readIndirectId();
					}
					slotpage = this.pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert(slot < PageHandle.readShort(bytes, 27)):slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					assert(slotEnd >  start);
				}
				fo = start + relative;
			}
		}
		writeVarLong(bytes, fo, encoded);
    } // attachTo

    /**
     * Returns the ordinal varint that follows both references. It has no null bit, so it is always
     * present, and allocateNode wrote it at offsetOptionsInternal.
     */
    public int getOptionBits(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		final int raw = readVarInt(bytes, fs);
		return (int)raw;
	} // getOptionBits

	/**
	 * Rewrites the ordinal in place without a lock, resizing the slot only when the new varint's
	 * length differs from the stored one; readFields calls it right after the name and description
	 * are filled.
	 */
	private void writeOptionBits(
		final int value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fo = fs;
		// oldlen comes from the varint already stored, so an ordinal that needs more bytes than
		// the one reserved by deserializeNode triggers insertGap.
		oldlen = varIntSizeAt(bytes,fo);
		final int len = varIntSize(value);
		if ( len < oldlen ){
			removeRange(bytes, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if ( insertGap(bytes, slot, fo, len - oldlen) ) {
				// the object moved: locate it again
				final int relative = fo - start;
				slotpage = this.getPage();
				bytes = slotpage.getDataForUpdate(); 
				slot = this.getSlot();
				offset = slotOffset(bytes, slot);
				start = PageHandle.readShort(bytes,offset);
				slotEnd = PageHandle.readShort(bytes,offset-2);
				if (slotEnd <= start) {
					 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
				}
				if (bytes[start] <= -127) {
					/* follow tombstones to target object */
					long refps;
					if (bytes[start] == -128) {
						final long diff = readVarLong(bytes, start+1);
						refps = getBaseId() + zigzagDecode( diff );
					} else {
						refps = readIndirectId();
					}
					slotpage = this.pageAt(refps);
					bytes = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					assert(slot < PageHandle.readShort(bytes, 27)):slot;
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					assert(slotEnd >  start);
				}
				fo = start + relative;
			}
		}
		writeVarInt(bytes, fo, value );
	} // writeOptionBits

    /**
     * Reaches the element name by skipping the name, the description, both references and the
     * ordinal; it is the first string after that fixed middle section, and bit 0x20 marks it null.
     */
    public String getElementName(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 0x20) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		// As for the earlier strings, a zero first content byte with nonzero length means an
		// 8-byte out-of-line reference read through readString.
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // getElementName

	/**
	 * Deserialization-time writer for the element name, without a lock. It locates the field with
	 * the same skips as getElementName, both when an old value exists and when the value is
	 * inserted fresh.
	 */
	private void assignElementName(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 0x20) != 0) {
			bytes[start+1] &= ~0x20;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			if ((bytes[start+1] & 0x80) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
			/* skip the two references and the ordinal */
			fs += varLongSizeAt(bytes,fs);
			fs += varLongSizeAt(bytes,fs);
			fs += varIntSizeAt(bytes,fs);
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x20;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				if ((bytes[start+1] & 0x80) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
				/* skip the two references and the ordinal */
				fs += varLongSizeAt(bytes,fs);
				fs += varLongSizeAt(bytes,fs);
				fs += varIntSizeAt(bytes,fs);
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			// Resizing at fo shifts every later field in the slot, which is why readFields fills
			// fields front to back: later fields are then located after earlier ones reach their
			// final size.
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	} // assignElementName

    /**
     * Adds a conditional skip of the element name to the getElementName path; each later getter
     * adds one more such skip, so changing the field order means changing every getter and assign
     * method together.
     */
    public String getAttributeName(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 0x10) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		if ((bytes[start+1] & 0x20) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // getAttributeName

	/**
	 * Deserialization-time writer for the attribute name, bit 0x10, located after the element
	 * name; otherwise it follows assignElementName step for step.
	 */
	private void assignAttributeName(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 0x10) != 0) {
			bytes[start+1] &= ~0x10;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			if ((bytes[start+1] & 0x80) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
			/* skip the two references and the ordinal */
			fs += varLongSizeAt(bytes,fs);
			fs += varLongSizeAt(bytes,fs);
			fs += varIntSizeAt(bytes,fs);
			if ((bytes[start+1] & 0x20) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 0x10;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				if ((bytes[start+1] & 0x80) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
				/* skip the two references and the ordinal */
				fs += varLongSizeAt(bytes,fs);
				fs += varLongSizeAt(bytes,fs);
				fs += varIntSizeAt(bytes,fs);
				if ((bytes[start+1] & 0x20) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	} // assignAttributeName

    /**
     * Reads the element URI, bit 8, which follows the attribute name; both names are skipped only
     * when their null bits are clear.
     */
    public String getElementUri(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 8) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		if ((bytes[start+1] & 0x20) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
		if ((bytes[start+1] & 0x10) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // getElementUri

	/**
	 * Deserialization-time writer for the element URI, located after the attribute name, with the
	 * same measure, resize and write steps as the other string fields.
	 */
	private void assignElementUri(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 8) != 0) {
			bytes[start+1] &= ~8;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			if ((bytes[start+1] & 0x80) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
			/* skip the two references and the ordinal */
			fs += varLongSizeAt(bytes,fs);
			fs += varLongSizeAt(bytes,fs);
			fs += varIntSizeAt(bytes,fs);
			if ((bytes[start+1] & 0x20) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
			if ((bytes[start+1] & 0x10) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 8;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				if ((bytes[start+1] & 0x80) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
				/* skip the two references and the ordinal */
				fs += varLongSizeAt(bytes,fs);
				fs += varLongSizeAt(bytes,fs);
				fs += varIntSizeAt(bytes,fs);
				if ((bytes[start+1] & 0x20) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
				if ((bytes[start+1] & 0x10) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	} // assignElementUri

    /**
     * Reads the attribute URI, bit 4, the last length-prefixed string; every earlier optional
     * string is skipped according to its own null bit.
     */
    public String getAttributeUri(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 4) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		if ((bytes[start+1] & 0x20) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
		if ((bytes[start+1] & 0x10) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
		if ((bytes[start+1] & 8) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
		/* storage size varint encoded and content */
		int stringlength = readVarInt(bytes, fs);
		fs += varIntSize(stringlength);
		final int stringend = fs + stringlength;
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes,fs,stringend);
	} // getAttributeUri

	/**
	 * Deserialization-time writer for the attribute URI, inserted or resized directly before the
	 * analyzer class name.
	 */
	private void assignAttributeURI(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 4) != 0) {
			bytes[start+1] &= ~4;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			if ((bytes[start+1] & 0x80) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
			/* skip the two references and the ordinal */
			fs += varLongSizeAt(bytes,fs);
			fs += varLongSizeAt(bytes,fs);
			fs += varIntSizeAt(bytes,fs);
			if ((bytes[start+1] & 0x20) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
			if ((bytes[start+1] & 0x10) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
			if ((bytes[start+1] & 8) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
			fo = fs;
			int stringlength = readVarInt(bytes, fo);
			final int stringlengthlength = varIntSize(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 4;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				if ((bytes[start+1] & 0x80) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
				/* skip the two references and the ordinal */
				fs += varLongSizeAt(bytes,fs);
				fs += varLongSizeAt(bytes,fs);
				fs += varIntSizeAt(bytes,fs);
				if ((bytes[start+1] & 0x20) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
				if ((bytes[start+1] & 0x10) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
				if ((bytes[start+1] & 8) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			/* storage size varint encoded and content */
			final int stringlength = len;
			final int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	} // assignAttributeURI

    /**
     * Reads the last field, which has no length prefix, so its bytes run from fs to slotEnd.
     * Example: if fs is 40 bytes past start and the slot ends 52 bytes past start, a 12-byte
     * inline string is read; exactly 8 bytes beginning with zero are read as an out-of-line
     * reference.
     */
    public String getAnalyzerClassName(
    ) {
		ensureReadLock();
		flushSession();
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		if ((bytes[start+1] & 2) != 0) return null;
		int fs = start;
		fs += 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		if ((bytes[start+1] & 0x20) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
		if ((bytes[start+1] & 0x10) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
		if ((bytes[start+1] & 8) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
		if ((bytes[start+1] & 4) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute URI
		/* last field: runs to the end of the slot, no length prefix */
		final int stringend = slotEnd;
		if (bytes[fs] == 0 && stringend > fs ) {
			// long string stored out-of-line.
			assert(stringend - fs) == 8;
			final long storagePageId = PageHandle.readLong56(bytes,fs);
			return readString(
				this.getSession(),
				storagePageId
			);
		}
		return PageHandle.readString(bytes, fs, stringend);
	} // getAnalyzerClassName

	/**
	 * Resizes the final field without any length varint: oldlen is the distance to slotEnd and len
	 * is the content size or 8, so growing or shrinking this field moves the slot end itself.
	 */
	private void assignAnalyzerClassName(
		final String value
	) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) {
			 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		}
		// check flag bits for indirection
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((bytes[start+1] & 2) != 0) {
			bytes[start+1] &= ~2;
		} else {
			int fs = start;
			fs += 3;  // 3 flag bytes are stored at the start of the object
			if ((bytes[start+1] & 0x40) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
			if ((bytes[start+1] & 0x80) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
			/* skip the two references and the ordinal */
			fs += varLongSizeAt(bytes,fs);
			fs += varLongSizeAt(bytes,fs);
			fs += varIntSizeAt(bytes,fs);
			if ((bytes[start+1] & 0x20) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
			if ((bytes[start+1] & 0x10) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
			if ((bytes[start+1] & 8) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
			if ((bytes[start+1] & 4) == 0) 
			fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute URI
			fo = fs;
			/* last field: runs to the end of the slot */
			int stringlength = slotEnd - fo;
			final int stringstart = fo;
			oldlen = stringlength;
			if (bytes[stringstart] == 0 && stringlength > 0 ) {
				// long string stored out-of-line.
				wasBigString = PageHandle.readLong56(bytes,stringstart);
			}
		}
		if (value == null) {
			bytes[start+1] |= 2;
			// need to delete value
			if (oldlen != 0) removeRange(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 3;  // 3 flag bytes are stored at the start of the object
				if ((bytes[start+1] & 0x40) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
				if ((bytes[start+1] & 0x80) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
				/* skip the two references and the ordinal */
				fs += varLongSizeAt(bytes,fs);
				fs += varLongSizeAt(bytes,fs);
				fs += varIntSizeAt(bytes,fs);
				if ((bytes[start+1] & 0x20) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
				if ((bytes[start+1] & 0x10) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
				if ((bytes[start+1] & 8) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
				if ((bytes[start+1] & 4) == 0) 
				fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute URI
				fo = fs;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			if ( len > getSession().getPageSize()/8 ) {
				// large values are stored out-of-line
				bigString = true;	// process large values later
				len = 8;
			}
			// len has no varint added here, unlike the other string fields, because the slot end
			// already marks where the field stops.
			if ( len < oldlen ){
				removeRange(bytes, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				if ( insertGap(bytes, slot, fo, len - oldlen) ) {
					// the object moved: locate it again
					final int relative = fo - start;
					slotpage = this.getPage();
					bytes = slotpage.getDataForUpdate(); 
					slot = this.getSlot();
					offset = slotOffset(bytes, slot);
					start = PageHandle.readShort(bytes,offset);
					slotEnd = PageHandle.readShort(bytes,offset-2);
					if (slotEnd <= start) {
						 throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
					}
					if (bytes[start] <= -127) {
						/* follow tombstones to target object */
						long refps;
						if (bytes[start] == -128) {
							final long diff = readVarLong(bytes, start+1);
							refps = getBaseId() + zigzagDecode( diff );
						} else {
							refps = readIndirectId();
						}
						slotpage = this.pageAt(refps);
						bytes = slotpage.getDataForUpdate();
						slot = slotOf(refps);
						assert(slot < PageHandle.readShort(bytes, 27)):slot;
						offset = slotOffset(bytes, slot);
						start = PageHandle.readShort(bytes,offset);
						slotEnd = PageHandle.readShort(bytes,offset-2);
						assert(slotEnd >  start);
					}
					fo = start + relative;
				}
			}
			if ( bigString ) {
				// large values are stored out-of-line
				if ( wasBigString != 0 ) {
					overwriteString(
						getSession(),
						this.getObjectId(),
						wasBigString,
						value
					);
				} else {
					final long storagePageId = writeString(
						this.getSession(),
						this.getObjectId(),
						value
					);
					PageHandle.writeLong56(
						slotpage.getDataForUpdate(),
						fo,
						storagePageId
					);
				}
			} else {
				if (wasBigString != 0 ) {
					 // large value stored out-of-line now re-stored inline
					releaseString(
						this.getSession(),
						this.getObjectId(),
						wasBigString);
					bytes = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(bytes, fo, value);
			}
		}
	} // assignAnalyzerClassName

    /**
     * Walks every string field in storage order and releases each out-of-line string through
     * releaseString; inline strings, both references and the ordinal need no action. It takes no
     * lock and reads through readData, after resolving a redirect to the target record.
     */
    public void onBeforeDelete(
    ) {
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		/* release the out-of-line storage of every large string */
		int fs = start + 3;  // 3 flag bytes are stored at the start of the object
		if ((bytes[start+1] & 0x40) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 0x40) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip name
		if ((bytes[start+1] & 0x80) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 0x80) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip description
		/* skip the two references and the ordinal */
		fs += varLongSizeAt(bytes,fs);
		fs += varLongSizeAt(bytes,fs);
		fs += varIntSizeAt(bytes,fs);
		if ((bytes[start+1] & 0x20) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 0x20) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element name
		if ((bytes[start+1] & 0x10) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 0x10) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute name
		if ((bytes[start+1] & 8) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 8) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip element URI
		if ((bytes[start+1] & 4) == 0) {
			int stringstart = fs;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			if (bytes[stringstart] == 0 && stringlength > 0) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
		if ((bytes[start+1] & 4) == 0) 
		fs += varIntSizeAt(bytes,fs) + readVarInt(bytes, fs); // skip attribute URI
		// The analyzer class name is checked last, its length taken as the distance from fs to
		// slotEnd because it has no prefix.
		if ((bytes[start+1] & 2) == 0) {
			/* last field: runs to the end of the slot */
			final int stringstart = fs;
			final int stringlength = slotEnd - stringstart;
			if (bytes[stringstart] == 0 && stringlength > 0 ) {
				// long string stored out-of-line.
				assert stringlength == 8:stringlength;
				final long storagePageId = PageHandle.readLong56(bytes,stringstart);
				releaseString(this.getSession(), this.getObjectId(), storagePageId);
			}
		}
	} // onBeforeDelete

	/**
	 * Serializes the record in a fixed order: the three flag bytes as stored, each present string
	 * in storage order with the ordinal between description and element name, then writeExtra. The
	 * two references are not written. Strings come through the public getters, so out-of-line
	 * values arrive as full text, and each getter takes the read lock and resolves the slot again.
	 */
	public void writeContent(
		BinaryWriter serializer
	) throws IOException
	{
		PageHandle slotpage = this.getPage();
		byte[] bytes = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes,offset);
		int slotEnd = PageHandle.readShort(bytes,offset-2);
		if (slotEnd <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName()+"("+getPageId()+", "+getSlot()+")");
		if (bytes[start] <= -127) {
			// get pageId and slotNum of target object
			long refps;
			if (bytes[start] == -128) {
				final long diff = readVarLong(bytes, start+1);
				refps = getBaseId() + zigzagDecode( diff );
			} else {
				refps = readIndirectId();
			}
			slotpage = this.pageAt(refps);
			bytes = slotpage.readData();
			slot = slotOf(refps);
			assert(slot < PageHandle.readShort(bytes, 27)):slot;
			offset = slotOffset(bytes, slot);
			start = PageHandle.readShort(bytes,offset);
			slotEnd = PageHandle.readShort(bytes,offset-2);
			assert(slotEnd >  start);
		}
		int fs = start;
		// The flag bytes are taken from the resolved target, so a redirect slot serializes the
		// record it points to.
		int first = bytes[fs];
		/* write the three flag bytes */
		serializer.writeByte(
			(byte) first
		);
		fs++;
		int second = bytes[fs];
		serializer.writeByte(
			(byte) second
		);
		fs++;
		int third = bytes[fs];
		serializer.writeByte(
			(byte) third
		);
		fs++;
		// The presence checks use the flag byte read once above, while each getter re-reads its
		// own copy; the two agree as long as the record is not changed between these calls.
		if ((bytes[start+1] & 0x40) == 0) {
			String name = readName();
			serializer.writeString(name);
		}
		if ((bytes[start+1] & 0x80) == 0) {
			String description = getDescription();
			serializer.writeString(description);
		}
		// The ordinal is written unconditionally because it has no null bit; readFields reads it
		// back at the same point.
		int ordinal = getOptionBits();
		serializer.writeInt(ordinal);
		if ((bytes[start+1] & 0x20) == 0) {
			String elementName = getElementName();
			serializer.writeString(elementName);
		}
		if ((bytes[start+1] & 0x10) == 0) {
			String attributeName = getAttributeName();
			serializer.writeString(attributeName);
		}
		if ((bytes[start+1] & 8) == 0) {
			String elementUri = getElementUri();
			serializer.writeString(elementUri);
		}
		if ((bytes[start+1] & 4) == 0) {
			String attributeUri = getAttributeUri();
			serializer.writeString(attributeUri);
		}
		if ((bytes[start+1] & 2) == 0) {
			String analyzerClassName = getAnalyzerClassName();
			serializer.writeString(analyzerClassName);
		}
		writeExtra(serializer); // extra data
	} // writeContent

	/**
	 * Rebuilds a record from serialized input: reads the three flag bytes, allocates a minimal
	 * slot sized from them, copies the flags in, and lets readFields grow each field to its real
	 * size.
	 */
	public ElementPhraseFullTextIndex deserializeNode(
		BinaryInput deserializer
	) throws IOException 
	{
		int numflags = 3;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		AbstractSession session = deserializer.getCatalog();
		// Example: with all seven strings present, len is 3 + 2 for name and description + 3 for
		// the two references and the ordinal + 4 for element name through attribute URI, giving
		// 12; the analyzer class name adds nothing because it has no length byte.
		int len = 3; // starting size: 3 flag bytes
		if ((flags[1] & 0x40) == 0) len++;
		if ((flags[1] & 0x80) == 0) len++;
		// These three increments reserve one byte each for the index reference, the parent
		// reference and the ordinal, which have no null bits.
		len++;
		len++;
		len++;
		if ((flags[1] & 0x20) == 0) len++;
		if ((flags[1] & 0x10) == 0) len++;
		if ((flags[1] & 8) == 0) len++;
		if ((flags[1] & 4) == 0) len++;
		// The owner comes from the deserializer's current context, and its page id is handed to
		// allocate for the new slot.
		PageNode owner = deserializer.currentOwner();
		long ps = allocate(
			session,
			owner.getPageId(),
			len
		);
		PageHandle page = loadPage( session, ps );
		int slot = slotOf( ps );
		byte[] bytes = page.getDataForUpdate();
		int offset = slotOffset( bytes, slot );
		int start = PageHandle.readShort(bytes, offset);
		// overwrite flag bits
		for (int i = 0; i < numflags; i++) bytes[start + i] = flags[i];

		ElementPhraseFullTextIndex object = new ElementPhraseFullTextIndex( page, slot ); 
		// The upcast to the record type is what lets this code call the private readFields, since
		// private members are not reachable through a subclass-typed reference.
		ElementPhraseFullTextIndexRecord store = object;
		store.readFields( deserializer, flags);

		return object;
	} // deserializeNode

    /**
     * Fills a freshly allocated slot field by field, in the order writeContent wrote them. Each
     * assign call resizes the slot for one field, so later positions are computed after earlier
     * fields already have their final sizes.
     */
    private void readFields(
        BinaryInput deserializer,
		byte[] flags
    ) throws IOException {
        // Reads must follow the order writeContent uses.
        if ((flags[1] & 0x40) == 0) {
			String text = deserializer.readString();
			assignName( text );
		}
        if ((flags[1] & 0x80) == 0) {
			String text = deserializer.readString();
			assignDescription( text );
		}
		// The ordinal is read unconditionally, between description and element name, matching
		// where writeContent put it.
		int ordinal = deserializer.readInt();
		writeOptionBits( ordinal );		
        if ((flags[1] & 0x20) == 0) {
			String text = deserializer.readString();
			assignElementName( text );
		}
        if ((flags[1] & 0x10) == 0) {
			String text = deserializer.readString();
			assignAttributeName( text );
		}
        if ((flags[1] & 8) == 0) {
			String text = deserializer.readString();
			assignElementUri( text );
		}
        if ((flags[1] & 4) == 0) {
			String text = deserializer.readString();
			assignAttributeURI( text );
		}
        if ((flags[1] & 2) == 0) {
			String text = deserializer.readString();
			assignAnalyzerClassName( text );
		}
		// readExtra consumes whatever writeExtra produced, which writeContent emits after all
		// fields.
		readExtra(deserializer); // extra data
    } // readFields

	/**
	 * All three entry points hand off to deserializeNode, so they accept the same input format and
	 * differ only in their declared return type.
	 */
	public ElementFullTextIndex deserialize(BinaryInput deserializer) throws IOException {
		return deserializeNode(deserializer);
	}

	public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
		return deserializeNode(deserializer);
	}

	public BaseIndex deserializeStored(BinaryInput deserializer) throws IOException {
		return deserializeNode(deserializer);
	}
}
