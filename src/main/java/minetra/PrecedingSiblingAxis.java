package minetra;

/**
 * Implement the preceding-sibling axis. Starting from the operand's value,
 * repeatedly the previous sibling is returned, or null once there is none.
 */

public class PrecedingSiblingAxis extends UnaryExpression
{

	public PrecedingSiblingAxis(ParseLocation info, ExpressionBase e1)
	{
		super(info, e1);
	}

	public SequenceResult evaluate(QueryContext context, boolean choice)
	{
		return this.new PrecedingSiblingAxisResult(context);
	}

	/**
	 * Walks the previous siblings of the operand's value one at a time.
	 */
	private class PrecedingSiblingAxisResult extends SequenceResult
	{
		private SequenceResult operandResult;

		private XPathValue current;

		public PrecedingSiblingAxisResult(QueryContext context)
		{
			super(context);
			operandResult = operand.evaluate(context, true);
			XPathValue value = operandResult.getValue();
			current = value;
		}

		public XPathValue nextValue()
		{
			// A document has no siblings in the query data model (its library siblings are DOM links).
			if (current != null) {
				current = current.getNodeType() == 9 ? null : current.getPreviousSibling();
			}
			
			return current;
		}

		public int getFlags()
		{
			return 5;
		}
	}

	/**
	 * @see minetra.FunctionDefinition#getSignature()
	 */
	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

}
