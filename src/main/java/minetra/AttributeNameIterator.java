/*
 * Iterates over the attributes of the context node whose local-name code and namespace code both
 * equal the codes held for this entry's name. firstMatch, which firstNode also calls, starts a
 * scan at the first attribute. nextNode resumes one past the last match through the shared
 * attrIndex and attributes fields, and count records how many matches have been returned.
 * lastPosition counts every match on its own and caches the total in cachedIndex.
 */
package minetra;

import org.w3c.dom.NamedNodeMap;

public class AttributeNameIterator extends NameEntry {
    
	/**
	 * Attribute map taken by firstMatch; nextNode reads it without fetching it again, so
	 * firstMatch must run first.
	 */
	private transient NamedNodeMap attributes;
    private int attrIndex;
    
    public AttributeNameIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }
    
    public MinetraNode firstMatch() throws XPathException {
        assignNameIds(contextNode.getNameBase());
        count = 0;
        attrIndex = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null) {
            currentNode = null;
            return currentNode;
        }
        else {
            for (int i=0; i<attributes.getLength(); i++) {
                attrIndex = i;
                currentNode = (MinetraNode) attributes.item(i);
                if (	((AttrImpl) currentNode).getLocalNameCode()==this.nameLocalCode &&
                		((AttrImpl) currentNode).getNamespaceCode()==this.nameUriCode)
                {
                    count++;
                    return currentNode;
                }
            }
        }
        
        currentNode = null;
        return currentNode;
    }
    
    public MinetraNode nextNode() throws XPathException {
        for (int i=attrIndex+1; i<attributes.getLength(); i++) {
            attrIndex = i;
            currentNode = (MinetraNode) attributes.item(i);
            if (	((AttrImpl) currentNode).getLocalNameCode()==this.nameLocalCode &&
            		((AttrImpl) currentNode).getNamespaceCode()==this.nameUriCode)
            {
                count++;
                return currentNode;
            }
        }
        currentNode = null;
        return currentNode;
    }
    
    public int lastPosition() throws XPathException {
        assignNameIds(contextNode.getNameBase());
        // A cachedIndex of -1 means not yet counted; after that the total is returned without
        // rescanning, e.g. 2 for attributes a, b, a where only a matches.
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        else {
            cachedIndex = 0;
            NamedNodeMap nodeMap = contextNode.getAttributes();
            if (nodeMap == null) {
                cachedIndex = 0;
                return cachedIndex;
            }
            else {
                for (int i=0; i<nodeMap.getLength(); i++) {
                    MinetraNode cNode = (MinetraNode) nodeMap.item(i);
                    if (	((AttrImpl) cNode).getLocalNameCode()==this.nameLocalCode &&
                    		((AttrImpl) cNode).getNamespaceCode()==this.nameUriCode)
                    {
                        cachedIndex++;
                    }
                }
                return cachedIndex;
            }
        }
    }
    
    public NodeIteratorBase cloneIterator() throws XPathException {
        // The copy starts from the same name only; the scan position (attributes, attrIndex) is
        // not carried over.
        return new AttributeNameIterator(name);
    }
    
}
