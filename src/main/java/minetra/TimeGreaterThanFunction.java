package minetra;

/** Greater-than comparison of two time values.
 */
public class TimeGreaterThanFunction extends AbstractFunction {
	
    public boolean acceptsArgCount(int nargs) { return nargs==2; }

    public XPathValue evaluate(
        ParseLocation info,
        QueryContext context,
        XPathValue[] arguments) {
    	
        checkArgType(arguments[0], (short) 338);
        checkArgType(arguments[1], (short) 338);
        TimeValue v1 = arguments[0].asTime();
        TimeValue v2 = arguments[1].asTime();

        boolean result = v1.greaterThan(v2, null);
        return BooleanValue.valueOf(result);
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
