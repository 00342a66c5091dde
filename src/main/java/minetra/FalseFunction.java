package minetra;

public class FalseFunction extends AbstractFunction {

    /**
     * @return Signature as [returnbooleantype]
     */
    public SequenceTypeInfo getSignature() {
        // Code 301 is xs:boolean in the SimpleValue type table, so this declares a boolean result.
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    /**
     * Test for no args
     * @return true when given numberargs==0
     */
    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        return BooleanValue.valueOf(false);
    }
}
