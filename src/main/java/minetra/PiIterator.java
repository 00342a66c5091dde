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
        matchCount = 0;
        current = start;
        while ( current != null) {
            if (current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
                if (XPathUtil.stripQuotes(expression).equals(((ProcessingInstruction) current).getTarget())){
                    matchCount++;
                    break;
                }
            }
            current = nextNode(current);            
        }
        return current;
    }

    public MinetraNode nextNode() throws XPathException {
        current = nextNode(current);
        while ( current != null) {
            if (current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){                
                if (XPathUtil.stripQuotes(expression).equals(((ProcessingInstruction) current).getTarget())){
                    matchCount++;
                    break;
                }
            }
            current = nextNode(current);
        }
        return current;
    }

    public int lastPosition() throws XPathException {
        if (cachedCount != -1) {
            return cachedCount;
        }
        cachedCount = 0;
        MinetraNode cNode = start;
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
                if (XPathUtil.stripQuotes(expression).equals(((ProcessingInstruction) cNode).getTarget())){
                    cachedCount++;
                }
            }
            cNode = nextNode (cNode);
        }            
        return cachedCount;            
    }
    
    private MinetraNode nextNode(MinetraNode aNode) throws XPathException{
        if (aNode.hasChildNodes()){
            return (MinetraNode) aNode.getFirstChild();
        }
        while (!aNode.equals(start)){
            if (aNode.getNextSibling()!=null){
                return (MinetraNode) aNode.getNextSibling();
            }        
            aNode = aNode.getNextNodeFrom(scope);
        }
        return null;
    }
    
    // create a new iterator for the same target name
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new PiIterator(expression);
    }

}
