/*
 * Evaluates a value comparison between two expressions into a single boolean item, computed when
 * the result's getValue is called. Each side must atomize to at most one value, and an empty side
 * gives an empty result. The operator code chosen at construction selects the comparison.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ValueComparison extends BinaryExpr {

    public ValueComparison(ParseLocation info, int operator, ExpressionBase leftOperand, ExpressionBase rightOperand) {
        super(info, leftOperand, rightOperand);
        this.operator = operator;
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new ValueCompResult(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    private class ValueCompResult extends SingleItemResult {

        private boolean compareValues(XPathValue v1, XPathValue v2) {
            if (v1 == null && v2 == null) return true;
            if (v1 == null || v2 == null) return false;
            // Codes 0 to 5 select equal, not equal, less than, greater than, not greater than and
            // not less than; any other code is an internal error.
            switch (operator) {
            case 0:
                return v1.castEqualTo(v2, null);
            case 1:
                return v1.castNotEqualTo(v2, null);
            case 2:
                return v1.lessThanUncast(v2, null);
            case 3:
                return v1.castGreaterThan(v2, null);
            case 4:
                return v1.notGreaterThanUncast(v2, null);
            case 5:
                return v1.castNotLessThan(v2, null);
            }
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }

        public XPathValue getValue() {
            leftResult = left.evaluate(context, true).atomize();
            XPathValue v1 = leftResult.nextValue();
            // An empty left side yields null, the empty result, without evaluating the right side.
            if (v1 == null) return null;
            // Reading a second value checks that the side holds exactly one atomic value.
            if (leftResult.nextValue() != null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getSourceLine() + ": first argument to value comparison is not a single atomic value");
            rightResult = right.evaluate(context, true).atomize();
            XPathValue v2 = rightResult.nextValue();
            if (v2 == null) return null;
            if (rightResult.nextValue() != null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getSourceLine() + ": second argument to value comparison is not a single atomic value");
            return BooleanValue.valueOf(compareValues(v1, v2));
        }       

        private SequenceResult leftResult;
        private SequenceResult rightResult;

        public ValueCompResult(QueryContext context) {
            super(context);
        }

    }

    private int operator;

}
