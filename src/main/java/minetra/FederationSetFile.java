/*
 * Maps nested federation-set names to file names held in a FederationSetDocument. backingMap reads
 * the document through the inherited readLocked and flattens its mapping entries into a new
 * HashMap. swapValue edits a document the caller passes in, replacing, removing or adding one
 * entry. It writes nothing out itself, so keeping or saving that document is left to the caller.
 */
package minetra;

import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.NestedFederationSetListType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final public class FederationSetFile extends LockedFile {
  public FederationSetFile(String filename) {
    super(filename);
  }

  public Map<String, String> backingMap() {
    FederationSetDocument document = this.readLocked();
    FederationSetType fs = document.getFederationSet();
    NestedFederationSetListType list = fs.getNestedFederationSetList();
    Map<String, String> map = new HashMap<String, String>();
    // A document without a nested list yields an empty map, and duplicate names keep the last
    // entry's file because put overwrites.
    if (list != null) {
      for (Mapping mapping : list.getNestedFederationSetList()) {
        map.put(mapping.getName(), mapping.getFile());
      }
    }
    return map;
  }

  /**
   * Returns the old file for key, or null if key was absent, and a null value removes the entry.
   * For example, with "a" mapped to "x", swapValue(doc, "a", null) removes it and returns "x".
   */
  public String swapValue(FederationSetDocument document, String key, String value) {
    FederationSetType fs = document.getFederationSet();
    NestedFederationSetListType list = fs.getNestedFederationSetList();
    // The list is created even when value is null, so a removal on a document without one leaves
    // an empty list behind.
    if (list == null) {
      list = fs.addNewNestedFederationSetList();
    }

    for (Iterator<Mapping> mappingIterator = list.getNestedFederationSetList().iterator(); mappingIterator.hasNext();) {
      Mapping mapping = mappingIterator.next();
      if (mapping.getName().equals(key)) {
        String oldValue = mapping.getFile();
        if (value == null) {
          mappingIterator.remove();
        } else {
          mapping.setFile(value);
        }
        // Only the first entry with this name is changed, and any later duplicates stay as they
        // are.
        return oldValue;
      }
    }
    if (value != null) {
      Mapping newmapping = list.addNewNestedFederationSet();
      newmapping.setName(key);
      newmapping.setFile(value);
    }
    return null;
  }
}
