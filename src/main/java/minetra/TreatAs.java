package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

/**
 * Implements the treat expression.
 * 
 */
public class TreatAs extends UnaryExpression
{
	private short requiredType;

	private short occurrence;
	
	private ExpandedName qName = null;

	/**
	 * Constructor.
	 * 
	 * @param requiredType
	 * @param occurrence
	 * @param qName 
	 * @param e1
	 */
	public TreatAs(ParseLocation info, short requiredType, short occurrence, ExpandedName qName, ExpressionBase e1)
	{
		super(info, e1);
		this.requiredType = requiredType;
		this.occurrence = occurrence;
		this.qName = qName;
	}

	public SequenceResult evaluate(QueryContext context, boolean choice)
	{
		return new TreatAsResult(context, choice);
	}

	/**
	 * @see minetra.FunctionDefinition#getSignature()
	 */
	public SequenceTypeInfo getSignature()
	{
		short type;

		if (requiredType != -1) {
			type = requiredType;
		} else {
			type = 350;
		}

		return new SequenceTypeInfo(type, occurrence);
	}

	/**
	 * Get the occurrence indicator of the required sequencetype.
	 * @param treatAs
	 */
	public static short getOccurrence(TreatAs treatAs)
	{
		return treatAs.occurrence;
	}

	/**
	 * Get the QName of the TreatAs expression
	 * @param treatAs
     */
	public static ExpandedName getQName(TreatAs treatAs)
	{
    	return treatAs.qName;
	}

	/**
	 * Get the SequenceType of the required sequencetype
	 * @param treatAs
	 */
	public static short getRequiredType(TreatAs treatAs)
	{
		return treatAs.requiredType;
	}

	private class TreatAsResult extends SequenceResult
	{
		private ArrayList<XPathValue> results;

		private int position = 0;

		private int flags;

		public TreatAsResult(QueryContext context, boolean choice)
		{
			super(context);
			// evaluate the operand and store all nodes for later reference
			SequenceResult result = null;
			result = operand.evaluate(context, choice);

			flags = result.getFlags();

			// store all items of the operand
			results = new ArrayList<XPathValue>();

			XPathValue value;
			int count = 0;

			value = result.nextValue();

			// check if an empty sequence is allowed
			if (value != null && getOccurrence(TreatAs.this) == 4) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
						+ TreatAs.this.getLine() + ": "
						+ "treat as failed, required empty sequence but found an element.");
			}

			boolean noMoreThanOne = getOccurrence(TreatAs.this) == 3
					|| getOccurrence(TreatAs.this) == 0;

			while (value != null)
			{
				// add in it any case to check that all items are of the required
				// type
				results.add(value);
				count++;

				if (noMoreThanOne && count > 1) {
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
							+ TreatAs.this.getLine() + ": "
							+ "treat as failed, required at maximum one element but found more.");
				}

				if (!InstanceOfExpression.matchesType(value, getQName(TreatAs.this),
						getRequiredType(TreatAs.this), TreatAs.this.getLine())) {
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
							+ TreatAs.this.getLine() + ": "
							+ "treat as failed, found a value of type "
							+ value.getTypeName() + " but want "
							+ SimpleValue.typeNameOf(getRequiredType(TreatAs.this)));
				}

				value = result.nextValue();
			}

			// check if at least one sequence is needed
			if ((getOccurrence(TreatAs.this) == 2 || getOccurrence(TreatAs.this) == 0) && count == 0) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
						+ TreatAs.this.getLine() + ": "
						+ "treat as failed, required at least one item ('+') but found none.");
			}

			position = 0;
		}

		public XPathValue nextValue()
		{
			if (position < results.size()) {
				return (XPathValue) results.get(position++);
			} else {
				return null;
			}
		}

		public int getFlags()
		{
			return flags;
		}

	}
}
