package minetra;

public class YearMonthDurationEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }
    
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Exactly two arguments, each checked against type code 345 before conversion to
        // year-month durations.
        checkArgType(args[0], (short) 345);
        checkArgType(args[1], (short) 345);
        YearMonthDurationValue v1 = args[0].asYearMonthDuration();
        YearMonthDurationValue v2 = args[1].asYearMonthDuration();
        boolean result = v1.equalTo(v2, null);
        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        // The boolean result type code is 301, matching BooleanValue.
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    

}
