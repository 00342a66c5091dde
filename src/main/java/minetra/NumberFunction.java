package minetra;

import com.minetra.error.MinetraException;

public class NumberFunction extends AbstractFunction {

    public boolean acceptsArgCount( int nargs ) {
        return nargs == 0 || nargs == 1;
    }

    /**
     * No argument or a null argument gives NaN, as does any conversion raising MinetraException.
     * Nodes with type code 347 are parsed from their string value rather than through asDouble.
     */
    public XPathValue evaluate( ParseLocation info, QueryContext context, XPathValue args[] ) {
        if ( args.length == 0 || (args[0] == null) ) {
            return new DoubleValue( Double.NaN );
        }
        if( args[0].isNode() && args[0].getTypeCode() == 347 ) {
            try {
                return new DoubleValue( args[0].asString() );
            } catch( MinetraException e ) {
                return new DoubleValue( Double.NaN );
            }
        }
        try {
            return new DoubleValue( args[0].asDouble() );
        } catch( MinetraException e ) {
            return new DoubleValue( Double.NaN );
        }
    }

    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 303 , (short) 0 );
    }
}
