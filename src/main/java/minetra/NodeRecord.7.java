package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record accessor over a slotted page. A record starts with three header bytes, and in the second
 * a set bit means a field is absent: 128 trailer, 64 and 32 the two leading strings, 16 the child
 * segment id string, 8 and 4 two optional varlong fields.
 */
public abstract class NodeRecord extends LibraryImpl {

    public void setTrailer(String s) {
        checkWritable();
        // Replaces the trailing string field, or removes it and sets bit 128 when s is null. The
        // trailer ends up holding either inline text or one 8-byte reference to an out-of-line
        // string.
        PageHandle page = getPage();
        byte[] body = page.getWritableBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        // The slot entry holds the record start, and the short two bytes before it holds the end.
        // A zero or negative length is reported as error 104 with the class name, page id and
        // slot.
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            // A value of -128 marks a forward stored as a zigzag varlong delta from
            // getBaseLocation, so the target can lie on either side of it. A value of -127 takes
            // the location from getLocalReference.
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getWritableBody();
            slot = slotOf(ref);
            // The slot number must be below the count held as a short at offset 27 of the target
            // page body.
            assert slot < PageHandle.readShort(body, 27) : slot;
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            assert bodylen > 0;
        }
        int fo = 0;
        int oldlen = 0;
        long laststr = 0L;
        // A set 128 bit means there is no trailer. Clearing it here marks the trailer present
        // before its bytes exist, leaving fo and oldlen at 0. The null branch below sets the bit
        // again.
        if ((body[start + 1] & 128) != 0)
            body[start + 1] &= 127;
        else
        {
            // skip the preceding fields to reach the trailing string
            int f = start;
            f += 3;
            f += varLongSizeAt(body, f);
            f += varIntSizeAt(body, f);
            if ((body[start + 1] & 64) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            if ((body[start + 1] & 32) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 8) == 0)
                f += varLongSizeAt(body, f);
            if ((body[start + 1] & 4) == 0)
                f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 16) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            fo = f;
            int off = fo;
            // The trailer has no length prefix. It runs from fo to the record end given by the
            // slot table, so oldlen is whatever follows the last fixed field.
            int l = oldlen = start + bodylen - off;
            // A trailer counts as an out-of-line reference only when it is non-empty and its first
            // byte is 0. For inline or empty trailers laststr stays 0, and 0 means "no stored
            // string" below.
            if (body[off] == 0 && l > 0)
                laststr = PageHandle.readLong56(body, off);
        }
        if (s == null)
        {
            // With bit 128 set, clearChildren and serialize5 no longer look past the last fixed
            // field, so the old trailer bytes can go.
            body[start + 1] |= 128;
            if (oldlen != 0)
                removeRange(body, slot, fo, oldlen);
        } else
        {
            // An fo of 0 means the trailer was absent on entry. A real offset is never 0 because
            // it is at least start + 3. The walk never tests bit 128, so it is still valid after
            // that bit was cleared.
            if (fo == 0)
            {
                int f = start;
                f += 3;
                f += varLongSizeAt(body, f);
                f += varIntSizeAt(body, f);
                if ((body[start + 1] & 64) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                if ((body[start + 1] & 32) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 8) == 0)
                    f += varLongSizeAt(body, f);
                if ((body[start + 1] & 4) == 0)
                    f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 16) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                fo = f;
            }
            int len = PageHandle.getStringSize(s);
            boolean usestr = false;
            // long strings are stored out of line and referenced by an 8-byte id
            if (len > getInlineLimit() / 5)
            {
                usestr = true;
                len = 8;
            }
            // Resize the trailer first so fo has exactly the room the new content needs before
            // anything is written.
            if (len < oldlen)
                removeRange(body, slot, fo, oldlen - len);
            else
            if (len > oldlen)
            {
                // insertGap returns true when the record no longer fitted and was moved. The old
                // page, body, slot and start are then stale. Only the trailer's distance from the
                // record start carries over, and it is reapplied to the new start.
                if (insertGap(body, slot, fo, len - oldlen))
                {
                    // the record was relocated; look it up again
                    int realoffset = fo - start;
                    // Resolve through getPage and getSlot rather than the old page. A forwarding
                    // entry is then followed again, since the moved record may itself sit behind
                    // one.
                    page = getPage();
                    body = page.getWritableBody();
                    slot = getSlot();
                    bodyofs = slotOffset(body, slot);
                    start = PageHandle.readShort(body, bodyofs);
                    bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                    if (bodylen <= 0)
                        throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
                    if (body[start] <= -127)
                    {
                        long ref;
                        if (body[start] == -128)
                            ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
                        else
                            ref = getLocalReference();
                        page = pageAt(ref);
                        body = page.getWritableBody();
                        slot = slotOf(ref);
                        assert slot < PageHandle.readShort(body, 27) : slot;
                        bodyofs = slotOffset(body, slot);
                        start = PageHandle.readShort(body, bodyofs);
                        bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                        assert bodylen > 0;
                    }
                    fo = start + realoffset;
                }
            }
            // If an out-of-line string already exists, its 8-byte id is kept and only the stored
            // text is replaced. Otherwise a new string is written and its id stored at fo.
            if (usestr)
                if (laststr != 0L)
                {
                    overwriteString(getSession(), getOwnerId(), laststr, s);
                } else
                {
                    long bsn = writeString(getSession(), getOwnerId(), s);
                    PageHandle.writeLong56(page.getWritableBody(), fo, bsn);
                }
            else
            {
                // Moving from an out-of-line string to inline text releases the old stored string.
                // Its 8 bytes were already resized to the inline length above, and the body is
                // fetched again before the inline write.
                if (laststr != 0L)
                {
                    releaseString(getSession(), getOwnerId(), laststr);
                    body = page.getWritableBody();
                }
                PageHandle.writeString(body, fo, s);
            }
        }
    }

    /**
     * Same steps as setTrailer without the writability check; readFields uses it while filling a
     * record built by readNode.
     */
    private void storeTrailer(String s) {
        PageHandle page = getPage();
        byte[] body = page.getWritableBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getWritableBody();
            slot = slotOf(ref);
            assert slot < PageHandle.readShort(body, 27) : slot;
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            assert bodylen > 0;
        }
        int fo = 0;
        int oldlen = 0;
        long laststr = 0L;
        if ((body[start + 1] & 128) != 0)
            body[start + 1] &= 127;
        else
        {
            // skip the preceding fields to reach the trailing string
            int f = start;
            f += 3;
            f += varLongSizeAt(body, f);
            f += varIntSizeAt(body, f);
            if ((body[start + 1] & 64) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            if ((body[start + 1] & 32) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 8) == 0)
                f += varLongSizeAt(body, f);
            if ((body[start + 1] & 4) == 0)
                f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            f += varLongSizeAt(body, f);
            if ((body[start + 1] & 16) == 0)
                f += varIntSizeAt(body, f) + readVarInt(body, f);
            f += varLongSizeAt(body, f);
            fo = f;
            int off = fo;
            int l = oldlen = start + bodylen - off;
            if (body[off] == 0 && l > 0)
                laststr = PageHandle.readLong56(body, off);
        }
        if (s == null)
        {
            body[start + 1] |= 128;
            if (oldlen != 0)
                removeRange(body, slot, fo, oldlen);
        } else
        {
            if (fo == 0)
            {
                int f = start;
                f += 3;
                f += varLongSizeAt(body, f);
                f += varIntSizeAt(body, f);
                if ((body[start + 1] & 64) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                if ((body[start + 1] & 32) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 8) == 0)
                    f += varLongSizeAt(body, f);
                if ((body[start + 1] & 4) == 0)
                    f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                f += varLongSizeAt(body, f);
                if ((body[start + 1] & 16) == 0)
                    f += varIntSizeAt(body, f) + readVarInt(body, f);
                f += varLongSizeAt(body, f);
                fo = f;
            }
            int len = PageHandle.getStringSize(s);
            boolean usestr = false;
            // long strings are stored out of line and referenced by an 8-byte id
            if (len > getInlineLimit() / 5)
            {
                usestr = true;
                len = 8;
            }
            if (len < oldlen)
                removeRange(body, slot, fo, oldlen - len);
            else
            if (len > oldlen)
            {
                if (insertGap(body, slot, fo, len - oldlen))
                {
                    // the record was relocated; look it up again
                    int realoffset = fo - start;
                    page = getPage();
                    body = page.getWritableBody();
                    slot = getSlot();
                    bodyofs = slotOffset(body, slot);
                    start = PageHandle.readShort(body, bodyofs);
                    bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                    if (bodylen <= 0)
                        throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
                    if (body[start] <= -127)
                    {
                        long ref;
                        if (body[start] == -128)
                            ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
                        else
                            ref = getLocalReference();
                        page = pageAt(ref);
                        body = page.getWritableBody();
                        slot = slotOf(ref);
                        assert slot < PageHandle.readShort(body, 27) : slot;
                        bodyofs = slotOffset(body, slot);
                        start = PageHandle.readShort(body, bodyofs);
                        bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
                        assert bodylen > 0;
                    }
                    fo = start + realoffset;
                }
            }
            if (usestr)
                if (laststr != 0L)
                {
                    overwriteString(getSession(), getOwnerId(), laststr, s);
                } else
                {
                    long bsn = writeString(getSession(), getOwnerId(), s);
                    PageHandle.writeLong56(page.getWritableBody(), fo, bsn);
                }
            else
            {
                if (laststr != 0L)
                {
                    releaseString(getSession(), getOwnerId(), laststr);
                    body = page.getWritableBody();
                }
                PageHandle.writeString(body, fo, s);
            }
        }
    }

    /**
     * Releases the out-of-line storage of every string field, in field order. The body is only
     * read; the record bytes themselves stay as they are.
     */
    public void clearChildren() {
        PageHandle page = getPage();
        byte[] body = page.getBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getBody();
            slot = slotOf(ref);
            assert slot < PageHandle.readShort(body, 27) : slot;
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            assert bodylen > 0;
        }
        // release the out-of-line storage of every long string field
        int f = start;
        f += 3;
        f += varLongSizeAt(body, f);
        f += varIntSizeAt(body, f);
        if ((body[start + 1] & 64) == 0)
        {
            // A length-prefixed string is a reference only when its length is nonzero and its
            // first content byte is 0. Such a reference must be exactly 8 bytes.
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                assert l == 8 : l;
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        // The release check above does not advance f, so the same field is skipped here
        // separately.
        if ((body[start + 1] & 64) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        if ((body[start + 1] & 32) == 0)
        {
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                assert l == 8 : l;
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        if ((body[start + 1] & 32) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        if ((body[start + 1] & 8) == 0)
            f += varLongSizeAt(body, f);
        if ((body[start + 1] & 4) == 0)
            f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        f += varLongSizeAt(body, f);
        if ((body[start + 1] & 16) == 0)
        {
            int off = f;
            int l = readVarInt(body, f);
            off += varIntSize(l);
            if (body[off] == 0 && l > 0)
            {
                assert l == 8 : l;
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
        if ((body[start + 1] & 16) == 0)
            f += varIntSizeAt(body, f) + readVarInt(body, f);
        f += varLongSizeAt(body, f);
        // The trailer has no length prefix, so its length is what remains of the record after f.
        if ((body[start + 1] & 128) == 0)
        {
            int off = f;
            int l = start + bodylen - off;
            if (body[off] == 0 && l > 0)
            {
                assert l == 8 : l;
                long bsn = PageHandle.readLong56(body, off);
                releaseString(getSession(), getOwnerId(), bsn);
            }
        }
    }

    /**
     * Writes the segment id, the three header bytes verbatim, then each field the flags mark
     * present. readNode and readFields read in exactly this order, so a field added here must be
     * added there at the same position.
     */
    public void serialize5(BinaryWriter _bwr) throws IOException {
        _bwr.writeString(findSegment().getId());
        PageHandle page = getPage();
        byte[] body = page.getBody();
        int slot = getSlot();
        int bodyofs = slotOffset(body, slot);
        int start = PageHandle.readShort(body, bodyofs);
        int bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
        if (bodylen <= 0)
            throw (new MinetraException(104, (new StringBuffer(getClass().getName())).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString()));
        // the record has been moved; follow the reference to its real location
        if (body[start] <= -127)
        {
            long ref;
            if (body[start] == -128)
                ref = getBaseLocation() + zigzagDecode(readVarLong(body, start + 1));
            else
                ref = getLocalReference();
            page = pageAt(ref);
            body = page.getBody();
            slot = slotOf(ref);
            assert slot < PageHandle.readShort(body, 27) : slot;
            bodyofs = slotOffset(body, slot);
            start = PageHandle.readShort(body, bodyofs);
            bodylen = PageHandle.readShort(body, bodyofs - 2) - start;
            assert bodylen > 0;
        }
        int f = start;
        int value1 = body[f];
        _bwr.writeByte((byte)value1);
        f++;
        int value2 = body[f];
        _bwr.writeByte((byte)value2);
        f++;
        int value3 = body[f];
        _bwr.writeByte((byte)value3);
        f++;
        long value4 = readName();
        _bwr.writeLong(value4);
        int value5 = getOptions();
        _bwr.writeInt(value5);
        if ((body[start + 1] & 64) == 0)
        {
            String value6 = readLibraryChild();
            _bwr.writeString(value6);
        }
        if ((body[start + 1] & 32) == 0)
        {
            String value7 = getDescription();
            _bwr.writeString(value7);
        }
        if ((body[start + 1] & 8) == 0)
        {
            HashedStringMap value8 = getVersionSpace();
            _bwr.writeNode(value8);
        }
        if ((body[start + 1] & 4) == 0)
        {
            ShortMapEntry value9 = createGrammarPool();
            _bwr.writeNode(value9);
        }
        NodeHandle value10 = getContainerInfo();
        _bwr.writeNode(value10);
        long value11 = getLastId();
        _bwr.writeLong(value11);
        if ((body[start + 1] & 16) == 0)
        {
            String value12 = getChildSegmentId();
            _bwr.writeString(value12);
        }
        LibraryVersionNode value13 = getNameBase();
        _bwr.writeNode(value13);
        if ((body[start + 1] & 128) == 0)
        {
            String value14 = getChildSegmentId2();
            _bwr.writeString(value14);
        }
        writeExtra(_bwr);
        serialize6(_bwr);
    }

    public MinetraCatalog readNode(BinaryInput deserializer) throws IOException {
        String segid = deserializer.readString();
        AbstractSegment seg = deserializer.lookupById(segid);
        // The three header bytes are copied unchanged into the new record; they decide which
        // optional fields follow in the stream.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        AbstractSession db = deserializer.getCatalog();
        // one byte per field present, as a first estimate of the record size
        int len = 3;
        len++;
        len++;
        if ((flags[1] & 64) == 0)
            len++;
        if ((flags[1] & 32) == 0)
            len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 8) == 0)
            len++;
        if ((flags[1] & 4) == 0)
            len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 16) == 0)
            len++;
        len++;
        // With all flags clear the estimate is 21 bytes, and with the five optional fields absent
        // it is 16. The trailer is never counted; storeTrailer inserts its bytes later.
        int pagetype = 3;
        PageHandle page = db.allocatePage(seg, pagetype);
        int slotnum = 0;
        // The flags must be in the body before readFields runs. The setters and storeTrailer
        // locate fields by walking the record with these flags.
        byte body[] = createBody(page, len, 3);
        int offset = slotOffset(body, slotnum);
        int start = PageHandle.readShort(body, offset);
        for (int i = 0; i < numflags; i++)
            body[start + i] = flags[i];

        MinetraCatalog ir = new MinetraCatalog(page, slotnum);
        // readFields is private to NodeRecord and private members are not inherited, so it must be
        // called through a NodeRecord-typed reference.
        NodeRecord pages = ir;
        pages.readFields(deserializer, flags);
        return ir;
    }

    private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
        deserializer.pushOwner(this);
        long value1 = deserializer.readLong();
        setCachedId(value1);
        int value2 = deserializer.readInt();
        setOptions(value2);
        if ((flags[1] & 64) == 0)
        {
            String value3 = deserializer.readString();
            setRawName(value3);
        }
        if ((flags[1] & 32) == 0)
        {
            String value4 = deserializer.readString();
            writeDescription(value4);
        }
        if ((flags[1] & 8) == 0)
        {
            // Each node field starts with a type byte, where -128 means null. Any other value
            // selects the class through a prototype created on no page, whose readFrom builds the
            // actual node.
            int type = deserializer.readByte();
            HashedStringMap value5;
            if (type == -128)
            {
                value5 = null;
            } else
            {
                HashedStringMap delegee = HashedStringMap.create((PageHandle) null, 0, type);
                value5 = delegee.readFrom(deserializer);
            }
            writeIndexList(value5);
        }
        if ((flags[1] & 4) == 0)
        {
            int type = deserializer.readByte();
            ShortMapEntry value6;
            if (type == -128)
            {
                value6 = null;
            } else
            {
                ShortMapEntry delegee = ShortMapEntry.create((PageHandle) null, 0, type);
                value6 = delegee.readFrom(deserializer);
            }
            setLibraryChild(value6);
        }
        int type = deserializer.readByte();
        NodeHandle value7;
        if (type == -128)
        {
            value7 = null;
        } else
        {
            NodeHandle delegee = NodeHandle.create((PageHandle) null, 0, type);
            value7 = delegee.readFrom(deserializer);
        }
        writeDatabase(value7);
        long value8 = deserializer.readLong();
        setLastId(value8);
        if ((flags[1] & 16) == 0)
        {
            String value9 = deserializer.readString();
            writeChildSegmentId(value9);
        }
        int type2 = deserializer.readByte();
        LibraryVersionNode value10;
        if (type2 == -128)
        {
            value10 = null;
        } else
        {
            LibraryVersionNode delegee = LibraryVersionNode.create((PageHandle) null, 0, type2);
            value10 = delegee.readFrom(deserializer);
        }
        writeNameBase(value10);
        // The trailer is read last, matching serialize5, and goes through storeTrailer rather than
        // setTrailer.
        if ((flags[1] & 128) == 0)
        {
            String value11 = deserializer.readString();
            storeTrailer(value11);
        }
        readExtra(deserializer);
        deserialize6(deserializer);
        deserializer.popOwner();
    }

    /**
     * All three entry points build the same MinetraCatalog record through readNode.
     */
    public LibraryImpl readLibrary(BinaryInput deserializer) throws IOException {
        return readNode(deserializer);
    }

    public PageNode readPageNode(BinaryInput deserializer) throws IOException {
        return readNode(deserializer);
    }

    public StoredObject readStoredObject(BinaryInput deserializer) throws IOException {
        return readNode(deserializer);
    }
}
