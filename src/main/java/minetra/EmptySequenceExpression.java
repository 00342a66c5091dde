/*
 * Evaluates to a single-value result whose value is null; its declared result type uses codes 350
 * and 3.
 */
package minetra;

public class EmptySequenceExpression extends ExpressionBase {

    public EmptySequenceExpression(ParseLocation branch) {
    	super(branch);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, 
                                    (short) 3);
    }

    public SequenceResult evaluate(QueryContext context, boolean onlyUsedAsPredicate) {
        return new SingleValueResult(null);
    }

}
