package minetra;

import com.ibm.icu.text.Collator;

public class FnDeepEqualFunction implements FunctionDefinition
{
  public FnDeepEqualFunction()
  {
  }

  public SequenceResult evaluate(ParseLocation fun, QueryContext context, boolean ordered, ExpressionBase[] args)
  {
        return new DeepEqualResult(context, ordered, args);
  }

  public boolean acceptsArgCount(int argc)
  {
    // Two arguments, or three where the third gives a collation.
    return argc == 2 | argc == 3;
  }

  private class DeepEqualResult extends SingleItemResult 
  {
  	private final ExpressionBase thirdArg;
  	private Collator collator;
	private SequenceResult firstIter = null;
	private SequenceResult secondIter = null;
	public final FnDeepEqualFunction outer = FnDeepEqualFunction.this;

	public DeepEqualResult(QueryContext context, boolean ordered, ExpressionBase[] args)
	{
		super(context);
		if (args.length == 2)
			thirdArg = null;
		else
			thirdArg = args[2];
			
		// Without a third argument the collator stays null and is passed to the comparisons as
		// null.
		if (thirdArg == null)
			collator = null;
		else
		{
			SequenceResult collResult = null;
			collResult = thirdArg.evaluate ( context, true );
			// Only the first value of the collation argument is used.
			XPathValue collValue = collResult.getValue();
			collator = SchemaValues.getCollator( collValue, context );
		}

		firstIter = args[0].evaluate(context, ordered);
		secondIter = args[1].evaluate (context, ordered);
	}

	/**
	 * Compares both sequences pair by pair. The result is false if one ends before the other, if a
	 * node meets a non-node, or if any pair differs. Two empty sequences are equal.
	 */
	public XPathValue getValue()
 	{
		boolean result = true;
		XPathValue firstValue = firstIter.nextValue();
		XPathValue secondValue = secondIter.nextValue();
		while (firstValue != null || secondValue != null) 
		{
			if ( firstValue == null ) //more nodes
			{
				result = false;
				break;
			}
			if ( secondValue == null )
			{
				//more nodes
				result = false;
				break;
			}
			if ( (firstValue.isNode() && !secondValue.isNode()) || ( !firstValue.isNode() && secondValue.isNode() ) )
			{
				result = false;
				break;
			}
			else if ( firstValue.isNode() && secondValue.isNode() )
			{
				// When both values have base type 347, they are compared with deepCompare, and any
				// non-zero result counts as unequal.
				if ( firstValue.getBaseType() == 347 && secondValue.getBaseType() == 347 )
				{
					int c = ( (DomNode) firstValue ).deepCompare( secondValue, collator );
					if ( c != 0 )
					{
					result = false;
					break;
					}
				}
				else if ( !firstValue.equalTo( secondValue, collator ) )
				{
					result = false;
					break;
				}
			}
			else if ( !firstValue.equalTo( secondValue, collator ) )
				{
					result = false;
					break;
				}
			firstValue = firstIter.nextValue();
			secondValue = secondIter.nextValue();
		}

		return BooleanValue.valueOf( result );
 	}
  }

  public SequenceTypeInfo getSignature() 
  {
  	return new SequenceTypeInfo( (short) 301, (short) 0 ); 
  }

}
