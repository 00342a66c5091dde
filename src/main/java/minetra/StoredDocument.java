package minetra;

import com.minetra.error.MinetraException;

/**
 * Abstract base whose accessors read and write fields directly in the record bytes of a slotted
 * page. A record begins with a marker byte, then two flag bytes, then its fields from start + 3.
 * Every accessor walks the fields in the same order, so the skip sequence must stay identical in
 * all methods.
 */
public abstract class StoredDocument extends LibraryImpl {

   /**
    * Stores a reference as a varlong holding the delta to this object's id, with 0 meaning null.
    * The field may change size, so the record is shrunk or widened before writing.
    */
   private void writeReference(PersistentObject value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      // A slot entry holds the record start, and the record end sits two bytes before it. An end
      // not past the start means the slot holds no record, which raises error 104.
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         // the record was moved: follow the forwarding reference
         if(data[start] <= -127) {
            // A marker of -128 carries the target as a delta from this object's id right after the
            // marker; -127 takes it from getStoredRef. The target is read as the record itself,
            // with no further hop followed.
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            // The slot number must be below the short read at offset 27 of the target page.
            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         // skip the fields that precede the reference
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         // In the first flag byte, bits 16 and 8 each mark a length-prefixed field as absent, and
         // bit 32 marks the encoding as absent. A present field is skipped as its varint length
         // plus that many bytes.
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         // In the second flag byte, bits 32 and 16 each mark an optional varlong as absent.
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fo = fs;
         // The reference is the varlong that ends the fixed fields, right before the encoding.
         // oldlen is its current byte size.
         oldlen = varLongSizeAt(data, fo);

         // the reference is stored as a delta to this object's id
         long encodedDelta;
         if(value == null) {
            encodedDelta = 0L;
         } else {
            long diff = value.getObjectId() - this.getObjectId();

            // A zero delta would encode like null, so an object must not refer to itself.
            assert diff != 0L : diff;

            // Zigzag encoding keeps small negative deltas small, e.g. -1 becomes 1 and 1 becomes
            // 2, so nearby ids need few varlong bytes.
            encodedDelta = zigzagEncode(diff);
         }

         int len = varLongSize(encodedDelta);
         // Shrinking removes the surplus bytes in place, and fo stays valid. Equal sizes are
         // overwritten directly.
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            // Only the distance from the record start carries over; absolute offsets from before
            // the gap are stale.
            fo = start + relative;
         }

         // At this point fo must hold exactly varLongSize(encodedDelta) bytes.
         writeVarLong(data, fo, encodedDelta);
      }
   }

   /**
    * Returns null when the absent flag is set. Otherwise it reads the string inline, or loads it
    * by id when it is stored apart.
    */
   public String getEncoding() {
      this.checkReadable();
      this.ensureReadLock();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytes();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         // Bit 32 of the first flag byte means the encoding is null, and no field is present for
         // it.
         if((data[start + 1] & 32) != 0) {
            return null;
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            // The encoding is a varint byte count followed by that many bytes.
            int stringlength = readVarInt(data, fs);
            fs += varIntSize(stringlength);
            int stringend = fs + stringlength;
            // a leading zero byte marks an id of a separately stored string
            if(data[fs] == 0 && stringend > fs) {

               // An externally stored string is always an 8 byte id, so its length prefix is 8.
               assert stringend - fs == 8;

               long stringId = PageHandle.readLong(data, fs);
               return readString(this.getSession(), stringId);
            }

            return PageHandle.readString(data, fs, stringend);
         }
      }
   }

   /**
    * Replaces the encoding and keeps any external string storage consistent. Null sets the absent
    * flag and removes the field. A long value is stored apart, reusing the old external id when
    * there is one. A short value releases any old external string.
    */
   public void setEncoding(String value) {
      this.checkWritable();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         // Holds the id of the external string being replaced; 0 means the old value was inline or
         // absent.
         long wasBigString = 0L;
         if((data[start + 1] & 32) != 0) {
            // Clearing the flag first does not disturb the walk below, since it stops before the
            // encoding. oldlen stays 0, so the whole field is inserted as new.
            data[start + 1] = (byte)(data[start + 1] & -33);
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // An empty string has no first byte to test, hence the length check.
            if(data[stringstart] == 0 && stringlength > 0) {
               wasBigString = PageHandle.readLong(data, stringstart);
            }
         }

         if(value == null) {
            // oldlen is 0 when the encoding was already absent, so nothing is removed then. An old
            // external string is not released on this path.
            data[start + 1] = (byte)(data[start + 1] | 32);
            if(oldlen != 0) {
               removeRange(data, slot, fo, oldlen);
            }
         } else {
            int len;
            // fo is still 0 only when the encoding was absent, so its position must be found now.
            if(fo == 0) {
               int fs = start + 3;
               fs += varLongSizeAt(data, fs);
               fs += varIntSizeAt(data, fs);
               if((data[start + 1] & 16) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               if((data[start + 1] & 8) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               if((data[start + 2] & 32) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               if((data[start + 2] & 16) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fo = fs;
            }

            len = PageHandle.encodedLength(value);
            // long strings are stored apart and referenced by an 8 byte id
            boolean bigString = false;
            // With a 4096-byte page, 4096 / 9 = 455, so an encoded length of 456 or more is stored
            // apart as an 8 byte id.
            if(len > this.getPageSize() / 9) {
               bigString = true;
               len = 8;
            }

            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // The stored size includes the varint length prefix. oldlen is measured the same way,
            // so the two can be compared.
            len += stringlengthlength;
            if(len < oldlen) {
               removeRange(data, slot, fo, oldlen - len);
            } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
               int relative = fo - start;
               slotpage = this.getPage();
               data = slotpage.getBytesForUpdate();
               slot = this.getSlot();
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
                  slotpage = this.pageAt(refps);
                  data = slotpage.getBytesForUpdate();
                  slot = slotOf(refps);

                  assert slot < PageHandle.readShort(data, 27) : slot;

                  offset = slotOffset(data, slot);
                  start = PageHandle.readShort(data, offset);
                  end = PageHandle.readShort(data, offset - 2);

                  assert end > start;
               }

               fo = start + relative;
            }

            // fo points at the length prefix, and the string or id follows it.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if(bigString) {
               // The existing external id stays in the record, so only the stored text changes.
               if(wasBigString != 0L) {
                  overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
               } else {
                  long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                  // writeString may change the page bytes, so the array is fetched again rather
                  // than using data.
                  PageHandle.writeLong(slotpage.getBytesForUpdate(), fo, stringId);
               }
            } else {
               if(wasBigString != 0L) {
                  // releaseString may change the page bytes, so data is fetched again before the
                  // inline write.
                  releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                  data = slotpage.getBytesForUpdate();
               }

               PageHandle.writeString(data, fo, value);
            }
         }

      }
   }

   /**
    * Does the same work as setEncoding without the checkWritable call.
    */
   private void writeEncoding(String value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         long wasBigString = 0L;
         if((data[start + 1] & 32) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -33);
         } else {
            int fs = start + 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if((data[start + 1] & 16) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            if((data[start + 1] & 8) == 0) {
               fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if((data[start + 2] & 32) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            if((data[start + 2] & 16) == 0) {
               fs += varLongSizeAt(data, fs);
            }

            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            if(data[stringstart] == 0 && stringlength > 0) {
               wasBigString = PageHandle.readLong(data, stringstart);
            }
         }

         if(value == null) {
            data[start + 1] = (byte)(data[start + 1] | 32);
            if(oldlen != 0) {
               removeRange(data, slot, fo, oldlen);
            }
         } else {
            int len;
            if(fo == 0) {
               int fs = start + 3;
               fs += varLongSizeAt(data, fs);
               fs += varIntSizeAt(data, fs);
               if((data[start + 1] & 16) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               if((data[start + 1] & 8) == 0) {
                  fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               if((data[start + 2] & 32) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               if((data[start + 2] & 16) == 0) {
                  fs += varLongSizeAt(data, fs);
               }

               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fs += varLongSizeAt(data, fs);
               fo = fs;
            }

            len = PageHandle.encodedLength(value);
            boolean bigString = false;
            if(len > this.getPageSize() / 9) {
               bigString = true;
               len = 8;
            }

            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if(len < oldlen) {
               removeRange(data, slot, fo, oldlen - len);
            } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
               int relative = fo - start;
               slotpage = this.getPage();
               data = slotpage.getBytesForUpdate();
               slot = this.getSlot();
               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
                  slotpage = this.pageAt(refps);
                  data = slotpage.getBytesForUpdate();
                  slot = slotOf(refps);

                  assert slot < PageHandle.readShort(data, 27) : slot;

                  offset = slotOffset(data, slot);
                  start = PageHandle.readShort(data, offset);
                  end = PageHandle.readShort(data, offset - 2);

                  assert end > start;
               }

               fo = start + relative;
            }

            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if(bigString) {
               if(wasBigString != 0L) {
                  overwriteString(this.getSession(), this.getOwnerId(), wasBigString, value);
               } else {
                  long stringId = writeString(this.getSession(), this.getOwnerId(), value);
                  PageHandle.writeLong(slotpage.getBytesForUpdate(), fo, stringId);
               }
            } else {
               if(wasBigString != 0L) {
                  releaseString(this.getSession(), this.getOwnerId(), wasBigString);
                  data = slotpage.getBytesForUpdate();
               }

               PageHandle.writeString(data, fo, value);
            }
         }

      }
   }

   /**
    * Reads the varint count that follows the encoding field, or follows the fixed fields when the
    * encoding is absent.
    */
   public int getCount() {
      this.checkReadable();
      this.ensureReadLock();
      int countvalue = 0;
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytes();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytes();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         // skip the encoding when present
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         // The count is read without bounds checks, so the record must already hold the field.
         countvalue = readVarInt(data, fs);
         return countvalue;
      }
   }

   /**
    * Writes the varint count field that getCount reads, resizing the record when the varint length
    * changes.
    */
   public void setInt(int value) {
      this.checkWritable();
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fo = fs;
         // oldlen is the byte size of the current varint, and the new value may need more or fewer
         // bytes.
         oldlen = varIntSizeAt(data, fo);
         int len = varIntSize(value);
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            fo = start + relative;
         }

         writeVarInt(data, fo, value);
      }
   }

   /**
    * Does the same work as setInt without the checkWritable call.
    */
   private void writeCount(int value) {
      PageHandle slotpage = this.getPage();
      byte[] data = slotpage.getBytesForUpdate();
      int slot = this.getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
            slotpage = this.pageAt(refps);
            data = slotpage.getBytesForUpdate();
            slot = slotOf(refps);

            assert slot < PageHandle.readShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);

            assert end > start;
         }

         int oldlen = 0;
         int fo = 0;
         int fs = start + 3;
         fs += varLongSizeAt(data, fs);
         fs += varIntSizeAt(data, fs);
         if((data[start + 1] & 16) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         if((data[start + 1] & 8) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 2] & 32) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         if((data[start + 2] & 16) == 0) {
            fs += varLongSizeAt(data, fs);
         }

         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         fs += varLongSizeAt(data, fs);
         if((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
         }

         fo = fs;
         oldlen = varIntSizeAt(data, fo);
         int len = varIntSize(value);
         if(len < oldlen) {
            removeRange(data, slot, fo, oldlen - len);
         } else if(len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getBytesForUpdate();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageId() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps = data[start] == -128?this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)):this.getStoredRef();
               slotpage = this.pageAt(refps);
               data = slotpage.getBytesForUpdate();
               slot = slotOf(refps);

               assert slot < PageHandle.readShort(data, 27) : slot;

               offset = slotOffset(data, slot);
               start = PageHandle.readShort(data, offset);
               end = PageHandle.readShort(data, offset - 2);

               assert end > start;
            }

            fo = start + relative;
         }

         writeVarInt(data, fo, value);
      }
   }
}
