package minetra;

/**
 * Unary function returning the double value of its argument.
 * 
 */
public class NumericUnaryPlusFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) {
        return nargs==1;
    }
    
    public XPathValue evaluate(ParseLocation pInfo, QueryContext context, XPathValue[] args) {
        return args[0].toDouble();
    }
    
    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }
}
