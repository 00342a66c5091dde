/*
 * Evaluates an XPath or over a list of operand expressions, giving each one the same context and
 * stopping at the first true result.
 */
package minetra;

public class OrExpression extends NodeQueryBase {
    private SequenceList operands;
	private ObjectSequenceIterator operandIterator;
	
	public OrExpression(SequenceList arg) throws XPathException {
	    operands = arg;
	    operandIterator = operands.toSequence();
	}

	public XPathObject evaluate() throws XPathException {
		operandIterator.reset();
		// With no operands this returns null rather than a false BooleanObject.
		if (operands.size() == 0) {
			return null;
		}
		NodeQueryBase next = (NodeQueryBase) operandIterator.nextItem();
		
		next.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject nextResult = next.evaluate();
        
		// A single operand's result is returned as it is, without conversion to a boolean. With
		// two or more operands, the answer is always a BooleanObject.
		if (!operandIterator.hasMoreItems()) return nextResult; 
		
		boolean resultVal = nextResult.toBoolean();
			
		while (!resultVal && operandIterator.hasMoreItems()) {
			next = (NodeQueryBase) operandIterator.nextItem();
			next.setContext(context, currentNode, position, nodeSet, rootNode);
            nextResult = next.evaluate();
			resultVal = resultVal || nextResult.toBoolean();
		}    
		return new BooleanObject(resultVal);
    }

}
