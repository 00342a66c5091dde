package minetra;

//returns DayTimeDuration

public class ImplicitTimezoneFunction implements FunctionDefinition {
    public boolean acceptsArgCount(int n) {
        return n == 0;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 3);
    }

    /**
     * Takes no arguments. The value comes from setting 6, and when that is unset the holder
     * wraps null.
     */
    public SequenceResult evaluate(ParseLocation settings,
                                    QueryContext context,
                                    boolean lazy,
                                    ExpressionBase[] args) {
        String s = settings.getSetting().findValue(6);
        DayTimeDuration timezone = null;
        if (s != null) {
            timezone = new DayTimeDuration(s);
        }
        return new SingleValueResult(timezone);
    }
}
