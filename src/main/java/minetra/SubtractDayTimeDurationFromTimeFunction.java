package minetra;

public class SubtractDayTimeDurationFromTimeFunction extends AbstractFunction {
    
    public boolean acceptsArgCount( int nargs ) {
        return nargs == 2;
    }

    /**
     * The first argument, checked against 338, has the second argument's duration applied. The
     * result is whatever applyDuration returns.
     */
    public XPathValue evaluate( ParseLocation fi, QueryContext ctx, XPathValue[] args ) {
        checkArgType( args[0], (short) 338 );
        checkArgType( args[1], (short) 346 );
        TimeValue arg0 = args[0].asTime();
        DayTimeDuration arg1 = args[1].toDayTimeDuration();
        return arg0.minus( arg1 );
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 338, (short) 0 );
    }
}
