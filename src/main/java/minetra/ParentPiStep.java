/*
 * Path step that yields at most one node: the context's parent, when it is a processing
 * instruction whose target equals the step's name with quotes stripped. For context node types 301
 * and 302 the referenced node is tested instead of the parent. firstMatch and lastPosition resolve
 * the candidate in the same way, and nextNode always ends the sequence.
 */
package minetra;

import org.w3c.dom.ProcessingInstruction;

public class ParentPiStep extends NameEntry {
    public ParentPiStep(String name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        // The position count is reset on each call, so a call to firstMatch restarts the step.
        count = 0;
        if (contextNode.getNodeType() == 301) {
            currentNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            currentNode = contextNode.getPosition().getNodeRef();
        } else

            currentNode = contextNode.getParentWithin(rootNode);
        if (currentNode == null) {
            return currentNode;
        }
        // Type 7 is the DOM processing-instruction node type. The stored name is compared after
        // stripping quotes, so 'x' matches target x.
        if (currentNode.getNodeType() == 7 && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())) {
            count++;
            return currentNode;

        }
        currentNode = null;
        return currentNode;
    }

    /**
     * The step yields at most one node, so there is never a next one.
     */
    public MinetraNode nextNode() throws XPathException {
        currentNode = null;
        return currentNode;
    }

    /**
     * The result is cached in cachedIndex, where -1 means not yet computed, and is always 0 or 1.
     */
    public int lastPosition() throws XPathException {
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;
        MinetraNode cNode;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else
            cNode = contextNode.getParentWithin(rootNode);
        if (cNode == null) {
            return cachedIndex;
        }
        if (cNode.getNodeType() == 7 && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())) {
            cachedIndex = 1;
        }
        return cachedIndex;
    }

    /**
     * The clone carries only the name and starts with fresh iteration state.
     */
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new ParentPiStep(value);
    }
}
