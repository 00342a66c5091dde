package minetra;

public class DoubleConstructor extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    /**
     * Takes exactly one argument. Its string form is passed to a DoubleValue, which is returned.
     */
    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
               
        return new DoubleValue(args[0].asString());
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 303, (short) 0);
    }    
    
}
