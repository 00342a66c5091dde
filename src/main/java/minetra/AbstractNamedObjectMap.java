/*
 * Provides the lookup, index and length parts of ASNamedObjectMap over a Hashtable that a subclass
 * supplies through getItems, while setNamedItem and removeNamedItem pass straight to the
 * subclass's addItem and removeItem. A null table reads as empty for lookups and indexing.
 */
package minetra;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

public abstract class AbstractNamedObjectMap implements ASNamedObjectMap {

  public abstract Hashtable<String, ASObject> getItems();

  public abstract ASObject removeItem(String name);

  public abstract ASObject addItem(ASObject item);

  public ASObject getNamedItem(String name) {
    Hashtable<String, ASObject> items = getItems();
    if (items != null)
      return items.get(name);
    return null;
  }

  public ASObject setNamedItem(ASObject newItem) throws DOMException {
    return addItem(newItem);
  }

  public ASObject removeNamedItem(String name) throws DOMException {
    return removeItem(name);
  }

  public ASObject item(int index) {
    Hashtable<String, ASObject> items = getItems();
    if (items != null) {
      if (index >= 0 && index < items.size()) {
        // Position follows the table's enumeration order, which Hashtable does not tie to
        // insertion order; for index 2 nextElement runs three times and the third value is
        // returned.
        Enumeration elements = items.elements();
        ASObject result = (ASObject)elements.nextElement();
        for (int i = 0; i < index; i++) {
          result = (ASObject)elements.nextElement();
        }
        return result;
      }
    }
    return null;
  }

  public int getLength() {
    Hashtable<String, ASObject> items = getItems();
    if (items != null)
      return items.size();
    // A null table reports -1 here rather than 0, unlike the lookups above, which just return
    // null.
    return -1;
  }

}
