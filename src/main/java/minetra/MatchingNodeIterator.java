/*
 * Iterates over the context node's ancestors whose element name matches this entry's name,
 * outermost first, and counts them for lastPosition. The walk starts at the node a point refers to
 * (type 301), at the start point's node for a range (type 302, as Range reports), or otherwise at
 * the parent within rootNode. It climbs until getParentWithin returns null. firstMatch must run
 * before nextNode.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

public class MatchingNodeIterator extends NameEntry
{
	private transient Vector matches;
	private transient Iterator matchIterator;

	public MatchingNodeIterator(PrefixedName name) throws XPathException
	{
		super(name);
	}

	public MinetraNode firstNode() throws XPathException
	{
		return firstMatch();
	}

	public MinetraNode firstMatch() throws XPathException
	{
		matches= new Vector();
		MinetraNode cNode= null;
		if (contextNode.getNodeType()==301) {
			cNode= contextNode.getNodeRef();
		} else if (contextNode.getNodeType()==302) {
			cNode= contextNode.getPosition().getNodeRef();
		} else {
			cNode= contextNode.getParentWithin(rootNode);
		}
		if (cNode!=null) {
			assignNameIds(cNode.getNameBase());
		}
		while (cNode!=null) {
			if (cNode.getNodeType()==DomNode.ELEMENT_NODE &&
			    ((ElementImpl) cNode).getLocalNameCode()==nameLocalCode &&
			    ((ElementImpl) cNode).getNamespaceCode()==nameUriCode) {
				// Inserting at the front turns the upward walk into outermost-first order.
				matches.insertElementAt(cNode,0);
			}
			MinetraNode oldNode= cNode;
			cNode= cNode.getParentWithin(rootNode);
			// Name codes belong to a node's name table, so they are resolved again where the walk
			// leaves a library child that does not lock with its parent.
			if (cNode!=null && oldNode instanceof MinetraLibraryChildIf
			    && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				assignNameIds(cNode.getNameBase());
			}
		}
		// count starts at the number of matches, and nextNode lowers it as it moves on.
		count= 0;
		matchIterator= matches.iterator();
		if (matchIterator.hasNext()) {
			currentNode= (MinetraNode) matchIterator.next();
		}
		if (currentNode!=null) {
			count= matches.size();
		}
		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException
	{
		if (matchIterator.hasNext()) {
			currentNode= (MinetraNode) matchIterator.next();
			count--;
			return currentNode;
		} else {
			currentNode= null;
			return currentNode;
		}
	}

	/**
	 * Repeats the walk only to count, caching the result in cachedIndex, where -1 means not yet
	 * counted. It resolves codes into locals, so the iteration state stays untouched.
	 */
	public int lastPosition() throws XPathException
	{
		if (cachedIndex!=-1) {
			return cachedIndex;
		}
		cachedIndex= 0;
		MinetraNode cNode= null;
		int npfCode= 0;
		int nnsCode= 0;
		if (contextNode.getNodeType()==301) {
			cNode= contextNode.getNodeRef();
		} else if (contextNode.getNodeType()==302) {
			cNode= contextNode.getPosition().getNodeRef();
		} else {
			cNode= contextNode.getParentWithin (rootNode);
		}
		if (cNode!=null) {
			npfCode= cNode.getNameBase().codeFor(name.getLocalName());
			nnsCode= cNode.getNameBase().codeFor(name.getNamespaceUri());
		}
		while (cNode!=null) {
			if (cNode.getNodeType()==DomNode.ELEMENT_NODE &&
			    ((ElementImpl) cNode).getLocalNameCode()==npfCode &&
			    ((ElementImpl) cNode).getNamespaceCode()==nnsCode) {
				cachedIndex++;
			}
			MinetraNode oldNode= cNode;
			cNode= cNode.getParentWithin (rootNode);
			if (cNode!=null && oldNode instanceof MinetraLibraryChildIf
			    && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				npfCode= cNode.getNameBase().codeFor(name.getLocalName());
				nnsCode= cNode.getNameBase().codeFor(name.getNamespaceUri());
			}
		}
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException
	{
		return new MatchingNodeIterator (name);
	}
}
