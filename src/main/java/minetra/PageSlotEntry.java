/*
 * Reads and writes the fields of a variable-length record kept in one slot of a page; create lays
 * the record out on a new page and open wraps an existing slot as a BTree. Each field accessor
 * finds the record the same way. It reads the record's start and end from the slot directory,
 * rejects a dead record, and follows the forwarding id when the first byte marks the record as
 * moved. A field is then found by walking from the record start past the two header bytes and
 * every earlier varint, so a field's offset depends on the widths of all fields before it. Setters
 * resize a field in place with removeRange or insertGap, two flag bits in the second header byte
 * say whether the two optional reference fields have any bytes, and writeContent emits the whole
 * record through the getters in layout order.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * The record layout, in order: byte 0 holds a type in its low seven bits and byte 1 holds flags.
 * Then come varints for key type, value type, value size and the int getDepth reads, a varlong
 * root page id, and the int setModCount writes. Last come an optional varlong reference present
 * only while flag 0x40 is clear, an always-present varlong owner reference where 0 means none, and
 * an optional varlong reference present only while flag 0x80 is clear.
 */
public abstract class PageSlotEntry extends Index
{
   public PageSlotEntry(PageHandle page, int slot) {
   super(page, slot);
}
    /**
     * Wraps an existing slot without reading the page, so a dead or moved record is only noticed
     * when the first accessor resolves it.
     */
    public static BTree open(PageHandle page, int slot)
   {
      return new BTree(page, slot);
   }

    /**
     * Allocates a new page through the segment's session and writes a fresh record into its slot
     * 0. The caller supplies the type, key type, value type and value size codes. The fields after
     * value size are given room here but are not written by this method.
     */
    public static BTree create(AbstractSegment segment, boolean temporary, int type, int keytype, int valuetype, int valuesize)
   {
      AbstractSession adminpage = segment.getSession();

      // Offsets are relative to the record start. If keytype, valuetype and valuesize each take
      // one varint byte, they land at 2, 3 and 4, and the next four one-byte fields at 5, 6, 7 and
      // 8, so len ends at 9.
      int len = 2;
      int offsetKeytype = len;
      len += varIntSize(keytype);
      int offsetValuetype = len;
      len += varIntSize(valuetype);
      int offsetValuesize = len;
      len += varIntSize(valuesize);
      // With flags 0x40 and 0x80 set below, these four one-byte fields line up with the four
      // fields the getters read after value size: the depth int, the root page id, the fifth int
      // and the owner reference; create writes none of them, so their bytes are whatever initPage
      // leaves.
      int offsetDepth = len;
      len += 1;
      int offsetRootpage = len;
      len += 1;
      int offsetGeneration = len;
      len += 1;
      int offsetKeyTypeListHead = len;
      int offsetContainingIndex = len;
      len += 1;
      int offsetPermissionsInternal = len;

      // Page type 1 for a temporary tree and 3 otherwise; writeContent later emits the page type
      // before anything else.
      int pagetype = temporary ? 1 : 3;
      PageHandle page = adminpage.newPage(segment, pagetype);
      int slot = 0;
      // The record is placed in slot 0, and its start offset is taken from the slot directory of
      // the array initPage returns rather than assumed to be a fixed position.
      byte[] data = initPage(page, len, 8);
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      data[start] = 0;
      // Masking keeps the type to seven bits, so type 0x85 is stored as 0x05, and the first byte
      // of a live record stays between 0 and 127 and never equals the forwarding markers -128 or
      // -127.
      data[start] |= (type & 0x7f) << 0;
      // The flag byte starts as 0x3F and then gains 0x40 and 0x80, ending with all eight bits set:
      // both optional references begin absent, which is why len reserves no bytes for them.
      data[start + 1] = 0x3F;
      writeVarInt(data, start + offsetKeytype, keytype);
      writeVarInt(data, start + offsetValuetype, valuetype);
      writeVarInt(data, start + offsetValuesize, valuesize);
      data[start + 1] |= 0x40; //NullObjectRef
      data[start + 1] |= 0x80; //NullBlobRef
      return new BTree(page, slot);
   }

   /**
    * Returns the first varint after the two header bytes, after resolving a forwarded record; a
    * dead slot throws OBJECT_DEAD instead of returning a value.
    */
   public int getKeyType()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      // The slot directory keeps the record's start at offset and its end two bytes below it. An
      // end not above the start means the slot holds no record, and the exception message is the
      // class name followed by page and slot, for example (12, 0).
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      // the record was moved: follow the forwarding reference to its current slot
      if (data[start] <= -127) {
         // A first byte of -128 is followed by a varlong difference, decoded by decodeDiff and
         // added to this object's id to give the target. A first byte of -127 carries no payload,
         // and getRelocatedId supplies the target instead.
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         // With assertions enabled, the forwarded slot must be below the short stored at byte 27
         // of the target page and the target record must be live; without them no check is made on
         // the target.
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      // The key type sits right behind the type and flag bytes, so no field has to be skipped.
      int fs = start;
      fs += 2;
      return readVarInt(data, fs);

   }

   /**
    * Returns the second varint: same resolution as getKeyType, then one field is skipped.
    */
   public int getValueType()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      // intFieldLength measures the key type as it is stored, so the skip follows the actual
      // encoded width, not a fixed size.
      fs += intFieldLength(data, fs);
      return readVarInt(data, fs);

   }

   /**
    * Returns the third varint, after key type and value type.
    */
   public int getValueSize()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      return readVarInt(data, fs);

   }

   /**
    * Returns the fourth varint, the same field setIntValue rewrites.
    */
   public int getDepth()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      return readVarInt(data, fs);

   }

   /**
    * Rewrites the fourth varint, the one getDepth reads, growing or shrinking the record when the
    * new value needs a different number of bytes than the old.
    */
   public void setIntValue(int value)
   {
      checkWriteAccess();
      PageHandle slotpage = getSlotPage();
      // Setters take the page bytes through getDataForUpdate, for the forwarded target too, so
      // every change is made in the array obtained for update.
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      // fo ends on the field being rewritten and oldlen is its current width. For example,
      // replacing a value stored in 1 byte with one needing 3 makes len 3, so 2 bytes are inserted
      // at fo.
      int oldlen = 0;
      int fo = 0;
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fo = fs;
      oldlen = intFieldLength(data, fo);
      int len = varIntSize(value);

      // Shrinking removes the surplus bytes at the field's own offset so the following fields
      // shift down. Equal widths take neither branch and the value is overwritten in place.
      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         // A true result from insertGap makes the code drop every cached position and resolve the
         // record from its slot again, following forwarding if present. The field's distance from
         // the record start, kept in relative, is then reapplied. A false result leaves fo valid
         // in the current array.
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            // Rebuilding fo from the new start assumes the bytes before the field kept their
            // widths, which holds because only the field itself was resized.
            fo = start + relative;
         }
      }
      writeVarInt(data, fo, value);

   }

   /**
    * Returns the varlong after the four leading ints; it is the only varlong among the fields
    * before the references.
    */
   public long getRootPageId()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      // Read with readVarLong, so a maintainer adding an int field before it must skip it with
      // intFieldLength, not longFieldLength.
      return readVarLong(data, fs);

   }

   /**
    * Rewrites the root page id with the same resize steps as setIntValue, except that widths come
    * from longFieldLength and varLongSize because the field is a varlong.
    */
   public void setLongValue(long value)
   {
      checkWriteAccess();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fo = fs;
      // oldlen is measured as a varlong so the removal or insertion amount matches what
      // readVarLong in getRootPageId will consume.
      oldlen = longFieldLength(data, fo);
      int len = varLongSize(value);

      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            fo = start + relative;
         }
      }
      writeVarLong(data, fo, value);

   }

   /**
    * Returns the int field after the long, the one setModCount writes.
    */
   public int getFifthInt()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      // The root page id is skipped as a varlong before the int that follows it is read.
      fs += longFieldLength(data, fs);
      return readVarInt(data, fs);

   }

   /**
    * Rewrites the varint after the root page id, the one getFifthInt reads. Any change in its
    * width shifts the optional and owner references that follow it.
    */
   public void setModCount(int value)
   {
      checkWriteAccess();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fo = fs;
      oldlen = intFieldLength(data, fo);
      int len = varIntSize(value);

      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            fo = start + relative;
         }
      }
      writeVarInt(data, fo, value);

   }

   /**
    * Returns null while flag 0x40 is set, since the field then has no bytes. Otherwise it decodes
    * the varlong after the fifth int as a difference from this object's id.
    */
   public BTreeKeyPart getObjectRef()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      if ((data[start + 1] & 0x40) != 0) {
         return null;
      }
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      // For example, if decodeDiff yields -3 and this object's id is 100, the reference is id 97,
      // which pageOf and slotOf split into a page and a slot.
      long encoded = readVarLong(data, fs);
      long diff = decodeDiff(encoded);
      long id = getObjectId() + diff;
      PageHandle idpage = pageOf(id);
      int idslot = slotOf(id);
      return BTreeKeyPart.of(idpage, idslot);
   }

   /**
    * Stores, replaces or removes the optional reference, keeping flag 0x40 in step with whether
    * the field's bytes exist. Null sets the flag and drops the old bytes; a non-null value clears
    * it and writes the id difference, inserting the field when it was absent.
    */
   public void setObjectRef(BTreeKeyPart value)
   {
      checkWriteAccess();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      // When the field is absent, the flag is cleared up front, oldlen stays 0 and fo stays 0 as a
      // marker. A present field sits at least two bytes past the record start, so 0 can never be
      // its real offset.
      if ((data[start + 1] & 0x40) != 0) {
         data[start + 1] &= ~0x40;
      } else {
         int fs = start;
         fs += 2;
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += longFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fo = fs;
         oldlen = longFieldLength(data, fo);
      }

      // For null, an absent field simply gets its flag set again with no bytes touched, while a
      // present one loses all oldlen bytes at fo. The early return skips the encoding below.
      if (value == null) {
         int fs = start;
         fs++;
         data[fs] |= 0x40;

         if (oldlen != 0) {
            removeRange(data, slot, fo, oldlen);
         }

         return;
      }
      // The difference is taken from this object's own id, the same base getObjectRef adds back;
      // the assert rules out a reference to this very object.
      long diff = value.getObjectId() - getObjectId();

      assert diff != 0 : diff;

      long encoded = zigzagEncode(diff);
      // For an absent field, the insertion point is directly after the fifth int, and since oldlen
      // is 0 the branch below inserts the full len bytes there.
      if (fo == 0) {
         int fs = start;
         fs += 2;
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += longFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fo = fs;
      }
      // Widths are compared on the encoded value, not the raw difference, because the encoded form
      // is what occupies the record.
      int len = varLongSize(encoded);

      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            fo = start + relative;
         }
      }
      writeVarLong(data, fo, encoded);

   }

   /**
    * Reads the owner reference, which always has bytes. It sits after the optional reference, so
    * that field is skipped only while flag 0x40 is clear; an encoded value of 0 returns null.
    */
   public BaseIndex getOwnerIndex()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      // Skipping depends on the flag, not on any byte count: when 0x40 is set the optional
      // reference has no bytes, and the owner reference starts right after the fifth int.
      if ((data[start + 1] & 0x40) == 0) {
         fs += longFieldLength(data, fs);
      }
      long encoded = readVarLong(data, fs);
      // setOwnerIndex stores 0 for null, so this check is the read side of that case.
      if (encoded == 0L) {
         return null;
      }
      long diff = decodeDiff(encoded);
      long id = getObjectId() + diff;
      PageHandle idpage = pageOf(id);
      int idslot = slotOf(id);
      return BaseIndex.forSlot(idpage, idslot);
   }

   /**
    * Rewrites the owner reference. Unlike the optional fields it has no flag, so null is stored as
    * the value 0 rather than by removing bytes, and the field never disappears from the record.
    */
   public void setOwnerIndex(BaseIndex value)
   {
      checkWriteAccess();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      // The field's position shifts with the optional reference, so the flag must be read from the
      // resolved record before fo is fixed.
      if ((data[start + 1] & 0x40) == 0) {
         fs += longFieldLength(data, fs);
      }
      fo = fs;
      oldlen = longFieldLength(data, fo);

      long encoded;

      // A null owner is still written as a value, so getOwnerIndex can always read a varlong at
      // this offset.
      if (value == null) {
         encoded = 0L;
      } else {
         long diff = value.getObjectId() - getObjectId();

         assert diff != 0 : diff;

         encoded = zigzagEncode(diff);
      }
      int len = varLongSize(encoded);

      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            fo = start + relative;
         }
      }
      writeVarLong(data, fo, encoded);

   }

   /**
    * Reads the last optional field, present only while flag 0x80 is clear. It is reached by
    * skipping the optional reference when flag 0x40 is clear and then the owner reference, and it
    * is decoded relative to this object's id like getObjectRef.
    */
   private ShortMapEntry getBlobRefChecked()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      // A set 0x80 flag means no bytes follow the owner reference, so reading on would run past
      // the record.
      if ((data[start + 1] & 0x80) != 0) {
         return null;
      }
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      if ((data[start + 1] & 0x40) == 0) {
         fs += longFieldLength(data, fs);
      }
      // The owner reference is always skipped, since it always has bytes.
      fs += longFieldLength(data, fs);
      long encoded = readVarLong(data, fs);
      long diff = decodeDiff(encoded);
      long id = getObjectId() + diff;
      PageHandle idpage = pageOf(id);
      int idslot = slotOf(id);
      return ShortMapEntry.forSlot(idpage, idslot);
   }

   /**
    * The same lookup as getBlobRefChecked, with the same access checks.
    */
   public ShortMapEntry firstEntry()
   {
      checkReadAccess();checkValid();
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      if ((data[start + 1] & 0x80) != 0) {
         return null;
      }
      int fs = start;
      fs += 2;
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      fs += longFieldLength(data, fs);
      fs += intFieldLength(data, fs);
      if ((data[start + 1] & 0x40) == 0) {
         fs += longFieldLength(data, fs);
      }
      fs += longFieldLength(data, fs);
      long encoded = readVarLong(data, fs);
      long diff = decodeDiff(encoded);
      long id = getObjectId() + diff;
      PageHandle idpage = pageOf(id);
      int idslot = slotOf(id);
      return ShortMapEntry.forSlot(idpage, idslot);
   }

   /**
    * Stores or removes the last optional field under flag 0x80, following the pattern of
    * setObjectRef. fo 0 marks an absent field, null sets the flag and removes any old bytes, and a
    * new value is inserted after the owner reference.
    */
   public void writeEntry(ShortMapEntry value)
   {
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.getDataForUpdate();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      // Clearing 0x80 does not change where earlier fields are found, since only 0x40 affects the
      // walk up to this field.
      if ((data[start + 1] & 0x80) != 0) {
         data[start + 1] &= ~0x80;
      } else {
         int fs = start;
         fs += 2;
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += longFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         if ((data[start + 1] & 0x40) == 0) {
            fs += longFieldLength(data, fs);
         }
         fs += longFieldLength(data, fs);
         fo = fs;
         oldlen = longFieldLength(data, fo);
      }

      // Null with no prior bytes leaves the record unchanged apart from the flag, which ends set
      // as before.
      if (value == null) {
         int fs = start;
         fs++;
         data[fs] |= 0x80;

         if (oldlen != 0) {
            removeRange(data, slot, fo, oldlen);
         }

         return;
      }
      long diff = value.getObjectId() - getObjectId();

      assert diff != 0 : diff;

      long encoded = zigzagEncode(diff);
      if (fo == 0) {
         int fs = start;
         fs += 2;
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         fs += longFieldLength(data, fs);
         fs += intFieldLength(data, fs);
         // The insertion point depends on flag 0x40 too, because the optional reference, when
         // present, lies before the owner reference.
         if ((data[start + 1] & 0x40) == 0) {
            fs += longFieldLength(data, fs);
         }
         fs += longFieldLength(data, fs);
         fo = fs;
      }
      int len = varLongSize(encoded);

      if (len < oldlen) {
         removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
         if (insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getSlotPage();
            data = slotpage.getDataForUpdate();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if (end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            }
            if (data[start] <= -127) {
               long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
               slotpage = pageOf(refps);
               data = slotpage.getDataForUpdate();
               slot = slotOf(refps);
               assert slot < PageHandle.readShort(data, 27) : slot;
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               assert end > start;
            }

            fo = start + relative;
         }
      }
      writeVarLong(data, fo, encoded);

   }

   /**
    * Writes the type of the page that holds the tree (1 temporary, 3 stored), the two header bytes,
    * the six number fields in record order, and then the references, and last the metadata of the
    * tree's own page. The optional references are written only when their flags are clear.
    */
   public void writeContent(BinaryWriter serializer)
      throws IOException
   {
      serializer.writeInt(getPage().getPageType());
      PageHandle slotpage = getSlotPage();
      byte[] data = slotpage.readData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, new StringBuffer().append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? getObjectId() + decodeDiff(readVarLong(data, start + 1)) : getRelocatedId();
         slotpage = pageOf(refps);
         data = slotpage.readData();
         slot = slotOf(refps);
         assert slot < PageHandle.readShort(data, 27) : slot;
         offset = slotOffset(data, slot);
         start = PageHandle.readShort(data, offset);
         end = PageHandle.readShort(data, offset - 2);
         assert end > start;
      }
      // The two header bytes are copied raw from the resolved record, so the stream carries the
      // flag bits that decide which references follow.
      int fs = start;
      int typeByte = data[fs++] ;
      serializer.writeByte((byte) typeByte);
      int flagByte = data[fs++] ;
      serializer.writeByte((byte) flagByte);
      // Each getter resolves the record again and applies its own read and validity checks, so
      // these values come through the same walk as any other caller's.
      int keyType = getKeyType();
      serializer.writeInt(keyType);
      int valueType = getValueType();
      serializer.writeInt(valueType);
      int valueSize = getValueSize();
      serializer.writeInt(valueSize);
      int depth = getDepth();
      serializer.writeInt(depth);
      long rootPageId = getRootPageId();
      serializer.writeLong(rootPageId);
      int fifthInt = getFifthInt();
      serializer.writeInt(fifthInt);

      //write objectRef
      if ((data[start + 1] & 0x40) == 0) { // not NullObjectRef
         BTreeKeyPart objectRef = getObjectRef();
         serializer.writeValue(objectRef);
      }


      //write objectRef2
      BaseIndex objectRef2 = getOwnerIndex();
      // The owner reference is always written, null included, because its field always exists in
      // the record.
      serializer.writeValue(objectRef2);

      //write blobRef
      if ((data[start + 1] & 0x80) == 0) { // not NullBlobRef
         ShortMapEntry blobRef = getBlobRefChecked();
         serializer.writeValue(blobRef);
      }

      // serializeRoot and writeExtra run only after every record field has been written.
      serializeRoot(serializer);
      writeExtra(serializer);
   }


   /**
    * Returns the optional reference under flag 0x40, so it is null whenever that flag is set.
    */
   public CompositeKeyPart getRootNode()
   {
      return getObjectRef();
   }
}
