/*
 * Implements fn:one-or-more. The result reads one item ahead from its single argument's sequence
 * and fails if that sequence is empty; otherwise it passes the items through unchanged and keeps
 * the argument's flags.
 */
package minetra;

import com.minetra.error.MinetraException;

public class OneOrMoreFunction implements FunctionDefinition {

    public SequenceResult evaluate(ParseLocation c, QueryContext qc, boolean ordered, ExpressionBase[] args) {
        return new OneOrMoreResult(qc, ordered, args);
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    class OneOrMoreResult extends SequenceResult {
        private final ExpressionBase expression;
        private SequenceResult iterator = null;
        private XPathValue nextItem;
        public final OneOrMoreFunction owner;
        public OneOrMoreResult(QueryContext qc, boolean ordered, ExpressionBase[] args) {
            super(qc);
            owner = OneOrMoreFunction.this;
            expression = args[0];
            iterator = expression.evaluate(qc, ordered);
            // Reading the first item during construction makes the empty-sequence error appear
            // when the result is built, not when it is first read.
            this.nextItem = iterator.nextValue();
            if (nextItem ==  null) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
                        "fn:one-or-more called with a sequence containing zero items");
            }
        }

        public XPathValue nextValue() {
            XPathValue resultValue = nextItem;
            // Once the argument runs out, nextItem stays null and the argument sequence is not
            // read again.
            if (nextItem != null) {
                nextItem = iterator.nextValue();
            }
            return resultValue;
        }

        public int getFlags() {
            return iterator.getFlags();
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 350, (short) 2);
    }
}
