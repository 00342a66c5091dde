/*
 * Serves an in-memory sorted map from term to postings as an index reader in which each term's
 * postings count as a single node: size, node frequency and node id are all fixed at 1. termsFrom
 * walks terms in sorted order. Each term cursor looks its term up once, yields one node, then
 * hands out that term's stored positions in order.
 */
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
	
	public TermEnumeration termsFrom(final String key) {
		// tailMap includes the key itself and every later key, as a view backed by the same map.
		SortedMap<String, TermPostings> sm = postings.tailMap(key);
		final Iterator<String> keys = sm.keySet().iterator();
		TermEnumeration property = new TermEnumeration() {
			// Holds null until the first successful nextTerm call.
			public String current = null;
			public boolean nextTerm() {				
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
	
	public int nodeFrequency(String key) {
		return 1;
	}
	
	public TermDocs openTermDocs(String key) {
		return new TempTermPositions(key);
	}
	
	public TermPositions openTermPositions(String key) {
		return new TempTermPositions(key);
	}
	
	class TempTermPositions
			implements TermPositions
	{

		private TermPostings termPostings;

		private int position;
		
		private boolean done = false;
		
		public TempTermPositions(String key) {
			seekTerm(key);
		}
				
		public void seekTerm(String key)
		{
			// A term missing from the map leaves termPostings null, so nextTermNode returns false
			// at once.
			termPostings = (TermPostings) postings.get(key);
		}
		
		public long getTermNodeId()
		{
			return 1;
		}
		
		public int getTermFrequency()
		{
			return termPostings.getCount();
		}
		
		public byte getTermNorm()
		{
			// The norm comes from the whole index's posting total, so every term gets the same
			// value.
			return Similarity.encodeNorm(totalPostings);
		}
		
		public boolean nextTermNode()
		{			
			// The done flag lets each term yield exactly one node.
			if (termPostings != null && !done) {
				done = true;
				return true;
			} else {
				return false;
			}
		}

		public int nextTermPosition()
		{
			// Each call returns the next stored position, starting from the first.
			return termPostings.getPositions()[position++];
		}

	}
	
	
}
