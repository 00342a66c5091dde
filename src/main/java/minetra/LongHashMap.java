/*
 * Synchronized chained hash map from long keys to long values. The bucket table starts at 16 and
 * doubles as soon as size exceeds its length. get returns 0 for an absent key, so a stored 0
 * cannot be told apart from a missing one.
 */
package minetra;

final public class LongHashMap
{
	private Entry[] table;
	private int size;
	
	public LongHashMap()
	{
		table = new Entry[16];
	}

	private int indexFor(long h)
	{
		// Relies on the length staying a power of two: with 16 buckets key 37 maps to 37 & 15 = 5,
		// and after doubling to 32 it stays at 5 while key 21 moves from 5 to 21.
		return (int)(h & (table.length-1));
	}

	synchronized public void put(long id, long l)
	{
		int i = indexFor(id);
		Entry entry = new Entry(id, l, table[i]);
		table[i] = entry;
		
		size++;
		if(size <= table.length) return;
		
		// resize:
		Entry[]oldtable = table;
		table = new Entry[oldtable.length*2];
		for(int j=0; j<oldtable.length; j++)
		{
			Entry e = oldtable[j];
			while(e != null)
			{
				int bucket = indexFor(e.key);
				Entry next = e.next;
				e.next = table[bucket];
				table[bucket] = e;
				
				e = next;
			}
		}
	}
	
	synchronized public void remove(long id)
	{
		int i = indexFor(id);
		Entry entry = table[i];
		if(entry == null)
			return;
		if(entry.key == id)
		{
			table[i] = entry.next;
		}
		else
		{
			Entry prev;
			do
			{
				prev = entry;
				entry = entry.next;
				if(entry == null) return;
			}
			while(entry.key != id);
			
			prev.next = entry.next;
		}
		size--;
	}

	synchronized public long get(long id)
	{
		Entry entry = table[indexFor(id)];
		while(entry != null)
		{
			if(entry.key == id) return entry.value;
			entry = entry.next;
		}
		return 0;
	}

	synchronized public boolean isEmpty()
	{
		return size==0;
	}
	
	private static final class Entry
	{
		public long key;
		public long value;
		public Entry next;

		public Entry(long key, long value, Entry next)
		{
			this.key=key;
			this.value=value;
			this.next=next;
		}
	}
}
