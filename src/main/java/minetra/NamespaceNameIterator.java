package minetra;

import java.util.Iterator;
import java.util.Vector;

/**  This iterator returns all accessible namespace declarations on an element. */

public class NamespaceNameIterator extends NameEntry {
	private transient Vector namespaceNodes;
	private transient Iterator nodeIterator;

	/**  Constructor. */
	public NamespaceNameIterator(PrefixedName name)
		throws XPathException {
		super(name);
	}
	/** Checks whether a namespace node with the same name is already in the list
	 */
	private boolean containsNamespaceNode(NamespaceNode newNode, Vector namespaceNodes) throws XPathException {
		Iterator i = namespaceNodes.iterator();
		while(i.hasNext()) {
			NamespaceNode n = (NamespaceNode) i.next();
			if (n.getNodeName() != null) {
				if (n.getNodeName().equals(newNode.getNodeName()))
					return true;
			} else {
				if (newNode.getNodeName() == null)
					return true;
			}
		}
		return false;
	}
	
	private Vector collectNamespaceNodes() throws XPathException {
		Vector newList = new Vector();
		Vector allNamespaceNodes = new Vector();
		MinetraNode node = null;

		if (contextNode.getNodeType() == 301)
			node = contextNode.getNodeRef();
		else if (contextNode.getNodeType() == 302)
			node = contextNode.getPosition().getNodeRef();
		else node = contextNode;
		
		while (node.getNodeType() != 9) {
			if (node.getNodeType() == 1) {
				ElementImpl elementNode = (ElementImpl)node;
				Iterator i = elementNode.namespaceIterator();
				while(i.hasNext()) {
					allNamespaceNodes.add(i.next()); // nearest first: its declaration of a prefix wins
				}
			}
			node = node.getNavigationParent();
		}
		Iterator allIterator = allNamespaceNodes.iterator();
		while(allIterator.hasNext()) {
			node = (MinetraNode)allIterator.next();
			if (!containsNamespaceNode((NamespaceNode)node,newList))
				newList.add(node);
		}
		return newList;
	}

	/**  Return the first node of this axis. */
	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
		
	}

	/**  Return the first node of this axis. */
	public MinetraNode firstMatch() throws XPathException {
		assignNameIds(contextNode.getNameBase());
		count = 0;
		namespaceNodes = collectNamespaceNodes();
		nodeIterator = namespaceNodes.iterator();
		while(nodeIterator.hasNext()) {
			currentNode = (MinetraNode) nodeIterator.next();
			if (((NamespaceNode)currentNode).getPrefixId() == nameLocalCode)	{
				count++;
				return currentNode;
			} 
		}
		currentNode = null;
		return currentNode;
	}

	/**  Return the next node in this axis. */
	public MinetraNode  nextNode() throws XPathException {
		while(nodeIterator.hasNext()) {
			currentNode = (MinetraNode) nodeIterator.next();
			if (((NamespaceNode)currentNode).getPrefixId() == nameLocalCode)	{
				count++;
				return currentNode;
			} 
		}
		currentNode = null;
		return currentNode;
	}

	/** Return the last position in the iterator. A naive and slow implementation.
	 */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1)
			return cachedIndex;

		int npfCode = contextNode.getNameBase().codeFor(name.getLocalName());
		contextNode.getNameBase().codeFor(name.getNamespaceUri());
		MinetraNode cNode = null;
		Vector uList = collectNamespaceNodes();
		Iterator i = uList.iterator();
		cachedIndex = 0;
		while(i.hasNext()) {
			cNode = (MinetraNode)i.next();
			if (((NamespaceNode)cNode).getPrefixId() == npfCode)
				cachedIndex++;
		}

		return cachedIndex;
	}


	public NodeIteratorBase cloneIterator() throws XPathException {
		return new NamespaceNameIterator(name);
	}
}
