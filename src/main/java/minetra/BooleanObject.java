/*
 * Wraps a single XPath boolean and takes part in double dispatch for comparisons. Each generic
 * comparison, such as isLessThan(o), hands itself to the other operand's type-specific method. The
 * type-specific methods here pass both operands to the inherited equal, lessThan, lessOrEqual,
 * greaterThan and greaterOrEqual helpers. As a number the value converts to 1.0 or 0.0 and as a
 * string to "true" or "false", while conversion to a node set always fails.
 */
package minetra;

public class BooleanObject extends XPathObject
{
	private boolean value;

	public BooleanObject(boolean b) throws XPathException
	{
		value = b;
	}

	public short getType()
	{
		return 2;
	}

	public boolean toBoolean() throws XPathException
	{
		return value;
	}

	/**
	 * Fails with error code 6 because a boolean has no node-set form, so callers that expect a
	 * sequence must check the type first.
	 */
	public NodeIteratorBase toSequence() throws XPathException
	{
		throw new XPathException(6,"INVALID CONVERSION TO NODESET TYPE");
	}

	public double toNumber() throws XPathException
	{
		return value ? 1.0 : 0.0;
	}

	public String toStringValue() throws XPathException
	{
		return value ? "true" : "false";
	}

	public boolean isEqualTo(XPathObject o) throws XPathException
	{
		return o.isEqualToBoolean(this);
	}

	/**
	 * Dispatch keeps operand order: for two booleans a and b, a.isLessThan(b) calls
	 * b.isLessThanBoolean(a), which runs lessThan(a, b), so a stays the left side.
	 */
	public boolean isLessThan(XPathObject o) throws XPathException
	{
		return o.isLessThanBoolean(this);
	}

	public boolean isLessThanOrEqualTo(XPathObject o) throws XPathException
	{
		return o.isLessThanOrEqualToBoolean(this);
	}

    public boolean isGreaterThan(XPathObject o) throws XPathException
    {
		return o.isGreaterThanBoolean(this);
	}

	public boolean isGreaterThanOrEqualTo(XPathObject o) throws XPathException
	{
		return o.isGreaterThanOrEqualToBoolean(this);
	}

    public boolean isNotEqualTo(XPathObject o) throws XPathException
    {
		// Built on isEqualTo, so it dispatches the same way and throws whatever the equality path
		// throws.
		return !isEqualTo(o);
	}

	public boolean isEqualToBoolean(BooleanObject o) throws XPathException
	{
		// Reached from o.isEqualTo(this), so the argument o is the original left operand and is
		// therefore passed first.
		return equal(o, this);
	}

	public boolean isEqualToNodeSet(NodeSetValue o) throws XPathException
	{
		return equal(o, this);
	}

    public boolean isEqualToNumber(NumberValue o) throws XPathException
	{
		return equal(o, this);
	}

	public boolean isEqualToString(XPathString o) throws XPathException
	{
		return equal(o, this);
	}

	/**
	 * Every ordering variant below follows the same pattern: the argument is the left operand and
	 * this is the right.
	 */
	public boolean isLessThanBoolean(BooleanObject o) throws XPathException
	{
		return lessThan(o, this);
	}

	public boolean isLessThanNodeSet(NodeSetValue o) throws XPathException
	{
		return lessThan(o, this);
	}

    public boolean isLessThanNumber(NumberValue o) throws XPathException
    {
		return lessThan(o, this);
	}

	public boolean isLessThanString(XPathString o) throws XPathException
	{
		return lessThan(o, this);
	}

	public boolean isLessThanOrEqualToBoolean(BooleanObject o) throws XPathException
	{
		return lessOrEqual(o, this);
	}

    public boolean isLessThanOrEqualToNodeSet(NodeSetValue o) throws XPathException
    {
		return lessOrEqual(o, this);
	}

    public boolean isLessThanOrEqualToNumber(NumberValue o) throws XPathException
    {
		return lessOrEqual(o, this);
	}

    public boolean isLessThanOrEqualToString(XPathString o) throws XPathException
    {
		return lessOrEqual(o, this);
	}

	public boolean isGreaterThanBoolean(BooleanObject o) throws XPathException
	{
		return greaterThan(o, this);
	}

    public boolean isGreaterThanNodeSet(NodeSetValue o) throws XPathException
    {
		return greaterThan(o, this);
	}

    public boolean isGreaterThanNumber(NumberValue o) throws XPathException
    {
		return greaterThan(o, this);
	}

    public boolean isGreaterThanString(XPathString o) throws XPathException
    {
		return greaterThan(o, this);
	}

	public boolean isGreaterThanOrEqualToBoolean(BooleanObject o) throws XPathException
	{
		return greaterOrEqual(o, this);
	}

    public boolean isGreaterThanOrEqualToNodeSet(NodeSetValue o) throws XPathException
    {
		return greaterOrEqual(o, this);
	}

    public boolean isGreaterThanOrEqualToNumber(NumberValue o) throws XPathException
    {
		return greaterOrEqual(o, this);
	}

    public boolean isGreaterThanOrEqualToString(XPathString o) throws XPathException
    {
		return greaterOrEqual(o, this);
	}
}
