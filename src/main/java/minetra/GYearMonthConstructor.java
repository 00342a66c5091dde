package minetra;

public class GYearMonthConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }
    
    /**
     * Returns a fresh value with year, month and all three time-zone fields copied, so the
     * presence of a time zone and the Z marker are both kept.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        GYearMonthValue gYearMonth = args[0].asGYearMonth();
        return new GYearMonthValue(
                gYearMonth.getYear(), 
                gYearMonth.getMonth(), 
                gYearMonth.getTimeZoneOffset(), 
                gYearMonth.getHasTimeZone(), 
                gYearMonth.getTimeZoneZ());
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 340, (short) 0);    
    }
}
