package minetra;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class TermIndex
		implements IndexReader
{
	private int totalPostings;
	private TreeMap<String, TermPostings> postings;
	
	public TermIndex (TreeMap<String, TermPostings> postings, int totalPostings) { 
		this.postings = postings;
		this.totalPostings = totalPostings;
	}
	
	public final int size()
	{
		return 1;
	}
	
	public NamedProperty findFunction(final String key) {
		SortedMap<String, TermPostings> sm = postings.tailMap(key);
		final Iterator<String> keys = sm.keySet().iterator();
		NamedProperty property = new NamedProperty() {
			public String current = null;
			public boolean isRequired() {				
				if (keys.hasNext()) {
					current = (String) keys.next();
					return true;
				} else {
					return false;
				}				
			}
			public String getName() {
				return current;
			}
		};
		return property;
	}
	
	public int lookupIndex(String key) {
		return 1;
	}
	
	public TermDocs findType(String key) {
		return new TempTermPositions(key);
	}
	
	public TermPositions findVariable(String key) {
		return new TempTermPositions(key);
	}
	
	class TempTermPositions
			implements TermPositions
	{

		private TermPostings termPostings;

		private int position;
		
		private boolean done = false;
		
		public TempTermPositions(String key) {
			writeString(key);
		}
				
		public void writeString(String key)
		{
			termPostings = (TermPostings) postings.get(key);
		}
		
		public long readLong()
		{
			return 1;
		}
		
		public int readInt()
		{
			return termPostings.getCount();
		}
		
		public byte readByte()
		{
			return Similarity.encodeNorm(totalPostings);
		}
		
		public boolean readBoolean()
		{			
			if (termPostings != null && !done) {
				done = true;
				return true;
			} else {
				return false;
			}
		}

		public int getPositionCount()
		{
			return termPostings.getPositions()[position++];
		}

	}
	
	
}
