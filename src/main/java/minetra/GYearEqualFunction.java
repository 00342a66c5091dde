package minetra;

public class GYearEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2);
    }

    /**
     * Both arguments must have type code 341 before being read as GYear; equality is tested with
     * no collator.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 341);
        checkArgType(args[1], (short) 341);
        GYearValue v1 = args[0].asGYear();
        GYearValue v2 = args[1].asGYear();
       boolean result = v1.equalTo(v2, null);
                  
        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

}
