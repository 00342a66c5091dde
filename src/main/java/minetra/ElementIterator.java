/*
 * Finds the elements that come after the context node and outside its subtree, staying within
 * rootNode, whose local name and namespace codes equal those of the iterator's name. The codes
 * come from a node's name base. When the walk leaves a MinetraLibraryChildIf node that does not
 * lock with its parent, the codes are looked up again from the next node's name base.
 * findStartNode picks where the walk begins and successor steps through the tree in preorder.
 * firstMatch, nextNode and lastPosition all share this walk.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

public class ElementIterator extends NameEntry {

  public ElementIterator(PrefixedName name) throws XPathException {
    super(name);
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  private MinetraNode findStartNode() throws XPathException {
    MinetraNode cNode = contextNode;

    // A context equal to rootNode has nothing after it inside the root, so the walk is empty.
    if (cNode.equals(rootNode))
      return null;

    // Type 301 and 302 contexts are replaced by the node they refer to, and type 202 by its
    // parent, before walking forward. An attribute (DOM type 2) comes before its owner element's
    // children, so it starts at the first of them, else walks forward from the owner.
    if (contextNode.getNodeType() == 301)
      cNode = contextNode.getNodeRef();
    else if (cNode.getNodeType() == 302)
      cNode = contextNode.getPosition().getNodeRef();
    else if (cNode.getNodeType() == 2)
      cNode = (MinetraNode) ((AttrImpl) cNode).getOwnerElement();
    else if (cNode.getNodeType() == 202)
      cNode = (MinetraNode)cNode.getParentNode();
    if (contextNode.getNodeType() == 2 && cNode.hasChildNodes())
      return (MinetraNode) cNode.getFirstChild();

    // The walk climbs ancestors until one has a next sibling; reaching rootNode ends the search,
    // so no node outside rootNode is visited.
    while (!cNode.equals(rootNode)) {
      if (cNode.getNextSibling() != null)
        return (MinetraNode)cNode.getNextSibling();
      else
        cNode = cNode.getParentWithin(rootNode);
    }
    return null;
  }

  public MinetraNode firstMatch() throws XPathException {
    count = 0;
    currentNode = findStartNode();
    // The name is translated into codes of the start node's name base, and the match test below
    // compares against them.
    if (currentNode != null)
      assignNameIds(currentNode.getNameBase());
    while (currentNode != null) {
      if (currentNode.getNodeType() == 1
          && ((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode
          && ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
        // count becomes 1 at the first match, and nextNode adds one for each further match.
        count++;
        break;
      } else {
        MinetraNode oldNode = currentNode;
        currentNode = successor(currentNode);
        if (currentNode != null && 
            oldNode instanceof MinetraLibraryChildIf &&
            !((MinetraLibraryChildIf)oldNode).locksWithParent())
          assignNameIds(currentNode.getNameBase());
      }
    }
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException {
    MinetraNode oldNode = currentNode;
    // The walk resumes from the previous match, so that match's descendants are searched too.
    currentNode = successor(currentNode);
    if (currentNode != null && 
        oldNode instanceof MinetraLibraryChildIf &&
        !((MinetraLibraryChildIf)oldNode).locksWithParent())
      assignNameIds(currentNode.getNameBase());
    while (currentNode != null) {
      if (currentNode.getNodeType() == 1
          && ((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode
          && ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
        count++;
        break;
      } else {
        oldNode = currentNode;
        currentNode = successor(currentNode);
        if (currentNode != null && 
            oldNode instanceof MinetraLibraryChildIf &&
            !((MinetraLibraryChildIf)oldNode).locksWithParent())
          assignNameIds(currentNode.getNameBase());
      }
    }
    return currentNode;
  }

  public int lastPosition() throws XPathException {
    if (cachedIndex != -1) {
      return cachedIndex;
    }

    // Local codes are used here instead of the fields, so counting leaves nameLocalCode and
    // nameUriCode as firstMatch or nextNode set them.
    int localCode = 0;
    int nsCode = 0;

    // For example, if three matching elements follow the context, cachedIndex ends at 3 and later
    // calls return it directly.
    cachedIndex = 0;
    MinetraNode cNode = findStartNode();
    if (cNode != null) {
      localCode = cNode.getNameBase().codeFor(name.getLocalName());
      nsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
    }
    while (cNode != null) {
      if (cNode.getNodeType() == 1
            && ((ElementImpl) cNode).getLocalNameCode() == localCode
            && ((ElementImpl) cNode).getNamespaceCode() == nsCode) {
        cachedIndex++;
      }
      MinetraNode oldNode = cNode;
      cNode = successor(cNode);
      if (cNode != null && 
          oldNode instanceof MinetraLibraryChildIf &&
          !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        localCode = cNode.getNameBase().codeFor(name.getLocalName());
        nsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
      }
    }
    return cachedIndex;
  }

  private MinetraNode successor(MinetraNode aNode) throws XPathException {
    // Preorder step: the first child if there is one, otherwise the next sibling of the node or of
    // its nearest ancestor below rootNode.
    if (aNode.hasChildNodes())
      return (MinetraNode)aNode.getFirstChild();
    while (!aNode.equals(rootNode)) {
      if (aNode.getNextSibling() != null)
        return (MinetraNode)aNode.getNextSibling();
      else
        aNode = aNode.getParentWithin(rootNode);
    }
    return null;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new ElementIterator(name);
  }

}
