package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;

/**
 * A sequence of XPathValues, read one by one using the nextValue method.
 */
public abstract class SequenceResult {

    public QueryContext context;

    public SequenceResult(QueryContext context) {
        this.context = context;
    }

    /**
     * Returns the next item.
     * 
     * @return The next XPathValue item in the sequence, or null at its end
     */
    public abstract XPathValue nextValue();

    public abstract int getFlags();

    /**
     * Return first value in sequence. Default implementation is to call nextValue once.
     * 
     * @return First value in sequence
     */
    public XPathValue getValue() {
        return nextValue();
    }

    /**
     * Return the library of this sequence. Default implementation returns null.
     * 
     * @return The library of this sequence, or null.
     */
    public LibraryImpl getLibrary() {
        return null;
    }

    /**
     * Returns last value in sequence. Default implementation reads all items and keeps the last one.
     * 
     * @return The last value in the sequence.
     */
    public XPathValue lastValue() {
        // previous trails by one item, so when nextValue returns null the last real item is
        // returned; an empty sequence gives null. This consumes the sequence.
        XPathValue value = null;
        for (;;) {
            XPathValue previous = value;
            value = nextValue();
            if (value == null) {
                return previous;
            }
        }
    }

    /**
     * Nodes convert through asInt; values for which isNumeric holds are read as numbers, rounded up
     * (ceilingInt) when counting upwards and truncated (truncatedInt) otherwise. Anything else is an
     * error.
     */
    private int positionOf(XPathValue value, boolean up) {
        if (value.isNode()) {
            return value.asInt();
        }
        if (value.isNumeric()) {
            NumericValue v = value.asNumber();
            return (up ? v.ceilingInt() : v.truncatedInt());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparing position() with non-number in predicate");
    }

    /**
     * Evaluates the result as a predicate of the given subtype: -1 when it holds, 0 when it does not, otherwise the
     * position it selects.
     *  
     */
    public int evalPredicate(short predType) {

        // This consumes the sequence. Empty input never satisfies a predicate.
        XPathValue value = nextValue();
        if (value == null) {
            return 0;
        }

        int num;
        switch (predType) {

        // A node means the predicate holds. A single isNumeric value gives a position. A single value
        // of node type 301 uses its boolean; 318 or 347 hold when the string is nonempty. More
        // than one item, or any other type, is an error.
        case 0:
            if (value.isNode()) {
                return -1;
            }

            XPathValue value2 = nextValue();
            if (value2 == null) {

                if (value.isNumeric()) {
                    num = value.asNumber().wholeIntOrZero();
                    break;
                }

                switch (value.getNodeType()) {
                case 301:
                    return value.asBoolean() ? -1 : 0;

                case 318:
                case 347:
                    return (value.asString().length() == 0) ? 0 : -1;
                }
            }
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Illegal value as predicate");

        case 1:
            num = positionOf(value, true) - 1;
            break;

        case 2:
            num = positionOf(value, false);
            break;

        // Every item is read and the largest position kept.
        case 3: // highest position, counted upwards
            num = positionOf(value, true);
            while ((value = nextValue()) != null) {
                int n = positionOf(value, true);
                if (n > num) {
                    num = n;
                }
            }
            num--;
            break;

        case 4: // highest position, counted downwards
            num = positionOf(value, false);
            while ((value = nextValue()) != null) {
                int n = positionOf(value, false);
                if (n > num) {
                    num = n;
                }
            }
            break;

        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "predicate subtype " + predType);
        }
        // Anything below 1 becomes 0, so -1 can only come from subtype 0.
        return num > 0 ? num : 0;
    }

    /**
     * An empty sequence is false, and a leading node is true whatever follows. Only a single
     * atomic value may decide otherwise; anything else raises 3902.
     */
    public boolean effectiveBoolean() {
        XPathValue value = nextValue();
        if (value == null) {
            return false;
        }
        if (value.isNode()) {
            return true;
        }

        XPathValue value2 = nextValue();
        if (value2 == null) {

            if (value.isNumeric()) {
                int type = value.getTypeCode();
                switch (type) {
                case 302:
                case 303:
                    // NaN counts as false for type codes 302 and 303, and no NaN check is done for
                    // 304 and 305.
                    return !Float.isNaN(value.asFloat()) && value.asFloat() != 0.0f;
                case 304:
                case 305:
                    return value.asFloat() != 0.0f;
                default:
                    return value.toDouble().asDouble() != 0;
                }
            }

            switch (value.getNodeType()) {
            case 301:
                return value.asBoolean();

            case 318:
            case 347:
                return value.asString().length() != 0;
            }
        }

        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Illegal input value to fn:boolean/calculation" + " of effective boolean value");
    }

    public long count() {
        long n = 0;
        // Consumes the sequence.
        while (nextValue() != null) {
            n++;
        }
        return n;
    }

    public boolean isOrdered() {
        return false;
    }

    /*
     * Returns a sequence where every item is replaced by its atomized value(s)
     */
    public SequenceResult atomize() {
        return new AtomizedResult(this);
    }

    /**
     * Flattens items whose unwrap returns an Iterator into their elements; other items pass
     * through unchanged. Once the inner sequence ends, done keeps returning null without calling
     * it again.
     */
    private static class AtomizedResult extends SequenceResult {
        private final SequenceResult inner;
        private Iterator iterator;
        private boolean done = false; // set to true when all contents have been seen

        public AtomizedResult(SequenceResult inner) {
            super(inner.context);
            this.inner = inner;
        }

        public XPathValue nextValue() {
            if (done) {
                return null;
            }
            // Skips empty iterators and pulls further inner items until a value turns up.
            while (iterator == null || !iterator.hasNext()) {
                XPathValue next = inner.nextValue();
                if (next == null) {
                    done = true;
                    return null;
                }
                Object o = next.unwrap();
                if (!(o instanceof Iterator)) {
                    return (XPathValue) o;
                }
                iterator = (Iterator) o;
            }
            return (XPathValue) iterator.next();
        }

        public int getFlags() {
            return inner.getFlags() | 2 | 1 | 4;
        }

        public SequenceResult atomize() {
            // Already atomized, so atomizing again adds no second wrapper.
            return this;
        }

        /**
         * Those that call inner go to the inner sequence, so they see the items before atomization.
         */
        public boolean effectiveBoolean() {
            return inner.effectiveBoolean();
        }

        public long count() {
            return super.count();
        }

        public XPathValue lastValue() {
            return super.lastValue();
        }

        public LibraryImpl getLibrary() {
            return inner.getLibrary();
        }

        public int evalPredicate(short predType) {
            return inner.evalPredicate(predType);
        }

        public XPathValue getValue() {
            return super.getValue();
        }

        public boolean isOrdered() {
            return inner.isOrdered();
        }


    }

}
