/*
 * Reads and writes the fields of a record kept in a slot of a byte page. The record holds a flag
 * byte, then an optional varint-prefixed name, then two zigzag varlong fields that store other
 * records' object ids as offsets from this one. A name longer than half a page is stored
 * separately, and the record keeps only its 8-byte id. Each accessor first resolves the slot: it
 * rejects a slot with no data and follows a redirect when the flag byte is -128 or -127. It then
 * walks the fields in order. Setters resize a field in place with removeRange or insertGap. When
 * insertGap returns true they resolve the record again. writeContent and deserializeLinkRef write
 * and read the flag byte, the name and the extra data in the same order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PageRecord extends PageNode {
	/**
	 * False when assertions are enabled for this class. Each check written as
	 * !(assertionsDisabled6 || condition) then throws AssertionError if the condition fails, and
	 * does nothing otherwise.
	 */
	public static final boolean assertionsDisabled6;

	public PageRecord(PageHandle page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a LinkRef handle for the page and slot; open, of and ofPage all delegate here.
	 */
	public static LinkRef forSlot(PageHandle page, int slot) {
		return new LinkRef(page, slot);
	}

	/**
	 * The type argument is not used; the result equals that of forSlot.
	 */
	public static LinkRef forPageSlotWithType(PageHandle page, int slot, int type) {
		return new LinkRef(page, slot);
	}

	/**
	 * Allocates a new record near the owner's page and writes its flag byte and name. Its length
	 * is 1 flag byte, plus, for a non-null name, a varint prefix and the name bytes (or 8 for an
	 * id), plus one byte for each reference field. Example: a name of 5 encoded bytes gives len =
	 * 1 + varIntSize(5) + 5 + 2.
	 */
	public static LinkRef createWithName(AbstractLibraryNode owner, String name) {

		final AbstractSession session = owner.getSession();

		int len = 1; // flags
		int offsetName = len;
		int lengthName = 0;
		boolean bigName = false;
		// The length prefix always sits directly after the flag byte, at offset 1 of the record.
		int offsetLengthName = len;
		if (name != null) {
			lengthName = PageHandle.getStringSize(name);
			// long names are stored separately and referenced by an 8 byte id
			if (lengthName > session.getPageSize() / 2) {
				bigName = true;
				// Only the 8-byte id is counted in the record length, not the name itself.
				lengthName = 8;
			}
			len += varIntSize(lengthName);
			offsetName = len;
			len += lengthName;
		}
		// Each reference field is given one byte here; setRef and setChildRef grow it with
		// insertGap when a longer encoding is needed.
		final int offsetBranchListHead = len++;
		final int offsetVersionListHead = len++;
		// allocate returns one combined page-slot value, which loadPage and slotOf split into the
		// page and the slot index.
		final long pageSlot = allocate(session, owner.getPageId(), len);
		final PageHandle page = loadPage(session, pageSlot);
		final int slot = slotOf(pageSlot);

		final byte[] data = page.getDataForUpdate();
		final int offset = slotOffset(data, slot);
		// The slot table entry at offset gives the record's start; the short two bytes before it
		// gives the end, as the readers use.
		final int start = PageHandle.readShort(data, offset);
		data[start] = 63;
		// The name bit is decided after the other flag bits are written; getName returns null for
		// a record with 0x40 set.
		if (name == null) {
			// 0x40 marks a record without a name
			data[start] |= 0x40;
		} else {
			// The stored length is the field size: 8 for a long name, otherwise the encoded string
			// size.
			writeVarInt(data, start + offsetLengthName, lengthName);
			if (bigName) {
				long ownerId = owner.getPageId();
				long stringId = writeString(session, ownerId, name);
				// The id fills the 8 bytes after the prefix; getName and onBeforeDelete recognise
				// this form by a zero first byte in the field.
				PageHandle.writeLong56(page.getDataForUpdate(), start + offsetName,
						stringId);
			} else {
				PageHandle.writeString(data, start + offsetName, name);
			}
		}
		return new LinkRef(page, slot);
	}

	/**
	 * Returns the owning document, read from slot 0 of the owner's page.
	 */
	public AbstractLibraryNode getOwnerLibraryNode() {
		final long id = getOwnerId();
		final PageHandle page = getSession().getPage(id);
		final int slot = 0;
		return AbstractLibraryNode.ofPage(page, slot);
	}

	/**
	 * Returns the name, either decoded inline or loaded through the stored id, or null when flag
	 * bit 0x40 is set.
	 */
	public String getName() {
		ensureValid();
		ensureReadable();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		// An end offset that is not past the start marks a slot with no data. The record is
		// reported as dead, with its class name, page id and slot.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		// flag values -128 and -127 mean the record data lives in another slot
		if (data[start] <= -127) {
			// For -128 the target is this object's id plus the zigzag-decoded varlong stored after
			// the flag byte. For -127 it comes from getForwardPageSlot(). Example: an offset that
			// decodes to 3 from object id 1000 resolves to 1003.
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			// The target slot must be below the short stored at byte 27 of the target page; this
			// is checked only when assertions are enabled.
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		if ((data[start] & 0x40) != 0) {
			return null;
		}
		int pos = start;
		pos++;
		// Field layout after the flag byte: a varint length, then that many bytes.
		int stringLength = readVarInt(data, pos);
		pos += varIntSize(stringLength);
		int stringEnd = pos + stringLength;
		// A zero first byte in a non-empty field marks a separately stored name. The field must
		// then hold exactly the 8-byte id.
		if (data[pos] == 0 && stringEnd > pos) {
			if (!(assertionsDisabled6 || stringEnd - pos == 8)) {
				throw new AssertionError();
			}
			long stringId = PageHandle.readLong56(data, pos);
			return readString(getSession(), stringId);
		}
		return PageHandle.readString(data, pos, stringEnd);
	}

	/**
	 * Replaces the name in place. It measures the old field (prefix plus bytes), shrinks or grows
	 * the record by the size difference, and writes the new length and then the name or an id. An
	 * old external string is overwritten, released or left alone as the new value needs.
	 */
	private void setName(String value) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		// Redirects are resolved as in getName, but the target page is fetched for update because
		// it will be written.
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int oldLength = 0;
		int lengthOffset = 0;
		long wasBigString = 0;
		// A nameless record has no length field, so clearing 0x40 is enough here and oldLength
		// stays 0.
		if ((data[start] & 0x40) != 0) {
			data[start] &= ~0x40;
		} else {
			int pos = start;
			pos++;
			lengthOffset = pos;
			int stringLength = readVarInt(data, lengthOffset);
			int lengthFieldSize = varIntSize(stringLength);
			int stringStart = lengthOffset + lengthFieldSize;
			// oldLength covers the prefix and the data so the whole field can be removed or
			// resized. Example: a 5-byte name with a 1-byte prefix gives 6.
			oldLength = lengthFieldSize + stringLength;
			if (data[stringStart] == 0 && stringLength > 0) {
				// A non-zero wasBigString means the old name lives outside the record and must be
				// reused or released below.
				wasBigString = PageHandle.readLong56(data, stringStart);
			}
		}
		// Setting null restores the 0x40 flag, drops the whole old field and releases any external
		// string.
		if (value == null) {
			data[start] |= 0x40;
			if (oldLength != 0) {
				removeRange(data, slot, lengthOffset, oldLength);
			}
			if (wasBigString != 0) releaseString(getSession(), getOwnerId(), wasBigString);
		} else {
			// With no previous field, the new one goes directly after the flag byte.
			if (lengthOffset == 0) {
				int pos = start;
				pos++;
				lengthOffset = pos;
			}
			int len = PageHandle.getStringSize(value);
			boolean bigString = false;
			// This is the same half-page threshold as createWithName, so a long name takes 8 bytes
			// plus its prefix.
			if (len > getPageSize() / 2) {
				bigString = true;
				len = 8;
			}
			int stringLength = len;
			int lengthFieldSize = varIntSize(stringLength);
			len += lengthFieldSize;
			// Only the size difference is removed or inserted at lengthOffset. Example: an old
			// field of 6 bytes and a new name of 10 bytes with a 1-byte prefix give len 11, so a
			// 5-byte gap is inserted.
			if (len < oldLength) {
				removeRange(data, slot, lengthOffset, oldLength - len);
			} else if (len > oldLength
					&& insertGap(data, slot, lengthOffset, len - oldLength)) {
				// the record was moved: locate it again
				int relative = lengthOffset - start;
				// Resolving again repeats the dead-slot check and the redirect lookup, because the
				// record may now sit on another page.
				slotpage = getPage();
				data = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD,
							getClass().getName() + "(" + getPageId() + ", "
									+ getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
							data, start + 1)))
							: getForwardPageSlot();
					slotpage = pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					if (!(assertionsDisabled6 || slot < Page
							.readShort(data, 27))) {
						throw new AssertionError(slot);
					}
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!(assertionsDisabled6 || end > start)) {
						throw new AssertionError();
					}
				}
				lengthOffset = start + relative;
			}
			// The new prefix is written at the field start, and the name or id follows it.
			writeVarInt(data, lengthOffset, stringLength);
			lengthOffset += lengthFieldSize;
			if (bigString) {
				// An existing external string is overwritten in place, so the id already in the
				// record stays valid and nothing more is written inline.
				if (wasBigString != 0) {
					overwriteString(getSession(), getOwnerId(), wasBigString,
							value);
				} else {
					long stringId = writeString(getSession(), getOwnerId(),
							value);
					PageHandle.writeLong56(slotpage.getDataForUpdate(), lengthOffset,
							stringId);
				}
			} else {
				if (wasBigString != 0) {
					// Going from a long to a short name releases the external string, and the
					// update data is fetched again before the inline write.
					releaseString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataForUpdate();
				}
				PageHandle.writeString(data, lengthOffset, value);
			}
		}
	}

	/**
	 * Reads the first reference field, which follows the flag byte and the name field when there
	 * is one. A stored 0 means no reference. Any other value is decoded into an offset from this
	 * object's id and opened through SlotReference.forSlot.
	 */
	public BranchNode getRef() {
		ensureValid();
		ensureReadable();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Skips the name field: the size of its varint prefix plus the length that prefix
			// holds.
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		long encoded = readVarLong(data, pos);
		// 0 is what setRef writes for null.
		if (encoded == 0) {
			return null;
		}
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return SlotReference.forSlot(idpage, idslot);
	}

	/**
	 * Writes the first reference field: 0 for null, otherwise the zigzag-encoded difference
	 * between the target's id and this object's id. The field is resized when the new varlong
	 * length differs from the old one.
	 */
	public void setRef(BranchNode value) {
		ensureWritable();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int oldLength = 0;
		int fieldOffset = 0;
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		fieldOffset = pos;
		// The size of the existing varlong, so the field can be resized by exactly the difference.
		oldLength = varLongSizeAt(data, fieldOffset);
		long encoded;
		if (value == null) {
			encoded = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			// A reference to this object itself would give a difference of 0; this is caught only
			// when assertions are enabled.
			if (!(assertionsDisabled6 || diff != 0)) {
				throw new AssertionError(diff);
			}
			encoded = zigzagEncode(diff);
		}
		int len = varLongSize(encoded);
		if (len < oldLength) {
			removeRange(data, slot, fieldOffset, oldLength - len);
		} else if (len > oldLength
				&& insertGap(data, slot, fieldOffset, len - oldLength)) {
			// As in setName, the field offset relative to the start is kept across a move of the
			// record.
			int relative = fieldOffset - start;
			slotpage = getPage();
			data = slotpage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
						.getName()
						+ "("
						+ getPageId() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
						data, start + 1)))
						: getForwardPageSlot();
				slotpage = pageAt(refps);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
					throw new AssertionError(slot);
				}
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (!(assertionsDisabled6 || end > start)) {
					throw new AssertionError();
				}
			}
			fieldOffset = start + relative;
		}
		// The value is written after any resize, so the field has exactly len bytes.
		writeVarLong(data, fieldOffset, encoded);
	}

	/**
	 * Works like getRef but reads the second reference field, reached by also skipping the first
	 * varlong, and opens the result through VersionedNodeRef.forPageSlot.
	 */
	public VersionedNodeRef getChildRef() {
		ensureValid();
		ensureReadable();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		// Skips the first reference field to reach the second.
		pos += varLongSizeAt(data, pos);
		long encoded = readVarLong(data, pos);
		if (encoded == 0) {
			return null;
		}
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return VersionedNodeRef.forPageSlot(idpage, idslot);
	}

	/**
	 * Mirrors setRef for the second reference field: it skips the name and the first varlong, then
	 * resizes and writes the same encoding.
	 */
	public void setChildRef(VersionedNodeRef value) {
		ensureWritable();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int oldLength = 0;
		int fieldOffset = 0;
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		}
		pos += varLongSizeAt(data, pos);
		fieldOffset = pos;
		oldLength = varLongSizeAt(data, fieldOffset);
		long encoded;
		if (value == null) {
			encoded = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			if (!(assertionsDisabled6 || diff != 0)) {
				throw new AssertionError(diff);
			}
			encoded = zigzagEncode(diff);
		}
		int len = varLongSize(encoded);
		if (len < oldLength) {
			removeRange(data, slot, fieldOffset, oldLength - len);
		} else if (len > oldLength
				&& insertGap(data, slot, fieldOffset, len - oldLength)) {
			int relative = fieldOffset - start;
			slotpage = getPage();
			data = slotpage.getDataForUpdate();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
						.getName()
						+ "("
						+ getPageId() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
						data, start + 1)))
						: getForwardPageSlot();
				slotpage = pageAt(refps);
				data = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
					throw new AssertionError(slot);
				}
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (!(assertionsDisabled6 || end > start)) {
					throw new AssertionError();
				}
			}
			fieldOffset = start + relative;
		}
		writeVarLong(data, fieldOffset, encoded);
	}

	/**
	 * Releases a separately stored name before the record goes away. Nameless records and inline
	 * names need no action.
	 */
	public void onBeforeDelete() {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int pos = start + 1;
		if ((data[start] & 0x40) == 0) {
			int stringStart = pos;
			int stringLength = readVarInt(data, pos);
			stringStart += varIntSize(stringLength);
			// The same zero-first-byte test as in getName picks out an external name id.
			if (data[stringStart] == 0 && stringLength > 0) {
				if (!(assertionsDisabled6 || stringLength == 8)) {
					throw new AssertionError(stringLength);
				}
				long stringId = PageHandle.readLong56(data, stringStart);
				releaseString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Writes the flag byte, then the name when bit 0x40 is clear, then whatever writeExtra adds;
	 * deserializeLinkRef reads back in this order.
	 */
	public void writeContent(BinaryWriter serializer) throws IOException {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "("
					+ getPageId() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(
					data, start + 1)))
					: getForwardPageSlot();
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!(assertionsDisabled6 || slot < PageHandle.readShort(data, 27))) {
				throw new AssertionError(slot);
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!(assertionsDisabled6 || end > start)) {
				throw new AssertionError();
			}
		}
		int pos = start;
		int flagByte = data[pos];
		serializer.writeByte((byte) flagByte);
		pos++;
		if ((data[start] & 0x40) == 0) {
			// getName resolves the slot again and handles external names, so the full text is
			// written in every case.
			String name = getName();
			serializer.writeString(name);
		}
		writeExtra(serializer);
	}

	/**
	 * Builds a new record from serialized input. It reads the flag byte, allocates a minimal
	 * record under the current owner and copies the flags in. It then fills the name and the extra
	 * data through the new object.
	 */
	public LinkRef deserializeLinkRef(BinaryInput deserializer) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		final AbstractSession session = deserializer.getCatalog();
		// The starting size counts the flag byte, one byte for a name prefix when 0x40 is clear,
		// and one byte for each reference field. A named record therefore starts at 4 bytes and a
		// nameless one at 3; setName grows the name field later.
		int len = 1;
		if ((flags[0] & 0x40) == 0) {
			len++;
		}
		len++;
		len++;
		PageNode owner = deserializer.currentOwner();
		final long pageSlot = allocate(session, owner.getPageId(), len);
		final PageHandle page = loadPage(session, pageSlot);
		final int slot = slotOf(pageSlot);

		final byte[] data = page.getDataForUpdate();
		final int offset = slotOffset(data, slot);
		final int start = PageHandle.readShort(data, offset);

		for (int i = 0; i < numflags; i++) {
			// The flags are copied exactly as read, including bit 0x40, so setName sees whether a
			// name field exists.
			data[start + i] = flags[i];

		}
		final LinkRef object = new LinkRef(page, slot);
		final PageRecord store = object;
		// deserializeBody is private to PageRecord, so it is called through a reference of that
		// type rather than through the LinkRef.
		store.deserializeBody(deserializer, flags);
		return object;
	}

	private void deserializeBody(BinaryInput deserializer, byte[] flags)
			throws IOException {
		// The name is read only when the flags show one was written, matching writeContent.
		if ((flags[0] & 0x40) == 0) {
			String value = deserializer.readString();
			setName(value);
		}
		readExtra(deserializer);
	}

	static {
		// Set once when the class loads, from the desired assertion status of this class.
		assertionsDisabled6 = !ClassLiteral.getClass("minetra/PageRecord")
				.desiredAssertionStatus();
	}

	// Callers open these records under these names too.

	public static LinkRef open(PageHandle page, int slot) {
		return forSlot(page, slot);
	}

	public static LinkRef of(PageHandle page, int slot) {
		return forSlot(page, slot);
	}

	public static LinkRef ofPage(PageHandle page, int slot) {
		return forSlot(page, slot);
	}

    /**
     * Takes the read lock; getName, getRef and getChildRef call this after ensureValid and before
     * reading page data.
     */
    private void ensureReadable() {
        ensureReadLock();
    }

    /**
     * Takes the write lock; setRef and setChildRef call this before fetching page data for update.
     */
    private void ensureWritable() {
        ensureWriteLock();
    }

    private static int readShort(byte[] data, int offset) {
        return PageHandle.readShort(data, offset);
    }
}
