package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Abstract node whose fields are stored as encoded bytes in one slot of a page. Every accessor
 * finds the record again from the slot directory, follows a forwarding marker if one is present,
 * then walks the fields from the record start.
 */
public abstract class PageRecord
    extends AbstractNodeDocument {
  /**
   * The guarded checks in this class run only when assertions are enabled for the class looked up
   * here.
   */
  public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/pr")
      .desiredAssertionStatus();

  /**
   * Stores a reference to value, or null, in the first varlong field after the optional fields,
   * resizing the field to the new encoding.
   */
  public void setLink(LibraryImpl value) {
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.writableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    // The slot directory entry holds the record start at offset and the record end two bytes below
    // it.
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    // An end at or before the start means the slot holds no record. Error 104 names the class,
    // page and slot.
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    // A first byte of -128 or -127 marks a forwarding record. For -128 the target id follows the
    // marker as a varlong difference from this node's id; for -127 the id comes from
    // getReferenceBase(). Every later offset then refers to the record on that target page and
    // slot.
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.writableData();
      slot = slotFor(refps);
      // The slot must be below the short at byte 27 of the target page; this is checked only when
      // assertions are enabled.
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    // Layout walked here: 3 header bytes (the flag bytes are at start+1 and start+2), one varlong,
    // one varint, then two length-prefixed fields. Each of those two is present only while its
    // flag in start+1 (0x40, then 0x20) is clear. The link is the first varlong after them.
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    fieldOffset = cursor;
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    // A stored 0 means null; otherwise the field holds the zigzag-encoded difference to this
    // node's id. For example, with this node at id 1000 and the target at 997, the encoding of -3
    // is stored, and readers add the decoded -3 back to get 997.
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getNumericId() - getNumericId();
      // The getters read a stored 0 as null, so a zero difference (a reference to this node
      // itself) must never be written.
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    // The field keeps only as many bytes as the new encoding needs, so the record is shrunk or
    // widened at the field before writing. When the sizes are equal, the old bytes are overwritten
    // directly.
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      // A true result from insertGap means the bytes were rearranged, so the cached data, slot and
      // start can no longer be used. They are read again from the current slot, and the field is
      // found by its distance from the record start, since the gap opened at fieldOffset leaves
      // the bytes before it in place.
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.writableData();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          // The record read after the gap may itself be a forwarding record, so the marker is
          // checked again.
          long refps = data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.writableData();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        // The field keeps its distance from the record start, so its new position follows from the
        // start that was just read again.
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Stores the parent reference in the second varlong field; null is stored as 0.
   */
  public void setParent(DomNode value) {
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.writableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.writableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    // Skips the link field; the parent is the second varlong.
    cursor += varLongSizeAt(data, cursor);
    fieldOffset = cursor;
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getNumericId() - getNumericId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.writableData();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.writableData();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Returns the node referenced by the second varlong field, or null when it holds 0.
   */
  public DomNode getParent() {
    ensureSessionOpen();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    // A stored 0 means no parent.
    if (d == 0L) {
      return null;
    }
    long diff = zigzagDecode(d);
    long id = getNumericId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return DomNode.forPageSlot(idpage, idslot);
  }

  /**
   * Stores the context reference in the third varlong field; null is stored as 0.
   */
  public void setContext(TreeContext value) {
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.writableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.writableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    // Skips the link and parent fields; the context is the third varlong.
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    fieldOffset = cursor;
    oldLength = varLongSizeAt(data, fieldOffset);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getNumericId() - getNumericId();
      if (!assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.writableData();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.writableData();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Returns the context referenced by the third varlong field, or null when it holds 0.
   */
  public TreeContext getContext() {
    ensureSessionOpen();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    if (d == 0L) {
      return null;
    }
    long diff = zigzagDecode(d);
    long id = getNumericId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return TreeContext.forPageSlot(idpage, idslot);
  }

  /**
   * Returns the version space, or null when its field is marked absent.
   */
  public HashedStringMap getVersionSpace() {
    ensureReadLock();
    ensureSessionOpen();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 0x40 of start+2 set means no version space field is stored. Presence is decided only by
    // this flag, so a stored 0 is not read as null here.
    if ((data[start + 2] & 0x40) != 0) {
      return null;
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    // Skips the link, parent and context fields.
    cursor += varLongSizeAt(data, cursor);
    long d = readVarLong(data, cursor);
    long diff = zigzagDecode(d);
    long id = getNumericId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return HashedStringMap.forPageSlot(idpage, idslot);
  }

  /**
   * Stores or removes the version space field. Unlike the other references, null is kept as an
   * absent flag with no bytes rather than as a stored 0.
   */
  public void setVersionSpace(HashedStringMap value) {
    ensureWriteLock();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.writableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.writableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    // When the field is absent, clearing the flag leaves oldLength and fieldOffset at 0. A
    // non-null value then gets a gap of its full size at a position found below.
    if ((data[start + 2] & 0x40) != 0) {
      data[start + 2] &= ~0x40;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
      oldLength = varLongSizeAt(data, fieldOffset);
    }
    // Null sets the absent flag again, which undoes the clear above if the field was already
    // absent. Any old bytes are dropped and nothing is written.
    if (value == null) {
      int cursor = start;
      cursor += 2;
      data[cursor] |= (byte) 64;
      if (oldLength != 0) {
        removeRange(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    long diff = value.getNumericId() - getNumericId();
    if (!assertionsDisabled && diff == 0L) {
      throw new AssertionError(diff);
    }
    long encoded = zigzagEncode(diff);
    // fieldOffset 0 means the field has not been located yet. A real position is at least start +
    // 3, so the two cannot clash.
    if (fieldOffset == 0) {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.writableData();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.writableData();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Writes a HashedStringMap reference using the same flag, position and resizing steps as
   * setVersionSpace.
   */
  private void updateNextRef(HashedStringMap value) {
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.writableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.writableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldLength = 0;
    int fieldOffset = 0;
    // The flag is cleared before the null check, so the null branch below must set it again.
    if ((data[start + 2] & 0x40) != 0) {
      data[start + 2] &= ~0x40;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
      oldLength = varLongSizeAt(data, fieldOffset);
    }
    if (value == null) {
      int cursor = start;
      cursor += 2;
      data[cursor] |= (byte) 64;
      if (oldLength != 0) {
        removeRange(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    long diff = value.getNumericId() - getNumericId();
    if (!assertionsDisabled && diff == 0L) {
      throw new AssertionError(diff);
    }
    long encoded = zigzagEncode(diff);
    if (fieldOffset == 0) {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(data, cursor);
      cursor += varIntSizeAt(data, cursor);
      if ((data[start + 1] & 0x40) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      if ((data[start + 1] & 0x20) == 0) {
        cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
      }
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      cursor += varLongSizeAt(data, cursor);
      fieldOffset = cursor;
    }
    int len = varLongSize(encoded);
    if (len < oldLength) {
      removeRange(data, slot, fieldOffset, oldLength - len);
    } else if (len > oldLength) {
      if (insertGap(data, slot, fieldOffset, len - oldLength)) {
        int relative = fieldOffset - start;
        slotpage = currentPage();
        data = slotpage.writableData();
        slot = currentSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, new StringBuffer().append(getClass().getName())
              .append("(")
              .append(getPageId())
              .append(", ")
              .append(currentSlot())
              .append(")")
              .toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start
              + 1)))
              : getReferenceBase();
          slotpage = pageFor(refps);
          data = slotpage.writableData();
          slot = slotFor(refps);
          if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
    }
    writeVarLong(data, fieldOffset, encoded);
  }

  /**
   * Returns the entry referenced by the field that follows the version space, or null when its
   * flag is set.
   */
  private ShortMapEntry getNextEntry() {
    ensureReadLock();
    ensureSessionOpen();
    PageHandle slotpage = currentPage();
    byte[] data = slotpage.readableData();
    int slot = currentSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, new StringBuffer().append(getClass().getName())
          .append("(")
          .append(getPageId())
          .append(", ")
          .append(currentSlot())
          .append(")")
          .toString());
    }
    if (data[start] <= -127) {
      long refps =
          data[start] == -128 ? (getNumericId() + zigzagDecode(readVarLong(data, start + 1)))
              : getReferenceBase();
      slotpage = pageFor(refps);
      data = slotpage.readableData();
      slot = slotFor(refps);
      if (!assertionsDisabled && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 0x20 of start+2 set means this field is not stored.
    if ((data[start + 2] & 0x20) != 0) {
      return null;
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(data, cursor);
    cursor += varIntSizeAt(data, cursor);
    if ((data[start + 1] & 0x40) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    if ((data[start + 1] & 0x20) == 0) {
      cursor += varIntSizeAt(data, cursor) + fieldSizeAt(data, cursor);
    }
    cursor += varLongSizeAt(data, cursor);
    cursor += varLongSizeAt(data, cursor);
    // Skips the link, parent and context fields.
    cursor += varLongSizeAt(data, cursor);
    // the version space field is only stored when its "absent" flag is clear
    if ((data[start + 2] & 0x40) == 0) {
      cursor += varLongSizeAt(data, cursor);
    }
    long d = readVarLong(data, cursor);
    long diff = zigzagDecode(d);
    long id = getNumericId() + diff;
    PageHandle idpage = pageFor(id);
    int idslot = slotFor(id);
    return ShortMapEntry.forPageSlot(idpage, idslot);
  }
}
