/*
 * Number in the XPath type system, wrapping a double that toNumber returns unchanged. Comparisons
 * use double dispatch: an operator called on the left operand calls the matching Number method on
 * the right operand, passing the left one, and that method calls an inherited helper as (left,
 * right). The right operand's class therefore picks the comparison logic. Boolean and string
 * conversions follow XPath number rules, while conversion to a node sequence always fails.
 */
package minetra;

public
class NumberValue
    extends XPathObject
{
    //- Public methods -------------------------------------------------------------------------------------------------

    /**
     * Creates a NUMBER XPathObject with the given value.
     * @param n The value of the NUMBER to be created.
     */
    public
    NumberValue(double n)
        throws XPathException
    {
        // No value is rejected: NaN and the infinities are stored as given and handled by
        // toBoolean and toStringValue.
        value = n;
    }

    //- Basic functions -------------------------------------------------------------------------------------------------
    public
    short getType()
    {
        return 4;
    }

    public
    boolean toBoolean()
        throws XPathException
    {
        // NaN and both zeros give false, since -0.0 == 0 holds; every other value, infinities
        // included, gives true.
        if (Double.isNaN(value))
            return false;
        else if (value == 0)
            return false;
        return true;
    }

    public
    NodeIteratorBase toSequence()
        throws XPathException
    {
        // A number never converts to a node sequence, so this always throws with code 6.
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    public
    double toNumber()
        throws XPathException
    {
        return value;
    }

    public
    String toStringValue()
        throws XPathException
    {
        if (value == Double.POSITIVE_INFINITY)
            return "Infinity";
        else if (value == Double.NEGATIVE_INFINITY)
            return "-Infinity";
        else if (Double .isNaN(value))
            return "NaN";
        else if (value == (int)value)
            return Integer.toString((int)value);
        else
            return Double.toString(value);
    }

    //- Comparison operators ------------------------------------------------------------------------------------------------
    //- Calling methods on the operand

    public
    boolean isEqualTo(XPathObject arg)
        throws XPathException
    {
        // First dispatch step: the argument, as right operand, chooses how it compares with this
        // number.
        return arg.isEqualToNumber(this);
    }

    public
    boolean isLessThanOrEqualTo(XPathObject arg)
        throws XPathException
    {
        return arg.isLessThanOrEqualToNumber(this);
    }

    public
    boolean isGreaterThan(XPathObject arg)
        throws XPathException
    {
        return arg.isGreaterThanNumber(this);
    }

    public
    boolean isGreaterThanOrEqualTo(XPathObject arg)
        throws XPathException
    {
        return arg.isGreaterThanOrEqualToNumber(this);
    }

    public
    boolean isLessThan(XPathObject arg)
        throws XPathException
    {
        return arg.isLessThanNumber(this);
    }

    public
    boolean isNotEqualTo(XPathObject arg)
        throws XPathException
    {
        // Against a node set, true when one of its nodes differs, even if another is equal.
        return notEqual(this, arg);
    }

    //- Calling methods on the argument

    public
    boolean isEqualToBoolean(BooleanObject arg)
        throws XPathException
    {
        // Second dispatch step: arg is the left operand and this number the right, and every
        // method below keeps that (left, right) order when calling its helper.
        return equal(arg, this);
    }

    public
    boolean isEqualToNodeSet(NodeSetValue arg)
        throws XPathException
    {
        return equal(arg, this);
    }

    public
    boolean isEqualToNumber(NumberValue arg)
        throws XPathException
    {
        return equal(arg, this);
    }

    public
    boolean isEqualToString(XPathString arg)
        throws XPathException
    {
        return equal(arg, this);
    }

    public
    boolean isLessThanBoolean(BooleanObject arg)
        throws XPathException
    {
        // The helper, not this class, decides how the boolean on the left is compared with this
        // number.
        return lessThan(arg, this);
    }

    public
    boolean isLessThanNodeSet(NodeSetValue arg)
        throws XPathException
    {
        return lessThan(arg, this);
    }

    public
    boolean isLessThanNumber(NumberValue arg)
        throws XPathException
    {
        // Example: 1 < x with x a number reaches x.isLessThanNumber(1), then lessThan(1, x).
        return lessThan(arg, this);
    }

    public
    boolean isLessThanString(XPathString arg)
        throws XPathException
    {
        return lessThan(arg, this);
    }

    public
    boolean isLessThanOrEqualToBoolean(BooleanObject arg)
        throws XPathException
    {
        return lessOrEqual(arg, this);
    }

    public
    boolean isLessThanOrEqualToNodeSet(NodeSetValue arg)
        throws XPathException
    {
        return lessOrEqual(arg, this);
    }

    public
    boolean isLessThanOrEqualToNumber(NumberValue arg)
        throws XPathException
    {
        return lessOrEqual(arg, this);
    }

    public
    boolean isLessThanOrEqualToString(XPathString arg)
        throws XPathException
    {
        return lessOrEqual(arg, this);
    }

    public
    boolean isGreaterThanBoolean(BooleanObject arg)
        throws XPathException
    {
        // Swapping arg and this in any of these calls would turn a left-side test into a
        // right-side one and change the results.
        return greaterThan(arg, this);
    }

    public
    boolean isGreaterThanNodeSet(NodeSetValue arg)
        throws XPathException
    {
        return greaterThan(arg, this);
    }

    public
    boolean isGreaterThanNumber(NumberValue arg)
        throws XPathException
    {
        return greaterThan(arg, this);
    }

    public
    boolean isGreaterThanString(XPathString arg)
        throws XPathException
    {
        return greaterThan(arg, this);
    }

    public
    boolean isGreaterThanOrEqualToBoolean(BooleanObject arg)
        throws XPathException
    {
        return greaterOrEqual(arg, this);
    }

    public
    boolean isGreaterThanOrEqualToNodeSet(NodeSetValue arg)
        throws XPathException
    {
        return greaterOrEqual(arg, this);
    }

    public
    boolean isGreaterThanOrEqualToNumber(NumberValue arg)
        throws XPathException
    {
        return greaterOrEqual(arg, this);
    }

    public
    boolean isGreaterThanOrEqualToString(XPathString arg)
        throws XPathException
    {
        return greaterOrEqual(arg, this);
    }


    //- Private instance fields -------------------------------------------------------------------------------------------------
    private double value;
}
