package minetra;

import com.minetra.error.MinetraException;

/**
 * Accessors for one slotted page record. Each method finds the record's slot, follows a one-step
 * redirect when the slot holds a reference, then walks the variable-length fields in a fixed
 * order: a 3-byte head whose second byte holds flags, a varlong, a varint, an optional
 * length-prefixed field (absent when flag 0x40 is set), the description (absent when flag 0x20 is
 * set), the reference read by getLibrary, and the parent reference. Any change to that order must
 * be made in every method here.
 */
public abstract class NodeRecord extends LibraryImpl {

	public String getDescription()
	{
		checkReadable();
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		// The slot entry holds the record start at offset and its end two bytes before it. An end
		// not past the start means an empty or broken slot, which is reported as error 104.
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		// Only the first bytes -128 and -127 mark a redirect. For -128, a zigzag varlong delta
		// follows, relative to this object's id. For -127, the target comes from getStoredId. Only
		// one hop is followed.
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			// The slot found through a redirect must be below the short stored at byte 27 of the
			// target page.
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
		// Returns null, not an empty string, when the null flag is set.
		if ((data[start+1] & 0x20)!=0) return null;//no description
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data,fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		int stringlength=readVarInt(data,fs);
		fs+=varIntSize(stringlength);//use length byte(s)
		int stringend=fs+stringlength;
		// A first byte of zero with a non-empty value marks an 8-byte string-table id rather than
		// inline text. An inline description must therefore never begin with a zero byte.
		if (data[fs]==0&&stringend>fs)
		{//long string
			assert stringend-fs==8;//string table id
			long stringId=PageHandle.readLong56(data,fs);
			return readString(getNameBase(),stringId);
		}
		else
		{
			return PageHandle.readString(data,fs,stringend);
		}
	}

	/**
	 * Replaces the description in place and shifts the following fields. Writing null sets the
	 * flag and removes the old bytes. Values longer than a fifth of the inline limit go to the
	 * string table, and the record then keeps only their id.
	 */
	public void setDescription(String value)
	{
		checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
        int oldlen=0;
        int fo=0;
        long wasBigString=0;
		// If the flag was already set, it is cleared here. oldlen stays 0 and fo is found below. A
		// null value sets the flag again, so the record ends up as before.
		if ((data[start+1] & 0x20)!=0)
        {
            data[start+1]&=~0x20;//turn off the null flag
        }
        else
        {
			int fs=start;//scan fixed fields
			fs+=3;
			fs+=varLongSizeAt(data, fs);
			fs+=varIntSizeAt(data, fs);
			if ((data[start+1]&0x40)==0)
			{//skip optional length-prefixed field
				fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
			}
            fo=fs;
            int stringlength=readVarInt(data,fo);
            int stringlengthlength=varIntSize(stringlength);
            int stringstart=fo+stringlengthlength;
            // oldlen counts the length prefix as well as the value, so it matches len computed
            // below. An 11-byte inline value with a 1-byte prefix gives 12.
            oldlen=stringlengthlength+stringlength;
            if (data[stringstart]==0&&stringlength>0)
            {//remember existing long string
                wasBigString=PageHandle.readLong56(data,stringstart);
            }
        }
        if (value==null)
        {
            data[start+1]|=0x20;//set the null flag
            // Only a present description has bytes to remove. When the flag was set before, oldlen
            // is 0 and nothing is removed.
            if (oldlen!=0) removeRange(data, slot, fo, oldlen);//remove the old contents
        }
        else
		{
			if (fo==0)
			{//not yet scanned the string value part offset
				int fs=start;//scan fixed fields
				fs+=3;
				fs+=varLongSizeAt(data, fs);
				fs+=varIntSizeAt(data, fs);
				if ((data[start+1]&0x40)==0)
				{//skip optional length-prefixed field
					fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
				}
				fo=fs;
			}
        	int len=PageHandle.getStringSize(value);
			boolean bigString=false;
			// With an inline limit of 1000, strings over 200 bytes are stored in the string table.
			// That limit is a divisor, so a limit below 5 sends every non-empty string to the
			// table.
			if (len>getInlineLimit()/5)
			{//if long store in string table
				bigString=true;
				len=8;//string table id is stored inline instead
			}
    		int stringlength=len;
        	int stringlengthlength=varIntSize(stringlength);
        	len+=stringlengthlength;
            // Only the size difference is removed or inserted at fo. The new prefix and value then
            // overwrite the bytes at fo. Sizes must include the prefix on both sides, or later
            // fields are shifted wrongly.
            if (len<oldlen)
			{//shrink
				removeRange(data, slot, fo, oldlen-len);
			}
			else if (len>oldlen)
			{//grow
				// The offset within the record is kept across the move. If fo was 112 with start
				// at 100, relative is 12. A new start of 300 then gives fo 312. relative must be
				// taken before start is read again.
				if (insertGap(data, slot, fo, len-oldlen))
				{//record may have moved, locate it again
					int relative=fo-start;
					slotpage=getSlotPage();
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=getSlot();
					offset=slotOffset(data,slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
					if (data[start]<=-127)
					{
						long refPosition;
						if (data[start]==-128)
						{
							long statId=getObjectId();
							long refId=readVarLong(data,  start+1);
							refId=zigzagDecode(refId);
							refId+=statId;
							refPosition=refId;
						}
						else
						{
							refPosition=getStoredId();
						}
						slotpage=pageAt(refPosition);
						data=slotpage.getDataForUpdate();//slotpage changes!
						slot=slotOf(refPosition);
						assert slot<PageHandle.readShort(data, 27) : slot;
						offset=slotOffset(data, slot);
						start=PageHandle.readShort(data, offset);
						end=PageHandle.readShort(data, offset-2);
						assert end>start;
					}
					fo=start+relative;
				}
			}
			writeVarInt(data,fo,stringlength);
			fo+=stringlengthlength;
            if (bigString)
			{//write to string table instead of inline
                // An existing table entry is overwritten in place. Its id does not change, so the
                // 8 id bytes already in the record are left as they are.
                if (wasBigString!=0)
				{//reuse the existing string table entry
                    overwriteString(getNameBase(),getVersionSpace(),wasBigString,value);
                }
                else
				{
                    wasBigString=writeString(getNameBase(), getVersionSpace(), value);
                    // The buffer is taken from slotpage again after the string-table call, instead
                    // of reusing data.
                    PageHandle.writeLong56(slotpage.getDataForUpdate(),fo,wasBigString);
                }
            }
            else
			{//store inline
                // The table entry is released before the inline text is written. The buffer is
                // then fetched again, because the write below goes into it.
                if (wasBigString!=0)
				{//drop the old string table entry
                    releaseString(getNameBase(),getVersionSpace(),wasBigString);
					data=slotpage.getDataForUpdate();
                }
				PageHandle.writeString(data,fo,value);
            }
        }
	}

	//like setDescription, without the write check
	private void writeDescription(String value) {
		// Same steps as setDescription without checkWritable. Both copies must change together if
		// the record layout changes.
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
        int oldlen=0;
        int fo=0;
        long wasBigString=0;
		if ((data[start+1] & 0x20)!=0)
        {
            data[start+1]&=~0x20;//turn off the null flag
        }
        else
        {
			int fs=start;//scan fixed fields
			fs+=3;
			fs+=varLongSizeAt(data, fs);
			fs+=varIntSizeAt(data, fs);
			if ((data[start+1]&0x40)==0)
			{//skip optional length-prefixed field
				fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
			}
            fo=fs;
            int stringlength=readVarInt(data,fo);
            int stringlengthlength=varIntSize(stringlength);
            int stringstart=fo+stringlengthlength;
            oldlen=stringlengthlength+stringlength;
            if (data[stringstart]==0&&stringlength>0)
            {//remember existing long string
                wasBigString=PageHandle.readLong56(data,stringstart);
            }
        }
        if (value==null)
        {
            data[start+1]|=0x20;//set the null flag
            if (oldlen!=0) removeRange(data, slot, fo, oldlen);//remove the old contents
        }
        else
		{
			if (fo==0)
			{//not yet scanned the string value part offset
				int fs=start;//scan fixed fields
				fs+=3;
				fs+=varLongSizeAt(data, fs);
				fs+=varIntSizeAt(data, fs);
				if ((data[start+1]&0x40)==0)
				{//skip optional length-prefixed field
					fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
				}
				fo=fs;
			}
        	int len=PageHandle.getStringSize(value);
			boolean bigString=false;
			if (len>getInlineLimit()/5)
			{//if long store in string table
				bigString=true;
				len=8;//string table id is stored inline instead
			}
    		int stringlength=len;
        	int stringlengthlength=varIntSize(stringlength);
        	len+=stringlengthlength;
            if (len<oldlen)
			{//shrink
				removeRange(data, slot, fo, oldlen-len);
			}
			else if (len>oldlen)
			{//grow
				if (insertGap(data, slot, fo, len-oldlen))
				{//record may have moved, locate it again
					int relative=fo-start;
					slotpage=getSlotPage();
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=getSlot();
					offset=slotOffset(data,slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
					if (data[start]<=-127)
					{
						long refPosition;
						if (data[start]==-128)
						{
							long statId=getObjectId();
							long refId=readVarLong(data,  start+1);
							refId=zigzagDecode(refId);
							refId+=statId;
							refPosition=refId;
						}
						else
						{
							refPosition=getStoredId();
						}
						slotpage=pageAt(refPosition);
						data=slotpage.getDataForUpdate();//slotpage changes!
						slot=slotOf(refPosition);
						assert slot<PageHandle.readShort(data, 27) : slot;
						offset=slotOffset(data, slot);
						start=PageHandle.readShort(data, offset);
						end=PageHandle.readShort(data, offset-2);
						assert end>start;
					}
					fo=start+relative;
				}
			}
			writeVarInt(data,fo,stringlength);
			fo+=stringlengthlength;
            if (bigString)
			{//write to string table instead of inline
                if (wasBigString!=0)
				{//reuse the existing string table entry
                    overwriteString(getNameBase(),getVersionSpace(),wasBigString,value);
                }
                else
				{
                    wasBigString=writeString(getNameBase(), getVersionSpace(), value);
                    PageHandle.writeLong56(slotpage.getDataForUpdate(),fo,wasBigString);
                }
            }
            else
			{//store inline
                if (wasBigString!=0)
				{//drop the old string table entry
                    releaseString(getNameBase(),getVersionSpace(),wasBigString);
					data=slotpage.getDataForUpdate();
                }
				PageHandle.writeString(data,fo,value);
            }
        }
	}

	/**
	 * Reads the reference that follows the description, the same field getLibrary reads, and loads
	 * it as a LibraryImpl.
	 */
	public LibraryImpl getParentNode()
	{
		checkReadable();
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		// The stored value is zigzag encoded relative to this object's id. Zero means no
		// reference, so a stored 0 returns null before any decoding.
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return LibraryImpl.load(idpage,idslot);
	}

	/**
	 * Writes the reference that follows the description. Null is stored as 0. Any other object is
	 * stored as the zigzag encoded difference of its id from this object's id.
	 */
	public void setLibrary(LibraryImpl value)
	{
		checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fo=fs;
		// oldlen is the byte size of the varlong currently stored. It is compared with the size of
		// the new encoding to decide whether to shrink, grow or overwrite.
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	long diff=value.getObjectId()-getObjectId();
			// A zero distance would collide with the 0 that means no reference, so an object must
			// not reference itself here.
			assert diff!=0 : diff;
			encoding=zigzagEncode(diff);
        }
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			// The gap may move the record to another place. Then the slot is looked up again and
			// fo is rebuilt from the offset it had within the record.
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					assert slot<PageHandle.readShort(data, 27) : slot;
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					assert end>start;
				}
				fo=start+relative;
			}
		}
		writeVarLong(data,fo,encoding);
	}
    
	/**
	 * Unlike getParentNode, this method makes no readability check.
	 */
	public LibraryImpl getLibrary()
	{
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return LibraryImpl.load(idpage,idslot);
	}

    /**
     * Writes the same field as setLibrary and makes no write check itself. Callers must make sure
     * the object is writable.
     */
    public void setFirstChild(LibraryImpl value)
    {
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fo=fs;
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	long diff=value.getObjectId()-getObjectId();
			assert diff!=0 : diff;
			encoding=zigzagEncode(diff);
        }
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					assert slot<PageHandle.readShort(data, 27) : slot;
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					assert end>start;
				}
				fo=start+relative;
			}
		}
		writeVarLong(data,fo,encoding);
    }

    /**
     * The parent reference is the field after the one written by setLibrary. Its varlong is
     * skipped first, so that field must already be in its final form.
     */
    public void setParent(DomNode value)
    {
        checkWritable();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.getDataForUpdate();//get exclusive access to change
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data, offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.getDataForUpdate();//slotpage changes!
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
        int oldlen=0;
        int fo=0;
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		// The skipped field is always present as a varlong, even when it holds 0.
		fs+=varLongSizeAt(data, fs);//skip library
		fo=fs;
		oldlen=varLongSizeAt(data, fo);
		long encoding;
        if (value==null)
        {
        	encoding=0;
        }
        else
		{//store as zigzag encoded distance to this object
        	long diff=value.getObjectId()-getObjectId();
			assert diff!=0 : diff;
			encoding=zigzagEncode(diff);
        }
    	int len=varLongSize(encoding);
        if (len<oldlen)
		{//shrink
			removeRange(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen)
		{//grow
			if (insertGap(data, slot, fo, len-oldlen))
			{//record may have moved, locate it again
				int relative=fo-start;
				slotpage=getSlotPage();
				data=slotpage.getDataForUpdate();//slotpage changes!
				slot=getSlot();
				offset=slotOffset(data,slot);
				start=PageHandle.readShort(data, offset);
				end=PageHandle.readShort(data, offset-2);
				if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
				if (data[start]<=-127)
				{
					long refPosition;
					if (data[start]==-128)
					{
						long statId=getObjectId();
						long refId=readVarLong(data,  start+1);
						refId=zigzagDecode(refId);
						refId+=statId;
						refPosition=refId;
					}
					else
					{
						refPosition=getStoredId();
					}
					slotpage=pageAt(refPosition);
					data=slotpage.getDataForUpdate();//slotpage changes!
					slot=slotOf(refPosition);
					assert slot<PageHandle.readShort(data, 27) : slot;
					offset=slotOffset(data, slot);
					start=PageHandle.readShort(data, offset);
					end=PageHandle.readShort(data, offset-2);
					assert end>start;
				}
				fo=start+relative;
			}
		}
		writeVarLong(data,fo,encoding);
    }

    /**
     * Reads the parent reference after skipping the getLibrary field. A stored 0 means no parent
     * and returns null.
     */
    public DomNode getParent()
    {
		ensureLoaded();
		PageHandle slotpage=getSlotPage();
		byte[] data=slotpage.readData();//get data to read
		int slot=getSlot();
		int offset=slotOffset(data,slot);
		int start=PageHandle.readShort(data,  offset);
		int end=PageHandle.readShort(data, offset-2);
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getNodeId()+", "+getSlot()+")");
		if (data[start]<=-127)
		{//record is a reference to another slot
			long refPosition;
			if (data[start]==-128)
			{
				long statId=getObjectId();
				long refId=readVarLong(data,  start+1);
				refId=zigzagDecode(refId);
				refId+=statId;
				refPosition=refId;
			}
			else
			{
				refPosition=getStoredId();
			}
			slotpage=pageAt(refPosition);
			data=slotpage.readData();
			slot=slotOf(refPosition);
			assert slot<PageHandle.readShort(data, 27) : slot;
			offset=slotOffset(data, slot);
			start=PageHandle.readShort(data, offset);
			end=PageHandle.readShort(data, offset-2);
			assert end>start;
		}
		int fs=start;//scan fixed fields
		fs+=3;
		fs+=varLongSizeAt(data, fs);
		fs+=varIntSizeAt(data, fs);
		if ((data[start+1]&0x40)==0)
		{//skip optional length-prefixed field
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		if ((data[start+1]&0x20)==0)
		{//skip description if it is present
			fs+=varIntSizeAt(data, fs)+readVarInt(data,fs);
		}
		fs+=varLongSizeAt(data, fs);//skip library
		long ref=readVarLong(data,fs);//relative reference, 0 means none
		if (ref==0) return null;
		long delta=zigzagDecode(ref);
		long id=getObjectId()+delta;
		PageHandle idpage=pageAt(id);
		int idslot=slotOf(id);
		return DomNode.load(idpage,idslot);
    }
}
