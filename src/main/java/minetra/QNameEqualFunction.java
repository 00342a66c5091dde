package minetra;

public class QNameEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int count) {
        return count == 2;
    }

    public XPathValue evaluate(ParseLocation info, 
                               QueryContext context, 
                               XPathValue[] args) {

        // this method assumes args.length == 2
        QNameValue val1 = args[0].toElementQName(context.getScope());
        QNameValue val2 = args[1].toElementQName(context.getScope());
        // Both arguments are converted with the context collator before they are compared. A null
        // second argument is passed to equalTo.
        boolean comparison = val1.equalTo(val2, null);
        return BooleanValue.valueOf(comparison);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
