/*
 * Reads and rewrites the fields of a full-text index record held in one page slot. create sizes
 * every field, allocates that many bytes and writes them. deserialize allocates placeholder bytes
 * and lets readFields resize each field through the private store methods, in the order
 * writeContent emits values. The field accessors resolve the slot, following a forwarding marker
 * in byte 0 to the slot that holds the bytes, then step over earlier fields to reach their own.
 * Long strings live in separate storage behind an 8-byte field, and references are zigzag
 * differences from this object's id.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Gives typed access to the fields of one ElementFullTextIndex record, which is held in a single page
 * slot. The record starts with three header bytes. Byte 0 carries the type in its low 7 bits. Byte
 * 1 carries one absence flag per optional string: 128 description, 64 name, 32 element name, 16
 * attribute name, 8 element URI, 4 attribute URI, 2 analyzer class name. A set flag means the
 * field takes no bytes at all. After the header the fields follow in a fixed order: name,
 * description, the index reference, the parent reference, the varint that create fills from
 * OptionsInternal and getOrdinal reads, element name, attribute name, element URI, attribute URI
 * and analyzer class name. No field stores its own offset. Every accessor finds its field by
 * skipping all earlier present fields, so the field order and the flag bits must change together
 * everywhere. Getters call pinPage and flushSession before reading, public setters call unpinPage
 * first, and the private store methods do neither.
 */
public abstract class ElementFullTextIndexRecord
    extends ValueIndex {
    /**
     * Every assertion check in this class tests this flag. It is fixed once, when the class
     * initializes, from the desired assertion status of minetra/ElementFullTextIndexRecord.
     */
    @SuppressWarnings("hiding")
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/ElementFullTextIndexRecord").desiredAssertionStatus();
    
    /**
     * Passes the page and slot on to ValueIndex and reads nothing from the slot. A dead or
     * forwarded record is therefore only noticed when an accessor runs and checks the slot entry
     * and byte 0.
     */
    public ElementFullTextIndexRecord(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Builds the record in two passes. The first pass computes each field's offset and the total
     * length len. The second writes the bytes at start plus those offsets, once allocate has
     * reserved exactly len bytes. Example, with only nameInternal present, getStringSize giving 3
     * and a 1-byte prefix: header at 0 to 2, prefix at 3, text at 4 to 6, index reference at 7,
     * parent reference at 8, options from 9, for len 10 when the options varint takes one byte.
     */
    public static ElementFullTextIndex create(AbstractNodeDocument owner, int type, String nameInternal, int optionsInternal, String elementName, String attributeName, String elementURI, String attributeURI, String analyzerClassName) {
        // The session supplies the page size for the out-of-line threshold, and it is also passed
        // to allocate, loadPage and writeString.
        AbstractSession session = owner.getSession();
        // Determine the length of the new record
        int len = 3;
        // Each string has two offsets. offsetlength is where its varint length prefix goes, and
        // offset is where the text or id starts. Both default to the current len, so a null field
        // adds no bytes and its offsets simply equal those of the next field.
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal = len;
        // A null name leaves lengthNameInternal at 0 and both of its offsets at 3, so the
        // description and the references start right after the header.
        if(nameInternal != null) {
            lengthNameInternal = PageHandle.getStringSize(nameInternal);
            // The threshold is one eighth of the session page size. With 4096-byte pages the limit
            // is 512: a 512-byte encoding stays inline, and a 513-byte one goes out of line. The
            // stored length then becomes 8, the size of the field that holds the separate string's
            // id.
            if(lengthNameInternal > session.getPageSize() / 8) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix holds the stored length, not the text length. For an out-of-line value it
            // encodes 8, and the prefix width is computed from that number.
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // The description takes no bytes here, because create marks it absent unconditionally
        // further down. Its offset equals the index reference's offset.
        int offsetDescription = len;
        // The index reference and the parent reference each get a single byte. setIndex and
        // attachTo later widen or narrow these fields through insertGap or removeRange when the
        // encoded difference needs a different width.
        int offsetIndexImpl = len;
        len++;
        int offsetDomContext = len;
        len++;
        // The options varint has no absence flag, so its width is taken from optionsInternal
        // itself and it is always part of the record.
        int offsetOptionsInternal = len;
        len += varIntSize(optionsInternal);
        int offsetElementName = len;
        int lengthElementName = 0;
        boolean bigElementName = false;
        int offsetlengthElementName = len;
        // Element name, attribute name, element URI and attribute URI are sized exactly like the
        // name: a prefix plus text, or a prefix plus 8. Each starts where the previous present
        // field ended.
        if(elementName != null) {
            lengthElementName = PageHandle.getStringSize(elementName);
            if(lengthElementName > session.getPageSize() / 8) {
                bigElementName = true;
                lengthElementName = 8;
            }
            len += varIntSize(lengthElementName);
            offsetElementName = len;
            len += lengthElementName;
        }
        int offsetAttributeName = len;
        int lengthAttributeName = 0;
        boolean bigAttributeName = false;
        int offsetlengthAttributeName = len;
        if(attributeName != null) {
            lengthAttributeName = PageHandle.getStringSize(attributeName);
            if(lengthAttributeName > session.getPageSize() / 8) {
                bigAttributeName = true;
                lengthAttributeName = 8;
            }
            len += varIntSize(lengthAttributeName);
            offsetAttributeName = len;
            len += lengthAttributeName;
        }
        int offsetElementURI = len;
        int lengthElementURI = 0;
        boolean bigElementURI = false;
        int offsetlengthElementURI = len;
        if(elementURI != null) {
            lengthElementURI = PageHandle.getStringSize(elementURI);
            if(lengthElementURI > session.getPageSize() / 8) {
                bigElementURI = true;
                lengthElementURI = 8;
            }
            len += varIntSize(lengthElementURI);
            offsetElementURI = len;
            len += lengthElementURI;
        }
        int offsetAttributeURI = len;
        int lengthAttributeURI = 0;
        boolean bigAttributeURI = false;
        int offsetlengthAttributeURI = len;
        if(attributeURI != null) {
            lengthAttributeURI = PageHandle.getStringSize(attributeURI);
            if(lengthAttributeURI > session.getPageSize() / 8) {
                bigAttributeURI = true;
                lengthAttributeURI = 8;
            }
            len += varIntSize(lengthAttributeURI);
            offsetAttributeURI = len;
            len += lengthAttributeURI;
        }
        // The analyzer class name is the last field and gets no length prefix.
        // getAnalyzerClassName and storeAnalyzerClassName take its extent from the slot end, so
        // only offsetAnalyzerClassName is tracked.
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName = false;
        if(analyzerClassName != null) {
            lengthAnalyzerClassName = PageHandle.getStringSize(analyzerClassName);
            if(lengthAnalyzerClassName > session.getPageSize() / 8) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            // Only the text size, or 8 for an out-of-line value, is added to len, with no prefix
            // width.
            len += lengthAnalyzerClassName;
        }

        // Allocate an object id
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);

        // Initialize the empty record
        byte[] data = page.getDataForUpdate();
        // The slot directory entry at offset gives the record's start. Every write below adds one
        // of the first-pass offsets to that start.
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Byte 0 is cleared and then given the type masked to 7 bits. A new record's byte 0 is
        // therefore between 0 and 127, so it never equals the -127 or -128 that the accessors read
        // as a forwarding marker.
        data[start] = 0;
        data[start] |= (type & 127) << 0;
        // Byte 1 starts with only its low bit set, which is none of the seven field flags tested
        // in this class; the flags for null fields are ORed in below. Byte 2 is set to all ones,
        // and this class otherwise only copies it in writeContent and deserialize.
        data[start + 1] = 1;
        data[start + 2] = -1;
        // A null name sets bit 64 and writes nothing, matching the zero bytes reserved for it in
        // the first pass.
        if(nameInternal == null) {
            data[start + 1] |= 64;
        } else {
            // The length prefix goes at its own offset first. The text or id follows at
            // offsetNameInternal, which the first pass placed right after the prefix's width.
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if(bigNameInternal) {
                // lengthNameInternal is set to 8 if bigNameInternal is set.
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, nameInternal);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetNameInternal, stringId);
            } else {
                // lengthNameInternal is set to the actual length of the text if bigNameInternal flag is not set.
                PageHandle.writeString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // -128 as a byte sets bit 128, the description flag. It is set without any test, so a
        // freshly created record has no description until setDescription supplies one.
        data[start + 1] |= -128;
        // Options are written without a flag check, right after the two one-byte reference fields,
        // at the offset computed in the first pass.
        writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
        // Bit 32 marks the element name absent. The later strings use 16, 8, 4 and 2 in layout
        // order, the same bits each getter tests.
        if(elementName == null) {
            data[start + 1] |= 32;
        } else {
            // Each of the four middle strings follows the same two steps: the prefix at its
            // offsetlength position, then either the id from writeString or the inline text at its
            // offset.
            writeVarInt(data, start + offsetlengthElementName, lengthElementName);
            if(bigElementName) {
                // lengthElementName is set to 8 if bigElementName is set.
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, elementName);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetElementName, stringId);
            } else {
                // lengthElementName is set to the actual length of the text if bigElementName flag is not set.
                PageHandle.writeString(data, start + offsetElementName, elementName);
            }
        }
        if(attributeName == null) {
            data[start + 1] |= 16;
        } else {
            writeVarInt(data, start + offsetlengthAttributeName, lengthAttributeName);
            if(bigAttributeName) {
                // lengthAttributeName is set to 8 if bigAttributeName is set.
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, attributeName);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAttributeName, stringId);
            } else {
                // lengthAttributeName is set to the actual length of the text if bigAttributeName flag is not set.
                PageHandle.writeString(data, start + offsetAttributeName, attributeName);
            }
        }
        if(elementURI == null) {
            data[start + 1] |= 8;
        } else {
            writeVarInt(data, start + offsetlengthElementURI, lengthElementURI);
            if(bigElementURI) {
                // lengthElementURI is set to 8 if bigElementURI is set.
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, elementURI);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetElementURI, stringId);
            } else {
                // lengthElementURI is set to the actual length of the text if bigElementURI flag is not set.
                PageHandle.writeString(data, start + offsetElementURI, elementURI);
            }
        }
        if(attributeURI == null) {
            data[start + 1] |= 4;
        } else {
            writeVarInt(data, start + offsetlengthAttributeURI, lengthAttributeURI);
            if(bigAttributeURI) {
                // lengthAttributeURI is set to 8 if bigAttributeURI is set.
                long ownerId = owner.getPageId();
                long stringId = writeString(session, ownerId, attributeURI);
                PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAttributeURI, stringId);
            } else {
                // lengthAttributeURI is set to the actual length of the text if bigAttributeURI flag is not set.
                PageHandle.writeString(data, start + offsetAttributeURI, attributeURI);
            }
        }
        // The analyzer branch writes no prefix, matching the first pass, which reserved only the
        // text or the 8-byte field.
        if(analyzerClassName == null) {
            data[start + 1] |= 2;
        }
        // lengthAnalyzerClassName is set to 8 if bigAnalyzerClassName is set.
        else if(bigAnalyzerClassName) {
            // The id goes at offsetAnalyzerClassName, the field's first byte, because there is no
            // prefix to step over.
            long ownerId = owner.getPageId();
            long stringId = writeString(session, ownerId, analyzerClassName);
            PageHandle.writeLong56(page.getDataForUpdate(), start + offsetAnalyzerClassName, stringId);
        } else {
            // lengthAnalyzerClassName is set to the actual length of the text if bigAnalyzerClassName flag is not set.
            PageHandle.writeString(data, start + offsetAnalyzerClassName, analyzerClassName);
        }
        // The wrapper is built only after every byte is written, so its getters see a complete
        // record in the new slot.
        return new ElementFullTextIndex(page, slot);
    }

    /**
     * Looks up the owner's page through the session and wraps slot 0 of that page. The slot this
     * record occupies plays no part in the result.
     */
    public AbstractNodeDocument getOwningDocument() {
        long id = getOwnerId();
        PageHandle page = getSession().getPage(id);
        int slot = 0;
        return AbstractNodeDocument.fromPage(page, slot);
    }
    
    /**
     * Name is the first field, so nothing is skipped: its prefix starts right after the three
     * header bytes. Returns null when bit 64 is set, the separately stored text when the field is
     * out of line, and otherwise the inline bytes decoded between pos and strEnd.
     */
    public String readName() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The slot entry holds the end two bytes before the start. A record whose end is not past
        // its start counts as deleted and is reported as OBJECT_DEAD, with the class name, page id
        // and slot in the message.
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        // A byte 0 of -128 or -127 marks a record whose fields live in another slot. For -128 the
        // target id is this object's id plus the zigzag-decoded varlong after the marker. For -127
        // the id comes from getOverflowRef. After this block every read uses the target slot's
        // data, start and end.
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            // With assertions on, the forwarded slot must be below the short stored at byte 27 of
            // the target page, and the target slot must be live.
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 64 set means the name takes no bytes, so there is nothing to read and pos is never
        // used.
        if((data[start + 1] & 64) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        // The prefix holds the stored length. pos then moves past the prefix's own width to the
        // first text byte, and strEnd marks one past the last.
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        // An out-of-line value is recognised by a zero first byte in a non-empty field. The strEnd
        // > pos test keeps an empty inline string from being read as an id, since data[pos] would
        // then belong to the next field.
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            // The id read from the field goes to readString, which returns the separately stored
            // text instead of bytes from this page.
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Replaces the name in place, growing or shrinking the field so later fields shift with it. It
     * resolves the slot for update and measures the old field: oldLen is prefix plus stored
     * length, or 0 if absent. It then computes the new size and removes or inserts the difference
     * before writing. Out-of-line text is overwritten when both values are large, newly written
     * when only the new one is, and released when the new value is inline or null.
     */
    public void writeName(String value) {
        unpinPage();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        // The resolved slot is fetched with getDataForUpdate, so the changes below go to the slot
        // that holds the fields, not to the forwarding entry.
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // These four locals carry facts about the old field into the write phase: whether the new
        // value is large, the old separate id, the old field size, and where the field begins.
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // Clearing bit 64 first means the field counts as present from here on. If value turns out
        // to be null, the flag is set again below.
        if((data[start + 1] & 64) != 0) {
            data[start + 1] &= -65;
        } else {
            int pos = start;
            pos += 3;
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            // wasBigString keeps its initial 0 when the old field is inline or absent. The code
            // below tests it against 0 to decide whether separate text exists to reuse or release.
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        // Null removes the old bytes and releases the separate text of an out-of-line value.
        if(value == null) {
            data[start + 1] |= 64;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
            if(wasBigString != 0) {
                releaseString(getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            
            // fieldOffset is still 0 when the field was absent, so the insertion point is computed
            // here. For the name this is right after the header.
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            // Uses the same one-eighth rule as create, but measured against getSession().getPageSize(). A
            // larger value is stored out of line, and the field then holds 8 bytes plus the
            // prefix.
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // len becomes the full field size, prefix included, so it compares directly with
            // oldLen. Example: an old inline value of 10 bytes with a 1-byte prefix gives oldLen
            // 11. A new 4-byte value gives len 5, and removeRange cuts 6 bytes at fieldOffset.
            // With equal sizes neither call runs and the bytes are overwritten in place.
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                // The field keeps the same distance from the record start even when the start
                // itself changes, so adding relative to the new start gives its new position.
                fieldOffset = start + relative;
            }
            // The prefix is written at the field's first byte, then fieldOffset moves past the
            // prefix's width to where the text or id goes.
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            // When both the old and the new values are out of line, overwriteString replaces the
            // text under the existing id, so the 8 bytes in the record need no rewrite.
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    // A value that was inline and is now large gets a new separate string, and
                    // only its id goes into the 8 bytes opened above.
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                // When an out-of-line value shrinks to inline, the separate text is released
                // first. data is then fetched again so the inline write goes to the page's current
                // buffer.
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Same resize-and-write steps as writeName, used by readFields while filling a deserialized
     * record. When the absence flag is clear, the bytes at the name position count as the old
     * field. The placeholder byte that deserialize reserved is therefore measured and resized to
     * fit the real value.
     */
    private void storeName(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // Bit 64 clear here means a field already exists at start + 3. For a record from
        // deserialize this is its placeholder byte, read as a varint length.
        if((data[start + 1] & 64) != 0) {
            data[start + 1] &= -65;
        } else {
            int pos = start;
            pos += 3;
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        // A null sets bit 64 back and removes whatever bytes the field held, so later fields move
        // up by oldLen.
        if(value == null) {
            data[start + 1] |= 64;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            // Same one-eighth threshold as create and writeName, measured against the session's
            // page size at the time of the call.
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Description follows the name, so a present name is skipped first. Its size is the prefix
     * width from varIntSizeAt plus the length that prefix holds. Example: a 1-byte name prefix
     * holding 5 moves pos from start + 3 to start + 9, where the description's own prefix begins.
     */
    public String getDescription() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 128 is tested with an int mask, so the sign of the byte does not matter: any byte
        // with its top bit set returns null.
        if((data[start + 1] & 128) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        // The name is skipped by width only; its text is never decoded, and an out-of-line name
        // counts as its prefix plus 8.
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Same resize steps as writeName, but the field sits after the name. Both the old-field
     * measurement and the insertion point therefore skip a present name first. Bit 128 is the
     * absence flag. A null value sets it, removes the old bytes and releases separate text if the
     * old value had any.
     */
    public void setDescription(String value) {
        unpinPage();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -129 is the int with only the 128 bit cleared, so the AND drops the description flag and
        // keeps every other bit of byte 1.
        if((data[start + 1] & 128) != 0) {
            data[start + 1] &= -129;
        } else {
            int pos = start;
            pos += 3;
            // The old description starts after a present name. Measuring it needs the name's size,
            // which is the name prefix's width plus the length it holds.
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        // Null re-sets bit 128 before removing bytes, so a reader never finds the flag clear with
        // the field gone.
        if(value == null) {
            data[start + 1] |= 128;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
            if(wasBigString != 0) {
                releaseString(getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            
            // When the description was absent, the insertion point is right after the name, or
            // right after the header if the name is absent too.
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            // Example: with 8192-byte pages the limit is 1024, so a 1025-byte description is
            // stored separately and the field becomes the prefix plus 8 bytes.
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            // oldLen is 0 for a description that was absent, so a new value always goes through
            // insertGap with its full size, prefix included.
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Resizes and writes the description for readFields, with the same steps as setDescription.
     * The field is located after a present name, both when the flag is clear and when the field
     * has to be inserted.
     */
    private void storeDescription(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // For a deserialized record with the description present, the flag is already clear, and
        // its placeholder byte is measured as the old field.
        if((data[start + 1] & 128) != 0) {
            data[start + 1] &= -129;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 128;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Reads the index reference, which follows the two optional leading strings. The varlong there
     * is a zigzag-encoded difference from this object's id, and 0 means no index. Example: with
     * this object's id at 1000 and a decoded diff of -3, the Index is built from the page and slot
     * of id 997.
     */
    public Index getDelegate() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        pos += 3;
        // Both optional leading strings are skipped by width only; their contents are not decoded.
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The reference has no absence flag. An encoded 0 is its stored form of no index, so null
        // is returned before any page is touched.
        long encoded = readVarLong(data, pos);
        if(encoded == 0) {
            return null;
        }
        // zigzagDecode turns the stored unsigned form back into a signed difference, so the target
        // can lie before or after this object.
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idPage = pageAt(id);
        int idSlot = slotOf(id);
        return Index.forSlot(idPage, idSlot);
    }

    /**
     * Writes the index reference as the zigzag difference from this object's id, or 0 for null.
     * The varlong is resized when its encoded width changes. Unlike the string setters it sets no
     * flag, since this field has no absence flag.
     */
    public void setIndex(Index value) {
        unpinPage();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Byte 1 is only read here, to step past the optional strings, and is never changed by
        // this method.
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        fieldOffset = pos;
        // oldLen is the current varlong width at the field. Only the width difference is removed
        // or inserted before writeVarLong fills the field.
        oldLen = varLongSizeAt(data, fieldOffset);
        long encoded;
        if(value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would encode to 0, the value used for null, so with assertions on
            // a record cannot refer to itself.
            if(!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        // Example: if the old value took 1 byte and the new encoding needs 3, insertGap opens 2
        // bytes at fieldOffset. Setting null again shrinks the field to the width of 0.
        int len = varLongSize(encoded);
        if(len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = getPage();
            data = slotPage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                        .append(", ").append(getSlot()).append(")").toString());
            }
            if(data[start] <= -127) {
                long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                        : getOverflowRef();
                slotPage = pageAt(refps);
                data = slotPage.getDataForUpdate();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fieldOffset = start + relative;
        }
        // writeVarLong runs after the resize, so it has exactly len bytes to fill and the
        // following fields are not overwritten.
        writeVarLong(data, fieldOffset, encoded);
    }

    /**
     * Reads the same reference field as getDelegate, with the same zigzag decoding and 0-as-null
     * rule. The only difference is the writeData call on the target page before the Index is
     * built.
     */
    public Index getBtree() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        long encoded = readVarLong(data, pos);
        if(encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idPage = pageAt(id);
        int idSlot = slotOf(id);
        // writeData is called on the target page before wrapping its slot; getDelegate does not
        // make this call.
        idPage.writeData();
        return Index.forSlot(idPage, idSlot);
    }

    /**
     * Reads the parent reference, one varlong past the index reference. The decoded difference
     * becomes an AbstractNodeDocument at that page and slot, and an encoded 0 gives null.
     */
    public AbstractNodeDocument getParentNode() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // varLongSizeAt gives the width of the index reference without decoding it, which is all
        // that is needed to step over it.
        pos += varLongSizeAt(data, pos);
        long encoded = readVarLong(data, pos);
        if(encoded == 0L) {
            return null;
        }
        // Example: this object at id 500 and a decoded diff of 20 give id 520, whose page and slot
        // are wrapped as AbstractNodeDocument.
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idPage = pageAt(id);
        int idSlot = slotOf(id);
        return AbstractNodeDocument.fromPage(idPage, idSlot);
    }

    /**
     * Writes the parent reference the same way setIndex writes the index reference: 0 for null,
     * otherwise the zigzag difference to value's id, with the field widened or narrowed first. The
     * index reference sits before it and is skipped by its current width.
     */
    public void attachTo(AbstractNodeDocument value) {
        unpinPage();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The index reference is stepped over at whatever width it has now, so a width change made
        // by setIndex shifts this field without breaking the walk.
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        oldLen = varLongSizeAt(data, fieldOffset);
        long encoded;
        if(value == null) {
            encoded = 0L;
        } else {
            // The difference is taken against this record's own object id, so getParentNode reads
            // the same target back only while that id stays the same.
            long diff = value.getObjectId() - getObjectId();
            if(!assertionsDisabled && diff == 0L) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = getPage();
            data = slotPage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                        .append(", ").append(getSlot()).append(")").toString());
            }
            if(data[start] <= -127) {
                long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                        : getOverflowRef();
                slotPage = pageAt(refps);
                data = slotPage.getDataForUpdate();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, encoded);
    }

    /**
     * Returns the varint that create filled from optionsInternal, found after both optional
     * leading strings and both reference varlongs. It has no absence flag, so it is read on every
     * call, and writeContent emits it unconditionally.
     */
    public int getOptionBits() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // Two varlongs are stepped over in turn: first the index reference, then the parent
        // reference.
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        return readVarInt(data, pos);
    }

    /**
     * Rewrites the options varint for readFields: the width difference is removed or inserted,
     * then the value is written. Example: if the new value's varint is one byte wider than the
     * placeholder, a one-byte gap is opened at the field before writeVarInt runs.
     */
    private void storeOrdinal(int value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        // oldLen is the width of the placeholder or previous varint. The new width comes from
        // value alone.
        oldLen = varIntSizeAt(data, fieldOffset);
        int len = varIntSize(value);
        if(len < oldLen) {
            removeRange(data, slot, fieldOffset, oldLen - len);
        } else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = getPage();
            data = slotPage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                        .append(", ").append(getSlot()).append(")").toString());
            }
            if(data[start] <= -127) {
                long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                        : getOverflowRef();
                slotPage = pageAt(refps);
                data = slotPage.getDataForUpdate();
                slot = slotOf(refps);
                if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                    throw new AssertionError(slot);
                }
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(!assertionsDisabled && end <= start) {
                    throw new AssertionError();
                }
            }
            fieldOffset = start + relative;
        }
        // writeVarInt fills exactly the len bytes left after the resize, so the element name that
        // follows keeps its bytes.
        writeVarInt(data, fieldOffset, value);
    }

    /**
     * The element name is the first string after the options varint. Reaching it means skipping
     * the two optional strings, both references and the options, then reading a length-prefixed
     * string the same way readName does.
     */
    public String getElementName() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // Bit 32 set means the element name takes no bytes, so null is returned before any
        // walking.
        if((data[start + 1] & 32) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // Only the width of the options varint matters here, so varIntSizeAt is used without
        // reading its value.
        pos += varIntSizeAt(data, pos);
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Resizes and writes the element name for readFields. Its field begins after five earlier
     * items, two of them optional. The same skip sequence therefore appears both when measuring
     * the old field and when the field was absent.
     */
    private void storeElementName(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -33 clears only bit 32, so the element name counts as present from here on; a null value
        // sets the flag again below.
        if((data[start + 1] & 32) != 0) {
            data[start + 1] &= -33;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 128) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            // The two references and the options have no flags, so they are stepped over without
            // any test.
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 32;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            // An absent element name is inserted right after the options varint, and everything
            // before that point keeps its place.
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 128) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            // Same out-of-line rule as the other strings: above one eighth of the page size, the
            // field holds the prefix plus an 8-byte id.
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }

    }

    /**
     * The attribute name follows the element name, so the walk adds one more flag-guarded skip
     * before reading a length-prefixed string. Null when bit 16 is set, separate text for an
     * out-of-line field, otherwise the inline bytes.
     */
    public String getAttributeName() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if((data[start + 1] & 16) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        // The element name is skipped only when bit 32 is clear; an absent element name takes no
        // bytes, so pos stays where it is.
        if((data[start + 1] & 32) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Resizes and writes the attribute name for readFields. The old field and the insertion point
     * are both found after the element name, if present.
     */
    private void storeAttributeName(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -17 clears only bit 16, leaving the flags of the other six strings as they were.
        if((data[start + 1] & 16) != 0) {
            data[start + 1] &= -17;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 128) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if((data[start + 1] & 32) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 16;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            // When the attribute name was absent, the insertion point is after the element name,
            // or after the options varint if the element name is absent too.
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 128) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if((data[start + 1] & 32) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }

    }

    /**
     * The element URI follows the attribute name. The walk skips both element and attribute names
     * when present, then reads a length-prefixed string with the same out-of-line test as the
     * other getters.
     */
    public String getElementUri() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if((data[start + 1] & 8) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if((data[start + 1] & 32) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The attribute name is the last item skipped before the element URI's prefix.
        if((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Resizes and writes the element URI for readFields, with the old field located after any
     * present element and attribute names.
     */
    private void storeElementUri(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -9 clears only bit 8, so the element URI counts as present while the old field is
        // measured or the new one inserted.
        if((data[start + 1] & 8) != 0) {
            data[start + 1] &= -9;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 128) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if((data[start + 1] & 32) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 16) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 8;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 128) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if((data[start + 1] & 32) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 16) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }

    }

    /**
     * The attribute URI is the last prefixed string. Reaching it means skipping every earlier
     * present string plus both references and the options.
     */
    public String getAttributeUri() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if((data[start + 1] & 4) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if((data[start + 1] & 32) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The element URI is skipped last, leaving pos on the attribute URI's prefix.
        if((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        int strLength = readVarInt(data, pos);
        pos += varIntSize(strLength);
        int strEnd = pos + strLength;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Resizes and writes the attribute URI for readFields, after skipping every earlier present
     * field.
     */
    private void storeAttributeUri(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -5 clears only bit 4. When the flag was set, fieldOffset stays 0 and the insertion point
        // is computed below.
        if((data[start + 1] & 4) != 0) {
            data[start + 1] &= -5;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 128) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if((data[start + 1] & 32) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 16) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 8) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            int strLength = readVarInt(data, fieldOffset);
            int strLengthSize = varIntSize(strLength);
            int strStart = fieldOffset + strLengthSize;
            oldLen = strLengthSize + strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 4;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 128) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if((data[start + 1] & 32) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 16) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 8) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int strLength = len;
            int strLengthSize = varIntSize(strLength);
            len += strLengthSize;
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            writeVarInt(data, fieldOffset, strLength);
            fieldOffset += strLengthSize;
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }

    }

    /**
     * The analyzer class name is the last field and has no length prefix, so its extent runs from
     * its first byte to the slot end. The walk skips every earlier present field and both
     * references and the options, then applies the same out-of-line test as the other getters.
     */
    public String getAnalyzerClassName() {
        pinPage();
        flushSession();
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        if((data[start + 1] & 2) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if((data[start + 1] & 32) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // After the attribute URI, pos sits on the analyzer name's first byte, because that field
        // has no prefix.
        if((data[start + 1] & 4) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // strEnd is the slot end, so the text spans every byte from pos to the record end.
        // Example: pos 140 and end 148 with a zero byte at 140 is read as an out-of-line id. pos
        // 140 and end 150 with a nonzero first byte is read as 10 bytes of inline text.
        int strEnd = end;
        if(data[pos] == 0 && strEnd > pos) {
            if(!assertionsDisabled && strEnd - pos != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, pos);
            return readString(getSession(), stringId);
        }
        return PageHandle.readString(data, pos, strEnd);
    }

    /**
     * Resizes and writes the analyzer class name for readFields. With no prefix, the old size is
     * the distance to the record end, and the new size is just the text size or 8.
     */
    private void storeAnalyzerClassName(String value) {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(")
                    .append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        boolean bigString = false;
        long wasBigString = 0;
        int oldLen = 0;
        int fieldOffset = 0;
        // -3 clears only bit 2. A field that was absent leaves oldLen at 0, so the whole new value
        // is inserted at the record end.
        if((data[start + 1] & 2) != 0) {
            data[start + 1] &= -3;
        } else {
            int pos = start;
            pos += 3;
            if((data[start + 1] & 64) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 128) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if((data[start + 1] & 32) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 16) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 8) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if((data[start + 1] & 4) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fieldOffset = pos;
            // Example: with end at 120 and the field starting at 110, the old value occupies 10
            // bytes. It counts as out of line only if it is non-empty and starts with a zero byte.
            int strLength = end - fieldOffset;
            int strStart = fieldOffset;
            oldLen = strLength;
            if(data[strStart] == 0 && strLength > 0) {
                wasBigString = PageHandle.readLong56(data, strStart);
            }
        }
        if(value == null) {
            data[start + 1] |= 2;
            if(oldLen != 0) {
                removeRange(data, slot, fieldOffset, oldLen);
            }
        } else {
            
            if(fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if((data[start + 1] & 64) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 128) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if((data[start + 1] & 32) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 16) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 8) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                if((data[start + 1] & 4) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = PageHandle.getStringSize(value);
            
            if(len > getSession().getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // No prefix width is added to len here, unlike the other string stores, so len
            // compares directly with oldLen.
            if(len < oldLen) {
                removeRange(data, slot, fieldOffset, oldLen - len);
            }
            else if(len > oldLen && insertGap(data, slot, fieldOffset, len - oldLen)) {
                int relative = fieldOffset - start;
                slotPage = getPage();
                data = slotPage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                            .append(", ").append(getSlot()).append(")").toString());
                }
                if(data[start] <= -127) {
                    long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getOverflowRef();
                    slotPage = pageAt(refps);
                    data = slotPage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                        throw new AssertionError(slot);
                    }
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start) {
                        throw new AssertionError();
                    }
                }
                fieldOffset = start + relative;
            }
            // The id or the text goes straight to fieldOffset, as there is no prefix to write
            // first.
            if(bigString) {
                if(wasBigString != 0) {
                    overwriteString(getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long ownerId = this.getOwnerId();
                    long stringId = writeString(getSession(), ownerId, value);
                    PageHandle.writeLong56(slotPage.getDataForUpdate(), fieldOffset, stringId);
                }
            }
            else {
                if(wasBigString != 0) {
                    releaseString(getSession(), this.getOwnerId(), wasBigString);
                    data = slotPage.getDataForUpdate();
                }
                PageHandle.writeString(data, fieldOffset, value);
            }
        }

    }

    /**
     * Walks every field once in layout order and hands each out-of-line string id to
     * releaseString; inline text, references and options get nothing. Each string is checked
     * before pos moves past it, and the analyzer name is measured up to end because it has no
     * prefix. The record is read with readData, and its bytes are not changed here.
     */
    public void onBeforeDelete() {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        // pos starts at the name prefix and advances only past present fields, so each check below
        // reads the field it names.
        int pos = start + 3;
        if((data[start + 1] & 64) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                // With assertions on, a zero first byte in a non-empty field must come with a
                // stored length of 8.
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        // pos moves past the name only after its check, so the description check that follows
        // reads the description's own prefix.
        if((data[start + 1] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 128) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 128) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // Skip the index reference.
        pos += varLongSizeAt(data, pos);
        // Skip the context reference.
        pos += varLongSizeAt(data, pos);
        // Skip the options.
        pos += varIntSizeAt(data, pos);
        // The strings after the options follow the same check-then-skip pattern, each guarded by
        // its own flag.
        if((data[start + 1] & 32) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 32) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 16) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 8) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if((data[start + 1] & 4) == 0) {
            int strStart = pos;
            int strLength = readVarInt(data, pos);
            strStart += varIntSize(strLength);
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 4) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The analyzer name's length is end minus its start, because it has no prefix. This
        // matches how create and storeAnalyzerClassName lay it out.
        if((data[start + 1] & 2) == 0) {
            int strStart = pos;
            int strLength = end - strStart;
            if(data[strStart] == 0 && strLength > 0) {
                if(!assertionsDisabled && strLength != 8) {
                    throw new AssertionError(strLength);
                }
                long stringId = PageHandle.readLong56(data, strStart);
                releaseString(getSession(), this.getOwnerId(), stringId);
            }
        }

    }

    /**
     * Emits the record in the order readFields consumes it: the three raw header bytes, each
     * present string through its getter, the options int, then writeExtra. The two references are
     * not written. The flags come from the resolved slot, and each getter resolves the slot again
     * on its own.
     */
    public void writeContent(BinaryWriter serializer)
            throws IOException {
        PageHandle slotPage = getPage();
        byte data[] = slotPage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageId())
                    .append(", ").append(getSlot()).append(")").toString());
        }
        if(data[start] <= -127) {
            long refps = data[start] == Byte.MIN_VALUE ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getOverflowRef();
            slotPage = pageAt(refps);
            data = slotPage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
                throw new AssertionError(slot);
            }
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start) {
                throw new AssertionError();
            }
        }
        int pos = start;
        // The header is read after forwarding is resolved, so these are the three bytes of the
        // slot that holds the fields.
        serializer.writeByte((byte)data[pos]);
        pos++;
        serializer.writeByte((byte)data[pos]);
        pos++;
        serializer.writeByte((byte)data[pos]);
        pos++;
        if((data[start + 1] & 64) == 0) {
            // writeContent itself calls neither pinPage nor flushSession; those happen inside each
            // getter it calls.
            String text = this.readName();
            serializer.writeString(text);
        }
        if((data[start + 1] & 128) == 0) {
            String text = this.getDescription();
            serializer.writeString(text);
        }
        // Options are written between the description and the element name with no flag test,
        // matching readFields.
        int number = getOptionBits();
        serializer.writeInt(number);
        if((data[start + 1] & 32) == 0) {
            String text = this.getElementName();
            serializer.writeString(text);
        }
        if((data[start + 1] & 16) == 0) {
            String text = this.getAttributeName();
            serializer.writeString(text);
        }
        if((data[start + 1] & 8) == 0) {
            String text = this.getElementUri();
            serializer.writeString(text);
        }
        if((data[start + 1] & 4) == 0) {
            String text = this.getAttributeUri();
            serializer.writeString(text);
        }
        if((data[start + 1] & 2) == 0) {
            String text = this.getAnalyzerClassName();
            serializer.writeString(text);
        }
        // writeExtra appends whatever follows the fields, and readFields ends with readExtra, so
        // both must stay at the same point in the stream.
        writeExtra(serializer);
    }

    /**
     * Reads the three header bytes and allocates a record with one placeholder byte per present
     * prefixed string, plus one each for the two references and the options. It copies the header
     * in and has readFields resize every field to its real value. The analyzer name gets no
     * placeholder, because storeAnalyzerClassName measures its old size from the record end.
     * Example: with only the name present, len is 3 + 1 + 3 = 7.
     */
    public ElementFullTextIndex deserialize(BinaryInput deserializer)
            throws IOException {
        // Get control info for reading the object
        int numflags = 3;
        // Exactly three bytes are read: the same three that writeContent wrote from the header.
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        // Get the database session used for the allocation.
        AbstractSession session = deserializer.getCatalog();
        
        // Determine the size of the new record
        int len = 3;
        // One byte is counted for each present prefixed string. The real length comes later, when
        // the matching store method resizes that byte.
        if((flags[1] & 64) == 0) {
            len++;
        }
        if((flags[1] & 128) == 0) {
            len++;
        }
        // These three bytes are the index reference, the parent reference and the options varint,
        // none of which has an absence flag.
        len++;
        len++;
        len++;
        if((flags[1] & 32) == 0) {
            len++;
        }
        if((flags[1] & 16) == 0) {
            len++;
        }
        if((flags[1] & 8) == 0) {
            len++;
        }
        // No byte is added for a present analyzer name, since its size is taken from the record
        // end.
        if((flags[1] & 4) == 0) {
            len++;
        }

        // Allocate the object id
        PageNode owner = deserializer.currentOwner();
        // The slot is allocated with the page id of the deserializer's current owner and the
        // minimal length counted above.
        long ps = allocate(session, owner.getPageId(), len);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);

        // Initialize the empty record
        byte data[] = page.getDataForUpdate();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // Copying the flags before readFields matters. Each store method decides from byte 1
        // whether its field is present, and treats a present field's bytes as the old value to
        // resize.
        for(int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }

        // Read the remaining fields of the object.
        ElementFullTextIndex object = new ElementFullTextIndex(page, slot);
        // readFields is private to ElementFullTextIndexRecord, and Java does not let a private member be reached through
        // a subclass-typed reference, so the call goes through this ElementFullTextIndexRecord-typed variable.
        ElementFullTextIndexRecord store = object;
        // readFields runs on the new object, so each store call acts on the slot just allocated.
        store.readFields(deserializer, flags);
        return object;
    }

    /**
     * Reads values in the order writeContent writes them and stores each through its private store
     * method: present strings by flag, the options int unconditionally, then readExtra. Each store
     * walks past all earlier fields, and running them in layout order means each store skips
     * fields that already hold their real values.
     */
    private void readFields(BinaryInput deserializer, byte[] flags)
            throws IOException {
        // A clear flag in the stream means a string follows. With the flag set, nothing was
        // written for that field and nothing is read.
        if((flags[1] & 64) == 0) {
            String value = deserializer.readString();
            this.storeName(value);
        }
        if((flags[1] & 128) == 0) {
            String value = deserializer.readString();
            this.storeDescription(value);
        }
        // The options int is read unconditionally, matching writeContent, and storeOrdinal resizes
        // its placeholder byte to the value's varint width.
        int value = deserializer.readInt();
        this.storeOrdinal(value);
        if((flags[1] & 32) == 0) {
            String text = deserializer.readString();
            this.storeElementName(text);
        }
        if((flags[1] & 16) == 0) {
            String text = deserializer.readString();
            this.storeAttributeName(text);
        }
        if((flags[1] & 8) == 0) {
            String text = deserializer.readString();
            this.storeElementUri(text);
        }
        if((flags[1] & 4) == 0) {
            String text = deserializer.readString();
            this.storeAttributeUri(text);
        }
        // The analyzer name is read last, so its store call runs after every earlier field has its
        // final size, and the record end then bounds its value.
        if((flags[1] & 2) == 0) {
            String text = deserializer.readString();
            this.storeAnalyzerClassName(text);
        }
        // readExtra consumes whatever writeExtra appended after the fields, keeping the stream
        // position in step with writeContent.
        readExtra(deserializer);
    }
}
