/*
 * Reads and rewrites the fields of a value kept in one page slot: a flag byte, then two varint
 * ints, a varint capacity, and a varlong root stored as a zigzag difference from the object id.
 * Every accessor first resolves the slot. It follows a forwarding marker in the first byte to the
 * slot that really holds the bytes, and it throws OBJECT_DEAD when the slot's end offset is not
 * past its start. Setters re-encode a field in place, resizing the slot with removeRange or
 * insertGap. Elements are reached through elementAt and setElement using capacity and root.
 * writeContent and readFields stream the fields in the same order, so deserialize can rebuild a
 * node in a newly allocated slot.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class PagedValueNode extends PageNode
{


  /**
   * Constructor for PagedValueNode
   *
   * @param page a page which contains this value node in a Slot
   * @param slot the number of the Slot in the page which this node handles
   */
  public PagedValueNode(PageHandle page, int slot)
  {
    super(page, slot);
  }

  // Static Methods

  public static HashedStringMap open(PageHandle page, int slot)
  {
    // This method reads nothing from the page. A dead slot is reported later, by the OBJECT_DEAD
    // check in whichever accessor is called first.
    return new HashedStringMap(page, slot);
  }

  public static HashedStringMap create(PageHandle page, int slot, int type)
  {
    // Builds the same wrapper as open and allocates nothing itself; allocate below is what
    // reserves and prepares a new slot.
    return new HashedStringMap(page, slot);
  }

  public static HashedStringMap allocate(AbstractLibraryNode owner)
  {
    AbstractSession session = owner.getSession();
    // len ends at 5: one byte for the flag plus one each for value, second int, capacity and root,
    // the shortest encoding of each field.
    int len = 1;
    int offsetTableLength = len++;
    int offsetNumEntries = len++;
    len += 2;
    // allocate returns one combined position; loadPage and slotOf split it back into the page and
    // the slot number.
    long ps = allocate(session, owner.getOwnerId(), len);
    PageHandle page = loadPage(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForUpdate();
    int offset = slotOffset(data, slot);
    // start comes from the slot's table entry. Only the first byte at start is written by this
    // method.
    int start = page.readShort(data, offset);
    { // clearbits
      data[start] = (byte) 0x7f;
    }
    return new HashedStringMap(page, slot);

  }

  /**
   * Returns the library node that owns this value, loaded from slot 0 of the owner's page.
   *
   * @return the owning library node
   */
  public AbstractLibraryNode getOwnerLibraryNode()
  {
    long id = getOwnerId();
    PageHandle page = getSession().getPage(id);
    int slot = 0;
    return AbstractLibraryNode.ofPage(page, slot);
  }

  /**
   * Returns the value of the int contained in this Mapping
   *
   * @return the value.
   */
  public int getValue()
  {

    pinPage();
    flushSession();

    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    // This step is shared by every accessor. offset locates the slot's table entry: the short at
    // offset is where the slot's bytes start, and the short at offset-2 is where they end.
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    // An end not past start means the slot holds no bytes. It is reported as OBJECT_DEAD, with the
    // class, page and slot in the message.
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName() + "(" + getPageId() + ", " + getSlot()
              + ")");
    }
    // Only -128 and -127 satisfy this test for a byte, and either one marks a forwarded slot.
    // After -128 comes a varlong zigzag difference added to this object's id; for example, a
    // stored 3 decodes to -2 and points at id-2. -127 goes through readReference instead. The
    // target slot is then located the same way, and its bytes replace this slot's.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      // These asserts check that the target slot number is below the short at byte 27 and that the
      // slot is not empty; with assertions disabled they are skipped.
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    // The flag byte at start is skipped, so the value is the first varint after it.
    int fs = start;
    fs++;
    return readVarInt(data, fs);
  }


  public void setValue(int value)
  {
    ensureWriteLock();
    PageHandle slotpage = getPage();
    // Writers take the page through getDataForUpdate, and so does the forwarding target below,
    // unlike the readData used by getValue.
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName() + "(" + getPageId() + ", " + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs++;
    fo = fs;
    {
      // oldlen is the field's current encoded length. Comparing it with len decides whether bytes
      // are removed, a gap is inserted, or the field is just overwritten.
      oldlen = varIntSizeAt(data, fo);
    }
    int len = varIntSize(value);
    // For example, a one-byte old encoding replaced by a two-byte one inserts a one-byte gap at
    // fo, and the reverse removes one byte. Equal lengths call neither method.
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
      // When insertGap returns true, the code does not assume the slot's bytes stayed put. It
      // resolves the page, slot and forwarding again and restores fo from its distance to start.
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
            .getName()
            + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps;
        if (data[start] == -128) {
          refps =
              getObjectId() + zigzagDecode(readVarLong(data,
                  start + 1));
        } else {
          refps = readReference();
        }
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert slot < PageHandle.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        assert end > start;
      }
      fo = start + relative;
    }
    // The varint is written only once the field spans exactly len bytes, so the fields after it
    // keep their content.
    writeVarInt(data, fo, value);

  }
  
  
  /**
   * Same write as setValue but without checkWritable. Only readFields calls it, while filling a
   * node made by deserialize.
   */
  private void setValueUnchecked(int value) {
    { // OwnerBits
      PageHandle slotpage;
      {
        slotpage = getPage();
        byte[] data = slotpage.getDataForUpdate();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = PageHandle.readShort(data, offset);
        int end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
              .getName()
              + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps =
                getObjectId()
                    + zigzagDecode(readVarLong(data, start + 1));
          } else {
            refps = readReference();
          }
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          assert slot < PageHandle.readShort(data, 27) : slot;
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, (offset - 2));
          assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // This is the same position setValue reaches in two steps: the byte after the flag.
        fo = ++fs;
        {
          oldlen = varIntSizeAt(data, fo);
        }
        int len = varIntSize(value);
        if (len < oldlen) {
          removeRange(data, slot, fo, oldlen - len);
        } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataForUpdate();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, (offset - 2));
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageId() + ", " + getSlot()
                    + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps =
                  getObjectId()
                      + zigzagDecode(readVarLong(data, start + 1));
            } else {
              refps = readReference();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
          }
          fo = start + relative;
        }
        writeVarInt(data, fo, value); // new value
      }
    }
  }

  public int getSecondInt()
  {
    pinPage();
    flushSession();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName() + "(" + getPageId() + ", " + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int fs = start;
    fs++;
    {
      // The value field is skipped by its own encoded length, so the second int is found whatever
      // size the first has.
      fs = fs + varIntSizeAt(data, fs);
    }
    return readVarInt(data, fs);
  }

  public void setSecondInt(int value)
  {
    ensureWriteLock();
    PageHandle slotpage = getPage();
    byte[] data = slotpage.getDataForUpdate();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName() + "(" + getPageId() + ", " + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.getDataForUpdate();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs++;
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    // fo now points at the second field. Resizing it shifts only the bytes after it, so the value
    // field in front is untouched.
    fo = fs;
    {
      oldlen = varIntSizeAt(data, fo);
    }
    int len = varIntSize(value);
    if (len < oldlen) {
      removeRange(data, slot, fo, oldlen - len);
    } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getDataForUpdate();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this
            .getClass().getName()
            + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps;
        if (data[start] == -128) {
          refps =
              getObjectId() + zigzagDecode(readVarLong(data, start + 1));
        } else {
          refps = readReference();
        }
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert slot < PageHandle.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        assert end > start;
      }
      fo = start + relative;
    }
    writeVarInt(data, fo, value);
  }

  private void setSecondIntUnchecked(int value) {
    { // GroupBits
      // Same steps as setSecondInt but without ensureWriteLock; readFields calls it while filling
      // a node that deserialize has just allocated.
      PageHandle slotpage = getPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, (offset - 2));
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            this.getClass().getName()
                + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps;
        if (data[start] == -128) {
          refps =
              getObjectId() + zigzagDecode(readVarLong(data, start + 1));
        } else {
          refps = readReference();
        }
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert slot < PageHandle.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        assert end > start;
      }
      int oldlen = 0;
      int fo = 0;
      int fs = start;
      fs++;
      {
        fs = fs + varIntSizeAt(data, fs);
      }
      fo = fs;
      {
        oldlen = varIntSizeAt(data, fo);
      }
      int len = varIntSize(value);
      if (len < oldlen) {
        removeRange(data, slot, fo, oldlen - len);
      } else if (len > oldlen && insertGap(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              this.getClass().getName()
                  + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps =
                getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          } else {
            refps = readReference();
          }
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          assert slot < PageHandle.readShort(data, 27) : slot;
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, (offset - 2));
          assert end > start;
        }
        fo = start + relative;
      }
      writeVarInt(data, fo, value); // new value
    }
  }

  /**
   * Returns the third varint, the capacity that grow raises. No pinPage or flushSession happens
   * here, unlike getValue and getSecondInt.
   */
  public int getCount()
  {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass()
          .getName()
          + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int fs = start;
    fs++;
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    return readVarInt(data, fs);
  }

  public void ensureCapacity(int capacity)
  {
    // Grows in steps of 32 until the count is at least capacity. For example, starting from 0,
    // ensureCapacity(40) calls grow twice and ends at 64. A capacity already met does nothing, and
    // this loop never lowers the count.
    while (getCount() < capacity) {
      grow();
    }
  }

  private void grow()
  {
    // Grow
    PageHandle slotpage;
    {
      slotpage = getPage();
      byte[] data = slotpage.getDataForUpdate();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      int start = PageHandle.readShort(data, offset);
      int end = PageHandle.readShort(data, (offset - 2));
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this
            .getClass().getName()
            + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps;
        if (data[start] == -128) {
          refps =
              getObjectId() + zigzagDecode(readVarLong(data, start + 1));
        } else {
          refps = readReference();
        }
        slotpage = pageAt(refps);
        data = slotpage.getDataForUpdate();
        slot = slotOf(refps);
        assert slot < PageHandle.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        assert end > start;
      }
      int fs = start;
      fs++;
      {
        fs = fs + varIntSizeAt(data, fs);
      }
      {
        fs = fs + varIntSizeAt(data, fs);
      }
      int capacity;
      {
        capacity = readVarInt(data, fs); // old value
      }
      int capacitylen = varIntSizeAt(data, fs);
      // The root follows the capacity as a varlong. 0 means no root; any other value is a zigzag
      // difference from this object's id.
      long rootdiff = readVarLong(data, fs + capacitylen);
      long root = rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff);
      {
        int newcapacity = capacity + 32;
        int rel = fs - start;
        // The header is resolved again after growTree and fs is rebuilt from rel, because the
        // slot's bytes are not assumed to have stayed where they were.
        long newroot = growTree(capacity, root);
        slotpage = getPage();
        data = slotpage.getDataForUpdate();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = PageHandle.readShort(data, offset);
        end = PageHandle.readShort(data, (offset - 2));
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName()
                  + "("
                  + getPageId()
                  + ", "
                  + getSlot()
                  + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps =
                getObjectId()
                    + zigzagDecode(readVarLong(data, start + 1));
          } else {
            refps = readReference();
          }
          slotpage = pageAt(refps);
          data = slotpage.getDataForUpdate();
          slot = slotOf(refps);
          assert slot < PageHandle.readShort(data, 27) : slot;
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, (offset - 2));
          assert end > start;
        }
        fs = start + rel;
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // Capacity and root are replaced together. oldlen and len each cover both encodings, so a
        // single removeRange or insertGap resizes the pair before both are written.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen) {
          removeRange(data, slot, fs, oldlen - len);
        } else if (len > oldlen
            && insertGap(data, slot, fs, len - oldlen)) {
          int relative = fs - start;
          slotpage = getPage();
          data = slotpage.getDataForUpdate();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = PageHandle.readShort(data, offset);
          end = PageHandle.readShort(data, (offset - 2));
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName()
                    + "("
                    + getPageId()
                    + ", "
                    + getSlot()
                    + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps =
                  getObjectId()
                      + zigzagDecode(readVarLong(data, start + 1));
            } else {
              refps = readReference();
            }
            slotpage = pageAt(refps);
            data = slotpage.getDataForUpdate();
            slot = slotOf(refps);
            assert slot < PageHandle.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = PageHandle.readShort(data, offset);
            end = PageHandle.readShort(data, (offset - 2));
            assert end > start;
          }
          fs = start + relative;
        }
        // The root difference goes right after the newcapacitylen bytes taken by the new capacity.
        writeVarInt(data, fs, newcapacity); // new capacity
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
      }
    }
  }

  public AttributeEntry getElement(int index)
  {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName()
              + "("
              + getPageId()
              + ", "
              + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps =
            getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int fs = start;
    fs++;
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    // capacity and root are passed with index to elementAt. This method does no range check on
    // index.
    int capacity = readVarInt(data, fs);
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    long root = readVarLong(data, fs);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    // An id of 0 means nothing is stored at that index and is returned as null. Any other id is
    // split into page and slot to build the AttributeEntry.
    long id = elementAt(capacity, root, index);
    if (id == 0) {
      return null;
    } else {
      PageHandle idpage = pageAt(id);
      int idslot = slotOf(id);
      return AttributeEntry.forSlot(idpage, idslot);
    }
  }

  /**
   * Only reads the header, so readData suffices, and setElement stores the id. A null value stores
   * id 0, which getElement reads back as null.
   */
  public void set(int index, AttributeEntry value)
  {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName()
              + "("
              + getPageId()
              + ", "
              + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps =
            getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    int fs = start;
    fs++;
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    int capacity = readVarInt(data, fs);
    {
      fs = fs + varIntSizeAt(data, fs);
    }
    // Root is decoded exactly as in getElement, so setElement addresses the same structure that
    // getElement reads.
    long root = readVarLong(data, fs);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    long id = value == null ? 0 : value.getObjectId();
    setElement(capacity, root, index, id);
  }

  public void writeContent(BinaryWriter serializer) throws IOException
  {
    PageHandle slotpage = getPage();
    byte[] data = slotpage.readData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    int end = PageHandle.readShort(data, (offset - 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName()
              + "("
              + getPageId()
              + ", "
              + getSlot()
              + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps =
            getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = readReference();
      }
      slotpage = pageAt(refps);
      data = slotpage.readData();
      slot = slotOf(refps);
      assert slot < PageHandle.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = PageHandle.readShort(data, offset);
      end = PageHandle.readShort(data, (offset - 2));
      assert end > start;
    }
    // The output order is: the raw flag byte, value, second int, count, then count elements
    // through writeValue, then writeExtra. deserialize and readFields consume them in that order.
    int fs = start;
    {
      {
        int value;
        value = data[fs];
        serializer.writeByte((byte) value);
        ++fs;
      }
      {
        int value;
        // getValue and the later getters resolve the slot again on each call, so the data and fs
        // resolved here are used only for the flag byte.
        value = getValue();
        serializer.writeInt(value);
      }
      {
        int value;
        value = getSecondInt();
        serializer.writeInt(value);
      }
      {
        int capacity;
        capacity = getCount();
        serializer.writeInt(capacity);
        // Every index below the count is written, including empty ones, for which getElement
        // returns null and writeValue receives null.
        for (int i = 0; i < capacity; i++) {
          AttributeEntry object = this.getElement(i);
          serializer.writeValue(object);
        }
      }
      writeExtra(serializer);
    }
  }

  public HashedStringMap deserialize(BinaryInput deserializer) throws IOException
  {
    // One flag byte is read, matching the single raw byte that writeContent writes first.
    int numflags = 1;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    AbstractSession session = deserializer.getCatalog();
    // len again ends at 5, the same minimal slot that allocate reserves; the setters called by
    // readFields widen it as larger values arrive.
    int len = 1;
    len++;
    len++;
    len += 2;
    PageNode owner = deserializer.currentOwner();
    // The new slot is allocated under the current owner's page id. The flag is copied to start
    // before any field is set, because every accessor reads the byte at start to detect
    // forwarding.
    long ps = allocate(session, owner.getPageId(), len);
    PageHandle page = loadPage(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForUpdate();
    int offset = slotOffset(data, slot);
    int start = PageHandle.readShort(data, offset);
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    HashedStringMap object = new HashedStringMap(page, slot);
    PagedValueNode store = object;
    // readFields is private to PagedValueNode, so Java only lets it be called through a
    // PagedValueNode reference, not a HashedStringMap one.
    store.readFields(deserializer, flags);
    return object;
  }

  /**
   * Reads in writeContent order. The writes go through setValueUnchecked and setSecondIntUnchecked, which skip
   * checkWritable.
   */
  private void readFields(BinaryInput deserializer, byte[] flags)
      throws IOException
  {
    {
      int value;
      value = deserializer.readInt();
      this.setValueUnchecked(value);
    }
    {
      int value1;
      value1 = deserializer.readInt();
      this.setSecondIntUnchecked(value1);
    }
    {
      int capacity;
      capacity = deserializer.readInt();
      // ensureCapacity runs before the loop, so set can address every index up to capacity-1.
      this.ensureCapacity(capacity);
      for (int i = 0; i < capacity; i++) {
        // Each element begins with a type byte, and -128 skips the element, so set is not called
        // for that index. Any other type builds an entry with a null page, whose readFrom result
        // is stored with set.
        int type = deserializer.readByte();
        if (type != -128) {
          AttributeEntry dummy = AttributeEntry.forTypedSlot((PageHandle) null, 0, type);
          AttributeEntry object = dummy.readFrom(deserializer);
          this.set(i, object);
        }
      }
    }
    // readExtra runs last, mirroring writeExtra at the end of writeContent.
    this.readExtra(deserializer);
  }

  public HashedStringMap readFrom(BinaryInput deserializer) throws IOException
  {
    // Delegates to deserialize, which allocates a new slot rather than filling the one this object
    // wraps.
    return deserialize(deserializer);
  }
}
