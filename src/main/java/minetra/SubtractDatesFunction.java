package minetra;

public class SubtractDatesFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null || args[1] == null) {
            return null;
        }
        checkArgType(args[0], (short) 339);
        checkArgType(args[1], (short) 339);
        XsdDate date0 = args[0].asXsdDate();
        XsdDate date1 = args[1].asXsdDate();
        return date0.minus(date1);
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 339, (short) 0);
    }
}
