package minetra;

/**
 * Boolean function: returns the boolean value of its parameter,
 * or null when the parameter is null.
 *   
 */
public class BooleanFunction extends AbstractFunction
{
    public boolean acceptsArgCount(final int nargs)
    {
        return (nargs == 1);
    }

    public XPathValue evaluate(final ParseLocation pInfo, final QueryContext context, final XPathValue [] args)
    {
        // A null argument yields null rather than false, so absence passes through unchanged.
        if ( args[0] == null )
        {
            return  null;
        }
        else
        {
            return BooleanValue.valueOf(args[0].asBoolean());
        }
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 3);
    }

}
