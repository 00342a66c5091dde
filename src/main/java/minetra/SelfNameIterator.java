package minetra;

import org.w3c.dom.Node;

public class SelfNameIterator extends NameEntry {
    public SelfNameIterator(PrefixedName name) throws XPathException{
        super(name);
    }
    @Override
    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    @Override
    public MinetraNode firstMatch() throws XPathException {
        // The name base is taken from the current context node before the ids are compared.
        assignNameIds(contextNode.getNameBase());
        // The count is reset so that repeated calls start over.
        count=0;
        currentNode=contextNode;
        // Only the context node itself is tested; it matches when it is an element whose namespace
        // and local-name ids both equal the target.
        if (currentNode.getNodeType() == Node.ELEMENT_NODE && ((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode && ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
            count++;
            return currentNode;
        }
        // No match leaves currentNode null, the same state nextNode produces.
        return currentNode=null;
    }

    /**
     * Only the context node itself can match, so there is no next node.
     *
     * @return null
     */
    @Override
    public MinetraNode nextNode() throws XPathException {
        return currentNode=null;
    }


    /**
     * Returns 1 if the context node matches the name; the result is cached.
     * @return 1 on a match, otherwise the cached value
     */
    public int lastPosition() throws XPathException {
        // -1 means not yet computed; 0 or 1 once the context node has been tested.
        if(cachedIndex!=-1) return cachedIndex;
        cachedIndex = 0;
        int npfCode=contextNode.getNameBase().codeFor(name.getLocalName());
        int nnsCode=contextNode.getNameBase().codeFor(name.getNamespaceUri());
            MinetraNode cNode=contextNode;
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementImpl) cNode).getLocalNameCode() == npfCode
                    && ((ElementImpl) cNode).getNamespaceCode() == nnsCode)
                cachedIndex= 1;
        return cachedIndex;
    }


    /**
     * Make a clone for this NodeIterator.
     *
     * @return a new iterator for the same name
     */
    public NodeIteratorBase cloneIterator() throws XPathException{return new SelfNameIterator(name);}
}
