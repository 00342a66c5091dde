package minetra;

public class TrueFunction extends AbstractFunction
{
    
    /**
     * Only a call with zero arguments is accepted.
     */
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 0);
    }
    
    /** Always returns the boolean value true. */
    public XPathValue evaluate(ParseLocation info, QueryContext context, 
        XPathValue[] args) {
        return BooleanValue.valueOf(true);
    }
    
    public SequenceTypeInfo
    getSignature() {
      return new SequenceTypeInfo((short) 301, (short) 0); 
    }
}
