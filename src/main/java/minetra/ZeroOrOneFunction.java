/*
 * Implements fn:zero-or-one. It evaluates its single argument and returns the first item, or an
 * error when a second item exists.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ZeroOrOneFunction implements FunctionDefinition
{
    public SequenceResult evaluate( ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args )
    {
        XPathValue value;
        SequenceResult result = args[0].evaluate(context, false);
        // At most two items are read. The second nextValue runs only when the first item is
        // non-null, so an empty argument gives a SingleValueResult of null.
        if ((value = result.nextValue()) != null && result.nextValue() != null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "fn:zero-or-one called with a sequence containing more than one item");
        return new SingleValueResult(value);
    }

    public boolean acceptsArgCount( int argc )
    {
        return argc == 1;
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo( (short) 350, (short) 3 );
    }
}
