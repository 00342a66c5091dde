package minetra;

/**
  model class for 'and( a, b )' and 'or( a, b )' expressions
*/
public class AndOrExpression extends BinaryExpr
{
  /**
   * true evaluates as 'and', false as 'or'.
   */
  private boolean asAndExpression;

  public AndOrExpression( ParseLocation info, boolean asAndExpression, ExpressionBase leftOperand, ExpressionBase rightOperand )
  {
	super( info, leftOperand, rightOperand );
	this.asAndExpression = asAndExpression;
  }

  public boolean evaluateBoolean( QueryContext context )
  {
	boolean leftVal = left.evaluate( context , false ).effectiveBoolean();
    boolean retVal;
    // A left value different from asAndExpression settles the result, so the right operand is
    // never evaluated.
    if( asAndExpression != leftVal ) {
      retVal = leftVal; //Left operand decides: false for 'and', true for 'or'
    } else {
      boolean rightVal = right.evaluate( context , false ).effectiveBoolean();
      if( rightVal != asAndExpression )
        retVal = rightVal; //Right operand decides: false for 'and', true for 'or'
      else
        retVal = asAndExpression; //Both operands equal asAndExpression
    }
    return retVal;
  }

  public SequenceResult evaluate(QueryContext context,boolean isdirect) {
	return new SingleValueResult(BooleanValue.valueOf( evaluateBoolean( context ))) ;
  }

  public SequenceTypeInfo resultType()
  {
		return new SequenceTypeInfo((short)301,(short)0);
  }
}
