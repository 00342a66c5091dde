package minetra;

public class MinutesFromTimeFunction extends SignatureFunctionBase {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }

        checkArgType(args[0], (short) 338);
        TimeValue v = args[0].asTime();
        return new IntegerValue(v.getMinute());
    }
}
