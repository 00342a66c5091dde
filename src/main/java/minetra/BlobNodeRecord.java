/*
 * Reads and rewrites, in place, the variable-length record that a node keeps in one slot of a
 * page, and also creates, serializes and rebuilds such records. Every accessor takes the same
 * path: it finds the slot's start and end offsets, follows a forwarding marker to the record's
 * real location, and then walks past the fields in front of the wanted one, skipping each optional
 * field whose bit is set in header byte 1. Setters resize the field in place with removeRange or
 * insertGap. When insertGap reports that the record moved, they find it again before writing.
 * References to other objects are stored through zigzagEncode as differences from this node's
 * object id, and long strings are moved out of the record behind an 8-byte id. serialize and
 * readFields must agree on field order and on the header flags, because those flags decide which
 * optional fields take bytes.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Accessors for the record of a node stored in a page slot. The record starts
 * with three header bytes (type, null flags, reserved) followed by IdInternal,
 * Options, Name, Description, library, parent, child context, metadata,
 * permissions, blob and version.
 */
public abstract class BlobNodeRecord extends AbstractLibraryNode {

    /**
     * Provides access to the page and slot of this particular node.
     */
    public BlobNodeRecord(PageHandle page, int slot) {
        // Only the page handle and slot are stored. Every accessor below reads the record bytes
        // afresh through getPage() and getSlot() on each call, so no field value is held in the
        // object. A record that a setter has moved is therefore found again on the next access.
        super(page, slot);
    }

    /**
     * Wraps the given page slot as a DomBlobNode.
     */
    public static DomBlobNode forSlot(PageHandle page, int slot) {
        // Allocates a new wrapper on every call without reading or checking the slot. An empty or
        // dead slot is reported, as OBJECT_DEAD, only when an accessor first reads it.
        return new DomBlobNode(page, slot);
    }

    //##########################################################################
    //#  Node Creation
    //##########################################################################

    /**
     * Creates a node record with the specified type information on a new page.
     */
    public static DomBlobNode createNode(AbstractSegment segment, boolean temporary, int type, int nodeType, long idInternal, int options) {
        // The session is needed only to create the new page that will hold the record.
        AbstractSession session = segment.getSession();
        // The record length is summed field by field in record order: 3 header bytes, IdInternal
        // and Options at their exact varint sizes, then one byte each for Library, ParentNode,
        // LibraryChildContext and Blob. Name, Description, Metadata, Permissions and Version take
        // no bytes because they start out null, which is why their offsets equal the preceding
        // one. Example: an idInternal and options that each encode in one byte give 3 + 1 + 1 + 4
        // = 9 bytes.
        int len = 3;
        int offsetIdInternal = len;
        len += varLongSize(idInternal);
        int offsetOptions = len;
        len += varIntSize(options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        len++;
        int offsetParentNodeRef = len;
        len++;
        int offsetLibraryChildContext = len;
        len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetBlob = len;
        len++;
        int offsetVersionInternal = len;
        // A temporary node goes on a page of type 1 and any other node on type 3. deserialize
        // always uses type 3.
        int pagetype = temporary ? 1 : 3;
        PageHandle page = session.createPage(segment, pagetype);
        // The record is placed in slot 0 of the freshly created page, so a node made here always
        // sits in slot 0 of a page of its own.
        int slot = 0;
        // initPage hands back the page buffer with room for len bytes. The slot directory entry at
        // slotOffset holds the record's start offset, and the short two bytes before that entry
        // holds its end; the accessors below read it the same way.
        byte[] data = initPage(page, len, 6);
        int offset = slotOffset(data, slot);
        // start is the record's first byte. Every field offset below is relative to it, so the
        // header is written at start, start + 1 and start + 2.
        int start = PageHandle.readShort(data, offset);
        // Header byte 0 packs type into its top two bits and nodeType into its low six.
        // Out-of-range inputs are masked rather than rejected, so type 5 is stored as 1 and
        // nodeType 65 as 1.
        data[start] = 0;
        data[start] |= (type & 3) << 6;
        data[start] |= (nodeType & 0x3f) << 0;
        // Header byte 1 is the null-flag byte. Starting from 7 and then OR-ing in 0x80, 0x40,
        // 0x20, 0x10 and 8 leaves all eight bits set. None of the accessors in this class tests
        // the three low bits.
        data[start + 1] = 7;
        // Header byte 2 is filled with -1, all bits set. No accessor here reads it back, but
        // serialize copies it to the stream unchanged.
        data[start + 2] = -1;
        // IdInternal goes directly after the header and Options directly after IdInternal's
        // encoded bytes. These offsets match the space reserved above because both were sized from
        // the same values.
        writeVarLong(data, start + offsetIdInternal, idInternal);
        writeVarInt(data, start + offsetOptions, options);
        // Name, Description, Metadata, Permissions and Version start out as null
        data[start + 1] |= 0x80;
        data[start + 1] |= 0x40;
        data[start + 1] |= 0x20;
        data[start + 1] |= 0x10;
        // Bit 8 marks Version as absent. A setter clears a field's bit at the moment it inserts
        // that field's bytes, so flags and bytes stay in step.
        data[start + 1] |= 8;
        // The single bytes reserved for Library, ParentNode, LibraryChildContext and Blob are not
        // written here. Their getters decode whatever varlong that byte holds, treating an encoded
        // 0 as a null reference.
        return new DomBlobNode(page, slot);
    }

    //##########################################################################
    //#  Basic Functionality
    //##########################################################################

    private long getConfiguration() {
        // Returns the IdInternal field under the read lock. getNumericId reads the same bytes
        // without taking the lock, and serialize uses this locked form.
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        // readData is enough here because nothing is changed. The writers use getDataForUpdate on
        // both the slot's page and any forward target.
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The record's end offset lies in the two bytes just before the slot entry. A slot whose
        // end does not exceed its start holds no record, and reading it fails with OBJECT_DEAD,
        // naming the class, page id and slot, e.g. "minetra.DomBlobNode(12, 3)".
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // a forwarded record: follow the reference to the actual slot
        if (data[start] <= -127) {
            // A first byte of -128 or -127 is a forwarding marker in place of the usual
            // type/nodeType byte, and the real record lives in another slot that has to be found.
            long refps;
            // With -128 the target is stored right after the marker as a varlong, which is
            // zigzag-decoded and added to this node's object id. The only other value reaching
            // this branch, -127, takes the target from getBaseRef() instead.
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            // pageAt and slotOf split the absolute reference into the target's page and slot. From
            // here on data, slot, start and end describe the target record, not the forwarding
            // stub.
            slotpage = pageAt(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            // This check runs only when assertions are enabled. The target slot must be below the
            // short stored at offset 27 of the target page, which the check treats as the bound on
            // slot numbers. A dead target is likewise only asserted, not reported as OBJECT_DEAD.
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
        // IdInternal is always the first field, at a fixed distance of 3 from the record start, so
        // no field has to be skipped to reach it.
        int fs = start;
        fs += 3;
        return readVarLong(data, fs);
    }

    /**
     * Rewrites IdInternal under the write lock. Because the field is a varint, a new value can
     * need more or fewer bytes than the old one, so the record is first resized around the field
     * and only then written.
     */
    public void setNumericId(long value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        // getDataForUpdate is used instead of readData because the bytes are about to change. The
        // forwarding branch below likewise fetches the target page's update buffer.
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // oldlen and fo start at 0. For an always-present field like this one both are set
        // unconditionally before use.
        int oldlen = 0;
        int fo = 0;
        // +3: IdInternal
        int fs = start;
        fs += 3;
        fo = fs;
        // varLongSizeAt measures the existing encoding and varLongSize the new one. For example,
        // replacing an id encoded in one byte with one needing three opens a two-byte gap at fo,
        // while the reverse removes two bytes there.
        oldlen = varLongSizeAt(data, fo);
        int len = varLongSize(value);
        if (len < oldlen) {
            // The record shrinks at fo. The code goes on using data and fo after removeRange, so a
            // shrink is expected to leave the record where it was.
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // insertGap returns true when making room moved the record, and then start, data and
            // fo are stale. The field's distance from the old start is saved, the record is
            // located again from getPage() and getSlot(), and fo is rebuilt from the new start.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                // After a move, the node's slot may itself hold a forwarding marker, so the
                // -128/-127 resolution is repeated to reach the record's new home.
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
                // Example: a field 3 bytes into a record that now starts at offset 200 is written
                // at 203. The value itself is unchanged.
                fo = start + relative;
            }
        }
        // writeVarLong fills exactly the len bytes now reserved at fo. When len equals oldlen, no
        // resize happened and the old bytes are simply overwritten.
        writeVarLong(data, fo, value);
    }

    /**
     * Returns the same IdInternal bytes as getConfiguration but only checks readability, without
     * acquiring the read lock.
     */
    public long getNumericId() {
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        // A forwarded slot is followed here in exactly the same way as in the locked reader, so
        // both getters return the target record's value.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        return readVarLong(data, fs);
    }

    /**
     * Performs the same resize-and-write of IdInternal as setNumericId but without
     * ensureWriteLock. readFields uses it while filling a freshly created record.
     */
    public void setCachedId(long value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // +3: IdInternal
        int fs = start;
        fs += 3;
        fo = fs;
        // The old IdInternal size is read from the record itself. A record rebuilt by deserialize
        // starts with a one-byte placeholder here, so a large id makes insertGap grow the record.
        oldlen = varLongSizeAt(data, fo);
        int len = varLongSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result means the record was moved to make room; the re-resolution below keeps
            // the write at the same field.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, value);
    }

    /**
     * Reads the Options int under the read lock. Options follows IdInternal, so IdInternal's
     * variable size has to be skipped first.
     */
    public int getOptions() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        // Skipping IdInternal by its encoded size puts fs on Options. For example, a 2-byte
        // IdInternal places Options at start + 5.
        fs += varLongSizeAt(data, fs);
        // +.: Options

        return readVarInt(data, fs);
    }

    /**
     * Rewrites Options in place under the write lock. The value is always stored as a varint, with
     * no null flag and no zero-means-null rule, so every int is kept as given.
     */
    public void setOptions(int value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // +3: IdInternal
        int fs = start;
        fs += 3;
        // Options begins right after IdInternal, whose size is taken from the bytes actually
        // stored rather than assumed.
        fs += varLongSizeAt(data, fs);
        // +.: Options

        fo = fs;
        // varIntSizeAt measures the current Options encoding, so the record is resized only by the
        // difference; equal sizes write in place.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // If growing Options moved the record, fo is rebuilt from its distance to the old
            // start before the value is written.
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Sets the Options without acquiring the write lock.
     */
    public void setOptionsRaw(int value) {
        // Runs the same in-place rewrite of Options as setOptions. readFields calls it for each
        // rebuilt record.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // +3: IdInternal
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        // +.: Options

        fo = fs;
        // The old Options size comes from the stored varint. In a freshly deserialized record this
        // is a one-byte placeholder, so a large value makes the record grow here.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarInt(data, fo, value);
    }

    //##########################################################################
    //#  Strings
    //##########################################################################

    private String readName() {
        // A private reader of Name that takes the read lock; serialize uses it. getRawName is the
        // unlocked counterpart with the same decoding.
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Bit 0x80 of header byte 1 means Name is null and takes no bytes at all, so the method
        // returns before walking to it.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        // Name follows Options, and both earlier fields are skipped by their stored varint sizes.
        fs += varIntSizeAt(data, fs);
        // +.: Name

        int stringlength = readVarInt(data, fs);
        // The string is stored as a varint byte count followed by that many bytes. After fs moves
        // past the count, stringend is the first byte after the string. Example: a 5-byte name
        // with a 1-byte count occupies 6 bytes, and stringend = fs + 5.
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // a leading zero byte marks an 8-byte id of a string stored elsewhere
        if ((data[fs] == 0) && (stringend > fs)) {
            // An external string's bytes are always exactly its 8-byte id, which is asserted here.
            // The stringend > fs test keeps an empty inline string, whose "first byte" belongs to
            // the next field, from being read as the external marker.
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            // readLong56 takes the id from those 8 bytes, and readString fetches the text from the
            // session's string storage.
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        } else {
            // Inline text lies between fs and stringend and is decoded by PageHandle.readString. A
            // count of 0 gives the empty string, not null.
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * Replaces Name under the write lock. It covers the changes null to text and text to null, and
     * old inline or external text to new inline or external text, keeping the 0x80 flag and the
     * record bytes in step.
     */
    public void setRawName(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // fo stays 0 while the Name field is absent. A real field offset is always at least start
        // + 3, so the code below reads 0 as "not located yet".
        int fo = 0;
        // wasBigString holds the id of an existing external Name, or 0 when the old Name was
        // inline or absent.
        long wasBigString = 0;
        // A null Name has its flag cleared at once. oldlen stays 0, so the whole new encoding is
        // inserted below; if value is null as well, the flag is simply set again.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            // +.: Name

            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers both the count and the text. For example, a 1-byte count with 12 bytes
            // of text gives 13, and an external Name gives 1 + 8 = 9.
            oldlen = stringlengthlength + stringlength;
            // A zero first byte with a nonzero count marks an external string. Its id is kept so
            // that the stored string can be overwritten or released below.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        // Setting null marks the flag and removes the old count and text bytes. No string is
        // written, and the method ends after this branch.
        if (value == (null)) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            // A Name that was null has no offset yet, so it is located now. Its position depends
            // only on IdInternal and Options, not on its own flag.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                // +.: Name

                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // Text longer than a third of getInlineLimit() bytes goes outside the record and is
            // replaced by an 8-byte id. For example, with a limit of 300 a 101-byte name goes
            // external while a 100-byte one stays inline.
            if (len > (getInlineLimit() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len becomes the full field size, the count's varint plus the text or id bytes. The
            // record is then grown or shrunk by the difference from oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getBaseRef();
                        }
                        slotpage = pageAt(refps);
                        data = slotpage.getDataForUpdate();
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
            }
            // For an external string the count written is 8, the size of the id, not the length of
            // the text.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // When both old and new are external, the existing string is overwritten under the
                // same id. Both encodings are 9 bytes, so no resize happened and the id bytes
                // already at fo stay valid.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Going from inline or absent to external, a new string is stored for the
                    // owner and its id written at fo, in the page's update buffer as fetched after
                    // writeString returns.
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Going from external to inline, the old external string is released first and the
                // update buffer fetched again before the text is written into the record.
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                // The text fills the space sized by getStringSize, directly after the count
                // written above.
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Reads Name without the read lock, decoding inline or external text in the same way as
     * readName.
     */
    public String getRawName() {
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // A set 0x80 flag returns null, which is distinct from an empty inline Name, stored as a
        // count of 0.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // +.: Name

        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        // The zero-byte test plus the non-empty length tells an external id apart from an empty
        // string.
        if ((data[fs] == 0) && (stringend > fs)) {
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * A lock-free copy of setRawName that readFields uses while rebuilding a record. The byte
     * layout and the inline/external choice are identical.
     */
    private void writeRawName(String value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        long wasBigString = 0;
        // In a rebuilt record the flag is clear and a one-byte placeholder sits at Name, so the
        // else branch reads a count from it and its size becomes oldlen.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            // +.: Name

            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == (null)) {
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
                // +.: Name

                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The same one-third-of-getInlineLimit() threshold applies here as in setRawName, so a
            // record rebuilt from a stream stores a string externally exactly when a live set
            // would.
            if (len > (getInlineLimit() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getBaseRef();
                        }
                        slotpage = pageAt(refps);
                        data = slotpage.getDataForUpdate();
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
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                // Releasing the old external text before writing inline keeps its id from
                // outliving the field that referred to it.
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Reads Description under the read lock. Its position depends on whether Name is present.
     */
    public String getDescription() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Bit 0x40 marks Description as null. It is tested before the walk, since a null
        // Description has no bytes.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // +.: Name

        if ((data[start + 1] & 0x80) == 0) {
            // A present Name is skipped as count size plus count. For example, a count of 20
            // stored in one byte advances fs by 21, and an external Name advances it by 1 + 8.
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // +.: Description

        int stringlength = readVarInt(data, fs);
        // From here Description is decoded exactly like Name: a count, then inline text or a
        // zero-led 8-byte id.
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        if ((data[fs] == 0) && (stringend > fs)) {
            if (!assertionsDisabled && (stringend - fs) != 8) {
                throw new AssertionError();
            }
            long stringId = PageHandle.readLong56(data, fs);
            return readString(getSession(), stringId);
        } else {
            return PageHandle.readString(data, fs, stringend);
        }
    }

    /**
     * Replaces Description under the write lock, with the same null, inline and external handling
     * as setRawName. Only the flag bit (0x40) and the extra skip over Name differ.
     */
    public void setDescription(String value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        long wasBigString = 0;
        // Clearing 0x40 before the bytes exist is acceptable because the walk to Description never
        // reads that bit; it only tests 0x80 for Name.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            // +.: Name

            if ((data[start + 1] & 0x80) == 0) {
                // The skip over Name uses its flag as it stands. Only the Description flag was
                // touched above, so the walk still matches the bytes.
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            // +.: Description

            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // An old external Description is remembered so that it can be overwritten in place or
            // released when the new text fits inline.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == (null)) {
            // A null Description sets 0x40 and removes its bytes; absent earlier means oldlen 0
            // and nothing to remove.
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                // +.: Name

                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                // +.: Description

                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The same one-third-of-getInlineLimit() rule as Name decides between inline text and
            // an 8-byte id.
            if (len > (getInlineLimit() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getBaseRef();
                        }
                        slotpage = pageAt(refps);
                        data = slotpage.getDataForUpdate();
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
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // Old and new both external leaves the 9-byte field untouched and rewrites the
                // stored text under the existing id.
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Sets the Description without acquiring the write lock.
     */
    private void writeDescription(String value) {
        // The lock-free Description writer that readFields uses. It must run after Name is filled,
        // because its own offset is found by skipping Name.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        long wasBigString = 0;
        // In a record rebuilt by deserialize this flag is clear and one placeholder byte stands
        // for Description; that byte's count decides oldlen.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            // +.: Name

            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            // +.: Description

            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                wasBigString = PageHandle.readLong56(data, stringstart);
            }
        }
        if (value == (null)) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                // +.: Name

                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                // +.: Description

                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // The inline limit is checked on the encoded size from getStringSize, not on the
            // number of characters.
            if (len > (getInlineLimit() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeRange(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (insertGap(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForUpdate();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getBaseRef();
                        }
                        slotpage = pageAt(refps);
                        data = slotpage.getDataForUpdate();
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
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    //##########################################################################
    //#  References
    //##########################################################################

    public void setLibrary(LibraryImpl value) {
        // Stores the Library reference, which is always present in the record. Null is stored as
        // an encoded 0 rather than by a flag, so the field never disappears.
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // Library lies after the optional strings. Each present string is skipped by count size
        // plus count, and an absent one takes no bytes.
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // +.: Library

        fo = fs;
        // In a node from createNode or deserialize this is the single reserved byte, so oldlen is
        // 1 until a wider reference is stored.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // The reference is relative: the library's object id minus this node's object id. For
            // example, node 5000 and library 4990 give a difference of -10, which zigzagEncode
            // converts before the varlong is written. getLibrary reverses this by adding the
            // decoded difference to getObjectId().
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would make the node refer to itself, and the getter reads an
            // encoded 0 as null. The assertion rejects it when assertions are on.
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        // Nearby objects give small differences and short varlongs, so moving the reference can
        // change the field's size and force the resize below.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads the Library reference without the read lock, resolving it with the same relative-id
     * scheme setLibrary writes.
     */
    public LibraryImpl getLibrary() {
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // +.: Library

        long encoded = readVarLong(data, fs);
        // An encoded 0 is the null reference, so no page is touched.
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            // Example: node id 5000 and decoded difference -10 give id 4990, which pageAt and
            // slotOf split into the page and slot passed to LibraryImpl.load.
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return LibraryImpl.load(idpage, idslot);
        }
    }

    /**
     * Runs the same write of the relative Library reference as setLibrary, without
     * ensureWriteLock.
     */
    public void setLibraryRaw(LibraryImpl value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // +.: Library

        fo = fs;
        // The existing reference's encoded size decides whether bytes are removed or a gap
        // inserted before the new value goes in.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Stores the ParentNode reference under the write lock, using the same relative encoding and
     * null-as-0 rule as Library.
     */
    public void setParent(DomNode value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Library is always present, so its varlong is skipped unconditionally to reach
        // ParentNode.
        fs += varLongSizeAt(data, fs);
        // +.: ParentNode

        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // The difference is taken between the two object ids, so the stored value stays valid
            // only while both objects keep their ids.
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads ParentNode without the read lock and loads it through DomNode.load, so the returned
     * type follows the node stored at that slot.
     */
    public DomNode getParent() {
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Library is always present, so the parent reference is exactly one varlong further on.
        fs += varLongSizeAt(data, fs);
        // +.: ParentNode

        long encoded = readVarLong(data, fs);
        if (encoded == 0) {
            return null;
        } else {
            // The decoded difference is added to this node's own object id. A parent stored one
            // slot-id below, encoded from -1, resolves to getObjectId() - 1.
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return DomNode.load(idpage, idslot);
        }
    }

    /**
     * Stores LibraryChildContext under the write lock, with null as an encoded 0, like the other
     * always-present references.
     */
    public void setLibraryChildContext(LibraryChildContext value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // Library and ParentNode are always present, so two varlongs are skipped to reach
        // LibraryChildContext.
        fs += varLongSizeAt(data, fs);
        // +.: LibraryChildContext

        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // A non-null context is stored as its id relative to this node, so resolving it later
            // needs only this node's own id.
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unlike the other getters, this one starts with flushSession() and neither takes the read
     * lock nor calls checkReadable.
     */
    public LibraryChildContext getLibraryChildContext() {
        flushSession();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // Library and ParentNode each take one varlong ahead of LibraryChildContext.
        fs += varLongSizeAt(data, fs);
        // +.: LibraryChildContext

        long encoded = readVarLong(data, fs);
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            // A nonzero reference is wrapped with LibraryChildContext.forSlot at the resolved page
            // and slot.
            return LibraryChildContext.forSlot(idpage, idslot);
        }
    }

    /**
     * Reads Metadata under the read lock. Absence is signalled by flag 0x20, not by an encoded 0.
     */
    public HashedStringMap getMetadataMap() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Bit 0x20 marks Metadata as absent, and only then is null returned. A present field is
        // decoded without any zero check.
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Three always-present references, Library, ParentNode and LibraryChildContext, lie
        // between the strings and Metadata.
        fs += varLongSizeAt(data, fs);
        // +.: Metadata

        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // The map is wrapped at the resolved page and slot through HashedStringMap.forSlot.
        return HashedStringMap.forSlot(idpage, idslot);
    }

    /**
     * Unlike Library or Blob, Metadata is optional. Null is stored by setting bit 0x20 and
     * removing the field's bytes, and a value brings the field back.
     */
    public void setMetadataMap(HashedStringMap value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // An absent Metadata has its flag cleared and is left without an offset. Its bytes are
        // inserted below once the value is known to be non-null.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            // +.: Metadata

            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // For null, bit 0x20 is set in the flag byte at start + 1 and any old bytes are removed.
        // If the field was already absent, oldlen is 0 and nothing is removed.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        // The new reference is relative to this node, e.g. a map three ids above the node is
        // stored from a difference of 3.
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long encoded = zigzagEncode(diff);
        // fo is still 0 only when the field was absent. Its insertion point is then computed by
        // the same walk, which gives where Metadata would start.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        // Growing from absent inserts the whole encoding. For example, a 2-byte encoded reference
        // with oldlen 0 opens 2 bytes at fo.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * A lock-free copy of setMetadataMap that readFields uses, including the null case that drops
     * the placeholder byte.
     */
    private void writeMetadata(HashedStringMap value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            // +.: Metadata

            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        // When readFields passes null for a field its flags said was present, the placeholder byte
        // is removed here and the flag set, so the later walks skip no byte for it.
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x20;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads Permissions under the read lock and is used by serialize. getPermissions is the
     * unlocked form with the same walk.
     */
    private ShortMapEntry readPermissions() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Bit 0x10 marks Permissions as absent, in which case there are no bytes to decode.
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Metadata is skipped only when its flag shows it present, since an absent Metadata takes
        // no bytes.
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // +.: Permissions

        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return ShortMapEntry.forSlot(idpage, idslot);
    }

    /**
     * The permissions field holds the head of the additional permissions.
     */
    public ShortMapEntry firstEntry() {
        // Returns getPermissions(), so the result is null whenever the 0x10 flag is set.
        return getPermissions();
    }

    public void writeEntry(ShortMapEntry firstEntry) {
        // Delegates to setPermissions, which takes no write lock, so the caller is responsible for
        // locking.
        setPermissions(firstEntry);
    }

    /**
     * Reads Permissions without the read lock. The offset depends on four flags: Name,
     * Description, Metadata and its own.
     */
    public ShortMapEntry getPermissions() {
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // +.: Permissions

        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        // A present field is always turned into an entry, with no zero-means-null check, because
        // absence is carried by the flag alone.
        return ShortMapEntry.forSlot(idpage, idslot);
    }

    /**
     * Replaces Permissions without taking the write lock; readFields and writeEntry call it. Null
     * sets bit 0x10 and removes the field's bytes.
     */
    public void setPermissions(ShortMapEntry value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        // Clearing the flag before inserting works because the walk to Permissions tests only the
        // Name, Description and Metadata bits.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            // +.: Permissions

            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            // The flag byte is start + 1, the same byte every walk consults to decide which
            // optional fields take bytes.
            data[fs] |= 0x10;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long encoded = zigzagEncode(diff);
        // An absent Permissions field gets its insertion point after Metadata, which is counted
        // only if its own flag is clear.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads the always-present Blob reference under the read lock. It lies after Metadata and
     * Permissions, each skipped only if present.
     */
    public Blob getBlob() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // +.: Blob

        long encoded = readVarLong(data, fs);
        // An encoded 0 is a null blob. Otherwise the reference is resolved relative to this node
        // and wrapped by Blob.forSlot.
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            PageHandle idpage = pageAt(id);
            int idslot = slotOf(id);
            return Blob.forSlot(idpage, idslot);
        }
    }

    /**
     * Stores the Blob reference under the write lock. The field is never removed; null becomes an
     * encoded 0.
     */
    public void setBlob(Blob value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            // Permissions, when present, is the last optional field in front of Blob.
            fs += varLongSizeAt(data, fs);
        }
        // +.: Blob

        fo = fs;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // The blob's id is stored relative to this node, like every other reference in the
            // record.
            long diff = value.getObjectId() - getObjectId();
            if (!assertionsDisabled && diff == 0) {
                throw new AssertionError(diff);
            }
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Reads Version under the read lock. Version is the last field and is absent when bit 8 is
     * set.
     */
    public LibraryVersion getVersion() {
        ensureReadLock();
        checkReadable();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Bit 8 marks Version as absent. Records rebuilt by deserialize always have it set,
        // because serialize forces it.
        if ((data[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        // This skip steps over the Blob reference, which always precedes Version.
        fs += varLongSizeAt(data, fs);
        // +.: Version

        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        PageHandle idpage = pageAt(id);
        int idslot = slotOf(id);
        return LibraryVersion.forSlot(idpage, idslot);
    }

    /**
     * Stores Version under the write lock, with the same flag-and-remove handling for null as
     * Metadata and Permissions.
     */
    public void setVersion(LibraryVersion value) {
        ensureWriteLock();
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 8) != 0) {
            // Clearing bit 8 first leaves fo at 0, so the insertion point after Blob is computed
            // further down.
            data[start + 1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            // +.: Version

            fo = fs;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            // Null sets bit 8 and drops the old bytes. Version is last in the record, so removing
            // it shifts no later field.
            data[fs] |= 8;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            // Blob is always present, so Version's insertion point is one varlong past it.
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Runs the same Version write as setVersion without ensureWriteLock and is reached through
     * attachVersion.
     */
    public void setVersionRaw(LibraryVersion value) {
        PageHandle slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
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
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            // +.: Version

            fo = fs;
            // The existing Version encoding's size decides whether the record shrinks or grows for
            // the new reference.
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= 8;
            if (oldlen != 0) {
                removeRange(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        if (!assertionsDisabled && diff == 0) {
            throw new AssertionError(diff);
        }
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (insertGap(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForUpdate();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getBaseRef();
                    }
                    slotpage = pageAt(refps);
                    data = slotpage.getDataForUpdate();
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
        }
        writeVarLong(data, fo, encoded);
    }

    //##########################################################################
    //#  Lifecycle and Serialization
    //##########################################################################

    /**
     * Releases the externally stored Name and Description strings, if any.
     */
    public void releaseStrings() {
        // Frees the external storage behind Name and Description; inline and null strings need
        // nothing. readData is used because the record bytes and flags are left as they are.
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        // Name is reached by skipping the header, IdInternal and Options.
        int fs = start + 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            // Only a zero-led, non-empty string is external, and its length is asserted to be the
            // 8 bytes of an id.
            if (data[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        // fs still points at Name, so a present Name is skipped here to reach Description.
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            // Description uses the same marker test, so an inline Description is left alone and
            // only an external one is released.
            if (data[stringstart] == 0 && stringlength > 0) {
                if (!assertionsDisabled && stringlength != 8) {
                    throw new AssertionError(stringlength);
                }
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the node in the order readFields reads it: segment id, three header bytes, IdInternal
     * as a long, Options as an int, each present string, map and entry, then extra fields and root
     * metadata. Library, ParentNode, LibraryChildContext, Blob and Version are not written.
     */
    public void serialize(BinaryWriter serializer) throws IOException {
        // The segment id comes first so that deserialize can look up the segment before it creates
        // the page.
        serializer.writeString(getSegment().getId());
        PageHandle slotpage = getPage();
        byte[] data = slotpage.readData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getBaseRef();
            }
            slotpage = pageAt(refps);
            data = slotpage.readData();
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
        int fs = start;
        // Byte 0 is copied as it stands. Since start was resolved through any forward, it is the
        // target record's type/nodeType byte, never a forwarding marker.
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        // the version reference is not serialized, so mark it as null
        value1 |= 8;
        // As a result, a rebuilt record always has bit 8 set, and deserialize reserves no Version
        // byte.
        serializer.writeByte((byte) value1);
        fs++;
        // Byte 2 is copied unchanged and written back verbatim by deserialize.
        int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // IdInternal goes out as a fixed-width long and Options as an int, whatever their varint
        // sizes in the record.
        long value3 = getConfiguration();
        serializer.writeLong(value3);
        int value4 = getOptions();
        serializer.writeInt(value4);
        // These tests use the flags read above. Each getter re-resolves the record on its own and
        // takes the read lock where it does.
        if ((data[start + 1] & 0x80) == 0) {
            // A present Name is always written as resolved text, whether it was stored inline or
            // externally, so the stream never carries a string id.
            String value5 = readName();
            serializer.writeString(value5);
        }
        if ((data[start + 1] & 0x40) == 0) {
            String value5 = getDescription();
            serializer.writeString(value5);
        }
        if ((data[start + 1] & 0x20) == 0) {
            HashedStringMap value5 = getMetadataMap();
            // readFields reads this back as a type byte followed by the node, with -128 standing
            // for null.
            serializer.writeNode(value5);
        }
        if ((data[start + 1] & 0x10) == 0) {
            ShortMapEntry value5 = readPermissions();
            serializer.writeNode(value5);
        }
        // Extra fields and then root metadata follow the record fields, matching
        // deserializeAttributes and deserializeChildren on the way in.
        serializeAttributes(serializer);
        serializeChildren(serializer);
    }

    /**
     * Builds a new record from the stream and returns a new DomBlobNode for it. The receiver only
     * serves to dispatch the call, and its own record is not touched.
     */
    public DomBlobNode deserialize(BinaryInput deserializer) throws IOException {
        String segmentId = deserializer.readString();
        // The segment is looked up by the id serialize wrote first, so the new page is created in
        // the matching segment.
        AbstractSegment segment = deserializer.lookupById(segmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        // The three header bytes arrive first because their flags decide how many placeholder
        // bytes the new record needs.
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // one byte per field that is present, its final size is set when written
        int len = 3;
        // IdInternal and Options each get one placeholder byte, which the setters widen as needed.
        len++;
        len++;
        // A present Name and Description each get one byte. A Name's placeholder is later read as
        // a count by writeRawName.
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        // Library, ParentNode and LibraryChildContext are always present and get one byte each,
        // although readFields never writes them.
        len++;
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        // Blob gets one byte and Version one more only if its flag is clear. With the flags
        // serialize writes when all four optional fields are present, this totals 3 + 2 + 2 + 3 +
        // 2 + 1 = 13 bytes.
        len++;
        if ((flags[1] & 8) == 0) {
            len++;
        }
        // The rebuilt node always goes on a page of type 3, in slot 0, whatever page type the
        // source node had.
        int pagetype = 3;
        PageHandle page = session.createPage(segment, pagetype);
        int slot = 0;
        byte[] data = initPage(page, len, 6);
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        // The flags are copied verbatim, so every setter's walk sees exactly the placeholders
        // reserved above.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        DomBlobNode object = new DomBlobNode(page, slot);
        // readFields is private to BlobNodeRecord and so is not a member of the DomBlobNode type; the call
        // goes through a BlobNodeRecord-typed reference.
        BlobNodeRecord store = object;
        // Fields are filled through the new object, so each setter works on the new record, not on
        // the receiver's.
        store.readFields(deserializer, flags);
        return object;
    }

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        // beginNode and endNode bracket all reads for this node, including extra fields and root
        // metadata.
        deserializer.beginNode(this);
        // Fields are filled strictly in record order. Each setter finds its field by skipping the
        // ones before it, so every earlier field must already hold a valid encoding, and each
        // untouched placeholder byte has to decode as a one-byte value.
        long value = deserializer.readLong();
        // The lock-free setters are used throughout, so rebuilding takes none of the node's write
        // locks.
        setCachedId(value);
        int value1 = deserializer.readInt();
        setOptionsRaw(value1);
        if ((flags[1] & 0x80) == 0) {
            String value2 = deserializer.readString();
            // The string read here is stored inline or externally by the same
            // one-third-of-getInlineLimit() rule as a live set.
            writeRawName(value2);
        }
        if ((flags[1] & 0x40) == 0) {
            String value2 = deserializer.readString();
            writeDescription(value2);
        }
        if ((flags[1] & 0x20) == 0) {
            // A type byte of -128 stands for a null Metadata. writeMetadata(null) then sets the
            // 0x20 flag and removes the placeholder byte reserved for it.
            int type = deserializer.readByte();
            HashedStringMap value2;
            if (type == -128) {
                value2 = null;
            } else {
                // openTyped with no page and slot 0 yields an object used only to call deserialize
                // for the given type, which returns the real map.
                HashedStringMap dummy = HashedStringMap.openTyped((PageHandle) null, 0, type);
                value2 = dummy.deserialize(deserializer);
            }
            writeMetadata(value2);
        }
        if ((flags[1] & 0x10) == 0) {
            int type = deserializer.readByte();
            ShortMapEntry value2;
            if (type == -128) {
                value2 = null;
            } else {
                ShortMapEntry dummy = ShortMapEntry.forSlotTyped((PageHandle) null, 0, type);
                // The Permissions entry is produced the same way, through a pageless prototype of
                // the stream's type.
                value2 = dummy.deserialize(deserializer);
            }
            // setPermissions, like writeMetadata, turns a null into a set flag and a removed
            // placeholder.
            setPermissions(value2);
        }
        // Extra fields and root metadata come after the record fields, in the order serialize
        // wrote them.
        deserializeAttributes(deserializer);
        deserializeChildren(deserializer);
        // endNode closes the bracket opened by beginNode, after the last read for this node.
        deserializer.endNode();
    }

    public AbstractLibraryNode deserializeNode(BinaryInput deserializer) throws IOException {
        // Returns the new DomBlobNode from deserialize under the AbstractLibraryNode type.
        return deserialize(deserializer);
    }

    public DomNode deserializeDomNode(BinaryInput deserializer) throws IOException {
        // Returns the same new node typed as DomNode, so callers working with DomNode can rebuild
        // this kind of node.
        return deserialize(deserializer);
    }

    /**
     * Computed once when the class is initialised, as the negation of the class's
     * desiredAssertionStatus. While it is true, every `!assertionsDisabled && ...` check in this
     * class is skipped, including the slot-bound and dead-target checks on forwarded records.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/BlobNodeRecord").desiredAssertionStatus();

    // The stream carries the node's extra fields, then its root metadata.

    private void serializeAttributes(BinaryWriter serializer) throws IOException {
        // The node's extra fields are written right after the record fields, and
        // deserializeAttributes reads them back at the same point.
        writeExtra(serializer);
    }

    private void serializeChildren(BinaryWriter serializer) throws IOException {
        // Root metadata is the last part of a serialized node.
        serializeRoot(serializer);
    }

    private void deserializeAttributes(BinaryInput deserializer) throws IOException {
        // Must mirror serializeAttributes, since the stream holds no marker between the record
        // fields and the extra fields.
        readExtra(deserializer);
    }

    private void deserializeChildren(BinaryInput deserializer) throws IOException {
        // Reads the root metadata last, matching serializeChildren.
        deserializeRoot(deserializer);
    }


    public void attachVersion(LibraryVersion value) {
        // Delegates to setVersionRaw, so the Version reference is attached without taking the
        // write lock.
        setVersionRaw(value);
    }
}
