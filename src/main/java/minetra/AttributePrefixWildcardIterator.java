package minetra;

import org.w3c.dom.NamedNodeMap;

/**
 * The <code>AttributePrefixWildcardIterator</code> class can be used to get all attributes
 * of a certain name
 */
public class AttributePrefixWildcardIterator extends NameEntry {

    private transient NamedNodeMap attributes;

    private int attributeIndex;

    /**
     * Create a new iterator
     *
     * @param name The name to match
     */
    public AttributePrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    /**
     * Delegates to firstMatch, so each call restarts the scan from the first attribute.
     */
    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Restarts at the first attribute and resets count, which counts the matches returned so far.
     * Returns null when the context node has no attributes or none matches.
     */
    public MinetraNode firstMatch() throws XPathException {
        assignNameIds(contextNode.getNameBase());
        count = 0;
        attributeIndex = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null) {
            return currentNode = null;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            attributeIndex = i;
            currentNode = (MinetraNode) attributes.item(i);
            // Only the namespace code is compared here, not the local name.
            if (((AttrImpl) currentNode).getNamespaceCode() == nameUriCode) {
                count++;
                return currentNode;
            }
        }
        return currentNode = null;
    }

    public MinetraNode nextNode() throws XPathException {
        // Continues after the last examined index, so firstMatch must have run first to set
        // attributes.
        for (int i = attributeIndex + 1; i < attributes.getLength(); i++) {
            attributeIndex = i;
            currentNode = (MinetraNode) attributes.item(i);
            if (((AttrImpl) currentNode).getNamespaceCode() == nameUriCode) {
                count++;
                return currentNode;
            }
        }
        return currentNode = null;
    }

    public int lastPosition() throws XPathException {
        assignNameIds(contextNode.getNameBase());
        // If it has been calculated before we can just return the value
        if (cachedIndex != -1) {
            return cachedIndex;
        }

        // Otherwise we have to count the matching attributes.
        // First we have to reset the count
        cachedIndex = 0;
        NamedNodeMap attrs = contextNode.getAttributes();
        if (attrs == null) {
            return cachedIndex = 0;
        }
        for (int i = 0; i < attrs.getLength(); i++) {
            MinetraNode cNode = (MinetraNode) attrs.item(i);
            if (((AttrImpl) cNode).getNamespaceCode() == nameUriCode) {
                cachedIndex++;
            }
        }
        return cachedIndex;
    }

    @Override
    public NodeIteratorBase cloneIterator() throws XPathException {
        // Only the name is passed on; the new iterator has its own attribute map and position
        // state.
        return new AttributePrefixWildcardIterator(name);
    }
}
