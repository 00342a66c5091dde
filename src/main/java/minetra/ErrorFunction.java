/*
 * Function taking zero or one argument that never returns a value: evaluate always throws an
 * XQuery error whose message holds the argument's string, or nothing when it is absent or null.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ErrorFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int nargs)
	{
		return nargs <= 1;
	}
	
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
	{
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "xf:error(" + (args.length == 1 && args[0] != null ? args[0].asString() : "") + ")");
    }
	
	public boolean isNullPropagating()
	{
		return false;
	}
    
	public SequenceTypeInfo getSignature()
	{
		return SequenceTypeInfo.ANY;
	}
}
