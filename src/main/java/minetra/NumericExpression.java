/*
 * Converts a value to a number. With no operand, it uses the numeric value of the current node.
 */
package minetra;

public class NumericExpression extends NodeQueryBase {


  private NodeQueryBase operand;

  public NumericExpression(NodeQueryBase arg) throws XPathException {
    operand = arg;
  }

  public XPathObject evaluate() throws XPathException {
    double value;
    if(operand == null) {
      value = numericValueOf(currentNode);
    } else {
      // The operand receives this expression's context, then its result is converted with
      // toNumber.
      operand.setContext(context, currentNode, position, nodeSet, rootNode);
      XPathObject result = operand.evaluate();
      value = result.toNumber();
    }
    return new NumberValue(value);
  }
}
