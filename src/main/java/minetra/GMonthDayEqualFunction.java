package minetra;

public class GMonthDayEqualFunction extends AbstractFunction {
  
    public boolean acceptsArgCount( int nargs ){
        return nargs==2;      
    }
    
    /**
     * Both arguments are type-checked, then compared with equalTo using a null second argument,
     * and the outcome is wrapped as a boolean.
     */
    public XPathValue evaluate( ParseLocation info, QueryContext context, XPathValue args[] ){
        checkArgType( args[0], (short) 342 );
        checkArgType( args[1], (short) 342 );

        GMonthDayValue v0 = args[0].asGMonthDay();
        GMonthDayValue v1 = args[1].asGMonthDay();

        boolean result = v0.equalTo( v1, null );

        return BooleanValue.valueOf( result );
    }

    public SequenceTypeInfo getSignature(){
        return new SequenceTypeInfo( (short) 301, (short) 0 );        
    }
}
