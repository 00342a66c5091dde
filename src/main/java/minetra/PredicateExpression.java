package minetra;

import java.util.ArrayList;

/**
 * An internal data structure representing a predicate
 * expression such as E1[E2]
 */
public class PredicateExpression extends BinaryExpr {

    private short mode;      // 0: the predicate gives a position (-1 for all); otherwise it limits the number of items
    private int itemSlot;    // identifies the binding for the item in sequence
    private int positionSlot;    // identifies the binding for the position in sequence (negative if not needed)
    private int sizeSlot;    // identifies the binding for the last() value (negative if not needed)

    public PredicateExpression(ParseLocation info, short mode, int itemSlot, int positionSlot, int sizeSlot, ExpressionBase left, ExpressionBase right) {
        super(info, left, right);
        this.mode = mode;
        this.itemSlot = itemSlot;
        this.positionSlot = positionSlot;
        this.sizeSlot = sizeSlot;
    }

    /**
     * A predicate that reads none of the item, position or size bindings is constant, so it is
     * evaluated once instead of once per item.
     */
    public SequenceResult evaluate(QueryContext c, boolean flatten) {
        if (itemSlot < 0 && positionSlot < 0 && sizeSlot < 0) {
            // constant predicate, e.g. E[1] or E[true()].
            return new ConstantPredicateResult(c, flatten);
        } else {
            return new PredicateResult(c, flatten);
        }
    }

    /**
     * Get the return type of this expression
     * @return the resulttype
     */
    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }

    /**
     * This class implements result traversal for expressions of the form "XPathExpression [Expr]" where
     * the Expr is static, that is, its value is constant and does not depend on the item,
     * position or size bindings.
     */
    private class ConstantPredicateResult extends SequenceResult {

        private SequenceResult predicateResult;
        private SequenceResult operandResult;
        public int remaining;

        public ConstantPredicateResult(QueryContext c, boolean flatten) {
            super(c);
            SequenceResult pr = right.evaluate(c, false);
            operandResult = pr;
            // evalPredicate gives -1 for all items, 0 for none, or a positive n: in mode 0 the
            // position to select, otherwise the maximum number of items.
            remaining = pr.evalPredicate(mode);
            // When remaining is 0 the left operand is never evaluated and predicateResult stays
            // null; every path in nextValue and getFlags avoids it then.
            if (remaining != 0) {
                // Order is requested whenever a specific position or count is needed, since which
                // item is n-th depends on it.
                predicateResult = left.evaluate(c, flatten || remaining > 0);
            }
        }

        public XPathValue nextValue() {
            if (mode == 0) {
                if (remaining == -1) {
                    return predicateResult.nextValue();
                } else if (remaining > 0) {
                    XPathValue v = null;
                    // Reads forward to the n-th item: with remaining 3, three items are read and
                    // the third is returned; a shorter source gives null.
                    for (int i = 0; i < remaining; i++) {
                        v = predicateResult.nextValue();
                        if (v == null)
                            return v;
                    }
                    // Zero ends the iteration after the single selected item.
                    remaining = 0;
                    return v;
                } else {
                    return null;
                }
            } else {
                // Each returned item uses up one of the limit, so remaining 2 yields at most two
                // items.
                if (remaining > 0) {
                    XPathValue v = predicateResult.nextValue();
                    if (v == null) return v;
                    remaining--;
                    return v;
                } else {
                    return null;
                }
            }
        }

        public int getFlags() {
            // a result of at most one item has fixed flags
            boolean singleContextValue = mode == 0 ? remaining >= 0 : remaining <= 1;
            if (singleContextValue) {
                return 15;
            } else {
                return predicateResult.getFlags();
            }
        }

    }

    private class PredicateResult extends SequenceResult {

        private SequenceResult sourceResult;
        private SequenceResult testResult;
        private ValueHolder buffer = new ValueHolder();
        private int position;
        private PositionBinding positionBinding = new PositionBinding();
        private SizeBinding sizeBinding = new SizeBinding();

        // fields for accessing last()
        private boolean buffered;
        private int replayIndex;
        private ArrayList<XPathValue> bufferedItems;

        /**
         * Public constructor
         *
         */
        public PredicateResult(QueryContext c, boolean flatten) {
            super(c);

            // create the bindings
            c.bindSlot(itemSlot, buffer);
            // The bindings are installed before any per-item evaluation of the predicate, which
            // reads these slots.
            c.bindSlot(positionSlot, positionBinding);
            c.bindSlot(sizeSlot, sizeBinding);

            // the source must be ordered when the caller asks for it or position() is bound;
            // otherwise it depends on the predicate's result type
            boolean flattened = flatten || positionSlot != -1;

            // Without an explicit request or a position binding, ordering depends on the
            // predicate's result type.
            if (!flattened) {
                flattened = !right.resultType().isElement();
            }
            sourceResult = left.evaluate(c, flattened);
            position = 0;
            buffered = false;
        }

        private void clearBuffer() {
            if (buffered) {
                bufferedItems.clear();
            }
        }

        public XPathValue nextValue() {
            while (true) {
                XPathValue v;
                // After last() has drained the source into bufferedItems, items are replayed from
                // there instead of from the source.
                if (buffered) {
                    v = replayIndex < bufferedItems.size()
                            ? bufferedItems.get(replayIndex++)
                            : null;
                } else {
                    v = sourceResult.nextValue();
                }
                if (v == null) {
                    clearBuffer();
                    return null;
                }

                // Positions are 1-based: incremented before the predicate is evaluated for the
                // item.
                position++;

                if (itemSlot >= 0) {
                    buffer.setValue(v);
                }
                testResult = right.evaluate(context, false);
                int testValue = testResult.evalPredicate(mode);

                boolean skip;
                if (mode == 0) {
                    // Mode 0 keeps an item when the predicate is -1 or equals the current
                    // position; a value of 2 keeps only the second item.
                    skip = (testValue == -1 || testValue == position) ? false : true;
                } else {
                    // Limit mode keeps items while position does not exceed the value; 3 keeps the
                    // first three, and later items are still read and skipped.
                    skip = testValue < position;
                }

                if (!skip) {
                    return v;
                }
            }
        }

        public int getFlags() {
            return sourceResult.getFlags();
        }

        // Implement function last()

        private class SizeBinding extends AbstractValueExpression {
            private XPathValue value;

            /**
             * Drains the rest of the source; last() is the items already consumed plus those left,
             * so position 2 with 3 remaining gives 5.
             */
            private void fillBuffer() {
                if (bufferedItems == null) {
                    bufferedItems = new ArrayList<XPathValue>();
                }
                bufferedItems.clear();
                int n = position;
                XPathValue item;
                while ((item = sourceResult.nextValue()) != null) {
                    bufferedItems.add(item);
                    n++;
                }
                value = new IntegerValue(n);
                // Replay restarts at the first buffered item, the one after the current position.
                replayIndex = 0;
                // Once buffered, later last() calls return the cached value without reading the
                // source again.
                buffered = true;
            }

            public XPathValue evaluateValue() {
                if (!buffered) {
                    fillBuffer();
                }
                return value;
            }
        }

        // Implement function position()

        /**
         * Represents the position() function in an XPath expression
         */
        private class PositionBinding extends AbstractValueExpression {

            /**
             * Evaluate the function to return an integer value
             * @return the current context position
             */
            public XPathValue evaluateValue() {
                return new IntegerValue(position);
            }

        }

    }

}
