/*
 * Walks depth-first through the library tree under the query's context document and yields each
 * node of type code 9 it reaches, one per nextValue call, then null. The current field is the only
 * cursor: each call resumes from the last node returned, moves on by next sibling or owner
 * library, then descends by first children.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/** This class iterates over library children */
public class LibraryChildIterator extends SequenceResult {
	private MinetraLibraryChildIf startNode;
	private MinetraLibraryChildIf current;
	
	public LibraryChildIterator(QueryContext context) {
		super(context);
		startNode = context.getContextDocument();
		current = null;
	}
	
	private MinetraLibraryChildIf nextNode(MinetraLibraryChildIf lc) {
		/*
		 * This function checks if we reached to top of the stack, otherwise 
		 * it searches for a node that is a document.
		 */
		if (lc != null) {
			
			// Reaching startNode while climbing ends the walk, so only its subtree is visited; if
			// startNode itself has type 9 it is the single result.
			while (true) {
				if (startNode.equals(lc)) return null;
                MinetraLibraryChildIf nextSibling = (MinetraLibraryChildIf) lc.getNextSibling();
                if (nextSibling != null) {
                	lc = nextSibling;
                	break;
                }
				lc = lc.getOwnerLibrary();
			}
		} else {
			lc = startNode;
		}
		// Descent stops at a type-9 node without entering its children; a childless node of
		// another type resumes the search past it through recursion.
		while (lc.getNodeType()!=9) {
			MinetraLibraryChildIf firstChild = (MinetraLibraryChildIf) lc.getFirstChild();
			
			if (firstChild!=null) {
				lc = firstChild;
			} else {
				lc = nextNode(lc);
				break;
			}
		}
		return lc;
	}

	public XPathValue nextValue() {
		current = nextNode(current);
			
		return (XPathValue) current;
	}
	
	public LibraryImpl getLibrary() {
		if (startNode.getNodeType() == 201) 
			return (LibraryImpl)startNode;
		return null;
	}
	
	public int getFlags() {
		if (startNode.getNodeType() == 9) 
			return 15;
		else
			return 7;
	}
}
