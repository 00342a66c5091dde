/*
 * Yields at most one node, the element reached from the context node. firstMatch and lastPosition
 * find that node by the same three-way lookup, and nextNode always ends the iteration.
 */
package minetra;

/**
 * Iterator that yields at most one node: the element found from the context node.
 * 
 */
public class SingleElementIterator extends NodeIteratorBase {
    
    public SingleElementIterator() throws XPathException {
    }
    
    public MinetraNode firstNode() throws XPathException{
        return firstMatch();
    }
    
    @Override
    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        // A context of type 301 gives its referenced node, and type 302 gives the node referenced
        // by its position. Any other context steps to its parent within rootNode.
        if (contextNode.getNodeType() == 301) {
            currentNode = contextNode.getNodeRef();
        }
        else if (contextNode.getNodeType() == 302) {
            currentNode = contextNode.getPosition().getNodeRef();
        }
        else
        	currentNode = contextNode.getParentWithin(rootNode);
        if (currentNode == null) return currentNode;
        
        // Only a found node of type 1 is returned and counted; any other node leaves the result
        // empty.
        if (currentNode.getNodeType() == 1) {
            count++;
            return currentNode;
        }
        else {
            currentNode = null;
            return currentNode;
        }
    }
    
    @Override
    public MinetraNode nextNode() throws XPathException{
        currentNode = null;
        return currentNode;
    }
    
    @Override
    public int lastPosition() throws XPathException {
        // The length, 0 or 1, is cached after the first call; -1 means not yet computed.
        if(cachedIndex!=-1) return cachedIndex;
        cachedIndex=0;
        MinetraNode cNode;
        
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        }
        else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        }
        else
        	cNode = contextNode.getParentWithin(rootNode);
        if (cNode == null) return cachedIndex;
        if (cNode.getNodeType() == 1) 
            cachedIndex=1;
        return cachedIndex;
        
    }
    
    @Override
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new SingleElementIterator();
    }
}
