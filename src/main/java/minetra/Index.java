/*
 * Abstract base for the page-resident indexes. Subclasses supply storage, search, iteration and
 * the chain of CompositeKeyPart nodes, while this class turns keys and values into byte strings
 * and back. create and forSlot choose a concrete subclass from the slot type stored on the page.
 * keyLength, writeKey and readKey each switch on the same key type codes, so a new code must be
 * added to all three. Composite keys (type 12) walk the chain from getRootNode, so addPathIndex
 * must have built that chain before such keys are sized, written or read.
 */
package minetra;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a value index.<br>
 * Keys and values are encoded into and decoded from page bytes here.
 */
public abstract class Index extends PageNode implements MinetraAuthorityIf {

  public abstract int getKeyType();

  public abstract int getValueType();

  public abstract boolean storeEntry(Object min, Object max, boolean inclusiveMaxVal);

  public abstract boolean deleteEntry(Object key0, Object key1);

  public abstract void removeValuesOf(Object key);

  public abstract void removeValuesUnderPrefix(Object key);

  public abstract IndexKeyIteratorBase search(Object min, Object max, boolean inclusiveMinVal, boolean trailing, boolean inclusiveMaxVal, boolean trailingPrefix, boolean inclusiveTrailing);

  public abstract BaseNodeIterator openIterator(Object start, int _mode);

  public abstract int getValueSize();

  public abstract PairCallback openCursor(boolean fromBeginning);

  public abstract byte[] encodeEntry(Object min, Object max, boolean inclusiveMax);

  public abstract CompositeKeyPart getRootNode();

  public abstract CompositeKeyPart createKeyPart(int keytype);

  public abstract void setRootNode(CompositeKeyPart ndx);

  public Index (PageHandle page, int ix){
    super(page, ix);
  }



  /**
   * creates the right type of instance Index, IndexEntryRef or StringIndex
   */
  public static Index create (PageHandle page, int index, int slotType){
    // Slot type 0 builds a StringIndex and 1 an IndexEntryRef. Any other value throws
    // MinetraException code 2, with the page id and slot in the message.
    switch(slotType){
    // Going by the code, type 0 yields a BTree and type 1 a KeyIndex, both opened on the same page
    // and slot.
    case 0:
      return new BTree(page, index);
    case 1:
      return new KeyIndex(page, index);
    default:
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown index type "+slotType+" (page: "+page.getPageId()+" slot: "+index+")");
    }
  }

  /**
   * Returns the Index stored in the given slot of the page.
   **/

  public static Index forSlot (PageHandle page, int index) {
    // The stored slot type is read first and then mapped by create, so an unknown stored type ends
    // in the INTERNAL_ERROR thrown there.
    final int slotType = slotType(page, index);
    return create(page,index,slotType);
  }


  /**
   * Opens an iterator positioned by searchKey and mode and returns its first raw entry, or null
   * when the iterator has nothing to give.
   */
  public Object find(Object searchKey, int mode){
    BaseNodeIterator it = openIterator(searchKey, mode);
    if(!it.hasNext()){
      return null;
    }
    return it.nextRaw();
  }


  /**
   * Compares bytes as unsigned values: -2 or 2 at the first differing byte, 0 when both ranges are
   * equal, -1 when the first range is a strict prefix of the second and 1 in the reverse case. For
   * example {1,2} against {1,2,3} gives -1, and {0x80} against {0x01} gives 2 even though 0x80 is
   * negative as a Java byte.
   */
  public final static int compareBytes(final byte[] multiByte, final int mb_offset, final int mb_len, final byte[] singleByte, final int sb_offset, final int sb_len){
    final int maxMatch=Math.min(mb_len, sb_len);
    for(int i=0; i<maxMatch; i++){
      final byte a=multiByte[mb_offset+i];
      final byte b=singleByte[sb_offset+i];
      if(a!=b){
        return (a&0xFF)< (b&0xFF) ? -2 : 2;
      }
    }
    if(mb_len==sb_len){
      return 0;
    }
    if(mb_len==maxMatch){
      return -1;
    }
    return 1;
  }

  /**
   * Compares the whole search key with encodedKeyLen bytes of a leaf key starting at offset, so -1
   * means the search key is a strict prefix of that leaf key.
   */
  public final static int compareKeyPrefix(final byte[] searchKeyBytes, final byte[] leafKeyBytes, final int offset, final int encodedKeyLen){
    return compareBytes(searchKeyBytes, 0, searchKeyBytes.length,leafKeyBytes, offset, encodedKeyLen);
  }

  /**
   * Compares all of key1 with all of key2, both read from index 0.
   */
  public final static int compareKeyBytes(final byte[] key1, final byte[] key2){
    return compareKeyPrefix(key1,key2,0,key2.length);
  }

  // string and document-string keys are followed by a \0 delimiter inside composite keys
  private final boolean needsDelimiter(int keytype){
    // Types 0 and 6 end in a string of variable length, so a separator byte is needed to find
    // where the next composite part starts.
    return keytype==0||keytype==6;
  }

  /**
   * Sizes follow the key type: 4 bytes for types 1 and 3, 8 for 2, 4, 5, 8, 9 and 11, 12 for 7 and
   * 10, the string size for 0, and 8 plus the string size for 6. These sizes must match what
   * writeKey writes.
   */
  private int keyLength(Object key, int keytype){
    int result;
    switch(keytype){
    default: throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + getKeyType());
    case 0: result = PageHandle.getStringSize((String) key);
      break;
    case 1:
    case 3:
      result = 4;
      break;
    case 2:
    case 4:
    case 5:
    case 8:
    case 9:
    case 11:
      result = 8;
      break;
    case 7:
    case 10:
      result = 12;
      break;
    case 6: result = 8+PageHandle.getStringSize(((NodeKeyIndex.DocumentString) key).key);
      break;
    case 12:
      // A composite key sums the sizes of its parts, in chain order, plus one delimiter after each
      // string part that has a part after it. For parts (string, int) and key ["ab", 5], that is
      // getStringSize("ab") + 1 + 4.
      final List keylist=(List) key;
      result=0;
      CompositeKeyPart node=getRootNode();
      for(Iterator it=keylist.iterator(); it.hasNext(); ){
        final Object nodekey=it.next();
        // A null element ends the sum, so only the leading non-null parts are counted. With parts
        // (string, int), the key ["ab", null] gives getStringSize("ab") + 1, including the
        // delimiter after the string.
        if(nodekey==null){
// CompositeKey encode partially
          break;
        }
        final int nodekeytype=node.getKeyType();
        result+=keyLength(nodekey, nodekeytype);
        node=node.getNextPart();
        // When the chain runs out, any further list elements are ignored, and no delimiter follows
        // the final part.
        if(node==null){
          break;
        }
        if(needsDelimiter(nodekeytype)){
          result+=1;                    //\0 delimiter
        }
      }
    }
    return result;
  }

  public final int getKeyLength(Object key){
    final int keytype=getKeyType();
    return keyLength(key, keytype);
  }

  private void writeKey(byte[] to, int offset, Object key, int keytype){
    switch(keytype){
    default: throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keytype);
    case 0: PageHandle.writeString(to, offset, (String) key);
      break;
    // Flipping the sign bit maps signed order onto unsigned bit-pattern order: -1 (0xFFFFFFFF)
    // becomes 0x7FFFFFFF and 0 becomes 0x80000000.
    case 1: PageHandle.writeInt(to, offset, ((Integer) key).intValue() ^ 0x80000000);
      break;
    case 2: PageHandle.writeLong(to, offset, ((Long) key).longValue() ^ 0x8000000000000000L);
      break;
    case 3:
      final int floatbits=Float.floatToRawIntBits(((Float) key).floatValue());
      // Non-negative floats get their sign bit set, and negative floats have every bit inverted,
      // so a more negative value ends up with a smaller pattern. For example 1.0f (0x3F800000)
      // becomes 0xBF800000, and -1.0f (0xBF800000) becomes 0x407FFFFF.
      PageHandle.writeInt(to, offset, floatbits>=0 ? floatbits ^ 0x80000000 : ~floatbits);
      break;
    case 4:
      final long doublebits=Double.doubleToRawLongBits(((Double) key).doubleValue());
      // Uses the same scheme as type 3, applied to the 64 bits of a double.
      PageHandle.writeLong(to, offset, doublebits>=0 ? doublebits ^ 0x8000000000000000L : ~doublebits);
      break;
    // Stores the document object id without a sign flip.
    case 5: PageHandle.writeLong(to, offset, ((MinetraDocument) key).getObjectId());
      break;
    case 6:
      final NodeKeyIndex.DocumentString ds=(NodeKeyIndex.DocumentString) key;
      // Writes the 8-byte document id first, then the string at offset+8, which matches the
      // 8-plus-string size from keyLength.
      PageHandle.writeLong(to, offset, ds.doc.getObjectId());
      PageHandle.writeString(to, offset+8, ds.key);
      break;
    case 7:
      final DateTimeValue dt=new DateTimeValue((String) key);
      dt.normalize();
      final int dtYear=dt.getYear();
      // Packs month, day and time into one second count, with each month taken as 31 days. Month
      // 2, day 3, 04:05:06 gives 6+60*(5+60*(4+24*(3+62))) = 5630706, and readKey reverses this.
      final int dtSeconds=dt.getSecond()+60*(dt.getMinute()+60*(dt.getHour()+24*(dt.getDay()+31*dt.getMonth())));
      final int dtNanoSeconds=dt.getNanoSecond();
      PageHandle.writeInt(to, offset, dtYear ^ 0x80000000);
      PageHandle.writeInt(to, offset+4, dtSeconds ^ 0x80000000);
      PageHandle.writeInt(to, offset+8, dtNanoSeconds ^ 0x80000000);
      break;
    case 8:
      final XsdDate date=new XsdDate((String) key);
      date.normalize();
      final int dYear=date.getYear();
      // Packs the date as day + 31*month, so month 2, day 3 is stored as 65.
      final int dDays=date.getDay()+31*date.getMonth();
      PageHandle.writeInt(to, offset, dYear ^ 0x80000000);
      PageHandle.writeInt(to, offset+4, dDays ^ 0x80000000);
      break;
    case 9:
      final TimeValue time=new TimeValue((String) key);
      time.normalize();
      // Stores hours*3600 + minutes*60 + seconds, with the nanoseconds in a second int.
      final int tSseconds=time.getSecond()+60*(time.getMinute()+60*time.getHour());
      final int tNanoSeconds=time.getNanoSecond();
      PageHandle.writeInt(to, offset, tSseconds ^ 0x80000000);
      PageHandle.writeInt(to, offset+4, tNanoSeconds ^ 0x80000000);
      break;
    case 10:
      final DayTimeDuration dtd=new DayTimeDuration((String) key);
      // Computes in long so that a large day count does not overflow. The 8-byte seconds plus the
      // 4-byte nanoseconds make up the 12 bytes that keyLength gives for type 10.
      final long dtdSeconds=dtd.getSeconds()+60L*(dtd.getMinutes()+60L*(dtd.getHours()+24L*dtd.getDays()));
      final int dtdNanoSeconds=dtd.getNanoSecond();
      PageHandle.writeLong(to, offset, dtdSeconds ^ 0x8000000000000000L);
      PageHandle.writeInt(to, offset+8, dtdNanoSeconds ^ 0x80000000);
      break;
    case 11:
      final YearMonthDurationValue ymd=new YearMonthDurationValue((String) key);
      // Stores the duration as a total month count, so 2 years and 3 months is written as 27.
      final long ymdMonths=ymd.getMonths()+12L*ymd.getYears();
      PageHandle.writeLong(to, offset, ymdMonths ^ 0x8000000000000000L);
      break;
    case 12:
      final List keylist=(List) key;
      CompositeKeyPart node=getRootNode();
      for(Iterator it=keylist.iterator(); it.hasNext(); ){
        final Object nodekey=it.next();
        if(nodekey==null){
// CompositeKey encode partially
          break;
        }
        final int nodekeytype=node.getKeyType();
        // Each part is written at the current offset, which then moves past that part's length
        // and, for string parts, past a 0 delimiter. The final part gets no delimiter, matching
        // keyLength.
        writeKey(to, offset, nodekey, nodekeytype);
        node=node.getNextPart();
        if(node==null){
          break;
        }
        offset+=keyLength(nodekey, nodekeytype);
        if(needsDelimiter(nodekeytype)){
          to[offset++]=0;                 //\0 delimiter
        }
      }
    }
  }

  final public void writeKeyAt(byte[] to, int offset, Object key){
    final int keytype=getKeyType();
    writeKey(to, offset, key, keytype);
  }

  /**
   * Returns null for a null key. Otherwise it allocates exactly getKeyLength bytes and encodes the
   * key into them from index 0.
   */
  final public byte[] toKeyBytes(Object key){
    if(key==null){
      return null;
    }
    final int searchKeyLen=getKeyLength(key);
    final byte[] searchKey=new byte[searchKeyLen];
    writeKeyAt(searchKey,0,key);
    return searchKey;
  }

  /**
   * length is used only by the string types and by the last part of a composite key; fixed-size
   * types ignore it.
   */
  private Object readKey(byte[] from, int offset, int length, int keytype){
    Object result;
    switch(keytype){
    default: throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + getKeyType());
    case 0: result = PageHandle.readString(from, offset, offset+length);
      break;
    case 1:
      result = new Integer(PageHandle.readInt(from, offset) ^ 0x80000000);
      break;
    case 2:
      result = new Long(PageHandle.readLong(from, offset) ^ 0x8000000000000000L);
      break;
    case 3:
      final int floatbits=PageHandle.readInt(from, offset);
      // A stored pattern whose top bit is clear came from a negative float, so it is inverted
      // back; any other pattern has its sign bit flipped back.
      result = new Float(Float.intBitsToFloat(floatbits>=0 ? ~floatbits : floatbits ^ 0x80000000));
      break;
    case 4:
      final long doublebits=PageHandle.readLong(from, offset);
      result = new Double(Double.longBitsToDouble(doublebits>=0 ? ~doublebits : doublebits ^ 0x8000000000000000L));
      break;
    // The stored object id is resolved through the current session.
    case 5: result = DomNode.nodeFor(getSession(), PageHandle.readLong(from, offset));
      break;
    case 6:
      final NodeKeyIndex.DocumentString ds=new NodeKeyIndex.DocumentString();
      ds.doc=(MinetraDocument) DomNode.nodeFor(getSession(), PageHandle.readLong(from, offset));
      ds.key=PageHandle.readString(from, offset+8, offset+length);
      result = ds;
      break;
    case 7:
      final int dtYear=PageHandle.readInt(from, offset) ^ 0x80000000;
      int dtSeconds=PageHandle.readInt(from, offset+4) ^ 0x80000000;
      final int dtNanoSeconds=PageHandle.readInt(from, offset+8) ^ 0x80000000;
      // Reverses the packing done by writeKey: 5630706 yields month 2, then remainder 273906
      // yields day 3, then 14706 yields hour 4, then 306 yields minute 5 and second 6.
      final int dtMonth=dtSeconds/(60*60*24*31);
      dtSeconds%=60*60*24*31;
      final int dtDay=dtSeconds/(60*60*24);
      dtSeconds%=60*60*24;
      final int dtHour=dtSeconds/(60*60);
      dtSeconds%=60*60;
      final int dtMinute=dtSeconds/60;
      final int dtSecond=dtSeconds%60;
      final DateTimeValue dt=new DateTimeValue(dtYear, dtMonth, dtDay, dtHour, dtMinute, dtSecond, dtNanoSeconds, 0, true, true);
      result = dt.lexicalForm();
      break;
    case 8:
      final int dYear=PageHandle.readInt(from, offset) ^ 0x80000000;
      final int dDays=PageHandle.readInt(from, offset+4) ^ 0x80000000;
      // 65 decodes as month 65/31 = 2 and day 65%31 = 3.
      final int dMonth=dDays/31;
      final int dDay=dDays%31;
      final XsdDate date=new XsdDate(dYear, dMonth, dDay, 0, true, true);
      result=date.lexicalForm();
      break;
    case 9:
      int tSeconds=PageHandle.readInt(from, offset) ^ 0x80000000;
      final int tNanoSeconds=PageHandle.readInt(from, offset+4) ^ 0x80000000;
      // Splits the stored seconds into hours, minutes and seconds using divisions by 3600 and 60.
      final int tHour=tSeconds/3600;
      tSeconds%=3600;
      final int tMinute=tSeconds/60;
      final int tSecond=tSeconds%60;
      final TimeValue time=new TimeValue(tHour, tMinute, tSecond, tNanoSeconds, 0, true, true);
      result = time.lexicalForm();
      break;
    case 10:
      long dtdSeconds=PageHandle.readLong(from, offset) ^ 0x8000000000000000L;
      final int dtdNanoSeconds=PageHandle.readInt(from, offset+8) ^ 0x80000000;
      // Splits the long second count into days, hours, minutes and seconds, then narrows each part
      // to int.
      final int dtdDays=(int) (dtdSeconds/(60*60*24));
      dtdSeconds%=60*60*24;
      final int dtdHours=(int) (dtdSeconds/(60*60));
      dtdSeconds%=60*60;
      final int dtdMinutes=(int) (dtdSeconds/60);
      dtdSeconds%=60;
      final DayTimeDuration dtd=new DayTimeDuration(dtdDays, dtdHours, dtdMinutes, (int) dtdSeconds, dtdNanoSeconds);
      result = dtd.lexicalForm();
      break;
    case 11:
      long ymdMonths=PageHandle.readLong(from, offset) ^ 0x8000000000000000L;
      // 27 decodes as 2 years and 3 months.
      final int ymdYears=(int) (ymdMonths/12);
      ymdMonths%=12;
      final YearMonthDurationValue ymd=new YearMonthDurationValue(ymdYears, (int) ymdMonths);
      result = ymd.lexicalForm();
      break;
    case 12:
      // Decodes a composite key by walking the part chain and collecting one object per part into
      // a list.
      CompositeKeyPart node=getRootNode();
      final int end=offset+length;
      final List list=new ArrayList();
      for(; ; ){
        final int nodekeytype=node.getKeyType();
        final CompositeKeyPart next=node.getNextPart();
        // The last part has no delimiter after it, so it takes every byte left up to
        // offset+length.
        if(next==null){
          final Object nodekey=readKey(from, offset, end-offset, nodekeytype);
          list.add(nodekey);
          break;
        }else if(nodekeytype==0){
          // readStringInto appends the string to list and returns the offset where the next part
          // starts.
          offset=PageHandle.readStringInto(from, offset, list);
        }else if(nodekeytype==6){
          final List keyStrings=new ArrayList();
          // Reads the document id at offset and the string starting 8 bytes later, then continues
          // from the offset that readStringInto returns.
          final int nextOffset=PageHandle.readStringInto(from, offset+8, keyStrings);
          final NodeKeyIndex.DocumentString compDs=new NodeKeyIndex.DocumentString();
          compDs.doc=(MinetraDocument) DomNode.nodeFor(getSession(), PageHandle.readLong(from, offset));
          compDs.key=(String) keyStrings.get(0);
          list.add(compDs);
          offset=nextOffset;
        }else{
          // A fixed-size part is read with length 0, and the offset then moves on by that type's
          // size from keyLength.
          final Object nodekey=readKey(from, offset, 0, nodekeytype);
          list.add(nodekey);
          offset+=keyLength(nodekey, nodekeytype);
        }
        node=next;
      }
      result = list;
    }
    return result;
  }

  public final Object readKeyAt(byte[] from, int offset, int length){
    final int keytype=getKeyType();
    return readKey(from, offset, length, keytype);
  }

  /**
   * Value types 0, 1 and 5 store an 8-byte object id, and type 3 stores the date as epoch
   * milliseconds.
   */
  public final void writeValue(byte[] to, int offset, Object value){
    switch(getValueType()){
    default: throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown valuetype " + getValueType());
    case 0:
    case 1:
    case 5: PageHandle.writeLong(to, offset, ((PageNode) value).getObjectId());
      break;
    case 3: PageHandle.writeLong(to, offset, ((Date) value).getTime());
      break;
    case 4:

      final byte[] array=(byte[]) value;
      // Copies the whole array, so the target must have room for array.length bytes at offset.
      System.arraycopy(array, 0, to, offset, array.length);
      break;
    }
  }

  /**
   * mode is passed on only for value types 0 and 5, where the lookup is locked.
   */
  public final Object readValue(byte[] from, int offset, int mode){
    switch(getValueType()){
    default: throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown valuetype " + getValueType());
    case 0:
      return DomNode.nodeForLocked(getSession(), PageHandle.readLong(from, offset), mode);
    case 1: return DomNode.nodeForId(getSession(), PageHandle.readLong(from, offset));
    case 5: {
      // Type 5 stores the id of a metadata page; the page owner read under mode gives the page
      // whose library node is returned.
      final long metadataOid = PageHandle.readLong(from, offset);
      final PageHandle metadataPage = pageAt(metadataOid);
      final long owner=metadataPage.getOwnerIdLocked(mode);
      return AbstractLibraryNode.ofPage(getSession().getPage(owner), 0);
    }
    case 3:
      return new Date(PageHandle.readLong(from, offset));
    case 4:
      // The array length is taken from getValueSize(), not from anything stored in the page.
      final byte[] array=new byte[getValueSize()];
      System.arraycopy(from, offset, array, 0, array.length);
      return array;
    }
  }


  /**
   * Starts with no previous part, so the first leaf of the spec becomes the root of the chain.
   */
  public void addPathIndex(PathStep pathIndexSpec) {
    buildPathNodes(pathIndexSpec,null);
  }


  /**
   * Walks the spec depth first and creates one key part for each leaf step, typed by
   * ValueIndex.keyTypeOf of the leaf's type. Each new part is attached to the part returned so
   * far, and the last part created is returned so that siblings keep extending the same chain.
   */
  private CompositeKeyPart buildPathNodes(PathStep pathIndexSpec, CompositeKeyPart indexnode) {
    PathStep child = pathIndexSpec.getFirstChildValue();
    if (child == null) {
      int valuetype = pathIndexSpec.getType();
      int keytype = ValueIndex.keyTypeOf(valuetype);
      final CompositeKeyPart next=createKeyPart(keytype);
      if (indexnode == null)
        setRootNode(next);
      else indexnode.assign(next);
      indexnode=next;
    } else {
      do {
        indexnode = buildPathNodes(child,indexnode);
        PathStep next = child.getNextSiblingValue();
        if(next == null) {
          break;
        } else {
          child = next;
        }
      } while(true);
    }
    return indexnode;
  }
  
 
  
}
