package minetra;

public class ShortConstructor extends AbstractFunction {

	public ShortConstructor() {
	}

	public boolean acceptsArgCount(int nrOfArgs) {
		return nrOfArgs == 1;
	}

	public XPathValue evaluate(ParseLocation fi, QueryContext context,
			XPathValue args[]) {
		// Parses the single argument's string into an IntegerValue of type 308, the type the
		// signature declares.
		return new IntegerValue(args[0].asString(), (short) 308);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 308, (short) 0);
	}

}
