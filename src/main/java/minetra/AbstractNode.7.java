package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

// Page-backed node storage: setting and releasing the string values kept in a node's record,
// and the serialization and deserialization of the node's fields.
public abstract class AbstractNode extends MinetraDocument {
    /**
     * Assertions in this class follow the assertion status of the class named here, read once when
     * the class is loaded.
     */
    public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/anh").desiredAssertionStatus();

    public void setValue(String value)
    {
        // The write check comes first, before any page data is taken for update.
        checkWritable(); 
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        // An empty or inverted byte range for the slot is reported as an MinetraException rather
        // than parsed.
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        // the record has moved to another slot; follow the forward reference
        if(data[start] <= -127)
        {
            long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0x0L;
        // Flag bit 8 of the third flag byte marks the trailing value as absent. In that case it is
        // cleared here and fo and oldlen stay 0, so fo == 0 means no offset has been computed yet.
        // A real offset is always at least start + 3.
        if((data[start + 2] & 8) != 0)
            data[start + 2] &= 0xfffffff7;
        else
        {
            // This walk must skip the fields in exactly the order used by releaseLargeStrings,
            // serialize2, deserialize13 and deserializeFields. A clear flag bit means the field is
            // present, and optional strings are skipped as a length varint plus that many bytes.
            // Changing the record layout means changing all of these together.
            int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if((data[start + 1] & 0x10) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if((data[start + 1] & 8) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x20) == 0)
                fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x10) == 0)
                fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 1] & 0x20) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 4) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if((data[start + 1] & 2) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 0x40) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			if((data[start + 1] & 0x80) == 0)
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            // The trailing value has no length prefix. It runs from fo to the record end, so its
            // length is end minus fo.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            // A non-empty value whose first byte is zero is taken as the id of a string stored
            // outside the record, and that id is kept so it can be reused or released below.
            if(data[stringstart] == 0 && stringlength > 0)
                wasBigString = PageHandle.readLong56(data, stringstart);
        }
        if(value == null)
        {
            // Null is stored by setting the absent flag alone, and any bytes the previous value
            // held are removed from the record.
            data[start + 2] |= 8;
            if(oldlen != 0)
                removeRange(data, slot, fo, oldlen);
        } else
        {
            if(fo == 0)
            {
		        int fs = start;
				fs += 3;
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if((data[start + 1] & 0x10) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if((data[start + 1] & 8) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x20) == 0)
                    fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x10) == 0)
                    fs += varLongSizeAt(data, fs);
				fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if((data[start + 1] & 0x20) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fs += varIntSizeAt(data, fs);
                if((data[start + 1] & 4) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if((data[start + 1] & 2) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				fs += varLongSizeAt(data, fs);
                if((data[start + 2] & 0x40) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				if((data[start + 1] & 0x80) == 0)
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                fo = fs;
            }
            int len = PageHandle.getStringSize(value);
            boolean bigString = false;
            // large strings are stored apart and referenced by an 8-byte id
            if(len > getBlockSize() / 9)
            {
                bigString = true;
                len = 8;
            }
            // Shrinking removes the surplus bytes at fo. For example, an old length of 20 and a
            // new length of 8 removes 12 bytes. Growing opens a gap of len - oldlen bytes instead.
            if(len < oldlen)
                removeRange(data, slot, fo, oldlen - len);
            else
            if(len > oldlen && insertGap(data, slot, fo, len - oldlen))
            {
                // A true result from insertGap is handled by re-reading the node's page and slot
                // from scratch, because the record may no longer sit in the data array or at the
                // start offset held so far. Only the distance of the value from the record start
                // is kept. For example, fo 40 with start 30 gives 10, and a new start of 200 puts
                // fo at 210.
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForUpdate();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = PageHandle.readShort(data, offset);
                end = PageHandle.readShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
                if(data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
                    slotpage = loadPage(refps);
                    data = slotpage.getDataForUpdate();
                    slot = slotOf(refps);
                    if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                        throw new AssertionError(slot);
                    offset = slotOffset(data, slot);
                    start = PageHandle.readShort(data, offset);
                    end = PageHandle.readShort(data, offset - 2);
                    if(!assertionsDisabled && end <= start)
                        throw new AssertionError();
                }
                fo = start + relative;
            }
            if(bigString)
            {
                // An existing out-of-record string is overwritten under its old id, so the 8 id
                // bytes already at fo stay valid. Otherwise a new string is written and its id is
                // stored at fo.
                if(wasBigString != 0x0L)
                    overwriteString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = writeString(getSession(), getOwnerId(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
                }
            } else
            {
                // The value moves back into the record, so the old outside string is released
                // first. The data array is then fetched again before the write.
                if(wasBigString != 0x0L)
                {
                    releaseString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForUpdate();
                }
                PageHandle.writeString(data, fo, value);
            }
        }
    }

    /**
     * Walks the same layout as setValue and releases every optional string stored outside the
     * record, including the trailing value. It only reads page data and does not change the record
     * bytes.
     */
    public void releaseLargeStrings() {
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
			long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if((data[start + 1] & 0x10) == 0)
        {
			// Each string field is inspected before fs moves past it. An out-of-record entry must
			// hold exactly 8 bytes.
			int stringstart = fs;
            int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
			if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x10) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 8) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 8) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x20) == 0)
            fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x10) == 0)
            fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if((data[start + 1] & 0x20) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x20) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        fs += varIntSizeAt(data, fs);
        if((data[start + 1] & 4) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 4) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if((data[start + 1] & 2) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 2) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		fs += varLongSizeAt(data, fs);
        if((data[start + 2] & 0x40) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 2] & 0x40) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		if((data[start + 1] & 0x80) == 0)
        {
	        int stringstart = fs;
	        int stringlength = readVarInt(data, fs);
			stringstart += varIntSize(stringlength);
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
        if((data[start + 1] & 0x80) == 0)
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // The trailing value has no length prefix, so its length is taken from the record end.
        if((data[start + 2] & 8) == 0)
        {
	        int stringstart = fs;
	        int stringlength = end - stringstart;
	        if(data[stringstart] == 0 && stringlength > 0)
            {
                if(!assertionsDisabled && stringlength != 8)
                    throw new AssertionError(stringlength);
                long stringId = PageHandle.readLong56(data, stringstart);
                releaseString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the segment id, the three flag bytes, and then the present fields in record order.
     * deserializeFields reads them back in this same order, so the two must change together.
     */
    public void serialize2(BinaryWriter serializer)
        throws IOException
    {
        serializer.writeString(getSegment().getId());
		PageHandle slotpage = this.getPage();
        byte[] data = slotpage.readData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
			long refps = data[start] == -128 ? getBaseId() + zigzagDecode(readVarLong(data, start + 1)) : getStoredRef();
            slotpage = loadPage(refps);
            data = slotpage.readData();
            slot = slotOf(refps);
            if(!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
                throw new AssertionError(slot);
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(!assertionsDisabled && end <= start)
                throw new AssertionError();
        }
        int fs = start;
        int flags0 = data[fs];
        serializer.writeByte((byte) flags0);
        fs++;
        int flags1 = data[fs];
        serializer.writeByte((byte) flags1);
        fs++;
        int flags2 = data[fs];
		// The trailing value is never written to the stream, so the copied flags mark it absent
		// and the rebuilt record is sized without it.
		flags2 |= 8;
		serializer.writeByte((byte) flags2);
        fs++;
        long nodeId = this.getNodeId();
		serializer.writeLong(nodeId);
		int options = this.getOptions();
		serializer.writeInt(options);
		if((data[start + 1] & 0x10) == 0)
        {
	        String name = this.readStringValue();
			serializer.writeString(name);
		}
		if((data[start + 1] & 8) == 0)
        {
	        String description = this.getDescription();
			serializer.writeString(description);
		}
		if((data[start + 2] & 0x20) == 0)
        {
	        HashedStringMap versionSpace = this.getVersionSpace();
			serializer.writeValue(versionSpace);
		}
		if((data[start + 2] & 0x10) == 0)
        {
	        ShortMapEntry ref = this.getShortMapEntry();
			serializer.writeValue(ref);
		}
		NodeHandle handle = this.getContainerInfo();
		serializer.writeValue(handle);
		if((data[start + 1] & 0x20) == 0)
        {
	        String encoding = this.getEncoding();
			serializer.writeString(encoding);
		}
		int count = this.getCount();
		serializer.writeInt(count);
		if((data[start + 1] & 4) == 0)
        {
	        String text = this.getText();
			serializer.writeString(text);
		}
		if((data[start + 1] & 2) == 0)
        {
	        String stringValue = this.getStringValue();
			serializer.writeString(stringValue);
		}
		if((data[start + 2] & 0x40) == 0)
        {
	        String stringValue2 = this.getStringValue2();
			serializer.writeString(stringValue2);
		}
		if((data[start + 1] & 0x80) == 0)
        {
	        String stringValue22 = this.getStringValue22();
			serializer.writeString(stringValue22);
		}	    
        int encodedLength = this.getEncodedLength();
        serializer.writeInt(encodedLength);
        writeExtra(serializer);
        writeTail(serializer);
    }

    /**
     * Rebuilds the node as a SchemaDocument in slot 0 of a new page in the segment named by the
     * stream. The record is sized from the flags before any field is read.
     */
    public SchemaDocument deserialize13(BinaryInput deserializer)
        throws IOException
    {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.lookupById(segmentId);
        int flagCount = 3;
        byte[] flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++)
		{
			flags[i] = deserializer.readByte();
		}
		AbstractSession session = deserializer.getCatalog();
        // number of fields present in the record, as given by the flags
        int len = 3;
		len++;
		len++;
		if((flags[1] & 0x10) == 0)
			len++;
		if((flags[1] & 8) == 0)
            len++;
		len++;
		len++;
        len++;
        if((flags[2] & 0x20) == 0)
			len++;
		if((flags[2] & 0x10) == 0)
			len++;
        len++;
        len++;
        len++;
        len++;
        if((flags[1] & 0x20) == 0)
            len++;
        len++;
        if((flags[1] & 4) == 0)
            len++;
        if((flags[1] & 2) == 0)
            len++;
        len++;
		if((flags[2] & 0x40) == 0)
            len++;
        if((flags[1] & 0x80) == 0)
            len++;
        len++;
        len++;
		int pageType = 3;
		PageHandle page = session.openPage(segment, pageType);
		int slot = 0;
		byte[] data = initPage(page, len, 5);
		int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
		// The flags are copied into the new record before deserializeFields runs, so the record
		// carries the same optional-field layout the stream was written with.
		for (int i = 0; i < flagCount; i++)
		{
                data[start + i] = flags[i];
		}
		SchemaDocument object = new SchemaDocument(page, slot);
		AbstractNode node = object;
        node.deserializeFields(deserializer, flags);
		return object;
    }

    /**
     * Reads fields in the order serialize2 writes them. A type byte of -128 stands for a null
     * object value.
     */
    private void deserializeFields(BinaryInput deserializer, byte[] flags)
        throws IOException
    {
        // Each beginNode call is paired with the popOwner call at the end of this method.
        deserializer.beginNode(this);
        long cachedId = deserializer.readLong();
		this.setCachedId(cachedId);
		int sizedInt = deserializer.readInt();
		this.setSizedIntValue(sizedInt);
        if ((flags[1] & 0x10) == 0)
		{
			String name = deserializer.readString();
			this.checkName(name);
		}
		if ((flags[1] & 8) == 0)
		{
			String description = deserializer.readString();
			this.updateDescription(description);
		}
		if ((flags[2] & 0x20) == 0)
		{
			int type = deserializer.readByte();
			HashedStringMap indexes;
			if(type == -128)
				indexes = null;
			else {
				HashedStringMap dummy = HashedStringMap.forType((PageHandle)null, 0, type);
				indexes = dummy.readFrom(deserializer);
			}
			this.updateNextRef(indexes);
		}
		if ((flags[2] & 0x10) == 0)
		{
			int type = deserializer.readByte();
			ShortMapEntry ref;
			if(type == -128)
				ref = null;
			else {
				ShortMapEntry dummy = ShortMapEntry.forType((PageHandle)null, 0, type);
				ref = dummy.readFrom(deserializer);
			}
			this.setRef(ref);
		}
		int type = deserializer.readByte();
		NodeHandle handle;
		if(type == -128)
			handle = null;
		else {
			NodeHandle dummy = NodeHandle.forType((PageHandle)null, 0, type);
			handle = dummy.readFrom(deserializer);
		}
		this.writeReference(handle);
		if ((flags[1] & 0x20) == 0)
		{
			String encoding = deserializer.readString();
			this.writeEncoding(encoding);
		}
		int count = deserializer.readInt();
		this.writeCount(count);
		if ((flags[1] & 4) == 0)
		{
			String text = deserializer.readString();
			this.writeText2(text);
		}
		if ((flags[1] & 2) == 0)
		{
			String stringValue = deserializer.readString();
			this.writeStringValue2(stringValue);
		}
		if ((flags[2] & 0x40) == 0)
		{
			String stringValue2 = deserializer.readString();
			this.setStringValue3(stringValue2);
		}
		if ((flags[1] & 0x80) == 0)
		{
			String stringValue22 = deserializer.readString();
			this.setFlaggedStringAlt(stringValue22);
		}
		int internalCount = deserializer.readInt();
		this.setCountInternal(internalCount);
        readExtra(deserializer);
        readTail(deserializer);
        deserializer.popOwner();
    }

    /**
     * All three deserialization entry points produce the same SchemaDocument.
     */
    public MinetraDocument deserializeDocument(BinaryInput deserializer)
        throws IOException
    {
        return deserialize13(deserializer);
    }

    public PersistentObject deserializeObject(BinaryInput deserializer)
        throws IOException
    {
        return deserialize13(deserializer);
    }

    public PersistentValue deserializeValue(BinaryInput deserializer)
        throws IOException
    {
        return deserialize13(deserializer);
    }

}
