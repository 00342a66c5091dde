package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;

/**
 * Accessors for a record stored in a page slot, with fields packed as varints, varlongs and
 * strings. Every accessor resolves the slot, follows at most one forwarding hop, then walks the
 * fields from the record start.
 */
public abstract class NodeRecord extends LibraryImpl {

  public static final boolean $assertionsDisabled;

  static {
    // The AssertionError checks in this class run only when assertions are enabled for the class
    // named here.
    $assertionsDisabled = !ClassLiteral
        .getClass("minetra/arm").desiredAssertionStatus();
  }

  /**
   * Sets the length-prefixed string field guarded by flag 16. A null value sets the flag and drops
   * the bytes. Long values are stored out of line and only their id is kept in the record.
   */
  public void setChildSegmentId(String value) {
    this.checkWritable();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    // The slot directory stores the record start at offset and its end two bytes before.
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    // An end at or before the start means the slot holds no record. This raises error 104 naming
    // the class, page id and slot.
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    // The record has moved to another slot: follow the forwarding reference.
    if (bytes[start] <= -127) {
      // Marker -128 is followed by a zig-zag varlong id relative to this record's id. Marker -127
      // takes the id from getFallbackRef(). Only one hop is followed, so the target slot must hold
      // the record itself and not another forward.
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      // The target slot must be below the 16-bit value read at byte 27 of the target page. This is
      // checked only when assertions are enabled.
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    // Clearing the absent flag here is harmless for a null value, because the null branch sets it
    // again.
    if ((bytes[start + 1] & 16) != 0) {
      bytes[start + 1] &= ~16;
    } else {
      // Field walk shared by every accessor in this class. It skips three header bytes, a varlong,
      // a varint, then two length-prefixed fields (present when flags 64 and 32 are clear). Next
      // come three varlongs, two optional varlongs (present when flags 8 and 4 are clear) and
      // seven varlongs. Adding or reordering a field means changing every copy of this walk.
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varIntSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 64) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      if ((bytes[start + 1] & 32) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 8) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      if ((bytes[start + 1] & 4) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      // This field is a varint byte length followed by the string bytes. Flag 16 set in the flag
      // byte at start + 1 means the field is absent.
      fieldOffset = cursor;
      int stringlength = readVarInt(bytes, fieldOffset);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      // An out-of-line value takes 8 bytes starting with a zero byte. The length check keeps an
      // empty string from being read as that marker. wasBigString stays 0 when the old value was
      // inline or absent.
      if (bytes[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(bytes, stringstart);
      }
    }
    if (value == null) {
      bytes[start + 1] |= 16;
      if (oldlen != 0) {
        this.removeRange(bytes, slot, fieldOffset, oldlen);
      }
    } else {
      // fieldOffset 0 marks a field that was absent. A real offset is never 0, since the walk
      // starts at start + 3.
      if (fieldOffset == 0) {
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 64) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if ((bytes[start + 1] & 32) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 8) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        if ((bytes[start + 1] & 4) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      // Long strings are stored out of line; the record keeps only their 8-byte id.
      if (len > getSessionLevel() / 5) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      // Shrinking removes the surplus bytes at the field start. The bytes that remain are
      // overwritten below, so no content needs to be kept.
      if (len < oldlen) {
        this.removeRange(bytes, slot, fieldOffset, oldlen - len);
      } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset,
          len - oldlen)) {
        // insertGap returning true means the record may now sit in another buffer, slot or start
        // position, so the page, slot and forwarding are all resolved again. The field keeps its
        // distance from the record start, so that distance is saved here and re-applied
        // afterwards.
        int relative = fieldOffset - start;
        slotpage = getPage();
        bytes = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
          throw new com.minetra.error.MinetraException(104, new StringBuffer(
              getClass().getName()).append("(").append(getPageId()).append(", ")
              .append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
          long refps = bytes[start] == -128 ? getObjectId()
              + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
          slotpage = pageAt(refps);
          bytes = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(bytes, slot);
          start = PageHandle.readShort(bytes, offset);
          end = PageHandle.readShort(bytes, offset - 2);
          if (!$assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        // Rebase the field on the record's new start. The old bytes, start and fieldOffset no
        // longer apply after the record moved.
        fieldOffset = start + relative;
      }
      writeVarInt(bytes, fieldOffset, stringlength);
      fieldOffset += stringlengthlength;
      if (bigString) {
        // The old out-of-line id is reused. Old and new field sizes are equal, so the id bytes
        // were neither moved nor overwritten.
        if (wasBigString != 0L) {
          this.overwriteString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), value);
          // The buffer is fetched again because writeString ran after the earlier fetch. The new
          // id goes right after the length prefix.
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset,
              stringId);
        }
      } else {
        if (wasBigString != 0L) {
          // The old out-of-line string is released before its 8 id bytes are overwritten by the
          // inline text. The buffer is refetched because the release ran in between.
          this.releaseString(getSession(), getOwnerId(), wasBigString);
          bytes = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(bytes, fieldOffset, value);
      }
    }
  }

  /**
   * Same as setChildSegmentId but without the checkWritable call.
   */
  private void writeChildSegmentId(String value) {
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    if ((bytes[start + 1] & 16) != 0) {
      bytes[start + 1] &= ~16;
    } else {
      int cursor = start;
      cursor += 3;
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varIntSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 64) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      if ((bytes[start + 1] & 32) == 0) {
        cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      if ((bytes[start + 1] & 8) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      if ((bytes[start + 1] & 4) == 0) {
        cursor += varLongSizeAt(bytes, cursor);
      }
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      cursor += varLongSizeAt(bytes, cursor);
      fieldOffset = cursor;
      int stringlength = readVarInt(bytes, fieldOffset);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      if (bytes[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(bytes, stringstart);
      }
    }
    if (value == null) {
      bytes[start + 1] |= 16;
      if (oldlen != 0) {
        this.removeRange(bytes, slot, fieldOffset, oldlen);
      }
    } else {
      if (fieldOffset == 0) {
        int cursor = start;
        cursor += 3;
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varIntSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 64) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        if ((bytes[start + 1] & 32) == 0) {
          cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        if ((bytes[start + 1] & 8) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        if ((bytes[start + 1] & 4) == 0) {
          cursor += varLongSizeAt(bytes, cursor);
        }
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        cursor += varLongSizeAt(bytes, cursor);
        fieldOffset = cursor;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      if (len > getSessionLevel() / 5) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        this.removeRange(bytes, slot, fieldOffset, oldlen - len);
      } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset,
          len - oldlen)) {
        int relative = fieldOffset - start;
        slotpage = getPage();
        bytes = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (end <= start) {
          throw new com.minetra.error.MinetraException(104, new StringBuffer(
              getClass().getName()).append("(").append(getPageId()).append(", ")
              .append(getSlot()).append(")").toString());
        }
        if (bytes[start] <= -127) {
          long refps = bytes[start] == -128 ? getObjectId()
              + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
          slotpage = pageAt(refps);
          bytes = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(bytes, slot);
          start = PageHandle.readShort(bytes, offset);
          end = PageHandle.readShort(bytes, offset - 2);
          if (!$assertionsDisabled && end <= start) {
            throw new AssertionError();
          }
        }
        fieldOffset = start + relative;
      }
      writeVarInt(bytes, fieldOffset, stringlength);
      fieldOffset += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          this.overwriteString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), value);
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fieldOffset,
              stringId);
        }
      } else {
        if (wasBigString != 0L) {
          this.releaseString(getSession(), getOwnerId(), wasBigString);
          bytes = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(bytes, fieldOffset, value);
      }
    }
  }

  /**
   * Returns the record referenced by the relative varlong stored after the flag-16 string, or null
   * when the stored value is 0.
   */
  public LibraryVersionNode getNameBase() {
    flushSession();
    pinPage();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.readData();
      slot = slotOf(refps);
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    // The flag-16 string is skipped only when present, because an absent field takes no bytes.
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    long ref = readVarLong(bytes, cursor);
    // A stored 0 means no reference, which is why setNameBase never stores a zero difference.
    if (ref == 0L) {
      return null;
    }
    long diff = zigzagDecode(ref);
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    return LibraryVersionNode.lookupVersion(idpage, idslot);
  }

  /**
   * Stores the reference as a zig-zag varlong difference between the two ids. For example, own id
   * 1000 and target id 1003 give a difference of 3. A null value stores 0.
   */
  public void setNameBase(LibraryVersionNode value) {
    this.checkWritable();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    fieldOffset = cursor;
    // Old width of the varlong, used to grow or shrink the record in place.
    oldlen = varLongSizeAt(bytes, fieldOffset);
    long ref;
    // The reference is stored relative to this record's own id.
    if (value == null) {
      ref = 0L;
    } else {
      long diff = value.getObjectId() - getObjectId();
      // A difference of 0 would read back as null, so a record cannot reference itself.
      if (!$assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      ref = zigzagEncode(diff);
    }
    int len = varLongSize(ref);
    // The field is resized only when the encoded width changes. After that, writeVarLong
    // overwrites it in place.
    if (len < oldlen) {
      this.removeRange(bytes, slot, fieldOffset, oldlen - len);
    } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset, len
        - oldlen)) {
      int relative = fieldOffset - start;
      slotpage = getPage();
      bytes = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (end <= start) {
        throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
            .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
            .append(")").toString());
      }
      if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId()
            + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (!$assertionsDisabled && end <= start) {
          throw new AssertionError();
        }
      }
      fieldOffset = start + relative;
    }
    writeVarLong(bytes, fieldOffset, ref);
  }

  /**
   * Same as setNameBase but without the checkWritable call.
   */
  private void writeNameBase(LibraryVersionNode value) {
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fieldOffset = 0;
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    fieldOffset = cursor;
    oldlen = varLongSizeAt(bytes, fieldOffset);
    long ref;
    if (value == null) {
      ref = 0L;
    } else {
      long diff = value.getObjectId() - getObjectId();
      if (!$assertionsDisabled && diff == 0L) {
        throw new AssertionError(diff);
      }
      ref = zigzagEncode(diff);
    }
    int len = varLongSize(ref);
    if (len < oldlen) {
      this.removeRange(bytes, slot, fieldOffset, oldlen - len);
    } else if (len > oldlen && this.insertGap(bytes, slot, fieldOffset, len
        - oldlen)) {
      int relative = fieldOffset - start;
      slotpage = getPage();
      bytes = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (end <= start) {
        throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
            .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
            .append(")").toString());
      }
      if (bytes[start] <= -127) {
        long refps = bytes[start] == -128 ? getObjectId()
            + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
        slotpage = pageAt(refps);
        bytes = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(bytes, slot);
        start = PageHandle.readShort(bytes, offset);
        end = PageHandle.readShort(bytes, offset - 2);
        if (!$assertionsDisabled && end <= start) {
          throw new AssertionError();
        }
      }
      fieldOffset = start + relative;
    }
    writeVarLong(bytes, fieldOffset, ref);
  }

  /**
   * Reads the string that fills the rest of the record after the name-base reference. It has no
   * length prefix and ends at the record end. Flag 128 set means null.
   */
  public String getChildSegmentId2() {
    flushSession();
    pinPage();
    PageHandle slotpage = getPage();
    byte[] bytes = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = PageHandle.readShort(bytes, offset);
    int end = PageHandle.readShort(bytes, offset - 2);
    if (end <= start) {
      throw new com.minetra.error.MinetraException(104, new StringBuffer(getClass()
          .getName()).append("(").append(getPageId()).append(", ").append(getSlot())
          .append(")").toString());
    }
    if (bytes[start] <= -127) {
      long refps = bytes[start] == -128 ? getObjectId()
          + zigzagDecode(readVarLong(bytes, start + 1)) : getFallbackRef();
      slotpage = pageAt(refps);
      bytes = slotpage.readData();
      slot = slotOf(refps);
      if (!$assertionsDisabled && slot >= PageHandle.readShort(bytes, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(bytes, slot);
      start = PageHandle.readShort(bytes, offset);
      end = PageHandle.readShort(bytes, offset - 2);
      if (!$assertionsDisabled && end <= start) {
        throw new AssertionError();
      }
    }
    if ((bytes[start + 1] & 128) != 0) {
      return null;
    }
    int cursor = start;
    cursor += 3;
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varIntSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 64) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    if ((bytes[start + 1] & 32) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 8) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    if ((bytes[start + 1] & 4) == 0) {
      cursor += varLongSizeAt(bytes, cursor);
    }
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    cursor += varLongSizeAt(bytes, cursor);
    if ((bytes[start + 1] & 16) == 0) {
      cursor += varIntSizeAt(bytes, cursor) + readVarInt(bytes, cursor);
    }
    // Skips the name-base varlong that sits before this string.
    cursor += varLongSizeAt(bytes, cursor);
    int stringend = end;
    // A leading zero byte marks an out-of-line string referenced by its id.
    if (bytes[cursor] == 0 && stringend > cursor) {
      // An out-of-line value must fill exactly 8 bytes up to the record end. An empty tail is
      // never treated as out-of-line.
      if (!$assertionsDisabled && stringend - cursor != 8) {
        throw new AssertionError();
      }
      long stringId = PageHandle.readLong56(bytes, cursor);
      return readString(getSession(), stringId);
    }
    // An inline string is read up to the record end. An empty range is passed through unchanged.
    return PageHandle.readString(bytes, cursor, stringend);
  }
}
