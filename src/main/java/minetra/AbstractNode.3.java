package minetra;

import com.minetra.error.MinetraException;

/**
 * Reads and writes a node's text and string value inside its slotted page record, locating each
 * field by walking the header flags and the variable-length fields in front of it.
 */
public abstract class AbstractNode extends MinetraDocument {

	/**
	 * Returns the text field, or null when flag 0x4 of start + 1 marks it absent. A forwarded
	 * record is read from its target slot.
	 */
	public String getText() {
		ensureReadLock();
		prepareRead();
		SlotPage p = getPage();
		byte[] data = p.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = SlotPage.readShort(data, offset);
		int end = SlotPage.readShort(data, offset - 2);
		// The slot directory keeps a record's start at offset and its end two bytes before. An
		// empty or inverted range means no record and is reported as error 104 with class, page
		// and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.readData();
			slot = slotOf(refps);

			// The short at byte 27 of the target page bounds the slot index, so a ref must name an
			// existing slot there.
			assert (slot < SlotPage.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = SlotPage.readShort(data, offset);
			end = SlotPage.readShort(data, offset - 2);
			assert (end > start);
		}

		// no text stored
		if ((data[start + 1] & 0x4) != 0) {
			return null;
		}

		// skip the fixed header and the fields in front of the text
		int vpos = start;
		vpos += 3;
		vpos += varLongSizeAt(data, vpos);
		vpos += varIntSizeAt(data, vpos);
		if ((data[start + 1] & 0x10) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		if ((data[start + 1] & 0x8) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 2] & 0x20) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		if ((data[start + 2] & 0x10) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 1] & 0x20) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varIntSizeAt(data, vpos);
		// get string length
		int stringlength = readVarInt(data, vpos);
		vpos += varIntSize(stringlength);
		int stringend = vpos + stringlength;
		// A zero first byte with a non-zero length marks an 8-byte page id for separately stored
		// text, not inline characters; a zero length reads as an empty inline string.
		if (data[vpos] == 0 && stringend > vpos) {
			// big string
			assert (stringend - vpos == 8);
			long stringPageId = SlotPage.readLong(data, vpos);
			return readBigString(getSession(), stringPageId);
		} else {
			// string is inlined
			return SlotPage.readString(data, vpos, stringend);
		}
	}

	public void setText(String val) {
		ensureWriteLock();

		SlotPage p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = SlotPage.readShort(data, offset);
		int end = SlotPage.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < SlotPage.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = SlotPage.readShort(data, offset);
			end = SlotPage.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		// An absent text occupies no bytes, so clearing the flag leaves oldStringSize and
		// stringValueOffset at 0, and the full field is inserted below. When val is null the flag
		// is set again at once, so the record ends unchanged.
		boolean wasEmpty = ((data[start + 1] & 0x4) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x4);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);
			stringValueOffset = vpos;

			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = SlotPage.readLong(data, stringstart);
			}
		}

		// A null value sets the absent flag and removes the whole field, length prefix included,
		// so readers rely on the flag alone to skip it.
		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x4);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			// 0 can mean "not located yet" because any field offset lies past the 3-byte header.
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = SlotPage.encodedLength(val);
			// Strings whose encoding exceeds a ninth of maxInlineLength() go to separate storage,
			// and the record keeps only an 8-byte page id; e.g. a limit of 900 inlines at most 100
			// encoded bytes.
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			// strLen now counts length prefix plus content, the same measure as oldStringSize, so
			// the difference is exactly the number of bytes to remove or insert; e.g. a 3-byte
			// string with a 1-byte prefix needs 4 bytes, and an old size of 10 frees 6.
			strLen += stringlengthlength;
			if (strLen < oldStringSize) {
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					// insertGap returning true means the record may have moved, possibly behind a
					// forward ref, so page, buffer, slot and start are all looked up again. Only
					// the field's distance from start carries over; e.g. start 40 with the field
					// at 71 becomes start 12 with the field at 43.
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = SlotPage.readShort(data, offset);
					end = SlotPage.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < SlotPage.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = SlotPage.readShort(data, offset);
						end = SlotPage.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			// Content starts right after the prefix just written; for separate storage the prefix
			// holds 8, the size of the page id.
			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				// An existing page id is reused by overwriting its content, so the 8 bytes already
				// in the record stay valid and are not rewritten.
				if (bigPageId != 0) {
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					// The buffer is taken from the page again after writeString instead of reusing
					// data, so the id lands in the page's current array.
					SlotPage.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					releaseString(getSession(), getOwnerId(), bigPageId);
					// The buffer is fetched again after releaseString, before the inline text is
					// written into it.
					data = p.getDataForUpdate();
				}
				SlotPage.putString(data, stringValueOffset, val);
			}
		}
	}

	/**
	 * Same steps as setText but takes no lock, so the caller must already hold the write lock.
	 */
	private void setTextUnlocked(String val) {
		SlotPage p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = SlotPage.readShort(data, offset);
		int end = SlotPage.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < SlotPage.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = SlotPage.readShort(data, offset);
			end = SlotPage.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		boolean wasEmpty = ((data[start + 1] & 0x4) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x4);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);
			stringValueOffset = vpos;

			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = SlotPage.readLong(data, stringstart);
			}
		}

		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x4);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = SlotPage.encodedLength(val);
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			strLen += stringlengthlength;
			if (strLen < oldStringSize) {
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = SlotPage.readShort(data, offset);
					end = SlotPage.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < SlotPage.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = SlotPage.readShort(data, offset);
						end = SlotPage.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				if (bigPageId != 0) {
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					SlotPage.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					releaseString(getSession(), getOwnerId(), bigPageId);
					data = p.getDataForUpdate();
				}
				SlotPage.putString(data, stringValueOffset, val);
			}
		}
	}

	/**
	 * The string value field follows the text field, so the text is skipped when present. Flag 0x2
	 * of start + 1 marks the string value absent and yields null.
	 */
	public String getStringValue() {
		ensureReadLock();
		prepareRead();

		SlotPage p = getPage();
		byte[] data = p.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = SlotPage.readShort(data, offset);
		int end = SlotPage.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.readData();
			slot = slotOf(refps);

			assert (slot < SlotPage.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = SlotPage.readShort(data, offset);
			end = SlotPage.readShort(data, offset - 2);
			assert (end > start);
		}

		// no string value stored
		if ((data[start + 1] & 0x2) != 0) {
			return null;
		}

		// skip the fixed header and the fields in front of the text
		int vpos = start;
		vpos += 3;
		vpos += varLongSizeAt(data, vpos);
		vpos += varIntSizeAt(data, vpos);
		if ((data[start + 1] & 0x10) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		if ((data[start + 1] & 0x8) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 2] & 0x20) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		if ((data[start + 2] & 0x10) == 0) {
			vpos += varLongSizeAt(data, vpos);
		}
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		vpos += varLongSizeAt(data, vpos);
		if ((data[start + 1] & 0x20) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		vpos += varIntSizeAt(data, vpos);

		// skip text (if any)
		if ((data[start + 1] & 0x4) == 0) {
			vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
		}
		// get string length
		int stringlength = readVarInt(data, vpos);
		vpos += varIntSize(stringlength);
		int stringend = vpos + stringlength;
		if (data[vpos] == 0 && stringend > vpos) {
			// big string
			assert (stringend - vpos == 8);
			long stringPageId = SlotPage.readLong(data, vpos);
			return readBigString(getSession(), stringPageId);
		} else {
			// string is inlined
			return SlotPage.readString(data, vpos, stringend);
		}
	}

	/**
	 * Works like setText but on the string value field, whose absence flag is 0x2. Because this
	 * field sits after the text, its offset depends on the text's current size and presence.
	 */
	public void setStringValue(String val) {
		ensureWriteLock();
		SlotPage p = getPage();
		byte[] data = p.getDataForUpdate();

		int slot = getSlot();
		int offset = slotOffset(data, slot);

		int start = SlotPage.readShort(data, offset);
		int end = SlotPage.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot()
					+ ")");
		}

		// check if this is a forward ref
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
			} else {
				refps = defaultRef();
			}
			p = pageFor(refps);
			data = p.getDataForUpdate();
			slot = slotOf(refps);

			assert (slot < SlotPage.readShort(data, 27)) : slot;
			offset = slotOffset(data, slot);

			start = SlotPage.readShort(data, offset);
			end = SlotPage.readShort(data, offset - 2);
			assert (end > start);
		}

		long bigPageId = 0;
		int stringValueOffset = 0;
		int oldStringSize = 0;
		// An absent string value occupies no bytes, so only the flag changes here, and the full
		// field is inserted below when val is not null.
		boolean wasEmpty = ((data[start + 1] & 0x2) != 0);
		if (wasEmpty) {
			// just clear the empty flag, no adjustments needed
			data[start + 1] = (byte) (data[start + 1] & ~0x2);
		} else {

			// skip the fixed header and the fields in front of the text
			int vpos = start;
			vpos += 3;
			vpos += varLongSizeAt(data, vpos);
			vpos += varIntSizeAt(data, vpos);
			if ((data[start + 1] & 0x10) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			if ((data[start + 1] & 0x8) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 2] & 0x20) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			if ((data[start + 2] & 0x10) == 0) {
				vpos += varLongSizeAt(data, vpos);
			}
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			vpos += varLongSizeAt(data, vpos);
			if ((data[start + 1] & 0x20) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			vpos += varIntSizeAt(data, vpos);

			// skip text (if any)
			if ((data[start + 1] & 0x4) == 0) {
				vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
			}
			stringValueOffset = vpos;
			// get string length
			int stringlength = readVarInt(data, stringValueOffset);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = stringValueOffset + stringlengthlength;
			oldStringSize = stringlengthlength + stringlength;
			if (data[stringstart] == 0 && stringlength > 0) {
				// here comes a big string
				bigPageId = SlotPage.readLong(data, stringstart);
			}
		}

		if (val == null) {
			// set the string as empty
			data[start + 1] = (byte) (data[start + 1] | 0x2);
			if (oldStringSize != 0) {
				removeRange(data, slot, stringValueOffset, oldStringSize);
			}
		} else {
			// value was not serialized yet, get offset
			if (stringValueOffset == 0) {
				int vpos = start;
				vpos += 3;
				vpos += varLongSizeAt(data, vpos);
				vpos += varIntSizeAt(data, vpos);
				if ((data[start + 1] & 0x10) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				if ((data[start + 1] & 0x8) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 2] & 0x20) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				if ((data[start + 2] & 0x10) == 0) {
					vpos += varLongSizeAt(data, vpos);
				}
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				vpos += varLongSizeAt(data, vpos);
				if ((data[start + 1] & 0x20) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				vpos += varIntSizeAt(data, vpos);
				// skip text (if any)
				if ((data[start + 1] & 0x4) == 0) {
					vpos += varIntSizeAt(data, vpos) + readVarInt(data, vpos);
				}
				stringValueOffset = vpos;
			}

			boolean storeAsBig = false;
			int strLen = SlotPage.encodedLength(val);
			if (strLen > (maxInlineLength() / 9)) {
				storeAsBig = true;
				strLen = 8;
			}
			int stringlength = strLen;
			int stringlengthlength = varIntSize(stringlength);
			strLen += stringlengthlength;
			// Shrinking removes bytes at the field start. The remaining prefix and content are
			// rewritten below, so which bytes are dropped does not matter.
			if (strLen < oldStringSize) {
				// need less space than allocated, do some cleaning
				removeRange(data, slot, stringValueOffset, oldStringSize - strLen);
			} else if (strLen > oldStringSize) {
				// insert gap or relocate
				if (insertGap(data, slot, stringValueOffset, strLen - oldStringSize)) {
					int ofsRel = (stringValueOffset - start);
					// the node's data may have moved, look it up again
					p = getPage();
					data = p.getDataForUpdate();
					slot = getSlot();
					offset = slotOffset(data, slot);

					start = SlotPage.readShort(data, offset);
					end = SlotPage.readShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageId()
								+ ", " + getSlot() + ")");
					}

					// check if this is a forward ref
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128) {
							refps = baseId() + decodeDelta(readRefDelta(data, start + 1));
						} else {
							refps = defaultRef();
						}
						p = pageFor(refps);
						data = p.getDataForUpdate();
						slot = slotOf(refps);

						assert (slot < SlotPage.readShort(data, 27)) : slot;
						offset = slotOffset(data, slot);

						start = SlotPage.readShort(data, offset);
						end = SlotPage.readShort(data, offset - 2);
						assert (end > start);
					}
					stringValueOffset = start + ofsRel;
				}
			}

			// stringValueOffset now points at the length prefix of the new string

			writeVarInt(data, stringValueOffset, stringlength);

			stringValueOffset += stringlengthlength;
			if (storeAsBig) {
				if (bigPageId != 0) {
					// reuse existing storage
					overwriteString(getSession(), getOwnerId(), bigPageId, val);
				} else {
					// new storage
					long newBigPageId = writeString(getSession(), getOwnerId(), val);
					SlotPage.putLong(p.getDataForUpdate(), stringValueOffset, newBigPageId);
				}
			} else {
				if (bigPageId != 0) {
					// free existing storage
					releaseString(getSession(), getOwnerId(), bigPageId);
					data = p.getDataForUpdate();
				}
				SlotPage.putString(data, stringValueOffset, val);
			}
		}
	}

}
