/*
 * Implements the DOM TreeWalker over this library's nodes; the filter and show settings live in
 * the FilteredTraversal base. Each public move computes a target with a helper and changes
 * currentNode only when that target is non-null, so a failed move leaves the walker where it was.
 * The helpers recurse through the tree. A node the filter skips, or one that is not showable, is
 * looked through to its children. A rejected node is passed over together with its subtree.
 * Climbing upward stops at root.
 */
package minetra;

public class DomTreeWalker extends FilteredTraversal implements org.w3c.dom.traversal.TreeWalker {

	/**
	 * Field initializers run after the superclass constructor, so the walker starts at the root
	 * that constructor stored.
	 */
	private org.w3c.dom.Node currentNode = root;

	public DomTreeWalker(
		org.w3c.dom.Node root,
		long show,
		org.w3c.dom.traversal.NodeFilter filter,
		boolean expand)
	{
		super(root, show, filter, expand);
	}

	public int getWhatToShow() {
		return super.getWhatToShow();
	}

	public org.w3c.dom.traversal.NodeFilter getFilter() {
		return super.getFilter();
	}

	public boolean getExpandEntityReferences() {
		return super.getExpandEntityReferences();
	}

	public org.w3c.dom.Node getRoot() {
		return super.getRoot();
	}

	public org.w3c.dom.Node getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(org.w3c.dom.Node node) throws org.w3c.dom.DOMException {
		if (node == null) {
			throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, "Setting the currentNode to null is not allowed");
		}
		currentNode = node;
	}
	
	/**
	 * Climbs past parents that isVisible rejects and returns the nearest visible ancestor. Root is
	 * returned when it is the visible parent. The result is null for root itself, or when an
	 * invisible chain reaches root.
	 */
	private org.w3c.dom.Node findParent(org.w3c.dom.Node node) {
		if (node == null || node.equals(root))
			return null;

		org.w3c.dom.Node parent =
			((DomNode) node).getParentDomNode();

		if (parent != null && !isVisible(parent)) {
			return findParent(parent);
		}
		return parent;
	}

	public org.w3c.dom.Node parentNode() {
		if (getCurrentNode() == null) {
			return null;
		}
		org.w3c.dom.Node newNode = findParent(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

	/**
	 * A rejected or entity-skipped node yields no children. A first child that is skipped or not
	 * showable is looked through: its own first visible descendant wins, else the search moves on
	 * to its siblings. Example: children A (skipped, with accepted child a1) and B (accepted) give
	 * a1; if A had no visible child, the result is B.
	 */
	private org.w3c.dom.Node findFirstChild(org.w3c.dom.Node node) {
		if (node == null || isFilterRejected(node) || isEntityRefSkipped(node)){
			return null;
		}

		org.w3c.dom.Node firstChild = node.getFirstChild();

		if (firstChild == null) {
			return null;
		}

		short filter = applyFilter(firstChild);

		if (filter == org.w3c.dom.traversal.NodeFilter.FILTER_SKIP || !isShowable(firstChild)) {

			if (isEntityRefSkipped(firstChild)) {
				return findNextSibling(firstChild);		//skip to the next sibling of this entity ref
	   		}

			org.w3c.dom.Node childsChild = findFirstChild(firstChild);

			if (childsChild == null) {
				return findNextSibling(firstChild);
			}
			return childsChild;
		}

		if (filter ==  org.w3c.dom.traversal.NodeFilter.FILTER_REJECT) {
			return findNextSibling(firstChild);
		}

		return firstChild;
	}

		public org.w3c.dom.Node firstChild() {
		if (getCurrentNode() == null) {
			return null;
		}
		org.w3c.dom.Node newNode = findFirstChild(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

	/**
	 * Mirror of findFirstChild, working from the end: it looks through skipped or unshowable last
	 * children to their last visible descendant, then falls back to preceding siblings.
	 */
	private org.w3c.dom.Node findLastChild(org.w3c.dom.Node node) {
		if (node == null || isFilterRejected(node) || isEntityRefSkipped(node)){
			return null;
		}

		org.w3c.dom.Node lastChild = node.getLastChild();

		if (lastChild == null) {
			return null;
		}

        short filter = applyFilter(lastChild);

		if (filter == org.w3c.dom.traversal.NodeFilter.FILTER_SKIP || !isShowable(lastChild)) {
			if (isEntityRefSkipped(lastChild)) {
				return findPreviousSibling(lastChild);
	   		}
			org.w3c.dom.Node childsChild = findLastChild(lastChild);
			if (childsChild == null) {
				return findPreviousSibling(lastChild);
			}
			return childsChild;
		}

		if (filter ==  org.w3c.dom.traversal.NodeFilter.FILTER_REJECT) {
			return findPreviousSibling(lastChild);
		}

		return lastChild;
	}

	public org.w3c.dom.Node lastChild() {

		org.w3c.dom.Node newNode = findLastChild(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
   }

	/**
	 * Used when node has no previous sibling. It climbs through parents that are skipped or not
	 * showable, because their siblings count as siblings at the visible level. It stops with null
	 * at a visible parent or when the parent is root.
	 */
	private org.w3c.dom.Node findPrecedingAncestorSibling(org.w3c.dom.Node node){

      	org.w3c.dom.Node parent = ((DomNode) node).getParentDomNode();

        if ( parent == null || root.equals(parent) ) return null;

        if (isSkipped(parent) || ! isShowable(parent)) {
            if (parent.getPreviousSibling() != null) return parent.getPreviousSibling();
            else    return findPrecedingAncestorSibling(parent);
        } else return null;
	}


	/**
	 * When node has no earlier sibling, the search uses a sibling of a skipped or unshowable
	 * ancestor. A skipped or unshowable candidate is replaced by its last visible descendant. A
	 * rejected candidate is passed over together with its subtree.
	 */
	private org.w3c.dom.Node findPreviousSibling(org.w3c.dom.Node node) {
		org.w3c.dom.Node prevSib = node.getPreviousSibling();
        
		if ( prevSib == null ){
            if ((prevSib = findPrecedingAncestorSibling(node)) == null) return null;
        }

		short filter = applyFilter(prevSib);
		if (filter == org.w3c.dom.traversal.NodeFilter.FILTER_SKIP || !isShowable(prevSib)) {

			org.w3c.dom.Node child = findLastChild(prevSib);

			if (child != null) {
				return child;
			}

			return findPreviousSibling(prevSib);
		}

		if (filter ==  org.w3c.dom.traversal.NodeFilter.FILTER_REJECT) {
			return findPreviousSibling(prevSib);
		}
		return prevSib;
	}

	  public org.w3c.dom.Node previousSibling() {
		if (getCurrentNode() == null) {
			return null;
		}
	    // Root counts as having no siblings here.
	    if (currentNode.equals(root)) return null;

		org.w3c.dom.Node newNode = findPreviousSibling(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

    /**
     * Mirror of findPrecedingAncestorSibling. When node is last among its siblings, it climbs
     * through skipped or unshowable parents and returns the first next sibling found. It stops
     * with null at a visible parent or at root.
     */
    private org.w3c.dom.Node findFollowingAncestorSibling(org.w3c.dom.Node node){

        if ( node == null ) return null;

      	org.w3c.dom.Node parent = ((DomNode) node).getParentDomNode();

        if ( parent == null || root.equals(parent) ) return null;

        if (isSkipped(parent) || ! isShowable(parent)) {
            if (parent.getNextSibling() != null) return parent.getNextSibling();
            else return findFollowingAncestorSibling(parent);
        } else return null;
	}

    /**
     * Mirror of findPreviousSibling: a skipped or unshowable candidate gives its first visible
     * descendant; otherwise the search moves on past it.
     */
    private org.w3c.dom.Node findNextSibling(org.w3c.dom.Node node) {

		org.w3c.dom.Node nextSib = node.getNextSibling();
        
		if ( nextSib == null ){
            if ((nextSib = findFollowingAncestorSibling(node)) == null) return null;
        }

		short filter = applyFilter(nextSib);
		if (filter == org.w3c.dom.traversal.NodeFilter.FILTER_SKIP || !isShowable(nextSib)) {

			org.w3c.dom.Node child = findFirstChild(nextSib);

			if (child != null) {
				return child;
			}

			return findNextSibling(nextSib);
		}

		if (filter ==  org.w3c.dom.traversal.NodeFilter.FILTER_REJECT) {
			return findNextSibling(nextSib);
		}
		return nextSib;
	}

	 public org.w3c.dom.Node nextSibling(){
		if (getCurrentNode() == null) {
			return null;
		}
	    if (root.equals(currentNode)) return null;

		org.w3c.dom.Node newNode = findNextSibling(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

	public org.w3c.dom.Node previousNode() {
		if (getCurrentNode() == null) {
			return null;
		}
		org.w3c.dom.Node newNode = previousAccepted(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

	public org.w3c.dom.Node nextNode() {
		if (getCurrentNode() == null) {
			return null;
		}
		org.w3c.dom.Node newNode = nextAccepted(currentNode);
		if (newNode != null) {
			currentNode = newNode;
		}
		return newNode;
	}

	/**
	 * Pre-order step. It descends to the first child unless the current node was rejected (which
	 * prunes its subtree) or is a skipped entity reference. Otherwise it moves through
	 * nextSiblingOrAncestor. The loop runs at least once, so the start node is never returned. It
	 * ends at the first accepted, showable node, or with null at root or when nothing follows.
	 */
	public org.w3c.dom.Node nextAccepted (org.w3c.dom.Node currentNode) {
	   	org.w3c.dom.Node node = currentNode;

		short filter = applyFilter(node);
		do {
			//first go "deep" then "broad"
		   org.w3c.dom.Node firstChild = null;
		   if (filter != org.w3c.dom.traversal.NodeFilter.FILTER_REJECT){
			   firstChild = node.getFirstChild();
		   }
		   if (firstChild != null && !isEntityRefSkipped(node)){
				node = firstChild;
			}
			else {
				// Stops here rather than asking nextSiblingOrAncestor to move past root.
				if (node.equals(root)) {
					//reached the root of the traversal
					return null;
				}
				node = nextSiblingOrAncestor(node);
		   		if (node == null) {
			   		//no following nodes
			   		return null;
		   		}
			}
			filter = applyFilter(node);
		} while (filter != org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT
				|| !isShowable(node));

		//it is a good node
		return node;
   }

	/**
	 * With no filter installed every node counts as accepted; showability is checked separately by
	 * the callers.
	 */
	private short applyFilter(org.w3c.dom.Node node) {
		if (getFilter() != null) {
			return getFilter().acceptNode(node);
		} else {
			return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
		}
	}
}
