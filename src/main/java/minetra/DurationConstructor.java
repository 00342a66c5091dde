package minetra;

public class DurationConstructor extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    /**
     * Takes exactly one argument and returns a new Duration rebuilt from its year through
     * millisecond fields.
     */
    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        
        Duration a0 = args[0].asDuration();
        
        return new Duration(
                a0.getYear(),
                a0.getMonth(),
                a0.getDay(),
                a0.getHour(),
                a0.getMinute(),
                a0.getSecond(),
                a0.getNanoSecond());
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 336, (short) 0);
    }    
    
}
