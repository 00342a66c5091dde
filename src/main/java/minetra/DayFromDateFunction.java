package minetra;

public class DayFromDateFunction extends AbstractFunction {

    public boolean acceptsArgCount( int nargs ){
        return nargs==1;      
    }
    
    /**
     * A null argument yields null. Otherwise the day field of the date argument is returned as an
     * integer.
     */
    public XPathValue evaluate( ParseLocation info, QueryContext context, XPathValue args[] ){
        if ( args[0] == null)
            return null;

        checkArgType( args[0], (short) 339 );


        XsdDate date = args[0].asDate();

        return new IntegerValue( date.getDay() );
    }

    public SequenceTypeInfo getSignature(){
        return new SequenceTypeInfo( (short) 305, (short) 3 );        
    }
}
