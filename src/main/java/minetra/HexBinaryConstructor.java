package minetra;

public class HexBinaryConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * Builds a hexBinary value from the single argument's string form.
     */
    public XPathValue evaluate(ParseLocation info,
            QueryContext context,
            XPathValue[] args
    ) {
        return new HexBinaryValue(args[0].asString());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 335, (short) 0);
    }
}
