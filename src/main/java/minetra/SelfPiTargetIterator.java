/*
 * Matches the context node only if it is a processing instruction whose target equals the stored
 * name after XPathUtil.stripQuotes. firstNode hands off to firstMatch, which resets count and
 * currentNode before testing, so the iteration yields the context node once or nothing.
 * lastPosition repeats the same test on its own, independent of iteration state.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Matches the context node if it is a processing instruction
 * with the given target
 *
 */
public class SelfPiTargetIterator extends NameEntry{
    public SelfPiTargetIterator(String ncName) throws XPathException{
        super(ncName);
    }
    
    public MinetraNode firstNode ( ) throws XPathException {
        return firstMatch();
    }
 
    /**
     * Calling this again restarts the test from contextNode; count becomes 1 on a match and stays
     * 0 otherwise.
     */
    public MinetraNode firstMatch() throws XPathException{
        MinetraNode cNode;
        count=0;
        currentNode=contextNode;
        cNode=currentNode;
        if(cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)cNode).getTarget()) ){
            count++;
            return currentNode;
        }
        currentNode=null;
        return currentNode;
    }

    /**
     * Always null, since self matching gives at most one node and firstMatch has already returned
     * it.
     */
    public MinetraNode nextNode() throws XPathException{
        currentNode=null;
        return currentNode;
    }
    
    public int lastPosition() throws XPathException{
        // Caches 0 or 1 once the context node has been tested, so later calls skip the test.
        if(cachedIndex!=-1) {
	        return cachedIndex;
        }
        cachedIndex=0;
        MinetraNode cNode=contextNode;
        if(cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE &&  XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)cNode).getTarget()) ){
            cachedIndex=1;
        }
        return cachedIndex;
    }
    
    /**
     * Copies only the name value, so the clone's match state comes from its constructor.
     */
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new SelfPiTargetIterator(this.value);
    }
}
