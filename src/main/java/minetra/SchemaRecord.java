/*
 * Reads and writes one variable-length schema record kept in a slot of a paged byte buffer, where
 * each field follows the one before it, so every accessor finds its field by walking the header
 * flags and skipping the earlier fields. Each method first resolves the slot to its live bytes,
 * following one redirect when the first byte is -128 or -127, and fails with OBJECT_DEAD when the
 * slot's end is not past its start. Setters resize a field in place with removeRange or insertGap,
 * and when insertGap returns true they resolve the slot again before writing. Strings above a
 * fifth of the page size are stored out of line, with only an 8-byte id in the record, which the
 * setters overwrite, replace or release as the value changes. writeContent and the
 * deserializeFullTextIndex/readFields pair stream the header and the present fields in one fixed
 * order, so the two must stay in step.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Record layout from the slot's start: three header bytes (byte 0 holds the schema type in its low
 * 7 bits, byte 1 holds the absent-field flags, then byte 2), then the name (varint length plus
 * bytes), the description (same form), the index reference varlong, the parent reference varlong,
 * the options varint, the key name (varint length plus bytes), and last the analyzer class name,
 * which has no length prefix and runs to the record's end. An absent string field takes no bytes,
 * so every later offset shifts when it is added or removed.
 */
public abstract class SchemaRecord extends MetadataFullTextIndex {
	/**
	 * Wraps an existing record at the given page and slot; its bytes are read only when an
	 * accessor runs.
	 */
	public SchemaRecord(PageHandle page, int slot) {
		super(page, slot);
	}

	/**
	 * Sizes and allocates a new record next to context's page, writes the header, name, options,
	 * key name and analyzer class name, and returns the record wrapped as a FullTextIndex. All
	 * offsets are worked out first, relative to the record start, so the writes below go straight
	 * to their places. Example, assuming varIntSize(4) is 1: a name of size 4 gives
	 * offsetLengthName 3, offsetName 4 and len 8, so the index and parent bytes sit at 8 and 9 and
	 * the options varint starts at 10.
	 */
	public static FullTextIndex createFullTextIndex(AbstractNodeDocument context, int schemaType, String name, int options, String keyName, String analyzerClassName) {
		AbstractSession session = context.getSession();
		// The first three bytes are the header, written at start, start+1 and start+2.
		int len = 3;
		int offsetName = len;
		int lengthName = 0;
		boolean bigName = false;
		int offsetLengthName = len;
		if (name != null) {
			lengthName = PageHandle.getStringSize(name);
			// A string whose encoded size is above a fifth of the session's page size goes out of
			// line; with a 4096-byte page that means sizes of 820 and up, since 4096 / 5 is 819 in
			// integer division.
			if (lengthName > session.getPageSize() / 5) {
				bigName = true;
				// Only the 8-byte string id will be kept in the record, so the length prefix
				// records 8 rather than the text size.
				lengthName = 8;
			}
			// The prefix is sized for the stored length, so a big name costs varIntSize(8) plus 8
			// bytes whatever its real length.
			len += varIntSize(lengthName);
			offsetName = len;
			len += lengthName;
		}
		// The description reserves no bytes because the record is always created with it marked
		// absent, so the description and index offsets coincide.
		int offsetDescription = len;
		int offsetIndexImpl = len;
		// One byte each is reserved for the index and parent references; setIndex and attachTo
		// grow them later when the encoded difference needs more.
		len++;
		int offsetDomContext = len;
		len++;
		int offsetOptions = len;
		// The options varint takes varIntSize(options) bytes.
		len += varIntSize(options);
		int offsetKeyName = len;
		int lengthKeyName = 0;
		boolean bigKeyName = false;
		int offsetLengthKeyName = len;
		// The key name follows the same length-prefix and inline-or-id rules as the name, one
		// field after the options varint.
		if (keyName != null) {
			lengthKeyName = PageHandle.getStringSize(keyName);
			if (lengthKeyName > session.getPageSize() / 5) {
				bigKeyName = true;
				lengthKeyName = 8;
			}
			len += varIntSize(lengthKeyName);
			offsetKeyName = len;
			len += lengthKeyName;
		}
		int offsetAnalyzerClassName = len;
		int lengthAnalyzerClassName = 0;
		boolean bigAnalyzerClassName = false;
		// The analyzer class name is the last field and gets no length prefix; readers take its
		// length from the record's end.
		if (analyzerClassName != null) {
			lengthAnalyzerClassName = PageHandle.getStringSize(analyzerClassName);
			if (lengthAnalyzerClassName > session.getPageSize() / 5) {
				bigAnalyzerClassName = true;
				lengthAnalyzerClassName = 8;
			}
			len += lengthAnalyzerClassName;
		}
		// allocate gets context's page id and the total size and returns one long from which
		// loadPage and slotOf recover the page and the slot.
		long pageSlot = allocate(session, context.getPageId(), len);
		PageHandle slotPage = loadPage(session, pageSlot);
		int slot = slotOf(pageSlot);
		byte[] data = slotPage.getDataForUpdate();
		int offset = slotOffset(data, slot);
		// slotOffset locates the slot directory entry, and the short stored there is the record's
		// first byte offset.
		int start = PageHandle.readShort(data, offset);
		data[start] = 0;
		// Masking to 7 bits keeps byte 0 in the range 0..127, so a live record's first byte can
		// never equal the redirect markers -128 and -127 that every reader tests for.
		data[start] |= ((schemaType & 0x7F) << 0);
		// bits of the second header byte mark absent fields: 0x40 name, 0x80 description, 0x20 key name, 0x10 analyzer class name
		data[(start + 1)] = 15;
		data[(start + 2)] = -1;
		// An absent field only gets its flag bit set. A present one gets its length prefix and
		// then either its text or the id of an out-of-line copy.
		if (name == null) {
			data[(start + 1)] |= 64;
		} else {
			writeVarInt(data, start + offsetLengthName, lengthName);
			if (bigName) {
				long ownerId = context.getPageId();
				// The big name is stored through writeString, owned by context's page, and its
				// 56-bit id goes into the 8 reserved bytes.
				long stringId = writeString(session, ownerId, name);
				// The update buffer is fetched again after writeString, so the id lands in the
				// page's current buffer and not in a reference taken before that call.
				data = slotPage.getDataForUpdate();
				PageHandle.writeLong56(data, start + offsetName, stringId);
			} else {
				PageHandle.writeString(data, start + offsetName, name);
			}
		}
		// The description is always marked absent at creation; setDescription can add it later.
		data[(start + 1)] |= -128;
		writeVarInt(data, start + offsetOptions, options);
		if (keyName == null) {
			data[(start + 1)] |= 32;
		} else {
			writeVarInt(data, start + offsetLengthKeyName, lengthKeyName);
			if (bigKeyName) {
				long ownerId = context.getPageId();
				long stringId = writeString(session, ownerId, keyName);
				data = slotPage.getDataForUpdate();
				PageHandle.writeLong56(data, start + offsetKeyName, stringId);
			} else {
				PageHandle.writeString(data, start + offsetKeyName, keyName);
			}
		}
		// The analyzer class name is handled like the name, except that no length prefix is
		// written, since this field has none.
		if (analyzerClassName == null) {
			data[(start + 1)] |= 16;
		} else if (bigAnalyzerClassName) {
			// For the out-of-line case the buffer is fetched fresh straight in the writeLong56
			// call, for the same reason as with the name.
			long ownerId = context.getPageId();
			long stringId = writeString(session, ownerId, analyzerClassName);
			PageHandle.writeLong56(slotPage.getDataForUpdate(), start + offsetAnalyzerClassName, stringId);
		} else {
			PageHandle.writeString(data, start + offsetAnalyzerClassName, analyzerClassName);
		}
		// The returned wrapper uses the same page and slot that were just filled.
		return new FullTextIndex(slotPage, slot);
	}

	/**
	 * Returns the node in slot 0 of the page named by getOwnerId(), cast to AbstractNodeDocument.
	 * It reads nothing from this record's own bytes, and a node of another type there would make
	 * the cast throw ClassCastException.
	 */
	public AbstractNodeDocument getOwningDocument() {
		long id = getOwnerId();
		PageHandle page = getSession().getPage(id);
		int slot = 0;
		return (AbstractNodeDocument) DomNode.nodeAt(page, slot);
	}

	/**
	 * Returns the name, or null when flag 0x40 marks it absent. The name is the first field, right
	 * after the three header bytes, so no other field has to be skipped to reach it.
	 */
	public String readName() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		// The slot directory keeps the record's end two bytes before its start; an end that is not
		// past the start means the record is gone, which is reported as OBJECT_DEAD with class,
		// page and slot in the message.
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		// A first byte of -128 or -127 marks a redirect, and the real bytes live in another slot.
		// With -128 that slot is getObjectId() plus the zigzag-decoded varlong stored after the
		// marker; with -127 it comes from getPrimaryRef(). Only one hop is followed.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			// These assertion checks run only when assertions are enabled for this class: the
			// target slot must be below the short stored at page offset 27, and the target record
			// must be live.
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		if ((data[(start + 1)] & 0x40) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		int strLength = readVarInt(data, pos);
		pos += varIntSize(strLength);
		int strEnd = pos + strLength;
		// A value is taken as inline text when its first byte is nonzero or its length is 0. A
		// zero first byte with a nonzero length means the bytes hold an out-of-line string id.
		if ((data[pos] != 0) || (strEnd <= pos))
			return PageHandle.readString(data, pos, strEnd);
		if (!assertionsDisabled && strEnd - pos != 8) {
			throw new AssertionError();
		}
		// The id is read as a 56-bit value, and the text is then loaded from the session's string
		// storage.
		long stringId = PageHandle.readLong56(data, pos);
		return readString(getSession(), stringId);
	}

	/**
	 * Replaces the name under the write lock. It measures the old value's extent and any
	 * out-of-line id, resizes the bytes in place to fit the new value, then writes the length
	 * prefix and either the text or an id. Passing null removes the field's bytes, sets flag 0x40
	 * and releases any out-of-line copy.
	 */
	public void writeName(String string) {
		ensureWriteLock();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		// valuePos stays 0 while the field is absent. Zero can serve as that marker because a
		// field always starts at least 3 bytes past start.
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		// An absent name has no bytes to remove. Clearing the flag marks the field present, and
		// its bytes are inserted below; a null argument sets the flag again.
		if ((data[(start + 1)] & 0x40) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFFBF);
		} else {
			int pos = start;
			pos += 3;
			valuePos = pos;
			int strLength = readVarInt(data, valuePos);
			int lenSize = varIntSize(strLength);
			int strStart = valuePos + lenSize;
			oldLen = lenSize + strLength;

			// wasBig holds the old out-of-line id, or 0 when the old value was inline or empty.
			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		// Removal must drop both the length prefix and the payload, which together make up oldLen,
		// and must release the separate string so it is not left behind.
		if (string == null) {
			data[(start + 1)] |= 64;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
			if (wasBig != 0L)
				releaseString(getSession(), getOwnerId(), wasBig);
		} else {
			// A name that was absent is inserted directly after the three header bytes.
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			// Same threshold as createFullTextIndex but against getSession().getPageSize(). Above a fifth of it, the
			// value is stored as an 8-byte id.
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			int strLength = len;
			int lenSize = varIntSize(strLength);
			// len now also counts the length prefix, so it is measured the same way as oldLen.
			len += lenSize;
			// Example: if the old field took oldLen = 6 bytes and the new one needs len = 4,
			// removeRange cuts 2 bytes at valuePos. If it needs len = 9, insertGap opens 3 bytes.
			// Equal sizes are simply written over in place.
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				// Reaching this point means insertGap returned true, and the earlier page, buffer,
				// slot and start are not reused. They are looked up again from getPage and
				// getSlot, following a redirect as at the top, and the field's offset from start
				// is kept so it can be re-applied to the new start.
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				// The saved relative offset places valuePos at the same field inside the freshly
				// resolved record.
				valuePos = start + relative;
			}
			// The length prefix goes first; valuePos then moves past it to the payload.
			writeVarInt(data, valuePos, strLength);
			valuePos += lenSize;
			if (bigString) {
				// A big value replacing a big one keeps its id and only overwrites the stored
				// text, so the 8 bytes in the record need no change.
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					// A new out-of-line string is written, and its id goes into a freshly fetched
					// update buffer.
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					// Going from an out-of-line value to an inline one releases the old string
					// first, then fetches the buffer again before writing the text.
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * Follows the same steps as writeName but does not call ensureWriteLock. readFields uses it to
	 * fill a record that deserializeFullTextIndex has just allocated.
	 */
	private void setNameUnlocked(String string) {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		if ((data[(start + 1)] & 0x40) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFFBF);
		} else {
			int pos = start;
			pos += 3;
			valuePos = pos;
			int strLength = readVarInt(data, valuePos);
			int lenSize = varIntSize(strLength);
			int strStart = valuePos + lenSize;
			oldLen = lenSize + strLength;

			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		if (string == null) {
			data[(start + 1)] |= 64;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			int strLength = len;
			int lenSize = varIntSize(strLength);
			len += lenSize;
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				valuePos = start + relative;
			}
			writeVarInt(data, valuePos, strLength);
			valuePos += lenSize;
			if (bigString) {
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * Returns the description, or null when flag 0x80 marks it absent. The description sits after
	 * the name, so a present name (flag 0x40 clear) is skipped by its prefix size plus its length.
	 */
	public String getDescription() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		if ((data[(start + 1)] & 0x80) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		// Example: a name with a 1-byte prefix and length 4 moves pos from start+3 to start+8.
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		int strLength = readVarInt(data, pos);
		pos += varIntSize(strLength);
		int strEnd = pos + strLength;
		if ((data[pos] != 0) || (strEnd <= pos))
			return PageHandle.readString(data, pos, strEnd);
		if (!assertionsDisabled && strEnd - pos != 8) {
			throw new AssertionError();
		}
		long stringId = PageHandle.readLong56(data, pos);
		return readString(getSession(), stringId);
	}

	/**
	 * Applies the writeName update to the description field, which uses flag 0x80 and sits after
	 * the name. It takes the write lock and releases any out-of-line copy when set to null.
	 */
	public void setDescription(String string) {
		ensureWriteLock();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		// Masking with 0x7F clears flag 0x80, marking the description present before its bytes are
		// inserted.
		if ((data[(start + 1)] & 0x80) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFF7F);
		} else {
			int pos = start;
			pos += 3;
			// The name's extent is skipped whenever the name is present, because the description
			// follows it directly.
			if ((data[(start + 1)] & 0x40) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			valuePos = pos;
			int strLength = readVarInt(data, valuePos);
			int lenSize = varIntSize(strLength);
			int strStart = valuePos + lenSize;
			oldLen = lenSize + strLength;

			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		if (string == null) {
			data[(start + 1)] |= -128;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
			if (wasBig != 0L)
				releaseString(getSession(), getOwnerId(), wasBig);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				if ((data[(start + 1)] & 0x40) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			int strLength = len;
			int lenSize = varIntSize(strLength);
			len += lenSize;
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				valuePos = start + relative;
			}
			writeVarInt(data, valuePos, strLength);
			valuePos += lenSize;
			if (bigString) {
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * A variant of setDescription that takes no lock, called by readFields while a deserialized
	 * record is being filled.
	 */
	private void setDescriptionUnlocked(String string) {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		if ((data[(start + 1)] & 0x80) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFF7F);
		} else {
			int pos = start;
			pos += 3;
			if ((data[(start + 1)] & 0x40) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			valuePos = pos;
			int strLength = readVarInt(data, valuePos);
			int lenSize = varIntSize(strLength);
			int strStart = valuePos + lenSize;
			oldLen = lenSize + strLength;

			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		if (string == null) {
			data[(start + 1)] |= -128;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				if ((data[(start + 1)] & 0x40) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			int strLength = len;
			int lenSize = varIntSize(strLength);
			len += lenSize;
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				valuePos = start + relative;
			}
			writeVarInt(data, valuePos, strLength);
			valuePos += lenSize;
			if (bigString) {
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * Returns the index this record refers to, or null. The reference is a zigzag varlong after
	 * the name and description, holding the target's object id minus this record's.
	 */
	public Index getDelegate() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		long encoded = readVarLong(data, pos);
		// An encoded value of 0 means no reference; setIndex writes 0 for null.
		if (encoded == 0L) {
			return null;
		}
		// Example: an encoded value of 10 decodes to 5, so with getObjectId() at 1000 the target
		// is object 1005, split into page and slot by pageAt and slotOf.
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = slotOf(id);
		return Index.forSlot(idPage, idSlot);
	}

	/**
	 * Stores index as a zigzag varlong difference of object ids, or 0 for null, and resizes the
	 * field whenever the encoded size changes.
	 */
	public void setIndex(Index index) {
		ensureWriteLock();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		valuePos = pos;
		// A varlong has no separate length prefix, so the old field's size is measured from its
		// encoded bytes.
		oldLen = varLongSizeAt(data, valuePos);
		long encoded;
		// null is stored as 0, which getDelegate and getBtree turn back into null.
		if (index == null)
			encoded = 0L;
		else {
			long diff = index.getObjectId() - getObjectId();
			// A zero difference would encode as 0, the null marker, so a record must not refer to
			// itself.
			if (!assertionsDisabled && diff == 0L) {
				throw new AssertionError(diff);
			}
			// Zigzag encoding maps small differences of either sign to small unsigned values: -1
			// becomes 1, 1 becomes 2 and -2 becomes 3.
			encoded = zigzagEncode(diff);
		}
		// The new size is compared with the old to decide between removeRange, insertGap or a
		// plain overwrite.
		int len = varLongSize(encoded);
		if (len < oldLen)
			removeRange(data, slot, valuePos, oldLen - len);
		else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
			int relative = valuePos - start;
			slotPage = getPage();
			data = slotPage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot())
						.append(")").toString());
			}
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128)
					refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
				else {
					refps = getPrimaryRef();
				}
				slotPage = pageAt(refps);
				data = slotPage.getDataForUpdate();
				slot = slotOf(refps);
				if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
					throw new AssertionError(slot);
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (!assertionsDisabled && end <= start) {
					throw new AssertionError();
				}
			}
			valuePos = start + relative;
		}
		writeVarLong(data, valuePos, encoded);
	}

	/**
	 * Same lookup as getDelegate, but it also calls c() on the target page before wrapping it.
	 */
	public Index getBtree() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		long encoded = readVarLong(data, pos);
		if (encoded == 0L) {
			return null;
		}
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = slotOf(id);
		// Unlike getDelegate, this calls writeData on the target page before Index.forSlot wraps
		// it.
		idPage.writeData();
		return Index.forSlot(idPage, idSlot);
	}

	/**
	 * Returns the parent document this record refers to, or null. The parent varlong follows the
	 * index varlong.
	 */
	public AbstractNodeDocument getParentNode() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		// The index reference is skipped by its encoded size to reach the parent reference.
		pos += varLongSizeAt(data, pos);
		long encoded = readVarLong(data, pos);
		if (encoded == 0L) {
			return null;
		}
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		PageHandle idPage = pageAt(id);
		int idSlot = slotOf(id);
		// The target node is cast to AbstractNodeDocument, so any other node type there throws
		// ClassCastException.
		return (AbstractNodeDocument) DomNode.nodeAt(idPage, idSlot);
	}

	/**
	 * Stores context as the parent reference, as a zigzag difference of object ids or 0 for null.
	 * It follows the same resize-then-write steps as setIndex, one field further on.
	 */
	public void attachTo(AbstractNodeDocument context) {
		ensureWriteLock();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		pos += varLongSizeAt(data, pos);
		valuePos = pos;
		oldLen = varLongSizeAt(data, valuePos);
		long encoded;
		if (context == null)
			encoded = 0L;
		else {
			// Example: a parent with object id 990 and this record at 1000 give a difference of
			// -10, which zigzag-encodes as 19.
			long diff = context.getObjectId() - getObjectId();
			if (!assertionsDisabled && diff == 0L) {
				throw new AssertionError(diff);
			}
			encoded = zigzagEncode(diff);
		}
		int len = varLongSize(encoded);
		if (len < oldLen)
			removeRange(data, slot, valuePos, oldLen - len);
		else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
			int relative = valuePos - start;
			slotPage = getPage();
			data = slotPage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot())
						.append(")").toString());
			}
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128)
					refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
				else {
					refps = getPrimaryRef();
				}
				slotPage = pageAt(refps);
				data = slotPage.getDataForUpdate();
				slot = slotOf(refps);
				if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
					throw new AssertionError(slot);
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (!assertionsDisabled && end <= start) {
					throw new AssertionError();
				}
			}
			valuePos = start + relative;
		}
		writeVarLong(data, valuePos, encoded);
	}

	/**
	 * Returns the options varint. It follows both references and is always present, so no flag is
	 * checked.
	 */
	public int getOptionBits() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		// Each reference varlong is skipped by its encoded size.
		pos += varLongSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		return readVarInt(data, pos);
	}

	/**
	 * Writes options without taking the write lock and resizes the varint when its encoded size
	 * changes; readFields calls it during deserialization.
	 */
	private void setOptionBits(int options) {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		pos += varLongSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		valuePos = pos;
		// The old size is measured from the stored varint's bytes before it is replaced.
		oldLen = varIntSizeAt(data, valuePos);
		int len = varIntSize(options);
		if (len < oldLen)
			removeRange(data, slot, valuePos, oldLen - len);
		else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
			int relative = valuePos - start;
			slotPage = getPage();
			data = slotPage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot())
						.append(")").toString());
			}
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128)
					refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
				else {
					refps = getPrimaryRef();
				}
				slotPage = pageAt(refps);
				data = slotPage.getDataForUpdate();
				slot = slotOf(refps);
				if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
					throw new AssertionError(slot);
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (!assertionsDisabled && end <= start) {
					throw new AssertionError();
				}
			}
			valuePos = start + relative;
		}
		writeVarInt(data, valuePos, options);
	}

	/**
	 * Returns the key name, or null when flag 0x20 marks it absent.
	 */
	public String getKeyName() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		if ((data[(start + 1)] & 0x20) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		pos += varLongSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		// The options varint is skipped by its encoded size; the key name's own length prefix
		// comes next.
		pos += varIntSizeAt(data, pos);
		int strLength = readVarInt(data, pos);
		pos += varIntSize(strLength);
		int strEnd = pos + strLength;
		if ((data[pos] != 0) || (strEnd <= pos))
			return PageHandle.readString(data, pos, strEnd);
		if (!assertionsDisabled && strEnd - pos != 8) {
			throw new AssertionError();
		}
		long stringId = PageHandle.readLong56(data, pos);
		return readString(getSession(), stringId);
	}

	/**
	 * A private setter for the key name that takes no lock, used by readFields. It uses flag 0x20,
	 * sits after the options varint, and follows the same prefix, resize and inline-or-id steps as
	 * writeName.
	 */
	private void setKeyName(String string) {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		// Masking with 0xDF clears flag 0x20, marking the key name present before its bytes are
		// inserted.
		if ((data[(start + 1)] & 0x20) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFFDF);
		} else {
			int pos = start;
			pos += 3;
			if ((data[(start + 1)] & 0x40) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			if ((data[(start + 1)] & 0x80) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			pos += varLongSizeAt(data, pos);
			pos += varLongSizeAt(data, pos);
			pos += varIntSizeAt(data, pos);
			valuePos = pos;
			int strLength = readVarInt(data, valuePos);
			int lenSize = varIntSize(strLength);
			int strStart = valuePos + lenSize;
			oldLen = lenSize + strLength;

			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		if (string == null) {
			data[(start + 1)] |= 32;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				if ((data[(start + 1)] & 0x40) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				if ((data[(start + 1)] & 0x80) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				pos += varLongSizeAt(data, pos);
				pos += varLongSizeAt(data, pos);
				pos += varIntSizeAt(data, pos);
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			int strLength = len;
			int lenSize = varIntSize(strLength);
			len += lenSize;
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				valuePos = start + relative;
			}
			writeVarInt(data, valuePos, strLength);
			valuePos += lenSize;
			if (bigString) {
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * Returns the analyzer class name, or null when flag 0x10 marks it absent. Every earlier
	 * field, including a present key name, must be walked, since this field can only be found by
	 * skipping what comes before it.
	 */
	public String getAnalyzerClassName() {
		pinPage();
		flushSession();
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		if ((data[(start + 1)] & 0x10) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		pos += varLongSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		// A present key name is skipped by its prefix size plus its length; when it is absent, pos
		// already points at the analyzer class name.
		if ((data[(start + 1)] & 0x20) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		// the last field carries no length prefix and runs to the end of the record
		int strEnd = end;
		// With no prefix, an empty value shows up as pos equal to end and takes the inline branch.
		if ((data[pos] != 0) || (strEnd <= pos))
			return PageHandle.readString(data, pos, strEnd);
		if (!assertionsDisabled && strEnd - pos != 8) {
			throw new AssertionError();
		}
		long stringId = PageHandle.readLong56(data, pos);
		return readString(getSession(), stringId);
	}

	/**
	 * A private setter for the last field that takes no lock, used by readFields. Because the
	 * field has no length prefix, no varint is written, and the new size is just the string size,
	 * or 8 for an out-of-line id.
	 */
	private void setAnalyzerClassName(String string) {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.getDataForUpdate();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int oldLen = 0;
		int valuePos = 0;
		long wasBig = 0L;
		if ((data[(start + 1)] & 0x10) != 0) {
			data[(start + 1)] = (byte) (data[(start + 1)] & 0xFFFFFFEF);
		} else {
			int pos = start;
			pos += 3;
			if ((data[(start + 1)] & 0x40) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			if ((data[(start + 1)] & 0x80) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			pos += varLongSizeAt(data, pos);
			pos += varLongSizeAt(data, pos);
			pos += varIntSizeAt(data, pos);
			if ((data[(start + 1)] & 0x20) == 0) {
				pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			}
			valuePos = pos;
			// With no length prefix, the old size is the distance from valuePos to the record's
			// end.
			int strLength = end - valuePos;
			int strStart = valuePos;
			oldLen = strLength;
			if ((data[strStart] == 0) && (strLength > 0)) {
				wasBig = PageHandle.readLong56(data, strStart);
			}
		}
		if (string == null) {
			data[(start + 1)] |= 16;
			if (oldLen != 0)
				removeRange(data, slot, valuePos, oldLen);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += 3;
				if ((data[(start + 1)] & 0x40) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				if ((data[(start + 1)] & 0x80) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				pos += varLongSizeAt(data, pos);
				pos += varLongSizeAt(data, pos);
				pos += varIntSizeAt(data, pos);
				if ((data[(start + 1)] & 0x20) == 0) {
					pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
				}
				valuePos = pos;
			}
			int len = PageHandle.getStringSize(string);
			boolean bigString = false;
			if (len > getSession().getPageSize() / 5) {
				bigString = true;
				len = 8;
			}
			// Example: an old inline value spanning 12 bytes to the end, replaced by one of size
			// 7, loses 5 bytes; the record's end then marks where the new value stops.
			if (len < oldLen)
				removeRange(data, slot, valuePos, oldLen - len);
			else if ((len > oldLen) && (insertGap(data, slot, valuePos, len - oldLen))) {
				int relative = valuePos - start;
				slotPage = getPage();
				data = slotPage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128)
						refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
					else {
						refps = getPrimaryRef();
					}
					slotPage = pageAt(refps);
					data = slotPage.getDataForUpdate();
					slot = slotOf(refps);
					if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
						throw new AssertionError(slot);
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!assertionsDisabled && end <= start) {
						throw new AssertionError();
					}
				}
				valuePos = start + relative;
			}
			if (bigString) {
				if (wasBig != 0L)
					overwriteString(getSession(), getOwnerId(), wasBig, string);
				else {
					long stringId = writeString(getSession(), getOwnerId(), string);

					PageHandle.writeLong56(slotPage.getDataForUpdate(), valuePos, stringId);
				}
			} else {
				if (wasBig != 0L) {
					releaseString(getSession(), getOwnerId(), wasBig);
					data = slotPage.getDataForUpdate();
				}
				PageHandle.writeString(data, valuePos, string);
			}
		}
	}

	/**
	 * Releases every out-of-line string the record owns before it is deleted, checking the name,
	 * description, key name and analyzer class name in turn. It walks the fields in layout order
	 * and moves pos past each present field only after inspecting it.
	 */
	public void onBeforeDelete() {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getPrimaryRef();

			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		// pos starts at the name, the first field after the three header bytes.
		int pos = start + 3;
		if ((data[(start + 1)] & 0x40) == 0) {
			int strStart = pos;
			int strLength = readVarInt(data, pos);
			strStart += varIntSize(strLength);

			// An out-of-line value is recognized by a zero first byte with a nonzero length, and
			// that length must be 8.
			if ((data[strStart] == 0) && (strLength > 0)) {
				if (!assertionsDisabled && strLength != 8) {
					throw new AssertionError(strLength);
				}

				long stringId = PageHandle.readLong56(data, strStart);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
		if ((data[(start + 1)] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			int strStart = pos;
			int strLength = readVarInt(data, pos);
			strStart += varIntSize(strLength);

			if ((data[strStart] == 0) && (strLength > 0)) {
				if (!assertionsDisabled && strLength != 8) {
					throw new AssertionError(strLength);
				}

				long stringId = PageHandle.readLong56(data, strStart);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
		if ((data[(start + 1)] & 0x80) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		// The two reference varlongs and the options varint hold no strings and are only skipped.
		pos += varLongSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		if ((data[(start + 1)] & 0x20) == 0) {
			int strStart = pos;
			int strLength = readVarInt(data, pos);
			strStart += varIntSize(strLength);

			if ((data[strStart] == 0) && (strLength > 0)) {
				if (!assertionsDisabled && strLength != 8) {
					throw new AssertionError(strLength);
				}

				long stringId = PageHandle.readLong56(data, strStart);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
		if ((data[(start + 1)] & 0x20) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		if ((data[(start + 1)] & 0x10) == 0) {
			int strStart = pos;
			// The analyzer class name runs to end, so its length is end minus its start.
			int strLength = end - strStart;

			if ((data[strStart] == 0) && (strLength > 0)) {
				if (!assertionsDisabled && strLength != 8) {
					throw new AssertionError(strLength);
				}

				long stringId = PageHandle.readLong56(data, strStart);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Streams the record: the three raw header bytes, then each present string field, the options
	 * int, and finally writeExtra. The flag byte decides which strings are written, and readFields
	 * reads them by the same flags in the same order. The index and parent references are not part
	 * of the stream.
	 */
	public void writeContent(BinaryWriter serializer) throws IOException {
		PageHandle slotPage = getPage();
		byte[] data = slotPage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageId()).append(", ").append(getSlot()).append(")")
					.toString());
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else {
				refps = getPrimaryRef();
			}
			slotPage = pageAt(refps);
			data = slotPage.readData();
			slot = slotOf(refps);
			if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27))
				throw new AssertionError(slot);
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!assertionsDisabled && end <= start) {
				throw new AssertionError();
			}
		}
		int pos = start;
		int val = data[pos];
		pos++;
		serializer.writeByte((byte) val);
		val = data[pos];
		pos++;
		serializer.writeByte((byte) val);
		val = data[pos];
		pos++;
		serializer.writeByte((byte) val);

		// The values come from the public getters, which resolve the slot again on their own; data
		// is used here only to test the flags.
		if ((data[(start + 1)] & 0x40) == 0) {
			String name = readName();
			serializer.writeString(name);
		}

		if ((data[(start + 1)] & 0x80) == 0) {
			String description = getDescription();
			serializer.writeString(description);
		}

		// Options are written as an int every time; readFields reads them the same way.
		int options = getOptionBits();
		serializer.writeInt(options);

		if ((data[(start + 1)] & 0x20) == 0) {
			String activeIndex = getKeyName();
			serializer.writeString(activeIndex);
		}
		if ((data[(start + 1)] & 0x10) == 0) {
			String analyzerClassName = getAnalyzerClassName();
			serializer.writeString(analyzerClassName);
		}
		// writeExtra must stay last so it lines up with readExtra at the end of readFields.
		writeExtra(serializer);
	}

	/**
	 * Rebuilds a record from a stream written by writeContent. It reads the three header bytes,
	 * allocates a minimal record under the deserializer's current owner, copies the header in so
	 * the flags are set, and lets readFields fill each field through the setters that take no
	 * lock, which resize the record as they go.
	 */
	public FullTextIndex deserializeFullTextIndex(BinaryInput deserializer) throws IOException {
		int count = 3;
		byte[] flags = new byte[count];
		for (int i = 0; i < count; i++) {
			flags[i] = deserializer.readByte();
		}

		AbstractSession session = deserializer.getSession();
		// The starting size counts one byte per varint or length-prefixed field that will be
		// present: 3 for the header, 1 for a present name, 1 for a present description, 3 for the
		// two references and options, and 1 for a present key name. Example: with only the
		// description absent, 3 + 1 + 1 + 1 + 1 + 1 = 8 bytes. The analyzer class name has no
		// prefix, so nothing is reserved for it.
		int len = 3;
		if ((flags[1] & 0x40) == 0) {
			len++;
		}
		if ((flags[1] & 0x80) == 0) {
			len++;
		}
		len++;

		len++;
		len++;

		if ((flags[1] & 0x20) == 0) {
			len++;
		}

		// The new record is allocated against the page of the deserializer's current owner.
		PageNode owner = deserializer.currentOwner();
		long pageSlot = allocate(session, owner.getPageId(), len);
		PageHandle slotPage = loadPage(session, pageSlot);
		int slot = slotOf(pageSlot);
		byte[] data = slotPage.getDataForUpdate();

		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		// All three header bytes, schema type included, are copied in before readFields, so each
		// setter already sees its field's flag as present and works out the same offsets a reader
		// would.
		for (int i = 0; i < count; i++) {
			data[(start + i)] = flags[i];
		}
		FullTextIndex record = new FullTextIndex(slotPage, slot);
		SchemaRecord store = record;
		// readFields is private, so it is called through a SchemaRecord-typed reference to the new
		// record, as Java requires for private members.
		store.readFields(deserializer, flags);
		return record;
	}

	/**
	 * Reads fields in writeContent's order, skips those the flags mark absent, and stores each one
	 * through its setter that takes no lock. The order also matters for the layout, since each
	 * setter finds its field by walking the ones before it.
	 */
	private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
		if ((flags[1] & 0x40) == 0) {
			String name = deserializer.readString();
			setNameUnlocked(name);
		}

		if ((flags[1] & 0x80) == 0) {
			String description = deserializer.readString();
			setDescriptionUnlocked(description);
		}

		// Options are always in the stream, so they are read without checking a flag.
		int options = deserializer.readInt();
		setOptionBits(options);

		if ((flags[1] & 0x20) == 0) {
			String activeIndex = deserializer.readString();
			setKeyName(activeIndex);
		}
		if ((flags[1] & 0x10) == 0) {
			String analyzerClassName = deserializer.readString();
			setAnalyzerClassName(analyzerClassName);
		}
		// readExtra comes last to mirror writeExtra at the end of writeContent.
		readExtra(deserializer);
	}

	static {
		// assertionsDisabled is fixed once, when the class loads, from the desired assertion
		// status of this class looked up through ClassLiteral. Every AssertionError check in the
		// class is guarded by it.
		if (!ClassLiteral.getClass("minetra/SchemaRecord").desiredAssertionStatus())
			assertionsDisabled = true;
		else
			assertionsDisabled = false;
	}

	/**
	 * True when assertions are disabled for this class; each assertion test checks it first and is
	 * skipped when it is set.
	 */
	public static final boolean assertionsDisabled;
}
