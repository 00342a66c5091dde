package minetra;

public class DecimalConstructor extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * An empty argument gives an empty result; otherwise its string form becomes a decimal value.
     */
    public XPathValue evaluate(ParseLocation c, QueryContext qc, XPathValue[] args) {
        if (args[0] == null)
            return null;
        return new DecimalValue(args[0].asString());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 304, (short) 0);
    }

}
