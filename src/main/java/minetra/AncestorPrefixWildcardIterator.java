package minetra;

import org.w3c.dom.Node;

/**
 * ancestor::prefix:*: the ancestors of the context node that are elements in the namespace of
 * the given name, outermost first, with reverse-axis positions.
 */
public class AncestorPrefixWildcardIterator extends AncestorOrSelfNameIterator {

    public AncestorPrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    /** The walk starts one step above the context node, which is not on the axis. */
    protected MinetraNode start() {
        if (contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302)
            return super.start();
        return contextNode.getParentWithin(rootNode);
    }

    protected boolean matches(MinetraNode node) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) node).getNamespaceCode() == nameUriCode;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new AncestorPrefixWildcardIterator(name);
    }
}
