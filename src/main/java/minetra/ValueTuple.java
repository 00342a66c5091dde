package minetra;

/**
 * One tuple of a FLWOR expression: the copied values of its bound variables, handed from
 * TupleBinderExpression to OrderByExpr as a single item, with the order keys that OrderByExpr
 * computes for it.
 */
public class ValueTuple extends SimpleValue {

    private final Sequence[] bindings;

    private XPathValue[] orderKeys;

    public ValueTuple(Sequence[] bindings) {
        this.bindings = bindings;
    }

    /**
     * The variables' values, in the order of the binder's variable addresses.
     */
    public Sequence[] getBindings() {
        return bindings;
    }

    public XPathValue[] getOrderKeys() {
        return orderKeys;
    }

    public void setOrderKeys(XPathValue[] orderKeys) {
        this.orderKeys = orderKeys;
    }

    /**
     * A tuple is no value of the data model; it answers the code of any type.
     */
    public short getNodeType() {
        return 350;
    }

    public String getTypeName() {
        return "tuple";
    }
}
