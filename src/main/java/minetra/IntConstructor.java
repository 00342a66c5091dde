package minetra;

/**
 * Converts the string value of the argument to an integer value.
 */
public class IntConstructor extends AbstractFunction {

    
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    
    /**
     * Exactly one argument is accepted, so args[0] always exists. Parsing its string is left to
     * IntegerValue.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        return new IntegerValue(args[0].asString(), (short) 307);
    }


    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 307, (short) 0);
    }
    
    

}
