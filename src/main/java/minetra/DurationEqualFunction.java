package minetra;

public class DurationEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }
    
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Both arguments are checked against type code 336 and compared as durations.
        checkArgType(args[0], (short) 336);
        checkArgType(args[1], (short) 336);
        Duration v1 = args[0].asDuration();
        Duration v2 = args[1].asDuration();
        boolean result = v1.equalTo(v2, null);
        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    

}
