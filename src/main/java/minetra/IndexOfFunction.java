package minetra;

import com.ibm.icu.text.Collator;

public class IndexOfFunction implements FunctionDefinition
{
	public SequenceResult evaluate(ParseLocation functionInfo,
			QueryContext context, boolean n, ExpressionBase[] arguments)
	{
		return this.new IndexOfResult(context, arguments);
	}

	public boolean acceptsArgCount(int argc)
	{
		if (argc == 3 || argc == 2)
			return true;
		else
			return false;
	}

	class IndexOfResult extends SequenceResult
	{
		private ExpressionBase[] argExprs;

		private SequenceResult nodeSeq;

		private SequenceResult termSeq;

		private SequenceResult collationSeq;

		public Collator collator;

		public XPathValue searchTerm;

		public int position;

		public IndexOfResult(QueryContext context, ExpressionBase[] args)
		{
			super(context);

			// getting the args
			argExprs = args;

			if (argExprs.length < 3)
			{
				// if there is no collation argument, then used no collator
				collator = null;
			}
			else
			{
				collationSeq = argExprs[2].evaluate(context, true);
				XPathValue value = collationSeq.getValue();
				collator = SchemaValues.getCollator(value, context);
			}

			// the sequence to search in
			nodeSeq = argExprs[0].evaluate(context, true);

			// searchTerm is what we are searching for
			termSeq = argExprs[1].evaluate(context, true);
			searchTerm = termSeq.getValue();

			// if it is a node, tranform it to a string
			if (searchTerm.isNode()) {
				searchTerm = new StringValue(searchTerm.asString());
			}

			position = 0;
		}

		public XPathValue nextValue()
		{
			XPathValue value;
			
			// gets next of sequence
			value = nodeSeq.nextValue();
			while (value != null) {
				//keeps track of position in sequence for return
				position++;

				if (value.isNode()) {
					value = new StringValue(value.asString());
				}
		
				//compares the search term and next until equal
				if (!searchTerm.notEqualTo(value,collator)){
					return new IntegerValue(position);
				}

				value = nodeSeq.nextValue();
			}
			
			//exhausted the sequence without finding
			return null;
		}

		public int getFlags()
		{
			return 0;
		}
		
	}

	/**
	 * @see minetra.FunctionDefinition#getSignature()
	 */
	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 305, (short) 0);
	}

}
