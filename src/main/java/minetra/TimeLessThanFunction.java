package minetra;

/**
 * Tests whether the first time argument is less than the second
 * 
 */

public class TimeLessThanFunction extends AbstractFunction{

    public boolean acceptsArgCount(int nargs) {
        return nargs==2;
    }

    /**
     * Returns true when the first time is less than the second. Both arguments must
     * have type code 338, which is xs:time.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0],(short) 338);
        checkArgType(args[1],(short) 338);
        TimeValue v1=args[0].asTime();
        TimeValue v2=args[1].asTime();
        boolean result=v1.lessThan(v2, null);
        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301,(short) 0);    
    }
}
