package minetra;

/**
 * Holds a chain of operands separated by binary operators and evaluates it
 * from left to right. The operand iterator is shared, so an instance must not
 * be evaluated from several threads at once.
 */
public class OperandChain extends NodeQueryBase {
	private SequenceList operands;
	private ObjectSequenceIterator operandIterator;

	/**
	 * Public constructor
	 * 
	 * @param operandList
	 *            an object that implements SequenceList and contains an operand
	 *            chain
	 */
	public OperandChain(SequenceList operandList) throws XPathException {
		operands = operandList;
		operandIterator = operands.toSequence();
	}

	/**
	 * Evaluates the chain; returns null for an empty chain.
	 */
	public XPathObject evaluate() throws XPathException {
		// The iterator is kept between calls, so it is rewound first; without this a second
		// evaluation would find no items left.
		operandIterator.reset();
		XPathObject oldResult = null, nextResult = null;
		NodeQueryBase nextOperand = null;
		BinaryOperator nextOp = null;
		if (operands.size() == 0) {
			return null;
		}
		nextOperand = ((NodeQueryBase) operandIterator.nextItem());
		nextOperand.setContext(context, currentNode, position, nodeSet,
				rootNode);
		nextResult = nextOperand.evaluate();
		if (!operandIterator.hasMoreItems()) {
			return nextResult; // <--- early return !!!
		}
		while (operandIterator.hasMoreItems()) {
			// Items alternate operand, operator, operand, and each operator combines the running
			// result with the next operand, so a - b - c gives (a - b) - c.
			nextOp = (BinaryOperator) operandIterator.nextItem();
			oldResult = nextResult;
			nextOperand = (NodeQueryBase) operandIterator.nextItem();
			nextOperand.setContext(context, currentNode, position, nodeSet,
					rootNode);
			nextResult = nextOperand.evaluate();
			nextResult = nextOp.combine(oldResult, nextResult);
		}
		return nextResult;
	} // evaluate
}
