/*
 * Wraps a source sequence and returns its values sorted and/or without duplicates, driven by a
 * state machine in nextValue. The constructor starts in state 0 (sort and deduplicate) or state 1
 * (deduplicate only). On the first call the source's flags, read after its first value, pick a
 * strategy: drain everything into a SplayTree, drop consecutive repeats, filter through a hash
 * set, or pass values straight through. Once the end is seen, the state becomes 7 and resultFlags
 * becomes 15. getFlags reports the source flags ORed with resultFlags.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.HashSet;

public class NodeSetResultIterator extends SequenceResult
{
    private final SequenceResult source;
    /**
     * Holds 0 to 7, one per case in nextValue; 7 is terminal and keeps returning null.
     */
    private int state;
    private XPathValue lastValue;
    private SplayTree unionIterator;
    private HashSet<XPathValue> seen;

    // property bits added to those of the source
    private int resultFlags;


    public NodeSetResultIterator(QueryContext context, boolean shouldDedup, SequenceResult source)
    {
        super(context);

        if (shouldDedup) {
            state = 0;
            // With deduplication the result adds bit values 1 and 2; without it, only 1.
            resultFlags = 3;
        } else {
            state = 1;
            resultFlags = 1;
        }

        this.source = source;
    }

    public XPathValue nextValue() {
        for (;;) {
            switch (state) {
            case 0: {
                // Ordered: sort the source values unless they are already disjunctive
                XPathValue first_val = source.nextValue();

                if (first_val == null) {
                    state = 7;
                    resultFlags = 15;
                    return null;
                }
                // Read after the first value is fetched, so the flags reflect the source at that
                // point.
                int flags = source.getFlags();
                if ((flags & 2) == 0) {
                    // A lone value is returned at once, and state 2 then ends the sequence without
                    // building a tree.
                    XPathValue second_val = source.nextValue();

                    if (second_val == null) {
                        state = 2;
                        resultFlags = 15;
                        return first_val;
                    } else {
                        // Every remaining source value is added before anything is returned, so
                        // state 3 only has to remove from the tree.
                        unionIterator = new SplayTree();
                        unionIterator.add(first_val);
                        unionIterator.add(second_val);
                        for (;;) {
                            XPathValue val = source.nextValue();
                            if (val == null)
                                break;
                            else
                                unionIterator.add(val);
                        }
                        state = 3;
                        return unionIterator.removeFirst();
                    }
                } else {
                    // Otherwise
                    if ((flags & 1) == 0) {
                        // Source flags with bit 2 set and bit 1 clear: remember this value so
                        // state 4 can skip its repeats.
                        lastValue = first_val;
                        state = 4;
                    } else {
                        state = 5;
                    }
                    return first_val;
                }
            }
            case 1: {
                // Unordered: remove duplicates without sorting
                XPathValue val = source.nextValue();
                if (val == null) {
                    state = 7;
                    resultFlags = 15;
                    return null;
                }

                int flags = source.getFlags();
                // Bit 1 set means pass-through (state 5). Bit 2 alone means repeats are adjacent
                // (state 4). Neither bit means a hash set must track every value seen (state 6).
                if ((flags & 1) == 0) {
                    if ((flags & 2) == 0) {
                        if (seen == null) {
                            seen = new HashSet<XPathValue>();
                        } else {
                            // The set is reused and cleared rather than reallocated.
                            seen.clear();
                        }
                        seen.add(val);
                        state = 6;
                    } else {
                        lastValue = val;
                        state = 4;
                    }
                } else {
                    state = 5;
                }
                return val;
            }
            case 2: {
                // single value already returned, end of sequence
                state = 7;
                return null;
            }
            case 3: {
                // return the remaining values from the sorted tree
                return unionIterator.removeFirst();
            }
            case 4: {
                // filter consecutive duplicates
                XPathValue val;
                do {
                    val = source.nextValue();
                } while (lastValue.equals(val));
                lastValue = val;
                if (val == null)
                    state = 7;
                return val;
            }
            case 5: {
                // just passthrough.
                return source.nextValue();
            }
            case 6: {
                // filter duplicates with a hash set
                XPathValue dupeValue;
                do {
                    dupeValue = source.nextValue();
                    if (dupeValue == null) {
                        // The set is emptied at the end of the sequence so the seen values are not
                        // kept.
                        seen.clear();
                        state = 7;
                        return null;
                    }
                } while (!seen.add(dupeValue));
                return dupeValue;
            }
            case 7: {
                // end of sequence already reached
                return null;
            }
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Illegal state " + state + " in NodeSetResult");
            }
        }
    }

    public long count() {
        int flags = source.getFlags();
        // When the source flags have bit 1 set, the source's own count is returned; otherwise the
        // inherited count is used.
        if ((flags & 1) == 0) {
            //we dont know enough to know how many results this will generate
            return super.count();
        } else {
            return source.count();
        }
    }

    public int getFlags()
    {
        int flags = source.getFlags();
        // resultFlags grows to 15 once the end has been reached, so the reported flags can change
        // during iteration.
        return flags | resultFlags;
    }

}
