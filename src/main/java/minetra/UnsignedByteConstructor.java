package minetra;

/**
 * A base class for the xs:string cast.
 */
public class UnsignedByteConstructor extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // One argument is accepted, so args[0] is the only operand; the result carries the same
        // type code as getSignature.
        return new IntegerValue(args[0].asString(), (short) 314);
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 314, (short) 0);
    }
}
