package minetra;

public class GYearMonthEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int argCount) {
        return argCount == 2;
    }
    
    /**
     * Both arguments are type-checked before either one is converted.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 340);
        checkArgType(args[1], (short) 340);
        GYearMonthValue v1 = args[0].asGYearMonth();
        GYearMonthValue v2 = args[1].asGYearMonth();
        // equalTo is called with null as its second argument.
        boolean result = v1.equalTo(v2, null);
        return BooleanValue.valueOf(result);
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);    
    }

}
