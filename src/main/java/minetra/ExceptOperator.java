/*
 * Maps the two-operand except operator to an ExceptExpression.ExceptResult, which gets the context
 * and both unevaluated operand expressions.
 */
package minetra;

public class ExceptOperator implements FunctionDefinition
{

   public SequenceResult evaluate(ParseLocation pInfo, QueryContext context, boolean ordered,ExpressionBase[] args) {
   	return new ExceptExpression.ExceptResult(context, args[0], args[1]);
   }
   
   public boolean acceptsArgCount(int argc) {
   	return argc==2;
   }
   
	public SequenceTypeInfo getSignature() {
		return SequenceTypeInfo.ANY;
	}   
}
