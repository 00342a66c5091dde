/*
 * Walks the element nodes under a root in document order, forward with nextElement or backward
 * with previousNode, returning those whose name and namespace match the requested pair; "*" for
 * either matches any. The walker's position is the current field, which each successful find moves
 * and reset clears, so after reset a walk starts over from the root.
 */
package minetra;

import org.w3c.dom.Node;

/**
 * A tree walker for tagname iteration.
 */
public class TagNameWalker extends TreeWalkerBase {
	
	/** true, if the namespace should match anything. */
	public boolean matchAnyNamespace;
	
	/** true if every name should match. */
	public boolean matchAnyName;
	
	/** true if namespace must match */
	private boolean filterByNamespace;
	
	/** Actual current walked node. */
	public ElementImpl current;

	/**
	 * filterByNamespace selects the matching rule. With it, the local name and namespace URI must
	 * equal the given ones. Without it, which tagNameSearch forces, the full node name must equal
	 * name and the node must have no namespace.
	 */
	public TagNameWalker(DomNode rootNode, String name, String namespaceURI, boolean tagNameSearch) {
		super(rootNode, name, namespaceURI);
		this.matchAnyNamespace = "*".equals(namespaceURI);
		this.matchAnyName = "*".equals(name);
		this.filterByNamespace = namespaceURI != null;
		if (tagNameSearch) {
			this.filterByNamespace = false;
		}
		reset();
	}

	public TagNameWalker(DomNode rootNode, String name, String namespaceURI) {
		this(rootNode, name, namespaceURI, false);
	}
	
	/**
	 * Reset the walk iterator.
	 */
	public void reset() {
		this.current = null;
	}

	/**
	 * Gets the current element.
	 */
	public ElementImpl currentElement() {
		return this.current;
	}

	/**
	 * Gets the next matching element node in document order.
	 */
	public Node nextElement() {
		// With no current element the search starts from the root. A failed search leaves current
		// unchanged, so later calls keep returning null from the same place.
		if (this.current == null) {
			return findNext(this.rootNode, this.rootNode);
		}
		return findNext(this.current, this.rootNode);
	}

	/**
	 * Gets the previous matching element node in document order.
	 */
	public Node previousNode() {
		// Before any element has been found there is no position to step back from.
		if (this.current == null) {
			return null;
		}
		return findPrevious(this.current, this.rootNode);
	}

	private ElementImpl findNext(DomNode startPoint, DomNode root) {
		for (Node node = startPoint.followingNode((Node) root); node != null; node = ((DomNode) node)
				.followingNode((Node) root)) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (matches(node)) {
					this.current = (ElementImpl) node;
					return this.current;
				}
			}
		}
		return null;
	}

	private ElementImpl findPrevious(DomNode startPoint, DomNode root) {
		for (Node node = startPoint.precedingNode((Node) root); node != null; node = ((DomNode) node)
				.precedingNode((Node) root)) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (matches(node)) {
					this.current = (ElementImpl) node;
					return this.current;
				}
			}
		}
		return null;
	}

	private boolean matches(Node node) {
		// The wildcard flags are checked first, so "*" is never compared against a real name or
		// URI.
		if (this.matchAnyName && this.matchAnyNamespace) {
			return true;
		}
		if (this.matchAnyName && matchesNamespace(node)) {
			return true;
		}
		if (this.matchAnyNamespace && matchesName(node)) {
			return true;
		}		
		if (matchesName(node) && matchesNamespace(node)) {
			return true;
		}
		return false;
	}
	
	private boolean matchesNamespace(Node node) {
		boolean result = false;
		if (this.filterByNamespace) {
			if (this.namespaceURI.equals(node.getNamespaceURI())) {
				result = true;
			}			
		} else if (node.getNamespaceURI() == null) {
			result = true;
		}
		return result;
		
	}
	
	private boolean matchesName(Node node) {
		boolean result = false;
		if (this.filterByNamespace) {
			if (this.name.equals(node.getLocalName())) {
				result = true;
			}			
		} else if (this.name.equals(node.getNodeName())) {
			result = true;
		}
		return result;
	}

}
