package minetra;

public class DivideYearMonthDurationFunction extends AbstractFunction {


    public boolean acceptsArgCount(int count) {
        return count == 2;
    }


    /**
     * Divides a year-month duration (type 345) by a decimal (type 304). The result is again
     * type 345.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {

        checkArgType(args[0],(short) 345);
        checkArgType(args[1],(short) 304);
        YearMonthDurationValue lValue = args[0].asYearMonthDuration();
        DecimalValue n = new DecimalValue(args[1].asDecimal());
        return lValue.dividedBy(n);
    }


    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 345,(short) 0);
    }

    
}
