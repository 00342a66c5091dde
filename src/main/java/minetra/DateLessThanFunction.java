package minetra;

// Tests that the first date is less than the second
public class DateLessThanFunction extends AbstractFunction {

    /**
     * Exactly two arguments; evaluate indexes args[0] and args[1] without checking.
     */
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {

        // Both arguments are type-checked before they are converted to dates.
        checkArgType(args[0], (short) 339);
        checkArgType(args[1], (short) 339);
        XsdDate first = args[0].asDate();
        XsdDate second = args[1].asDate();
       
        boolean result = first.lessThan(second, null);

        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301,
                (short) 0);
    }
}
