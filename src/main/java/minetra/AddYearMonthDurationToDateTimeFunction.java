package minetra;

/**
 * Adds the second argument to the first one.
 */
public class AddYearMonthDurationToDateTimeFunction extends AbstractFunction {
    
    
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2);
    }

    
    /**
     * Argument types are checked before conversion, so wrong types fail in checkArgType and not in
     * the as... calls.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 337);
        checkArgType(args[1], (short) 345);
        DateTimeValue v1 = args[0].asDateTime();
        YearMonthDurationValue v2 = args[1].asYearMonthDuration();
        return v1.plus((XPathValue) v2);
    }


    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 337, (short) 0);
    }
    
    

}
