package minetra;

public class NegativeIntegerConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }
    
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Exactly one argument. The result is tagged with type code 317 to match the signature.
        return new IntegerValue(args[0].asString(), (short) 317);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 317, (short) 0);
    }

}
