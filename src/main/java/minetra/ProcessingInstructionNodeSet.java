/*
 * Yields the direct children of the context node that are processing instructions whose target
 * equals the stored target after XPathUtil.stripQuotes, in child order; deeper descendants are not
 * visited. firstMatch resets the count and must come before nextNode, and lastPosition counts
 * separately without moving the iterator.
 */
package minetra;

import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionNodeSet extends NodeIteratorBase {
    /** The target that the processing instructions must have, as written in the query. */
    private final String target;

    public ProcessingInstructionNodeSet(String expr) throws XPathException {
        this.target = expr;
    }

    public MinetraNode firstNode() throws XPathException {
        return this.firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        this.count = 0;

        for(this.currentNode = (MinetraNode)this.contextNode.getFirstChild(); this.currentNode != null; this.currentNode = (MinetraNode)this.currentNode.getNextSibling()) {
            // stripQuotes is applied to the stored target again on every comparison. The node type
            // check for 7 comes first, so the cast to ProcessingInstruction happens only for
            // instruction nodes.
            if (this.currentNode.getNodeType() == 7 && XPathUtil.stripQuotes(this.target).equals(((ProcessingInstruction)this.currentNode).getTarget())) {
                ++this.count;
                break;
            }
        }

        return this.currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        // Starts from the sibling after currentNode, which must not be null.
        for(this.currentNode = (MinetraNode)this.currentNode.getNextSibling(); this.currentNode != null; this.currentNode = (MinetraNode)this.currentNode.getNextSibling()) {
            if (this.currentNode.getNodeType() == 7 && XPathUtil.stripQuotes(this.target).equals(((ProcessingInstruction)this.currentNode).getTarget())) {
                ++this.count;
                break;
            }
        }

        return this.currentNode;
    }

    public int lastPosition() throws XPathException {
        if (this.cachedIndex != -1) {
            return this.cachedIndex;
        } else {
            this.cachedIndex = 0;

            for(MinetraNode cNode = (MinetraNode)this.contextNode.getFirstChild(); cNode != null; cNode = (MinetraNode)cNode.getNextSibling()) {
                if (cNode.getNodeType() == 7 && XPathUtil.stripQuotes(this.target).equals(((ProcessingInstruction)cNode).getTarget())) {
                    ++this.cachedIndex;
                }
            }

            return this.cachedIndex;
        }
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The copy carries only the target, so it needs a reset before use.
        return new ProcessingInstructionNodeSet(this.target);
    }
}
