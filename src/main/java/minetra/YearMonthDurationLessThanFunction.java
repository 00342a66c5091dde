package minetra;

public class YearMonthDurationLessThanFunction extends AbstractFunction {
    
    public YearMonthDurationLessThanFunction() {
    }

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    /**
     * Takes exactly two arguments, each passing checkArgType with 345 before conversion. The
     * result is lessThan called with null as its second argument.
     */
    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        
        checkArgType(args[0], (short) 345);
        checkArgType(args[1], (short) 345);
        
        YearMonthDurationValue v1 = args[0].asYearMonthDuration();
        YearMonthDurationValue v2 = args[1].asYearMonthDuration();
        
        boolean result = v1.lessThan(v2, null);
        
        return BooleanValue.valueOf(result);
    }

    @Override
    public SequenceTypeInfo getSignature() {

        return new SequenceTypeInfo((short) 301, (short) 0);
    }
    
}
