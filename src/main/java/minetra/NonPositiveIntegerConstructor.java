package minetra;

/**
 * Takes exactly one argument; the result is built from that argument's string form.
 */
public class NonPositiveIntegerConstructor extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation c, QueryContext qc, XPathValue[] args) {
        return new IntegerValue(args[0].asString(), (short) 316);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 316, (short) 0);
    }
}
