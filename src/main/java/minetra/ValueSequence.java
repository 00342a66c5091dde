/*
 * Holds a sequence either as one value or as a collection; valueIterator uses singleValue when it
 * is set, otherwise values, and yields nothing when both are null.
 */
package minetra;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class ValueSequence {

    public short type;

    public int position;

    public XPathValue singleValue;

    public Collection<XPathValue> values;

    public Iterator<XPathValue> valueIterator() {
        if (singleValue == null) {
            if (values == null) return EmptyCollections.emptyIterator();
            return values.iterator();
        }
        return Collections.singleton(singleValue).iterator();
    }

}
