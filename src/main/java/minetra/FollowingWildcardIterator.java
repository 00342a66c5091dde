/*
 * Walks the nodes after the context node in document order, staying below rootNode, and yields
 * only elements. startNode finds where the walk begins, and the private nextNode(MinetraNode)
 * steps to the document-order successor. firstMatch, nextNode and lastPosition filter that walk
 * down to element nodes. count holds the 1-based position of the current match, and cachedIndex
 * holds the total, computed once.
 */
package minetra;

import org.w3c.dom.Node;

public class FollowingWildcardIterator extends NodeIteratorBase {

public FollowingWildcardIterator() throws XPathException {
 }

//Get the first node that matches the expression.
    public MinetraNode firstNode() throws XPathException {
         return  firstMatch();
    }

private MinetraNode startNode() throws XPathException {
        MinetraNode cNode=contextNode;

        // A context equal to rootNode has nothing after it inside the bounds, so the iteration is
        // empty.
        if (cNode.equals(rootNode)){
            return null;
        }

        // Context nodes of types 301, 302, attributes and type 202 are first mapped to another
        // node, and the start is found from that node; an attribute comes before its element's
        // children, so its start is the first of them.
        if (contextNode.getNodeType()== 301){
           cNode = contextNode.getNodeRef();
        }
        else if (cNode.getNodeType()==302){
          cNode = contextNode.getPosition().getNodeRef();
        }
        else if (cNode.getNodeType()==Node.ATTRIBUTE_NODE){
                 cNode = (MinetraNode) ((AttrImpl) cNode).getOwnerElement();
                 if (cNode.hasChildNodes()) return (MinetraNode) cNode.getFirstChild();
        }
        else if  (cNode.getNodeType() == 202) {
               cNode = (MinetraNode)cNode.getParentNode();
        }

        // Climbs until it finds a node with a next sibling. For example, if context A has no next
        // sibling and its parent P has next sibling Q, the start is Q, and A's own descendants are
        // skipped.
        while (!cNode.equals(rootNode)) {
            if (cNode.getNextSibling() != null)
                return (MinetraNode) cNode.getNextSibling();
            else
                cNode=cNode.getParentWithin(rootNode);
        }
        return null;

}

public MinetraNode firstMatch() throws XPathException{

            count=0;
            currentNode=startNode();
            while (currentNode !=null){
               if (currentNode.getNodeType()==Node.ELEMENT_NODE){
                   count++;
                   break;
               }
               else{
                   currentNode=nextNode(currentNode); 
               }
            }
          return currentNode;
  }

//Get the next node that matches the expression.
public MinetraNode nextNode() throws XPathException{
           currentNode=nextNode(currentNode);
           while (currentNode !=null){
               if (currentNode.getNodeType()==Node.ELEMENT_NODE){
                   // count rises by one for each element returned, so it is 1 after firstMatch and
                   // equals the element's position after each successful nextNode.
                   count++;
                   break;
               }
               else{
                 currentNode=nextNode(currentNode); 
               }
            }
           return currentNode;
}

//Get the index of the last match in the current context.
        public int lastPosition() throws XPathException {
            // -1 marks the total as not yet computed; once it is set, later calls reuse it without
            // walking again.
            if (cachedIndex != -1){
                return cachedIndex;
            }
            MinetraNode cNode=null;
            cachedIndex=0;
            
            cNode=startNode();
            while (cNode != null){
                if (cNode.getNodeType()==Node.ELEMENT_NODE){
                     cachedIndex++;
                }
                cNode=nextNode(cNode);
            }
            
            return cachedIndex;
        }

private MinetraNode nextNode(MinetraNode aNode) throws XPathException {
    
    // Descends first, then tries the next sibling of the node or of its nearest ancestor below
    // rootNode; reaching rootNode ends the walk with null.
    if (aNode.hasChildNodes()){
                   return (MinetraNode)aNode.getFirstChild();
    }

    while (!aNode.equals(rootNode)) {
                    if (aNode.getNextSibling() != null)
                        return (MinetraNode) aNode.getNextSibling();
                    else
                        aNode=aNode.getParentWithin(rootNode);
               }
    return null;
}
      public NodeIteratorBase cloneIterator( ) throws XPathException {
        return new FollowingWildcardIterator();
    }
}
