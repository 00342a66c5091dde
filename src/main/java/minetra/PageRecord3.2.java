package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Record stored in a page slot, holding a name, a description and a library reference.
 * Byte 1 of the slot holds flags: 0x40 marks a null name, 0x20 a null description.
 * Strings longer than a seventh of a page are stored apart and referenced by id.
 */
public abstract class PageRecord3 extends PageRecord{
	/**
	 * When this is false, the explicit AssertionError checks below run. The assert statements in
	 * the getters follow the JVM setting on their own.
	 */
	public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr").desiredAssertionStatus();
	
	/**
	 * Sets the name; null sets flag 0x40 and removes the field. The slot is resized in place, and
	 * growing it may move the record.
	 */
	public void setRawName(String stringValue){
		checkWritable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			// The slot length sits two bytes before the slot's offset entry. A slot that ends at
			// or before its start cannot hold the type and flag bytes, so it is reported as error
			// 104 with class, page and slot.
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		// Bytes are signed, so only 0x80 and 0x81 pass this test. Both mark a slot that holds no
		// fields itself and points to another slot. 0x80 stores the target as a delta from this
		// record's id; 0x81 leaves it to getForwardReference.
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			// The slot index must be below the short read at byte 27 of the target page.
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			// The fields start after 3 header bytes (type, then flags), a varlong and a varint.
			// The name follows them when flag 0x40 is clear.
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
				// Clearing the flag here leaves oldhasdata and fo at 0. A null value sets it again
				// below, and any other value is inserted as new bytes at the name position.
				pagedata[slotstart+1] &= ~0x40;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				// A zero first data byte with a nonzero length is read as an 8-byte id of a string
				// stored outside the page. The length test keeps an empty name from being read
				// this way.
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x40;//no name
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			// fo is 0 only when there was no old value, because a real field offset is at least
			// slotstart + 3.
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				fo = fs;				
			}			
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			// Example: with a 4096-byte page the limit is 4096 / 7 = 585, so a 600-byte UTF-8 name
			// is replaced by an 8-byte id, and the slot holds its length prefix plus those 8
			// bytes.
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			// Only the size difference is inserted or removed at fo, so later fields shift by that
			// amount. Example: an 11-byte field (prefix 1, data 10) replaced by a 5-byte one
			// (prefix 1, data 4) shrinks the slot by 6.
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				// A true result means the record was moved, so the page, slot and start are read
				// again and a forwarding slot is followed again. fo is carried as its distance
				// from slotstart, since the fields before it keep their size.
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			// The length prefix is written first so the data lands right after it. For an
			// out-of-page string this length is 8.
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSegment(),isTemporary(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSegment(),isTemporary(), stringValue);
					// The page bytes are fetched again after storeBigString instead of reusing
					// pagedata.
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					// The out-of-page copy is deleted before the value is written inline, and the
					// page bytes are fetched again afterwards.
					deleteBigString(getSegment(),isTemporary(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//setRawName
	
	/**
	 * Returns the name, or null when flag 0x40 is set. An out-of-page name is loaded through
	 * loadBigString.
	 */
	public String getRawName(){		
		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		// Follows a forwarding slot as in setRawName, but with read-only bytes.
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}

		String stringValue = null;
		if((pagedata[slotstart+1] & 0x40) != 0)//no name
			stringValue = null;
		else{
			int stringstart, stringend;
			int stringlength;
			int stringlengthlength;
			{
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				stringlength = readVarInt(pagedata,fs);
				stringlengthlength = varIntSize(stringlength);
				fs += stringlengthlength;
				stringstart = fs;
				stringend = fs + stringlength;
			}
			// stringend > stringstart keeps an empty name from being taken as an out-of-page id.
			if(pagedata[stringstart] == 0 && stringend > stringstart){//Special signature that this String uses more than one page
				// An out-of-page field always holds exactly the 8-byte id.
				assert stringend - stringstart == 8;
				long stringId = PageHandle.readLong(pagedata,stringstart);
				stringValue = loadBigString(getSegment(), stringId);				
			}
			else
				stringValue = PageHandle.readString(pagedata,stringstart,stringend);
		}
		return stringValue;
	}//getRawName
	
	/**
	 * Same steps as setRawName, but with no checkWritable call.
	 */
	private void checkName(String stringValue){
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
				pagedata[slotstart+1] &= ~0x40;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x40;//no name
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				fo = fs;				
			}			
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSegment(),isTemporary(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSegment(),isTemporary(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					deleteBigString(getSegment(),isTemporary(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//checkName
	
	/**
	 * Returns the description, or null when flag 0x20 is set. It calls checkAccess before
	 * checkReadable.
	 */
	public String getDescription(){
		checkAccess();		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}

		String stringValue = null;
		if((pagedata[slotstart+1] & 0x20) != 0)//no description
			stringValue = null;
		else{
			int stringstart, stringend;
			int stringlength;
			int stringlengthlength;
			{
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				// The description follows the name. A present name takes its varint prefix plus
				// the length that prefix holds.
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				stringlength = readVarInt(pagedata,fs);
				stringlengthlength = varIntSize(stringlength);
				fs += stringlengthlength;
				stringstart = fs;
				stringend = fs + stringlength;
			}
			// An empty description is never taken as an out-of-page id, because of the stringend
			// test.
			if(pagedata[stringstart] == 0 && stringend > stringstart){//Special signature that this String uses more than one page
				assert stringend - stringstart == 8;
				long stringId = PageHandle.readLong(pagedata,stringstart);
				stringValue = loadBigString(getSegment(), stringId);				
			}
			else
				stringValue = PageHandle.readString(pagedata,stringstart,stringend);
		}
		return stringValue;
	}//getDescription


	/**
	 * Sets the description; null sets flag 0x20 and removes the field. The layout handling matches
	 * setRawName, except the name field is skipped first.
	 */
	public void setDescription(String stringValue){		
		checkWritable();		
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);			
			// The name must be skipped before the description offset is known, so a name change
			// moves this field.
			if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
				fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
			// Clearing the flag leaves oldhasdata at 0, so a non-null value is inserted as a new
			// field and a null value sets the flag again.
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
				pagedata[slotstart+1] &= ~0x20;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x20;//no description
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			// The name is skipped again here because fo was not set when no description existed.
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				fo = fs;				
			}			
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSegment(),isTemporary(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSegment(),isTemporary(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					deleteBigString(getSegment(),isTemporary(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//setDescription


	/**
	 * Same steps as setDescription, but with no checkWritable call.
	 */
	private void storeDescription(String stringValue){
		
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
		}		
		
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		
		int oldhasdata = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);			
			if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
				fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
				pagedata[slotstart+1] &= ~0x20;
			} else{
				int stringlength;
				int stringlengthlength;
				int stringstart;
				fo = fs;
				stringlength = readVarInt(pagedata,fo);
				stringlengthlength = varIntSize(stringlength);
				stringstart = fo + stringlengthlength;
				oldhasdata = stringlengthlength + stringlength;
				if(pagedata[stringstart] == 0 && stringlength > 0){//Special signature that this String uses more than one page
					wasBigString = PageHandle.readLong(pagedata,stringstart);
				}
			}
		}

		if(stringValue == null){
			pagedata[slotstart+1] |= 0x20;//no description
			if(oldhasdata != 0)
				shrinkSlot(pagedata,slotId, fo,oldhasdata);//Remove string data
		} else{
			if(fo == 0){//If we didn't set fo earlier, determine it now
				int fs = slotstart;
				fs += 3;
				fs += varLongLength(pagedata,fs);
				fs += varIntLength(pagedata, fs);
				if((pagedata[slotstart+1] & 0x40) == 0)//skip the name
					fs += varIntLength(pagedata,fs) + readVarInt(pagedata,fs);
				fo = fs;				
			}			
			int len = PageHandle.utf8Length(stringValue);
			boolean bigString = false;
			int stringlength;
			int stringlengthlength;
			if(len > getPageSize() / 7){//Too long to store inline
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = varIntSize(stringlength);						
			len += stringlengthlength;
			if(len < oldhasdata)
				shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
			else if(len > oldhasdata){
				if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
					int relative = fo - slotstart;
					slotpage = getSlotPage();
					pagedata = slotpage.getWritableBytes();
					slotId = getSlotIndex();
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					int slotlength = PageHandle.readShort(pagedata,offset-2);
					if(slotlength <= slotstart)
						throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
					if(pagedata[slotstart] <= (byte) 0x81){
						long refps;
						if(pagedata[slotstart] == (byte) 0x80){
							long relative0 = readVarLong(pagedata, slotstart + 1);
							long relative1 = decodeDelta(relative0);
							refps = getRecordId() + relative1;
						} else
							refps = getForwardReference();
						slotpage = pageOf(refps);
						pagedata = slotpage.getWritableBytes();
						slotId = slotOf(refps);
						if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
							throw new AssertionError(slotId);
						offset = slotOffset(pagedata,slotId);
						slotstart = PageHandle.readShort(pagedata,offset);
						slotlength = PageHandle.readShort(pagedata,offset-2);
						if(!assertionsDisabled && slotlength <= slotstart)
							throw new AssertionError();		
					}
					fo = slotstart + relative;
				}
			}
			writeVarInt(pagedata,fo,stringlength);
			fo += stringlengthlength;
			if(bigString){				
				if(wasBigString != 0)
					updateBigString(getSegment(),isTemporary(), wasBigString, stringValue);
				else{
					long stringId = storeBigString(getSegment(),isTemporary(), stringValue);
					PageHandle.writeLong(slotpage.getWritableBytes(), fo, stringId);
				}
			}
			else {
				if(wasBigString != 0){
					deleteBigString(getSegment(),isTemporary(), wasBigString);
					pagedata = slotpage.getWritableBytes();
				}
				PageHandle.writeString(pagedata, fo, stringValue);
			}
		}
	}//storeDescription

	/**
	 * Stores the library as an id relative to this record's id; 0 means none.
	 */
	public void setLibrary(LibraryImpl stringValue) {
		checkWritable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getWritableBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");			
		}
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getWritableBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();		
		}
		int oldhasdata = 0;
		int fo = 0;
		{
			int fs = slotstart;
			fs += 3;
			fs += varLongLength(pagedata,fs);
			fs += varIntLength(pagedata, fs);
			// Absent name or description fields take no bytes, so the library field begins right
			// after whichever of them are present.
			if((pagedata[slotstart+1] & 0x40) != 0){//no name
			} else{
				fs += varIntLength(pagedata, fs);
				fs += readVarInt(pagedata,fs);
			}
			if((pagedata[slotstart+1] & 0x20) != 0){//no description
			} else{
				fs += varIntLength(pagedata, fs);
				fs += readVarInt(pagedata,fs);
			}
			fo = fs;
			// The old width of the library varlong is the number of bytes that will be replaced.
			oldhasdata = varLongLength(pagedata,fo);
		}
		long stringValueDf;
		if(stringValue == null)
			stringValueDf = 0;
		else{
			long diff = stringValue.getRecordId() - getRecordId();
			// A library cannot be this record itself, so the delta is never 0 here.
			if(!assertionsDisabled && diff == 0)
				throw new AssertionError(diff);
			// Example: with a record id of 100 and a library id of 140, the delta 40 is passed to
			// encodeDelta before storing.
			stringValueDf = encodeDelta(diff);
		}
		// Only the width change of the varlong is inserted or removed at fo.
		int len = varLongSize(stringValueDf);
		if(len < oldhasdata)
			shrinkSlot(pagedata,slotId, fo,oldhasdata - len);
		else if(len > oldhasdata){
			// A moved record is found again as in setRawName, keeping fo relative to the slot
			// start.
			if(growSlot(pagedata,slotId, fo,len - oldhasdata)){
				int relative = fo - slotstart;
				slotpage = getSlotPage();
				pagedata = slotpage.getWritableBytes();
				slotId = getSlotIndex();
				offset = slotOffset(pagedata,slotId);
				slotstart = PageHandle.readShort(pagedata,offset);
				int slotlength = PageHandle.readShort(pagedata,offset-2);
				if(slotlength <= slotstart)
					throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");
				if(pagedata[slotstart] <= (byte) 0x81){
					long refps;
					if(pagedata[slotstart] == (byte) 0x80){
						long relative0 = readVarLong(pagedata, slotstart + 1);
						long relative1 = decodeDelta(relative0);
						refps = getRecordId() + relative1;
					} else
						refps = getForwardReference();
					slotpage = pageOf(refps);
					pagedata = slotpage.getWritableBytes();
					slotId = slotOf(refps);
					if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
						throw new AssertionError(slotId);
					offset = slotOffset(pagedata,slotId);
					slotstart = PageHandle.readShort(pagedata,offset);
					slotlength = PageHandle.readShort(pagedata,offset-2);
					if(!assertionsDisabled && slotlength <= slotstart)
						throw new AssertionError();		
				}
				fo = slotstart + relative;
			}
		}
		writeVarLong(pagedata,fo,stringValueDf);
	}//setLibrary

	/**
	 * Returns null when the stored value is 0. Otherwise it decodes the delta and loads the
	 * library from the page and slot of the resulting id.
	 */
	public LibraryImpl getLibrary() {
		checkReadable();
		PageHandle slotpage = getSlotPage();
		byte[] pagedata = slotpage.getBytes();
		int slotId = getSlotIndex();
		int offset = slotOffset(pagedata,slotId);
		int slotstart = PageHandle.readShort(pagedata,offset);
		//Length check
		{
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(slotlength <= slotstart)
				throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlotIndex() + ")");			
		}
		byte slottype = pagedata[slotstart];		
		if(slottype <= (byte) 0x81){//Follow the reference to the slot holding the data
			long refps;
			if(slottype == (byte) 0x80){
				long relative0 = readVarLong(pagedata, slotstart + 1);
				long relative1 = decodeDelta(relative0);
				refps = getRecordId() + relative1;
			} else
				refps = getForwardReference();
			slotpage = pageOf(refps);
			pagedata = slotpage.getBytes();
			slotId = slotOf(refps);
			if(!assertionsDisabled && slotId >= PageHandle.readShort(pagedata,27))
				throw new AssertionError(slotId);
			offset = slotOffset(pagedata,slotId);
			slotstart = PageHandle.readShort(pagedata,offset);
			int slotlength = PageHandle.readShort(pagedata,offset-2);
			if(!assertionsDisabled && slotlength <= slotstart)
				throw new AssertionError();	
		}		
		int fs = slotstart;
		fs += 3;
		fs += varLongLength(pagedata,fs);
		fs += varIntLength(pagedata, fs);
		if((pagedata[slotstart+1] & 0x40) != 0){//no name
		} else{
			fs += varIntLength(pagedata, fs);
			fs += readVarInt(pagedata,fs);
		}
		if((pagedata[slotstart+1] & 0x20) != 0){//no description
		} else{
			fs += varIntLength(pagedata, fs);
			fs += readVarInt(pagedata,fs);
		}
		long rawRef = readVarLong(pagedata,fs);
		// 0 is checked before decoding, so "no library" never reaches decodeDelta.
		if(rawRef == 0)
			return null;
		long diff = decodeDelta(rawRef);
		// Example: a decoded delta of 40 on record id 100 gives library id 140.
		long id = getRecordId() + diff;
		PageHandle idpage = pageOf(id);
		int idslot = slotOf(id);
		return LibraryImpl.load(idpage, idslot);
	}//getLibrary
	
}//PageRecord3
