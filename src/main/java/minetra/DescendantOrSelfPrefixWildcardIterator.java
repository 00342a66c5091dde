package minetra;

import org.w3c.dom.Node;

/**
 * descendant-or-self::prefix:*: the context node and its descendants that are elements in the
 * namespace of the given name, in document order.
 */
public class DescendantOrSelfPrefixWildcardIterator extends DescendantOrSelfNameIterator {

    public DescendantOrSelfPrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    protected boolean matches(MinetraNode node) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) node).getNamespaceCode() == nameUriCode;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new DescendantOrSelfPrefixWildcardIterator(name);
    }
}
