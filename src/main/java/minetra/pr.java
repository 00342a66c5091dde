package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

public abstract class pr
    extends AbstractNodeDocument
{
    /**
     * Computed once per class load from the class's desired assertion status. When true, every
     * `AssertionError` check below is skipped, but the `MinetraException` 104 checks still run.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr").desiredAssertionStatus();


    /**
     * Replaces the string field of this node's record, inline or as a big string, resizing the
     * record in place. The field-offset walk below is repeated in every accessor of this class, so
     * a layout change must be made identically in each copy.
     */
    public void setStringValue(String value)
    {
        checkWritable();
       PageHandle p;
       byte databp[];
       int slot;
        p = getRecordPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        // The slot directory holds the record start at `slotdir` and its end two bytes below. The
        // record occupies [nstart, nstop), so nstop <= nstart means the slot holds no record.
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Bytes are signed, so <= -127 matches exactly the marker values -128 and -127. -128 is
        // followed by a delta varlong relative to this node's address; -127 is resolved through
        // `getForwardAddress()`.
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
            p = pageOf(addr);
            databp = p.getDataForUpdate();
            slot = slotOf(addr);
            // The short at page offset 27 is compared as an upper bound for slot numbers. This
            // check on the forwarded page exists only as an assertion, unlike the 104 check on the
            // first page.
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
        // Bit 8 of the first flag byte set means the string field is absent. Clearing it here is
        // undone at the null branch below, so an absent field stays absent when value is null.
        if((databp[nstart + 1] & 8) != 0)
        {
       databp[nstart + 1] &= ~8;
        } else
        {
            // Skips the header (3 bytes: marker and two flag bytes), then the fields before the
            // string. Set bits 0x40, 0x20, 0x80 and 0x10 of byte nstart+1 and 0x40, 0x20 of byte
            // nstart+2 each mean the guarded field is not stored.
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
            int olllength = lengthPrefixSizeFor(stringlength);
            int stringstart = fstart + olllength;
            // A zero first content byte is read as an out-of-line string whose 8-byte id follows
            // the length prefix.
            boolean nullstring = databp[stringstart] == 0;
            // nleng counts the prefix and the content together. It is the number of bytes the
            // field occupies now, 0 when it is absent.
            nleng = olllength + stringlength;
            // The stringlength > 0 guard keeps an empty inline string from being taken for a big
            // string. With length 0, stringstart points past the field.
            if(nullstring && stringlength > 0)
                wasbigstring = PageHandle.readLong(databp, stringstart);
        }
        if(value == null)
        {
       // A null value marks the field absent and removes it entirely, prefix included. An existing
       // big string id in it is not passed to `deleteBigString` on this path.
       databp[nstart + 1] |= 8;
            if(nleng != 0)
            {
       shrinkRecord(databp, slot, fstart, nleng);
            }
            return;
        }
        boolean nullstring;
        // fstart == 0 can only mean the field was absent, since a present field starts at least 3
        // bytes past nstart. The offset is then found by the same walk, which now lands where the
        // field is to be inserted.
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
        // Strings longer than a seventh of the page go out of line, and only an 8-byte id is kept
        // in the record. With a 4096-byte page the limit is 585 bytes, so a 600-byte string takes
        // the prefix for length 8 plus 8 bytes.
        if(utf8length > getPageSize() / 7)
        {
            nullstring = true;
            utf8length = 8;
        } else
        {
            nullstring = false;
        }
        int stringlength = utf8length;
        int stringlengthlength = lengthPrefixSizeFor(stringlength);
        utf8length += stringlengthlength;
        // Compares the new total size (prefix plus content) with the old. For example, an old
        // field of 11 bytes and a new one of 5 removes 6 bytes at fstart. Equal sizes are
        // overwritten in place without resizing.
        if(utf8length < nleng)
        {
            shrinkRecord(databp, slot, fstart, nleng - utf8length);
        } else
        if(utf8length > nleng)
        {
            // When `growRecord` returns true, the held buffer, slot and offsets are not used
            // again. The record is located from scratch, following a forward if present, and the
            // field keeps its distance from the record start.
            if(growRecord(databp, slot, fstart, utf8length - nleng))
            {
                int fstoff = fstart - nstart;
                p = getRecordPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
        // The length is written before fstart moves past the prefix. For a big string this length
        // is 8, the size of the id.
        writeLength(databp, fstart, stringlength);
        fstart += stringlengthlength;
        if(nullstring)
        {
            // An existing big string is updated under its old id, so the id already in the record
            // stays valid and is not rewritten.
            if(wasbigstring != 0L)
            {
                updateBigString(getSegment(), getTransaction(), wasbigstring, value);
            } else
            {
                long stringid = storeBigString(getSegment(), getTransaction(), value);
                // Writes through a buffer fetched after `storeBigString` rather than the databp
                // held from before that call.
                PageHandle.writeLong(p.getDataForUpdate(), fstart, stringid);
            }
        } else
        {
            if(wasbigstring != 0L)
            {
                // A string that now fits inline replaces an out-of-line one, whose storage is
                // released first. The buffer is fetched again before the inline write.
                deleteBigString(getSegment(), getTransaction(), wasbigstring);
                databp = p.getDataForUpdate();
            }
            PageHandle.writeUtf8(databp, fstart, value);
        }
    }



    /**
     * Same steps as `setStringValue` without the `checkWritable` call.
     */
    private void writeStringValue(String value)
    {
      PageHandle p;
      byte databp[];
      int slot;
        p = getRecordPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
            int olllength = lengthPrefixSizeFor(stringlength);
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
       shrinkRecord(databp, slot, fstart, nleng);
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
        int stringlengthlength = lengthPrefixSizeFor(stringlength);
        utf8length += stringlengthlength;
        if(utf8length < nleng)
        {
            shrinkRecord(databp, slot, fstart, nleng - utf8length);
        } else
        if(utf8length > nleng)
        {
            if(growRecord(databp, slot, fstart, utf8length - nleng))
            {
                int fstoff = fstart - nstart;
                p = getRecordPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
                updateBigString(getSegment(), getTransaction(), wasbigstring, value);
            } else
            {
                long stringid = storeBigString(getSegment(), getTransaction(), value);
                PageHandle.writeLong(p.getDataForUpdate(), fstart, stringid);
            }
        } else
        {
            if(wasbigstring != 0L)
            {
                deleteBigString(getSegment(), getTransaction(), wasbigstring);
                databp = p.getDataForUpdate();
            }
            PageHandle.writeUtf8(databp, fstart, value);
        }
    }

    /**
     * Returns the version record linked from this node, or null when none is stored.
     */
    public LibraryVersion getVersion()
    {
        checkReadable();
        checkValid();
        PageHandle p;
        byte databp[];
        int slot;
        p = getRecordPage();
        databp = p.readData();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
        // The string field is skipped only when present (bit 8 clear), so the version address
        // follows it directly or takes its place.
        if((databp[nstart + 1] & 8) == 0)
            fs += lengthPrefixSize(databp, fs) + readLength(databp, fs);
        // A stored 0 means no version. Any other value is an encoded delta from this node's
        // address.
        long versionRecordAddress = readVarLong(databp, fs);
        if(versionRecordAddress == 0L)
        {
            return null;
        } else
        {
            long delta = decodeDelta(versionRecordAddress);
            long addr = getAddress() + delta;
            p = pageOf(addr);
            slot = slotOf(addr);
            return LibraryVersion.fromSlot(p, slot);
        }    
    }

    /**
     * Stores the version link as a delta varlong after the string field, resizing the record when
     * the encoded size changes.
     */
    public void setVersion(LibraryVersion value)
    {
        checkWritable();
        PageHandle p;
        byte databp[];
        int slot;
        p = getRecordPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
        // Byte size of the currently stored varlong. The new value's size comes from
        // `varLongSize`, and the two decide between shrink, grow or overwrite in place.
        nleng = varLongLength(databp, fstart);
        long addr;
        if(value == null)
        {
            // 0 is the value `getVersion` reads as no version.
            addr = 0L;
        } else
        {
            // The link is stored relative to this node, so it stays the same when both records
            // keep their distance. A zero delta would point the node at itself, which the
            // assertion excludes.
            long delta = value.getAddress() - getAddress();
            if(!assertionsDisabled && delta == 0L)
                throw new AssertionError(delta);
            addr = encodeDelta(delta);
        }
        int valueleng = varLongSize(addr);
        if(valueleng < nleng)
        {
            shrinkRecord(databp, slot, fstart, nleng - valueleng);
        } else
        if(valueleng > nleng)
        {
            // Same re-location after a grow as in `setStringValue`. The forward target goes into a
            // separate variable so that addr, the value still to be written, is kept.
            if(growRecord(databp, slot, fstart, valueleng - nleng))
            {
                int fstoff = fstart - nstart;
                p = getRecordPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long forward = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
        // Only written after any resize, since the write assumes the field has exactly
        // `varLongSize(addr)` bytes.
        writeVarLong(databp, fstart, addr);
    }

    public void attachVersion(LibraryVersion value)
    {
        // Same as setVersion, without the initial write check.
        PageHandle p;
        byte databp[];
        int slot;
        p = getRecordPage();
        databp = p.getDataForUpdate();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
            long delta = value.getAddress() - getAddress();
            if(!assertionsDisabled && delta == 0L)
                throw new AssertionError(delta);
            addr = encodeDelta(delta);
        }
        int valueleng = varLongSize(addr);
        if(valueleng < nleng)
        {
            shrinkRecord(databp, slot, fstart, nleng - valueleng);
        } else
        if(valueleng > nleng)
        {
            if(growRecord(databp, slot, fstart, valueleng - nleng))
            {
                int fstoff = fstart - nstart;
                p = getRecordPage();
                databp = p.getDataForUpdate();
                slot = getSlot();
                slotdir = slotDirectoryOffset(databp, slot);
                nstart = PageHandle.readShort(databp, slotdir);
                nstop = PageHandle.readShort(databp, slotdir - 2);
                if(nstop <= nstart)
                    throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
                if(databp[nstart] <= -127)
                {
                    long forward = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
     * Reads the value stored after the version address, which runs to the record end with no
     * length prefix. Bit 0x80 of the second flag byte set returns null without reading it.
     */
    public String getStringValue2()
    {
        checkReadable();
        checkValid();
        PageHandle p;
        byte databp[];
        int slot;
        p = getRecordPage();
        databp = p.readData();
        slot = getSlot();
        int slotdir = slotDirectoryOffset(databp, slot);
        int nstart = PageHandle.readShort(databp, slotdir);
        int nstop = PageHandle.readShort(databp, slotdir - 2);
        if(nstop <= nstart)
            throw new MinetraException(104, (new StringBuffer()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // Check if this is a forward
        if(databp[nstart] <= -127)
        {
            long addr = databp[nstart] != -128 ? getForwardAddress() : getAddress() + decodeDelta(readVarLong(databp, nstart + 1));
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
        // Skips the version address, which is always present in this layout, even when it is 0.
        fs += varLongLength(databp, fs);
        // The record end bounds the value, so inline content is everything from fs up to nstop.
        int stringend = nstop;
        // A zero first byte marks a big string stored outside the record
        if(databp[fs] == 0 && stringend > fs)
        {
            // A big string here is exactly the 8-byte id and nothing after it.
            if(!assertionsDisabled && stringend - fs != 8)
                throw new AssertionError();
            long stringid = PageHandle.readLong(databp, fs);
            return readBigString(getSegment(), stringid);
        } else
        {
            return PageHandle.readUtf8(databp, fs, stringend);
        }
    }
}
