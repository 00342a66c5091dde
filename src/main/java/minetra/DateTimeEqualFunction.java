package minetra;

public class DateTimeEqualFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Both arguments pass the 337 check, but they are compared as DateTimeValue through
        // asDateTime.
        checkArgType(args[0], (short) 337);
        checkArgType(args[1], (short) 337);

        final DateTimeValue left = args[0].asDateTime();
        final DateTimeValue right = args[1].asDateTime();
        // Time equality takes no collator, so null is passed.
        final boolean result = left.equalTo(right,null);
        return BooleanValue.valueOf(result);
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

}
