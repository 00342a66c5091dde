/*
 * Abstract node-iterator base that stores a public short type code given at construction.
 */
package minetra;

public abstract class TypedExpression extends NodeIteratorBase {
    public short type;

    public TypedExpression( short type ) throws XPathException{
        this.type = type;
    }

}
