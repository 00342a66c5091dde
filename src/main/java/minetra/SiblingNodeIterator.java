/*
 * Walks the following siblings of the context node and yields, one at a time, those whose node
 * type equals the iterator's type, with type 3 matching types 3 and 4. count grows by one for each
 * node returned, and lastPosition counts the same matches in one pass and caches the total. A
 * context node of type 2 or 202, or the root node itself, gives an empty result.
 */
package minetra;

/**
 * The SiblingNodeIterator
 * 
 *  
 */

public class SiblingNodeIterator extends TypedExpression {
    
    public SiblingNodeIterator(short pType) throws XPathException {
        super(pType);
    }
    
    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }
    
    @Override
    public MinetraNode firstMatch() throws XPathException {
        // Restarting resets the match count, so positions begin at 1 again.
        count = 0;
        if(contextNode.getNodeType() == 2 ||
                contextNode.getNodeType() == 202) {
            currentNode = null;
        }
        else if(contextNode.equals(rootNode)) {
            currentNode = null;
        }
        else {
            //step one forward
            currentNode = (MinetraNode)contextNode.getNextSibling();
            // Scans to the first match; if none is found the loop ends with currentNode null,
            // which is returned as the end mark.
            while (currentNode != null) {
                short cType = currentNode.getNodeType();
                // type 3 also matches CDATA sections (4)
                if ( type == 3 ) {
                    if (cType == 3 || cType == 4) {
                        //match found
                        count++;
                        break;
                    }
                }
                else if (cType == type) {
                    //match found
                    count++;
                    break;
                }
                //step forward
                currentNode = (MinetraNode)currentNode.getNextSibling();
            }
        }
        return currentNode;
    }
    
    @Override
    public MinetraNode nextNode() throws XPathException {
        //step one forward
        currentNode = (MinetraNode)currentNode.getNextSibling();
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            if ( type == 3 ) {
                if (cType == 3 || cType == 4) {
                    //match found
                    count++;
                    break;
                }
            }
            else if (cType == type) {
                //match found
                count++;
                break;
            }
            //step forward
            currentNode = (MinetraNode)currentNode.getNextSibling();
        }
        return currentNode;
    }
    
    @Override
    public int lastPosition() throws XPathException {
        // A cachedIndex of -1 means the matches are not yet counted; once set, the total is reused
        // however the iterator has moved.
        if(cachedIndex!=-1) return cachedIndex;
        cachedIndex=0;
        MinetraNode cNode;
        
        if(contextNode.getNodeType() == 2 ||
                contextNode.getNodeType() == 202) {
        }
        else if(contextNode.equals(rootNode)) {
            //nothing
        }
        else {
            // Counting always starts at the context node, not at currentNode; e.g. following
            // siblings text, CDATA, element with type 3 give 2.
            for(cNode = (MinetraNode)contextNode.getNextSibling(); cNode != null; cNode = (MinetraNode)cNode.getNextSibling()) {
            
                short cType = cNode.getNodeType();
                if ( type == 3 ) {
                    if (cType == 3 || cType == 4) 
                        cachedIndex++;
                }
                else if (cType == type) 
                    cachedIndex++;
            }
        }
        return cachedIndex;
    }
    
    @Override
    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone is built from the type alone.
        return new SiblingNodeIterator(type);
    }
}
