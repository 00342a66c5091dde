/*
 * Computes a set difference: each value of the left operand that is not found among the right
 * operand's values. The constructor reads the right side fully into a hash set. nextValue then
 * streams the left side and skips members. The result is wrapped in a node-set iterator that is
 * given the caller's ordered flag.
 */
package minetra;

import java.util.HashSet;

public class ExceptExpression extends BinaryExpr
{

	public ExceptExpression(ParseLocation info, ExpressionBase e1, ExpressionBase e2)
	{
		super(info, e1, e2);
	}

	public SequenceResult evaluate(QueryContext context, boolean ordered)
	{
		return new NodeSetResultIterator(context, ordered, new ExceptResult(context, left, right));
	}

	public static class ExceptResult extends SequenceResult
	{
		private SequenceResult sourceIter;

		private SequenceResult excludeIter;

		private HashSet<XPathValue> excludedValues;

		private ExpressionBase sourceExpr;

		private ExpressionBase excludeExpr;

		public ExceptResult(QueryContext context, ExpressionBase e1, ExpressionBase e2)
		{
			super(context);
			sourceExpr = e1;
			excludeExpr = e2;

			// Both operands are evaluated unordered; ordering is left to the wrapping iterator.
			sourceIter = sourceExpr.evaluate(context, false);
			excludeIter = excludeExpr.evaluate(context, false);
			if (excludedValues == null)
			{
				excludedValues = new HashSet<XPathValue>();
			}
			excludedValues.clear();
			XPathValue value;
			while ((value = excludeIter.nextValue()) != null)
			{
				excludedValues.add(value);
			}
		}

		public XPathValue nextValue()
		{
			XPathValue value;
			while ((value = sourceIter.nextValue()) != null)
			{
				// Membership relies on XPathValue equals and hashCode.
				if (!excludedValues.contains(value))
				{
					return value;
				}
			}
			// Once the left side is exhausted, the set is emptied and null is returned.
			excludedValues.clear();
			return value;
		}

		public int getFlags()
		{
			return sourceIter.getFlags();
		}
	}

	public SequenceTypeInfo resultType()
	{
		return new SequenceTypeInfo((short) 350, (short) 1);
	}
}
