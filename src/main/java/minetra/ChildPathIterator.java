/*
 * Finds one node by walking down from the root node along a list of 1-based element positions.
 * Each integer picks the n-th element child of the current node. evaluate wraps the node reached
 * in a one-node set, or returns an empty set once a step finds no such child.
 */
package minetra;

import org.w3c.dom.Node;

/**
 * Evaluates a path given as a sequence of child element indexes
 */
 
public class ChildPathIterator extends NodeQueryBase 
{
    private SequenceList path;
    private ObjectSequenceIterator pathIterator;
        
    public ChildPathIterator(SequenceList intList) throws XPathException 
    {
        path = intList;
        pathIterator = intList.toSequence();
    }

    /**
     * Only element children are counted: because of short-circuiting, the counter is not
     * incremented for text or comment nodes. Example: children text, A, comment, B and index 2
     * skip the text node, count A as 1, skip the comment and stop at B. An index of 0 or less
     * never matches, so null is returned.
     */
    private static Node childAt(Node parent, int index) 
    {
        Node pointer = parent.getFirstChild();
        int elementCount = 0;
        
        while (pointer != null && (pointer.getNodeType() != Node.ELEMENT_NODE ||
                ++elementCount != index)) 
        {
            pointer = pointer.getNextSibling();
        }
        
        return pointer;
    }
    
    public static MinetraNode walkPath(Node root, ObjectSequenceIterator sequenceIterator) 
    {
        // The iterator is a field shared by every call to evaluate, so it must be rewound before
        // each walk.
        sequenceIterator.reset();
        
        Node currentNode;
                                
        // The walk ends early when a step yields null, and that null is returned as the result.
        for (currentNode = root; currentNode != null && sequenceIterator.hasMoreItems(); ) 
        {
            int childIndex = ((Integer) sequenceIterator.nextItem()).intValue();
            currentNode = childAt(currentNode, childIndex);
        }
        
        return (MinetraNode)currentNode;
    }
        
    public XPathObject evaluate() throws XPathException 
    {
        MinetraNode result = walkPath((Node)rootNode, pathIterator);
        
        if (result != null) 
        {
            return new NodeSetValue(new SingleNodeCursor(result));
        }
        else 
        {
            return new NodeSetValue(new EmptyNodeIterator());
        }
    }

}
