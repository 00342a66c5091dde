/*
 * Stores a record of fixed field order in one slot of a page and reads and rewrites its fields in
 * place. Each accessor first resolves the slot. It checks that the record still holds bytes,
 * follows one forward to another page and slot when the flag byte is -128 or -127, then walks the
 * variable-length fields in order to reach its own. Setters whose new encoding has a different
 * length shrink or widen the slot, and resolve the record again when widening reports a move. The
 * children and refs stores are each reached through a capacity and a root id kept in the record,
 * and grow 32 entries at a time. writeContent and deserializeNameTable move a record to and from a
 * binary stream in the same field order.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Every accessor looks the record up again from getPage and getSlot on each call instead of
 * keeping offsets, so offsets taken before a resize are not reused.
 */
public abstract class SlottedRecord extends PageNode {

	public SlottedRecord(PageHandle slotpage, int slot) {
		super(slotpage, slot);
	}

	/**
	 * Wraps an existing slot; the checks for a dead or forwarded record run in each accessor, not
	 * here.
	 */
	public static NameTable forSlot(PageHandle slotpage, int slot) {
		return new NameTable(slotpage, slot);
	}

	/**
	 * Returns the same wrapper that forSlot would return for this page and slot.
	 */
	public static NameTable createAtTyped(PageHandle slotpage, int slot,
			int type) {
		return new NameTable(slotpage, slot);
	}

	/**
	 * Allocates a fresh page in the segment and sets up a new, empty record in slot 0 of it.
	 */
	public static NameTable createInSegment(AbstractSegment segment,
			boolean transientSegment) {
		AbstractSession session = segment.getSession();
		// The new record gets one flag byte plus one byte for each of its six fields, so len runs
		// 1, 2, 4, 6, 7. Each varint therefore starts at one byte, and the setters widen it later
		// as needed.
		int len = 1;
		int offsetSize = len;
		len++;
		len += 2;
		len += 2;
		int offsetParent = len;
		len++;
		// Transient segments get page type 1 and all others type 3; deserializeNameTable always
		// uses 3.
		int pagetype = transientSegment ? 1 : 3;
		PageHandle page = session.allocatePage(segment, pagetype);
		int slot = 0;
		byte[] data = initPage(page, len, 7);
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		// The flag byte is set to 127, which is above -127, so the record is read in place and
		// never taken as a forward.
		data[start] = 127;
		return new NameTable(page, slot);
	}

	/**
	 * Reads the same field as getCodeCount but pins the page before flushing. writeContent
	 * uses it.
	 */
	private int readCodeCount() {
		pinPage();
		flushSession();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		// A slot whose end offset is not past its start holds no bytes, so the record counts as
		// deleted and OBJECT_DEAD reports the class, page id and slot.
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		// Flag bytes -128 and -127 mark a forwarded record. With -128 a zigzag varlong follows the
		// flag and gives the target id relative to this object's id; with -127 the target comes
		// from getForwardReference. Only one hop is followed.
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				// With assertions enabled, the target slot must be below the short stored at
				// offset 27 of the target page, and the target slot must hold bytes.
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		// After the flag byte the record holds five fields in this order. First a varint, read by
		// readCodeCount and getCodeCount and written by setCodeCount. Then the children capacity varint
		// and root varlong, then the refs capacity varint and root varlong, and last the next-node
		// varlong. Each accessor skips the fields that come before its own.
		int pos = start;
		pos++;
		return readVarInt(data, pos);
	}

	/**
	 * Flushes the session before reading the page. setCodeCount and the children and refs
	 * accessors read without flushing.
	 */
	public int getCodeCount() {
		flushSession();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		return readVarInt(data, pos);
	}

	/**
	 * Rewrites the first field in place and resizes the slot when the new value needs a different
	 * number of varint bytes.
	 */
	public void setCodeCount(int value) {
		PageHandle slotpage = getPage();
		// getDataForUpdate is used for this page and for any forward target, because the record's
		// bytes may change.
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int oldlen = 0;
		int valuePos = 0;
		int pos = start;
		pos++;
		valuePos = pos;
		// oldlen is the encoded size of the value stored now. Comparing it with len decides
		// between removing bytes, inserting a gap or overwriting in place; going from a 1-byte to
		// a 3-byte encoding, for example, opens a 2-byte gap at valuePos.
		oldlen = varIntSizeAt(data, valuePos);
		int len = varIntSize(value);
		if (len < oldlen) {
			removeRange(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			// A true result from insertGap means the old data, slot and start can no longer be
			// used. The record is found again, forwards included, and valuePos is rebuilt from its
			// offset relative to start.
			if (insertGap(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = (getPage());
				data = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName())
									.append("(").append(getPageId()).append(", ")
									.append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps = ((data[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
					slotpage = pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					if (!$assertionsDisabled) {
						if (slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}
					}
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!$assertionsDisabled) {
						if (end <= start) {
							throw new AssertionError();
						}
					}
				}
				valuePos = start + relative;
			}
		}
		// The slot now has exactly len bytes at valuePos for the new encoding.
		writeVarInt(data, valuePos, value);
	}

	/**
	 * Returns the second field, the children capacity, by skipping the first varint after the flag
	 * byte.
	 */
	public int getChildCapacity() {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		return readVarInt(data, pos);
	}

	/**
	 * Adds 32 entries to the children store. growTree builds the larger store from the old
	 * capacity and root, then the capacity and root fields are rewritten together as one span.
	 */
	private void growChildren() {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		int capacitylen = varIntSizeAt(data, pos);
		// The root is kept as a zigzag varlong relative to this object's id, and a stored 0 means
		// there is no root yet, so it is decoded only when non-zero.
		long rootdiff = readVarLong(data, pos + capacitylen);
		long root = (rootdiff == 0L) ? 0L : getObjectId()
				+ zigzagDecode(rootdiff);
		int newcapacity = capacity + 32;
		// rel keeps the field's offset from the record start, because the record is looked up
		// again after growTree and start may differ by then.
		int rel = pos - start;
		long newroot = growTree(capacity, root);
		// The page, slot and any forward are resolved again after growTree, before anything is
		// written.
		slotpage = (getPage());
		data = slotpage.getDataForUpdate();
		slot = getSlot();
		offset = slotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		pos = start + rel;
		// The new root is stored relative to this object's id, the way getChild reads it back:
		// with id 1000 and new root 1005, the stored value encodes +5.
		long newrootdiff = zigzagEncode(newroot - getObjectId());
		// Capacity and root are replaced as one span. oldlen sums both old encodings and len sums
		// both new ones, so a 1-byte capacity and a 1-byte root that become 1 and 2 bytes open a
		// gap of one byte.
		int oldlen = capacitylen + varLongSize(rootdiff);
		int newcapacitylen = varLongSize((long) newcapacity);
		int len = newcapacitylen + varLongSize(newrootdiff);
		if (len < oldlen) {
			removeRange(data, slot, pos, oldlen - len);
		} else if (len > oldlen) {
			if (insertGap(data, slot, pos, len - oldlen)) {
				int relative = pos - start;
				slotpage = (getPage());
				data = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName())
									.append("(").append(getPageId()).append(", ")
									.append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps = ((data[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
					slotpage = pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					if (!$assertionsDisabled) {
						if (slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}
					}
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!$assertionsDisabled) {
						if (end <= start) {
							throw new AssertionError();
						}
					}
				}
				pos = start + relative;
			}
		}
		writeVarInt(data, pos, newcapacity);
		// The root goes right after the capacity, at an offset given by the capacity's new encoded
		// size.
		writeVarLong(data, pos + newcapacitylen, newrootdiff);
	}

	/**
	 * Grows in steps of 32 until the capacity reaches at least the request, reading the capacity
	 * again on each pass. Starting from 0, a request of 70 runs growChildren three times and ends
	 * at 96. A request at or below the current capacity changes nothing.
	 */
	public void ensureChildCapacity(int capacity) {
		while (getChildCapacity() < capacity) {
			growChildren();
		}
	}

	/**
	 * Returns null when the store holds id 0 at the index; any other id is split into a page and a
	 * slot to open the entry.
	 */
	public NameTableEntry getChild(int index) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		pos += varIntSizeAt(data, pos);
		// The children root follows the capacity and, when non-zero, is decoded relative to this
		// object's id, as growChildren wrote it.
		long root = readVarLong(data, pos);
		if (root != 0L) {
			root = getObjectId() + zigzagDecode(root);
		}
		long id = elementAt(capacity, root, index);
		if (id == 0L) {
			return null;
		}
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return NameTableEntry.at(idpage, idslot);
	}

	/**
	 * Only the header is read here, with readData. The id itself is written through setElement,
	 * using the capacity and root found in the header.
	 */
	public void setChild(int index, NameTableEntry value) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		pos += varIntSizeAt(data, pos);
		long root = readVarLong(data, pos);
		if (root != 0L) {
			root = getObjectId() + zigzagDecode(root);
		}
		// A null value is stored as id 0, which getChild reads back as null.
		long id = (value == null ? 0L : value.getObjectId());
		setElement(capacity, root, index, id);
	}

	/**
	 * Returns the fourth field, the refs capacity, after skipping the first field and the children
	 * capacity and root. ensureRefCapacity compares against this value.
	 */
	public int refCount() {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		return readVarInt(data, pos);
	}

	/**
	 * Works like growChildren, but on the refs capacity and root, which sit after the first three
	 * fields.
	 */
	private void growRefs() {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		int capacitylen = varIntSizeAt(data, pos);
		long rootdiff = readVarLong(data, pos + capacitylen);
		long root = (rootdiff == 0L) ? 0L : getObjectId()
				+ zigzagDecode(rootdiff);
		int newcapacity = capacity + 32;
		int rel = pos - start;
		long newroot = growTree(capacity, root);
		slotpage = (getPage());
		data = slotpage.getDataForUpdate();
		slot = getSlot();
		offset = slotOffset(data, slot);
		start = PageHandle.readShort(data, offset);
		end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		pos = start + rel;
		long newrootdiff = zigzagEncode(newroot - getObjectId());
		int oldlen = capacitylen + varLongSize(rootdiff);
		int newcapacitylen = varLongSize((long) newcapacity);
		int len = newcapacitylen + varLongSize(newrootdiff);
		if (len < oldlen) {
			removeRange(data, slot, pos, oldlen - len);
		} else if (len > oldlen) {
			if (insertGap(data, slot, pos, len - oldlen)) {
				int relative = pos - start;
				slotpage = (getPage());
				data = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName())
									.append("(").append(getPageId()).append(", ")
									.append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps = ((data[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
					slotpage = pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					if (!$assertionsDisabled) {
						if (slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}
					}
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!$assertionsDisabled) {
						if (end <= start) {
							throw new AssertionError();
						}
					}
				}
				pos = start + relative;
			}
		}
		writeVarInt(data, pos, newcapacity);
		writeVarLong(data, pos + newcapacitylen, newrootdiff);
	}

	/**
	 * Same rule as ensureChildCapacity, applied to the refs tree through growRefs.
	 */
	public void ensureRefCapacity(int capacity) {
		// From a refs capacity of 32, a request of 33 calls growRefs once and ends at 64.
		while (refCount() < capacity) {
			growRefs();
		}
	}

	/**
	 * Reads the refs capacity and root the way getChild reads the children pair, so index, null
	 * and id handling are the same.
	 */
	public NameTableEntry getRef(int index) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		pos += varIntSizeAt(data, pos);
		long root = readVarLong(data, pos);
		if (root != 0L) {
			root = getObjectId() + zigzagDecode(root);
		}
		long id = elementAt(capacity, root, index);
		if (id == 0L) {
			return null;
		}
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return NameTableEntry.at(idpage, idslot);
	}

	/**
	 * Finds the refs capacity and root after the first three fields, then stores the entry's id
	 * through setElement as setChild does.
	 */
	public void setRef(int index, NameTableEntry value) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		int capacity = readVarInt(data, pos);
		pos += varIntSizeAt(data, pos);
		long root = readVarLong(data, pos);
		if (root != 0L) {
			root = getObjectId() + zigzagDecode(root);
		}
		long id = (value == null ? 0L : value.getObjectId());
		// A null value is stored as id 0, which getRef reads back as null.
		setElement(capacity, root, index, id);
	}

	/**
	 * Reads the sixth field after skipping the five before it. The value is a zigzag varlong
	 * relative to this record's id, and 0 means no next node; with id 1000 and a stored +3, the
	 * next node is at 1003.
	 */
	public AbstractNodeDocument getNextNode() {
		flushSession();
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		long rootRef = readVarLong(data, pos);
		if (rootRef == 0L) {
			return null;
		}
		long diff = zigzagDecode(rootRef);
		long id = getObjectId() + diff;
		PageHandle idpage = pageAt(id);
		int idslot = slotOf(id);
		return AbstractNodeDocument.fromPage(idpage, idslot);
	}

	/**
	 * Rewrites the sixth field in place and resizes it as setCodeCount does.
	 */
	public void setNextNode(AbstractNodeDocument value) {
		PageHandle slotpage = getPage();
		byte[] data = slotpage.getDataForUpdate();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.getDataForUpdate();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int oldlen = 0;
		int valuePos = 0;
		int pos = start;
		pos++;
		pos += varIntSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		pos += varIntSizeAt(data, pos);
		pos += varLongSizeAt(data, pos);
		valuePos = pos;
		oldlen = varLongSizeAt(data, valuePos);
		long rootRef;
		// null is stored as 0, the marker that getNextNode reads as no next node.
		if (value == null) {
			rootRef = 0L;
		} else {
			final long diff = value.getObjectId() - getObjectId();
			// With assertions enabled, a node may not be linked to itself, which would be a diff
			// of 0.
			if (!$assertionsDisabled) {
				if (diff == 0L) {
					throw new AssertionError(diff);
				}
			}
			rootRef = zigzagEncode(diff);
		}
		// Going from a 1-byte null to a 2-byte diff opens one byte at valuePos; the reverse
		// removes one.
		int len = varLongSize(rootRef);
		if (len < oldlen) {
			removeRange(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (insertGap(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = (getPage());
				data = slotpage.getDataForUpdate();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = PageHandle.readShort(data, offset);
				end = PageHandle.readShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							new StringBuffer().append(getClass().getName())
									.append("(").append(getPageId()).append(", ")
									.append(getSlot()).append(")").toString());
				}
				if (data[start] <= -127) {
					long refps = ((data[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
					slotpage = pageAt(refps);
					data = slotpage.getDataForUpdate();
					slot = slotOf(refps);
					if (!$assertionsDisabled) {
						if (slot >= PageHandle.readShort(data, 27)) {
							throw new AssertionError(slot);
						}
					}
					offset = slotOffset(data, slot);
					start = PageHandle.readShort(data, offset);
					end = PageHandle.readShort(data, offset - 2);
					if (!$assertionsDisabled) {
						if (end <= start) {
							throw new AssertionError();
						}
					}
				}
				valuePos = start + relative;
			}
		}
		writeVarLong(data, valuePos, rootRef);
	}

	/**
	 * Writes, in order: the segment id, the flag byte, the first field, the children capacity and
	 * entries, the refs capacity and entries, then writeExtra and serializeRoot. deserializeNameTable and
	 * deserializeBody read back in the same order. The count written is the capacity, so unset
	 * indexes are written too, as null references.
	 */
	public void writeContent(BinaryWriter writer) throws IOException {
		// The segment id comes first, so deserializeNameTable can find the segment before it
		// allocates a page.
		writer.writeString(findSegment().getId());
		PageHandle slotpage = getPage();
		byte[] data = slotpage.readData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		int end = PageHandle.readShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					new StringBuffer().append(getClass().getName()).append("(")
							.append(getPageId()).append(", ").append(getSlot())
							.append(")").toString());
		}
		if (data[start] <= -127) {
			long refps = ((data[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(data, start + 1)) : getForwardReference());
			slotpage = pageAt(refps);
			data = slotpage.readData();
			slot = slotOf(refps);
			if (!$assertionsDisabled) {
				if (slot >= PageHandle.readShort(data, 27)) {
					throw new AssertionError(slot);
				}
			}
			offset = slotOffset(data, slot);
			start = PageHandle.readShort(data, offset);
			end = PageHandle.readShort(data, offset - 2);
			if (!$assertionsDisabled) {
				if (end <= start) {
					throw new AssertionError();
				}
			}
		}
		int pos = start;
		// The flag byte is taken from the record reached after any forward, not from the slot this
		// object points at.
		int value = data[pos];
		writer.writeByte((byte) value);
		pos++;
		{
			// Each later field is read through its own accessor, and each accessor resolves the
			// record again by itself.
			int value1 = readCodeCount();
			writer.writeInt(value1);
		}
		{
			int capacity = getChildCapacity();
			writer.writeInt(capacity);
			for (int i = 0; i < capacity; i++) {
				NameTableEntry object = getChild(i);
				writer.writeValue(object);
			}
		}
		{
			int capacity1 = refCount();
			writer.writeInt(capacity1);
			for (int i = 0; i < capacity1; i++) {
				NameTableEntry object = getRef(i);
				writer.writeValue(object);
			}
		}
		// writeExtra and serializeRoot come last, matching readExtra and deserializeRoot at the
		// end of deserializeBody.
		writeExtra(writer);
		serializeRoot(writer);
	}

	/**
	 * Assertion checks in this class follow the assertion status of class minetra/ee.
	 */
	private static final boolean $assertionsDisabled = !ClassLiteral
			.getClass("minetra/SlottedRecord").desiredAssertionStatus();

	/**
	 * Builds a new record from the stream instead of filling this one. It reads the segment id and
	 * flag byte, allocates a page in that segment, and leaves the fields to deserializeBody.
	 */
	public NameTable deserializeNameTable(BinaryInput reader) throws IOException {
		String segmentId = reader.readString();
		AbstractSegment segment = reader.lookupById(segmentId);
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = reader.readByte();
		}
		AbstractSession session = reader.getCatalog();
		// Uses the same 7-byte starting size as createInSegment: one flag byte and one byte for
		// each field.
		int len = 1;
		len++;
		len += 2;
		len += 2;
		len++;
		// Always page type 3, the type createInSegment gives non-transient segments.
		int pagetype = 3;
		PageHandle page = session.allocatePage(segment, pagetype);
		int slot = 0;
		byte[] data = initPage(page, len, 7);
		int offset = slotOffset(data, slot);
		int start = PageHandle.readShort(data, offset);
		// The flag byte from the stream is placed at the record start before any field is set.
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		NameTable object = new NameTable(page, slot);
		SlottedRecord store = object;
		store.deserializeBody(reader, flags);
		return object;
	}

	private void deserializeBody(BinaryInput reader, byte[] flags) throws IOException {
		// pushOwner runs before any field is read and popOwner after the last, so every nested
		// readInstance call falls between them.
		reader.pushOwner(this);
		{
			int value = reader.readInt();
			// setCodeCount resizes the field for any value, so the 1-byte initial slot for it is
			// enough.
			setCodeCount(value);
		}
		{
			int capacity = reader.readInt();
			// Capacity is grown before the loop, because setChild writes into the store at each
			// index it is given.
			ensureChildCapacity(capacity);
			for (int i = 0; i < capacity; i++) {
				int type = reader.readByte();
				// A type byte of -128 marks an empty index: nothing more is read for it and
				// setChild is not called.
				if (type != -128) {
					// A placeholder of the type just read, with no page, does the real reading
					// through readInstance.
					NameTableEntry dummy = NameTableEntry.create(
							null, 0, type);
					NameTableEntry object = dummy.readInstance(
							reader);
					setChild(i, object);
				}
			}
		}
		{
			int capacity1 = reader.readInt();
			// The refs list is read like the children list, with the same -128 marker for an empty
			// index.
			ensureRefCapacity(capacity1);
			for (int i = 0; i < capacity1; i++) {
				int type = reader.readByte();
				if (type != -128) {
					NameTableEntry dummy = NameTableEntry.create(
							null, 0, type);
					NameTableEntry object = dummy.readInstance(
							reader);
					setRef(i, object);
				}
			}
		}
		// readExtra and deserializeRoot read back what writeExtra and serializeRoot wrote, in the
		// same order.
		readExtra(reader);
		deserializeRoot(reader);
		reader.popOwner();
	}

	// Callers open and read these records under these names too.

	public static NameTable ofPage(PageHandle slotpage, int slot) {
		return forSlot(slotpage, slot);
	}

	public static NameTable fromPage(PageHandle slotpage, int slot, int type) {
		return createAtTyped(slotpage, slot, type);
	}

	/**
	 * Returns a new record built from the stream; this instance is not changed.
	 */
	public NameTable deserialize(BinaryInput reader) throws IOException {
		return deserializeNameTable(reader);
	}
}
