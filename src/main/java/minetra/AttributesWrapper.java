/*
 * Presents an element's attributes through the NamedNodeMap interface, using its own list that is
 * filled once when the wrapper is built. Index access, getLength and namespace lookup all read
 * that list. setNamedItemNS appends to the list, so the element's own attribute map is never
 * changed by this class, and changes made to the element later are not seen here. The remaining
 * NamedNodeMap methods throw a MinetraException with an internal error code.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>A NamedNodeMap over a copy of the attribute list of an Element, so that XPath axes can be
 * used on attribute nodes.
 *
 * <p>Only item access, namespace lookup and adding new attributes with setNamedItemNS are
 * supported; setNamedItemNS rejects attributes that are already in this map.
 */
public class AttributesWrapper implements NamedNodeMap
{

  /**
   * The element whose attribute map was copied; it is read only in the constructor.
   */
  private Element owner;

  private ArrayList<Node> items;

  public AttributesWrapper(Element elem)
  {
    owner = elem;
    items = new ArrayList<Node>();
    NamedNodeMap attributes = owner.getAttributes();
    int length = attributes.getLength();
    // References are copied in the element's index order, so item(i) here gives the same attribute
    // as the element's item(i) until setNamedItemNS appends more.
    for (int i = 0; i < length; i++)
    {
      items.add(attributes.item(i));
    }
  }

  public Node item(int index)
  {
    // An index out of range, including a negative one, gives null rather than an exception, as
    // NamedNodeMap item does.
    if (index >= 0 && index < items.size())
    {
      return (Node)items.get(index);
    }
    else
    {
      return null;
    }
  }

  public int getLength()
  {
    return items.size();
  }

  public Node getNamedItemNS(String namespaceURI, String localName)
  {
    Iterator<Node> attrList = items.iterator();
    while (attrList.hasNext())
    {
      Attr attr = (Attr)attrList.next();
      // A null namespace matches only an attribute whose namespace is also null; when several
      // items match, the first in list order is returned.
      if (equalNullable(namespaceURI, attr.getNamespaceURI()) && equalNullable(localName, attr.getLocalName()))
      {
        return attr;
      }
    }
    return null;
  }

  public int indexOfAttr(Attr attr)
  {
    if (attr != null)
    {
      for (int i = 0; i < items.size(); i++)
      {
        if (items.get(i).equals(attr))
        {
          return i;
        }
      }
    }
    return -1;
  }

  private boolean equalNullable(String first, String second)
  {
    if (first == null)
    {
      return second == null;
    }
    else
    {
      return first.equals(second);
    }
  }

  public Node setNamedItemNS(Node node) throws DOMException
  {
    // The node must be an Attr because of the cast. A duplicate is found with equals against the
    // items already held, not by namespace and name. A new node is appended at the end, and null
    // is returned because no node is ever replaced.
    if (indexOfAttr((Attr)node) != -1)
    {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attribute " + node + " already exists");
    }
    else
    {
      items.add(node);
    }
    return null;
  }

  // CHECKSTYLE OFF

  public Node getNamedItem(String name)
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
  }

  public Node setNamedItem(Node node) throws DOMException
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
  }

  public Node removeNamedItem(String name) throws DOMException
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
  }

  public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
  }

  // CHECKSTYLE ON

}
