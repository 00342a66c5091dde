/*
 * Holds a decimal literal exactly as written in the query and builds a new single decimal value
 * from that text on each evaluation.
 */
package minetra;

public class DecimalLiteral extends ExpressionBase
{
    private String value;

    public DecimalLiteral(final ParseLocation pInfo, final String value)
    {
        super(pInfo);
        this.value = value;
    }
    public SequenceTypeInfo resultType() {
    	return new SequenceTypeInfo((short) 304, (short) 0);
    }
    public SequenceResult evaluate(final QueryContext context, final boolean ordered)
    {
  	  	return new SingleValueResult(new DecimalValue(value));
    }
}
