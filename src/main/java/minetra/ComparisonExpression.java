/*
 * Evaluates a comparison between two operand expressions as a boolean with existential meaning.
 * Both operands are atomized, and the result is true as soon as any left value and any right value
 * satisfy the operator chosen by the stored code. evaluate returns a ComparisonResult whose
 * effectiveBoolean runs the nested scan.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ComparisonExpression extends BinaryExpr {

    /**
     * Fixed at construction and read again for every pair of values compared.
     */
    private int operator;
    
    public ComparisonExpression(ParseLocation info,int operator, ExpressionBase left, ExpressionBase right) {
        super(info,left,right);
        this.operator = operator;
    }
    
    public SequenceResult evaluate(QueryContext context, boolean reverse) {
        return new ComparisonResult(context);
    }
    
    public SequenceTypeInfo resultType() {
    	return new SequenceTypeInfo((short) 301, (short) 0); 
    }   
    
    private class ComparisonResult extends BooleanResult {
        private SequenceResult leftIter,rightIter;
        
        public ComparisonResult(QueryContext context) {
            super(context);
        }

        private boolean compareValues(XPathValue lValue, XPathValue rValue) {
            // Operators 0 to 5 select =, !=, <, >, <=, >=. Any other value throws MinetraException
            // 3900.
            switch(operator) {
                case 0: return lValue.valueEqual(rValue,null);
                case 1: return lValue.valueNotEqual(rValue,null);
                case 2: return lValue.valueLessThan(rValue,null);
                case 3: return lValue.greaterThan(rValue,null);
                case 4: return lValue.notGreaterThan(rValue,null);
                case 5: return lValue.valueGreaterOrEqual(rValue,null);
            }
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
        
        /**
         * Returns true at the first left value that matches some right value, and false when
         * either side is empty, since then no pair exists. Example with left (1, 5), right (3) and
         * operator 3: 1 > 3 fails, then 5 > 3 holds, so the result is true.
         */
        public boolean effectiveBoolean() {
            leftIter = left.evaluate(context,false).atomize();
            XPathValue lValue;
            while((lValue = leftIter.nextValue()) != null) {
                if(compareAgainstRight(lValue)) return true;
            }
            return false;
        }

        private boolean compareAgainstRight(XPathValue lValue) {
            // The right operand is evaluated and atomized again for each left value because the
            // scan consumes the iterator, so m left and n right values cost up to m times n
            // comparisons.
            rightIter = right.evaluate(context,false).atomize();
            XPathValue rValue;
            while((rValue = rightIter.nextValue()) != null) {
                if(compareValues(lValue,rValue)) return true;
            }
            return false;
        }
    }


}
