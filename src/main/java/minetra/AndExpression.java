/*
 * Evaluates operands left to right as a logical AND, stopping at the first operand whose result is
 * false. Each operand receives this expression's evaluation context before it is evaluated.
 */
package minetra;

public class AndExpression extends NodeQueryBase {


  private SequenceList operands;
  private ObjectSequenceIterator operandIterator;

  public AndExpression(SequenceList arg) throws XPathException {
    operands = arg;
    operandIterator = operands.toSequence();
  }

  public XPathObject evaluate() throws XPathException {
    boolean resultVal;
    operandIterator.reset();
    NodeQueryBase next;
    // With no operands the result is null, not a boolean.
    if(operands.size() == 0) {
      return null;
    }
    next = (NodeQueryBase)operandIterator.nextItem();
    next.setContext(context, currentNode, position, nodeSet, rootNode);
    XPathObject nextResult = next.evaluate();
    // A single operand's result is returned unchanged, without conversion to a boolean.
    if(!operandIterator.hasMoreItems()) {
      return nextResult;
    } else {
      // The loop condition stops before evaluating the next operand once the result is false. For
      // operands [true, false, true], the second sets the result to false, and the third is never
      // evaluated.
      for(resultVal = nextResult.toBoolean();
          resultVal && operandIterator.hasMoreItems();
          resultVal = resultVal && nextResult.toBoolean()) {
        next = (NodeQueryBase)operandIterator.nextItem();
        next.setContext(context, currentNode, position, nodeSet,
                        rootNode);
        nextResult = next.evaluate();
      }
    }
    return new BooleanObject(resultVal);
  }
}
