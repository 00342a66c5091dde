package minetra;

public class UnsignedShortConstructor extends AbstractFunction {
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	/**
	 * Takes exactly one argument; its string value is wrapped as an IntegerValue with code 313.
	 */
	public XPathValue evaluate(final ParseLocation info, QueryContext context, final XPathValue[] args) {
		return new IntegerValue(args[0].asString(), (short) 313);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 313, (short) 0);
	}
}
