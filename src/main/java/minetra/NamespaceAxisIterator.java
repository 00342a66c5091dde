/*
 * Yields the namespace nodes in scope for the context node, rebuilding the list each time
 * iteration starts. collectNamespaces walks up from the context node, gathers the namespace nodes
 * of each element it passes, then drops repeated names so the nearest declaration of each prefix
 * wins. firstMatch or firstNode must run before nextNode, because it builds the list and the
 * iterator that nextNode advances.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

/**
 * Provides iteration over the namespace axis.
 */
public class NamespaceAxisIterator extends NodeIteratorBase {

     /**
     * Create a NamespaceAxisIterator.
     */
    public NamespaceAxisIterator() throws XPathException {
    }

    private transient Vector namespaces;
    private transient Iterator iterator;

 
    
    /**
     * Matches by node name only: equal names count as already present, and so do two null names.
     * The URI is not compared, so a farther declaration of a prefix is dropped even if it binds
     * another URI.
     */
    private boolean containsNamespace(NamespaceNode namespace, Vector namespaceNodes) throws XPathException {
        Iterator i = namespaceNodes.iterator();
        while (i.hasNext()) {
        	NamespaceNode n = (NamespaceNode)i.next();
        	if (n.getNodeName()!=null) {
                if (n.getNodeName().equals(namespace.getNodeName())) 
                    return true;
        	} else {
        		if (namespace.getNodeName()==null)
        			return true;
        	}
        }
        return false;
    }
    
    private Vector collectNamespaces() throws XPathException {
        Vector newList = new Vector();
        
		// collect the namespace nodes of all ancestor elements, nearest first
		Vector allNamespaceNodes = new Vector();
        
        MinetraNode node = null;
        // For node types 301 and 302 the walk starts from a node reached through the context node
        // rather than from the context node itself.
        if (contextNode.getNodeType() == 301)
        	node = contextNode.getNodeRef();
        else if (contextNode.getNodeType() == 302)
        	node = contextNode.getPosition().getNodeRef();
        else
          node = contextNode;
        
        // The walk ends at the first node of type 9. Nodes of type 1 are read as elements and give
        // their namespace nodes, and any other node is passed through.
        while ( node.getNodeType()!=9) {
        	if (node.getNodeType()==1) {
        		Iterator i = ((ElementImpl) node).getNamespaceNodes();
                while (i.hasNext()) {
                    // Appending keeps the visit order, so the nearest declaration of a prefix
                    // comes first.
                    allNamespaceNodes.add(i.next());
                }
        		
        	} 
        	node = node.getNavigationParent();
        }

        Iterator allIterator = allNamespaceNodes.iterator();
        
        // check duplicates
        while(allIterator.hasNext()) {
        	node = (MinetraNode) allIterator.next();
        	// Example: a child element and its parent both bind prefix p. The child's node comes
        	// first in allNamespaceNodes and is kept, and the parent's is skipped.
        	if (!containsNamespace((NamespaceNode) node,newList)) 
        		newList.add(node);	                
        }
        return newList;  
    }
   
    /**
     * Return the first node of the namespace axis.
     */
    public MinetraNode firstNode() throws XPathException {
    	return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        namespaces = collectNamespaces();
        iterator = namespaces.iterator();
        if (iterator.hasNext()) {
        	currentNode = (MinetraNode) iterator.next();
        	count++;
        	return currentNode;
        }
        currentNode  = null;
        return currentNode;
    }
    
       /** Return the next element in the set, and advance to the next element. */
    public MinetraNode nextNode() throws XPathException {
        if (iterator.hasNext()) {
        	currentNode = (MinetraNode) iterator.next();
        	count++;
        	return currentNode;
        }
        currentNode  = null;
        return currentNode;

    }

    public int lastPosition() throws XPathException {
    	// A cachedIndex of -1 means the count has not been taken yet. Once set, the count is
    	// reused without another ancestor walk.
    	if (cachedIndex != -1)
    		return cachedIndex;
    	Vector uList;
    	
    	uList = collectNamespaces();
    	
    	cachedIndex = uList.size();
    	return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return (NodeIteratorBase) new NamespaceAxisIterator();
    }


}
