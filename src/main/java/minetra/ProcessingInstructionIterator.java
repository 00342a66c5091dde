/*
 * Walks the preceding siblings of the context node in document order, returning processing
 * instructions whose target equals the quote-stripped name. firstMatch scans from the parent's
 * first child up to the context node, and nextNode continues from the current match. count starts
 * at the total from lastPosition and drops by one for each further match. With three matching
 * instructions it reads 3, 2, 1, the last being nearest the context.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 *	NodeIterator over processing instructions whose target matches the given name.
 */

public class  ProcessingInstructionIterator extends NameEntry {

	public ProcessingInstructionIterator(String value) throws XPathException {
		super(value);
	}

	public MinetraNode firstNode()throws XPathException {
		return firstMatch();
	}

	public MinetraNode firstMatch() throws XPathException {
		count=0;
		// Attributes and the three other listed node types, like the root itself, yield no
		// matches.
		if(
			(contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
			|| (contextNode.getNodeType() == 202)
			|| (contextNode.getNodeType() == 301)
			|| (contextNode.getNodeType() == 302)
		) {
			currentNode=null;
			return currentNode;
		}
		if(contextNode.equals(rootNode)) {
			currentNode=null;
			return currentNode;
		}

		currentNode=(MinetraNode) (contextNode.getParentWithin(rootNode)).getFirstChild();

		while(!contextNode.equals(currentNode)) {
			if( (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())) ){
				count=lastPosition();
				return currentNode;
			}

			currentNode=(MinetraNode) currentNode.getNextSibling();
		}
		currentNode=null;
		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException {
		// Must follow a non-null result from firstMatch or nextNode, because it steps on from
		// currentNode.
		currentNode=(MinetraNode) currentNode.getNextSibling();
		while(!contextNode.equals(currentNode)) {
			if(
				(currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
				(XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())) ){
					count--;
					return currentNode;
				}

				currentNode=(MinetraNode) currentNode.getNextSibling();
		}
		currentNode=null;
		return currentNode;
	}

	public int lastPosition() throws XPathException {
		// The count is cached after the first call, with -1 marking it as not yet computed.
		if(cachedIndex != -1) return cachedIndex;

		cachedIndex=0;

		if(
			(contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
			|| (contextNode.getNodeType() == 202)
			|| (contextNode.getNodeType() == 301)
			|| (contextNode.getNodeType() == 302)
		) {
			return cachedIndex;
		}

		if(contextNode.equals(rootNode)) {
			return cachedIndex;
		}
		MinetraNode cNode=(MinetraNode) contextNode.getPreviousSibling();
		while(cNode != null) {
			if(
				(cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
				(XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())) ){
					cachedIndex++;
				}
				cNode=(MinetraNode) cNode.getPreviousSibling();
		}
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		// Only the name is passed to the new iterator.
		return new ProcessingInstructionIterator(value);
	}
}
