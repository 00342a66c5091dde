package minetra;

public class NamespaceUriFromQNameFunction extends AbstractFunction {

    public boolean acceptsArgCount( int nargs ) {
        return nargs == 1;
    }

    public XPathValue evaluate( ParseLocation info, QueryContext context, XPathValue args[] ) {

        // Only the namespace URI of the value, converted in the current scope, is used; without
        // one the result is null.
        QNameValue value = args[0].toAttributeQName( context.getScope() );

        String uri = value.getNamespaceUri();
        if( uri == null ) {
            return null;
        } else {
            return new AnyUriValue( uri );
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo( (short) 331, (short) 3 );
    }
}
