/*
 * Two-argument boolean comparison function: both arguments are reduced to booleans and combined
 * according to an operator code fixed at construction.
 */
package minetra;

public class BooleanOperation extends AbstractFunction {

	private short operator;

	public BooleanOperation(short op) {
		this.operator = op;
	}

	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
		boolean value1 = args[0].asBoolean();
		boolean value2 = args[1].asBoolean();
		// Code 0 tests equality, 1 holds only for true then false, and 2 only for false then true;
		// any other code yields null.
		switch (this.operator) {
		case 0:
			return BooleanValue.valueOf(value1 == value2);
		case 1:
			return BooleanValue.valueOf(value1 && !value2);
		case 2:
			return BooleanValue.valueOf(!value1 && value2);
		default:
			return null;
		}
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}

}
