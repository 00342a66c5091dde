/*
 * Builds a lazy distinct-values result. The first argument is atomized and its items come back in
 * input order, skipping any that a TreeSet already holds under a comparator built from an optional
 * collation argument.
 */
package minetra;

import com.ibm.icu.text.Collator;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DistinctOperatorFactory implements FunctionDefinition {

    /* user asked for the DistinctOperator to be evaluated */
    public SequenceResult evaluate( ParseLocation info, QueryContext context,
                                    boolean ordered, ExpressionBase args[] ) {
        return new DistinctResult(context, ordered, args);
    }

    private class DistinctResult extends SequenceResult {
        private Set<XPathValue> seenValues;
        private SequenceResult source;

        private DistinctResult(QueryContext context, boolean ordered, ExpressionBase args[]) {
            super(context);
            Collator collator;
            if (args.length == 1) {
                collator = null;
            } else {
                // Only the first item of the second argument picks the collator; with one argument
                // the comparator gets a null collator.
                SequenceResult collResult = args[1].evaluate(context, true);
                XPathValue collValue = collResult.getValue();
                collator = SchemaValues.getCollator(collValue, context);
            }
            Comparator<XPathValue> tCmp = new TransientValueComparator(collator);
            // TreeSet.add returns false when the comparator gives 0 for a value already kept, so
            // that item is skipped and its first occurrence wins.
            seenValues = new TreeSet<>(tCmp);
            source = args[0].evaluate(context, ordered).atomize();
        }

        public XPathValue nextValue() {
            while (true) {
                XPathValue value = source.nextValue();
                if (value == null) {
                    // The set is dropped at the end of the source; the null check comes first, so
                    // later calls never touch it.
                    seenValues = null;
                    return null;
                }
                if (seenValues.add(value)) {
                    return value;
                }
            }
        }

        public int getFlags() {
            return source.getFlags() | 1;
        }
    }

    static class TransientValueComparator implements Comparator {
        private final Collator collator;

        public TransientValueComparator(Collator collator) {
            this.collator = collator;
        }

        /**
         * Values of different type codes are equal when equalTo holds under the collator;
         * otherwise they are ordered by type code. Numbers of any numeric type are ordered by
         * value among themselves. The TreeSet needs only a consistent total order, not ascending
         * values.
         */
        public int compareValues(XPathValue n1, XPathValue n2) {
            // Values equal under equals count as one key without consulting the collator.
            if (n1.equals(n2)) {
                return 0;
            }
            short t1 = n1.getTypeCode();
            short t2 = n2.getTypeCode();
            if (t1 != t2 && !(n1 instanceof NumericValue && n2 instanceof NumericValue)) {
                if (!n1.equalTo(n2, collator)) {
                    if (t1 > t2) {
                        return 1;
                    } else {
                        if (t1 == t2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                } else {
                    return 0;
                }
            }
            // For the same type code or two numbers, greaterThan gives 1, then equalTo gives 0,
            // and anything else gives -1, so the order relies on these two methods agreeing for
            // both argument orders.
            if (n1.greaterThan(n2, collator)) {
                return 1;
            }
            if (n1.equalTo(n2, collator)) {
                return 0;
            }
            return -1;
        }

        public int compare(Object o1, Object o2) {
            return compareValues((XPathValue) o1, (XPathValue) o2);
        }
    }

    public boolean acceptsArgCount( int argc ) {
        // One argument, or a second one used to pick the collator.
        return argc == 1 || argc == 2;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 348,
                                     (short) 1 );
    }

}
