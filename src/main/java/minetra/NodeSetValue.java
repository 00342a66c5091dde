/*
 * Presents a node iterator as an XPath object for conversions and comparisons. The boolean, number
 * and string conversions all derive from the iterator: a non-empty test, the parsed string value,
 * and the iterator's own string value. The overloads named for a node set, boolean, number or
 * string each receive the left operand and pass it first to the shared helpers, with this set
 * second, so operand order survives the double dispatch.
 */
package minetra;

/**
 * Wraps a node iterator as an XPath value. Each comparison but != hands this object to the other
 * operand's node-set method, so the other operand's type picks the rule.
 */
public class NodeSetValue extends XPathObject
{
	/**
	 * Iterator used by every conversion; toSequence returns this same reference.
	 */
	private NodeIteratorBase nodeSet = null;

	public NodeSetValue(NodeIteratorBase ns)
	{
		this.nodeSet = ns;
	}

	public short getType()
	{
		// type code of a node set
		return 1;
	}

	/**
	 * True when the set has a first node, so an empty set is false.
	 */
	public boolean toBoolean() throws XPathException
	{
		return nodeSet.hasFirst();
	}

	public NodeIteratorBase toSequence() throws XPathException
	{
		return nodeSet;
	}

	public double toNumber() throws XPathException
	{
		// The string value is parsed with Double.valueOf: "12.5" gives 12.5, while "abc" fails to
		// parse and falls through to NaN. An XPathException from the string value is not caught
		// here.
		String s = toStringValue();
		try
		{
			// Double.valueOf also trims surrounding whitespace and accepts forms such as "1e3",
			// giving 1000.0.
			Double d = Double.valueOf(s);
			return d;
		}
		catch (NumberFormatException e)
		{
		}
		return Double.NaN;
	}

	public String toStringValue() throws XPathException
	{
		return nodeSet.getStringValue();
	}

	public boolean isEqualTo(XPathObject arg) throws XPathException
	{
		return arg.isEqualToNodeSet(this);
	}

	public boolean isLessThan(XPathObject arg) throws XPathException
	{
		return arg.isLessThanNodeSet(this);
	}

	public boolean isLessThanOrEqualTo(XPathObject arg) throws XPathException
	{
		return arg.isLessThanOrEqualToNodeSet(this);
	}

	public boolean isGreaterThan(XPathObject arg) throws XPathException
	{
		return arg.isGreaterThanNodeSet(this);
	}

	public boolean isGreaterThanOrEqualTo(XPathObject arg) throws XPathException
	{
		return arg.isGreaterThanOrEqualToNodeSet(this);
	}

	public boolean isNotEqualTo(XPathObject arg) throws XPathException
	{
		// Unlike the other comparisons this does not dispatch; notEqual receives this first and
		// the other operand second.
		return notEqual(this, arg);
	}

	// double dispatch for isEqualTo
	public boolean isEqualToBoolean(BooleanObject arg) throws XPathException
	{
		return equal(arg, this);
	}

	/**
	 * When this is called from another NodeSetValue's isEqualTo, arg is that left set and this is
	 * the right one, so equal sees them in source order.
	 */
	public boolean isEqualToNodeSet(NodeSetValue arg) throws XPathException
	{
		return equal(arg, this);
	}

	public boolean isEqualToNumber(NumberValue arg) throws XPathException
	{
		return equal(arg, this);
	}

	public boolean isEqualToString(XPathString arg) throws XPathException
	{
		return equal(arg, this);
	}

	// double dispatch for isLessThan
	public boolean isLessThanBoolean(BooleanObject arg) throws XPathException
	{
		// Argument order matters for the ordering tests: arg goes first, and swapping the two
		// would invert the comparison.
		return lessThan(arg, this);
	}

	public boolean isLessThanNodeSet(NodeSetValue arg) throws XPathException
	{
		return lessThan(arg, this);
	}

	public boolean isLessThanNumber(NumberValue arg) throws XPathException
	{
		return lessThan(arg, this);
	}

	public boolean isLessThanString(XPathString arg) throws XPathException
	{
		return lessThan(arg, this);
	}

	// double dispatch for isLessThanOrEqualTo
	public boolean isLessThanOrEqualToBoolean(BooleanObject arg) throws XPathException
	{
		return lessOrEqual(arg, this);
	}

	public boolean isLessThanOrEqualToNodeSet(NodeSetValue arg) throws XPathException
	{
		return lessOrEqual(arg, this);
	}

	public boolean isLessThanOrEqualToNumber(NumberValue arg) throws XPathException
	{
		return lessOrEqual(arg, this);
	}

	public boolean isLessThanOrEqualToString(XPathString arg) throws XPathException
	{
		return lessOrEqual(arg, this);
	}

	// double dispatch for isGreaterThan
	public boolean isGreaterThanBoolean(BooleanObject arg) throws XPathException
	{
		return greaterThan(arg, this);
	}

	public boolean isGreaterThanNodeSet(NodeSetValue arg) throws XPathException
	{
		return greaterThan(arg, this);
	}

	public boolean isGreaterThanNumber(NumberValue arg) throws XPathException
	{
		return greaterThan(arg, this);
	}

	public boolean isGreaterThanString(XPathString arg) throws XPathException
	{
		return greaterThan(arg, this);
	}

	// double dispatch for isGreaterThanOrEqualTo
	public boolean isGreaterThanOrEqualToBoolean(BooleanObject arg) throws XPathException
	{
		return greaterOrEqual(arg, this);
	}

	public boolean isGreaterThanOrEqualToNodeSet(NodeSetValue arg) throws XPathException
	{
		return greaterOrEqual(arg, this);
	}

	public boolean isGreaterThanOrEqualToNumber(NumberValue arg) throws XPathException
	{
		return greaterOrEqual(arg, this);
	}

	public boolean isGreaterThanOrEqualToString(XPathString arg) throws XPathException
	{
		return greaterOrEqual(arg, this);
	}
}
