/*
 * Offers union as a function taking exactly two arguments, evaluated lazily as
 * UnionExpression.UnionResult over the first and second argument expressions.
 */
package minetra;

/**
 * Implements the "union" function
 */
public class UnionFunction implements FunctionDefinition {
  public SequenceResult evaluate(ParseLocation info,
      QueryContext context, boolean ordered, ExpressionBase[] args) {
    return new UnionExpression.UnionResult(context, ordered, args[0], args[1]);
  }

  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 350, (short) 1);
  }
}
