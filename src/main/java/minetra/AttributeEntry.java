/*
 * Exposes one attribute slot of a page as a Map.Entry with string key and value. Writing the value
 * goes through the owning library node, so its indexes stay consistent with the stored value.
 */
package minetra;

import java.util.Map;

public final class AttributeEntry extends AbstractKeyValue
                                  implements Map.Entry
{
  
  public AttributeEntry(PageHandle handle, int ix)
  {
    super(handle,ix);
  }

  public String getEntryKey()
  {
    return getKeyString();
  }

  public String getEntryValue()
  {
    return getValueString();
  }

  /**
   * The entry is removed from the node's indexes under the old value and re-added under the new
   * one. Changing the value between these two calls keeps the index entries from pointing at a
   * stale value.
   */
  public String setValueLocked(AbstractLibraryNode node, String newValue)
  {
    node.updateIndexes(this,false);
    String oldValue = getEntryValue();
    setValueString(newValue);
    node.updateIndexes(this,true);
    return oldValue;
  }
  
  public String updateValue(String newValue)
  {
    AbstractLibraryNode node = getOwnerLibraryNode();
    // When the flag is set, the change is bracketed by beginUpdate and endUpdate. The finally
    // block ends the update even if the write throws.
    if(getFlagValue()) {
      node.beginUpdate();
      try {
        return setValueLocked(node, newValue);
      } finally {
        node.endUpdate();
      }
    } else {
      return setValueLocked(node, newValue);
    }
  }

  /**
   * Map.Entry rules: getEntryKey() acts as the key and getEntryValue() as the value; a null value
   * equals only null.
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof Map.Entry) {
      Map.Entry other = (Map.Entry) obj;
      if(getEntryKey().equals(other.getKey())) {
        Object value1 = getEntryValue();
        Object value2 = other.getValue();
        if(value1 == null) return value2 == null;
        return value1.equals(value2);
      }
    }
    return false;
  }

  /**
   * XORs the key and value hashes as Map.Entry requires, treating a null value as 0, so entries
   * equal under equals hash alike.
   */
  public int hashCode()
  {
    Object value = getEntryValue();
    return getEntryKey().hashCode() ^ (value == null ? 0 : value.hashCode());
  }

  public Object getKey()
  {
    return getEntryKey();
  }
  
  public Object getValue()
  {
    return getEntryValue();
  }

  /**
   * A value that is not a String fails the cast with ClassCastException.
   */
  public Object setValue(Object newValue)
  {
    return updateValue((String)newValue);
  }
    
};
