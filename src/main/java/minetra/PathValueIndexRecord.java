/*
 * Stores one index record as a variable-length byte record inside a page slot, and reads or
 * rewrites each of its fields in place. The record begins with three header bytes; in the second,
 * bit 64 set means the name is absent and bit 128 set means the description is absent. After the
 * header come the optional name, the optional description, two relative object references, a
 * varint of option bits and a relative reference to a value tree, in that order. Each field getter
 * and setter first resolves the slot, following a forwarding entry if there is one, then walks
 * past the earlier fields to reach its own, so the field order binds every method. writeContent
 * and deserializePathValueIndex with readFields form a matching serialize and deserialize pair.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Abstract slot-backed record; create and deserializePathValueIndex both return a PathValueIndex
 * that wraps the newly allocated page and slot.
 */
public abstract class PathValueIndexRecord extends PageSlotItem {
  public PathValueIndexRecord(PageHandle page, int slot) {
    super(page, slot);
  }

  /**
   * True when assertions are disabled for this class, so each "!assertionsDisabled7 && ..." check
   * below runs its test and may throw AssertionError only when assertions are enabled.
   */
  public final static boolean assertionsDisabled7 
          = !ClassLiteral.getClass("minetra/PathValueIndexRecord").desiredAssertionStatus();
  
  /**
   * Sizes the record from the name and options, allocates it near the owner's page, writes the
   * header, name and option varint, and leaves the description absent. The length is built as 3
   * header bytes, plus, for a name, varIntSize(length) and the name bytes, plus one byte for each
   * reference, varIntSize(optionsInternal) and one byte for the value reference. For a name of 5
   * bytes and a one-byte option varint that gives 3 + varIntSize(5) + 5 + 1 + 1 + 1 + 1 bytes.
   */
  public static PathValueIndex create(
                              AbstractNodeDocument owner,
                              int type,
                              String nameInternal,
                              int optionsInternal) {
    AbstractSession session = owner.getSession();
    
    // Offsets below are relative to the record start and are accumulated in the same field order
    // that the getters walk.
    int len = 3;
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    // The name's length varint sits directly after the three header bytes, at offset 3, and the
    // name bytes follow it.
    int offsetlengthNameInternal = len;
    if (nameInternal != null) {
      lengthNameInternal = PageHandle.getStringSize(nameInternal);
      // long names are stored separately and referenced by an 8 byte id
      if (lengthNameInternal > session.getPageSize() / 3) {
        // An out-of-line name keeps a fixed 8-byte field in the record in place of its text; for
        // example, with a page size of 4096 any name larger than 1365 bytes takes this path.
        bigNameInternal = true;
        lengthNameInternal = 8;
      }
      // Without a name, none of these bytes are reserved, and the absent flag set further down
      // tells readers not to skip a name field.
      len += varIntSize(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
    }
    int offsetDescription = len;
    // The description is absent at creation, so the first reference starts where it would have
    // been; one byte each is reserved for the two references, and later one for the value
    // reference, and create writes none of these bytes itself.
    int offsetIndexImpl = len;
    len++;
    int offsetDomContext = len;
    len++;
    int offsetOptionsInternal = len;
    len += varIntSize(optionsInternal);
    int offsetSpecListHead = len;
    len++;
    
    // allocate returns a packed position from which loadPage gets the page and slotOf the slot
    // number.
    long ps = allocate(session, owner.getPageId(), len);
    PageHandle page = loadPage(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForUpdate();
    int offset = slotOffset(data, slot);
    // The slot table entry at offset holds the record's start position in the page data.
    int start = PageHandle.readShort(data, offset);
    
    // Header byte 0 takes the record type in its low seven bits; the top bit is kept clear because
    // a value of -128 or -127 in this byte is read as a forwarding entry.
    data[start] = 0;
    data[start] |= (type & 127) << 0;
    // Byte 1 is the flag byte that later gets the 64 and 128 presence bits ORed in; byte 2 is set
    // to -1.
    data[start + 1] = 63;
    data[start + 2] = (byte)-1;
    
    // -- name --
    if (nameInternal == null) {
      // Marks the name as absent, so readers skip straight from the header to the next field.
      data[start + 1] |= 64;
    } else {
      // The length written is either the string size or 8 for an out-of-line name.
      writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
      if (bigNameInternal) {
        long ownerId = owner.getPageId();
        long stringId = writeString(session, ownerId, nameInternal);
        // The page data is fetched again after writeString, which stores the text through the
        // session, before the id is written into this record.
        data = page.getDataForUpdate();
        PageHandle.writeLong56(data, start + offsetNameInternal, stringId);
      } else {
        PageHandle.writeString(data, start + offsetNameInternal, nameInternal);
      }
    }
    
    // -- description --
    data[start + 1] |= 128;
    
    // -- optionsInternal --
    writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
    
    return new PathValueIndex(page, slot);
  }
  /**
   * Loads the owner's page by id and wraps slot 0 of it as the owning document, without reading
   * this record's bytes.
   */
  public AbstractNodeDocument getOwningDocument() {
    long id = getOwnerId();
    PageHandle page = getSession().getPage(id);
    return AbstractNodeDocument.fromPage(page, 0);
  }
  /**
   * Returns the name, reading an out-of-line name through the session when the stored field holds
   * an id, or null when the absent flag is set.
   */
  public String readName() {
    pinPage();
    flushSession();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    // The slot table stores the record's end two bytes before its start; an end not past the start
    // means the record was deleted, reported as OBJECT_DEAD with the class, page and slot.
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    // the slot may have been moved; follow the reference to its current position
    if (data[start] <= -127) {
      // Byte -128 means the forwarding target is stored here as a zigzag varlong relative to this
      // object's id; -127 takes the target from getRedirectPosition.
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      // Checks that the forwarded slot is below the 16-bit bound read from offset 27 of the target
      // page.
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 64 in the flag byte means the name was never set or was cleared.
    if ((data[start + 1] & 64) != 0) {
      return null;
    }
    int fs = start;
    // Skips the three header bytes to reach the name's length varint.
    fs += 3;
    int stringlength;
    stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    // A nonzero length whose first content byte is 0 marks an out-of-line string; in that case the
    // field must be exactly the 8-byte id written by create or the setters.
    if (data[fs] == 0 && stringend > fs) {
      if (!assertionsDisabled7 && stringend - fs != 8) {
        throw new AssertionError();
      }
      long stringId = PageHandle.readLong56(data, fs);
      return readString(getSession(), stringId);
    }
    // Otherwise the bytes between fs and stringend are the inline string.
    return PageHandle.readString(data, fs, stringend);
  }
  /**
   * Replaces the name in place. It first measures the old field, then resizes it to the new length
   * and writes the new length and the text or string id. A null value removes the field, sets the
   * absent flag and releases any old out-of-line string.
   */
  public void writeName(String value) {
    unpinPage();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    // The record may have been forwarded; the same two forms as in readName are resolved here, but
    // with writable page data.
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    // oldlen and fo stay 0 while the name is absent; fo 0 later tells the non-null branch that it
    // must compute the insert position itself.
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 64) != 0) {
      // Clears bit 64 right away; with a null value the bit is set again below.
      data[start + 1] &= -65;
    } else {
      int fs = start;
      fs += 3;
      fo = fs;
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      // oldlen counts the length varint plus the content, so the whole old field is removed or
      // resized together.
      oldlen = stringlengthlength + stringlength;
      // Remembers the old out-of-line id so it can be reused, or released once the field is
      // removed or made inline.
      if (data[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(data, stringstart);
      }
    }
    if (value == null) {
      data[start + 1] |= 64;
      if (oldlen != 0) {
        // Removes the whole old field starting at its length varint; the following fields shift
        // down by oldlen bytes.
        removeRange(data, slot, fo, oldlen);
      }
      if (wasBigString != 0) {
        // The out-of-line text is released only after the record no longer refers to it.
        releaseString(getSession(), getOwnerId(), wasBigString);
      }
    } else {
      // A previously absent name is inserted right after the three header bytes.
      if (fo == 0) {
        int fs = start;
        fs += 3;
        fo = fs;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      // The cutoff uses getSessionLevel() / 3; with a value of 4096 a name larger than 1365 bytes
      // is stored out of line and its field shrinks to 8 bytes.
      if (len > getSessionLevel() / 3) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      // Shrinking removes bytes at the field start and rewrites the whole field; an inline name of
      // 10 bytes (oldlen 11 with a one-byte varint) replaced by a 4-byte one removes 6 bytes.
      if (len < oldlen) {
        removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen && 
              insertGap(data, slot, fo, len - oldlen)) {
        // When insertGap returns true, the record is resolved again from this object's page and
        // slot, so the field's distance from the record start is kept to rebase fo on the new
        // start.
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
                              MinetraException.OBJECT_DEAD,
                              new StringBuffer().append(
                                                                  getClass().getName()).append(
                                                                  "(").append(
                                                                  getPageId()).append(
                                                                  ", ").append(
                                                                  getSlot()).append(
                                                                  ")").toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == (byte)-128 
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
              : getRedirectPosition();
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled7 && end <= start) {
            throw new AssertionError();
          }
        }
        fo = start + relative;
      }
      // The length varint is rewritten in every case, because its size was counted in len and the
      // gap or removal assumed it.
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          // An existing out-of-line string is overwritten under the same id, so the 8 id bytes
          // already in the record stay valid.
          overwriteString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), value);
          // Writes the new id into freshly fetched page data, because writeString stores through
          // the session and the earlier array is not reused for this write.
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          // Switching from an out-of-line to an inline name releases the old id, then refetches
          // the page data before the inline bytes are written.
          releaseString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(data, fo, value);
      }
    }
  }
  /**
   * Same resizing and writing steps as writeName, but without calling unpinPage; when the value is
   * null it sets the absent flag and removes the field without calling releaseString. readFields
   * uses it while filling a record during deserialization.
   */
  private void setNameRaw(String value) {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 64) != 0) {
      data[start + 1] &= -65;
    } else {
      int fs = start;
      fs += 3;
      fo = fs;
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      if (data[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(data, stringstart);
      }
    }
    if (value == null) {
      data[start + 1] |= 64;
      if (oldlen != 0) {
        removeRange(data, slot, fo, oldlen);
      }
    } else {
      if (fo == 0) {
        int fs = start;
        fs += 3;
        fo = fs;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      if (len > getSessionLevel() / 3) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen && 
              insertGap(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
                              MinetraException.OBJECT_DEAD,
                              new StringBuffer().append(
                                                                  getClass().getName()).append(
                                                                  "(").append(
                                                                  getPageId()).append(
                                                                  ", ").append(
                                                                  getSlot()).append(
                                                                  ")").toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == (byte)-128 
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
              : getRedirectPosition();
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled7 && end <= start) {
            throw new AssertionError();
          }
        }
        fo = start + relative;
      }
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          overwriteString(getSession(), getOwnerId(), wasBigString, 
              value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), 
                  value);
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          releaseString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(data, fo, value);
      }
    }
  }
  /**
   * Returns the description, or null when bit 128 is set, decoding an inline or out-of-line string
   * the same way readName does.
   */
  public String getDescription() {
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    // Bit 128 in the flag byte marks an absent description, independent of the name's bit 64.
    if ((data[start + 1] & 128) != 0) {
      return null;
    }
    int fs = start;
    fs += 3;
    // The description follows the name, so a present name is skipped by adding its length varint
    // size and its content length.
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    int stringlength;
    stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    // As with the name, a zero first content byte with a nonzero length means an 8-byte
    // out-of-line id.
    if (data[fs] == 0 && stringend > fs) {
      if (!assertionsDisabled7 && stringend - fs != 8) {
        throw new AssertionError();
      }
      long stringId = PageHandle.readLong56(data, fs);
      return readString(getSession(), stringId);
    }
    return PageHandle.readString(data, fs, stringend);
  }
  /**
   * Replaces the description, handling the absent flag, resizing and out-of-line strings as
   * writeName does, but for bit 128 and a field placed after the name.
   */
  public void setDescription(String value) {
    unpinPage();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 128) != 0) {
      // Clearing bit 128 with & -129 marks the description present; a null value sets it again
      // further down.
      data[start + 1] &= -129;
    } else {
      int fs = start;
      fs += 3;
      // Locates the old description by stepping past the name when bit 64 is clear.
      stringpresent: if ((data[start + 1] & 64) == 0) {
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
      }
      fo = fs;
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      // oldlen spans the length varint and the content, and the resize below works on that whole
      // span.
      oldlen = stringlengthlength + stringlength;
      if (data[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(data, stringstart);
      }
    }
    if (value == null) {
      // Setting bit 128 back makes every later getter stop skipping a description field.
      data[start + 1] |= 128;
      if (oldlen != 0) {
        removeRange(data, slot, fo, oldlen);
      }
      if (wasBigString != 0) {
        // Any old out-of-line description text is released only after the record's field is
        // removed.
        releaseString(getSession(), getOwnerId(), wasBigString);
      }
    } else {
      if (fo == 0) {
        int fs = start;
        fs += 3;
        // For a description that was absent, the insert point is after the header and after the
        // name if it is present.
        stringpresent: if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      // Same cutoff as writeName: larger than getSessionLevel() / 3 bytes goes out of line in an
      // 8-byte field.
      if (len > getSessionLevel() / 3) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      // A shorter field removes bytes at fo; a longer one opens a gap there; equal sizes leave the
      // layout untouched.
      if (len < oldlen) {
        removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen && 
              insertGap(data, slot, fo, len - oldlen)) {
        // After a gap that moved the record, fo is rebuilt from the field's distance from the old
        // record start.
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
                              MinetraException.OBJECT_DEAD,
                              new StringBuffer().append(
                                                                  getClass().getName()).append(
                                                                  "(").append(
                                                                  getPageId()).append(
                                                                  ", ").append(
                                                                  getSlot()).append(
                                                                  ")").toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == (byte)-128 
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
              : getRedirectPosition();
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled7 && end <= start) {
            throw new AssertionError();
          }
        }
        fo = start + relative;
      }
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        // An existing out-of-line id is reused by overwriting its text through the session.
        if (wasBigString != 0L) {
          overwriteString(getSession(), getOwnerId(), wasBigString, 
              value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), 
                  value);
          // Page data is fetched again before the new id is written, since writeString stores text
          // through the session.
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          // Going from out-of-line to inline releases the old id before the inline bytes overwrite
          // the field.
          releaseString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(data, fo, value);
      }
    }
  }
  /**
   * Raw form of setDescription used by readFields: no unpinPage, and a null value removes the
   * field without calling releaseString.
   */
  private void setDescriptionRaw(String value) {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 128) != 0) {
      data[start + 1] &= -129;
    } else {
      int fs = start;
      fs += 3;
      stringpresent: if ((data[start + 1] & 64) == 0) {
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
      }
      fo = fs;
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      if (data[stringstart] == 0 && stringlength > 0) {
        wasBigString = PageHandle.readLong56(data, stringstart);
      }
    }
    if (value == null) {
      data[start + 1] |= 128;
      if (oldlen != 0) {
        removeRange(data, slot, fo, oldlen);
      }
    } else {
      if (fo == 0) {
        int fs = start;
        fs += 3;
        // The name must already be in place, because the description's position is found by
        // skipping it.
        stringpresent: if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
      }
      int len = PageHandle.getStringSize(value);
      boolean bigString = false;
      if (len > getSessionLevel() / 3) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen && 
              insertGap(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
                              MinetraException.OBJECT_DEAD,
                              new StringBuffer().append(
                                                                  getClass().getName()).append(
                                                                  "(").append(
                                                                  getPageId()).append(
                                                                  ", ").append(
                                                                  getSlot()).append(
                                                                  ")").toString());
        }
        if (data[start] <= -127) {
          long refps = data[start] == (byte)-128 
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
              : getRedirectPosition();
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
            throw new AssertionError(slot);
          }
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, offset - 2);
          if (!assertionsDisabled7 && end <= start) {
            throw new AssertionError();
          }
        }
        fo = start + relative;
      }
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          overwriteString(getSession(), getOwnerId(), wasBigString, 
              value);
        } else {
          long stringId = writeString(getSession(), getOwnerId(), 
                  value);
          PageHandle.writeLong56(slotpage.getDataForUpdate(), fo, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          releaseString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataForUpdate();
        }
        PageHandle.writeString(data, fo, value);
      }
    }
  }
  /**
   * Reads the first reference after the strings and returns the Index it points at, or null when
   * the stored varlong is 0.
   */
  public Index getDelegate() {
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    fs += 3;
    // Skips a present name and then a present description; each skip is the length varint size
    // plus the content length.
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    // References are stored as zigzag-encoded differences from this object's id, and an encoded 0
    // stands for null.
    long encoded = readVarLong(data, fs);
    if (encoded == 0L) {
      return null;
    }
    long diff = zigzagDecode(encoded);
    // Adds the decoded difference back to this id; for example a stored difference of -3 from an
    // object with id 1003 points at id 1000.
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    return Index.forSlot(idpage, idslot);
  }
  /**
   * Stores the first reference as a zigzag varlong of the difference between the target's and this
   * object's ids, resizing the field to fit.
   */
  public void setIndex(Index value) {
    unpinPage();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    fo = fs;
    // The old reference field's byte count is measured from its current varlong encoding.
    oldlen = varLongSizeAt(data, fo);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      // A difference of 0 would encode as 0 and read back as null, so pointing at itself is ruled
      // out by the assertion.
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled7 && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    // Nearby objects give small differences and short varlongs; a null value encodes as 0.
    int len = varLongSize(encoded);
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && 
            insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append(
                                                                "(").append(
                                                                getPageId()).append(
                                                                ", ").append(
                                                                getSlot()).append(
                                                                ")").toString());
      }
      if (data[start] <= -127) {
        long refps = data[start] == (byte)-128 
            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
            : getRedirectPosition();
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (!assertionsDisabled7 && end <= start) {
          throw new AssertionError();
        }
      }
      fo = start + relative;
    }
    // The varlong is written last, into the space sized above, after any gap has been opened and
    // fo rebased.
    writeVarLong(data, fo, encoded);
  }
  /**
   * Reads the same first reference field as getDelegate; unlike getDelegate, it calls writeData on
   * the target page before wrapping that slot as an Index.
   */
  public Index getBtree() {
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    long encoded = readVarLong(data, fs);
    if (encoded == 0L) {
      return null;
    }
    long diff = zigzagDecode(encoded);
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    idpage.writeData();
    return Index.forSlot(idpage, idslot);
  }
  /**
   * Reads the second reference, which sits after the first one, and wraps the target slot as a
   * document node, or returns null when the stored value is 0.
   */
  public AbstractNodeDocument getParentNode() {
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    // Steps over the first reference by its encoded size to reach the second.
    fs += varLongSizeAt(data, fs);
    long encoded = readVarLong(data, fs);
    if (encoded == 0L) {
      return null;
    }
    long diff = zigzagDecode(encoded);
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    return AbstractNodeDocument.fromPage(idpage, idslot);
  }
  /**
   * Writes the second reference, the one getParentNode reads, as a zigzag-encoded id difference;
   * null stores 0.
   */
  public void attachTo(AbstractNodeDocument value) {
    unpinPage();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    // The first reference field is skipped whatever its value, since it always takes at least one
    // byte.
    fs += varLongSizeAt(data, fs);
    fo = fs;
    oldlen = varLongSizeAt(data, fo);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      // The same self-reference assertion applies here, because a difference of 0 would read back
      // as no parent.
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled7 && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    // A shorter encoding removes bytes at fo, and a longer one inserts a gap there before the
    // write.
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && 
            insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append(
                                                                "(").append(
                                                                getPageId()).append(
                                                                ", ").append(
                                                                getSlot()).append(
                                                                ")").toString());
      }
      if (data[start] <= -127) {
        long refps = data[start] == (byte)-128 
            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
            : getRedirectPosition();
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (!assertionsDisabled7 && end <= start) {
          throw new AssertionError();
        }
      }
      fo = start + relative;
    }
    writeVarLong(data, fo, encoded);
  }
  /**
   * Returns the varint after the two references. This is the field that create fills with
   * OptionsInternal and that setOptionBits writes.
   */
  public int getOptionBits() {
    // Pins the page and flushes the session before reading, as the other public getters do.
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    // Skips both reference varlongs; the option bits come right after the second one.
    fs += varLongSizeAt(data, fs);
    fs += varLongSizeAt(data, fs);
    return readVarInt(data, fs);
  }
  /**
   * Rewrites the option varint in place, growing or shrinking its bytes; it has no unpinPage call
   * and is used by readFields.
   */
  private void setOptionBits(int value) {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    fs += varLongSizeAt(data, fs);
    fs += varLongSizeAt(data, fs);
    fo = fs;
    // The old varint's size decides whether bytes are removed or a gap is opened for the new
    // value.
    oldlen = varIntSizeAt(data, fo);
    int len = varIntSize(value);
    // For example, replacing a one-byte varint with a value that needs two bytes opens a one-byte
    // gap at fo.
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && 
            insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append(
                                                                "(").append(
                                                                getPageId()).append(
                                                                ", ").append(
                                                                getSlot()).append(
                                                                ")").toString());
      }
      if (data[start] <= -127) {
        long refps = data[start] == (byte)-128 
            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
            : getRedirectPosition();
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (!assertionsDisabled7 && end <= start) {
          throw new AssertionError();
        }
      }
      fo = start + relative;
    }
    writeVarInt(data, fo, value);
  }
  /**
   * Reads the last field, a relative reference to the value tree, and wraps the target slot as an
   * EncodedNode, or returns null when the stored value is 0.
   */
  public PersistentNodeTree getValue() {
    pinPage();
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
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    fs += varLongSizeAt(data, fs);
    fs += varLongSizeAt(data, fs);
    // Skips the option varint by its encoded size; the value reference is the final field walked
    // by any accessor.
    fs += varIntSizeAt(data, fs);
    long encoded = readVarLong(data, fs);
    if (encoded == 0L) {
      return null;
    }
    long diff = zigzagDecode(encoded);
    long id = getObjectId() + diff;
    PageHandle idpage = pageAt(id);
    int idslot = slotOf(id);
    return EncodedNode.forSlot(idpage, idslot);
  }
  /**
   * Stores the value reference as a zigzag id difference, where null stores 0, resizing the last
   * field to fit.
   */
  public void setValue(PersistentNodeTree value) {
    unpinPage();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    fs += varLongSizeAt(data, fs);
    fs += varLongSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    fo = fs;
    oldlen = varLongSizeAt(data, fo);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      // A value that is this very object would give difference 0, which the assertion rules out
      // because it would read back as null.
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled7 && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && 
            insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append(
                                                                "(").append(
                                                                getPageId()).append(
                                                                ", ").append(
                                                                getSlot()).append(
                                                                ")").toString());
      }
      if (data[start] <= -127) {
        long refps = data[start] == (byte)-128 
            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
            : getRedirectPosition();
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (!assertionsDisabled7 && end <= start) {
          throw new AssertionError();
        }
      }
      fo = start + relative;
    }
    writeVarLong(data, fo, encoded);
  }
  /**
   * Same steps as setValue without unpinPage; readFields uses it to write the value rebuilt from
   * the input.
   */
  private void setValueRaw(PersistentNodeTree value) {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;
    stringpresent: if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    stringpresent: if ((data[start + 1] & 128) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    fs += varLongSizeAt(data, fs);
    fs += varLongSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    fo = fs;
    oldlen = varLongSizeAt(data, fo);
    long encoded;
    if (value == null) {
      encoded = 0L;
    } else {
      long diff = value.getObjectId() - getObjectId();
      if (!assertionsDisabled7 && diff == 0L) {
        throw new AssertionError(diff);
      }
      encoded = zigzagEncode(diff);
    }
    int len = varLongSize(encoded);
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && 
            insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            new StringBuffer().append(getClass().getName()).append(
                                                                "(").append(
                                                                getPageId()).append(
                                                                ", ").append(
                                                                getSlot()).append(
                                                                ")").toString());
      }
      if (data[start] <= -127) {
        long refps = data[start] == (byte)-128 
            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
            : getRedirectPosition();
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
          throw new AssertionError(slot);
        }
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, offset - 2);
        if (!assertionsDisabled7 && end <= start) {
          throw new AssertionError();
        }
      }
      fo = start + relative;
    }
    writeVarLong(data, fo, encoded);
  }
  /**
   * Releases the out-of-line storage of the name and description before the record is deleted;
   * inline strings and the references are left alone.
   */
  public void onBeforeDelete() {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    // Starts at the name's length varint just after the header.
    int fs = start + 3;
    if ((data[start + 1] & 64) == 0) {
      int stringstart = fs;
      int stringlength = readVarInt(data, fs);
      stringstart += varIntSize(stringlength);
      // Only an 8-byte field whose first byte is 0 holds an id; inline text needs no release.
      if (data[stringstart] == 0 && stringlength > 0) {
        if (!assertionsDisabled7 && stringlength != 8) {
          throw new AssertionError(stringlength);
        }
        long stringId = PageHandle.readLong56(data, stringstart);
        releaseString(getSession(), getOwnerId(), stringId);
      }
    }
    // The description's position is found by skipping a present name, so the name is skipped here
    // before it is checked.
    if ((data[start + 1] & 64) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }
    if ((data[start + 1] & 128) == 0) {
      int stringstart = fs;
      int stringlength = readVarInt(data, fs);
      stringstart += varIntSize(stringlength);
      if (data[stringstart] == 0 && stringlength > 0) {
        if (!assertionsDisabled7 && stringlength != 8) {
          throw new AssertionError(stringlength);
        }
        long stringId = PageHandle.readLong56(data, stringstart);
        releaseString(getSession(), getOwnerId(), stringId);
      }
    }
  }
  /**
   * Serializes the three header bytes, the present strings, the option bits, the value tree and
   * then any extra content; the two references are not written.
   */
  public void writeContent(BinaryWriter serializer) throws IOException {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(
                          MinetraException.OBJECT_DEAD,
                          new StringBuffer().append(getClass().getName()).append(
                                                              "(").append(getPageId()).append(
                                                              ", ").append(getSlot()).append(
                                                              ")").toString());
    }
    if (data[start] <= -127) {
      long refps = data[start] == (byte)-128 
          ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) 
          : getRedirectPosition();
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      if (!assertionsDisabled7 && slot >= PageHandle.readShort(data, 27)) {
        throw new AssertionError(slot);
      }
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, offset - 2);
      if (!assertionsDisabled7 && end <= start) {
        throw new AssertionError();
      }
    }
    int fs = start;
    // The raw flag byte is sent as it is, so the reader knows from bits 64 and 128 which strings
    // follow.
    int value = data[fs];
    serializer.writeByte(((byte)(value & 255)));
    fs++;
    int value1 = data[fs];
    serializer.writeByte(((byte)(value1 & 255)));
    fs++;
    int value2 = data[fs];
    serializer.writeByte(((byte)(value2 & 255)));
    fs++;
    String value3;
    if ((data[start + 1] & 64) == 0) {
      // readName and getDescription are used so out-of-line strings are written as full text and
      // not as ids.
      value3 = readName();
      serializer.writeString(value3);
    }
    if ((data[start + 1] & 128) == 0) {
      value3 = getDescription();
      serializer.writeString(value3);
    }
    // getOptionBits and getValue pin the page and flush the session, unlike the raw reads above in
    // this method.
    int value4 = getOptionBits();
    serializer.writeInt(value4);
    PersistentNodeTree value5 = getValue();
    serializer.writeValue(value5);
    // writeExtra comes last, matching readExtra at the end of readFields.
    writeExtra(serializer);
  }
  /**
   * Rebuilds a record from serialized input: it allocates a minimal slot, copies the three header
   * bytes, then lets readFields grow each field through the raw setters.
   */
  public PathValueIndex deserializePathValueIndex(BinaryInput deserializer) throws IOException {
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    AbstractSession session = deserializer.getCatalog();
    // Reserves one byte for each present string's length varint and one byte for each of the two
    // references, the option varint and the value reference; with both strings present that gives
    // 3 + 1 + 1 + 4 = 9 bytes.
    int len = 3;
    if ((flags[1] & 64) == 0) {
      len++;
    }
    if ((flags[1] & 128) == 0) {
      len++;
    }
    len++;
    len++;
    len++;
    len++;
    PageNode owner = deserializer.currentOwner();
    long ps = allocate(session, owner.getPageId(), len);
    PageHandle page = loadPage(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForUpdate();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    // Copies the serialized header, so the absent flags are in place before the raw setters walk
    // the fields.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    PathValueIndex object = new PathValueIndex(page, slot);
    PathValueIndexRecord store = object;
    store.readFields(deserializer, flags);
    return object;
  }
  /**
   * Reads fields in the same order that writeContent wrote them: name, description, option bits,
   * value, then extra content.
   */
  private void readFields(BinaryInput deserializer, byte[] flags) throws IOException {
    if ((flags[1] & 64) == 0) {
      String value = deserializer.readString();
      // The name is set before the description because setDescriptionRaw finds its position by
      // skipping the name.
      setNameRaw(value);
    }
    if ((flags[1] & 128) == 0) {
      String value = deserializer.readString();
      setDescriptionRaw(value);
    }
    int value1 = deserializer.readInt();
    setOptionBits(value1);
    // A type byte comes first; -128 means no value was written and the value reference is stored
    // as null.
    int type = deserializer.readByte();
    PersistentNodeTree value2 = null;
    if (type != -128) {
      // A typed EncodedNode with no page is built only to call deserialize, which returns the
      // value tree.
      PersistentNodeTree dummy = EncodedNode.createTyped((PageHandle)null, 0, type);
      value2 = dummy.deserialize(deserializer);
    }
    setValueRaw(value2);
    readExtra(deserializer);
  }
  /**
   * Delegates to deserializePathValueIndex so that the result is returned as a StoredObject.
   */
  public BaseIndex readIndex(BinaryInput deserializer) throws IOException {
    return deserializePathValueIndex(deserializer);
  }
}
