/*
 * Stores a B-tree index descriptor as a variable-length record in a page slot: two flag bytes,
 * then the root page id, key type, value type and value size as variable-length numbers, then an
 * optional child reference kept as an encoded difference from the entry's own object id.
 * createEntry writes a record with no child reference and marks that absence in bit 0x80 of the
 * second flag byte; setValue later adds, resizes or removes that trailing field. Every reader
 * resolves the slot the same way: it reads start and end from the slot table, rejects an empty
 * range, follows one forwarding stub when the first byte is -128 or -127, then skips earlier
 * fields by their encoded lengths. writeContent serializes the record with fixed-width fields
 * instead.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.io.IOException;

public abstract class BTreeEntry extends Index
{
  /**
   * Evaluated once at class load from the JVM's assertion setting for this class; when it is true,
   * every "$assertionsDisabled || ..." check below short-circuits, so those checks only run with
   * assertions enabled.
   */
  public static final boolean $assertionsDisabled = !ClassLiteral.getClass( "minetra/BTreeEntry" ).desiredAssertionStatus();

  public BTreeEntry(PageHandle page, int pageSlot)
  {
    super(page, pageSlot);
  }

  /**
   * The child reference field is left out and marked absent, so getChildRef returns null until
   * setValue stores one.
   */
  public static KeyIndex createEntry(AbstractNodeDocument owner, int type, long rootPage, int keyType, int valueType, int valueSize)
  {
    AbstractSession session = owner.getSession();
    // Each field starts after the encoded length of the one before it; e.g. if every value encodes
    // in one byte, root page sits at 2, key type at 3, value type at 4 and value size at 5.
    int offsetRootPage = 2;
    int offsetKeytype = offsetRootPage + longSize(rootPage);
    int offsetValuetype = offsetKeytype + intSize(keyType);
    int offsetValuesize = offsetValuetype + intSize(valueType);
    // The offset just past the last field is the record length handed to allocate (6 bytes in the
    // example above); no room is reserved for a child reference.
    int offsetKeyTypeListHead = offsetValuesize + intSize(valueSize);
    
    // Create and initialize the entry.
    //
    long ps = allocate( session, owner.getPageId(), offsetKeyTypeListHead );
    // The allocated id carries both the page and the slot, which loadPage and slotOf take apart.
    PageHandle page = loadPage( session, ps );
    int pageSlot = slotOf( ps );
    byte bytes[] = page.getDataForUpdate();
    int offset = slotOffset( bytes, pageSlot );
    int start = page.readShort( bytes, offset );
    byte flags = 0;
    // Masking the type to 7 bits keeps the first byte in 0..127, so it can never equal the
    // negative stub markers that readers test with bytes[start] <= -127.
    bytes[start] = flags;
    bytes[start] |= (type & 0x7f) << 0;
    bytes[start + 1] = 127;
    writeVarLong( bytes, start + offsetRootPage, rootPage );
    writeVarInt( bytes, start + offsetKeytype, keyType );
    writeVarInt( bytes, start + offsetValuetype, valueType );
    writeVarInt( bytes, start + offsetValuesize, valueSize );
    // 127 plus bit 0x80 leaves every bit of the second flag byte set; bit 0x80 is the "no child
    // reference" marker tested by getChildRef, setValue and writeContent.
    bytes[start + 1] |= 0x80;
	return new KeyIndex(page, pageSlot);
  }
  
  /**
   * The cast throws ClassCastException if slot 0 of that page holds a node of another kind.
   */
  public AbstractNodeDocument getOwningDocument()
  {
	// The node that owns this entry: slot 0 of the entry's owner page (getRootPageId is the
	// B-tree's root page, which holds no node).
	long id = getStringRootId();
	PageHandle page = getSession().getPage( id );
	int slot = 0;
	return (AbstractNodeDocument) DomNode.nodeAt( page, slot );
  }
  
  /**
   * Reads the first field after the two flag bytes; the slot resolution before it is repeated in
   * every reader below.
   */
  public long getRootPageId()
  {
    checkValid();
    ensureReadLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.readData();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    // The record's end is read from the short two bytes before its slot table entry, so that
    // neighbouring entry bounds the record.
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    // An empty or inverted range means the record no longer exists, so it is reported as dead
    // instead of reading stale bytes.
    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    // A first byte of -128 stores the target as an encoded difference from this object's id right
    // after the marker; -127 leaves the target to getRelocatedId. Only one hop is followed, and
    // the target's start and end replace the local ones.
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      bytes = p.readData();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }
    int fs = start;
    // Skips the two flag bytes.
    fs += 2;
    return readVarLong( bytes, fs );
  }

  public int getKeyType()
  {
    checkValid();
    ensureReadLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.readData();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      bytes = p.readData();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }
    int fs = start;
    fs += 2;
    // varLongSizeAt gives the encoded length of the root page id, so fs lands on the key type.
    fs += varLongSizeAt( bytes, fs );
    return readVarInt( bytes, fs );
  }

  public int getValueType()
  {
    checkValid();
    ensureReadLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.readData();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      bytes = p.readData();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }
    int fs = start;
    fs += 2;
    fs += varLongSizeAt( bytes, fs );
    // intLength measures the encoded key type, moving fs onto the value type.
    fs += intLength( bytes, fs );
    return readVarInt( bytes, fs );
  }

  public int getValueSize()
  {
    checkValid();
    ensureReadLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.readData();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      bytes = p.readData();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }
    int fs = start;
    fs += 2;
    fs += varLongSizeAt( bytes, fs );
    fs += intLength( bytes, fs );
    // Three length skips pass key type and value type, landing on the value size.
    fs += intLength( bytes, fs );
    return readVarInt( bytes, fs );
  }
  
  /**
   * Returns null while the absent marker is set, the state createEntry leaves and setValue(null)
   * restores.
   */
  public IndexSlot getChildRef()
  {
    checkValid();
    ensureReadLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.readData();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      bytes = p.readData();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }
    if( (bytes[start + 1] & 0x80) != 0 )
      return null;
    int fs = start;
    fs += 2;
    fs += varLongSizeAt( bytes, fs );
    fs += intLength( bytes, fs );
    fs += intLength( bytes, fs );
    fs += intLength( bytes, fs );
    // The fifth field holds child id minus this entry's id in encoded form; e.g. entry id 500 with
    // a decoded difference of -20 yields child id 480, which is then split into page and slot.
    long encoded = readVarLong( bytes, fs );
    long diff = decodeDiff( encoded );
    long id = getObjectId() + diff;
    PageHandle page = pageAt( id );
    int idSlot = slotOf( id );
    return IndexSlot.forSlot( page, idSlot );
  }

  public void setValue(IndexSlot lv)
  {
    // Write lock and update buffer are taken first because the record may change size in place.
    ensureWriteLock();
	PageHandle p = getSlotPage();
	byte[] bytes = p.getDataForUpdate();
	int slot = getSlot();
    int offset = slotOffset( bytes, slot );
    int start = p.readShort( bytes, offset );
    int end = p.readShort( bytes, offset - 2 );

    if( end <= start )
      throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
    if( bytes[start] <= -127 )
    {
      long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
      p = pageAt( refId );
      // The stub target is also fetched for update, since the field is written there.
      bytes = p.getDataForUpdate();
      slot = slotOf( refId );
      if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
        throw new AssertionError( Integer.valueOf( slot ) );
      offset = slotOffset( bytes, slot );
      start = p.readShort( bytes, offset );
      end = p.readShort( bytes, offset - 2 );
      if( !($assertionsDisabled || end > start) )
        throw new AssertionError();
    }

    int oldlen = 0;
    int fo = 0;
    // When no field exists, the marker is cleared now and fo stays 0 to mean "no field yet"; 0
    // cannot be a real field offset because any field lies at least start + 2.
    if( (bytes[start + 1] & 0x80) != 0 )
    {
      bytes[start + 1] &= ~0x80;
    }
    else
    {
      // When a field exists, fo is its offset and oldlen its current encoded length.
      int fs = start;
      fs += 2;
      fs += varLongSizeAt( bytes, fs );
      fs += intLength( bytes, fs );
      fs += intLength( bytes, fs );
      fs += intLength( bytes, fs );
      fo = fs;
      oldlen = varLongSizeAt( bytes, fo );
    }
    // Null removes the reference: the marker is set again and the old bytes are cut from the slot.
    // If no field existed, the marker cleared above is simply restored and nothing shrinks, so the
    // record is unchanged.
    if( lv == null )
    {
      int fs = start;
      fs++;
      bytes[fs] |= 0x80;
      if( oldlen != 0 )
        shrinkSlot( bytes, slot, fo, oldlen );
    }
    else
    {
      // The assertion rules out an entry referring to itself, which would give a difference of
      // zero.
      long diff = lv.getObjectId() - getObjectId();
      if( !($assertionsDisabled || diff != (long) 0) )
        throw new AssertionError( Long.valueOf( diff ) );
      long encoded = zigzagEncode( diff );
      // A new field goes directly after the value size.
      if( fo == 0 )
      {
        int fs = start;
        fs += 2;
        fs += varLongSizeAt( bytes, fs );
        fs += intLength( bytes, fs );
        fs += intLength( bytes, fs );
        fs += intLength( bytes, fs );
        fo = fs;
      }
      // The slot changes by the difference between new and old encoded lengths: old 2 bytes and
      // new 3 grows it by 1, new 1 shrinks it by 1, and equal lengths overwrite in place.
      int len = longSize( encoded );
      if( len < oldlen )
      {
        shrinkSlot( bytes, slot, fo, oldlen - len );
      }
      else if( len > oldlen )
      {
        // A true result is treated as "the record may have moved", so the slot is resolved again
        // from scratch, stub included, and fo is rebuilt from its distance to the record start;
        // writing at the old fo would land in the record's former location.
        if( growSlot( bytes, slot, fo, len - oldlen ) )
        {
          // The distance is taken before reloading because start changes.
          int relative = fo - start;
          p = getSlotPage();
          bytes = p.getDataForUpdate();
          slot = getSlot();
          offset = slotOffset( bytes, slot );
          start = p.readShort( bytes, offset );
          end = p.readShort( bytes, offset - 2 );
          if( end <= start )
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
          if( bytes[start] <= -127 )
          {
            long refId = ((bytes[start] == -128) ? (getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) )) : getRelocatedId());
            p = pageAt( refId );
            bytes = p.getDataForUpdate();
            slot = slotOf( refId );
            if( !($assertionsDisabled || slot < p.readShort( bytes, 27 )) )
              throw new AssertionError( Integer.valueOf( slot ) );
            offset = slotOffset( bytes, slot );
            start = p.readShort( bytes, offset );
            end = p.readShort( bytes, offset - 2 );
            if( !($assertionsDisabled || end > start) )
              throw new AssertionError();
          }
          fo = start + relative;
        }
      }
      // fo now has exactly len bytes available for the encoded difference.
      writeVarLong( bytes, fo, encoded );
    }
  }

  public CompositeKeyPart getRootNode()
  {
    // Yields the child reference, or null when none is stored; the root page id is not consulted.
    return getChildRef();
  }

  public void writeContent(BinaryWriter serializer) throws IOException
  {
    	PageHandle p = getSlotPage();
	    byte[] bytes = p.readData();
	    int slot = getSlot();
		int offset = slotOffset( bytes, slot );
		int start = p.readShort( bytes, offset );
		int end = p.readShort( bytes, offset - 2 );

		if (end <= start)
		{
			throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")" );
		}
		if (bytes[start] <= -127)
		{
			long refId = (bytes[start] == -128) ? getObjectId() + decodeDiff( readVarLong( bytes, start + 1 ) ) : getRelocatedId();
			p = pageAt( refId );
			bytes = p.readData();
			slot = slotOf( refId );
			if (!($assertionsDisabled || slot < p.readShort( bytes, 27 )))
				throw new AssertionError( Integer.valueOf( slot ) );
			offset = slotOffset( bytes, slot );
			start = p.readShort( bytes, offset );
			end = p.readShort( bytes, offset - 2 );
			if (!($assertionsDisabled || end > start))
				throw new AssertionError();
		}
		
		int fs = start;
		// first flag byte, holds the type
		int f = bytes[fs];
		// Both flag bytes are copied raw, including the 7-bit type and the child marker.
		serializer.writeByte( (byte) f);
		fs++;
		// second flag byte
		f = bytes[fs];
		serializer.writeByte( (byte) f);
		fs++;

		// rootpage
		long lv = getRootPageId();
		// Each getter resolves the slot again on its own, and values are written as fixed-width
		// long and int rather than in their variable-length page form.
		serializer.writeLong(lv);  	  			

		// keytype
		int iv = getKeyType();
		serializer.writeInt(iv);
		
		// valuetype
		iv = getValueType();
		serializer.writeInt(iv);
		
		// valuesize
		iv = getValueSize();
		serializer.writeInt(iv);
		
		// the child ID only when it's not null
		if ((bytes[start + 1] & 0x80) == 0)
		{
		  // The reference is written only when the marker is clear, matching the flag byte already
		  // written, so a reader of the stream can tell from that byte whether it follows.
		  IndexSlot ref = getChildRef();
		  serializer.writeValue( ref );
		}
		
		writeExtra(serializer); /* write the content of the base item */
  }

}
