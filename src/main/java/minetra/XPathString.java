package minetra;

/**
 * String operand of an XPath expression. Each comparison hands itself to the other operand's
 * method for strings, so the other operand's type picks the rule.
 */
public class XPathString extends XPathObject
{
    private String s;

    /**
     * Null is stored as the empty string, so the conversions below see "" rather than null.
     */
    public XPathString(String s)
        throws XPathException
    {
        if(s != null)
            this.s = s;
        else
            this.s = "";
    }

    public short getType()
    {
        return 3;
    }

    /**
     * True only for a non-empty string.
     */
    public boolean toBoolean()
        throws XPathException
    {
        if(s == null)
            return false;
        return s.length() != 0;
    }

    public NodeIteratorBase toSequence()
        throws XPathException
    {
        // A string never converts to a node set, so this always throws. Callers must expect the
        // error.
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    /**
     * Text that fails to parse and any infinity both give NaN. "abc" fails and gives NaN. "1e400"
     * overflows to Infinity and so gives NaN, as does the literal "Infinity".
     */
    public double toNumber()
        throws XPathException
    {
        double number = (0.0D / 0.0D);
        if(s == null)
            return number;
        try
        {
            number = Double.parseDouble(s);
            if(number == (1.0D / 0.0D) || number == (-1.0D / 0.0D))
                return (0.0D / 0.0D);
        }
        catch(NumberFormatException e)
        {
            return (0.0D / 0.0D);
        }
        return number;
    }

    public String toStringValue()
        throws XPathException
    {
        if(s != null)
            return s;
        else
            return "";
    }

    /**
     * Double dispatch: the other operand runs its string-specific equality, with this value as the
     * argument.
     */
    public boolean isEqualTo(XPathObject expression)
        throws XPathException
    {
        return expression.isEqualToString(this);
    }

    public boolean isLessThan(XPathObject expression)
        throws XPathException
    {
        return expression.isLessThanString(this);
    }

    public boolean isLessThanOrEqualTo(XPathObject expression)
        throws XPathException
    {
        return expression.isLessThanOrEqualToString(this);
    }

    public boolean isGreaterThan(XPathObject expression)
        throws XPathException
    {
        return expression.isGreaterThanString(this);
    }

    public boolean isGreaterThanOrEqualTo(XPathObject expression)
        throws XPathException
    {
        return expression.isGreaterThanOrEqualToString(this);
    }

    public boolean isNotEqualTo(XPathObject expression)
        throws XPathException
    {
        return notEqual(this, expression);
    }

    public boolean isEqualToBoolean(BooleanObject booleanObject)
        throws XPathException
    {
        return equal(booleanObject, this);
    }

    public boolean isEqualToNodeSet(NodeSetValue nodeset)
        throws XPathException
    {
        return equal(nodeset, this);
    }

    public boolean isEqualToNumber(NumberValue number)
        throws XPathException
    {
        return equal(number, this);
    }

    public boolean isEqualToString(XPathString str)
        throws XPathException
    {
        return equal(str, this);
    }

    public boolean isLessThanBoolean(BooleanObject booleanObject)
        throws XPathException
    {
        return lessThan(booleanObject, this);
    }

    public boolean isLessThanNodeSet(NodeSetValue nodeset)
        throws XPathException
    {
        return lessThan(nodeset, this);
    }

    public boolean isLessThanNumber(NumberValue number)
        throws XPathException
    {
        return lessThan(number, this);
    }

    public boolean isLessThanString(XPathString str)
        throws XPathException
    {
        return lessThan(str, this);
    }

    public boolean isLessThanOrEqualToBoolean(BooleanObject booleanObject)
        throws XPathException
    {
        return lessOrEqual(booleanObject, this);
    }

    public boolean isLessThanOrEqualToNodeSet(NodeSetValue nodeset)
        throws XPathException
    {
        return lessOrEqual(nodeset, this);
    }

    public boolean isLessThanOrEqualToNumber(NumberValue number)
        throws XPathException
    {
        return lessOrEqual(number, this);
    }

    public boolean isLessThanOrEqualToString(XPathString str)
        throws XPathException
    {
        return lessOrEqual(str, this);
    }

    public boolean isGreaterThanBoolean(BooleanObject booleanObject)
        throws XPathException
    {
        return greaterThan(booleanObject, this);
    }

    public boolean isGreaterThanNodeSet(NodeSetValue nodeset)
        throws XPathException
    {
        return greaterThan(nodeset, this);
    }

    public boolean isGreaterThanNumber(NumberValue number)
        throws XPathException
    {
        return greaterThan(number, this);
    }

    public boolean isGreaterThanString(XPathString str)
        throws XPathException
    {
        return greaterThan(str, this);
    }

    public boolean isGreaterThanOrEqualToBoolean(BooleanObject booleanObject)
        throws XPathException
    {
        return greaterOrEqual(booleanObject, this);
    }

    public boolean isGreaterThanOrEqualToNodeSet(NodeSetValue nodeset)
        throws XPathException
    {
        return greaterOrEqual(nodeset, this);
    }

    public boolean isGreaterThanOrEqualToNumber(NumberValue number)
        throws XPathException
    {
        return greaterOrEqual(number, this);
    }

    public boolean isGreaterThanOrEqualToString(XPathString str)
        throws XPathException
    {
        return greaterOrEqual(str, this);
    }
}
