/*
 * Negates one numeric argument and keeps its kind: type codes 303, 302 and 304 give DoubleValue,
 * FloatValue and DecimalValue, and 305 gives IntegerValue.
 */
package minetra;

public class NegateFunction extends AbstractFunction {

    public boolean acceptsArgCount( int nargs ) {
        return nargs == 1;
    }

    public XPathValue evaluate( ParseLocation info, QueryContext context, XPathValue args[] ) {
        short type = args[0].getTypeCode();
        if( type == 303 ) {
            return new DoubleValue( -args[0].asDouble() );
        }
        if( type == 302 ) {
            return new FloatValue( -args[0].asFloat() );
        }
        if ( type == 304 ) {
            return new DecimalValue( args[0].asDecimal().negate() );
        }
        if( type == 305 ) {
            short actualType = args[0].getNodeType();
            // The negated integer keeps the argument's getNodeType value as its subtype.
            return new IntegerValue( args[0].asInteger().negate(), actualType );
        }
        // Any other type code is negated as a double.
        return new DoubleValue( -args[0].asDouble() );
    }

    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 450, (short) 0 );
    }
}
