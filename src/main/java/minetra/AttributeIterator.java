/*
 * Walks the attributes of the context node one at a time, returning them only when the iterator's
 * type is 2 and otherwise yielding nothing. firstMatch fetches the attribute map and resets the
 * index and count, and nextNode resumes from the stored index, so firstMatch must run first.
 * lastPosition counts the attributes separately and caches the result in cachedIndex.
 */
package minetra;

import org.w3c.dom.NamedNodeMap;

/**
 * This iterator will iterate over the attributes of the context node.
 */
public class AttributeIterator extends TypedExpression {

  /**
   * Set by firstMatch and reused by nextNode, so the walk is tied to the map read at its start.
   */
  private transient NamedNodeMap attributes;
  private int currentIndex;

  public AttributeIterator(short type) throws XPathException {
    super(type);
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();

  }

  public MinetraNode firstMatch() throws XPathException {
    count = 0;
    currentIndex = 0;
    attributes = contextNode.getAttributes();
    if (attributes == null) {
      currentNode = null;
      return currentNode;
    }
    for (int i = 0; i < attributes.getLength(); i++) {
      currentIndex = i;
      currentNode = (MinetraNode)attributes.item(i);
      // Type does not vary per attribute, so with three attributes and type 2 firstMatch returns
      // item(0) and nextNode then gives item(1), item(2) and null.
      if (type == 2) {
        count++;
        return currentNode;
      }
    }
    currentNode = null;
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException {
    for (int i = currentIndex + 1; i < attributes.getLength(); i++) {
      currentIndex = i;
      currentNode = (MinetraNode)attributes.item(i);
      if (type == 2) {
        count++;
        return currentNode;
      }
    }
    currentNode = null;
    return currentNode;
  }

  public int lastPosition() throws XPathException {
    if (cachedIndex != -1) {
      return cachedIndex;
    }

    cachedIndex = 0;
    // Reads the map afresh rather than the field, so this count does not depend on firstMatch
    // having run.
    NamedNodeMap map = contextNode.getAttributes();
    if (map == null) {
      cachedIndex = 0;
    } else if (type == 2) {
      cachedIndex = map.getLength();
    } else {
      cachedIndex = 0;
    }
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new AttributeIterator(type);
  }

}
