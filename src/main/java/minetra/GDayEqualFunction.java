package minetra;

/**
 * op:gDay-equal.
 */
public class GDayEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 343);
        checkArgType(args[1], (short) 343);
        GDayValue v1 = args[0].asGDay();
        GDayValue v2 = args[1].asGDay();
        return BooleanValue.valueOf(v1.equalTo(v2, null));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
