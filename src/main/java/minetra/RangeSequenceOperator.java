/*
 * Evaluates a range lazily: building the result evaluates both operands once and turns their
 * values into int bounds, then each nextValue call yields the next integer from start to end
 * inclusive before returning null.
 */
package minetra;

public class RangeSequenceOperator extends BinaryExpr
{
    // Constructor...

    /**
     * Create a new RangeSequenceOperator.
     */
    public RangeSequenceOperator (final ParseLocation info, final ExpressionBase e1, final ExpressionBase e2)
    {
	super(info, e1, e2);
    }

    // Methods from BinaryExpr...

    public SequenceResult evaluate (final QueryContext context, boolean ordered)
    {
	return new ToSequenceResult(context);
    }

    public SequenceTypeInfo resultType ()
    {
	return new SequenceTypeInfo((short) 305, (short) 1);
    }

    private class ToSequenceResult extends SequenceResult
    {
	// Fields

	private SequenceResult leftResult;

	private SequenceResult rightResult;

	private int start, end;

	// Constructor.

	public ToSequenceResult (QueryContext context)
	{
	    super(context);
	    leftResult=left.evaluate(context, true);
	    rightResult=right.evaluate(context, true);
	    XPathValue leftValue=leftResult.getValue();
	    XPathValue rightValue=rightResult.getValue();
	    // An empty operand gives start 1 and end 0, so the first nextValue call already returns
	    // null.
	    if(leftValue==null || rightValue==null) {
		start=1;
		end=0;
	    } else {
		start=leftValue.asInt();
		end=rightValue.asInt();
	    }
	}

	// Methods from SequenceResult

	public XPathValue nextValue ()
	{
	    // Bounds 3 and 5 yield 3, 4, 5 and then null; a left bound above the right yields nothing.
	    if (start>end) {
		return null;
	    }
	    int retval=start;
	    start++;
	    return new IntegerValue(retval);
	}

	public int getFlags ()
	{
	    return 0;
	}
    }
}
