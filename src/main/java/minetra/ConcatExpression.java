package minetra;

public class ConcatExpression extends NodeQueryBase {

	public SequenceList source;
	private ObjectSequenceIterator expressions;

	public ConcatExpression(SequenceList sourceList) throws XPathException {
		source = sourceList;
		expressions = source.toSequence();
	}

	/** @see NodeQueryBase#evaluate
	*
	* Answer the result of evaluating each item of the source sequence.
	* Combines the string value of all the items in the source sequence into
	* one XPathString.
	*
	* @return the result of the evaluation of the arguments.
	* @throws XPathException when evaluating an argument fails.
	*/
	public XPathObject evaluate() throws XPathException {
		String resultString = "";

		// The sequence is reset so evaluate can run more than once. An empty source gives the
		// empty string.
		expressions.reset();
		while(expressions.hasMoreItems()) {
			NodeQueryBase expr = (NodeQueryBase) expressions.nextItem();
			// Every item is evaluated in this expression's context, and the results are joined in
			// source order.
			expr.setContext(context, currentNode, position, nodeSet, rootNode);
			XPathObject result = expr.evaluate();

			resultString = resultString + result.toStringValue();
		}
		return new XPathString(resultString);
	}
}
