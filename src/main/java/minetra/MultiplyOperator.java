package minetra;

/**
 * Binary operator returning the product of its operands.
 */
public class MultiplyOperator extends BinaryOperator
{
  /**
   * Gets the new value after applying this operator on arg1 and arg2, which are the evaluation
   * results of the left and right subexpressions.
   */
  public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException
  {
    // The product is always wrapped as a NumberValue, whatever the operand types.
    return new NumberValue(arg1.multiply(arg2));
  }
}
