package minetra;

/**
 * child::name: the first child element of the name (MinetraNode.getFirstChildElementNamed with the local-name and
 * namespace codes), then each next sibling element of the same name (getNextSameNameSibling).
 */
public class NamedNodeIterator extends NameEntry {
  public NamedNodeIterator(PrefixedName name) throws XPathException {
    super(name);
  }

  //------------------------------------------------------------------------------------
  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  //------------------------------------------------------------------------------------
  public MinetraNode firstMatch() throws XPathException {
    // Sets the local-name and namespace codes from the context's name base; this must happen before
    // getFirstChildElementNamed uses them.
    assignNameIds(contextNode.getNameBase());
    count= 0;
    currentNode= (MinetraNode) contextNode.getFirstChildElementNamed(nameLocalCode, nameUriCode);

    if (currentNode != null) count++;
    return currentNode;
  }

  //------------------------------------------------------------------------------------
  public MinetraNode nextNode() throws XPathException {
    // Steps to the next sibling element of the same name. Callers must stop once null is returned,
    // because currentNode is then null.
    currentNode=(MinetraNode)currentNode.getNextSameNameSibling();
    if(currentNode!=null){
      count++;
    }
    return currentNode;
  }

  //------------------------------------------------------------------------------------
  public int lastPosition() throws XPathException {
    if (cachedIndex != -1){
      return cachedIndex;
    }

    // Counts the same chain as iteration: the first child of that name and each next sibling of
    // the same name. The codes are computed directly, so firstMatch need not run first.
    int npfCode=contextNode.getNameBase().codeFor(name.getLocalName());
    int nnsCode=contextNode.getNameBase().codeFor(name.getNamespaceUri());
    cachedIndex= 0;
    for (MinetraNode cNode= (MinetraNode)contextNode.getFirstChildElementNamed(npfCode,nnsCode); cNode!=null;
          cNode=(MinetraNode)cNode.getNextSameNameSibling())
    {
        cachedIndex++;
    }
    return cachedIndex;
  }

  //------------------------------------------------------------------------------------
  public NodeIteratorBase cloneIterator() throws XPathException {
     return new NamedNodeIterator(name);
  }
}
