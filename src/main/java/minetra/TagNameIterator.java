/*
 * Walks the elements below the context node whose namespace URI and local name match name, using a
 * tree walker obtained from the DOM node and counting each node returned.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

/**
 * Iterates over the elements below the context node that match a namespace name.
 */
public class TagNameIterator extends NamedNodeIterator  {

  private transient MinetraTreeWalkerIf treeWalker;

  public TagNameIterator(PrefixedName ns) throws XPathException {
    super(ns);
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  /**
   * Sets treeWalker, which nextNode then advances, so this must be called before nextNode.
   */
  public MinetraNode firstMatch() throws XPathException {
    count=0;
    // node types 301 and 302 have no matching elements
    if(contextNode.getNodeType()==301
        || contextNode.getNodeType()==302){
      currentNode=null;
    }else{
      currentNode=contextNode;
      final DomNode root=(DomNode)currentNode;
      treeWalker = root.getElementsByTagNameWalkerNS(name.getNamespaceUri(),name.getLocalName());
      currentNode= (MinetraNode)treeWalker.firstNode();
      if(currentNode!=null){
        count++;
      }
    }
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException {
    currentNode=(MinetraNode) treeWalker.nextNode();
    if(currentNode!=null){
      count++;
    }
    return currentNode;
  }

  /**
   * Counts with a separate walker, so treeWalker keeps its position. Node types 301 and 302 count
   * as 0, and the result is cached in cachedIndex.
   */
  public int lastPosition() throws XPathException {
    if(cachedIndex!=-1){
      return cachedIndex;
    }
    cachedIndex=0;
    if(contextNode.getNodeType()==301
        || contextNode.getNodeType()==302){
    }else{
      MinetraNode cNode=contextNode;
      final MinetraTreeWalkerIf currentWalker;
      final DomNode root=(DomNode) cNode;
      currentWalker = root.getElementsByTagNameWalkerNS(name.getNamespaceUri(), name.getLocalName());
      for(cNode=(MinetraNode) currentWalker.firstNode(); cNode!=null; cNode= (MinetraNode) currentWalker.nextNode()){
        cachedIndex++;
      }
    }
    return cachedIndex;
  }


  /**
   * The clone keeps only name, so it needs a new context and a call to firstMatch before use.
   */
  public NodeIteratorBase cloneIterator() throws XPathException {
    return new TagNameIterator(name);
  }
}
