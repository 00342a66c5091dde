package minetra;

public class NameTable extends SlottedRecord {

	public NameTable(PageHandle clientBase, int slotNr) {
		super(clientBase, slotNr);
	}

	public static NameTable create(AbstractSegment segment, boolean add, AbstractNodeDocument dom) 
	{
		NameTable namebase = SlottedRecord.createInSegment(segment, add);
		namebase.setNextNode(dom);
		// 32 matches the smallest mask bucketFor uses.
		namebase.ensureRefCapacity(32);
		return namebase;
	}

	/**
	 * Maps a hash to a bucket for groupSz buckets. mask is the smallest power of two, at least 32,
	 * whose double reaches groupSz. The hash is masked by 2*mask-1, and by mask-1 if that lands at
	 * or above groupSz. For groupSz 100: mask is 64, and hash 110 gives 110&127=110, too big, so
	 * 110&63=46. Negative hashes still give non-negative results.
	 */
	private int bucketFor(int hash, int groupSz) {
		int mask = 32;
		for (int nu; ((nu = mask << 1) < groupSz); mask = nu)
			;
		int result = hash & ((mask << 1) - 1);
		if (result >= groupSz)
			result = hash & (mask - 1);
		return result;
	}

	/**
	 * Redistributes after growth. Only buckets begin..end are emptied, and their entries are
	 * re-pushed onto the front of the bucket bucketFor now picks, which may be the same one.
	 */
	private void bucketIndex(int oldCount, int bucketCount) {
		ensureRefCapacity(bucketCount);
		int curcount = refCount();
		int begin = bucketFor(oldCount, oldCount);
		int end = bucketFor(curcount-1, oldCount);
		for( int index= begin; index<=end; index++ )
		{
			NameTableEntry ref = getRef(index);
			setRef(index, null);
			while( ref!=null )
			{
				String elem = ref.getName();
				NameTableEntry next = ref.getNext();
				int hashCode = elem.hashCode();
				int bucket = bucketFor(hashCode, curcount );

				NameTableEntry old = getRef(bucket);
				ref.setNext(old);
				setRef(bucket, ref);
				ref = next;
			}
		}
	}

	/**
	 * Returns the code for name: -1 for null, -2 if absent and create is false. Otherwise it adds
	 * the name with the next free code.
	 */
	public int codeFor(String name, boolean create)
	{
		if(name == null) return -1;

		int hashCode = name.hashCode();
		int curcount = refCount();
		int bucket = bucketFor(hashCode, curcount);
		NameTableEntry first = getRef(bucket);
		NameTableEntry cur = first;
		while(cur != null)  {
			if(cur.getName().equals(name)) {
				return cur.getCode();
			}
			cur = cur.getNext();
		}
		
		if(!create)
		{
			return -2;
		}

		// if we get here, this name is not yet in the table, so add it:
		int newCode = getCodeCount();

		setCodeCount(newCode+1);
		cur = NameTableEntry.create(this, newCode, name);
		// the new entry is placed in front of the bucket's chain
		cur.setNext(first);
		ensureChildCapacity(newCode+1);
		setChild(newCode, cur);

		setRef(bucket, cur);
		// Buckets grow only when the new code reaches the current count, which triggers
		// redistribution.
		if( curcount<newCode+1 ) bucketIndex(curcount, newCode+1);
		
		return newCode;
	}

	public int codeFor(String name)
	{
		return codeFor(name, false);
	}
	
	/**
	 * -1, the code codeFor gives a null name, maps back to null.
	 */
	public String stringFor(int code) {
		if (code == -1) {
			return null;
		}
		NameTableEntry ref = getChild(code);
		return ref.getName();
	}

}
