/*
 * Finds the processing instructions among the following siblings of the context node whose target
 * equals the stored name after XPathUtil.stripQuotes. firstMatch starts after the context node,
 * nextNode continues from the last match, and count follows the position of the returned match.
 * lastPosition counts all matches once into cachedIndex. Attribute-like context nodes and the root
 * yield no node and a count of zero.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionAxis extends NameEntry {
    public ProcessingInstructionAxis(String name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException { // Returns the first
                                                         // following sibling
                                                         // with a matching
                                                         // target
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        // The count restarts at zero and becomes 1 only when a match is found.
        count = 0;
        // 202 is an attribute node type of the schema model
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
                || contextNode.getNodeType() == 202) {
            currentNode = null;
            return currentNode;
        }
        // A root context yields nothing without any sibling scan.
        if (contextNode.equals(rootNode)) {
            currentNode = null;
        }
        else {
            currentNode = (MinetraNode) contextNode.getNextSibling();
            while (currentNode != null) {
                // Both the node type and the target must match, so a comment or a processing
                // instruction with another target is passed over.
                if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                        && XPathUtil.stripQuotes(value).equals(
                                ((ProcessingInstruction) currentNode).getTarget())) {
                    count++;
                    break;
                }
                currentNode = (MinetraNode) currentNode.getNextSibling();
            }
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException { // Returns the next
                                                        // sibling with a
                                                        // matching target
        currentNode = (MinetraNode) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtil.stripQuotes(value).equals(
                            ((ProcessingInstruction) currentNode).getTarget())) {
                count++;
                break;
            }
            currentNode = (MinetraNode) currentNode.getNextSibling();
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1) return cachedIndex;
        // Applies the same exclusions and match test as firstMatch but with a separate cursor. The
        // result stays in cachedIndex, where -1 means not yet computed.
        cachedIndex = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
                || contextNode.getNodeType() == 202) return cachedIndex;
        if (contextNode.equals(rootNode)) return cachedIndex;
        MinetraNode cNode = (MinetraNode) contextNode.getNextSibling();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtil.stripQuotes(value).equals(
                            ((ProcessingInstruction) cNode).getTarget())) {
                cachedIndex++;
            }
            cNode = (MinetraNode) cNode.getNextSibling();
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The copy is built from the stored name only, with none of this iterator's position or
        // cached count.
        return new ProcessingInstructionAxis(value);
    }
}
