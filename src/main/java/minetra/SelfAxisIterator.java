/*
 * Implements the self axis: the sequence holds the context node itself, or the node a bookmark
 * points to, when its node type matches the iterator's type, and is otherwise empty. firstMatch
 * yields that one node at most, nextNode always ends the sequence, and lastPosition repeats the
 * same test to give 1 or 0.
 */
package minetra;

public class SelfAxisIterator extends TypedExpression {
  public SelfAxisIterator(short type) throws XPathException {
    super(type);
  }

 //--------------------------------------------------------------------------------------
  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  //--------------------------------------------------------------------------------------
  public MinetraNode firstMatch() throws XPathException {
    count = 0;

    // A node bookmark is dereferenced to the node it points to.
    if (contextNode.getNodeType()== 302){
      currentNode= contextNode.getPosition();
    }
    else{
      currentNode=contextNode;
    }
    short cType= currentNode.getNodeType();
    // Only type 3 widens the match, to node types 3 and 4; every other type needs an exact match.
    if (type == 3){
      // text nodes include cdata sections
      if (cType == 3 || (cType == 4)){
        count++;
        return currentNode;
      }
    }
    else{
      if (cType ==type){
        count++;
        return currentNode;      
      }
    }
    currentNode=null;
    return currentNode;
  }

  //--------------------------------------------------------------------------------------
  public MinetraNode nextNode() throws XPathException {
    // The self axis never has a second node, so iteration ends after firstMatch.
    currentNode=null;
    return currentNode;
  }

  //--------------------------------------------------------------------------------------
  public int lastPosition() throws XPathException {
    MinetraNode cNode;
    // -1 marks a size not yet computed; later calls reuse the cached 0 or 1.
    if (cachedIndex != -1){
      return cachedIndex;
    }
    cachedIndex=0;
    // A node bookmark is dereferenced to the node it points to.
    if (contextNode.getNodeType()== 302){
      cNode= contextNode.getPosition();
    }
    else{
      cNode=contextNode;
    }
    short cType= cNode.getNodeType();
    if(type == 3){
      if (cType == 3 || (cType== 4)){
        cachedIndex=1;
      }
    }
    else{
      if (cType == type){
        cachedIndex=1;
      }      
    } 

    return cachedIndex;
  }

  //--------------------------------------------------------------------------------------
  public NodeIteratorBase cloneIterator() throws XPathException {
     return new SelfAxisIterator(type);
  }

}
