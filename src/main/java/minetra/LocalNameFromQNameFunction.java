package minetra;

public class LocalNameFromQNameFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // The argument is read as a QName under the static context, and only its local name is
        // returned.
        QNameValue value = args[0].toElementQName(context.getScope());
        return new StringValue(value.getLocalName());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
