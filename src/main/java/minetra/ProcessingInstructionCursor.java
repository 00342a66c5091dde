package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Node Iterator for processing instructions
 */
public class ProcessingInstructionCursor extends NameEntry
{
  /**
   * Public constructor.
   *
   * @param   aValue The value of the processing instruction
   */
  public ProcessingInstructionCursor(String aValue) throws XPathException
  {
    super(aValue);
  }

  /**
   * Method that returns the first matching node
   * @return the first matching node
   */
  public MinetraNode firstNode() throws XPathException
  {
    return firstMatch();
  } // firstNode

  /**
   * This function returns the correct starting point for the
   * iterator. The starting point lies somewhere in between
   * the context node and the root.
   *
   * @return the starting point
   */
  private MinetraNode findStartNode() throws XPathException
  {
    MinetraNode cNode = contextNode;

    // If the context node is the root node, there can be no start node
    if (cNode.equals(rootNode))
    {
    	return null;
    }

    // Node types 301 and 302 are resolved through getNodeRef, attributes
    // through getOwnerElementImpl (starting at its first child, if it has one)
    // and nodes of type 202 through their parent.
    if (contextNode.getNodeType() == 301)
    {
      cNode = contextNode.getNodeRef();
    }
    else if (cNode.getNodeType() == 302)
    {
      cNode = contextNode.getPosition().getNodeRef();
    }
    else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      cNode = (MinetraNode) ((AttrImpl) cNode).getOwnerElement();
      if (cNode.hasChildNodes())
      {
        return (MinetraNode) cNode.getFirstChild();
      }
    }
    else if (cNode.getNodeType() == 202)
    {
      cNode = (MinetraNode)cNode.getParentNode();
    }

    // Walk up towards the root until a node with a next sibling is found.
    while (!cNode.equals(rootNode))
    {
      // The context node and its descendants are skipped: the start is a following sibling,
      // reached by stepping with getParentWithin until one exists.
      if (cNode.getNextSibling() != null)
      {
        return (MinetraNode) cNode.getNextSibling();
      }
      else
      {
        cNode = cNode.getParentWithin(rootNode);
      }
    }
    return null;
  } // findStartNode

  /**
   * Find and return the first matching node
   * @return the first matching node
   */
  public MinetraNode firstMatch() throws XPathException
  {
    // Restarts the count, so matchCount counts matches from the start node again.
    count = 0;

    // Find the special start node
    currentNode = findStartNode();

    // Find a node that matches
    while (currentNode != null)
    {
      // A node matches only as a processing instruction whose target equals value with quotes
      // removed; the comparison is case-sensitive.
      if (
          (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
          &&
          XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())
      )
      {
        count++;
        break;
      }
      currentNode = advance(currentNode);
    }
    return currentNode;
  } // firstMatch

  /**
   * Method to retrieve the next matching node
   * @return the next matching node
   */
  public MinetraNode nextNode() throws XPathException
  {
    // Needs an earlier firstMatch that returned a node, since current is advanced without a null
    // check.
    currentNode = advance(currentNode);
    while (currentNode != null)
    {
      if (
          (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
          &&
          XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) currentNode).getTarget())
      )
      {
        count++;
        break;
      }
      currentNode = advance(currentNode);
    }
    return currentNode;
  } // nextNode

  /**
   * Method to retrieve the final position
   * @return the final position
   */
  public int lastPosition() throws XPathException
  {
    // Most of the time, this result is already stored somewhere
    if (cachedIndex != -1)
    {
      return cachedIndex;
    }
    cachedIndex = 0;
    // Counts with a local node, so current and matchCount are left as they are; totalCount keeps
    // the result, and -1 means not yet counted.
    MinetraNode cNode = findStartNode();

    while (cNode != null)
    {
      if (
          (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
          &&
          XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())
      )
    {
      cachedIndex++;
    }
    cNode = advance(cNode);
  }
  return cachedIndex;
  } // lastPosition

  /**
   * Advances to the next node in document order, without leaving the subtree
   * of the root node.
   *
   * @param       aPis    Node to advance from
   * @return      The next node in the document, or null if there is no next node
   */
  private MinetraNode advance(MinetraNode aPis) throws XPathException
  {
    // Depth first: children, then the next sibling of this node or of a node reached by
    // getParentWithin; reaching rootNode ends the walk with null.
    if (aPis.hasChildNodes())
    {
      return (MinetraNode) aPis.getFirstChild();
    }
    else
    {
      while (!aPis.equals(rootNode))
      {
        if (aPis.getNextSibling() != null)
        {
          return (MinetraNode) aPis.getNextSibling();
        }
        else
        {
          aPis = aPis.getParentWithin(rootNode);
        }
      }
      return null;
    }
  } // advance

  /**
   * This method should return a clone of the current iterator
   *
   * @return      The cloned iterator
   */
  public NodeIteratorBase cloneIterator() throws XPathException
  {
    // The clone carries only value; the position of this cursor is not copied.
    return new ProcessingInstructionCursor(value);
  } // cloneIterator
}
