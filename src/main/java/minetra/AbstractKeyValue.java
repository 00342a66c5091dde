/*
 * Stores key/value entries as variable-length records inside slotted pages, and reads, edits and
 * serializes their fields in place. Every accessor first resolves the entry's slot to a start and
 * end offset, throws OBJECT_DEAD when the slot holds no record, and follows a forwarding record to
 * the page where the bytes actually live. Field edits grow or shrink the record with insertGap or
 * removeRange. When insertGap reports that the record moved, the method resolves the slot again
 * and reapplies the field's saved relative offset before writing. Strings above the inline limit
 * go through writeString, overwriteString and releaseString, and only their id stays inline.
 * writeContent and readFrom/readFields use one field order (flag byte, optional reference, key,
 * optional value, extra data), and getNext/setNext expose the reference as a bucket chain link.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record layout: one flag byte, an optional reference (flag 64 set means no reference),
 * the key string and an optional value string (flag 32 set means no value).
 * Strings longer than a third of a page are stored separately and only their 8 byte id is kept inline.
 */
public abstract class AbstractKeyValue extends PageNode {

	public AbstractKeyValue(PageHandle page, int slot) {
		super(page, slot);
	}

	public static AttributeEntry forSlot(PageHandle page, int slot) {
		return new AttributeEntry(page, slot);
	}

	/**
	 * readFields calls this with a null page and slot 0 to get an instance on which it can call
	 * readFrom for a nested reference.
	 */
	public static AttributeEntry forTypedSlot(PageHandle page, int slot, int type) {
		return new AttributeEntry(page, slot);
	}

	/**
	 * Sizes the record first, then allocates it near the owner's page and fills it. A new entry
	 * has no reference bytes, so the key length varint sits at offset 1 and the key bytes follow
	 * it. The value bytes come last with no length prefix. Example: page size 4096 (limit 1365),
	 * key size 3, value size 5, one-byte varint. Then len = 1 + 1 + 3 + 5 = 10, the key starts at
	 * 2 and the value at 5.
	 */
	public static AttributeEntry createEntry(AbstractLibraryNode owner, String keyString, String valueString) {
		AbstractSession session = owner.getSession();
		int len = 1;
		int offsetNext = len;
		int offsetKeyString = len;
		int lengthKeyString = 0;
		boolean bigKeyString = false;
		int offsetLengthKeyString = len;
		lengthKeyString = PageHandle.getStringSize(keyString);
		// A key longer than a third of the page is replaced inline by an 8-byte string id, and the
		// length varint then records 8.
		if(lengthKeyString > session.getPageSize() / 3) {
			bigKeyString = true;
			lengthKeyString = 8;
		}

		len += varIntSize(lengthKeyString);
		offsetKeyString = len;
		len += lengthKeyString;
		int offsetValueString = len;
		int lengthValueString = 0;
		boolean bigValueString = false;
		// A null value adds no bytes; flag 32 is set for it further down.
		if(valueString != null) {
			lengthValueString = PageHandle.getStringSize(valueString);
			if(lengthValueString > session.getPageSize() / 3) {
				bigValueString = true;
				lengthValueString = 8;
			}

			len += lengthValueString;
		}

		// The page and the slot are both derived from the entry id that allocate returns.
		long entryId = allocate(session, owner.getPageId(), len);
		PageHandle page = loadPage(session, entryId);
		int slot = slotOf(entryId);
		byte[] data = page.getDataForUpdate();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		// The initial flags are 15, so bit 16 starts clear and getFlagValue returns false until
		// setFlagValue(true) is called.
		data[start] = 15;
		// a new entry has no reference yet
		data[start] |= 64;
		writeVarInt(data, start + offsetLengthKeyString, lengthKeyString);
		if(bigKeyString) {
			long ownerId = owner.getPageId();
			// The string is stored out of line first. Its id is then written into the key field
			// through a fresh getDataForUpdate() call rather than through the cached array.
			long stringId = writeString(session, ownerId, keyString);
			PageHandle.writeLong56(page.getDataForUpdate(), start + offsetKeyString, stringId);
		} else {
			PageHandle.writeString(data, start + offsetKeyString, keyString);
		}

		// Readers take the value as everything from the key's end to the record end, so it has to
		// stay the last field.
		if(valueString == null) {
			data[start] |= 32;
		} else if(bigValueString) {
			long ownerId = owner.getPageId();
			long stringId = writeString(session, ownerId, valueString);
			PageHandle.writeLong56(page.getDataForUpdate(), start + offsetValueString, stringId);
		} else {
			PageHandle.writeString(data, start + offsetValueString, valueString);
		}

		return new AttributeEntry(page, slot);
	}

	/**
	 * Resolves the owner by its id and always wraps slot 0 of that page.
	 */
	public AbstractLibraryNode getOwnerLibraryNode() {
		long id = this.getOwnerId();

		PageHandle page = this.getSession().getPage(id);
		int slot = 0;
		return AbstractLibraryNode.ofPage(page, slot);
	}

	/**
	 * Returns bit 16 of the record's flag byte, after the same slot resolution that every accessor
	 * performs.
	 */
	public boolean getFlagValue() {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		// The slot table entry at offset holds the record start, and the two bytes just before it
		// hold the end. end <= start therefore means the slot has no live record.
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			// the slot may only forward to the record's actual location
			if(data[start] <= -127) {
				// Live records set only flag bits below 128, so only a forwarding record has a
				// first byte of -128 or -127. With -128 the target id is this entry's id plus the
				// decoded varlong stored after that byte; with -127 it comes from getForwardId().
				long pageId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(pageId);
				data = slotpage.readData();
				slot = slotOf(pageId);
				// checksEnabled is true when assertions are disabled, so this guard and the ones
				// like it throw only when assertions are on.
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			boolean flagValue = true;
			int fieldStart = start;
			if((data[fieldStart] & 16) != 0) {
				flagValue = true;
			} else {
				flagValue = false;
			}

			return flagValue;
		}
	}

	/**
	 * Sets or clears bit 16 in place. The record size never changes here, so no gap handling is
	 * needed.
	 */
	public void setFlagValue(boolean b) {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int fieldStart = start;
			if(b) {
				// -17 has every bit set except 16, so the AND clears only the flag bit.
				data[fieldStart] = (byte)(data[fieldStart] | 16);
			} else {
				data[fieldStart] = (byte)(data[fieldStart] & -17);
			}

		}
	}

	/**
	 * Pins the page and flushes the session before reading. The reference is stored as a signed
	 * difference from getObjectId(), not from the forwarded location, and setReference computes it
	 * the same way.
	 */
	public AttributeEntry getReference() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.readData();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			// Bit 64 set means no reference bytes follow the flag byte.
			if((data[start] & 64) != 0) {
				return null;
			} else {
				int fieldStart = start;
				fieldStart++;

				// Example: with this id 100 and a decoded difference of 3, the target id is 103,
				// and its page and slot are derived from that id.
				long encodedDiff = readVarLong(data, fieldStart);
				long diff = zigzagDecode(encodedDiff);
				long refId = this.getObjectId() + diff;
				PageHandle refPage = pageAt(refId);
				int refSlot = slotOf(refId);
				return AttributeEntry.forSlot(refPage, refSlot);
			}
		}
	}

	/**
	 * Takes the write lock. The reference occupies the bytes right after the flag byte. The method
	 * clears bit 64, measures the old varlong if there is one, and then either resizes that span
	 * to fit the new encoding or removes it when aentry is null. Bit 64 stays in step with whether
	 * reference bytes are present.
	 */
	public void setReference(AttributeEntry aentry) {
		this.ensureWriteLock();
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int oldLength = 0;
			int refOffset = 0;
			if((data[start] & 64) != 0) {
				// Clearing the bit is provisional; the null branch below sets it again.
				data[start] = (byte)(data[start] & -65);
			} else {
				int fieldoffset = start;
				fieldoffset++;
				refOffset = fieldoffset;
				oldLength = varLongSizeAt(data, refOffset);
			}

			if(aentry == null) {
				data[start] = (byte)(data[start] | 64);
				if(oldLength != 0) {
					removeRange(data, slot, refOffset, oldLength);
				}
			} else {
				// The difference is taken from this entry's own object id, matching getReference.
				// A reference to itself (diff 0) fails the assertion check.
				long diff = aentry.getObjectId() - this.getObjectId();
				if(!checksEnabled && diff == 0L) {
					throw new AssertionError(diff);
				}

				long encodedDiff = zigzagEncode(diff);
				// refOffset 0 means no reference bytes existed before, so the new ones go right
				// after the flag byte.
				if(refOffset == 0) {
					int fieldStart = start;
					fieldStart++;
					refOffset = fieldStart;
				}

				// Example: replacing a 1-byte varlong with a 2-byte one inserts a 1-byte gap at
				// refOffset, and going from 2 bytes to 1 removes 1 byte. Equal sizes are
				// overwritten in place.
				int len = varLongSize(encodedDiff);
				if(len < oldLength) {
					removeRange(data, slot, refOffset, oldLength - len);
				} else if(len > oldLength && insertGap(data, slot, refOffset, len - oldLength)) {
					// the record was moved, so locate it again
					int relative = refOffset - start;
					slotpage = this.getPage();
					data = slotpage.getDataForUpdate();
					slot = this.getSlot();
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if(end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
					}

					if(data[start] <= -127) {
						long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
						slotpage = pageAt(refId);
						data = slotpage.getDataForUpdate();
						slot = slotOf(refId);
						if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}

						offset = slotOffset(data, slot);
						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						if(!checksEnabled && end <= start) {
							throw new AssertionError();
						}
					}
					refOffset = start + relative;
				}
				// Written only after any resize, so the bytes land in the final span.
				writeVarLong(data, refOffset, encodedDiff);
			}
		}
	}

	/**
	 * Same steps as setReference but without ensureWriteLock. readFields uses it to fill the
	 * reference of an entry that readFrom has just allocated.
	 */
	private void replaceReference(AttributeEntry aentry) {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int oldLength = 0;
			int refOffset = 0;
			if((data[start] & 64) != 0) {
				data[start] = (byte)(data[start] & -65);
			} else {
				int fieldoffset = start;
				fieldoffset++;
				refOffset = fieldoffset;
				oldLength = varLongSizeAt(data, refOffset);
			}

			if(aentry == null) {
				data[start] = (byte)(data[start] | 64);
				if(oldLength != 0) {
					removeRange(data, slot, refOffset, oldLength);
				}
			} else {
				long diff = aentry.getObjectId() - this.getObjectId();
				if(!checksEnabled && diff == 0L) {
					throw new AssertionError(diff);
				}

				long encodedDiff = zigzagEncode(diff);
				if(refOffset == 0) {
					int fieldStart = start;
					fieldStart++;
					refOffset = fieldStart;
				}

				int len = varLongSize(encodedDiff);
				if(len < oldLength) {
					removeRange(data, slot, refOffset, oldLength - len);
				} else if(len > oldLength && insertGap(data, slot, refOffset, len - oldLength)) {
					int relative = refOffset - start;
					slotpage = this.getPage();
					data = slotpage.getDataForUpdate();
					slot = this.getSlot();
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if(end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
					}

					if(data[start] <= -127) {
						long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
						slotpage = pageAt(refId);
						data = slotpage.getDataForUpdate();
						slot = slotOf(refId);
						if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}

						offset = slotOffset(data, slot);
						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						if(!checksEnabled && end <= start) {
							throw new AssertionError();
						}
					}
					refOffset = start + relative;
				}
				writeVarLong(data, refOffset, encodedDiff);
			}
		}
	}

	/**
	 * Pins and flushes, then skips the flag byte and, when bit 64 is clear, the reference varlong
	 * to reach the key's length varint and bytes. A non-empty key whose first byte is 0 is taken
	 * as an 8-byte id and loaded with readString; any other key is decoded inline.
	 */
	public String getKeyString() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.readData();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int fieldStart = start;
			fieldStart++;
			if((data[start] & 64) == 0) {
				fieldStart += varLongSizeAt(data, fieldStart);//skip reference
			}

			int stringlength = readVarInt(data, fieldStart);
			int stringstrlength = varIntSize(stringlength);
			fieldStart += stringstrlength;
			int stringend = fieldStart + stringlength;

			// An empty key (length 0) fails the second test and is always read inline.
			if(data[fieldStart] == 0 && stringend > fieldStart) {
				if(!checksEnabled && stringend - fieldStart != 8) {
					throw new AssertionError();
				}

				long stringId = PageHandle.readLong56(data, fieldStart);
				return readString(this.getSession(), stringId);
			} else {
				return PageHandle.readString(data, fieldStart, stringend);
			}
		}
	}

	/**
	 * Rewrites the key field in place, length prefix included. The old span is prefix plus bytes.
	 * The record is resized by the size difference at the field start, and then the prefix and
	 * content are written. An old out-of-line id is reused when the new key is also big, or
	 * released when the new key fits inline.
	 */
	private void setKey(String keyString) {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = this.pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int oldLength = 0;
			int fieldOffset = 0;
			long wasBigString = 0L;
			int fieldStart = start;
			fieldStart++;
			if((data[start] & 64) == 0) {
				fieldStart += varLongSizeAt(data, fieldStart);//skip reference
			}

			fieldOffset = fieldStart;
			int stringlength = readVarInt(data, fieldOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fieldOffset + stringlengthlength;
			// Example: a 10-byte key with a one-byte prefix gives oldLength 11. A new 2-byte key
			// gives len 3, so 8 bytes are removed at fieldOffset before writing.
			oldLength = stringlengthlength + stringlength;
			// Uses the same out-of-line test as getKeyString; the id is kept so it can be reused
			// or released below.
			if(data[stringstart] == 0 && stringlength > 0) {
				wasBigString = PageHandle.readLong56(data, stringstart);
			}

			int len = PageHandle.getStringSize(keyString);
			boolean bigString = false;
			// Here the inline limit is a third of getSessionLevel().
			if(len > this.getSessionLevel() / 3) {
				bigString = true;
				len = 8;
			}

			int newStringLength = len;
			int newLengthSize = varIntSize(newStringLength);
			len += newLengthSize;
			if(len < oldLength) {
				removeRange(data, slot, fieldOffset, oldLength - len);
			} else if(len > oldLength && insertGap(data, slot, fieldOffset, len - oldLength)) {
				int relative = fieldOffset - start;
				slotpage = this.getPage();
				data = slotpage.getDataForUpdate();
				slot = this.getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
				}

				if(data[start] <= -127) {
					long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
					slotpage = this.pageAt(refId);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refId);
					if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
						throw new AssertionError(slot);
					}

					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if(!checksEnabled && end <= start) {
						throw new AssertionError();
					}
				}

				fieldOffset = start + relative;
			}

			// The prefix is written after resizing, at the possibly moved field offset.
			writeVarInt(data, fieldOffset, newStringLength);
			fieldOffset += newLengthSize;
			if(bigString) {
				// When the old and new keys are both out of line, overwriteString reuses the id
				// already in the record, so the inline 8 bytes are left as they are.
				if(wasBigString != 0L) {
					overwriteString(this.getSession(), this.getOwnerId(), wasBigString, keyString);
				} else {
					long stringId = writeString(this.getSession(), this.getOwnerId(), keyString);
					PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
				}
			} else {
				if(wasBigString != 0L) {
					releaseString(this.getSession(), this.getOwnerId(), wasBigString);
					data = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(data, fieldOffset, keyString);
			}

		}
	}

	/**
	 * Returns null when bit 32 is set. Otherwise the value starts after the flag byte, the
	 * optional reference and the key (prefix plus bytes) and runs to the record end, because it
	 * has no length of its own.
	 */
	public String getValueString() {
		this.pinPage();
		this.flushSession();
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.readData();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			if((data[start] & 32) != 0) {
				return null;
			} else {

				int fieldStart = start;
				fieldStart++;
				if((data[start] & 64) == 0) {
					fieldStart += varLongSizeAt(data, fieldStart);//skip reference
				}

				fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);//skip key

				int stringend = end;
				// The record end bounds the value. A non-empty value starting with byte 0 is read
				// as an out-of-line string id, and with assertions on it must span exactly 8
				// bytes.
				if(data[fieldStart] == 0 && stringend > fieldStart) {
					if(!checksEnabled && stringend - fieldStart != 8) {
						throw new AssertionError();
					}

					long stringId = PageHandle.readLong56(data, fieldStart);
					return readString(this.getSession(), stringId);
				} else {
					return PageHandle.readString(data, fieldStart, stringend);
				}
			}
		}
	}

	/**
	 * Takes the write lock. The old value span is the record end minus the value start. If bit 32
	 * was set, that span is empty and fieldOffset stays 0 until it is located after the key. A
	 * null str sets bit 32, removes the span and releases any out-of-line string. Any other str
	 * gets a span resized to its inline size, or to 8 for a big string, and is then written.
	 */
	public void setValueString(String str) {
		this.ensureWriteLock();
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = this.pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int oldLength = 0;
			int fieldOffset = 0;
			long wasBigString = 0L;
			if((data[start] & 32) != 0) {
				// Bit 32 is cleared first; the null branch below sets it back.
				data[start] = (byte)(data[start] & -33);
			} else {

				int fieldStart = start;
				fieldStart++;
				if((data[start] & 64) == 0) {
					fieldStart += varLongSizeAt(data, fieldStart);//skip reference
				}
				fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);//skip key
				fieldOffset = fieldStart;

				int stringlength = end - fieldOffset;
				int stringstart = fieldOffset;
				oldLength = stringlength;
				if(data[stringstart] == 0 && stringlength > 0) {
					wasBigString = PageHandle.readLong56(data, stringstart);
				}
			}

			if(str == null) {
				data[start] = (byte)(data[start] | 32);
				if(oldLength != 0) {
					removeRange(data, slot, fieldOffset, oldLength);
				}
				if(wasBigString != 0L) {
					releaseString(this.getSession(), this.getOwnerId(), wasBigString);
				}
			} else {
				// fieldOffset 0 means the value was absent, so its start is found only now, after
				// skipping the reference and the key.
				if(fieldOffset == 0) {
					int fieldStart = start;
					fieldStart++;
					if((data[start] & 64) == 0) {
						fieldStart += varLongSizeAt(data, fieldStart);//skip reference
					}
					fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);//skip key
					fieldOffset = fieldStart;
				}


				int len = PageHandle.getStringSize(str);
				boolean bigString = false;
				if(len > this.getSessionLevel() / 3) {
					bigString = true;
					len = 8;
				}

				// Example: replacing a 20-byte inline value with a 5-byte one removes 15 bytes at
				// fieldOffset. Replacing an absent value (oldLength 0) with 5 bytes inserts a
				// 5-byte gap.
				if(len < oldLength) {
					removeRange(data, slot, fieldOffset, oldLength - len);
				} else if(len > oldLength && insertGap(data, slot, fieldOffset, len - oldLength)) {
					int relative = fieldOffset - start;
					slotpage = this.getPage();
					data = slotpage.getDataForUpdate();
					slot = this.getSlot();
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if(end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
					}

					if(data[start] <= -127) {
						long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
						slotpage = this.pageAt(refId);
						data = slotpage.getDataForUpdate();
						slot = slotOf(refId);
						if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}

						offset = slotOffset(data, slot);
						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						if(!checksEnabled && end <= start) {
							throw new AssertionError();
						}
					}

					fieldOffset = start + relative;
				}

				// A big string either keeps the old id through overwriteString or gets a new id,
				// written into the 8-byte span.
				if(bigString) {
					if(wasBigString != 0L) {
						overwriteString(this.getSession(), this.getOwnerId(), wasBigString, str);
					} else {
						long stringId = writeString(this.getSession(), this.getOwnerId(), str);
						PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
					}
				} else {
					// Going from out of line to inline releases the old string, and the inline
					// bytes are then written into the array fetched again from slotpage.
					if(wasBigString != 0L) {
						releaseString(this.getSession(), this.getOwnerId(), wasBigString);
						data = slotpage.getDataForUpdate();
					}

					PageHandle.writeString(data, fieldOffset, str);
				}

			}
		}
	}

	/**
	 * Same steps as setValueString but without prepareForUpdate. readFields calls it on an entry just
	 * allocated by readFrom.
	 */
	private void replaceValue(String str) {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = this.pageAt(refId);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int oldLength = 0;
			int fieldOffset = 0;
			long wasBigString = 0L;
			if((data[start] & 32) != 0) {
				data[start] = (byte)(data[start] & -33);
			} else {

				int fieldStart = start;
				fieldStart++;
				if((data[start] & 64) == 0) {
					fieldStart += varLongSizeAt(data, fieldStart);//skip reference
				}
				fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);//skip key
				fieldOffset = fieldStart;

				// When called from readFields on a fresh entry, no value bytes were allocated, so
				// this span is 0 and the whole value is inserted as a gap below.
				int stringlength = end - fieldOffset;
				int stringstart = fieldOffset;
				oldLength = stringlength;
				if(data[stringstart] == 0 && stringlength > 0) {
					wasBigString = PageHandle.readLong56(data, stringstart);
				}
			}

			if(str == null) {
				data[start] = (byte)(data[start] | 32);
				if(oldLength != 0) {
					removeRange(data, slot, fieldOffset, oldLength);
				}
			} else {
				if(fieldOffset == 0) {
					int fieldStart = start;
					fieldStart++;
					if((data[start] & 64) == 0) {
						fieldStart += varLongSizeAt(data, fieldStart);//skip reference
					}
					fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);//skip key
					fieldOffset = fieldStart;
				}

				int len = PageHandle.getStringSize(str);
				boolean bigString = false;
				if(len > this.getSessionLevel() / 3) {
					bigString = true;
					len = 8;
				}

				if(len < oldLength) {
					removeRange(data, slot, fieldOffset, oldLength - len);
				} else if(len > oldLength && insertGap(data, slot, fieldOffset, len - oldLength)) {
					int relative = fieldOffset - start;
					slotpage = this.getPage();
					data = slotpage.getDataForUpdate();
					slot = this.getSlot();
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if(end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
					}

					if(data[start] <= -127) {
						long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
						slotpage = this.pageAt(refId);
						data = slotpage.getDataForUpdate();
						slot = slotOf(refId);
						if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}

						offset = slotOffset(data, slot);
						start = PageHandle.readShort(data, offset);
						end = PageHandle.readShort(data, offset - 2);
						if(!checksEnabled && end <= start) {
							throw new AssertionError();
						}
					}

					fieldOffset = start + relative;
				}

				if(bigString) {
					if(wasBigString != 0L) {
						overwriteString(this.getSession(), this.getOwnerId(), wasBigString, str);
					} else {
						long stringId = writeString(this.getSession(), this.getOwnerId(), str);
						PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset, stringId);
					}
				} else {
					if(wasBigString != 0L) {
						releaseString(this.getSession(), this.getOwnerId(), wasBigString);
						data = slotpage.getDataForUpdate();
					}

					PageHandle.writeString(data, fieldOffset, str);
				}

			}
		}
	}

	/**
	 * Frees the out-of-line key and value strings before the record is removed. It only reads the
	 * record and leaves the reference alone.
	 */
	public void onBeforeDelete() {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long refId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(refId);
				data = slotpage.readData();
				slot = slotOf(refId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}

			int fieldStart = start + 1;
			//skip reference
			if((data[start] & 64) == 0) {
				fieldStart += varLongSizeAt(data, fieldStart);
			}

			// release separately stored key and value strings
			int stringstart = fieldStart;
			int stringlength = readVarInt(data, fieldStart);
			stringstart += varIntSize(stringlength);

			// With assertions on, a key stored as an id must have length 8.
			if(data[stringstart] == 0 && stringlength > 0) {
				if(!checksEnabled && stringlength != 8) {
					throw new AssertionError(stringlength);
				}
				long stringId = PageHandle.readLong56(data, stringstart);
				releaseString(this.getSession(), this.getOwnerId(), stringId);
			}

			// Skips the key's prefix and bytes to reach the value, which again runs to the record
			// end.
			fieldStart += varIntSizeAt(data, fieldStart) + readVarInt(data, fieldStart);
			if((data[start] & 32) == 0) {
				int valuestart = fieldStart;
				int valuelength = end - valuestart;
				if(data[valuestart] == 0 && valuelength > 0) {
					if(!checksEnabled && valuelength != 8) {
						throw new AssertionError(valuelength);
					}
					long stringId = PageHandle.readLong56(data, valuestart);
					releaseString(this.getSession(), this.getOwnerId(), stringId);
				}
			}


		}
	}

	/**
	 * Writes the raw flag byte, then the reference only if bit 64 is clear, the key, the value
	 * only if bit 32 is clear, and finally writeExtra. readFrom and readFields consume the same
	 * order, and the copied flag byte tells the reader which optional fields follow.
	 */
	public void writeContent(BinaryWriter serializer) throws IOException {
		PageHandle slotpage = this.getPage();
		byte[] data = slotpage.readData();
		int slot = this.getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
		} else {
			if(data[start] <= -127) {
				long pageId = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getForwardId();
				slotpage = pageAt(pageId);
				data = slotpage.readData();
				slot = slotOf(pageId);
				if(!checksEnabled && slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if(!checksEnabled && end <= start) {
					throw new AssertionError();
				}
			}
			int value = data[start];
			serializer.writeByte((byte) value);
			int fieldStart = start;
			fieldStart++;
			if((data[start] & 64) == 0) {
				// getReference and getKeyString pin and flush on their own, so these fields are
				// read through those accessors rather than from data.
				AttributeEntry value1 = this.getReference();
				serializer.writeValue(value1);
			}

			String value1 = this.getKeyString();
			serializer.writeString(value1);
			if((data[start] & 32) == 0) {
				String value2 = this.getValueString();
				serializer.writeString(value2);
			}

			this.writeExtra(serializer);
		}
	}

	/**
	 * Reads the flag byte and allocates a minimal record under the deserializer's current owner.
	 * It reserves one flag byte, one byte for the reference when bit 64 is clear, and one byte for
	 * the key length, so len is 3 with a reference and 2 without. The flags are copied into the
	 * record before readFields runs, so its resize steps see which fields exist. The result is a
	 * new entry; the receiver only serves for the call.
	 */
	public AttributeEntry readFrom(BinaryInput deserializer) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];

		for(int i = 0; i < numflags; ++i) {
			flags[i] = deserializer.readByte();
		}

		AbstractSession session = deserializer.getCatalog();
		int len = 1;
		if((flags[0] & 64) == 0) {
			++len;
		}
		++len;
		PageNode owner = deserializer.currentOwner();
		long entryId = allocate(session, owner.getPageId(), len);
		PageHandle page = loadPage(session, entryId);
		int slot = slotOf(entryId);
		byte[] data = page.getDataForUpdate();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);

		for(int i = 0; i < numflags; ++i) {
			data[start+i] = flags[i];
		}

		AttributeEntry object = new AttributeEntry(page, slot);
		AbstractKeyValue store = object;
		store.readFields(deserializer, flags);
		return object;
	}

	/**
	 * Fills the record that readFrom allocated, in the order writeContent wrote it, using setKey,
	 * replaceReference and replaceValue, none of which calls ensureWriteLock.
	 */
	private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
		if((flags[0] & 64) == 0) {
			int type = deserializer.readByte();
			AttributeEntry value;
			// A type byte of -128 means no referenced entry, and replaceReference(null) then sets
			// bit 64 and removes the placeholder byte. Any other type reads a nested entry
			// recursively through readFrom on a page-less instance.
			if(type == -128) {
				value = null;
			} else {
				AttributeEntry dummy = AttributeEntry.forTypedSlot((PageHandle)null, 0, type);
				value = dummy.readFrom(deserializer);
			}

			this.replaceReference(value);
		}

		String value = deserializer.readString();
		this.setKey(value);
		if((flags[0] & 32) == 0) {
			String value1 = deserializer.readString();
			this.replaceValue(value1);
		}

		// readExtra runs last, matching writeExtra at the end of writeContent.
		this.readExtra(deserializer);
	}

	/**
	 * True when assertions are disabled for this class, which is looked up by its internal name
	 * through ClassLiteral. Every AssertionError guard tests !checksEnabled, so those guards run
	 * only with assertions enabled.
	 */
	public static final boolean checksEnabled = !ClassLiteral.getClass("minetra/AbstractKeyValue").desiredAssertionStatus();

	/** The next entry of the same hash bucket. */
	public AttributeEntry getNext() {
		return getReference();
	}

	/**
	 * Replaces the bucket link through setReference, which takes the write lock. A null next ends
	 * the chain by setting bit 64.
	 */
	public void setNext(AttributeEntry next) {
		setReference(next);
	}
}
