package minetra;

public class DefaultCollationFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    /**
     * Takes no arguments and returns the default collation as an anyURI value.
     */
    public XPathValue evaluate(ParseLocation c, QueryContext qc, XPathValue[] args) {
        return new AnyUriValue(qc.getStaticContext().getDefaultCollation());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 0);
    }

}
