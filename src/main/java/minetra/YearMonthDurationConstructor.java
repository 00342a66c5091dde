package minetra;

public class YearMonthDurationConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    /**
     * Only years and months are carried into the new duration. acceptsArgCount guarantees that
     * args[0] exists.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        YearMonthDurationValue ymd = args[0].asYearMonthDuration(); 
        return new YearMonthDurationValue(ymd.getYears(), ymd.getMonths());
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 345, (short) 0);    
    }

}
