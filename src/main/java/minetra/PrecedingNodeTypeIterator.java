package minetra;

import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates over the nodes of a certain type that precede the context node
 * in document order, leaving out its ancestors.
 */

public class PrecedingNodeTypeIterator extends TypedExpression
{

    /**
     * Traversal state set by firstMatch and used by nextNode, so nextNode depends on an earlier
     * firstMatch call.
     */
    private transient Vector ancestors;
    private transient Iterator ancestorIterator;
    private transient MinetraNode ancestor;
    
    public PrecedingNodeTypeIterator(short type) throws XPathException 
    {
        super (type);
    }

    public MinetraNode firstNode() throws XPathException
    {
    	return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException
    {
        //If the context node is the root node, no sub nodes will be found.
        if (contextNode.equals(rootNode)) 
        {
            currentNode=null;
            return currentNode;
        }
        
        MinetraNode sentinel;

    	// For these context node types the scan starts from a related node instead: the node ref,
    	// the position's node ref, the owner element, or the parent.
    	if (contextNode.getNodeType()==301)
    		sentinel = contextNode.getNodeRef();
    	else if (contextNode.getNodeType()==302)
    		sentinel = contextNode.getPosition().getNodeRef();
    	else if (contextNode.getNodeType()==Node.ATTRIBUTE_NODE)
    		sentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
    	else if (contextNode.getNodeType()==202)
    		sentinel = (MinetraNode)contextNode.getParentNode();
    	else 
    		sentinel = contextNode;
        
        //If the context node is the root node, no sub nodes will be found.
        if (sentinel.equals(rootNode)) 
        {
            currentNode=null;
            return currentNode;
        }
       
        //Collect the sentinel and its ancestors below the root, topmost first.
        currentNode=sentinel;
        // Inserting at index 0 reverses the upward walk, so the list ends with the sentinel
        // itself.
        ancestors = new Vector();
        while (currentNode != null)
        {
            ancestors.insertElementAt(currentNode,0);
            currentNode = currentNode.getParentWithin(rootNode);
        }
        
        // count is set to the total from lastPosition at the first match, and nextNode decrements
        // it, so it counts down through the results.
        count=0;
        //Initialize the iterator and start at the topmost ancestor.
        ancestorIterator=ancestors.iterator();
        if (ancestorIterator.hasNext())
            currentNode=(MinetraNode)ancestorIterator.next(); 
        
        //Walk down the ancestor chain, scanning the nodes before each next ancestor.
        while (ancestorIterator.hasNext())
        {
            ancestor=(MinetraNode)ancestorIterator.next();
            //Loop over the descendants until one of the type is found or the ancestor itself is reached.
            for (currentNode=(MinetraNode)currentNode.getFirstChild(); !ancestor.equals(currentNode); currentNode=getFollowingNode(currentNode))
            {
                // Selecting text nodes also matches CDATA sections.
                short cType=currentNode.getNodeType();
                if (type == Node.TEXT_NODE){
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                        count = lastPosition();
                        return currentNode;
                    }
                    
                } else{
                    if (cType==type) {
                        count = lastPosition();
                        return currentNode;
                    }
                }
            }
            // Nothing matched before this ancestor, so the scan descends into it and scans its
            // children up to the next ancestor.
            currentNode=ancestor;
        }
        
        currentNode=null;
        return currentNode;
    }
    
    /**
     * Continues from the last returned node in document order. Once the ancestor chain is used up,
     * it returns null.
     */
    public MinetraNode nextNode() throws XPathException
    {
        //Find the next node in the tree, descending, being able to find ancestors to the root. 
        currentNode=getFollowingNode(currentNode); 
        
        //Loop over all nodes until one of the given type is found or the ancestor itself is found.
        while (!ancestor.equals(currentNode))
        {
            short cType=currentNode.getNodeType();

            if (this.type == Node.TEXT_NODE){
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                    count--;
                    return currentNode;
                }                
            } else{
                if (cType==type) {
                    count--;
                    return currentNode;
                }
            }
            currentNode=getFollowingNode(currentNode);
        }
        
        //Continue down the remaining ancestors.
        currentNode=ancestor;
        while (ancestorIterator.hasNext())
        {
            ancestor=(MinetraNode)ancestorIterator.next();
            //Loop over the descendants until one of the type is found or the ancestor itself is reached.
            for (currentNode=(MinetraNode)currentNode.getFirstChild(); !ancestor.equals(currentNode); currentNode=getFollowingNode(currentNode))
            {
                short cType=currentNode.getNodeType();
                if (this.type == Node.TEXT_NODE){
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                        count--;
                        return currentNode;
                    }                    
                } else{
                    if (cType==type) {
                        count--;
                        return currentNode;
                    }                    
                }
            }
            currentNode=ancestor;
        }
        
        currentNode=null;
        return currentNode;
    }

    /**
     * Counts matches with the same walk that firstMatch uses and caches the total in cachedIndex,
     * where -1 means not yet computed. For example, two matching nodes before the sentinel give 2.
     */
    public int lastPosition() throws XPathException
    {
        if(cachedIndex!=-1){
            return cachedIndex;
        }
    	//If the context node is the root node, no sub nodes will be found.
        if(contextNode.equals(rootNode)) 
        {
            cachedIndex=0;
            return cachedIndex;
        }
        cachedIndex=0;
        MinetraNode cSentinel;

    	if (contextNode.getNodeType()==301){
    		cSentinel = contextNode.getNodeRef();
    	} else if (contextNode.getNodeType()==302){
    		cSentinel = contextNode.getPosition().getNodeRef();
    	} else if (contextNode.getNodeType()==Node.ATTRIBUTE_NODE){
    		cSentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
    	} else if (contextNode.getNodeType()==202){
    		cSentinel = (MinetraNode)contextNode.getParentNode();
    	} else  {
    		cSentinel = contextNode;
    	}
        //If the context node is the root node, no sub nodes will be found.
        if(cSentinel.equals(rootNode)) 
        {
            cachedIndex=0;
            return cachedIndex;
        }
        //Collect the sentinel and its ancestors below the root, topmost first.
        MinetraNode cNode=cSentinel;
        Vector ancestorList = new Vector();
        while (cNode != null)
        {
            ancestorList.insertElementAt(cNode,0);
            cNode = cNode.getParentWithin(rootNode);
        }
        
        Iterator aIterator=ancestorList.iterator();
        if (aIterator.hasNext())
            cNode=(MinetraNode)aIterator.next(); // The topmost ancestor itself is not counted.

        while (aIterator.hasNext())
        {
            cSentinel=(MinetraNode)aIterator.next();
            for (cNode=(MinetraNode)cNode.getFirstChild(); !cSentinel.equals(cNode); cNode=getFollowingNode(cNode))
            {
                short cType=cNode.getNodeType();
                if (this.type == Node.TEXT_NODE){
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                        cachedIndex++;
                    }
                }
                else{
                    if (cType==this.type) {
                        cachedIndex++;
                    }
                }
            }
            cNode=cSentinel;
        }
        return cachedIndex;
    }

    /**
     * Next node in document order within rootNode: the first child, otherwise the next sibling of
     * the nearest node that has one. Returns null after climbing to rootNode.
     */
    private MinetraNode getFollowingNode(MinetraNode aNode) throws XPathException
    {
        if (aNode.hasChildNodes()) 
        	return (MinetraNode)aNode.getFirstChild();
        while (!aNode.equals(rootNode)) 
        {
        	if (aNode.getNextSibling()!= null) 
            	return (MinetraNode)aNode.getNextSibling();
        	aNode = aNode.getParentWithin(rootNode);
        }
		return null;
    }

    /**
     * Returns a fresh iterator with the same type but none of the traversal or context state.
     */
    public NodeIteratorBase cloneIterator() throws XPathException
    {
        return  new PrecedingNodeTypeIterator(this.type);
    }

}
