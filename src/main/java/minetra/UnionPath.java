/*
 * Evaluates a union of node query operands and steps through the result. reset stores the context
 * and drops any cached result. The first read evaluates each operand in that stored context and
 * merges its nodes into one list, which is cached until the next reset. firstMatch and nextNode
 * walk an iterator over that list and keep count of the nodes returned. lastPosition reads the
 * same list.
 */
package minetra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The node set of an XPath union (a | b): the nodes of every operand's node set, in document
 * order and each once. The operands are evaluated in the context given by reset, when the set is
 * first read.
 */
public class UnionPath extends NodeIteratorBase {

    private final SequenceList operands;

    private final transient XPathQuery owner;

    private transient List<MinetraNode> nodes;

    private transient Iterator<MinetraNode> iterator;

    public UnionPath(SequenceList operands, XPathQuery owner) {
        this.operands = operands;
        this.owner = owner;
    }

    public void reset(NodeAccessor context, MinetraNode theNode, int position, NodeIteratorBase nodeset,
            MinetraNode rootNode) throws XPathException {
        super.reset(context, theNode, position, nodeset, rootNode);
        // Clearing the cache makes the next read evaluate the operands again in the new context.
        nodes = null;
        iterator = null;
    }

    private List<MinetraNode> getNodes() throws XPathException {
        if (nodes == null) {
            List<MinetraNode> union = new ArrayList<MinetraNode>();
            ObjectSequenceIterator operandIterator = operands.toSequence();
            while (operandIterator.hasMoreItems()) {
                NodeQueryBase operand = (NodeQueryBase) operandIterator.nextItem();
                // Every operand gets the same context, node, position, node set and root that
                // reset stored.
                operand.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
                // The list iterator starts at the end of the union, and each operand's sorted
                // nodes are merged into the list built from the operands before it.
                SortedNodeMerger.mergeSorted(operand.evaluate().toSequence(), union.listIterator(union.size()));
            }
            nodes = union;
        }
        return nodes;
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        // Restarting resets the count, so positions begin again from the first node.
        count = 0;
        iterator = getNodes().iterator();
        return nextNode();
    }

    public MinetraNode nextNode() throws XPathException {
        // A read before any firstMatch starts the iteration itself.
        if (iterator == null) {
            return firstMatch();
        }
        if (iterator.hasNext()) {
            count++;
            return iterator.next();
        }
        return null;
    }

    public int lastPosition() throws XPathException {
        // Reading the size forces evaluation of the whole union if it has not been done yet.
        return getNodes().size();
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone shares the operands but keeps its own cache, and it is reset to this
        // iterator's context, so it evaluates again and iterates on its own.
        UnionPath clone = new UnionPath(operands, owner);
        clone.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        return clone;
    }
}
