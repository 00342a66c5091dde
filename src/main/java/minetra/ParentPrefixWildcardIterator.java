package minetra;

/**
 * Yields at most one node: the element reached from the context node,
 * provided its name matches.
 *
 */
public class ParentPrefixWildcardIterator
        extends NameEntry {

    public ParentPrefixWildcardIterator(PrefixedName name)
            throws XPathException {
        super(name);
    }

    public MinetraNode firstNode()
            throws XPathException {
        return firstMatch();
    }

    /**
     * Resolves the context node to one candidate, in a way that depends on its node type. The
     * candidate is returned only if it is an element (type 1) in the namespace of the name.
     */
    public MinetraNode firstMatch()
            throws XPathException {
        count = 0;
        if (contextNode.getNodeType() == 301) {
            currentNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            currentNode = contextNode.getPosition().getNodeRef();
        } else {
            currentNode = contextNode.getParentWithin(rootNode);
        }
        // No candidate: returns null with count left at 0.
        if (currentNode == null) {
            return currentNode;
        }
        // Runs before the comparison so nameUriCode is taken from the candidate's own name base.
        assignNameIds(currentNode.getNameBase());
        if (currentNode.getNodeType() == 1 && ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    /**
     * This iterator yields at most one node, so there is never a next one.
     */
    public MinetraNode nextNode()
            throws XPathException {
        currentNode = null;
        return currentNode;
    }

    /**
     * Always 0 or 1, cached, with -1 meaning not yet computed. It resolves the candidate on its
     * own, so it does not depend on firstMatch having run.
     */
    public int lastPosition()
            throws XPathException {
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;

        MinetraNode cNode;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
        }

        if (cNode == null) {
            return cachedIndex;
        } else {
            cNode.getNameBase().codeFor(name.getLocalName());
            int nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            if (cNode.getNodeType() == 1 && ((ElementImpl) cNode).getNamespaceCode() == nnsCode) {
                cachedIndex = 1;
            }
        }

        return cachedIndex;
    }

    /**
     * Only the name is copied. The context is not carried over.
     */
    public NodeIteratorBase cloneIterator()
            throws XPathException {
        return new ParentPrefixWildcardIterator(this.name);
    }
}
