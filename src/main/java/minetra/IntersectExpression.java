/*
 * Exposes the two-argument intersect operator as a function. Evaluation passes both argument
 * expressions, not yet evaluated, to IntersectOperatorExpression.IntersectResult.
 */
package minetra;

/**
 * intersect operator. See {@link IntersectOperatorExpression.IntersectResult}
 *
 */
public class IntersectExpression implements FunctionDefinition {
    public IntersectExpression() {        
    }

    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
        return new IntersectOperatorExpression.IntersectResult(context, args[0], args[1]); 
    }

    /**
     * Any count other than two is rejected.
     */
    public boolean acceptsArgCount(int count) {
        return (count == 2);
    }

    public SequenceTypeInfo getSignature() {        
        return SequenceTypeInfo.ANY;       
    }
}
