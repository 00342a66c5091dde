package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Support class for getting the next or previous nodes in tree walkers and
 * forward or backward node iterators.  Both want to find the next node in the
 * tree from some node, restricted to a root, to the node types to show and
 * to an optional NodeFilter.
 * @see com.minetra.dom.interfaces.MinetraTreeWalkerIf
 * @see	com.minetra.core.interfaces.MinetraNodeIteratorIf
 * @see org.w3c.dom.traversal.NodeFilter
 */

public abstract class FilteredTraversal {
 	private long whatToShowMask;
 	private NodeFilter filter;
 	private boolean expandEntityRefs;
 	/**
 	 * Public and writable; getRoot and the traversal read this field.
 	 */
 	public Node root;

 	/**
 	 * Creates a traversal below the given root that shows the node types in
 	 * the whatToShow mask, screened by the optional filter.
 	 */
 	public FilteredTraversal(Node pRoot, long what, NodeFilter pFilter, boolean pExpand) {
 		root = pRoot;
 		whatToShowMask = what;
 		expandEntityRefs = pExpand;
 		filter = pFilter;
 	}

	/**
	 * Bit mask of the node types that are presented in the traversal.
	 * @returns int mask of the shown node types.
	 */
 	public int getWhatToShow() {return (int)whatToShowMask;}

	/**
	 * The NodeFilter used to screen nodes.
	 * @returns A NodeFilter may be null
	 */
 	public NodeFilter getFilter() {return filter;}

	/**
	 * Whether the children of entity reference nodes are visible.
	 * @returns If true, the children of the Entity References are visible.
	 */
 	public boolean getExpandEntityReferences() {return expandEntityRefs;}

	/**
	 * The node at which to stop the traversal.
	 * @returns Containment boundary
	 */
 	public Node getRoot() {return root;}

  /** Get the next sibling of the passed in node or of its nearest ancestor
   * that has one. Returns null once the root is reached. */
  public Node nextSiblingOrAncestor(Node n) {
  	// Do not pass the root itself, or its own next sibling is returned; firstChildOrNext checks
  	// for the root first.
  	Node r = null;

  	if (n.getNextSibling() != null) {
  		r = n.getNextSibling();
  	} else {
  		n = ((DomNode) n).getLibraryParent();
  		while (n != null) {
  			// Reaching the root ends the walk, since its siblings lie outside the traversal.
  			if (n.equals(root)) {
  				//we are done
  				r = null; 
  				break;
  			} else if (n.getNextSibling() != null) {
  				r = n.getNextSibling();
  				break;
  			}
  			
  			n = ((DomNode) n).getLibraryParent();
  		}
  	}
  
  	return r;
  }

  public Node firstChildOrNext(Node n) {
  	Node r = null;
  	// Children of a filter-rejected node or an unexpanded entity reference are skipped whole.
  	if (n.getFirstChild() != null && !isSkippable(n)) {
  		r = n.getFirstChild();
  	} else if (n.equals(root)) {
  		r = null;
  	} else {
  		r = nextSiblingOrAncestor(n);
  	}
  	
  	return r;
  }
  
  /**
   * Return the next visible node in document order after n, within the root.
   */
	public Node nextAccepted(Node n) {
  	Node r = n;
  	
  	do {
  		// Invisible nodes are stepped over, but their children are still visited unless
  		// isSkippable. So FILTER_SKIP hides only the node and FILTER_REJECT its whole subtree.
  		r = firstChildOrNext(r);	
  	} while (r != null && !isVisible(r));
  
  	return r;
  }
  
  public Node previousOrParent(Node n) {
  	Node r;
  	
  	// The root has no predecessor inside the traversal.
  	if (root.equals(n))
  		r = null;
  	
  	else if (n.getPreviousSibling() != null) {
  		r = n.getPreviousSibling();
  		// descend to the last descendant of the previous sibling
  		while (r.getLastChild() != null && !isSkippable(r))
  			r = r.getLastChild();
  	}
  	else
  		r = ((DomNode) n).getLibraryParent();
  		
  	return r;
  }
  
	/** Return the previous visible node in reverse document order, within the root. */
  public Node previousAccepted(Node n) {
		Node r = n;
		
		do {
  		r = previousOrParent(r);
		} while (r != null && !isVisible(r));
  
  	return r;
  }
  
  /** Is the node of a type selected by whatToShow? */
  public boolean isShowable(Node n) {
  	return isShowableType(n,whatToShowMask);
  }
  
  public static boolean isShowableType(Node n,long w) {
  	short type = n.getNodeType();
  	// Bit (type-1) stands for each DOM node type, as in NodeFilter.SHOW_*: element (1) is bit 0,
  	// text (3) is bit 2, mask 0x4.
  	return (w & (1 << (type-1))) != 0;
  }

  /** Is the node an entity reference while the traversal is not
   * 	expanding entities? */
  public boolean isEntityRefSkipped(Node n) {
    return (n.getNodeType() == Node.ENTITY_REFERENCE_NODE) &&
    	(!getExpandEntityReferences());
  }

  /** Is n rejected or skipped by the filter? */
  public boolean isRejected(Node n) {
		short ac;
		
    if (filter == null) return false;
		// isVisible and isSkippable each call acceptNode, so one node may be asked several times;
		// the filter must answer the same each time.
		ac = filter.acceptNode(n);
		return ((ac == NodeFilter.FILTER_REJECT) || 
			 			(ac == NodeFilter.FILTER_SKIP));
  }

	/** Is the node rejected by the filter? */
	public boolean isFilterRejected(Node n) {
    if (filter == null) return false;
    return (filter.acceptNode(n) == NodeFilter.FILTER_REJECT);
	}

  /** Is the node skipped by the filter? */
  public boolean isSkipped(Node n) {
    if (filter == null) return false;
    else return (filter.acceptNode(n) == NodeFilter.FILTER_SKIP);
  }
  
  /** 
   * Are the children of the node left out, because the filter rejects the
   * node or it is an entity reference that is not expanded?
   */
  public boolean isSkippable(Node n) {
    return (isFilterRejected(n) || isEntityRefSkipped(n));
  }
  
	/** 
	 * Is the node of a shown type and neither rejected nor skipped by the filter?
	 */
	public boolean isVisible(Node n) {
    return (isShowable(n) && !isRejected(n));
	}

}
