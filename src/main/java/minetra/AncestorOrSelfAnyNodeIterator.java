package minetra;

import java.util.Iterator;
import java.util.Vector;

/**
 * Collects the context node and every node getParentWithin reaches from it within rootNode, then
 * yields them in reverse of that walk.
 */
public class AncestorOrSelfAnyNodeIterator extends NodeIteratorBase {
  
  private transient Vector stack;
  private transient Iterator iterator;

  public AncestorOrSelfAnyNodeIterator() throws XPathException {
  }

  //Get the first node that matches the expression.
  public MinetraNode firstNode() throws XPathException {
    return  firstMatch();
  }
  
  public MinetraNode firstMatch() throws XPathException {
    stack=new Vector();
    MinetraNode cNode=null;
    if (contextNode.getNodeType()== 301){
      cNode = contextNode.getNodeRef();
    }
    else if (contextNode.getNodeType()==302){
      cNode = contextNode.getPosition().getNodeRef();
    }
    else{
      cNode=contextNode;
    }
    while (cNode !=null){
      
      // Inserting at index 0 reverses the walk: visiting a, b, c leaves the vector as c, b, a.
      stack.insertElementAt(cNode,0);  // Elements are added to the stack 
      //assuming the chances of new nodes being added next to the current node is more
      cNode=cNode.getParentWithin(rootNode);
    }

    // count stores the stack size
    count=0;
    iterator=stack.iterator();
    currentNode=null;
    if (iterator.hasNext()){
      currentNode=(MinetraNode)iterator.next();
    }
    if (currentNode !=null){
      // count starts at the total and nextNode lowers it by one per step, so three nodes give 3,
      // 2, 1.
      count=stack.size(); 
    }
    return currentNode;
  }
  
  //Get the next node that matches the expression.
  public MinetraNode nextNode() throws XPathException {
    // The iterator exists only after firstMatch, so firstMatch must run before nextNode.
    if (iterator.hasNext()){
      currentNode=(MinetraNode)iterator.next();
      // rest count to reflect the size of the stack decreasing as the elements are taken out 
      count--;
      return currentNode;
    }
    else{
      currentNode=null;
    }
    return currentNode;
  }
  
  //Get the index of the last match in the current context.
  public int lastPosition() throws XPathException {
    if (cachedIndex != -1){
      return cachedIndex;
    }
    MinetraNode cNode=null;
    cachedIndex=0;
    
    // Counts the same walk as firstMatch, including the context node and every node type, so it
    // equals the vector size.
    if (contextNode.getNodeType()== 301){
      cNode = contextNode.getNodeRef();
    }
    else if (contextNode.getNodeType()==302){
      cNode = contextNode.getPosition().getNodeRef();
    }
    else{
      cNode=contextNode;
    }
    while(cNode != null){
      cachedIndex++;
      cNode=cNode.getParentWithin(rootNode);
    }
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator( ) throws XPathException {
    return new AncestorOrSelfAnyNodeIterator();
  }
}
