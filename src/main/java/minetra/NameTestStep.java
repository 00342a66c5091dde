/*
 * Filters the values its operand produces, keeping only elements whose name matches the step's
 * ExpandedName. Evaluation returns a lazy NameTestResult that pulls from the operand's result on
 * demand and drops values that do not match. No filtering happens until nextValue is called.
 */
package minetra;

import org.w3c.dom.Node;

public class NameTestStep extends UnaryExpression {

    private ExpandedName nameTest;

    public NameTestStep(ParseLocation info, ExpandedName nameTest, ExpressionBase operand) {
        super(info, operand);

        this.nameTest = nameTest;
    }

    @Override
    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }

    @Override
    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new NameTestResult(context, ordered);
    }

    public static ExpandedName getNameTest(NameTestStep step) {
        return step.nameTest;
    }

    // Passes on only the element nodes that match the name test
    private class NameTestResult extends SequenceResult {
        private SequenceResult source;


        private ExpandedName.Matcher matcher;

        public NameTestResult(QueryContext context,boolean ordering) {
            super(context);

            // The matcher is built once per evaluation and reused for every value. The operand
            // receives the caller's ordering flag unchanged.
            matcher = getNameTest(NameTestStep.this).matcher();
            source = operand.evaluate(context,ordering);
        }

        private boolean isSkipped(XPathValue nextValue) {
            // Non-elements are dropped first, so matchesElement only ever sees element nodes.
            if (nextValue.getNodeType() != Node.ELEMENT_NODE) {
                return true;
            } else if (!matcher.matchesElement(nextValue.asNode())) {
                return true;
            } else {
                return false;
            }
        }

        public XPathValue nextValue() {
            XPathValue result;
            // The loop ends on the first kept value or on null, which marks the end of the source.
            do {
                result = source.nextValue();
            } while (result != null && isSkipped(result));
            return result;
        }

        public int getFlags() {
            // Flags come straight from the source, because filtering only removes values.
            return source.getFlags();
        }
    }
}
