package minetra;

public class ArgCountFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    /**
     * Takes exactly one argument and returns a new Duration rebuilt from its year through
     * millisecond fields.
     */
    @Override
    public XPathValue evaluate(SettingSlot info, QueryContext context, XPathValue[] args) {
        
        Duration a0 = args[0].asDuration();
        
        return new Duration(
                a0.getYears(),
                a0.getMonths(),
                a0.getDays(),
                a0.getHours(),
                a0.getMinutes(),
                a0.getSeconds(),
                a0.getMilliseconds());
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 336, (short) 0);
    }    
    
}
