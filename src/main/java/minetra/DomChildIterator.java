package minetra;

import java.util.Iterator;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Iterates only the direct children of root, in sibling order; descendants are never visited. The
 * stack holds at most the next node to return.
 */
public class DomChildIterator implements Iterator{
	private Stack<Node> stack;
	private boolean skipping = false;

	public DomChildIterator(Node root) {
		stack = new Stack<Node>();
		Node firstChild = root.getFirstChild();
		if (firstChild != null) {
			stack.push(firstChild);
		}
	}

	public boolean hasNext() {
		return !stack.empty();
	}
	
	/**
	 * Returns null instead of throwing once the children are used up.
	 */
	public Node nextNode() {
		if (hasNext()) {
			Node nextNode = stack.pop();
			Node nextChild;
			if (!skipping) {
				nextChild = nextNode.getNextSibling();
			} else {
				skipping = false;
				if (!stack.empty()) {
					nextChild = stack.pop();
				} else {
					nextChild = null;
				}
			}
			if (nextChild != null) {
				if (!skipping) {
					stack.push(nextChild);
				} else {
					Node nextInsert = stack.pop();
					stack.push(nextChild);
					stack.push(nextInsert);
				}
			}
			return nextNode;
		} else {
			return null;
		}
	}
	public void remove() {
		throw new UnsupportedOperationException();
	}
	public Object next() {
		return nextNode();
	}
}
