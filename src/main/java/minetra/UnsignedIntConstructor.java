package minetra;

/**
 * Converts its single argument to an xs:unsignedInt value.
 */
public class UnsignedIntConstructor extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        return new IntegerValue(args[0].asString(), (short) 312);
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 312,
                (short) 0);
    }

}
