package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tree walker that returns the nodes with a given key below its root, found
 * through the indexes of the given index type. Documents without such an
 * index are searched for the key directly.
 */
public class IndexedTreeWalker implements MinetraTreeWalkerIf{
	// The key that is looked up.
	public String key;

	// The root of the TreeWalker.
	public AbstractNodeDocument walkRoot;
	
	// Type of the indexes that are searched for the key.
	public int indexType;

  // Last node returned.
	public Node current;
	// The node whose indexes are searched for our key
	public AbstractNodeDocument indexSearchNode;
	
	// Nodes for the key in the last index that was found
	public MinetraNodeIteratorIf keyIterator;

	// True while the indexes of the root and its ancestors are searched
	private boolean indexPhase = true;
	
	// Set once no more nodes can be found.
	private boolean exhausted = false;
 	
 	public IndexedTreeWalker(DomNode pRoot,String key, int pIndexType) {
 		walkRoot = (AbstractNodeDocument)pRoot;
 		this.key = key;
 		indexType = pIndexType;

 		// Sets indexSearchNode to the root, which nextNode needs before the first call.
 		resetState();
 	}
	
	public Node getRoot() {
		return walkRoot;
	}
	
 	private void resetState() {
 		indexPhase = true;
		exhausted = false;
		current = null;
 		indexSearchNode = walkRoot;
	}

	/** Advance to the next node with the key. Once no more nodes can be found,
	 * the walker is exhausted and keeps returning null.
	 */
  public Node nextNode() {
  	// Stays exhausted until firstNode resets the state.
  	if (exhausted) return null;
		
		if (keyIterator != null) {
			// This iterator came from an index on the root or one of its ancestors.
			if (indexPhase) {
				// skip nodes outside the root and further hits in the same document
				current = nextKeyedNode();
				
				// and if we fail this time we are done...
				if (current == null) {
					exhausted = true;
				}
				
				return current;
			} else if (keyIterator.hasNext()) {
				current = keyIterator.next();
				return current;
			}
		}
		
		// we need to get the first node of this contained subtree
		if (current == null && indexPhase) {
			Node n = findIndexedStart();
			
			if (n != null) {
				current = n;
				return current;
			}
			
			// an index was found but holds no node below the root
			if (exhausted) return null;

			// no index found, so search the document itself
			if (indexSearchNode instanceof MinetraDocument) { 
				// writeText is used here to search a document without an index for the key.
				Element element = ((MinetraDocument)indexSearchNode).writeText(key);
				if (element != null) {
		  		current = element;
		  		// nothing is searched after this, so exhaust the search
		  		exhausted = true;
		  		return current;
				}
			}
			// No hit from the indexes; findIndexedNext starts from indexSearchNode, which
			// findIndexedStart has reset to walkRoot.
			indexPhase = false;
		}

		if (!indexPhase) {
			// the index phase is done, continue with the following subtrees
			Node n = findIndexedNext();
			if (n != null) {
				current = n;
				return current;
			} else { 
				exhausted = true;				
			}
		}

		return null;
  }

  /** Not supported; always returns null.
  */
  public Node previousNode() {
		return null;
	}

	/** Walks to the last node by calling nextNode until it returns null. */
	public Node lastNode() {
		// Starts from the current node, so an exhausted walker returns its last node.
		Node last = currentNode();
		
		while (nextNode() != null) {
			last = currentNode();
		}
		
		return last;
	}
	
	public Node firstNode() {
		resetState();
		return nextNode();
	}

	public Node currentNode() {
		return current;
	}

	
	// Looks for an index on the root and then on its ancestors.
	private Node findIndexedStart() {
		// Climbs by getParentLink from the root. The first index of indexType ends the search,
		// with a hit or exhaustion.
		while (indexSearchNode != null) {
			MinetraIndexIf index = findIndex();
			
			if (index != null) {
				// An ancestor's index also covers nodes outside walkRoot; nextKeyedNode filters
				// those out.
				keyIterator = index.getNodesByKey(key);
 					
				// is there even a first node?
				if (keyIterator != null) {
					current = nextKeyedNode();
					if (current != null) return current;
				}
				
				// no more to search
				exhausted = true; 
				return null;
			}

			// no such index here, try one up in the tree
			indexSearchNode = (AbstractNodeDocument)indexSearchNode.getParentLink();
		}
			
		// no index found above the root, continue from the root itself
		indexSearchNode = walkRoot;
			
		return null;
	}

	private Node findIndexedNext() {
		DomNode nextN = null;
		
		while ((nextN = nextCandidate(indexSearchNode)) != null) {
			
			// Only AbstractNodeDocument nodes are searched for an index or the key.
			if (nextN instanceof AbstractNodeDocument) {
				indexSearchNode = (AbstractNodeDocument)nextN;
				
				MinetraIndexIf index = findIndex();
								
				if (index == null) {
					// without an index a document is searched for the key directly
					if (nextN instanceof MinetraDocument) {
				    Element element = ((MinetraDocument)nextN).writeText(key);
						
			    	if (element != null) {
			    		return element;
			    	}
			    }
				} else {
	      	keyIterator = index.getNodesByKey(key);
	      	
					// Returns the first hit; nextNode takes later hits from the same keyIterator.
					if (keyIterator != null && keyIterator.hasNext()) {
						return keyIterator.next();
					}
				}
			}
		}
		
		// all documents have been searched
		return null;
	}

	// Descends into a node that is no document and had no index; otherwise
	// continues after the subtree of the node.
	private DomNode nextCandidate(DomNode root) {
	  // A null keyIterator means the last node had no index, so its children are visited.
	  // Otherwise its subtree was covered and the walk continues after it.
	  if ((!(root instanceof MinetraDocument) && keyIterator == null)) {
	  	return root.firstChildOrNext((Node) walkRoot);
	  }
	    
	  // Cleared so the next candidate starts without an iterator.
	  keyIterator = null;
	  return root.nextSiblingOrAncestor((Node) walkRoot);
	}
	
	/**
	 * Find the next node from the keyIterator that lies below walkRoot. After the
	 * first node, only nodes in another document than that of the current node
	 * are returned.
	 */
	private DomNode nextKeyedNode() {
		// Null current means no node has been returned from this iterator yet.
		boolean firstTime = (current == null);
		
		Document lastdo = (!firstTime)?current.getOwnerDocument():null;
			
		while (keyIterator.hasNext()) {
			DomNode candidate = (DomNode)keyIterator.next();
			
			if (candidate.hasAncestor(walkRoot)) {
				if (firstTime) 
					return candidate;
				else {
					Document cando = candidate.getDocumentOrNull();

					// Documents are compared by reference. After the first hit, further hits in
					// the same document as current are passed over.
					if (cando != lastdo) {
						return candidate;
					}
				}
			}
		}
				
		return null;
	}
	
	
	private MinetraIndexIf findIndex() {
 		AbstractNodeDocument d = indexSearchNode;
 		MinetraIndexIf id = null;
 		// Null when the node has no index list.
 		NodeIndexList mn = d.getIndexListIfAny();

		// does this collection have indices?
		if (mn != null) {
	 		id = mn.findIndexByType(indexType);
		}

		return id;
	}

}
