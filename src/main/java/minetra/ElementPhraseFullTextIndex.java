/*
 * Maintains a full-text index whose entries pair a node id with a word position, so that the
 * positions needed for phrase queries are kept. Each entry is 10 bytes, written by getIndexValue:
 * the node id at offset 0 and the position at offset 8. A term lookup reads these raw entries
 * through the delegate. groupPostings folds runs of entries for the same node into one
 * PositionedNodeId with several positions. The list is then exposed either as a TermInfoIterator
 * with positions or as a node iterator that resolves ids to DomNodes. Key iteration wraps the
 * inherited iterator so that the nodes for the current key can be fetched.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ElementPhraseFullTextIndex extends ElementPhraseFullTextIndexRecord { 
    
    /** Offset of the node id in an index value */
    private static short nodeIdOffset = 0;

    /** Offset of the position in an index value */
    private static short positionOffset = 8;
      
    /** Length of an index value */
    private static short valueLength = 10;
    
	public ElementPhraseFullTextIndex(PageHandle iPageRef, int iSlotNum) {
		super(iPageRef, iSlotNum);
	}

	public static ElementPhraseFullTextIndex create3(AbstractNodeDocument context,
			String name,
			int options, String elementURI, String elementName, String attributeURI,
			String attributeName, String analyzerClassName) {
		options |= 0x800000; 
		ElementPhraseFullTextIndex baseElementNode = allocateNode(context,
			 2, name, options, elementName, attributeName, elementURI, attributeURI, analyzerClassName);
		baseElementNode.bindToContext(context);
		return baseElementNode;
	} 
	
	public int getValueType() {
		return 4; 
	}
	
	/**
	 * This is the value length, 10 bytes.
	 */
	public int getValueSize() {
		// 8 bytes of node id plus 2 bytes of position give 10 bytes.
		return valueLength;
	}  	
	
	public int getKeyCount() {
		return 1;
	}   

	private void collectPostings(String iTerm, List<PositionedNodeId> iPositionedNodeIds) {
		BaseNodeIterator iter = getDelegate().openIterator(iTerm, 0); 
        groupPostings(iter, iPositionedNodeIds);		
	}
	
	// consecutive values of the same node are merged into one entry with several positions
	public static void groupPostings(BaseNodeIterator iter, 
			List<PositionedNodeId> iPositionedNodeIds) {
		// The null check on current ensures the first entry always starts a new group, even when
		// its node id equals the initial lastNode of 0.
		long lastNode = 0;
		PositionedNodeId current = null;
        while (iter.hasNext()) {
        	byte[] indexEntry = (byte[]) iter.nextRaw();
        	long id = PageHandle.readLong(indexEntry, nodeIdOffset);
        	int count = PageHandle.readShort(indexEntry, positionOffset);
            // Merging happens only for adjacent entries. For example, ids 5, 5, 7, 5 give three
            // groups: 5 with two positions, then 7, then 5 again.
            if (current != null && id == lastNode ) {
                current.addPosition(count);
            } else {
                current = new PositionedNodeId(count, id);
                iPositionedNodeIds.add(current);             
          }
        	lastNode = id;
       }
 	}
	
	public TermInfoIterator getTermInfo(String iTerm) {
    	// All postings for the term are read into memory before the iterator is returned.
    	List<PositionedNodeId> positionedNodeIds = new ArrayList();
    	collectPostings(iTerm, positionedNodeIds);  	
        return new ExtendedFullTextTermInfoIterator(positionedNodeIds);
    }
	
    /**
     * Walks the grouped postings one node at a time. advance must come first, and it resets offs
     * so that nextPosition reads the new node's positions from the start.
     */
    static class ExtendedFullTextTermInfoIterator implements TermInfoIterator {

    	private final List<PositionedNodeId> positionedNodeIds;
    	private int index = 0;
    	private PositionedNodeId current = null;
    	private int offs = 0;
    	
		public ExtendedFullTextTermInfoIterator(List<PositionedNodeId> iPositionedNodeIds) {
			positionedNodeIds = iPositionedNodeIds;
		}
		
		public boolean canAdvance() {
			return index < positionedNodeIds.size();
		}

		public void advance() {
			if (!canAdvance()) {
				throw new NoSuchElementException();
			}
			current = positionedNodeIds.get(index++);
			offs = 0;
		}

		public long getNodeId() {
			return current.nodeId;
		}

		public int getFrequency() {
			return current.count;
		}

		public byte getTypeCode() {
			return 1;
		}

		public int nextPosition() {
			// Returns the current node's positions in stored order, one per call.
			return current.positions[offs++];
		}

		public int getSize() {
			return positionedNodeIds.size();
		}
    }       
    
	/**
	 * Collects all postings up front but resolves each node id to a DomNode only when next is
	 * called, using the given lock mode.
	 */
	public MinetraNodeIteratorIf iterateNodes(final Object key, final int iLockMode) {
        final List<PositionedNodeId> positionedNodeIds = new ArrayList();
        collectPostings((String)key,positionedNodeIds);
		return new MinetraNodeIteratorIf() {
			public int index = 0;

			public boolean hasNext() {
				return index < positionedNodeIds.size();
			}

			public int size() {
				return positionedNodeIds.size();
			}

			public DomNode next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}	
                PositionedNodeId p = (PositionedNodeId) positionedNodeIds.get(index++);
				// Node ids are resolved relative to this index's parent node.
				return DomNode.lookup(getParentNode(), p.nodeId, iLockMode);
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	} 
	
	public MinetraIndexKeyIteratorIf openKeyIterator(Object iLow, Object iHigh,
			boolean iLowEqualsCompare, boolean iHighEqualsCompare,
			boolean iLowExclusive, boolean iHighExclusive, boolean iReverse) {
		final MinetraIndexKeyIteratorIf iterator = super.openKeyIterator(iLow, iHigh,
				iLowEqualsCompare, iHighEqualsCompare, iLowExclusive,
				iHighExclusive, iReverse);
		return new MinetraIndexKeyIteratorIf() {
			// currentKey stays null until next has been called, so calling getNodes before then
			// throws IllegalStateException.
			public Object currentKey = null;

			public MinetraNodeIteratorIf getNodes() {
				if (currentKey == null) {
					throw new IllegalStateException();
				}
				return getNodesByKey(currentKey);
			}

			public boolean hasNext() {
				return iterator.hasNext();
			}

			public Object next() {
				currentKey = iterator.next();
				return currentKey;
			}

			public void remove() {
				iterator.remove();
			}
		};
	}
	
	/**
	 * For example, node id 42 and count 3 give bytes 0 to 7 holding 42 and bytes 8 to 9 holding 3.
	 */
	public Object getIndexValue(DomNode iNode, int iCount) {
    	byte[] rawIndexKey = new byte[valueLength];
    	PageHandle.writeLong(rawIndexKey, nodeIdOffset, iNode.getNumericId());
    	PageHandle.writeShort(rawIndexKey, positionOffset, iCount);
    	return rawIndexKey;
    }
	
}
