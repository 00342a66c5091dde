/*
 * Stores and navigates a singly linked chain of index-slot records kept in page slots. Each record
 * starts with a flag byte, optionally followed by a varint key type and a varlong delta to the
 * next record's object id. The flags can mark a key type of 0, a missing next, or a next exactly
 * one id ahead, so those cases take no extra bytes. Every accessor first follows a forwarded slot
 * to where the record really lives, then reads or rewrites the fields in place. setNext resizes
 * the record whenever the delta's encoded length changes.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class IndexSlotRecord extends CompositeKeyPart {
	/**
	 * Read once at class load. When it is false, the slot-bounds assertions below run, so they
	 * cost nothing while assertions are off.
	 */
	public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/IndexSlotRecord").desiredAssertionStatus();

	public IndexSlotRecord(final PageHandle p, final int slot) {
		super(p, slot);
	}

	public static IndexSlot forSlot(final PageHandle p, final int slot) {
		return new IndexSlot(p, slot);
	}

	/**
	 * Allocates one header byte, plus the varint of keyType when it is nonzero, passing the
	 * owner's page id to allocate. The header starts at 15. Bit 64 marks key type 0 instead of
	 * storing it, and bit 32 is always set, so a new record has no next. Example: keyType 0 gives
	 * len 1 and header 15|64|32; keyType 5 gives 1 + varIntSize(5) bytes, with the varint at
	 * offset 1.
	 */
	public static IndexSlot create(final AbstractNodeDocument owner, final int keyType) {
		AbstractSession session = owner.getSession();
		int len = 1;
		final int offsetKeyType = len;
		if (keyType != 0) {
			len += varIntSize(keyType);
		}
		final int offsetNext = len;
		final long ps = allocate(session, owner.getPageId(), len);
		PageHandle page = loadPage(session, ps);
		int slot = slotOf(ps);
		final byte[] bytes = page.getDataForUpdate();
		int offset = slotOffset(bytes, slot);
		int start = PageHandle.readShort(bytes, offset);
		bytes[start] = 15;

		if (keyType == 0) {
			bytes[start] |= 64;
		} else {
			writeVarInt(bytes, start + offsetKeyType, keyType);
		}

		bytes[start] |= 32;
		return new IndexSlot(page, slot);
	}

	/**
	 * Returns 0 when flag 64 is set; otherwise returns the varint right after the header byte,
	 * read from the record's real location.
	 */
	public int getKeyType() {
		checkValid();
		checkReadable();
		PageHandle slotpage = getPage();
		byte[] buffer = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(buffer, slot);
		int start = PageHandle.readShort(buffer, offset);
		final int end = PageHandle.readShort(buffer, offset - 2);
		// The slot entry holds the record's start and the short two bytes earlier holds its end.
		// An end not past the start means the slot holds no record, which is reported as
		// OBJECT_DEAD.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		} else {
			// A header of -128 or -127 redirects to another slot. With -128, a varlong delta from
			// this record's object id follows the header; with -127, the target comes from
			// getForwardedPosition. The record found there is read instead. Under assertions, its
			// slot must be below the short at page offset 27, and the record must be non-empty.
			if (buffer[start] <= -127) {
				long refps;
				if (buffer[start] == -128) {
					refps = getObjectId() + decodeDelta(readVarLong(buffer, start + 1));
				} else {
					refps = getForwardedPosition();
				}

				slotpage = pageAt(refps);
				buffer = slotpage.readData();
				slot = slotOf(refps);
				if (!assertionsDisabled && slot >= PageHandle.readShort(buffer, 27)) {
					throw new AssertionError(slot);
				}
				offset = slotOffset(buffer, slot);
				start = PageHandle.readShort(buffer, offset);
				final int indeterminate = PageHandle.readShort(buffer, offset - 2);
				if (!assertionsDisabled && indeterminate <= start) {
					throw new AssertionError();
				}
			}

			if ((buffer[start] & 64) != 0) {
				return 0;
			} else {
				int fs = start;
				++fs;
				return readVarInt(buffer, fs);
			}
		}
	}

	/**
	 * Returns null when flag 32 is set. With flag 16 set, the next id is this id plus 1. Otherwise
	 * the varlong after the header and the optional key-type varint is decoded with decodeDelta
	 * and added to this object id, and the result is wrapped for that id's page and slot. Example:
	 * for id 100, a delta that decodes to -3 gives the IndexSlot at id 97.
	 */
	public IndexSlot getNext() {
		checkValid();
		checkReadable();
		PageHandle slotpage = getPage();
		byte[] buffer = slotpage.readData();
		final int slot = getSlot();
		int offset = slotOffset(buffer, slot);
		int start = PageHandle.readShort(buffer, offset);
		final int end = PageHandle.readShort(buffer, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		} else {
			if (buffer[start] <= -127) {
				final long refps;
				if (buffer[start] == -128) {
					refps = getObjectId() + decodeDelta(readVarLong(buffer, start + 1));
				} else {
					refps = getForwardedPosition();
				}

				slotpage = pageAt(refps);
				buffer = slotpage.readData();
				final int refSlot = slotOf(refps);
				if (!assertionsDisabled && refSlot >= PageHandle.readShort(buffer, 27)) {
					throw new AssertionError(refSlot);
				}

				offset = slotOffset(buffer, refSlot);
				start = PageHandle.readShort(buffer, offset);
				final int actual = PageHandle.readShort(buffer, offset - 2);
				if (!assertionsDisabled && actual <= start) {
					throw new AssertionError();
				}
			}

			if ((buffer[start] & 32) != 0) {
				return null;
			} else {
				final long diff;
				if ((buffer[start] & 16) != 0) {
					diff = 1L;
				} else {
					int fs = start;
					++fs;
					// The key-type varint is present only when flag 64 is clear, so it must be
					// skipped to reach the delta.
					if ((buffer[start] & 64) == 0) {
						fs += varIntSizeAt(buffer, fs);
					}

					final long raw = readVarLong(buffer, fs);
					diff = decodeDelta(raw);
				}

				final long id = getObjectId() + diff;
				final PageHandle idpage = pageAt(id);
				final int idslot = slotOf(id);
				return IndexSlot.forSlot(idpage, idslot);
			}
		}
	}

	/**
	 * Needs the write lock. It first clears whichever encoding of next is current: flag 32, flag
	 * 16, or a stored varlong at fo with length oldlen. It then writes the new encoding. A null
	 * value sets flag 32 and an id one ahead sets flag 16, and both drop any old varlong. Any
	 * other id stores encodeDelta(diff), growing or shrinking the field in place. Example: with
	 * this id 100, value id 101 gives flag 16 and no bytes, while value id 90 stores an encoded
	 * delta of -10.
	 */
	public void setNext(final IndexSlot value) {
		ensureWriteLock();
		PageHandle slotpage = getPage();
		byte[] buffer = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(buffer, slot);
		int start = PageHandle.readShort(buffer, offset);
		final int end = PageHandle.readShort(buffer, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		} else {
			if (buffer[start] <= -127) {
				long refps;
				if (buffer[start] == -128) {
					refps = getObjectId() + decodeDelta(readVarLong(buffer, start + 1));
				} else {
					refps = getForwardedPosition();
				}

				slotpage = pageAt(refps);
				buffer = slotpage.getDataForUpdate();
				slot = slotOf(refps);
				if (!assertionsDisabled && slot >= PageHandle.readShort(buffer, 27)) {
					throw new AssertionError(slot);
				}

				offset = slotOffset(buffer, slot);
				start = PageHandle.readShort(buffer, offset);
				final int actual = PageHandle.readShort(buffer, offset - 2);
				if (!assertionsDisabled && actual <= start) {
					throw new AssertionError();
				}
			}

			// Both stay 0 when no varlong is stored; later steps use that to decide whether bytes
			// must be removed or a field position computed.
			int oldlen = 0;
			int fo = 0;
			if ((buffer[start] & 32) != 0) {
				buffer[start] &= -33;
			} else if ((buffer[start] & 16) != 0) {
				buffer[start] &= -17;
			} else {
				int fs = start;
				++fs;
				if ((buffer[start] & 64) == 0) {
					fs += varIntSizeAt(buffer, fs);
				}

				fo = fs;
				oldlen = varLongSizeAt(buffer, fo);
			}

			if (value == null) {
				int fs = start;
				buffer[fs] |= 32;
				if (oldlen != 0) {
					removeBytes(buffer, slot, fo, oldlen);
				}

			} else {
				final long diff = value.getObjectId() - getObjectId();
				// Linking a record to itself is rejected under assertions.
				if (!assertionsDisabled && diff == 0L) {
					throw new AssertionError(diff);
				}

				if (diff == 1L) {
					int fs = start;
					buffer[fs] |= 16;
					if (oldlen != 0) {
						removeBytes(buffer, slot, fo, oldlen);
					}

				} else {
					final long encoded = encodeDelta(diff);
					// If the old encoding was a flag, no field exists yet, so its position after
					// the header and the optional key type is computed here while oldlen stays 0.
					if (fo == 0) {
						int fs = start;
						++fs;
						if ((buffer[start] & 64) == 0) {
							fs += varIntSizeAt(buffer, fs);
						}

						fo = fs;
					}

					final int len = varLongSize(encoded);
					// The surplus is removed starting at fo, so the shorter varlong then fits
					// exactly at fo. Example: an old field of 3 bytes and a new one of 1 byte
					// means 2 bytes are removed.
					if (len < oldlen) {
						removeBytes(buffer, slot, fo, oldlen - len);
					} else if ((len > oldlen) &&
							insertBytes(buffer, slot, fo, len - oldlen)) {
						// the slot may have moved, so locate it again
						final int relative = fo - start;
						slotpage = getPage();
						buffer = slotpage.getDataForUpdate();
						slot = getSlot();
						offset = slotOffset(buffer, slot);
						start = PageHandle.readShort(buffer, offset);
						final int lim = PageHandle.readShort(buffer, offset + -2);
						if (lim <= start) {
							throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						}

						// The relocated slot can itself be a forward, so the same redirect
						// resolution is repeated.
						if (buffer[start] <= -127) {
							final long refps;
							if (buffer[start] == -128) {
								refps = getObjectId() + decodeDelta(readVarLong(buffer, start + 1));
							} else {
								refps = getForwardedPosition();
							}

							slotpage = pageAt(refps);
							buffer = slotpage.getDataForUpdate();
							slot = slotOf(refps);
							if (!assertionsDisabled && slot >= PageHandle.readShort(buffer, 27)) {
								throw new AssertionError(slot);
							}

							offset = slotOffset(buffer, slot);
							start = PageHandle.readShort(buffer, offset);
							final int minimum = PageHandle.readShort(buffer, offset + -2);
							if (!assertionsDisabled && minimum <= start) {
								throw new AssertionError();
							}
						}

						// The field keeps its offset relative to the record start, so it is
						// recomputed from the relocated start.
						fo = start + relative;
					}

					writeVarLong(buffer, fo, encoded);
				}
			}
		}
	}

	/**
	 * Writes the flag byte, then the key type only when flag 64 is clear, then the next record
	 * only when neither flag 32 nor flag 16 is set, and finally writeExtra. The getter calls
	 * resolve the forward again by themselves.
	 */
	public void writeContent(final BinaryWriter serializer) throws IOException {
		PageHandle slotpage = getPage();
		byte[] buffer = slotpage.readData();
		final int slot = getSlot();
		int offset = slotOffset(buffer, slot);
		int start = PageHandle.readShort(buffer, offset);
		final int len = PageHandle.readShort(buffer, offset + -2);
		if (len <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		} else {
			if (buffer[start] <= -127) {
				final long refps;
				if (buffer[start] == -128) {
					refps = getObjectId() + decodeDelta(readVarLong(buffer, start + 1));
				} else {
					refps = getForwardedPosition();
				}

				slotpage = pageAt(refps);
				buffer = slotpage.readData();
				final int refSlot = slotOf(refps);
				if (!assertionsDisabled && refSlot >= PageHandle.readShort(buffer, 27)) {
					throw new AssertionError(refSlot);
				}

				offset = slotOffset(buffer, refSlot);
				start = PageHandle.readShort(buffer, offset);
				final int remaining = PageHandle.readShort(buffer, offset + -2);
				if (!assertionsDisabled && remaining <= start) {
					throw new AssertionError();
				}
			}

			int fs = start;
			final int flags = buffer[fs];
			serializer.writeByte((byte) flags);
			++fs;
			if ((buffer[start] & 64) == 0) {
				final int keyType = getKeyType();
				serializer.writeInt(keyType);
			}

			if ((buffer[start] & 32) == 0 && (buffer[start] & 16) == 0) {
				final IndexSlot next = getNext();
				serializer.writeValue(next);
			}

			writeExtra(serializer);
		}
	}

	/**
	 * Exposes the same link as getNext to CompositeKeyPart callers.
	 */
	public CompositeKeyPart getNextPart() {
		return getNext();
	}

}
