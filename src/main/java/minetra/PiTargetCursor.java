package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Iterates descendants of the context node that are processing instructions whose target equals
 * value with its quotes stripped.
 */
public class PiTargetCursor extends NameEntry
{
    
    public PiTargetCursor(String target) throws XPathException
    {
        super(target);
    }     


    //the first match
    public MinetraNode firstNode() throws XPathException
    {
        return this.firstMatch();
    }




    
    //the first match with the right name
    public MinetraNode firstMatch() throws XPathException
    {
        // Restarts from the context node; count holds the number of matches returned so far.
        count = 0;
        currentNode = nextNode(contextNode);

        while (currentNode != null)
        {
            if (       currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                    && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)currentNode).getTarget()))
            {
                count++;
                break;
            } //end if
            currentNode = nextNode(currentNode); //once again search
        } //end while
        return currentNode; 
    }




    //the next match 
    public MinetraNode nextNode() throws XPathException
    {
        // Resumes after the last match. firstMatch must have run first, because a null currentNode
        // is dereferenced.
        currentNode = nextNode(currentNode);
        while (currentNode != null)
        {
            if (       currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                    && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)currentNode).getTarget()))
            {
                count++;
                break;
            } //end if
            currentNode = nextNode(currentNode); //once again search
        } //end while
        return currentNode; 
    } //end nextNode





    //get the last position
    public int lastPosition() throws XPathException
    {
        // -1 means not yet computed. The total number of matches is found by a full scan once and
        // then reused, independent of the cursor position.
        if (cachedIndex != -1) return cachedIndex;
        MinetraNode cNode;
        cachedIndex = 0;
        cNode = nextNode(contextNode);
        while (cNode != null)
        {
            if (       cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                    && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)cNode).getTarget()))
                    cachedIndex++;
            cNode = nextNode(cNode); //once again search
        } 
        return cachedIndex;
    } 






        
    //the next node in document order below the context node
    private MinetraNode nextNode(MinetraNode aNode) throws XPathException 
    {

        // Pre-order walk: descend into the children first.
        if (aNode.hasChildNodes())
            return (MinetraNode)aNode.getFirstChild();

        // Climb until a sibling exists. Reaching the context node ends the walk, so its own
        // siblings are never visited.
        while (!aNode.equals(contextNode))
        {
            if (aNode.getNextSibling() != null)
            {
                return (MinetraNode)aNode.getNextSibling();
            } //end if
        aNode = aNode.getParentWithin(rootNode);
        } //end while
        //back at the context node: no more nodes
        return null;

    } //end nextNode






    //clone
    public NodeIteratorBase cloneIterator() throws XPathException
    {
       // Copies only the target; context and position are not carried over.
       return new PiTargetCursor(value);
    }
    



}
