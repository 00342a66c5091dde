/*
 * Iterates the in-scope namespace nodes of the context node. It gathers namespace nodes from the
 * context element and each ancestor element up to the first node of type 9, then keeps only the
 * first node for each name. firstMatch builds that list and the cursor that nextNode continues
 * from, so firstMatch must run before nextNode. Nodes are returned only when the iterator's type
 * is 202; for any other type both methods drain the cursor and return null, and lastPosition
 * reports zero.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

public class NamespaceNodeTypeIterator extends TypedExpression {
  /**
   * Rebuilt on every firstMatch and not serialized; a clone starts with neither a list nor a
   * cursor.
   */
  private transient Vector namespaces;
  private transient Iterator namespaceCursor;

  //------------------------------------------------------------------------------------
  public NamespaceNodeTypeIterator(short type) throws XPathException{
    super(type);
  }

  //------------------------------------------------------------------------------------
  private boolean containsNamespace(NamespaceNode node, Vector namespaces) throws XPathException{
    // Does the vector already contain an element with the supplied namespace (i.e. the same local
    // name) as the supplied node ?
    Iterator iterator= namespaces.iterator();
    while (iterator.hasNext()){
      NamespaceNode cNode= (NamespaceNode)iterator.next();
      // Nodes without a name count as duplicates of each other, so at most one unnamed namespace
      // node survives.
      if(cNode.getNodeName()!=null){
        if (cNode.getNodeName().equals(node.getNodeName())){
          return true;
        }
      }
      else{
        if (node.getNodeName()==null){
          return true;
        }
      }
    }
    return false;
  }

  //------------------------------------------------------------------------------------
  /** Collects the namespace nodes of the context node and its ancestors, without duplicates. */
  private Vector collectNamespaces() throws XPathException{
    Vector newList= new Vector();
    Vector allNamespaceNodes= new Vector();

    MinetraNode node= null;
    // Attribute nodes and node bookmarks are dereferenced to the node they refer to.
    if (contextNode.getNodeType()== 301){
      node= contextNode.getNodeRef();
    }
    else if (contextNode.getNodeType()== 302){
      node= contextNode.getPosition().getNodeRef();
    }
    else{
       node=contextNode;
    }
    // Precondition: the parent chain reaches a node of type 9, since that is the loop's only exit.
    while (node.getNodeType()!= 9){
      if (node.getNodeType()== 1){
        Iterator iterator= ((ElementImpl) node).getNamespaceNodes();
        while(iterator.hasNext()){
          // Appending keeps the walk's order, so the nearest declaration of a prefix wins.
          allNamespaceNodes.add(iterator.next());
        }
      }
      node=node.getNavigationParent();
    }

    // Now remove the duplicates
    Iterator allIterator= allNamespaceNodes.iterator();
    // For example, an element declaring a and b under a parent declaring a and c gives [a, b, a,
    // c], which is reduced here to [a, b, c], keeping the element's own a.
    while (allIterator.hasNext()){
      node= (MinetraNode)allIterator.next();
      if (!containsNamespace((NamespaceNode)node, newList)){
        newList.add(node);
      }
    }
    return newList;
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  //------------------------------------------------------------------------------------
  public MinetraNode firstMatch() throws XPathException {
    count= 0;
    namespaces= collectNamespaces();
    namespaceCursor= namespaces.iterator();
    while (namespaceCursor.hasNext()){
      currentNode= (MinetraNode)namespaceCursor.next();
      if (type==202){
        count++;
        return currentNode;
      }
    }
    currentNode=null;
    return currentNode;
  }

  //------------------------------------------------------------------------------------
  public MinetraNode nextNode() throws XPathException {
    while (namespaceCursor.hasNext()){
      currentNode= (MinetraNode)namespaceCursor.next();
      if (type==202){
        count++;
        return currentNode;
      }
    }
    currentNode=null;
    return currentNode;
  }

  //------------------------------------------------------------------------------------
  public int lastPosition() throws XPathException {
    if (cachedIndex != -1){
      return cachedIndex;
    }
    if (type != 202){
      cachedIndex=0;
    }
    else{
      Vector uList= collectNamespaces();
      // Counts by rebuilding the list, so it does not depend on firstMatch having run; the -1
      // check above makes later calls reuse this count.
      cachedIndex=uList.size();
    }

    return cachedIndex;
  }

  //------------------------------------------------------------------------------------
  public NodeIteratorBase cloneIterator() throws XPathException {
     return new NamespaceNodeTypeIterator(type);
  }

}
