/*
 * Raw ArrayList that can wrap itself in an ObjectSequenceIterator.
 */
package minetra;

import java.util.ArrayList;

public class SequenceList extends ArrayList {

    public ObjectSequenceIterator toSequence() {
        return new ObjectSequenceIterator(this);
    }
}
