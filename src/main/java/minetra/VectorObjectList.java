package minetra;

import java.util.Vector;

import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

public abstract class VectorObjectList
    implements ASObjectList {
    public ASObject item(int index) {
        Vector<? extends ASObjectNode> nodes = getItems();
        if (nodes == null || index < 0 || index >= nodes.size())
            return null;
        return nodes.elementAt(index);
    }

    public int getLength() {
        Vector<? extends ASObjectNode> nodes = getItems();
        if (nodes != null) {
            return nodes.size();
        }

        // A null item vector gives length 0, and item() then returns null for every index.
        return 0;
    }

    public abstract Vector<? extends ASObjectNode> getItems();
}
