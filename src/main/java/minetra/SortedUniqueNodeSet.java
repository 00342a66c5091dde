package minetra;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
* A List wrapper of a Nodeset.
*/
public final class SortedUniqueNodeSet extends NodeIteratorBase {

	private ArrayList nodes = new ArrayList() ;
	private Iterator iterator = null;
	
	public static SortedUniqueNodeSet create(NodeIteratorBase nodeSet) {
		SortedUniqueNodeSet set = new SortedUniqueNodeSet() ;
		set.addNodes(nodeSet) ;
		return set ;
	}
	
	private List getNodes() {
		return nodes ;
	}
	
	private void addNode(MinetraNode location) {
		nodes.add(location) ;
	}
	
 	/** Gives the first node of this NodeIterator or NodeList iterator, or the first Node its list.
 	* @return the first node of this Node list or iterator
 	*/
    public MinetraNode firstNode() throws XPathException {
        // An empty set returns null here.
        if(lastPosition() > 0) {
            return firstMatch();
        } else {
            return null;
        }
    }

	/**
	* Gives the first node of this Node list or iterator.
	* @return the first node of this Node list or iterator
	*/
	public MinetraNode firstMatch() throws XPathException {
        count = 0;
		// A new iterator is created on every call, so the set can be walked again from the start
		// any number of times.
		iterator = getNodes().iterator();
		return nextNode() ;
	}
	
	/**
	* Gives the next node from this Node list or iterator. For a List wrapper
	* this is the next node in the List.
	*
	* @return the next Node of this Node list or iterator
	*/	
	public MinetraNode nextNode() throws XPathException {
		// Only valid after firstMatch, because iterator is null until then.
		if(iterator.hasNext()) {
            count++;
			return (MinetraNode)iterator.next() ;
		}
		return null;		
	}

	public int lastPosition() throws XPathException {
		return getNodes().size() ;
	}

	/** Returns this Iterator, because we can reset it anyway. */
    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone and this set share one iterator, so walking either one moves both; they must
        // not be iterated interleaved.
        return this;
    }

	public MinetraLocationIteratorIf getLocationIterator() {
		return (new SortedUniqueDoubleListIterator(getListIterator()));
	}

	private void addNodes(NodeIteratorBase nodeSet) throws XPathException {
		// Non-cacheable sources are merged into the list through a list iterator. Cacheable
		// sources are copied in source order, with no sorting or duplicate removal here.
		if (!nodeSet.isCacheable()) {
			SortedNodeMerger.mergeSorted(nodeSet, getListIterator()) ;
		}
		else {
			MinetraNode node = nodeSet.firstMatch() ;
			while(node != null) {
				addNode(node) ;
				node = nodeSet.nextNode() ;
			}
		}
	}
	
	public ListIterator getListIterator() {
		// Each call gives a new iterator positioned before the first node. Changes made through it
		// change the set itself.
		return nodes.listIterator() ;
	}


/**
* A MinetraLocationIteratorIf wrapper around a ListIterator of this set
*/
	private class SortedUniqueDoubleListIterator implements MinetraLocationIteratorIf {
		private ListIterator listIter;
		
		public SortedUniqueDoubleListIterator(ListIterator iterator) {
			super() ;
			listIter = iterator ;			
		}
			
		public boolean hasNext() { return listIter.hasNext() ; }
		
		public boolean hasPrevious() { return listIter.hasPrevious() ; }
		
		/**
		 * Reports the size of the whole set, not the number of nodes left to visit.
		 */
		public int size() { return lastPosition(); }
		
		public MinetraLocationIf next() {	return (MinetraLocationIf) listIter.next() ; } 
		public MinetraLocationIf previous() {	return (MinetraLocationIf) listIter.previous() ; } 
	}

	public boolean isCacheable() {
		return true;
	}
}
