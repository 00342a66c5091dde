/*
 * Iterates over the processing instructions in the context node's subtree, the context node
 * included, whose target equals the stored name with its quotes stripped. Nodes are visited depth
 * first by a private nextNode that never leaves that subtree, and count tracks how many matches
 * have been returned.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/** This class selects the PI according to its target name
 */
    
public class PiIterator extends NameEntry {

    public PiIterator(String aName) throws XPathException {
        super(aName);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        // Restarts from the context node itself and resets count, so calling it again rewinds the
        // iteration.
        count = 0;
        currentNode = contextNode;
        while ( currentNode != null) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
                if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())){
                    count++;
                    break;
                }
            }
            currentNode = nextNode(currentNode);            
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = nextNode(currentNode);
        while ( currentNode != null) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){                
                if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())){
                    count++;
                    break;
                }
            }
            currentNode = nextNode(currentNode);
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        // The total is computed once by a full walk and cached in cachedIndex for later calls.
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;
        MinetraNode cNode = contextNode;
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
                if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())){
                    cachedIndex++;
                }
            }
            cNode = nextNode (cNode);
        }            
        return cachedIndex;            
    }
    
    private MinetraNode nextNode(MinetraNode aNode) throws XPathException{
        // Pre-order step: the first child if there is one, otherwise the next sibling of the
        // nearest ancestor-or-self that has one; reaching the context node ends the walk with
        // null.
        if (aNode.hasChildNodes()){
            return (MinetraNode) aNode.getFirstChild();
        }
        while (!aNode.equals(contextNode)){
            if (aNode.getNextSibling()!=null){
                return (MinetraNode) aNode.getNextSibling();
            }        
            aNode = aNode.getParentWithin(rootNode);
        }
        return null;
    }
    
    // create a new iterator for the same target name
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new PiIterator(value);
    }

}
