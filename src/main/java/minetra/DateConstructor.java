package minetra;

public class DateConstructor extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        XsdDate d = args[0].asDate();
        return (XPathValue) d;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 339, (short) 0);
    }
}
