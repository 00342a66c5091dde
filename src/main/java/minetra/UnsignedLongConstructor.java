package minetra;

public class UnsignedLongConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Builds the integer from the argument's string form, using the type code the signature
        // declares.
        return new IntegerValue(args[0].asString(), (short) 311);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 311, (short) 0);
    }
}
