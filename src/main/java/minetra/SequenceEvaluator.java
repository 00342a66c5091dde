package minetra;

/** Expression that evaluates a list of subqueries and combines their results with the binary operators between them. */
public class SequenceEvaluator extends NodeQueryBase {
	
	/** The subqueries and operators, in turn. */
	private SequenceList sequence;
	/**
	 * Iterates subquery, operator, subquery and so on; built once and reset on each evaluation.
	 */
	private ObjectSequenceIterator items;

	/** Constructs a new sequence evaluator that uses the specified sequence list. */
	public SequenceEvaluator(SequenceList s) throws XPathException {
		sequence = s;
		items = sequence.toSequence();
	}

	/** Evaluates the sequence of subqueries. */
	public XPathObject evaluate() throws XPathException {
		items.reset();
		// An empty list gives null, not an empty value.
		if (sequence.size() == 0) return null;

		NodeQueryBase next = (NodeQueryBase)items.nextItem();
		next.setContext(context, currentNode, position, nodeSet, rootNode);
		XPathObject v0 = next.evaluate();

		if (!items.hasMoreItems()) return v0;

		while (items.hasMoreItems()) {
			BinaryOperator op = (BinaryOperator)items.nextItem();
			XPathObject v1 = v0;
			next = (NodeQueryBase)items.nextItem();
			next.setContext(context, currentNode, position, nodeSet, rootNode);
			v0 = next.evaluate();
			// Combines left to right: for a op1 b op2 c the result is (a op1 b) op2 c.
			v0 = op.combine(v1, v0);
		}
		return v0;
	}

}
